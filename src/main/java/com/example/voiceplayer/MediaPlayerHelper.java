/*
 * Wraps one MediaPlayer that is created on the first start together with its listeners and is
 * reused by later starts through reset. The flag loaded marks that a source is set, and prepared
 * marks that the player reached onPrepared. pause, playOrPause, seekTo, duration and position act
 * only once prepared, and stop acts only once loaded. A Runnable on the main-thread Handler
 * reports progress every second while playing; it is removed on pause, stop, end, error, a new
 * source and release. After release, a new start builds a fresh player.
 */
package com.example.voiceplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * One player over android.media.MediaPlayer: start prepares a source asynchronously and plays it
 * when ready; every change is reported to the status listener.
 */
public class MediaPlayerHelper {

    /** The states reported to the listener. */
    public enum CallBackState {
        ready, INFO, progress, buffering, playOrPause, FORMAT_NOT_SUPPORT, error, ended, stop
    }

    public interface OnStatusCallbackListener {
        /**
         * The extra objects depend on the state. ready gets the duration, progress gets the
         * position and duration, and playOrPause gets the playing flag. error gets a message
         * followed by what and extra; FORMAT_NOT_SUPPORT, buffering and INFO get what and extra.
         * ended and stop get nothing.
         */
        void onStatusonStatusCallbackNext(CallBackState callbackState, Object... objects);
    }

    /** A track: an url or file path, or (isAsset) a file name in the app's assets. */
    public static class MediaInfo {
        public String name;
        public String url;
        public boolean isAsset;

        public MediaInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    //进度回报间隔
    private static final int PROGRESS_INTERVAL = 1000;

    private final Context context;
    /**
     * Bound to the main looper, so progress reports run on the UI thread whichever thread calls
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    //已设置音源（准备中或已准备）
    private boolean loaded;
    private boolean prepared;
    /**
     * Kept here so that each new source starts at the last volume set.
     */
    private float volume = 1f;
    private OnStatusCallbackListener listener;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself only while playing, so it dies out once playback stops even
            // if nothing removes it.
            if (isPlaying()) {
                callBack(CallBackState.progress, position(), duration());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    private MediaPlayerHelper(Context context) {
        // Uses the application context so the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /** A new helper each call, so that several tracks play independently. */
    public static MediaPlayerHelper getInstance(Context context) {
        return new MediaPlayerHelper(context);
    }

    public void setOnStatusCallbackListener(OnStatusCallbackListener listener) {
        this.listener = listener;
    }

    private void callBack(CallBackState state, Object... objects) {
        if (listener != null) {
            listener.onStatusonStatusCallbackNext(state, objects);
        }
    }

    /** Drops whatever is playing (without a stop report) and prepares info; it plays when ready. */
    public void start(MediaInfo info) throws Exception {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                callBack(CallBackState.ready, mp.getDuration());
                // The listener may have stopped or replaced the source while handling ready.
                if (player == mp && prepared && !mp.isPlaying()) {
                    mp.start();
                    callBack(CallBackState.playOrPause, mp.isPlaying());
                    startProgress();
                }
            });
            player.setOnCompletionListener(mp -> {
                handler.removeCallbacks(progressTask);
                callBack(CallBackState.ended);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                handler.removeCallbacks(progressTask);
                loaded = prepared = false;
                // An unsupported-format extra code goes to FORMAT_NOT_SUPPORT; any other failure
                // goes to error with a text message.
                if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    callBack(CallBackState.FORMAT_NOT_SUPPORT, what, extra);
                } else {
                    callBack(CallBackState.error, "播放出错(" + what + "," + extra + ") ", what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    callBack(CallBackState.buffering, what, extra);
                } else {
                    callBack(CallBackState.INFO, what, extra);
                }
                return false;
            });
        } else {
            // reset returns the player to the idle state, where setDataSource is allowed again.
            player.reset();
        }
        handler.removeCallbacks(progressTask);
        // Cleared before the new source is set, so if setDataSource throws, loaded stays false and
        // stop does nothing.
        loaded = prepared = false;
        if (info.isAsset) {
            // The descriptor may be closed as soon as setDataSource returns, which the try block
            // does.
            try (AssetFileDescriptor fd = context.getAssets().openFd(info.url)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(info.url);
        }
        player.setVolume(volume, volume);
        player.prepareAsync();
        loaded = true;
    }

    private void startProgress() {
        handler.removeCallbacks(progressTask);
        // The first report comes one interval after playback starts.
        handler.postDelayed(progressTask, PROGRESS_INTERVAL);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
            callBack(CallBackState.playOrPause, false);
        }
    }

    /** Stops the source (a later start sets a new one); reports stop when something was loaded. */
    public void stop() {
        if (player == null || !loaded) {
            return;
        }
        player.reset();
        handler.removeCallbacks(progressTask);
        loaded = prepared = false;
        callBack(CallBackState.stop);
    }

    /** Plays a paused track or pauses a playing one; reports the new playing state. */
    public void playOrPause() {
        if (!prepared) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressTask);
        } else {
            player.start();
            startProgress();
        }
        // Reports the state read back from the player after the toggle.
        callBack(CallBackState.playOrPause, player.isPlaying());
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            // Nulled so that the next start builds a new player and registers the listeners again.
            player = null;
        }
        loaded = prepared = false;
    }

    public int duration() {
        return prepared ? player.getDuration() : 0;
    }

    public int position() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void setStreamVolume(float volume) {
        this.volume = volume;
        // Without a player, the volume is only stored and is applied at the next start.
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
