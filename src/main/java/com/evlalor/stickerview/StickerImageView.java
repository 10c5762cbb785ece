/*
 * Sticker showing an image in a lazily created, center-cropped ImageView, loaded by Glide from a
 * URL or a local file path, and mirrored by onClip.
 */
package com.evlalor.stickerview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class StickerImageView extends StickerView {

    private ImageView iv_main;

    private String owner_id;

    public StickerImageView(Context context) {
        super(context);
    }

    public void setOwnerId(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getOwnerId() {
        return owner_id;
    }

    @Override
    public View getMainView() {
        if (iv_main == null) {
            iv_main = new ImageView(getContext());
            iv_main.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return iv_main;
    }

    public boolean onClip() {
        // Toggles the Y rotation between 0 and -180 and reports whether it is now mirrored; from 0
        // it goes to -180 and returns true.
        iv_main.setRotationY(iv_main.getRotationY() == -180 ? 0 : -180);
        return iv_main.getRotationY() == -180;
    }

    public void setImageUrl(String imgUrl) {
        // Any string starting with "http" (https too) loads as a URL, anything else as a file;
        // iv_main must already exist.
        if (imgUrl.startsWith("http")) {
            Glide.with(getContext()).load(imgUrl).into(iv_main);
        } else {
            Glide.with(getContext()).load(new File(imgUrl)).into(iv_main);
        }
    }
}
