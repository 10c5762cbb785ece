/*
 * Tests FileModule's file operations inside a Robolectric activity. The module is created through
 * a UniSDKInstance, so permission requests and activity results sent to that instance reach it.
 * Each test works under a fresh temporary folder. Helpers build argument objects from key/value
 * pairs, write UTF-8 files and check the "flag" and "msg" fields of results. The permission tests
 * change the all-files-access app op or the static SDK level. The other tests cover listing, file
 * info, text I/O, copy, move, rename, zip and the refusal message given for each kind of bad
 * input.
 */
package com.ralrelia.fileutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    /**
     * The rule creates a new folder before each test and deletes it afterwards, so no test sees
     * another test's files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private UniSDKInstance inst;
    private FileModule m;
    /**
     * Most paths in the tests append "/name" to this absolute root.
     */
    private String dir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inst = new UniSDKInstance(activity);
        // Creating the module through inst ties it to that instance; this is how
        // inst.onActivityResult later reaches the module's callbacks.
        m = inst.createModule(new FileModule());
        dir = tmp.getRoot().getAbsolutePath();
    }

    /**
     * Takes alternating key and value arguments, so args("a", 1, "b", true) gives
     * {"a":1,"b":true}. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static JSONObject args(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private File file(String rel, String text) throws Exception {
        File f = new File(dir, rel);
        // Parent directories are created first, so nested names such as "a/b/c/x.txt" work with
        // any depth.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void ok(JSONObject r) {
        // The whole result JSON is the failure message, so a failed check shows what the module
        // answered.
        assertTrue(r.toJSONString(), r.getBooleanValue("flag"));
    }

    private static void refused(JSONObject r, String msg) {
        assertFalse(r.getBooleanValue("flag"));
        // Only the start of "msg" is compared, so messages that carry extra detail, such as the
        // offending zip entry name, still match.
        assertTrue(r.getString("msg"), r.getString("msg").startsWith(msg));
    }

    private void setAllFilesAccess(int mode) {
        // Sets the all-files-access app op for this app's uid and package; MODE_IGNORED makes
        // access look denied and MODE_ALLOWED makes it look granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void permissionIsAskedInSettingsAndAnsweredOnResult() {
        List<JSONObject> answers = new ArrayList<>();
        ShadowEnvironment.addExternalDir("sdcard");
        // With the op ignored, checkPermission must report false before anything is asked.
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(m.checkPermission());
        m.applyPermission(data -> answers.add((JSONObject) data));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request goes to the all-files-access settings screen for this package, not to a
        // runtime permission dialog.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), started.intent.getDataString());
        assertEquals(1027, started.requestCode);

        // A cancel for code 1027 while access is still ignored gives the first answer, flag false.
        inst.onActivityResult(1027, Activity.RESULT_CANCELED, null);
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // A result with the unrelated code 1 must not answer, which is why exactly two answers
        // arrive after three results.
        inst.onActivityResult(1, Activity.RESULT_OK, null);
        inst.onActivityResult(1027, Activity.RESULT_OK, null);
        assertEquals(2, answers.size());
        assertFalse(answers.get(0).getBooleanValue("flag"));
        assertTrue(answers.get(1).getBooleanValue("flag"));
        assertTrue(m.checkPermission());
    }

    @Test
    public void olderAndroidLevelsAskAtRuntimeAndReadText() throws Exception {
        File f = file("old.txt", "old");
        List<JSONObject> answers = new ArrayList<>();
        // SDK_INT is a static field shared by every test in the JVM, so it is saved here and
        // restored in the finally block even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At level 29 the module asks for a runtime permission with request code 222 and
            // answers at once with applyRes true, without waiting for a permission result.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
            m.applyPermission(data -> answers.add((JSONObject) data));
            assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertTrue(answers.get(0).getBooleanValue("applyRes"));
            // At level 25 readText still reads the file directly.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
            assertEquals("old", m.readText(f.getPath()).getString("data"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void storageDevicesAndRootPath() {
        // Registers one mounted volume rooted at the temp folder and described as "SD card", so
        // the device list has exactly one entry.
        shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "vol", tmp.getRoot(), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // Registers 512 total, 256 free and 256 available blocks. The expected strings imply
        // 4096-byte blocks: 512 × 4096 = 2,097,152 bytes gives "2.0MB", and 256 × 4096 = 1,048,576
        // bytes gives "1.0MB".
        ShadowStatFs.registerStats(tmp.getRoot(), 512, 256, 256);
        JSONObject r = m.getStorageDevices();
        ok(r);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> devs = (List<Map<String, Object>>) r.get("data");
        assertEquals(1, devs.size());
        Map<String, Object> d = devs.get(0);
        assertEquals("SD card", d.get("deviceName"));
        assertEquals(dir, d.get("devicePath"));
        assertEquals("2.0MB", d.get("totalSpace"));
        assertEquals("1.0MB", d.get("usableSpace"));
        assertEquals("1.0MB", d.get("freeSpace"));

        // The root path is reported only while external storage is mounted; after the state
        // changes to unmounted the same call returns null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), m.getStorageRootPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(m.getStorageRootPath());
    }

    @Test
    public void fileListAndFileInfo() throws Exception {
        File a = file("d/a.txt", "abc");
        new File(dir, "d/sub").mkdirs();
        // The directory "d" holds the file a.txt and the folder sub, and both must be listed.
        JSONObject r = m.getFileList(dir + "/d");
        ok(r);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("data");
        assertEquals(2, list.size());
        // The listing order is not fixed, so the a.txt entry is picked by name instead of by
        // position.
        Map<String, Object> e = list.get(0).get("name").equals("a.txt") ? list.get(0) : list.get(1);
        assertEquals(a.getAbsolutePath(), e.get("absPath"));
        assertEquals(true, e.get("isFile"));
        // Size comes back as a Long, so the expected value is 3L and not 3.
        assertEquals(3L, e.get("size"));

        JSONObject info = m.getFileInfo(a.getPath());
        ok(info);
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) info.get("data");
        assertEquals("a.txt", map.get("name"));
        assertEquals(3L, map.get("size"));
        assertEquals(a.getParent(), map.get("parent"));
        assertEquals(false, map.get("isDir"));
    }

    @Test
    public void createWriteAndReadText() {
        // createFile makes the missing "new/deep" directories, and the new file reads back as an
        // empty string.
        ok(m.createFile(args("filePath", dir + "/new/deep", "fileName", "t.txt")));
        String path = dir + "/new/deep/t.txt";
        assertEquals("", m.readText(path).getString("data"));
        // Without "append" the text replaces the content; the multi-byte UTF-8 text must
        // round-trip unchanged.
        ok(m.writeText(args("filePath", dir + "/new/deep", "fileName", "t.txt", "textContent", "你好")));
        ok(m.writeText(args("filePath", dir + "/new/deep", "fileName", "t.txt", "textContent", "!", "append", true)));
        assertEquals("你好!", m.readText(path).getString("data"));
        // A later write without "append" replaces the whole earlier content, leaving only "x".
        ok(m.writeText(args("filePath", dir + "/new/deep", "fileName", "t.txt", "textContent", "x")));
        assertEquals("x", m.readText(path).getString("data"));
    }

    @Test
    public void createAndDeleteDirsAndFiles() throws Exception {
        // createDir makes both levels a and b in one call.
        ok(m.createDir(dir + "/a/b"));
        assertTrue(new File(dir, "a/b").isDirectory());
        File f = file("a/b/c/x.txt", "x");
        file("a/y.txt", "y");
        ok(m.delFile(f.getPath()));
        assertFalse(f.exists());
        file("a/b/c/z.txt", "z");
        // delDir removes a non-empty tree: a still holds y.txt and b/c/z.txt at this point.
        ok(m.delDir(dir + "/a"));
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void copyMoveAndRename() throws Exception {
        File src = file("s.txt", "new");
        File dst = file("out/s.txt", "old");
        // With "overlay" true and an existing target, both copy and move refuse and leave the
        // source and the target unchanged.
        refused(m.copyFile(args("fromFilePath", src.getPath(), "toFilePath", dst.getPath(), "overlay", true)), "文件已存在，已跳过");
        refused(m.moveFile(args("fromFilePath", src.getPath(), "toFilePath", dst.getPath(), "overlay", true)), "文件已存在，已跳过");
        assertEquals("old", read(dst));
        assertEquals("new", read(src));
        // Without the flag, the same copy replaces the existing target.
        ok(m.copyFile(args("fromFilePath", src.getPath(), "toFilePath", dst.getPath())));
        assertEquals("new", read(dst));
        // Moving to a path under a folder that does not yet exist succeeds and removes the source.
        ok(m.moveFile(args("fromFilePath", src.getPath(), "toFilePath", dir + "/moved/s.txt")));
        assertFalse(src.exists());
        assertEquals("new", read(new File(dir, "moved/s.txt")));

        file("tree/a.txt", "a");
        file("tree/x/y/b.txt", "b");
        // copyDir copies nested levels and keeps the source tree.
        ok(m.copyDir(args("fromDirPath", dir + "/tree", "toDirPath", dir + "/copy")));
        assertEquals("b", read(new File(dir, "copy/x/y/b.txt")));
        assertEquals("a", read(new File(dir, "tree/a.txt")));
        file("busy/a.txt/keep", "k"); // a folder where a.txt would go: that copy fails
        // The failed move must leave the source file in place.
        assertFalse(m.moveDir(args("fromDirPath", dir + "/tree", "toDirPath", dir + "/busy")).getBooleanValue("flag"));
        assertEquals("a", read(new File(dir, "tree/a.txt")));
        ok(m.moveDir(args("fromDirPath", dir + "/tree", "toDirPath", dir + "/tree2")));
        assertFalse(new File(dir, "tree").exists());
        assertEquals("b", read(new File(dir, "tree2/x/y/b.txt")));
        // renameFile also works on a directory, and its contents move with it.
        ok(m.renameFile(args("oldPath", dir + "/tree2", "newPath", dir + "/tree3")));
        assertEquals("a", read(new File(dir, "tree3/a.txt")));
    }

    @Test
    public void zipAndUnzip() throws Exception {
        file("z/a.txt", "a");
        file("z/sub/b.txt", "b");
        // Zipping the folder z stores entries under a "z/" prefix, which is why unzipping into out
        // yields out/z/a.txt.
        ok(m.zipFile(args("srcFilePath", dir + "/z", "zipFilePath", dir + "/z.zip")));
        JSONObject r = m.unzipFile(args("zipFilePath", dir + "/z.zip", "destDirPath", dir + "/out"));
        ok(r);
        // The unzip result lists the extracted entries, so a successful extraction gives a
        // non-empty list.
        assertFalse(((List<?>) r.get("data")).isEmpty());
        assertEquals("b", read(new File(dir, "out/z/sub/b.txt")));
        assertEquals("a", read(new File(dir, "out/z/a.txt")));
    }

    @Test
    public void refusals() throws Exception {
        File f = file("f.txt", "x");
        String missing = dir + "/none";
        // Each call checks one input error; only the start of each expected message is matched.
        refused(m.getFileList(""), "目录路径不能为空");
        refused(m.getFileList(missing), "目录不存在");
        refused(m.getFileList(f.getPath()), "该路径不是目录");
        refused(m.getFileInfo(""), "文件路径不能为空");
        refused(m.getFileInfo(missing), "文件不存在");
        refused(m.getFileInfo(dir), "该路径不是文件");
        // readText refuses a directory with the same message it gives for a missing path.
        refused(m.readText(dir), "文件不存在或不是文件");
        // createDir refuses any existing path, even one that is a file.
        refused(m.createDir(f.getPath()), "目录已存在");
        // An empty textContent and a missing textContent are refused with the same message.
        refused(m.writeText(args("filePath", dir, "fileName", "w.txt", "textContent", "")), "文本内容不能为空");
        refused(m.writeText(args("filePath", dir, "fileName", "w.txt")), "文本内容不能为空");
        refused(m.copyFile(args("fromFilePath", missing, "toFilePath", dir + "/c")), "源文件不存在");
        refused(m.moveFile(args("fromFilePath", dir, "toFilePath", dir + "/c")), "源文件不是文件");
        refused(m.moveDir(args("fromDirPath", missing, "toDirPath", dir + "/c")), "源目录不存在");
        refused(m.renameFile(args("oldPath", missing, "newPath", dir + "/c")), "源路径或文件不存在");
        refused(m.zipFile(args("srcFilePath", missing, "zipFilePath", dir + "/c.zip")), "源路径或文件不存在");
        refused(m.unzipFile(args("zipFilePath", missing, "destDirPath", dir)), "压缩包不存在");
        // None of the refused calls may touch f or create anything at "c".
        assertTrue(f.exists());
        assertFalse(new File(dir, "c").exists());
    }

    @Test
    public void unzipRefusesEntryOutsideDestination() throws Exception {
        // Builds a zip with the name ok.txt first and then a name whose ".." climbs out of the
        // destination: out/../out2 resolves to dir/out2.
        File zip = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"ok.txt", "../out2/evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write('x');
                out.closeEntry();
            }
        }
        refused(m.unzipFile(args("zipFilePath", zip.getPath(), "destDirPath", dir + "/out")),
                "压缩包条目路径超出目的目录：../out2/evil.txt");
        // Neither entry is left on disk, not even ok.txt, which comes first and lies inside the
        // destination.
        assertFalse(new File(dir, "out/ok.txt").exists());
        assertFalse(new File(dir, "out2/evil.txt").exists());
    }
}
