/*
 * Runs the demo as a JUnit test so that Robolectric can supply an Android runtime, and main lets
 * it run as a plain program. The test walks through one host session in order. It builds an
 * Activity, runs the start-up hook and registers the event listener. It then drives the DbHelper
 * module through open, create table, insert and query. Last, it builds a sticker text component,
 * sets its props, attaches its view and taps it. Each callback and event only prints what it
 * receives.
 */
package example;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.ba.sqlite.DbHelper;
import com.evlalor.stickerview.StickerTextView;
import com.example.voiceplayer.InitSDk;
import com.pelsavel.views.StickerWithTextView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part once, under Robolectric (Android's host here): start-up hook, one module
 * call, one component with a prop and a tap, printing what the callbacks and events receive.
 * Run it with: mvn -B -q test-compile exec:exec@example
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        // JUnitCore honours @RunWith, so the test runs inside Robolectric rather than on the bare
        // JVM.
        Result result = new JUnitCore().run(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed, so the build tool can fail on 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // uni-app calls its hooks at start-up
        new InitSDk().onCreate(activity.getApplication());
        System.out.println("InitSDk kept the application: " + (InitSDk.mApplication != null));

        UniSDKInstance instance = new UniSDKInstance(activity);
        instance.setEventListener((component, type, params) ->
                System.out.println("event " + type + " <- " + JSON.toJSONString(params)));

        DbHelper db = instance.createModule(new DbHelper());
        db.initDb(JSON.parseObject("{\"dbName\":\"example.db\"}"), data -> System.out.println("initDb -> " + data));
        // columnNames, like values below, is a string that holds a JSON array rather than an array
        // itself, which is why the quotes inside the outer JSON are escaped.
        db.createTable(JSON.parseObject("{\"tableName\":\"notes\",\"columnNames\":\"[{\\\"name\\\":\\\"text\\\",\\\"type\\\":\\\"text\\\"}]\"}"),
                data -> System.out.println("createTable -> " + data));
        db.insert(JSON.parseObject("{\"tableName\":\"notes\",\"values\":\"[{\\\"text\\\":\\\"hello\\\"}]\"}"),
                data -> System.out.println("insert -> " + data));
        db.query(JSON.parseObject("{\"tableName\":\"notes\"}"), data -> System.out.println("query -> " + data));

        StickerWithTextView text = new StickerWithTextView(instance, null, new AbsComponentData());
        StickerTextView view = text.createView();
        text.setProperty("viewid", 1);
        text.setProperty("text", "hello sticker");
        activity.setContentView(view);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
