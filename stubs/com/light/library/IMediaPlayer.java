/* Stand-in for the light media player library (com.light.library, not served): a small working replacement over android.media.MediaPlayer, written from its callers here. */
package com.light.library;

/** A media player: opens a source, plays it and reports what happens to its MediaEventListener. */
public interface IMediaPlayer {

    void setMediaEventListener(MediaEventListener listener);

    /** Opens a path or URL in place of the current source; MediaEventListener.onReady tells when it can play. */
    void setDataSource(String url);

    void setIsLoop(boolean isLoop);

    void setVolume(float volume);

    /** Plays from the current position, or as soon as the source is ready. */
    void resume();

    void pause();

    void stop();

    void seekTo(int position);

    void release();

    interface MediaEventListener {
        void onReady(int videoWidth, int videoHeight);

        void onPositionChanged(int position, int duration, int buffPercentage);

        void onPlay();

        void onPause();

        void onComplete();

        void onBuffering();

        void onNetWorse();

        void onError(Exception error);
    }
}
