/*
 * Drives the StickerTool module under Robolectric through its callback API. Each async call pushes
 * its JSON answer onto a small queue, and answer() drains that queue with a timeout. The tests
 * cover three paths: cutting a PNG out onto a white JPEG in the files dir, the permission gate and
 * model copy of initStickerSdk (observed through ShadowDetector.model), and a failed copy. A last
 * test checks the navigation-bar flags.
 */
package com.calbetor.mattingviews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.cv.tnn.model.ShadowDetector;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StickerToolTest {
    /**
     * Capacity 4 is enough because each test waits for every answer before its next call; add()
     * throws if the queue is ever full.
     */
    private final BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(4);
    private Activity activity;
    private StickerTool tool;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module is created through a UniSDKInstance bound to the activity, so the activity's
        // cache and files dirs are the ones the assertions use.
        tool = new UniSDKInstance(activity).createModule(new StickerTool());
    }

    /**
     * Waits up to 10 seconds, so answers delivered on another thread still reach the test; a
     * missing answer fails the test instead of hanging it.
     */
    private JSONObject answer() throws InterruptedException {
        JSONObject data = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(data);
        return data;
    }

    @Test
    public void matingImageSavesTheCutOutOnWhiteAsJpeg() throws Exception {
        // left half transparent, right half red: the see-through part becomes the white background
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // The pixels checked below, (2,8) and (13,8), fall in the cleared and the red columns.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 16; y++) image.setPixel(x, y, Color.TRANSPARENT);
        File png = new File(activity.getCacheDir(), "person.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tool.matingImage(png.getPath(), data -> answers.add((JSONObject) data));
        JSONObject ok = answer();
        // Code 1 marks success and carries the saved path; the failure below answers 0.
        assertEquals(1, ok.getIntValue("code"));
        File saved = new File(ok.getString("path"));
        assertEquals(new File(activity.getFilesDir(), "matingImg"), saved.getParentFile());
        assertTrue(saved.getName().endsWith(".jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        // Thresholds instead of exact values leave room for JPEG loss.
        assertTrue(Color.blue(result.getPixel(2, 8)) > 215); // white
        assertTrue(Color.blue(result.getPixel(13, 8)) < 40 && Color.red(result.getPixel(13, 8)) > 215); // red

        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
        // With invalid data refused, the missing file takes the failure branch, which answers code
        // 0 plus an error key.
        tool.matingImage(new File(activity.getCacheDir(), "missing.png").getPath(), data -> answers.add((JSONObject) data));
        JSONObject failed = answer();
        assertEquals(0, failed.getIntValue("code"));
        assertTrue(failed.containsKey("error"));
    }

    @Test
    public void initStickerSdkCopiesTheModelAndInitsTheDetectorOnlyWhenGranted() throws Exception {
        // Cleared first so a value left by an earlier call cannot satisfy the checks; still null
        // afterwards means the detector was not initialised.
        ShadowDetector.model = null;
        // Without granted permissions, the call answers code 0 and stops before touching the
        // model.
        tool.initStickerSdk(new JSONObject(), data -> answers.add((JSONObject) data));
        assertEquals(0, answer().getIntValue("code"));
        assertNull(ShadowDetector.model);

        // Granting all three permissions lets the call go on to copy both model files and
        // initialise the detector.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tool.initStickerSdk(new JSONObject(), data -> answers.add((JSONObject) data));
        assertEquals(1, answer().getIntValue("code"));
        String name = "segment/matting0.50_320_320_sim.opt";
        for (String ext : new String[]{".tnnproto", ".tnnmodel"}) {
            File copied = new File(activity.getFilesDir(), name + ext);
            assertTrue(copied.length() > 0);
        }
        // The three recorded arguments are the proto name, the model name and the files dir with a
        // trailing slash.
        assertEquals(name + ".tnnproto", ShadowDetector.model[0]);
        assertEquals(name + ".tnnmodel", ShadowDetector.model[1]);
        assertEquals(activity.getFilesDir() + "/", ShadowDetector.model[2]);
    }

    @Test
    public void initStickerSdkReportsAModelThatCannotBeCopied() throws Exception {
        // A plain file named segment stands where the model's folder must be created, so the copy
        // fails and the call answers 0 even with permissions granted.
        assertTrue(new File(activity.getFilesDir(), "segment").createNewFile()); // a file where the model's folder goes
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tool.initStickerSdk(new JSONObject(), data -> answers.add((JSONObject) data));
        assertEquals(0, answer().getIntValue("code"));
    }

    @Test
    public void bottomMenuFlagsAreSetAndCleared() {
        View decor = activity.getWindow().getDecorView();
        tool.hideBottomUIMenu();
        // Hiding sets exactly hide-navigation plus immersive-sticky; showing resets the whole
        // value to SYSTEM_UI_FLAG_VISIBLE (0) and drops any other flags.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
        tool.showBottomUIMenu();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }
}
