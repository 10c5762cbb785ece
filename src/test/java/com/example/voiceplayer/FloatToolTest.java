/*
 * Checks the two floating-window modules, FloatTool (an image) and FloatH5Tool (a web page),
 * against Robolectric's window manager shadow. A new window is recognised by the view count rising
 * by one above the count taken in setUp. Each module is taken through show, click, rotation with
 * startAni and stopAni, and hidden. A third test checks the permission request InitSDk makes on
 * the first activity.
 */
package com.example.voiceplayer;

import static com.example.voiceplayer.MusicToolTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatToolTest {
    private UniSDKInstance instance;
    private ShadowWindowManagerImpl windows;
    private int before;
    private final List<Object> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        // InitSDk runs before the activity is built; the last test expects its storage-read
        // request on that activity.
        new InitSDk().onCreate(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
        // The shadow records every added view; before is the baseline, so views that already exist
        // do not skew the counts.
        windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        before = windows.getViews().size();
    }

    /**
     * Asserts that exactly one window was added since setUp and returns it.
     */
    private View newWindow() {
        assertEquals(before + 1, windows.getViews().size());
        return windows.getViews().get(before);
    }

    @Test
    public void floatToolShowsImageWindowClicksRotatesAndHides() throws Exception {
        FloatTool tool = instance.createModule(new FloatTool());
        tool.onListenClick(clicks::add);
        // Without overlay permission, show only raises a toast and adds no window.
        tool.show(null);
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        // With no window, startAni must neither fail nor add a view.
        tool.startAni(400); // no window yet: nothing to rotate
        assertEquals(before, windows.getViews().size());

        ShadowSettings.setCanDrawOverlays(true);
        tool.show(null);
        ImageView image = (ImageView) newWindow();
        // A null path gives a GradientDrawable placeholder instead of a bitmap.
        assertTrue(image.getDrawable() instanceof GradientDrawable);
        image.performClick();
        // A click reports a single true to the listener.
        assertEquals(List.of(true), clicks);

        tool.startAni(400);
        idle(100);
        // The angle is read after 100 ms of animation; after stopAni it must stay fixed through
        // another 100 ms.
        float angle = image.getRotation();
        assertTrue(angle > 0);
        tool.stopAni();
        idle(100);
        assertEquals(angle, image.getRotation(), 0);

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Showing again replaces the previous window instead of adding a second one, since
        // newWindow still expects only one above the baseline.
        tool.show(file.getPath());
        image = (ImageView) newWindow();
        // A width of 7 shows the bitmap comes from the file, not from the placeholder.
        assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        tool.hidden();
        assertEquals(before, windows.getViews().size());
    }

    @Test
    public void floatH5ToolShowsPageAtSizeClicksRotatesAndHides() {
        ShadowSettings.setCanDrawOverlays(true);
        FloatH5Tool tool = instance.createModule(new FloatH5Tool());
        tool.onListenClick(clicks::add);
        // startAni(0) before any show must do nothing.
        tool.startAni(0); // before show: nothing to rotate
        tool.show("http://localhost/page.html", 300, 150);
        WebView web = (WebView) newWindow();
        assertEquals("http://localhost/page.html", shadowOf(web).getLastLoadedUrl());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) web.getLayoutParams();
        float density = web.getResources().getDisplayMetrics().density;
        // Width and height are given in dp, and the params hold them in px rounded to nearest: 300
        // dp at density 1.5 gives (int)(450.5) = 450.
        assertEquals((int) (300 * density + 0.5f), params.width);
        assertEquals((int) (150 * density + 0.5f), params.height);
        web.performClick();
        assertEquals(List.of(true), clicks);

        tool.startAni(0);
        idle(100);
        // Even a duration of 0 turns the page within 100 ms.
        assertNotEquals(0, web.getRotation(), 0);
        tool.stopAni();

        tool.hidden();
        assertEquals(before, windows.getViews().size());
    }

    @Test
    public void initSDkAsksTheFirstActivityForStorageRead() {
        // InitSDk's request must be the activity's last permission request and must ask only for
        // READ_EXTERNAL_STORAGE.
        assertArrayEquals(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                shadowOf((Activity) instance.getContext()).getLastRequestedPermission().requestedPermissions);
    }
}
