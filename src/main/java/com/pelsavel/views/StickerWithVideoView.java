/*
 * Wraps a sticker view with an embedded PLDroid video player as a uni-app component. Props for
 * URL, mute, aspect ratio, rotation and control visibility are stored and forwarded when the view
 * exists. initComponentHostView replays them and attaches four player listeners that turn player
 * state into page events: play when prepared or rendering, waiting while buffering, ended, and
 * error. The page drives playback through UI-thread JS methods, and sticker callbacks become
 * onSelect, onFlip, onDelete and onChange events tagged with viewid. The JS methods, destroy and
 * the prepared listener use stickerVideoView directly, so they rely on the host view having been
 * created first.
 */
package com.pelsavel.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.evlalor.stickerview.IStickerOperation;
import com.evlalor.stickerview.StickerVideoView;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class StickerWithVideoView extends UniComponent<View> {
    private StickerVideoView stickerVideoView;
    private boolean isShow = true;
    /**
     * Starts true, so video plays without sound until the muted prop sets false.
     */
    private boolean muted = true;
    private String dataUrl;
    private boolean isShowFlip = true;
    /**
     * An integer code passed straight to setAspectRatio; what each value means is up to the
     * sticker view.
     */
    private int aspectRatio = 1;
    private boolean isRotation = true;
    private int viewId;


    public StickerWithVideoView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData absComponentData) {
        super(instance, parent, ref, absComponentData);
    }

    public StickerWithVideoView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData absComponentData) {
        super(instance, parent, absComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerVideoView = new StickerVideoView(context);
        // A URL is loaded at creation only if the url prop arrived first; a later url prop loads
        // through setUrl.
        if (null != dataUrl) {
            stickerVideoView.setVideoData(dataUrl);
        }
        stickerVideoView.setMuted(muted);
        stickerVideoView.setAspectRatio(aspectRatio);
        stickerVideoView.setIsRotation(isRotation);
        // Listeners go on the player returned by getmVideoPlayer, the same player the JS playback
        // methods control.
        stickerVideoView.getmVideoPlayer().setOnPreparedListener(mOnPreparedListener);
        stickerVideoView.getmVideoPlayer().setOnCompletionListener(mOnCompletionListener);
        stickerVideoView.getmVideoPlayer().setOnErrorListener(mOnErrorListener);
        stickerVideoView.getmVideoPlayer().setOnInfoListener(mOnInfoListener);
        stickerVideoView.setControlItemsHidden(isShow, isShowFlip);
        stickerVideoView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onSelect(Map<String, Object> data) {
                // The incoming map is changed in place to add viewId and then wrapped under
                // detail.
                data.put("viewId", viewId);
                Map<String, Object> result = new HashMap<>();
                result.put("detail", data);
                fireEvent("onSelect", result);
            }

            @Override
            public void onClip() {
                // The boolean returned by stickerVideoView.onClip() is reported as flip in an
                // onFlip event, e.g. {detail: {viewId: 3, flip: true}} when viewid is 3 and the
                // call returns true.
                boolean isClip = stickerVideoView.onClip();
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                data.put("flip", isClip);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onFlip", detail);
            }

            @Override
            public void onDelete() {
                // Delete carries no data of its own, so only viewId is sent.
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onDelete", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> data) {
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);
            }
        });
        return stickerVideoView;
    }


    @UniComponentProp(name = "aspectratio")
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        if (stickerVideoView != null) {
            stickerVideoView.setAspectRatio(aspectRatio);
        }
    }

    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerVideoView != null) {
            stickerVideoView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        // An unchanged value is not resent to the view.
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerVideoView != null) {
                stickerVideoView.setControlItemsHidden(this.isShow, isShowFlip);
            }
        }
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        // Always resends both flags, even when the value has not changed.
        this.isShowFlip = isShowFlip;
        if (stickerVideoView != null) {
            stickerVideoView.setControlItemsHidden(this.isShow, this.isShowFlip);
        }
    }


    @JSMethod(uiThread = true)
    public void playVideo() {
        // Fires no event itself; play is fired later by the info listener when rendering starts or
        // buffering ends.
        stickerVideoView.getmVideoPlayer().start();
    }

    @JSMethod(uiThread = true)
    public void pauseVideo() {
        // pause and stop fire their events right after the player call, without waiting for any
        // player callback.
        stickerVideoView.getmVideoPlayer().pause();
        fireEvent("pause");
    }

    @JSMethod(uiThread = true)
    public void stopVideo() {
        stickerVideoView.getmVideoPlayer().stop();
        fireEvent("stop");
    }

    @JSMethod(uiThread = true)
    public void seekVideoTo(int position) {
        // position is passed unchanged to the player's seekTo.
        stickerVideoView.getmVideoPlayer().seekTo(position);
    }


    @Override
    public void destroy() {
        // Releases the player after the base teardown; there is no null check, so this assumes the
        // view was created.
        super.destroy();
        stickerVideoView.release();
    }

    @UniComponentProp(name = "muted")
    public void setMuted(boolean isMuted) {
        // Only a changed value is stored and forwarded.
        if (this.muted != isMuted) {
            this.muted = isMuted;
            if (stickerVideoView != null) {
                stickerVideoView.setMuted(this.muted);
            }
        }
    }

    @UniComponentProp(name = "url")
    public void setUrl(String url) {
        // TextUtils.equals treats two nulls as equal, so resending the current URL, or null when
        // none is set, does not reload the video.
        if (!TextUtils.equals(url, dataUrl)) {
            this.dataUrl = url;
            if (stickerVideoView != null) {
                stickerVideoView.setVideoData(this.dataUrl);
            }
        }


    }

    /**
     * Only stored; the sticker callbacks read it whenever they fire.
     */
    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }


    private PLOnInfoListener mOnInfoListener = new PLOnInfoListener() {
        @Override
        public void onInfo(int what, int extra, Object extraData) {
            // Buffering start fires waiting. Buffering end and the first video or audio frame fire
            // play, so play can fire several times per load, in addition to the one from
            // onPrepared.
            switch (what) {
                case MEDIA_INFO_BUFFERING_START:
                    fireEvent("waiting");

                    break;

                case MEDIA_INFO_BUFFERING_END:
                case MEDIA_INFO_VIDEO_RENDERING_START:
                case MEDIA_INFO_AUDIO_RENDERING_START:
                    fireEvent("play");
                    break;
                default:
                    break;
            }
        }
    };


    private PLOnErrorListener mOnErrorListener = new PLOnErrorListener() {
        @Override
        public boolean onError(int what, Object extraData) {
            Map<String, Object> data = new HashMap<>();
            // params becomes the detail payload, holding the raw player code and a fixed message.
            Map<String, Object> params = new HashMap<>();
            params.put("code", what);
            switch (what) {
                // An IO error returns false at once, before any event is sent, so the page gets no
                // error event for it. Every other code fires error and returns true, e.g. {detail:
                // {code: ERROR_CODE_SEEK_FAILED, error_msg: "failed to seek !"}}.
                case ERROR_CODE_IO_ERROR:
                    params.put("error_msg", "IO Error !");
                    return false;
                case ERROR_CODE_OPEN_FAILED:
                    params.put("error_msg", "failed to open player !");
                    break;
                case ERROR_CODE_SEEK_FAILED:
                    params.put("error_msg", "failed to seek !");
                    break;
                default:
                    params.put("error_msg", "unknown error !");
                    break;
            }

            data.put("detail", params);
            fireEvent("error", data);
            return true;
        }
    };

    private PLOnPreparedListener mOnPreparedListener = new PLOnPreparedListener() {
        @Override
        public void onPrepared(int preparedTime) {
            // Playback starts automatically once the player is prepared, so setting url is enough
            // to play; play is fired right after start.
            stickerVideoView.getmVideoPlayer().start();
            fireEvent("play");
        }
    };

    private PLOnCompletionListener mOnCompletionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            // Fired once the player reports completion; the player is not restarted here.
            fireEvent("ended");
        }
    };

}
