/*
 * Hosts a sticker video view as a uni-app component. Its props (url, muted, looping, aspect ratio,
 * rotation, control and flip flags, viewid) are cached in fields and pushed to the view whenever
 * it exists. initComponentHostView builds the view, replays the cached props and attaches two
 * listeners. The first turns player states into play, ended, waiting and error events and starts
 * playback as soon as the media is ready. The second reports sticker delete, flip, select and
 * change actions tagged with viewid. Page scripts drive playback through the JS methods, which
 * call the view or its player.
 */
package com.pelsavel.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.light.library.IMediaPlayer;
import com.evlalor.stickerview.IStickerOperation;
import com.evlalor.stickerview.StickermVideoView;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/***
 * 视频视图
 */
public class StickerWithMVideoView extends UniComponent<View> {
    private boolean isShow = true;//是否显示旋转按钮和删除按钮
    private boolean muted = true;// 是否静音播放
    private boolean isShowFlip = true;// 是否展示镜像
    /**
     * Passed unchanged to setAspectRatio, and the view decides what each integer selects.
     */
    private int aspectRatio = 1;
    private boolean isRotation = true;
    private Boolean isLoop;// null until the prop arrives
    private String dataUrl;//视频地址
    private StickermVideoView stickerVideoView;
    private int viewId;

    public StickerWithMVideoView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerWithMVideoView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerVideoView = new StickermVideoView(context);
        if (dataUrl != null) {
            // A url set before creation is loaded here, because setUrl could not reach the view at
            // that time.
            stickerVideoView.setVideoData(dataUrl);
        }
        stickerVideoView.setMuted(muted);
        stickerVideoView.setControlItemsHidden(isShow, isShowFlip);
        stickerVideoView.setAspectRatio(aspectRatio);
        stickerVideoView.setIsRotation(isRotation);
        // A loop value is applied only if the page has actually sent one, so until then the player
        // keeps its own default.
        if (isLoop != null) {
            stickerVideoView.getmVideoPlayer().setIsLoop(isLoop);
        }
        stickerVideoView.getmVideoPlayer().setMediaEventListener(new IMediaPlayer.MediaEventListener() {
            @Override
            public void onReady(int videoWidth, int videoHeight) {
                // Readiness fires a play event and starts playback at once, so a loaded video
                // plays without the page calling playVideo.
                fireEvent("play");
                playVideo();
            }

            @Override
            public void onPositionChanged(int position, int duration, int buffPercentage) {
            }

            @Override
            public void onPlay() {
                // A play event can therefore be sent both here and from onReady.
                fireEvent("play");
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onComplete() {
                fireEvent("ended");
            }

            @Override
            public void onBuffering() {
                fireEvent("waiting");
            }

            @Override
            public void onNetWorse() {

            }

            @Override
            public void onError(Exception error) {
                // The error's localized message becomes the detail value as a plain string, not a
                // map.
                Map<String, Object> detail = new HashMap<>();
                Map<String, Object> m = new HashMap<>();
                m.put("code", 0);
                detail.put("detail", error.getLocalizedMessage());
                fireEvent("error", detail);
            }
        });
        stickerVideoView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onDelete() {
                HashMap<String, Object> ret = new HashMap<>();
                ret.put("viewId", viewId);
                HashMap<String, Object> data = new HashMap<>();
                data.put("detail", ret);
                fireEvent("onDelete", data);
            }

            @Override
            public void onClip() {
                // The flip state returned by the view is sent with the id, e.g. detail {viewId: 2,
                // flip: false}.
                boolean isFlip = stickerVideoView.onClip();
                HashMap<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                data.put("flip", isFlip);
                HashMap<String, Object> ret = new HashMap<>();
                ret.put("detail", data);
                fireEvent("onFlip", ret);
            }

            @Override
            public void onSelect(Map<String, Object> data) {
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onSelect", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> data) {
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);
            }
        });
        return stickerVideoView;
    }

    @UniComponentProp(name = "aspectratio")
    public void setAspectRatio(int ratio) {
        this.aspectRatio = ratio;
        if (stickerVideoView != null) {
            stickerVideoView.setAspectRatio(ratio);
        }
    }

    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerVideoView != null) {
            stickerVideoView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "isloop")
    public void setIsLoop(boolean isLoop) {
        // Boxed to a Boolean field, so initComponentHostView can tell a sent false apart from no
        // value at all.
        this.isLoop = isLoop;
        if (stickerVideoView != null) {
            stickerVideoView.getmVideoPlayer().setIsLoop(isLoop);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerVideoView != null) {
                stickerVideoView.setControlItemsHidden(this.isShow, isShowFlip);
            }
        }
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerVideoView != null) {
            stickerVideoView.setControlItemsHidden(this.isShow, isShowFlip);
        }
    }

    @JSMethod(uiThread = true)
    public void playVideo() {
        // resume() is also what onReady uses to begin the first play, so this call both starts and
        // continues playback.
        stickerVideoView.getmVideoPlayer().resume();
    }

    @JSMethod(uiThread = true)
    public void pauseVideo() {
        // The pause event is fired here rather than from the player's onPause callback, which
        // sends nothing.
        stickerVideoView.getmVideoPlayer().pause();
        fireEvent("pause");
    }

    @JSMethod(uiThread = true)
    public void stopVideo() {
        // Stop goes through the sticker view rather than the player, and the stop event is fired
        // after it returns.
        stickerVideoView.stop();
        fireEvent("stop");
    }

    @JSMethod(uiThread = true)
    public void seekVideoTo(int position) {
        stickerVideoView.getmVideoPlayer().seekTo(position);
    }

    @Override
    public void destroy() {
        super.destroy();
        stickerVideoView.getmVideoPlayer().release();
    }

    @UniComponentProp(name = "muted")
    public void setMuted(boolean muted) {
        // Equal values return early, so the view is told only about real changes to mute.
        if (this.muted != muted) {
            this.muted = muted;
            if (stickerVideoView != null) {
                stickerVideoView.setMuted(this.muted);
            }
        }

    }

    @UniComponentProp(name = "url")
    public void setUrl(String dataUrl) {
        // An equal url is skipped, so a re-render does not reload the video.
        if (!TextUtils.equals(dataUrl, this.dataUrl)) {
            this.dataUrl = dataUrl;
            if (stickerVideoView != null) {
                // The new url reaches the view at once when it exists; otherwise
                // initComponentHostView loads it later.
                stickerVideoView.setVideoData(this.dataUrl);
            }
        }
    }


    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        // Read by each sticker event at the moment it fires.
        this.viewId = viewId;
    }
}
