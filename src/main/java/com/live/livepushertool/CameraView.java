/*
 * Wraps a camera preview and RTMP pusher as a uni-app (Weex) component: building the host view
 * creates an RtmpCamera1 bound to the inflated texture view, and that view's surface callbacks
 * start and stop the preview. JS methods start and stop the stream, switch camera, mute, and
 * record an MP4 into the cache directory while a stream runs. Connection events from the RTMP
 * library arrive at this object and are forwarded as JSON to the one callback registered through
 * onListenState. The URL from the "streamurl" prop should be set before startStream, which passes
 * it on unchanged.
 */
package com.live.livepushertool;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.rtplibrary.rtmp.RtmpCamera1;
import com.pedro.rtplibrary.util.RecordController;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.IOException;
import java.util.Date;

import net.ossrs.rtmp.ConnectCheckerRtmp;

/**
 * Implements both listener interfaces so the same object receives texture surface lifecycle events
 * and RTMP connection events.
 */
public class CameraView extends WXComponent<View> implements TextureView.SurfaceTextureListener, ConnectCheckerRtmp {
    private RtmpCamera1 rtmpCamera1;
    private AspectTextureView textureView;
    private int fps = 0;
    private boolean streaming = false;

    private String streamurl;
    /**
     * Bitrates are stored in kbps and multiplied by 1024 in prepareEncoders: 2500 becomes
     * 2,560,000 and 128 becomes 131,072 bits per second.
     */
    private int videoFps = 30;
    private int audioBitrate = 128;
    private int sampleRate = 44100;
    private int videoBitrate = 2500;
    /**
     * Width and height given to the video encoder.
     */
    private Size mPreviewSize = new Size(1920, 1080);

    private Context mContext;

    public CameraView(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);
    }

    public CameraView(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        this.mContext = context;
        // Inflated with a null root, so the layout's own root layout parameters are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.camera_view, null);
        textureView = view.findViewById(R.id.camera_view);
        textureView.setSurfaceTextureListener(this);
        // 摄像头初始化
        rtmpCamera1 = new RtmpCamera1(textureView, this);
        return view;
    }


    /**
     * Returns true only when both encoders are configured; because of the short-circuit &&, audio
     * is not prepared when video preparation fails.
     */
    private boolean prepareEncoders() {
        return rtmpCamera1.prepareVideo(mPreviewSize.getWidth(), mPreviewSize.getHeight(), videoFps, videoBitrate * 1024, CameraHelper.getCameraOrientation(getContext()))
                && rtmpCamera1.prepareAudio(audioBitrate * 1024, sampleRate, true, true, true);
    }


    @UniComponentProp(name = "streamurl")
    public void setStreamURL(String url) {
        this.streamurl = url;
    }

    @JSMethod(uiThread = true)
    public void switchCamera() {
        rtmpCamera1.switchCamera();
    }

    @JSMethod(uiThread = true)
    public void startStream() {
        // A call while already streaming does nothing.
        if (!rtmpCamera1.isStreaming()) {
            // A running recording counts as prepared encoders, so prepareEncoders is skipped in
            // that case.
            if (rtmpCamera1.isRecording() || prepareEncoders()) {
                rtmpCamera1.startStream(streamurl);
            } else {
                //If you see this all time when you start stream,
                //it is because your encoder device dont support the configuration
                //in video encoder maybe color format.
                //If you have more encoder go to VideoEncoder or AudioEncoder class,
                //change encoder and try
                Toast.makeText(getContext(), "Error preparing stream, This device cant do it",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @JSMethod(uiThread = true)
    public void isStreaming(JSCallback callback) {
        // Passes a boolean to JS, unlike the screen module, which passes 1 or 0.
        callback.invoke(rtmpCamera1.isStreaming());
    }

    @JSMethod(uiThread = true)
    public void isRecording(JSCallback callback) {
        callback.invoke(rtmpCamera1.isRecording());
    }

    @JSMethod(uiThread = true)
    public void stopStream() {
        // Any exception from stopStream is swallowed, so JS gets no error.
        try {
            rtmpCamera1.stopStream();
        } catch (Exception e) {
        }
    }

    @JSMethod(uiThread = true)
    public void isMuted(JSCallback callback) {
        callback.invoke(rtmpCamera1.isAudioMuted());
    }

    /**
     * Single slot: a later onListenState replaces the earlier callback, and invokeAndKeepAlive
     * lets it fire once for each event.
     */
    private JSCallback stateCallback;

    @JSMethod(uiThread = true)
    public void onListenState(JSCallback callback) {
        Log.e("han", "金鸡奖啦啦啦");
        stateCallback = callback;
    }

    @JSMethod(uiThread = true)
    public void mute() {
        // mute and unmute return early when already in the requested state, so repeated calls are
        // harmless.
        if (rtmpCamera1.isAudioMuted()) return;
        rtmpCamera1.disableAudio();
    }

    @JSMethod(uiThread = true)
    public void unmute() {
        if (!rtmpCamera1.isAudioMuted()) return;
        rtmpCamera1.enableAudio();
    }

    @JSMethod(uiThread = true)
    public void startRecord(JSCallback callback) {
        // Recording needs a live stream and no running recording; otherwise nothing happens and
        // the callback is never invoked.
        if (rtmpCamera1.isStreaming() && !rtmpCamera1.isRecording()) {
            // Names the file by epoch milliseconds, giving a path of the form
            // <cacheDir>/<millis>.mp4.
            String filePath = getContext().getCacheDir().getAbsolutePath() + "/" + new Date().getTime() + ".mp4";
            try {
                rtmpCamera1.startRecord(filePath, new RecordController.Listener() {
                    @Override
                    public void onStatusChange(RecordController.Status status) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", status.name());
                        jsonObject.put("path", filePath);
                        // Each status change sends the status name and the file path, keeping the
                        // callback alive for later changes.
                        if (callback != null) callback.invokeAndKeepAlive(jsonObject);
                    }
                });
            } catch (IOException e) {
                // A failed start is only printed, and JS is not told.
                e.printStackTrace();
            }
        }
    }

    @JSMethod(uiThread = true)
    public void stopRecord() {
        rtmpCamera1.stopRecord();
    }


    @Override
    public void onConnectionSuccessRtmp() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "onConnectionSuccess");
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "onConnectionFailed");
        jsonObject.put("data", reason);
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {

    }

    @Override
    public void onDisconnectRtmp() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "onDisconnect");
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);
    }

    @Override
    public void onAuthErrorRtmp() {
        JSONObject jsonObject = new JSONObject();
        // Reports the same "onDisconnect" type as a real disconnect, so JS sees an authentication
        // error as a disconnect.
        jsonObject.put("type", "onDisconnect");
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);
    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Starts with a 1:1 ratio until a size change supplies the real one.
        textureView.setAspectRatio(AspectTextureView.MODE_OUTSIDE, 1d / 1d);
        rtmpCamera1.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // The float cast avoids integer division: 1080 by 1920 gives 0.5625 rather than 0.
        textureView.setAspectRatio(AspectTextureView.MODE_OUTSIDE, width / (float) height);
        rtmpCamera1.startPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Stops recording, then the stream, then the preview; returning true lets the TextureView
        // release its SurfaceTexture.
        if (rtmpCamera1.isRecording()) rtmpCamera1.stopRecord();
        if(rtmpCamera1.isStreaming()){
            rtmpCamera1.stopStream();
        }
        rtmpCamera1.stopPreview();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
