/*
 * Exercises the sticker components (image, text, video, light video and camera) and
 * StickerInitTool through a UniSDKInstance whose event listener logs each fired event type and its
 * params in two parallel lists. ShadowMediaPlayer's create listener keeps the most recently
 * created MediaPlayer and its shadow, so video tests can inspect and drive the player that the
 * component built. show() hosts a sticker at 200x100 in the activity and idles the main looper,
 * and touch() dispatches one synthetic MotionEvent at a time. Reflection helpers read private
 * fields, such as the camera loader's Camera. Several props are checked both when set after
 * createView and when set before it.
 */
package com.pelsavel.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.evlalor.sticker_plugin_view.R;
import com.evlalor.stickerview.StickerVideoView;
import com.evlalor.stickerview.StickerView;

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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StickerViewsTest {
    private Activity activity;
    private UniSDKInstance inst;
    /**
     * events and params grow together, so index i of each belongs to the same fired event.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> params = new ArrayList<>();
    /**
     * Both are overwritten by each MediaPlayer creation, so they refer to the last player made.
     */
    private ShadowMediaPlayer media;
    private MediaPlayer player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inst = new UniSDKInstance(activity);
        inst.setEventListener((c, type, p) -> {
            events.add(type);
            params.add(p);
        });
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player = p;
            media = shadow;
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detail(String type) {
        // Looks up the params of the last event of that type and returns its "detail" map. If no
        // such event fired, lastIndexOf gives -1 and params.get throws.
        return (Map<String, Object>) params.get(events.lastIndexOf(type)).get("detail");
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as posted layout, image loading results
        // or player preparation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(View view) {
        FrameLayout root = new FrameLayout(activity);
        // A fixed 200x100 size gives the gesture tests known coordinates and a known centre.
        root.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with meta state 0; dispatching through
        // dispatchTouchEvent goes through the view's normal touch path.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatch has returned.
        e.recycle();
    }

    @Test
    public void imageStickerLoadsLocalFileAndShowsItsControls() throws Exception {
        File png = new File(activity.getCacheDir(), "red.png");
        // Copies the red.png test resource into the cache directory so the sticker loads it as a
        // plain local file path.
        try (InputStream in = getClass().getResourceAsStream("red.png")) {
            Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        StickerWithImageView c = new StickerWithImageView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        show(sticker);
        c.setProperty("url", png.getPath());
        ImageView image = (ImageView) sticker.getChildAt(0);
        // The image loads asynchronously, so the loop idles and sleeps up to 200 times 10 ms,
        // about two seconds, until a drawable appears.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        assertNotNull(image.getDrawable());

        // Child 1 is the delete button, child 2 the flip button and child 3 the scale/rotate
        // handle (see the gesture test); isshowflip false hides only the flip button.
        c.setProperty("isshowflip", false);
        assertEquals(View.VISIBLE, sticker.getChildAt(1).getVisibility());
        assertEquals(View.GONE, sticker.getChildAt(2).getVisibility());
        c.setProperty("control", false);
        // control false hides the delete button and the handle.
        assertEquals(View.GONE, sticker.getChildAt(1).getVisibility());
        assertEquals(View.GONE, sticker.getChildAt(3).getVisibility());
        c.setProperty("isshowflip", true);
        // While control is off, turning isshowflip back on still leaves the flip button hidden; it
        // shows again only once control is on too.
        assertEquals(View.GONE, sticker.getChildAt(2).getVisibility());
        c.setProperty("control", true);
        assertEquals(View.VISIBLE, sticker.getChildAt(2).getVisibility());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void textStickerPropsShapeTheEditableText() throws Exception {
        StickerWithTextView c = new StickerWithTextView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        show(sticker);
        EditText text = sticker.findViewById(R.id.textView);
        assertEquals(40f, text.getTextSize(), 0.01f); // 20sp at density 2
        c.setProperty("text", "hello");
        c.setProperty("color", "#ff0000");
        c.setProperty("font", 30);
        c.setProperty("bold", true);
        c.setProperty("align", "left");
        c.setProperty("control", false);
        assertEquals("hello", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // font 30 gives 60 px at density 2, so the size is applied in sp.
        assertEquals(60f, text.getTextSize(), 0.01f);
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), text.getTypeface());
        assertNotSame(Typeface.defaultFromStyle(Typeface.NORMAL), text.getTypeface());
        // align "left" maps to TEXT_ALIGNMENT_TEXT_START.
        assertEquals(View.TEXT_ALIGNMENT_TEXT_START, text.getTextAlignment());
        // With control off the text cannot take focus.
        assertFalse(text.isFocusable());
        c.setProperty("bold", false);
        assertEquals(Typeface.defaultFromStyle(Typeface.NORMAL), text.getTypeface());
    }

    @Test
    public void videoStickerPlaysAndReportsPlayerEvents() throws Exception {
        // Registers the path with a 10000 ms duration and no preparation delay, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        StickerWithVideoView c = new StickerWithVideoView(inst, null, new AbsComponentData());
        c.createView();
        c.setProperty("url", "/sdcard/a.mp4");
        // Preparation completes on the looper, and then playback starts with a single "play"
        // event.
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals("play", events.get(0));
        // Volume starts at 0, so the video plays muted until muted is set to false.
        assertEquals(0f, media.getLeftVolume(), 0f);
        c.setProperty("muted", false);
        assertEquals(1f, media.getLeftVolume(), 0f);

        c.seekVideoTo(3000);
        idle();
        assertEquals(3000, media.getCurrentPositionRaw());
        c.pauseVideo();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        c.playVideo();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        media.invokeCompletionListener();
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // After the first "play": pauseVideo fires "pause", the following playVideo fires no
        // event, buffering start gives "waiting", completion gives "ended", and the error with
        // extra MEDIA_ERROR_IO adds nothing.
        assertEquals(List.of("pause", "waiting", "ended"), events.subList(1, events.size()));
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // An error with extra 0 does fire "error", with code -1.
        assertEquals(-1, detail("error").get("code"));

        // setDataSource on this path now throws IOException, which the component reports as an
        // error with code -2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("missing"));
        c.setProperty("url", "/sdcard/missing.mp4");
        assertEquals(-2, detail("error").get("code"));
    }

    @Test
    public void videoStickerStopsAndStartsAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        StickerWithVideoView c = new StickerWithVideoView(inst, null, new AbsComponentData());
        c.createView();
        c.setProperty("url", "/sdcard/a.mp4");
        idle();
        c.stopVideo();
        assertEquals(ShadowMediaPlayer.State.STOPPED, media.getState());
        c.playVideo();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        // Unlike playing after a pause, playing after stopVideo prepares the player again and
        // fires "play" a second time.
        assertEquals(List.of("play", "stop", "play"), events);
    }

    @Test
    public void lightVideoStickerPlaysWhenReadyAndLoops() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/m.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        StickerWithMVideoView c = new StickerWithMVideoView(inst, null, new AbsComponentData());
        c.createView();
        c.setProperty("url", "/sdcard/m.mp4");
        c.setProperty("isloop", true);
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertTrue(player.isLooping());
        // The light video fires "play" twice on its first start, and isloop true reaches
        // MediaPlayer.setLooping.
        assertEquals(List.of("play", "play"), events);

        c.pauseVideo();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        c.seekVideoTo(2000);
        idle();
        assertEquals(2000, media.getCurrentPositionRaw());
        c.playVideo();
        media.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        media.invokeCompletionListener();
        c.stopVideo();
        assertEquals(ShadowMediaPlayer.State.STOPPED, media.getState());
        // Here playVideo after a pause does fire "play"; buffering start, completion and stopVideo
        // add "waiting", "ended" and "stop".
        assertEquals(List.of("pause", "play", "waiting", "ended", "stop"), events.subList(2, events.size()));
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // This component's error detail is a String, not a map.
        assertTrue(params.get(events.lastIndexOf("error")).get("detail") instanceof String);

        c.destroy();
        // destroy releases the player, so its shadow ends in the END state.
        assertEquals(ShadowMediaPlayer.State.END, media.getState());
    }

    @Test
    public void cameraStickerPreviewsSwitchesAndReleasesTheCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Back camera at id 0, front camera at id 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ConfigurationInfo gles = new ConfigurationInfo();
        // Sets reqGlEsVersion on the device configuration the activity manager reports; allowGles
        // does the same for the other tests.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);

        StickerWithCameraView c = new StickerWithCameraView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        // createView opens camera id 0, the back camera, by default.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera first = camera(sticker);
        c.setProperty("isfront", true);
        // Switching to the front camera opens id 1 and releases the Camera opened before.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(first).isReleased());

        Camera opened = camera(sticker);
        c.onActivityPause();
        assertTrue(shadowOf(opened).isReleased());
        // Resuming opens a new Camera instead of reusing the released one.
        c.onActivityResume();
        Camera reopened = camera(sticker);
        assertNotSame(opened, reopened);
        assertFalse(shadowOf(reopened).isReleased());
        c.onActivityPause();
        c.destroy(); // the page closing after a pause
        assertTrue(shadowOf(reopened).isReleased());
    }

    private void allowGles() {
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    /** A camera another app holds: opening it throws, as on a device. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraStickerOnABusyCameraShowsNoPreview() throws Exception {
        allowGles();
        StickerWithCameraView c = new StickerWithCameraView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        // When the open fails, no Camera is stored; the pause, resume and destroy calls after it
        // must complete without throwing.
        assertNull(camera(sticker));
        c.onActivityPause();
        c.onActivityResume();
        c.destroy();
    }

    private static Object field(Object owner, Class<?> in, String name) throws Exception {
        // Looks the field up on the given class rather than on the owner's runtime class, so
        // private fields declared in StickerView can be read from a subclass instance.
        Field f = in.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void propsSetBeforeTheViewAreApplied() throws Exception {
        StickerWithTextView text = new StickerWithTextView(inst, null, new AbsComponentData());
        // Props set before createView are kept and applied to the view once it is made.
        text.setProperty("bold", true);
        text.setProperty("rotation", false);
        StickerView sticker = text.createView();
        assertEquals(Typeface.defaultFromStyle(Typeface.BOLD), ((EditText) sticker.findViewById(R.id.textView)).getTypeface());
        assertEquals(false, field(sticker, StickerView.class, "isRotation"));

        StickerWithVideoView video = new StickerWithVideoView(inst, null, new AbsComponentData());
        video.setProperty("aspectratio", 2);
        video.setProperty("rotation", false);
        sticker = (StickerView) video.createView();
        // aspectratio 2 becomes StickerVideoView's aspectRatioType.
        assertEquals(2, field(sticker, StickerVideoView.class, "aspectRatioType"));
        assertEquals(false, field(sticker, StickerView.class, "isRotation"));

        allowGles();
        // One camera info at id 0, so the camera sticker can open a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        StickerWithCameraView camera = new StickerWithCameraView(inst, null, new AbsComponentData());
        camera.setProperty("rotation", false);
        assertEquals(false, field(camera.createView(), StickerView.class, "isRotation"));
        // Releases the camera it opened.
        camera.destroy();
    }

    private static Camera camera(StickerView sticker) throws Exception {
        // Reads the sticker's private mCamera loader, then the loader's mCameraInstance; the
        // result is null when no camera is open.
        Field loader = sticker.getClass().getDeclaredField("mCamera");
        loader.setAccessible(true);
        Object cameraLoader = loader.get(sticker);
        Field instance = cameraLoader.getClass().getDeclaredField("mCameraInstance");
        instance.setAccessible(true);
        return (Camera) instance.get(cameraLoader);
    }

    @Test
    public void stickerGesturesReachThePageWithViewId() throws Exception {
        StickerWithImageView c = new StickerWithImageView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        show(sticker);
        c.setProperty("viewid", 7);
        // viewid 7 is echoed as viewId in each event detail checked below.
        float x0 = sticker.getX(), y0 = sticker.getY();

        // A drag of (30, 40) moves the sticker, and onChange reports the new x and y.
        touch(sticker, MotionEvent.ACTION_DOWN, 50, 50);
        touch(sticker, MotionEvent.ACTION_MOVE, 80, 90);
        touch(sticker, MotionEvent.ACTION_UP, 80, 90);
        assertEquals(7, detail("onSelect").get("viewId"));
        assertEquals(x0 + 30, (float) detail("onChange").get(StickerView.KEY_X), 0.01f);
        assertEquals(y0 + 40, (float) detail("onChange").get(StickerView.KEY_Y), 0.01f);
        assertEquals(7, detail("onChange").get("viewId"));

        int[] at = new int[2];
        sticker.getLocationOnScreen(at);
        // The handle gestures are given in screen coordinates around the sticker's centre.
        float cx = at[0] + sticker.getWidth() / 2f, cy = at[1] + sticker.getHeight() / 2f;
        View handle = sticker.getChildAt(3);
        // The finger moves from 50 px right of the centre to 100 px below it: the distance doubles
        // and the angle turns 90 degrees, giving scale 2 and rotation 90.
        touch(handle, MotionEvent.ACTION_DOWN, cx + 50, cy);
        touch(handle, MotionEvent.ACTION_MOVE, cx, cy + 100);
        touch(handle, MotionEvent.ACTION_UP, cx, cy + 100);
        assertEquals(2f, (float) detail("onChange").get(StickerView.KEY_SCALE), 0.01f);
        assertEquals(90f, (float) detail("onChange").get(StickerView.KEY_ROTATION), 0.01f);
        assertEquals(x0 + 30, sticker.getX(), 0.01f); // the handle does not drag

        c.setProperty("rotation", false);
        // With rotation off, this drag would halve the distance (100 to 50) and turn the angle by
        // 180 degrees, yet scaleX stays 1 and the rotation stays at 90.
        touch(handle, MotionEvent.ACTION_DOWN, cx + 100, cy);
        touch(handle, MotionEvent.ACTION_MOVE, cx - 50, cy);
        touch(handle, MotionEvent.ACTION_UP, cx - 50, cy);
        assertEquals(1f, sticker.getScaleX(), 0.01f);
        assertEquals(90f, sticker.getRotation(), 0.01f);

        sticker.getChildAt(2).performClick();
        assertEquals(true, detail("onFlip").get("flip"));
        // Flipping mirrors child 0 with rotationY -180, and a second click turns flip back to
        // false.
        assertEquals(-180f, sticker.getChildAt(0).getRotationY(), 0f);
        sticker.getChildAt(2).performClick();
        assertEquals(false, detail("onFlip").get("flip"));
        sticker.getChildAt(1).performClick();
        assertEquals(7, detail("onDelete").get("viewId"));
    }

    @Test
    public void textStickerDragsPastItsEditText() throws Exception {
        StickerWithTextView c = new StickerWithTextView(inst, null, new AbsComponentData());
        StickerView sticker = c.createView();
        show(sticker);
        float x0 = sticker.getX();
        // The touch starts over the EditText, and two moves of 40 and 20 px drag the sticker 60 px
        // in total.
        touch(sticker, MotionEvent.ACTION_DOWN, 100, 50);
        touch(sticker, MotionEvent.ACTION_MOVE, 140, 50);
        touch(sticker, MotionEvent.ACTION_MOVE, 160, 50);
        touch(sticker, MotionEvent.ACTION_UP, 160, 50);
        assertEquals(x0 + 60, sticker.getX(), 0.01f);
        assertTrue(events.contains("onChange"));
    }

    @Test
    public void requestPermissionsAnswersOneOnlyWhenAllAreGranted() {
        StickerInitTool tool = inst.createModule(new StickerInitTool());
        List<Object> replies = new ArrayList<>();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // One reply per call: the first, with only CAMERA and RECORD_AUDIO granted, carries code
        // 0, and the second, after WRITE_EXTERNAL_STORAGE is granted too, carries code 1.
        tool.requestPermissions(replies::add);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tool.requestPermissions(replies::add);
        assertEquals(2, replies.size());
        assertEquals(0, ((JSONObject) replies.get(0)).getIntValue("code"));
        assertEquals(1, ((JSONObject) replies.get(1)).getIntValue("code"));
    }
}
