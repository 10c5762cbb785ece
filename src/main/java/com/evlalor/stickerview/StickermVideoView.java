/*
 * Wraps a LightPlayerView as the sticker's content and passes source, volume, aspect ratio, stop
 * and mirroring through to it.
 */
package com.evlalor.stickerview;

import android.content.Context;
import android.view.View;

import com.light.library.IMediaPlayer;
import com.light.library.LightPlayerView;

/**
 * Sticker that plays a file or stream with the light player.
 */
public class StickermVideoView extends StickerView {

    /**
     * No initializer: getMainView runs from the superclass constructor, and an initializer here
     * would run afterwards and overwrite the player with null.
     */
    private LightPlayerView mVideoPlayer;

    public StickermVideoView(Context context) {
        super(context);
    }

    @Override
    public View getMainView() {
        mVideoPlayer = new LightPlayerView(getContext());
        mVideoPlayer.setDisplayAspectRatio(LightPlayerView.ASPECT_RATIO_FIT_PARENT);
        return mVideoPlayer;
    }

    public IMediaPlayer getmVideoPlayer() {
        return mVideoPlayer;
    }

    public void setVideoData(String url) {
        mVideoPlayer.setDataSource(url);
    }

    public void setMuted(boolean isMuted) {
        mVideoPlayer.setVolume(isMuted ? 0 : 1);
    }

    /** 1 fit, 2 fill, 3 16:9, 4 4:3; other values are ignored. */
    public void setAspectRatio(int type) {
        if (type >= LightPlayerView.ASPECT_RATIO_FIT_PARENT && type <= LightPlayerView.ASPECT_RATIO_4_3) {
            mVideoPlayer.setDisplayAspectRatio(type);
        }
    }

    public void stop() {
        mVideoPlayer.stop();
    }

    public boolean onClip() {
        // Flips between a rotationY of -180 (mirrored) and 0, and any other value becomes -180.
        // Returns true when the player ends up mirrored.
        mVideoPlayer.setRotationY(mVideoPlayer.getRotationY() == -180 ? 0 : -180);
        return mVideoPlayer.getRotationY() == -180;
    }
}
