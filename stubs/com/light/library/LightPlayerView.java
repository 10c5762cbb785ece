/* Stand-in for the light media player library (com.light.library, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.light.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

/**
 * An IMediaPlayer that plays onto its own surface. After stop() a resume() prepares the source
 * again. The display aspect ratio scales the picture inside the view.
 */
public class LightPlayerView extends TextureView implements IMediaPlayer, TextureView.SurfaceTextureListener {
    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;

    private MediaPlayer player;
    private Surface surface;
    private MediaEventListener listener;
    private boolean prepared, stopped, playWhenReady, loop;
    private float volume = 1;
    private int aspectRatio = ASPECT_RATIO_FIT_PARENT, videoWidth, videoHeight;

    public LightPlayerView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setMediaEventListener(MediaEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataSource(String url) {
        release();
        player = new MediaPlayer();
        player.setVolume(volume, volume);
        player.setLooping(loop);
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            applyAspectRatio();
            if (listener != null) {
                listener.onReady(videoWidth, videoHeight);
            }
            if (playWhenReady && !mp.isPlaying()) {
                resume();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onComplete();
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (listener != null) {
                listener.onPositionChanged(mp.getCurrentPosition(), mp.getDuration(), percent);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && listener != null) {
                listener.onBuffering();
            }
            return true;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            error(new Exception("media error " + what + " (" + extra + ")"));
            return true;
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            error(e);
        }
    }

    private void error(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void setIsLoop(boolean isLoop) {
        loop = isLoop;
        if (player != null) {
            player.setLooping(isLoop);
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void resume() {
        playWhenReady = true;
        if (prepared) {
            player.start();
            if (listener != null) {
                listener.onPlay();
            }
        } else if (stopped) {
            stopped = false;
            player.prepareAsync();
        }
    }

    @Override
    public void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    @Override
    public void stop() {
        playWhenReady = false;
        if (prepared) {
            player.stop();
            prepared = false;
            stopped = true;
        }
    }

    @Override
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = stopped = false;
    }

    /** One of the ASPECT_RATIO_ values: the source's own size, fit in, fill (cropped), 16:9 or 4:3 fit in. */
    public void setDisplayAspectRatio(int ratio) {
        aspectRatio = ratio;
        applyAspectRatio();
    }

    private void applyAspectRatio() {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        float ratio = aspectRatio == ASPECT_RATIO_16_9 ? 16f / 9 : aspectRatio == ASPECT_RATIO_4_3 ? 4f / 3
                : (float) videoWidth / videoHeight;
        float sx = 1, sy = 1;
        if (aspectRatio == ASPECT_RATIO_ORIGIN) {
            sx = (float) videoWidth / w;
            sy = (float) videoHeight / h;
        } else if ((aspectRatio == ASPECT_RATIO_PAVED_PARENT) == (ratio > (float) w / h)) {
            sx = ratio * h / w;
        } else {
            sy = w / ratio / h;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, w / 2f, h / 2f);
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyAspectRatio();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
