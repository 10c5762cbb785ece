/*
 * Checks the file chooser from end to end: chooseMode starts MainActivity for a result with the
 * sort options, the test builds that activity from the started intent, browses external storage in
 * it and confirms a selection that must reach the JS callback. The test creates files with set
 * sizes and modification times so that both size-ascending and time-descending listings can be
 * compared with fixed expected orders.
 */
package com.ralrelia.choosefile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralrelia.choosefile.activity.MainActivity;
import com.ralrelia.choosefile.model.Mulu;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseModuleTest {
    private final List<JSONObject> answers = new ArrayList<>();

    /**
     * Creates missing parent directories, writes size zero bytes and sets the modification time in
     * milliseconds.
     */
    private static File file(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(time);
        return f;
    }

    /**
     * Each call uses a fresh host activity and module, and the callback appends every answer to
     * answers.
     */
    private MainActivity open(String sortType, String sortEnum) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseModule module = new UniSDKInstance(host).createModule(new ChooseModule());
        JSONObject options = new JSONObject();
        options.put("sortType", sortType);
        options.put("sortEnum", sortEnum);
        module.chooseMode(options, data -> answers.add((JSONObject) data));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ChooseModule.REQUEST_CODE, started.requestCode);
        Intent intent = started.intent;
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("async", intent.getStringExtra("methods"));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The adapter's item names in list order, joined by single spaces.
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((Mulu) list.getAdapter().getItem(i)).getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void chosenFilesReachTheCallback() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Sizes c=5, b=10, a=3 and times a < sub < c < b, which sets a distinct order for each
        // sort.
        File c = file(root, "sub/c.txt", 5, 3000_000L);
        File b = file(root, "b.bin", 10, 4000_000L);
        file(root, "a.txt", 3, 1000_000L);
        new File(root, "sub").setLastModified(2000_000L);

        MainActivity chooser = open("size", "ASC");
        ListView list = chooser.findViewById(R.id.choosefile_list);
        // By size ascending the sub directory comes first, then a.txt (3 bytes), then b.bin (10
        // bytes).
        assertEquals("sub a.txt b.bin", names(list));
        // Clicking the directory opens it; clicking a file toggles its check.
        shadowOf(list).performItemClick(0);
        assertEquals("c.txt", names(list));
        shadowOf(list).performItemClick(0);
        // Back returns to the parent listing instead of closing the chooser.
        chooser.onBackPressed();
        assertEquals("sub a.txt b.bin", names(list));
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1); // unchecks a.txt
        shadowOf(list).performItemClick(2);
        // Nothing reaches the callback until confirm is pressed.
        assertTrue(answers.isEmpty());
        chooser.findViewById(R.id.choosefile_confirm).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(1, answers.size());
        JSONObject res = answers.get(0);
        assertTrue(res.getBooleanValue("flag"));
        assertEquals("ok", res.getString("msg"));
        JSONArray data = res.getJSONArray("data");
        // Only c.txt and b.bin stay checked, and they come back in that order.
        assertEquals(2, data.size());
        JSONObject first = data.getJSONObject(0);
        assertEquals("c.txt", first.getString("name"));
        assertEquals(5L, first.getLongValue("size"));
        assertEquals("5.0B", first.getString("sizeHolp"));
        assertEquals(c.getAbsolutePath(), first.getString("path"));
        assertEquals("file://" + c.getAbsolutePath(), first.getString("pathHolp"));
        assertEquals("txt", first.getString("type"));
        // timestamp is the file's modification time in milliseconds.
        assertEquals(3000_000L, first.getLongValue("timestamp"));
        assertEquals(b.getAbsolutePath(), data.getJSONObject(1).getString("path"));

        chooser = open("time", "DESC");
        // By time descending, sub (2000_000) falls between b.bin and a.txt.
        assertEquals("b.bin sub a.txt", names((ListView) chooser.findViewById(R.id.choosefile_list)));
    }
}
