/*
 * Presents a green-screen sticker view, fed from an image path, as a uni-app component. Each prop
 * setter stores its value and forwards it when the host view exists. initComponentHostView sends
 * the rotation and control visibility into the view it builds, plus the image path if one has been
 * set. Sticker callbacks are republished as onSelect, onDelete and onChange page events carrying
 * viewid, and activity resume and pause are passed to the view.
 */
package com.calbetor.mattingviews;

import android.content.Context;
import android.view.View;

import com.talletec.stickerview.IStickerOperation;
import com.talletec.stickerview.StickerImageGreenView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class ImageGreenMatingView extends UniComponent<View> {
    private StickerImageGreenView stickerMatingView;
    private boolean isShow = true;
    private int viewId;
    private int lensFacing = 1;
    private boolean isShowFlip = true;
    private boolean isRotation = true;
    /**
     * Null until the path prop arrives; while it is null, no path is sent at creation.
     */
    private String imagePath;


    private String bgPath = "";


    public ImageGreenMatingView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData absComponentData) {
        super(instance, parent, ref, absComponentData);
    }

    public ImageGreenMatingView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData absComponentData) {
        super(instance, parent, absComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerMatingView = new StickerImageGreenView(context);
        // Control visibility and rotation are always sent, falling back to the field defaults of
        // true.
        stickerMatingView.setControlItemsHidden(isShow, isShowFlip);
        stickerMatingView.setIsRotation(isRotation);
        if (imagePath != null) {
            stickerMatingView.setImagePath(imagePath);
        }
        stickerMatingView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onSelect(Map<String, Object> data) {
                // The callback's map is changed in place to add viewId before being nested under
                // detail.
                data.put("viewId", viewId);
                Map<String, Object> result = new HashMap<>();
                result.put("detail", data);
                fireEvent("onSelect", result);

            }

            @Override
            public void onClip() {

            }

            @Override
            public void onDelete() {
                // Delete carries no payload, so a new map holds only viewId.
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
        return stickerMatingView;
    }



    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerMatingView != null) {
            stickerMatingView.setIsRotation(isRotation);
        }
    }

    /**
     * Only stored; callbacks read it when they fire, so no call to the view is needed.
     */
    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }


    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerMatingView != null) {
            stickerMatingView.setControlItemsHidden(isShow, isShowFlip);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        // A repeated value skips the resend; the isshowflip setter resends every time.
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerMatingView != null) {
                stickerMatingView.setControlItemsHidden(this.isShow, isShowFlip);
            }

        }
    }

    @UniComponentProp(name = "path")
    public void setImagePath(String path) {
        // No equality check here: every path value, including a repeat or null, is stored and
        // forwarded to an existing view.
        imagePath = path;
        if (stickerMatingView != null) {
            stickerMatingView.setImagePath(path);
        }
    }



    @Override
    public void destroy() {
        // Only the base teardown runs; nothing is called on the sticker view.
        super.destroy();

    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();

        // Resume and pause reach the view only after it has been created.
        if (stickerMatingView != null) {
            stickerMatingView.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();

        if (stickerMatingView != null) {
            stickerMatingView.onPause();
        }
    }
}
