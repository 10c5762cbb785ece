/*
 * Tests FileSelectModule's system file picker, app-data browser and security-scope grant under
 * Robolectric. Permission and activity results are passed through the UniSDKInstance the module
 * was created with. StorageProvider is registered as the external storage documents provider, so
 * document URIs built in the tests resolve to files written under external storage. Every callback
 * answer is collected in order in one list, and tests read the list by index: the first answer of
 * a test is at index 0, the second at 1. The module's string result codes and its file size
 * formatting are checked along the way.
 */
package com.ralsario.filepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSelectModuleTest {
    /**
     * A small PNG image decoded once from Base64 with the default flags (0), written to storage by
     * the picker test.
     */
    static final byte[] PNG_3X2 = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR4nGP4z8AAQQxwFgBB0gX7h/C5SAAAAABJRU5ErkJggg==", 0);
    Activity activity;
    ShadowActivity shadow;
    UniSDKInstance inst;
    FileSelectModule module;
    final List<JSONObject> answers = new ArrayList<>();
    /**
     * Each answer the module sends is appended here, so answer i is the i-th callback of the test.
     */
    final UniJSCallback callback = data -> answers.add((JSONObject) data);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
        inst = new UniSDKInstance(activity);
        module = inst.createModule(new FileSelectModule());
        // Makes content URIs under the external storage documents authority resolve to
        // StorageProvider, which reads real files under the emulated external storage.
        Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Options from alternating key and value Strings; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static JSONObject options(String... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) options.put(keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }

    @Test
    public void showPickerAsksReadPermissionThenAnswersPickedFiles() throws Exception {
        File png = StorageProvider.write("Pictures/dot.png", PNG_3X2);
        module.showPicker(options("mimeType", "image/*", "multi", "yes", "pathScope", "Download/app"), callback);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // At the default target level the module asks for the three media read permissions, in
        // this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO}, asked);
        // Grants all three (0 is PERMISSION_GRANTED); only then is the picker started, with
        // request code 110.
        inst.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0});
        IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(110, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The pathScope "Download/app" becomes the picker's initial location, a document URI with
        // id "primary:Download/app" in encoded form.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fapp",
                picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());

        inst.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        JSONObject answer = answers.get(0);
        // Result codes are Strings, so success is "0" and not 0.
        assertEquals("0", answer.get("code"));
        // For a single file, data is a JSONObject array.
        JSONObject info = ((JSONObject[]) answer.get("data"))[0];
        assertEquals("dot.png", info.get("fileName"));
        assertEquals(png.getPath(), info.get("filePath"));
        assertEquals("73 B", info.get("fileReadable"));
        assertEquals("image/png", info.get("fileType"));
        // The image's pixel size is read and reported as width 3 and height 2.
        assertEquals("{\"width\":3,\"height\":2}", info.getJSONObject("dimensions").toJSONString());

        // several files come as ClipData; "copyPath" resolves each content URI to its file
        StorageProvider.write("Download/a.txt", new byte[1536]);
        StorageProvider.write("Download/b.txt", new byte[10]);
        module.showPicker(options("pathType", "copyPath"), callback);
        ClipData clip = ClipData.newRawUri(null, StorageProvider.uri("Download/a.txt"));
        clip.addItem(new ClipData.Item(StorageProvider.uri("Download/b.txt")));
        Intent several = new Intent();
        several.setClipData(clip);
        inst.onActivityResult(110, Activity.RESULT_OK, several);
        // With ClipData and "copyPath", data is a List and not an array.
        List<?> files = (List<?>) answers.get(1).get("data");
        // 1536 bytes is 1536 / 1024 = 1.5 KB.
        assertEquals("1.5 KB", ((JSONObject) files.get(0)).get("fileReadable"));
        assertEquals("b.txt", ((JSONObject) files.get(1)).get("fileName"));
    }

    @Test
    public void showPickerOnOldTargetAsksExternalStorage() {
        // Below target level 33 the module asks for READ_EXTERNAL_STORAGE instead of the media
        // permissions.
        activity.getApplicationInfo().targetSdkVersion = 32;
        module.showPicker(options(), callback);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void refusalsAnswerTheirCodes() {
        module.showPicker(options(), callback);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // Denies only the second permission (-1 is PERMISSION_DENIED); that alone gives code
        // "1001", and the detail repeats all the permissions asked.
        inst.onRequestPermissionsResult(1, asked, new int[]{0, -1, 0});
        assertEquals("1001", answers.get(0).get("code"));
        assertArrayEquals(asked, (String[]) answers.get(0).get("detail"));

        // A result naming a file that does not exist answers "1002".
        inst.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere/gone.txt"))));
        assertEquals("1002", answers.get(1).get("code"));

        // A "data" scope without securityPackageName answers "2001" at once.
        module.grantSecurityScope(options("securityScope", "data"), callback);
        assertEquals("2001", answers.get(2).get("code"));
    }

    @Test
    public void copyPathAnswersAFailureForADocumentItCannotResolve() {
        // Registers a documents provider in the package manager only, so the URI counts as a
        // document URI but nothing is registered with the content resolver to serve it.
        ProviderInfo cloud = new ProviderInfo();
        cloud.authority = "com.example.cloud";
        cloud.packageName = activity.getPackageName();
        cloud.name = "Cloud";
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(cloud);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(cloud.packageName, cloud.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri doc = DocumentsContract.buildDocumentUri(cloud.authority, "doc1");
        module.showPicker(options("pathType", "copyPath"), callback);
        inst.onActivityResult(110, Activity.RESULT_OK, new Intent().setData(doc));
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri(null, doc));
        inst.onActivityResult(110, Activity.RESULT_OK, several);
        // The single-URI result and the ClipData result each give code -1 with the detail
        // "absolutePath is null".
        for (JSONObject answer : answers) assertEquals("-1 absolutePath is null", answer.get("code") + " " + answer.get("detail"));
        // Exactly one answer for each of the two results.
        assertEquals(2, answers.size());
    }

    @Test
    public void grantSecurityScopePersistsTheTreeGrant() {
        // For the "data" scope with a package name, the module opens the tree picker with request
        // code 111.
        module.grantSecurityScope(options("securityScope", "data", "securityPackageName", "com.demo"), callback);
        IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(111, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.demo");

        inst.onActivityResult(111, Activity.RESULT_OK, new Intent().setData(tree));
        // Granting the package's tree answers "1005", and the module keeps the grant as a
        // persisted URI permission.
        assertEquals("1005", answers.get(0).get("code"));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void appDataPickerBrowsesAndAnswersACopyOfTheChosenFile() throws Exception {
        StorageProvider.write("Android/data/com.demo/docs/a.txt", new byte[3]);
        StorageProvider.write("Android/data/com.demo/docs/b.txt", new byte[1]);
        StorageProvider.write("Android/data/com.demo/note.txt", "hello".getBytes());
        // With a scope and a package, showPicker starts the module's own browser page with request
        // code 112 instead of the system picker.
        module.showPicker(options("securityScope", "data", "securityPackageName", "com.demo"), callback);
        IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(112, request.requestCode);
        // The request intent is used to launch that page, so its title, list and result can be
        // checked directly.
        NativePageActivity page = Robolectric.buildActivity(NativePageActivity.class, request.intent).setup().get();
        TextView title = page.findViewById(R.id.navbartitle);
        ListView list = page.findViewById(R.id.lv1);
        assertEquals("com.demo", title.getText().toString());
        // StorageProvider sorts children by name, so the folder docs is row 0 and note.txt is row
        // 1; docs holds a.txt and b.txt, hence a count of 2.
        View folderRow = list.getAdapter().getView(0, null, list);
        assertEquals("docs 2项", text(folderRow, R.id.fileName) + " " + text(folderRow, R.id.fileCount));
        View fileRow = list.getAdapter().getView(1, null, list);
        // The 5-byte note.txt shows as 0KB in its row, and file rows hide the arrow.
        assertEquals("0KB", text(fileRow, R.id.fileCount));
        assertEquals(View.GONE, fileRow.findViewById(R.id.linkTo).getVisibility());
        // a folder row drawn on a recycled file row shows its arrow again
        list.getAdapter().getView(0, fileRow, list);
        assertEquals(View.VISIBLE, fileRow.findViewById(R.id.linkTo).getVisibility());

        // Clicking the folder opens it and shows its name as the title; back returns to the
        // package level.
        list.performItemClick(null, 0, 0);
        assertEquals("docs", title.getText().toString());
        page.onBackPressed();
        assertEquals("com.demo", title.getText().toString());

        // a copy that fails answers a failure
        list.performItemClick(null, 1, 1);
        // The page's result intent is passed to the module the way the activity would pass it.
        inst.onActivityResult(112, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals("absolutePath is null", answers.get(0).get("detail"));

        Uri tree = Uri.parse(request.intent.getStringExtra("filePath"));
        // Serves the file's bytes for its document URI under the granted tree, so the copy can now
        // read them.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(
                tree, "primary:Android/data/com.demo/note.txt"), () -> new ByteArrayInputStream("hello".getBytes()));
        list.performItemClick(null, 1, 1);
        inst.onActivityResult(112, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        JSONObject info = ((JSONObject[]) answers.get(1).get("data"))[0];
        // The copy is written under the external cache directory with a prefixed name that ends in
        // "_note.txt", and it keeps the 5 bytes.
        assertTrue(((String) info.get("fileName")).endsWith("_note.txt"));
        assertTrue(((String) info.get("filePath")).startsWith(activity.getExternalCacheDir().getPath()));
        assertEquals(5L, info.get("fileSize"));
    }

    @Test
    public void gotoSettingOpensThisAppsSettings() {
        // Both arguments are null; the call opens this app's details screen.
        module.gotoSetting(null, null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void readableSizes() {
        // Sizes use 1024 steps: 1048576 = 1024² is "1 MB", and 5L << 29 = 2,684,354,560 = 2.5 ×
        // 1024³ is "2.5 GB".
        assertEquals("0 B", FileUtil.getReadableFileSize(0));
        assertEquals("1 MB", FileUtil.getReadableFileSize(1048576));
        assertEquals("2.5 GB", FileUtil.getReadableFileSize(5L << 29));
    }
}
