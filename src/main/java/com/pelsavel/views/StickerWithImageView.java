/*
 * Exposes a sticker image view as a uni-app component, using the same cache-then-apply pattern for
 * props. Each setter stores its value and pushes it to the view if one exists, and
 * initComponentHostView replays the stored url, control flags and rotation on the new view.
 * Delete, flip, select and change actions from the sticker become onDelete, onFlip, onSelect and
 * onChange page events. Each event carries the viewid prop inside a detail map.
 */
package com.pelsavel.views;

import android.content.Context;
import android.util.Log;

import com.evlalor.stickerview.IStickerOperation;
import com.evlalor.stickerview.StickerImageView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/***
 * 图片视图
 */
public class StickerWithImageView extends UniComponent<StickerImageView> {

    private boolean isShow = true;//是否显示旋转按钮和删除按钮
    private boolean isShowFlip = true;// 是否展示镜像
    private String dataUrl;//图片地址
    private boolean isRotation = true;
    /**
     * Null until the host view is built; setters called earlier only update the cached fields.
     */
    private StickerImageView stickerImageView;
    private int viewId;

    public StickerWithImageView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerWithImageView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerImageView != null) {
            stickerImageView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    @Override
    protected StickerImageView initComponentHostView(Context context) {
        stickerImageView = new StickerImageView(getContext());
        // A url set before creation is loaded here, because at that time setUrl had no view to
        // forward it to.
        if (dataUrl != null) {
            stickerImageView.setImageUrl(dataUrl);
        }
        stickerImageView.setControlItemsHidden(isShow, isShowFlip);
        stickerImageView.setIsRotation(isRotation);
        stickerImageView.setStickerOperation(new IStickerOperation() {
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
                // The view toggles its own mirroring and returns the resulting state, which is
                // sent as the flip field, e.g. detail {viewId: 3, flip: true}.
                boolean isFlip = stickerImageView.onClip();
                HashMap<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                data.put("flip", isFlip);
                HashMap<String, Object> ret = new HashMap<>();
                ret.put("detail", data);
                fireEvent("onFlip", ret);
            }

            @Override
            public void onSelect(Map<String, Object> data) {
                // The map belongs to the view and is changed in place before it is wrapped under
                // detail.
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onSelect", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> data) {
                Log.e("han", "收到数据啦啦啦啦");
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);
            }
        });
        return stickerImageView;
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerImageView != null) {
            stickerImageView.setControlItemsHidden(this.isShow, isShowFlip);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        // An unchanged control value returns early, so setControlItemsHidden is not applied again.
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerImageView != null) {
                stickerImageView.setControlItemsHidden(this.isShow, isShowFlip);
            }
        }
    }

    @UniComponentProp(name = "url")
    public void setUrl(String dataUrl) {
        this.dataUrl = dataUrl;
        if (stickerImageView != null) {
            stickerImageView.setImageUrl(dataUrl);
        }
    }

}
