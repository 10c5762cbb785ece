/*
 * Exercises the matting views under Robolectric, each built on one UniSDKInstance whose event
 * listener records every event type in events and its data in params. Camera views are fed through
 * CameraX.deliverFrame with a synthetic 8×6 frame, or through ShadowCamera. Image and video views
 * use PNG files in the cache directory, plus metadata or media info registered on the shadows for
 * paths that never exist on disk. Shown results are read from the host's first child ImageView.
 * waitFor polls for them, sleeping and idling the main looper, because they arrive later than the
 * call that triggers them.
 */
package com.calbetor.mattingviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageProxy;
import androidx.core.app.ComponentActivity;

import com.cv.tnn.model.ShadowDetector;
import com.pelsavel.views.StickerViewsTest;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MattingViewsTest {
    /**
     * Filled in step with params, so the same index holds an event's type and its data.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> params = new ArrayList<>();
    private ComponentActivity activity;
    private UniSDKInstance inst;

    @Before
    public void setUp() {
        // the camera views cast the page's context to a LifecycleOwner
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        inst = new UniSDKInstance(activity);
        inst.setEventListener((comp, type, data) -> {
            events.add(type);
            params.add(data);
        });
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so that posted
        // results are delivered, and the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File png(String name, int... colors) throws Exception {
        // A bitmap one pixel high with one pixel per colour, so the width equals the number of
        // colours.
        Bitmap b = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static ImageProxy frame() {
        // 8×6 = 48 luma bytes plus 24 chroma bytes, 72 in total, all set to 128. The planes are
        // returned as luma, then an empty buffer, then the 24 chroma bytes as the third plane.
        byte[] yvu = new byte[8 * 6 * 3 / 2];
        Arrays.fill(yvu, (byte) 128);
        ByteBuffer y = ByteBuffer.wrap(yvu, 0, 48).slice(), vu = ByteBuffer.wrap(yvu, 48, 24).slice(), u = ByteBuffer.allocate(0);
        return new ImageProxy() {
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{() -> y, () -> u, () -> vu};
            }
            public int getWidth() {
                return 8;
            }
            public int getHeight() {
                return 6;
            }
        };
    }

    private static Bitmap shown(View host) {
        // Assumes the host is a ViewGroup whose first child is the ImageView; returns null until a
        // drawable is set.
        ImageView image = (ImageView) ((ViewGroup) host).getChildAt(0);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Robolectric's legacy graphics encode no YuvImage: its luma to a real JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowNv21 {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws Exception {
            int w = real.getWidth(), h = real.getHeight();
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // Only the luma bytes are used, and rect and quality are ignored. Each byte, masked to
            // 0..255 and multiplied by 0x010101, fills R, G and B alike, so 128 becomes gray
            // 0x808080.
            for (int i = 0; i < w * h; i++) img.setRGB(i % w, i / w, (real.getYuvData()[i] & 0xff) * 0x010101);
            return ImageIO.write(img, "jpg", stream);
        }
    }

    @Test
    @Config(shadows = ShadowNv21.class)
    public void cameraBgImageMatsFramesOntoTheBgPathImage() throws Exception {
        CameraBgImageMatingView c = new CameraBgImageMatingView(inst, null, new AbsComponentData());
        // The background is 3×1, red, red and blue, and is set before the view exists.
        c.setProperty("bgpath", png("bg.png", Color.RED, Color.RED, Color.BLUE).getPath());
        c.createView();
        c.setProperty("ismatting", true);
        // deliverFrame returns the number of receivers; 1 means the new view is bound to the front
        // lens.
        assertEquals(1, CameraX.deliverFrame(CameraX.LensFacing.FRONT, frame(), 0));
        waitFor(() -> shown(c.getHostView()) != null);
        // the background was scaled to the frame and the composite shown
        Bitmap out = shown(c.getHostView());
        assertEquals(8, out.getWidth());
        assertEquals(6, out.getHeight());
        assertEquals(out.getWidth(), ShadowDetector.lastBackground.getWidth());
        assertEquals(out.getHeight(), ShadowDetector.lastBackground.getHeight());
        assertEquals(Color.RED, ShadowDetector.lastBackground.getPixel(0, 0));

        // Switching isfront off moves the binding to the back lens, so front frames now reach no
        // one.
        c.setProperty("isfront", false);
        assertEquals(0, CameraX.deliverFrame(CameraX.LensFacing.FRONT, frame(), 0));
        assertEquals(1, CameraX.deliverFrame(CameraX.LensFacing.BACK, frame(), 0));
        c.destroy();
        // destroy unbinds the view, so back frames reach no one either.
        assertEquals(0, CameraX.deliverFrame(CameraX.LensFacing.BACK, frame(), 0));
        CameraBgImageMatingView next = new CameraBgImageMatingView(inst, null, new AbsComponentData());
        next.createView(); // asks for the front lens, whatever the last view used
        assertEquals(1, CameraX.deliverFrame(CameraX.LensFacing.FRONT, frame(), 0));
        next.destroy();
        // Leaves CameraX with nothing bound and c's lens flag back at front for the tests that
        // follow.
        CameraX.unbindAll();
        c.setProperty("isfront", true);
    }

    @Test
    public void cameraGreenOpensSwitchesAndReleasesTheCamera() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x20000 encodes OpenGL ES 2.0, with the major version in the upper 16 bits; it is
        // reported as the device configuration.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing equals id, so camera 0 faces back and camera 1 faces front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        CameraGreenMatingView c = new CameraGreenMatingView(inst, null, new AbsComponentData());
        c.createView();
        // With isfront unset, the back camera 0 is opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        c.setProperty("isfront", true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        c.onActivityPause();
        c.onActivityResume();
        // After a pause and a resume, the front camera 1 is opened again.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        c.onActivityPause();
        c.destroy();
    }

    @Test
    @Config(shadows = StickerViewsTest.ShadowBusyCamera.class)
    public void cameraGreenOnABusyCameraKeepsRunning() throws Exception {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        CameraGreenMatingView c = new CameraGreenMatingView(inst, null, new AbsComponentData());
        assertNotNull(c.createView());
        c.onActivityPause();
        c.onActivityResume();
        c.destroy();
    }

    @Test
    public void imageGreenKeysOutTheGreenBackground() throws Exception {
        ImageGreenMatingView c = new ImageGreenMatingView(inst, null, new AbsComponentData());
        // Greenish but not pure green: it comes back partly transparent, with its green channel
        // lowered from 160 to 100.
        int edge = Color.rgb(100, 160, 100);
        c.setProperty("path", png("green.png", Color.GREEN, edge, Color.RED, Color.WHITE).getPath()); // before the view
        c.createView();
        waitFor(() -> shown(c.getHostView()) != null);
        Bitmap out = shown(c.getHostView());
        // Pure green becomes fully transparent, while red and white pass through unchanged.
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        int a = Color.alpha(out.getPixel(1, 0));
        assertTrue(a > 0 && a < 255);
        assertEquals(100, Color.green(out.getPixel(1, 0)));
        assertEquals(Color.RED, out.getPixel(2, 0));
        assertEquals(Color.WHITE, out.getPixel(3, 0));
    }

    @Test
    public void videoMatingPlaysPausesResumesStopsAndReportsErrors() throws Exception {
        String path = new File(activity.getCacheDir(), "person.mp4").getPath();
        String clip = new File(activity.getCacheDir(), "clip.mp4").getPath();
        // Only metadata is registered; the files themselves never exist. Durations are 1000 ms and
        // 200 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "200");
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        StickerVideoMatingView c = new StickerVideoMatingView(inst, null, new AbsComponentData());
        c.setProperty("rotation", false); // before the view exists
        View host = c.createView();
        // isRotation is private, so it is read by reflection to confirm that the property set
        // before createView was applied.
        Field rotation = com.evlalor.stickerview.StickerView.class.getDeclaredField("isRotation");
        rotation.setAccessible(true);
        assertEquals(false, rotation.get(host));
        c.setProperty("videopath", path);
        c.pauseVideo();
        // Waits past the 1000 ms duration; no ended event appears because the run was paused.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause", "play"), events); // the run's start comes through the UI thread
        c.playVideo(); // resumes the paused run
        waitFor(() -> events.contains("ended"));
        assertEquals(List.of("pause", "play", "play", "ended"), events);
        // The shown frame is the blue one registered at time 0.
        assertEquals(Color.BLUE, shown(c.getHostView()).getPixel(1, 1));

        events.clear();
        c.setProperty("videopath", clip);
        // Stopping within the 200 ms clip gives stop, and no ended event even after 500 ms.
        c.stopVideo();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("stop"));
        assertFalse(events.contains("ended"));
        c.playVideo(); // nothing to resume: plays again from the start
        waitFor(() -> events.contains("ended"));

        // A path with no registered metadata ends in an error event.
        c.setProperty("videopath", new File(activity.getCacheDir(), "none.mp4").getPath());
        waitFor(() -> events.contains("error"));
        c.destroy();
    }

    @Test
    public void greenVideoDrivesThePlayerAndForwardsItsEvents() throws Exception {
        File file = new File(activity.getCacheDir(), "green.mp4");
        // Registers a 1000 ms duration with no preparation delay for the file's URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the test can inspect its shadow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        StickerWithGreenVideoView c = new StickerWithGreenVideoView(inst, null, new AbsComponentData());
        c.createView();
        c.setProperty("url", file.getPath());
        c.setProperty("ismatting", true);
        c.playVideo();
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // Playback starts muted; setting muted to false raises the left volume to 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        c.setProperty("muted", false);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        c.seekVideoTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, player.getCurrentPosition());
        c.pauseVideo();
        assertFalse(player.isPlaying());
        c.setProperty("isloop", true);
        c.playVideo();
        // With looping on, the player is still playing 1200 ms later, past the 1000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(player.isPlaying());
        c.setProperty("isloop", false);
        // With looping off, the next pass ends and fires ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(List.of("play", "pause", "play", "ended"), events);
        c.playVideo();
        shadowOf(Looper.getMainLooper()).idle();
        c.stopVideo();
        // The three events after the first four must be play, ended, stop, in that order.
        assertEquals(List.of("play", "ended", "stop"), events.subList(4, 7));

        c.setProperty("url", new File(activity.getCacheDir(), "none.mp4").getPath());
        // The error event is already recorded without idling the looper.
        assertEquals("error", events.get(7));
        c.destroy();
    }

    private static void touch(View v, int action, float x) {
        // A single-pointer event at (x, 10), with down time 0 and no meta state.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void stickerEventsCarryTheViewId() throws Exception {
        StickerWithGreenVideoView c = new StickerWithGreenVideoView(inst, null, new AbsComponentData());
        ViewGroup host = (ViewGroup) c.createView();
        c.setProperty("viewid", 7);
        // Down, a 190 px move and up produce onSelect and then onChange.
        touch(host, MotionEvent.ACTION_DOWN, 10);
        touch(host, MotionEvent.ACTION_MOVE, 200);
        touch(host, MotionEvent.ACTION_UP, 200);
        for (int i = 0; i < host.getChildCount(); i++) {
            CharSequence item = host.getChildAt(i).getContentDescription();
            // The flip and delete controls are found by content description and clicked in child
            // order; the assert expects onDelete before onFlip.
            if ("flip".equals(item) || "delete".equals(item)) host.getChildAt(i).performClick();
        }
        assertEquals(List.of("onSelect", "onChange", "onDelete", "onFlip"), events.subList(0, 4));
        for (Map<String, Object> p : params) {
            // Every recorded event carries viewId 7 in its detail map.
            assertEquals(7, ((Map<?, ?>) p.get("detail")).get("viewId"));
        }
        // The fourth event, onFlip, reports flip as true.
        assertEquals(true, ((Map<?, ?>) params.get(3).get("detail")).get("flip"));
    }
}
