/*
 * Hosts a StickerMatingVideoView as a script-side component that plays a video file and carries
 * stickers. Props may arrive before the native view exists, so each setter stores its value in a
 * field and pushes it only when the view is present; initComponentHostView applies the stored
 * values when it builds the view. Playback callbacks are sent to the UI thread as "play", "ended"
 * and "error" events. Sticker callbacks become "onSelect", "onDelete" and "onChange" events tagged
 * with viewId. Script calls drive play, pause and stop, and activity destruction releases the
 * view.
 */
package com.calbetor.mattingviews;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.talletec.stickerview.IStickerOperation;
import com.talletec.stickerview.StickerMatingVideoView;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class StickerVideoMatingView extends UniComponent<View> {

    private StickerMatingVideoView stickerMatingView;
    /**
     * Added to each sticker event's detail so the script side can tell components apart. It stays
     * 0 until the viewid prop arrives.
     */
    private int viewId ;
    private boolean isShow = true;
    private int lensFacing = 1;
    private boolean isShowFlip = true;
    private boolean isRotation = true;
    /**
     * Starts empty rather than null, so setVideoPath can call equals on it without a null check.
     */
    private String videoPath = "";

    public StickerVideoMatingView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerVideoMatingView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerMatingView = new StickerMatingVideoView(context);
        // Reapplies props that arrived before the view existed. The first argument is the control
        // flag and the second is the flip flag.
        stickerMatingView.setControlItemsHidden(isShow, isShowFlip);
        stickerMatingView.setIsRotation(isRotation);
        // Playback starts at creation only when a videopath prop was already set.
        if (!TextUtils.isEmpty(videoPath)) {
            stickerMatingView.detectOnVideo(videoPath);
        }
        stickerMatingView.setVideoMatingEvent(new VideoMatingEvent() {
            @Override
            public void startPlay() {
                // Events are fired on the UI thread. When the context is not an Activity, the
                // event is dropped.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("play");
                        }
                    });
                }
            }

            @Override
            public void endPlay() {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("ended");
                        }
                    });
                }
            }

            @Override
            public void error(String msg) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> data = new HashMap<>();
                            Map<String, Object> detail = new HashMap<>();
                            detail.put("code", 0);
                            // The error event has the shape {detail:{code:0, error_msg:msg}}.
                            detail.put("error_msg", msg);
                            data.put("detail", detail);
                            fireEvent("error", data);
                        }
                    });
                }
            }
        });


        stickerMatingView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onSelect(Map<String, Object> map) {
                // The view's own map is changed in place to add viewId, then wrapped under
                // "detail".
                map.put("viewId",viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", map);
                fireEvent("onSelect", data);
            }


            @Override
            public void onClip() {

            }

            @Override
            public void onDelete() {
                // A delete event carries only the viewId in its detail.
                Map<String, Object> map = new HashMap<>();

                map.put("viewId",viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", map);
                fireEvent("onDelete", data);
            }

            @Override
            public void onChangeEvent(Map<String, Object> map) {
                map.put("viewId",viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", map);
                fireEvent("onChange", data);
            }
        });
        return stickerMatingView;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only stops playback. The view is released in onActivityDestroy.
        stickerMatingView.stopPlay();
    }

    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation){
        this.isRotation = isRotation;
        if (stickerMatingView != null) {
            stickerMatingView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "viewid")
    public void setViewId(int id) {
        this.viewId = id;
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean show){
        isShowFlip = show;
        if (stickerMatingView != null) {
            stickerMatingView.setControlItemsHidden(isShow,show);

        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean show) {
        // Equal values are skipped, so the view is not updated again when a re-render sends the
        // same flag.
        if (isShow != show) {
            isShow = show;
            if (stickerMatingView != null) {
                stickerMatingView.setControlItemsHidden(show,isShowFlip);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void playVideo() {
        // When the view cannot resume, for example after stopPlay, detection restarts from
        // videoPath. With no path set, nothing happens and no "play" event is fired.
        if (!stickerMatingView.playVideo()) {
            if (!TextUtils.isEmpty(videoPath)) {
                stickerMatingView.detectOnVideo(videoPath);
                fireEvent("play");
            }
        } else {
            fireEvent("play");
        }
    }


    @JSMethod(uiThread = true)
    public void pauseVideo() {
        stickerMatingView.pauseVideo();
        // "pause" is fired right after the call without waiting for the view to report back;
        // stopVideo does the same with "stop".
        fireEvent("pause");
    }

    @JSMethod(uiThread = true)
    public void stopVideo() {
        stickerMatingView.stopPlay();
        fireEvent("stop");
    }

    @UniComponentProp(name = "videopath")
    public void setVideoPath(String path) {
        // An empty or null path is ignored, so once a video is set the prop cannot clear it.
        // Resending the same path does not restart detection.
        if (!TextUtils.isEmpty(path) && !videoPath.equals(path)) {
            videoPath = path;
            if (stickerMatingView != null) {
                stickerMatingView.detectOnVideo(videoPath);
            }
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // release is tied to activity destruction, while component destruction only stops
        // playback.
        stickerMatingView.release();
    }
}
