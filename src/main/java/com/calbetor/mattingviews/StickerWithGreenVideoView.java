/*
 * Hosts a StickerGreenVideoView as a script-side component: a video player whose matting can be
 * turned on, with a sticker overlay on top. Props are stored in fields and pushed to the view only
 * once it exists; initComponentHostView replays them when it builds the view. Player state changes
 * become "play", "pause" and "ended" events, and player errors become "error". Sticker selection,
 * flipping, deletion and changes become "onSelect", "onFlip", "onDelete" and "onChange" events
 * tagged with viewId. Script calls drive the player directly through getVideoPlayer.
 */
package com.calbetor.mattingviews;

import android.content.Context;
import android.text.TextUtils;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.talletec.stickerview.IStickerOperation;
import com.talletec.stickerview.StickerGreenVideoView;
import com.mx.library.MxVideoView;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class StickerWithGreenVideoView extends UniComponent<View> {
    private StickerGreenVideoView stickerVideoView;
    /**
     * Added to each sticker event so the script side can tell instances apart. It stays 0 until
     * the viewid prop arrives.
     */
    private int viewId;
    private String dataUrl;
    private boolean isShow = true;
    /**
     * Starts muted. This value is pushed to the view at creation even when no muted prop was sent.
     */
    private boolean muted = true;
    private boolean isShowFlip = true;
    /**
     * Passed to the view unchanged. Its meaning is defined by setAspectRatio in the view.
     */
    private int aspectRatio = 1;
    private boolean isRotation = true;
    private Boolean isLoop, isMatting;// null until the prop arrives

    public StickerWithGreenVideoView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerWithGreenVideoView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerVideoView = new StickerGreenVideoView(context);
        // A url set before the view existed is loaded here.
        if (dataUrl != null) {
            stickerVideoView.setVideoData(dataUrl);
        }
        stickerVideoView.setMuted(muted);
        stickerVideoView.setControlItemsHidden(isShow ,isShowFlip);
        stickerVideoView.setAspectRatio(aspectRatio);
        stickerVideoView.setIsRotation(isRotation);
        // The loop and matting settings are pushed only when their props have arrived; otherwise
        // the player's own defaults stay.
        if (isLoop != null) {
            stickerVideoView.getVideoPlayer().setRepeatMode(isLoop);
        }
        if (isMatting != null) {
            stickerVideoView.isOpenMatting(isMatting);
        }
        // The event sends the player's "what" code as the value of "detail". Returning false
        // leaves the error unhandled from the listener's side.
        stickerVideoView.getVideoPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Map<String, Object> data = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("code", 0);
                data.put("detail", what);
                fireEvent("error", data);
                return false;
            }
        });
        // onVideoPlaying fires nothing. Both onVideoEnded and onVideoStop map to "ended", so the
        // script side cannot tell them apart from this event alone.
        stickerVideoView.getVideoPlayer().setOnVideoStateListener(new MxVideoView.OnVideoStateListener() {
            @Override
            public void onVideoStarted() {
                fireEvent("play");
            }

            @Override
            public void onVideoPlaying() {
            }

            @Override
            public void onVideoPaused() {
                fireEvent("pause");
            }

            @Override
            public void onVideoEnded() {
                fireEvent("ended");
            }

            @Override
            public void onVideoStop() {
                fireEvent("ended");
            }
        });
        stickerVideoView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onSelect(Map<String, Object> map) {
                map.put("viewId", viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", map);
                fireEvent("onSelect", data);
            }

            @Override
            public void onClip() {
                // The view toggles the flip and returns the new state, which is sent as
                // {detail:{viewId, flip}} under "onFlip".
                boolean flip = stickerVideoView.onClip();
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                data.put("flip", flip);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onFlip", detail);
            }

            @Override
            public void onDelete() {
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onDelete", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> map) {
                // The view's map is changed in place to add viewId, then wrapped under "detail".
                map.put("viewId", viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", map);
                fireEvent("onChange", data);
            }
        });
        return stickerVideoView;
    }

    @UniComponentProp(name = "aspectratio")
    public void setAspectRatio(int value) {
        aspectRatio = value;
        // Every setter follows the same pattern: store first so initComponentHostView can apply
        // the value later, and push now only if the view exists.
        if (stickerVideoView != null) {
            stickerVideoView.setAspectRatio(value);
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
        this.isLoop = isLoop;
        if (stickerVideoView != null) {
            stickerVideoView.getVideoPlayer().setRepeatMode(isLoop);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean show) {
        // Equal values are skipped. The first argument to setControlItemsHidden is the control
        // flag and the second is the flip flag.
        if (isShow != show) {
            isShow = show;
            if (stickerVideoView != null) {
                stickerVideoView.setControlItemsHidden(show ,isShowFlip);
            }
        }
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean show) {
        isShowFlip = show;
        if (stickerVideoView != null) {
            stickerVideoView.setControlItemsHidden(isShow ,show);
        }
    }

    @JSMethod(uiThread = true)
    public void playVideo() {
        Log.e("han","吉啦啦啦啦playVideo()");
        // No event is fired here; "play" comes from the state listener's onVideoStarted.
        stickerVideoView.getVideoPlayer().start();
    }

    @JSMethod(uiThread = true)
    public void pauseVideo() {
        Log.e("han","吉啦啦啦啦pauseVideo()");
        // "pause" comes from the state listener's onVideoPaused.
        stickerVideoView.getVideoPlayer().pause();
    }

    @JSMethod(uiThread = true)
    public void stopVideo() {
        Log.e("han","吉啦啦啦啦stopVideo()");
        stickerVideoView.stop();
        // Unlike pause, "stop" is fired directly rather than through the state listener.
        fireEvent("stop");
    }

    @JSMethod(uiThread = true)
    public void seekVideoTo(int position) {
        // The position is passed to the player's seekTo as is.
        stickerVideoView.getVideoPlayer().seekTo(position);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the player when the component is destroyed.
        stickerVideoView.getVideoPlayer().release();
    }

    @UniComponentProp(name = "muted")
    public void setMuted(boolean mute) {
        // An equal value is skipped, so the view is not updated again on a re-render.
        if (muted != mute) {
            muted = mute;
            if (stickerVideoView != null) {
                stickerVideoView.setMuted(mute);
            }
        }
    }

    @UniComponentProp(name = "url")
    public void setUrl(String url) {
        // An equal url is skipped, so a re-render does not reload the video.
        if (!TextUtils.equals(url, dataUrl) && url != null) {
            // A null url is ignored as well, so a loaded video stays when the prop is cleared.
            dataUrl = url;
            if (stickerVideoView != null) {
                stickerVideoView.setVideoData(url);
            }
        }
    }


    @UniComponentProp(name = "ismatting")
    public void isOpenMatting(boolean isMatting) {
        // Stored even when the view is missing, so initComponentHostView applies it on creation.
        this.isMatting = isMatting;
        if (stickerVideoView != null) {
            stickerVideoView.isOpenMatting(isMatting);
        }
    }

    @UniComponentProp(name = "viewid")
    public void setViewId(int id) {
        this.viewId = id;
    }
}
