/* Stand-in for com.mx.library.MxVideoView (video player view, not served): a small working
 * replacement over MediaPlayer, written from its callers here. Keying the video (isOpenMatting) is a
 * renderer's work: the flag is kept, the video plays as is. */
package com.mx.library;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

public class MxVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public interface OnVideoStateListener {
        void onVideoStarted();

        void onVideoPlaying();

        void onVideoPaused();

        void onVideoEnded();

        void onVideoStop();
    }

    private final MediaPlayer player = new MediaPlayer();
    private final TextureView textureView;
    private OnVideoStateListener stateListener;
    private MediaPlayer.OnErrorListener errorListener;
    private boolean hasSource, prepared, preparing, startWanted, matting;
    private int scaleType;

    public MxVideoView(Context context) {
        this(context, null);
    }

    public MxVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        player.setOnPreparedListener(mp -> {
            preparing = false;
            prepared = true;
            if (startWanted) {
                startWanted = false;
                play();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (!mp.isLooping() && stateListener != null) stateListener.onVideoEnded();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = preparing = false;
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> applyScale(width, height));
    }

    /** 0 fits the video inside the view, 1 stretches it, 2 crops it to fill the view. */
    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        applyScale(player.getVideoWidth(), player.getVideoHeight());
    }

    private void applyScale(int videoWidth, int videoHeight) {
        int w = getWidth(), h = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0 || scaleType == 1) {
            textureView.setScaleX(1);
            textureView.setScaleY(1);
            return;
        }
        float sx = (float) videoWidth / w, sy = (float) videoHeight / h;
        float s = scaleType == 2 ? Math.max(1 / sx, 1 / sy) : Math.min(1 / sx, 1 / sy);
        textureView.setScaleX(sx * s);
        textureView.setScaleY(sy * s);
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public void setRepeatMode(boolean repeat) {
        player.setLooping(repeat);
    }

    public void isOpenMatting(boolean open) {
        matting = open;
    }

    public void setVideoByUrl(String url) {
        load(() -> player.setDataSource(url));
    }

    public void setVideoFromUri(Context context, Uri uri) {
        load(() -> player.setDataSource(context, uri));
    }

    private interface Source {
        void set() throws IOException;
    }

    private void load(Source source) {
        boolean looping = player.isLooping();
        player.reset();
        player.setLooping(looping);
        prepared = preparing = startWanted = false;
        try {
            source.set();
            hasSource = true;
            prepare();
        } catch (IOException | RuntimeException e) {
            hasSource = false;
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void prepare() {
        preparing = true;
        player.prepareAsync();
    }

    /** Starts (or resumes) playback; before the video is ready it starts once it is. */
    public void start() {
        if (!hasSource) return;
        if (stateListener != null) stateListener.onVideoStarted();
        if (prepared) {
            play();
        } else {
            startWanted = true;
            if (!preparing) prepare();
        }
    }

    private void play() {
        player.start();
        if (stateListener != null) stateListener.onVideoPlaying();
    }

    public void pause() {
        startWanted = false;
        if (prepared && player.isPlaying()) {
            player.pause();
            if (stateListener != null) stateListener.onVideoPaused();
        }
    }

    public void stop() {
        startWanted = false;
        if (prepared) {
            player.stop();
            prepared = false;
            if (stateListener != null) stateListener.onVideoStop();
        }
    }

    public void seekTo(int msec) {
        if (prepared) player.seekTo(msec);
    }

    public void release() {
        prepared = preparing = startWanted = hasSource = false;
        player.release();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnVideoStateListener(OnVideoStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        player.setSurface(new Surface(surface));
        applyScale(player.getVideoWidth(), player.getVideoHeight());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        applyScale(player.getVideoWidth(), player.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        player.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
