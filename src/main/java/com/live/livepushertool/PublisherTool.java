/*
 * Drives screen-capture RTMP streaming from uni-app through the DisplayService singleton. The
 * usual order is: requestPermissions, then initScreenSdk to start the service, then startScreen,
 * which stores the URL and asks for a capture grant through startActivityForResult.
 * onActivityResult passes the grant to prepareStreamRtp, with this module as connection checker,
 * and starts the stream. startRecord can then write an MP4 into the cache directory. Almost every
 * method dereferences DisplayService.Companion.getINSTANCE() without a null check, so the service
 * must already exist. RTMP events are forwarded as JSON to the callback registered through
 * onListenState.
 */
package com.live.livepushertool;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pedro.rtplibrary.util.RecordController;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Date;
import java.util.List;

import net.ossrs.rtmp.ConnectCheckerRtmp;

/**
 * Receives RTMP callbacks because onActivityResult passes this instance to prepareStreamRtp.
 */
public class PublisherTool extends UniModule implements ConnectCheckerRtmp  {
    /**
     * Set by startScreen and read later when the grant arrives or streaming is restarted.
     */
    private String streamUrl;
    /**
     * The request code of the capture prompt. actionType tells which flow asked when the result
     * comes back.
     */
    private final int REQUEST_CODE_STREAM = 179;

    /**
     * The only value assigned here is "Stream", from startScreen.
     */
    private String actionType;

    public PublisherTool() {}

