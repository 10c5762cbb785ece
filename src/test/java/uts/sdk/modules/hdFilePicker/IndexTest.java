/*
 * Tests the top-level file picker functions fileSlect and fileSlectByJs under Robolectric. Success
 * and failure callbacks are collected into two lists in order. StorageProvider is registered so
 * content URIs from the picker resolve to files written under external storage. The tests cover
 * the picker intent with request code 110, reading single and ClipData results, failures from
 * cancelling, unreadable URIs and missing permission, and the two-decimal size text of
 * handleFileSize.
 */
package uts.sdk.modules.hdFilePicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.ralsario.filepicker.StorageProvider;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uts.UTSJSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {
    Activity activity;
    ShadowActivity shadow;
    UniSDKInstance inst;
    /**
     * Each callback appends its result here in call order, so tests read the answers by index.
     */
    final List<UTSJSONObject> succeeded = new ArrayList<>(), failed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
        inst = new UniSDKInstance(activity);
        Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
    }

    /**
     * Wraps a list as a Kotlin callback; it must return Unit.INSTANCE to satisfy Function1.
     */
    static Function1<Object, Unit> into(List<UTSJSONObject> list) {
        return res -> {
            list.add((UTSJSONObject) res);
            return Unit.INSTANCE;
        };
    }

    /**
     * Answer data is a List, and entry i is the i-th file that was read.
     */
    static UTSJSONObject file(UTSJSONObject answer, int i) {
        return (UTSJSONObject) ((List<?>) answer.get("data")).get(i);
    }

    @Test
    public void fileSlectWithReadPermissionAnswersChosenFiles() throws Exception {
        // Granting the permission first lets the picker open without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        StorageProvider.write("Download/a.txt", new byte[1536]);
        IndexKt.fileSlectByJs(new InfoOptionsJSONObject(into(succeeded), into(failed), null));
        IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(110, picker.requestCode);
        assertEquals("*/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        inst.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(StorageProvider.uri("Download/a.txt")));
        UTSJSONObject answer = succeeded.get(0);
        assertEquals("success", answer.get("message"));
        // Codes here are Integers such as 200.
        assertEquals(200, answer.get("code"));
        UTSJSONObject a = file(answer, 0);
        assertTrue(((String) a.get("filePath")).endsWith("/Download/a.txt"));
        assertEquals("text/plain", a.get("fileType"));
        // 1536 / 1024 = 1.5 is shown with two decimals as "1.50KB", while "size" keeps the raw
        // byte count as a Long.
        assertEquals("1.50KB", a.get("fileSize"));
        assertEquals(1536L, a.get("size"));

        // several files come as ClipData; one that can't be read is left out
        StorageProvider.write("Download/b.txt", new byte[7]);
        IndexKt.fileSlect(new InfoOptions(into(succeeded), into(failed), null));
        // gone.txt is never written, so only b.txt can be read.
        ClipData clip = ClipData.newRawUri(null, StorageProvider.uri("Download/gone.txt"));
        clip.addItem(new ClipData.Item(StorageProvider.uri("Download/b.txt")));
        Intent several = new Intent();
        several.setClipData(clip);
        inst.onActivityResult(110, Activity.RESULT_OK, several);
        assertEquals(1, ((List<?>) succeeded.get(1).get("data")).size());
        // 7 bytes is below 1024 and stays in bytes as "7B".
        assertEquals("7B", file(succeeded.get(1), 0).get("fileSize"));
    }

    @Test
    public void fileSlectFailsWhenCancelledOrTheFileCannotBeRead() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        IndexKt.fileSlect(new InfoOptions(into(succeeded), into(failed), null));
        // A cancelled picker goes to the failure callback with the cancel message.
        inst.onActivityResult(110, Activity.RESULT_CANCELED, null);
        assertEquals("fileselect:fail cancel", failed.get(0).get("message"));

        IndexKt.fileSlect(new InfoOptions(into(succeeded), into(failed), null));
        // No provider serves this authority, so the read fails with code 500 and nothing reaches
        // the success callback.
        inst.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/a.txt")));
        assertEquals(500, failed.get(1).get("code"));
        assertTrue(succeeded.isEmpty());
    }

    @Test
    public void fileSlectWithoutPermissionFailsAndAsksForIt() {
        // Without the permission, the call fails at once with 500 and asks for
        // READ_EXTERNAL_STORAGE.
        IndexKt.fileSlect(new InfoOptions(into(succeeded), into(failed), null));
        assertEquals(500, failed.get(0).get("code"));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        // The only activity started for a result has request code 1, and no picker follows it.
        assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
        assertEquals(null, shadow.getNextStartedActivityForResult());
    }

    @Test
    public void fileSizes() {
        // Sizes below 1024 stay in bytes, as 1023 shows; 1048576 = 1024² is "1.00MB", and 5L << 29
        // = 2,684,354,560 = 2.5 × 1024³ is "2.50GB".
        assertEquals("0B", IndexKt.handleFileSize(0));
        assertEquals("1023B", IndexKt.handleFileSize(1023));
        assertEquals("1.00MB", IndexKt.handleFileSize(1048576));
        assertEquals("2.50GB", IndexKt.handleFileSize(5L << 29));
    }
}
