/* Stand-in for the PLDroidPlayer SDK (com.pili.pldroid.player, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;

/**
 * A video view that plays a path or URL with MediaPlayer onto its own surface. start() before the
 * media is ready plays it once prepared; after stop() it prepares again. The display aspect ratio
 * scales the picture inside the view.
 */
public class PLVideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;

    private MediaPlayer player;
    private Surface surface;
    private AVOptions options;
    private boolean prepared, stopped, playWhenReady;
    private long openTime;
    private float leftVolume = 1, rightVolume = 1;
    private int aspectRatio = ASPECT_RATIO_FIT_PARENT, videoWidth, videoHeight;
    private PLOnPreparedListener onPreparedListener;
    private PLOnCompletionListener onCompletionListener;
    private PLOnErrorListener onErrorListener;
    private PLOnInfoListener onInfoListener;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * These options are only stored and nothing in this stub reads them, unlike the SDK, which
     * configures its player from them when the media is opened.
     */
    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        onInfoListener = listener;
    }

    /** Opens a new source in place of the current one; it plays on start(). */
    public void setVideoPath(String path) {
        if (player != null) {
            player.release();
        }
        prepared = stopped = false;
        videoWidth = videoHeight = 0;
        player = new MediaPlayer();
        player.setVolume(leftVolume, rightVolume);
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared((int) (SystemClock.elapsedRealtime() - openTime));
            }
            if (playWhenReady && !mp.isPlaying()) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion();
            }
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (onInfoListener != null) {
                onInfoListener.onInfo(what, extra, null);
            }
            return true;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            error(extra == MediaPlayer.MEDIA_ERROR_IO ? PLOnErrorListener.ERROR_CODE_IO_ERROR
                    : prepared ? PLOnErrorListener.ERROR_CODE_UNKNOWN : PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
            return true;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            applyAspectRatio();
        });
        try {
            player.setDataSource(path);
            openTime = SystemClock.elapsedRealtime();
            player.prepareAsync();
        } catch (Exception e) {
            error(PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
        }
    }

    private void error(int code) {
        if (onErrorListener != null) {
            onErrorListener.onError(code, null);
        }
    }

    public void start() {
        playWhenReady = true;
        if (prepared) {
            player.start();
        } else if (stopped) {
            stopped = false;
            openTime = SystemClock.elapsedRealtime();
            player.prepareAsync();
        }
    }

    public void pause() {
        playWhenReady = false;
        if (prepared) {
            player.pause();
        }
    }

    public void stop() {
        playWhenReady = false;
        if (prepared) {
            player.stop();
            prepared = false;
            stopped = true;
        }
    }

    public void seekTo(long position) {
        if (prepared) {
            player.seekTo((int) position);
        }
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (player != null) {
            player.setVolume(left, right);
        }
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
