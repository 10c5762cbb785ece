/*
 * Wraps a sticker camera view as a uni-app component. Each prop setter stores its value in a field
 * and also pushes it to the view once the view exists, and initComponentHostView applies the
 * stored values when it builds the view. Props therefore take effect whether they arrive before or
 * after creation. Sticker actions are relayed as page events whose payload sits under a "detail"
 * key and carries the viewid prop. Activity resume, activity pause and component destroy are
 * forwarded to the camera view.
 */
package com.pelsavel.views;

import android.content.Context;

import com.evlalor.stickerview.IStickerOperation;
import com.evlalor.stickerview.StickerCameraView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/***
 * 相机视图
 */
public class StickerWithCameraView extends UniComponent<StickerCameraView> {

    private boolean isShow = true;// 是否展示控制栏
    private int lensFacing = 1;// 0后置1前置
    private boolean isShowFlip = true;// 是否展示镜像
    private boolean isRotation = true;
    /**
     * Null until initComponentHostView runs; before then the setters only update the cached
     * fields.
     */
    private StickerCameraView stickerCameraView;
    /**
     * Read when each event fires, not captured at creation, so a later viewid prop changes the id
     * reported from then on.
     */
    private int viewId;
    private String camtype;

    public StickerWithCameraView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerWithCameraView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected StickerCameraView initComponentHostView(Context context) {
        stickerCameraView = new StickerCameraView(context);
        stickerCameraView.setControlItemsHidden(isShow, isShowFlip);
        stickerCameraView.setIsRotation(isRotation);
        // The listener is an inner class of this component, so fireEvent targets this instance and
        // each handler reads the current viewId.
        stickerCameraView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onDelete() {
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onDelete", detail);
            }

            @Override
            public void onClip() {
            }

            @Override
            public void onSelect(Map<String, Object> data) {
                // The payload map comes from the sticker view and is changed in place to carry the
                // id, then wrapped as {detail: data}.
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onSelect", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> data) {
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);
            }
        });
        return stickerCameraView;
    }


    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerCameraView != null) {
            stickerCameraView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerCameraView != null) {
            stickerCameraView.setControlItemsHidden(this.isShow, isShowFlip);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        // An unchanged value returns early, and the flip flag passed alongside always comes from
        // the cached field.
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerCameraView != null) {
                stickerCameraView.setControlItemsHidden(this.isShow, isShowFlip);
            }
        }
    }

    @UniComponentProp(name = "isfront")
    public void setIsFront(boolean isFront) {
        if (stickerCameraView != null) {
            // 1 前置，0 后置
            stickerCameraView.setLensFacing(isFront ? 1 : 0);
        }
    }

    @Override
    public void destroy() {
        // The camera view is released after the component's own teardown, and the null check
        // covers a component destroyed before its view was built.
        super.destroy();
        if (stickerCameraView != null) {
            stickerCameraView.destory();
        }
    }

    @Override
    public void onActivityResume() {
        // Resume and pause are forwarded so the camera view follows the activity lifecycle.
        super.onActivityResume();
        if (stickerCameraView != null) {
            stickerCameraView.onResume();
        }

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (stickerCameraView != null) {
            stickerCameraView.onPause();
        }

    }
}