    @JSMethod(uiThread = true)
    public void requestPermissions(JSCallback callback) {
        // Asks for camera, microphone and external storage write in one request.
        String[] permArray = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};//申请的权限数组
        try {
            XXPermissions.with(mWXSDKInstance.getContext()).permission(permArray).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean allGranted) {
                        // Replies only when every permission is granted; a partial grant gets no
                        // reply from this branch.
                        if (allGranted) {
                            if (callback != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 1);
                                jsonObject.put("msg", "成功");
                                callback.invoke(jsonObject);
                            }
                        }
                }

                @Override
                public void onDenied(List<String> permissions, boolean never) {
                        if (callback != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", 0);
                            jsonObject.put("msg", "有权限未授权，直播功能将无法使用");
                            callback.invoke(jsonObject);
                        }
                }
            });
        } catch (Exception e) {
            Log.e("han", "错误啦啦啦" + e.getLocalizedMessage());
        }

    }

    @JSMethod(uiThread = true)
    public void initScreenSdk() {
        // Starts the service only when no instance exists, so repeated calls do not start it
        // again.
        if (DisplayService.Companion.getINSTANCE() == null) {
            mWXSDKInstance.getContext().startService(new Intent(mWXSDKInstance.getContext(), DisplayService.class));
        }
    }

    @JSMethod(uiThread = true)
    public void startScreen(String streamUrl, boolean mic) {
        this.streamUrl = streamUrl;
        DisplayService displayService = DisplayService.Companion.getINSTANCE();
        // The mic setting is applied even when already streaming, although no new stream starts
        // then.
        displayService.setMicState(mic);
        if (!displayService.isStreaming()) {
            // With a recording already running, it streams at once through startStreamRtp, without
            // the capture prompt or prepareStreamRtp.
            if (displayService.isRecording()) {
                startStreamRtp();
                return;
            }
            actionType = "Stream";
            // If the context is not an Activity, no prompt is shown and JS is not told.
            if ((mWXSDKInstance.getContext() instanceof Activity)) {
                ((Activity) mWXSDKInstance.getContext()).startActivityForResult(displayService.sendIntent(), REQUEST_CODE_STREAM);
            }

        }
    }

    private void startStreamRtp() {
        DisplayService.Companion.getINSTANCE().startStreamRtp(streamUrl);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancelled prompt, missing data or another request code,
        // shows the "not authorised" toast.
        if (data != null && requestCode == REQUEST_CODE_STREAM && resultCode == Activity.RESULT_OK) {
            DisplayService displayService = DisplayService.Companion.getINSTANCE();
            // The grant must be handed to the service before startStreamRtp; passing this routes
            // connection events to this module.
            displayService.prepareStreamRtp(streamUrl, resultCode, data, this);
            // actionType is set only by startScreen. Reaching this point without that call would
            // throw on null.
            if (actionType.equals("Stream")) {
                displayService.startStreamRtp(streamUrl);
            } else {
                record();
            }
        } else {
            Toast.makeText(mWXSDKInstance.getContext(), "未授权", Toast.LENGTH_SHORT).show();

        }
    }

    @JSMethod(uiThread = true)
    public void isStreaming(JSCallback callback) {
        Log.e("han", "金鸡奖2222qwqw啦啦啦");
        // Reports 1 or 0 rather than a boolean.
        callback.invoke(DisplayService.Companion.getINSTANCE().isStreaming() ? 1 : 0);
    }

    /**
     * Single slot: a later onListenState replaces the earlier callback.
     */
    private JSCallback stateCallback;

    @JSMethod(uiThread = true)
    public void onListenState(JSCallback callback) {
        Log.e("han", "金鸡奖qwqw啦啦啦");
        stateCallback = callback;
    }

    @JSMethod(uiThread = true)
    public void isRecording(JSCallback callback) {
        Log.e("han", "金鸡奖qwqw啦啦222啦");
        callback.invoke(DisplayService.Companion.getINSTANCE().isRecording() ? 1 : 0);
    }

    @JSMethod(uiThread = true)
    public void stopScreen() {
        DisplayService displayService = DisplayService.Companion.getINSTANCE();
        if (displayService.isStreaming()) {
            // Only the stream is stopped; a running recording is left alone.
            displayService.stopStream();
        }
    }

    private JSCallback recordCall;

    @JSMethod(uiThread = true)
    public void startRecord(JSCallback callback) {
        try {
            DisplayService displayService = DisplayService.Companion.getINSTANCE();
            // Recording is allowed only while a stream is live and no recording is already
            // running; the stream's capture grant serves the recording, so none is asked for.
            if (displayService.isRecording()) return;
            if (!displayService.isStreaming()) return;
            // The listener in record reads recordCall when each event fires, so a newer callback
            // also receives events from earlier recordings.
            this.recordCall = callback;
            record();
        } catch (Exception e) {
            Log.e("han", "错误啦啦啦" + e.getLocalizedMessage());

        }
    }

    private void record() {
        // Names the file by epoch milliseconds, giving a path of the form <cacheDir>/<millis>.mp4.
        String filePath = mWXSDKInstance.getContext().getCacheDir().getAbsolutePath() + "/" + new Date().getTime() + ".mp4";
        DisplayService.Companion.getINSTANCE().startRecord(filePath, new RecordController.Listener() {
            @Override
            public void onStatusChange(RecordController.Status status) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", status.name());
                jsonObject.put("path", filePath);
                // recordCall is null until startRecord has run, and events are dropped until then.
                if (recordCall != null) recordCall.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    @JSMethod(uiThread = true)
    public void stopRecord() {
        // Called unconditionally, even when nothing is recording.
        DisplayService.Companion.getINSTANCE().stopRecord();
    }

    @Override
    public void onConnectionSuccessRtmp() {
        Log.e("han", "onConnectionSuccessRtmp");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "onConnectionSuccess");
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        Log.e("han", "onConnectionFailedRtmp" + reason);
        // Stops the stream before reporting the failure reason to JS.
        DisplayService.Companion.getINSTANCE().stopStream();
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
        Log.e("han", "onDisconnectRtmp");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "onDisconnect");
        if (stateCallback != null) stateCallback.invokeAndKeepAlive(jsonObject);

    }

    @Override
    public void onAuthErrorRtmp() {
    }

    @Override
    public void onAuthSuccessRtmp() {
    }


}
