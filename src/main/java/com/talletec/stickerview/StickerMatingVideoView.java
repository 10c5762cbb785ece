/*
 * Runs one playback thread at a time, identified by playThread; the control methods and the thread
 * meet under lock, and a thread keeps working only while it is still the one stored there.
 * playFrames pulls frames by time through MediaMetadataRetriever, mats each with
 * Detector.mattingFusion and posts the result to the main thread, pacing itself against a wall
 * clock. pauseVideo and playVideo flip paused, which the thread waits on between frames. stopPlay
 * clears playThread and interrupts, ending the loop at its next check, sleep or wait.
 */
package com.talletec.stickerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.calbetor.mattingviews.VideoMatingEvent;
import com.cv.tnn.model.Detector;
import com.mattingSdk.sticker_plugin_view.R;

/**
 * Video matting sticker: plays a video by taking its frames in order on a worker thread, mats each
 * onto a white background and shows it in its image view.
 */
public class StickerMatingVideoView extends StickerView {
    //每帧间隔(微秒), 25帧每秒
    private static final long FRAME_US = 40_000;

    /**
     * Bitmaps are shown through this handler because playFrames runs off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards playThread and paused, and is the monitor paused threads wait on.
     */
    private final Object lock = new Object();
    private ImageView resultImageView;
    private VideoMatingEvent videoMatingEvent;
    /**
     * The run allowed to work; a thread that finds another value here stops and sends no end or
     * error event.
     */
    private Thread playThread;
    private boolean paused;

    public StickerMatingVideoView(Context context) {
        super(context);
    }

    @Override
    public View getMainView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.screen_main, null);
        resultImageView = rootView.findViewById(R.id.imageView);
        return rootView;
    }

    public void setVideoMatingEvent(VideoMatingEvent event) {
        videoMatingEvent = event;
    }

    /**
     * Stops any run and plays the video at path from its start.
     */
    public void detectOnVideo(final String path) {
        // The old thread stops once it sees playThread is not itself, so its late events are
        // dropped.
        stopPlay();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                playFrames(path);
            }
        }, "video matting");
        // Stored before start so the new thread is current from its first check.
        synchronized (lock) {
            paused = false;
            playThread = thread;
        }
        thread.start();
    }

    private void playFrames(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration is raised as an exception so the catch below reports it through
            // error.
            if (duration == null) throw new IllegalArgumentException("no video in " + path);
            // Milliseconds to microseconds, the unit getFrameAtTime takes; 2000 ms gives 2,000,000
            // us, so the loop asks for 50 frames at 0, 40,000 up to 1,960,000.
            long durationUs = Long.parseLong(duration) * 1000;
            if (videoMatingEvent != null) videoMatingEvent.startPlay();
            Bitmap background = null;
            // clock is the wall time in milliseconds at which the current frame is due; it
            // advances 40 ms per frame.
            long clock = System.nanoTime() / 1_000_000;
            for (long t = 0; t < durationUs; t += FRAME_US) {
                long before = System.nanoTime() / 1_000_000;
                // Time spent paused is added to clock, so the schedule shifts and playback does
                // not rush to catch up after resuming.
                if (!waitWhilePaused()) return;
                clock += System.nanoTime() / 1_000_000 - before;
                // OPTION_CLOSEST decodes the frame nearest t, not just a key frame; a null frame
                // is skipped but still uses its time slot.
                Bitmap frame = retriever.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    // The retriever's bitmap is copied to a mutable ARGB_8888 one, the format of
                    // the other three bitmaps given to mattingFusion.
                    Bitmap input = frame.copy(Bitmap.Config.ARGB_8888, true);
                    // The white background is remade only when the frame size changes, so frames
                    // of one size share it.
                    if (background == null || background.getWidth() != input.getWidth()
                            || background.getHeight() != input.getHeight()) {
                        background = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
                        background.eraseColor(Color.WHITE);
                    }
                    // A new output bitmap per frame, since the previous one may still be shown by
                    // the image view.
                    final Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
                    Bitmap mask = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
                    Detector.mattingFusion(input, background, output, mask);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultImageView.setImageBitmap(output);
                        }
                    });
                }
                // A frame due at clock 1000 that took 25 ms leaves clock at 1040 and sleeps 15 ms;
                // a frame slower than 40 ms does not sleep, so later frames run late.
                clock += FRAME_US / 1000;
                long wait = clock - System.nanoTime() / 1_000_000;
                if (wait > 0) Thread.sleep(wait);
            }
            // Only the current run reports its end; a stopped one finishes silently.
            if (isCurrent() && videoMatingEvent != null) videoMatingEvent.endPlay();
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            if (isCurrent() && videoMatingEvent != null) videoMatingEvent.error(String.valueOf(e.getMessage()));
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            // Clears playThread only if it is still this thread, so a finishing old run never
            // wipes out a newer one; afterwards playVideo and pauseVideo do nothing until the next
            // detectOnVideo.
            synchronized (lock) {
                if (playThread == Thread.currentThread()) playThread = null;
            }
        }
    }

    private boolean isCurrent() {
        synchronized (lock) {
            return playThread == Thread.currentThread();
        }
    }

    /** Blocks while paused; false once this run has been stopped. */
    private boolean waitWhilePaused() throws InterruptedException {
        // wait is looped so a spurious wakeup does not resume; stopPlay clears playThread and
        // notifies, releasing a paused thread to return false.
        synchronized (lock) {
            while (paused && playThread == Thread.currentThread()) lock.wait();
            return playThread == Thread.currentThread();
        }
    }

    /**
     * Resumes a paused run; false when there is no run to resume.
     */
    public boolean playVideo() {
        synchronized (lock) {
            // After a run ends or is stopped playThread is null, so there is nothing to resume.
            if (playThread == null) return false;
            paused = false;
            lock.notifyAll();
            return true;
        }
    }

    public void pauseVideo() {
        synchronized (lock) {
            // The flag is checked only between frames, so a frame already being decoded still
            // shows.
            if (playThread != null) paused = true;
        }
    }

    public void stopPlay() {
        Thread thread;
        synchronized (lock) {
            // The thread is taken and cleared under the lock, then interrupted outside it,
            // breaking a sleep or wait so the run ends promptly.
            thread = playThread;
            playThread = null;
            paused = false;
            lock.notifyAll();
        }
        if (thread != null) thread.interrupt();
    }

    public void release() {
        stopPlay();
        // Drops frames already posted but not yet shown.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
