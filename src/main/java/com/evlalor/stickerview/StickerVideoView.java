/*
 * Sticker that plays a video or stream through a PLVideoTextureView inflated from a layout.
 * getMainView creates the player and applies a fixed set of AVOptions. After that, callers set the
 * source with setVideoData, mute it, change the aspect mode, mirror it with onClip or stop it with
 * release. Each of these uses mVideoPlayer directly, so each assumes getMainView has already run.
 */
package com.evlalor.stickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.evlalor.sticker_plugin_view.R;

public class StickerVideoView extends StickerView {

    /**
     * Current aspect mode code, 1 to 4, kept so setAspectRatio can skip a value that is already
     * applied.
     */
    private int aspectRatioType = 1;

    private PLVideoTextureView mVideoPlayer;

    public StickerVideoView(Context context) {
        super(context);
    }

    public StickerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View getMainView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.media_player_view, null);
        mVideoPlayer = view.findViewById(R.id.player_view);
        // StickerView's constructor calls this before the field's initializer has run.
        aspectRatioType = 1;
        mVideoPlayer.setDisplayAspectRatio(aspectRatioType);

        AVOptions options = new AVOptions();
        options.setInteger("live-streaming", 1);
        options.setInteger("fast-open", 1);
        options.setInteger("open-retry-times", 5);
        options.setInteger("log-level", 2);
        // 超时时间
        options.setInteger("timeout", 1000 * 10);
        // 缓冲区间
        options.setInteger("cache-buffer-duration", 500);
        // 最大延迟
        options.setInteger("max-cache-buffer-duration", 1000 * 4);
        // 是否精确 SEEK
        options.setInteger("accurate-seek", 0);

        mVideoPlayer.setAVOptions(options);
        return view;
    }


    public PLVideoTextureView getmVideoPlayer() {
        return mVideoPlayer;
    }

    public void setMuted(boolean isMuted) {
        // Volume is set per channel, left then right: 0 silences both, 1 restores full level.
        if (isMuted) {
            mVideoPlayer.setVolume(0, 0);
        } else {
            mVideoPlayer.setVolume(1, 1);
        }
    }


    public void release() {
        // Only stops the player; the view and its options stay as they are.
        mVideoPlayer.stop();
    }

    public void setAspectRatio(int type) {
        // Repeating the current code returns early. Codes 1 to 4 map to fit, paved, 16:9 and 4:3
        // (e.g. 3 gives 16:9). Any other code is stored but changes no display mode.
        if (aspectRatioType == type) {
            return;
        }
        aspectRatioType = type;
        if (aspectRatioType == 1) {
            mVideoPlayer.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_FIT_PARENT);
        } else if (aspectRatioType == 2) {
            mVideoPlayer.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
        } else if (aspectRatioType == 3) {
            mVideoPlayer.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_16_9);
        } else if (aspectRatioType == 4) {
            mVideoPlayer.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_4_3);
        }
    }

    public boolean onClip() {
        // Toggles the Y rotation between 0 and -180 and returns true when the player is now
        // mirrored.
        mVideoPlayer.setRotationY(mVideoPlayer.getRotationY() == -180 ? 0 : -180);
        return mVideoPlayer.getRotationY() == -180;
    }

    public void setVideoData(String path) {
        // The path is passed to the player unchanged; mVideoPlayer must already exist.
        mVideoPlayer.setVideoPath(path);
    }
}
