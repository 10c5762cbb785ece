/*
 * Drives the camera pusher view and the screen-publisher module the way the uni-app host does,
 * with a loopback ServerSocket playing the RTMP peer. Each test gets a fresh Robolectric activity,
 * SDK instance and server socket. publisher() also builds and creates the DisplayService that the
 * module starts, and tearDown destroys it. Connection events reach onListenState callbacks that
 * feed a blocking queue, and nextState waits on that queue for each event. Synchronous JS answers
 * are read with ask, and recording callbacks are collected in records so their type sequence can
 * be checked.
 */
package com.live.livepushertool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The live pushers driven as the host drives them, with a server socket on 127.0.0.1 as the RTMP end. */
@RunWith(RobolectricTestRunner.class)
public class LivePusherTest {
    private Activity activity;
    private UniSDKInstance inst;
    private ServerSocket server;
    /**
     * Set only by publisher(); tearDown destroys it only when a test created it.
     */
    private ServiceController<DisplayService> service;
    /** What onListenState's callback receives (from the connecting thread too). */
    private final BlockingQueue<JSONObject> states = new LinkedBlockingQueue<>();
    /**
     * Record-callback payloads in arrival order. The tests read the list right after startRecord
     * and stopRecord return, so those callbacks are expected to have run by then.
     */
    private final List<JSONObject> records = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        inst = new UniSDKInstance(activity);
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        server.close();
    }

    private String url() {
        return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test";
    }

    /**
     * Binds a free loopback port and closes it at once, so the returned URL points at a port where
     * nothing listens; the failure test pushes to it to get onConnectionFailed.
     */
    private static String closedUrl() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        return "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live/test";
    }

    private JSONObject nextState() throws InterruptedException {
        // poll with a timeout rather than take, so a missing event fails the test after ten
        // seconds instead of hanging it.
        JSONObject state = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("no connection event", state);
        return state;
    }

    /** The value a method hands its JS callback. */
    private static Object ask(Consumer<JSCallback> method) {
        // A one-element array, because the lambda may only capture effectively final locals. It
        // keeps the last value handed to the callback, or null if the method did not call back
        // before returning.
        Object[] answer = {null};
        method.accept(data -> answer[0] = data);
        return answer[0];
    }

    private List<String> recordTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject record : records) types.add(record.getString("type"));
        return types;
    }

    private CameraView camera() throws Exception {
        CameraView c = new CameraView(inst, null, new BasicComponentData());
        View root = c.createView();
        AspectTextureView preview = root.findViewById(R.id.camera_view);
        // the system reports the preview's surface: the camera starts on a square preview that covers the view
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 1080, 1920);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1920, preview.getMeasuredWidth());
        assertEquals(1920, preview.getMeasuredHeight());
        // Listening starts after the view is set up, so states holds only the stream events of the
        // test.
        c.onListenState(data -> states.add((JSONObject) data));
        return c;
    }

    private PublisherTool publisher() {
        // createModule attaches the module to inst before initScreenSdk, which starts
        // DisplayService through the activity.
        PublisherTool p = inst.createModule(new PublisherTool());
        p.initScreenSdk();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DisplayService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the test builds and creates it
        // from the same intent. The next line checks that creation publishes the service as
        // Companion.INSTANCE.
        service = Robolectric.buildService(DisplayService.class, started).create();
        assertSame(service.get(), DisplayService.Companion.getINSTANCE());
        p.onListenState(data -> states.add((JSONObject) data));
        return p;
    }

    /** startScreen asks for screen capture; the host hands the answer back. */
    private void startScreen(PublisherTool p, String url, int resultCode) {
        p.startScreen(url, true);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The capture prompt is started for result with code 179, and the answer goes back through
        // inst.onActivityResult with that same code.
        assertEquals(179, capture.requestCode);
        // A grant comes with an empty Intent as data, and a refusal comes with null.
        inst.onActivityResult(179, resultCode, resultCode == Activity.RESULT_OK ? new Intent() : null);
    }

    @Test
    public void cameraViewPushesMutesAndRecords() throws Exception {
        CameraView c = camera();
        c.setProperty("streamurl", url());
        c.startStream();
        // accept blocks until the pusher opens its connection, so it runs before waiting for the
        // success event.
        Socket peer = server.accept();
        assertEquals("onConnectionSuccess", nextState().getString("type"));
        assertEquals(true, ask(c::isStreaming));

        c.mute();
        // A second mute in a row must still leave the view muted.
        c.mute();
        assertEquals(true, ask(c::isMuted));
        c.unmute();
        assertEquals(false, ask(c::isMuted));
        // Only checked to run without throwing while streaming.
        c.switchCamera();

        c.startRecord(data -> records.add((JSONObject) data));
        assertEquals(List.of("STARTED", "RECORDING"), recordTypes());
        // STARTED carries the output path: a fresh .mp4 file in the activity's cache directory.
        File file = new File(records.get(0).getString("path"));
        assertTrue(file.exists());
        assertEquals(activity.getCacheDir(), file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        assertEquals(true, ask(c::isRecording));
        c.stopRecord();
        assertEquals("STOPPED", recordTypes().get(2));
        assertEquals(false, ask(c::isRecording));

        c.stopStream();
        assertEquals("onDisconnect", nextState().getString("type"));
        assertEquals(false, ask(c::isStreaming));
        // A read of -1 means the peer socket saw the pusher close the connection after stopStream;
        // the 5 s timeout keeps read from blocking forever.
        peer.setSoTimeout(5000);
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void publisherPushesAndRecordsTheScreen() throws Exception {
        PublisherTool p = publisher();
        // Unlike CameraView, which answers booleans, the publisher answers 0 or 1.
        assertEquals(0, ask(p::isStreaming));
        // No foreground notification yet: the service goes foreground only after capture is
        // granted.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        startScreen(p, url(), Activity.RESULT_OK);
        // after the grant the service runs in the foreground, as the capture needs
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.get().getForegroundServiceType());
        server.accept();
        assertEquals("onConnectionSuccess", nextState().getString("type"));
        assertEquals(1, ask(p::isStreaming));

        p.startRecord(data -> records.add((JSONObject) data));
        assertEquals(List.of("STARTED", "RECORDING"), recordTypes());
        assertTrue(new File(records.get(0).getString("path")).exists());
        assertEquals(1, ask(p::isRecording));
        // the stream's capture grant serves the recording: no second prompt
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, ask(p::isStreaming));
        p.stopRecord();
        assertEquals("STOPPED", recordTypes().get(2));
        assertEquals(0, ask(p::isRecording));

        p.stopScreen();
        assertEquals("onDisconnect", nextState().getString("type"));
        assertEquals(0, ask(p::isStreaming));
    }

    @Test
    public void publisherRequestsPermissions() {
        PublisherTool p = inst.createModule(new PublisherTool());
        // With no permission granted the answer carries code 0; after CAMERA, RECORD_AUDIO and
        // WRITE_EXTERNAL_STORAGE are granted it carries 1.
        assertEquals(0, ((JSONObject) ask(p::requestPermissions)).getIntValue("code"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, ((JSONObject) ask(p::requestPermissions)).getIntValue("code"));
    }

    @Test
    public void aFailedConnectionIsReportedAndThePublisherStops() throws Exception {
        CameraView c = camera();
        c.setProperty("streamurl", closedUrl());
        c.startStream();
        JSONObject failed = nextState();
        assertEquals("onConnectionFailed", failed.getString("type"));
        // The failure event carries a non-null data message.
        assertNotNull(failed.getString("data"));

        // Emptied so the publisher's events are not mixed with anything left over from the camera
        // part.
        states.clear();
        PublisherTool p = publisher();
        startScreen(p, closedUrl(), Activity.RESULT_OK);
        // the publisher stops the failed stream before it reports the failure
        assertEquals("onDisconnect", nextState().getString("type"));
        assertEquals("onConnectionFailed", nextState().getString("type"));
        assertEquals(0, ask(p::isStreaming));
    }

    @Test
    public void aRefusedCaptureShowsNotAuthorized() {
        PublisherTool p = publisher();
        startScreen(p, url(), Activity.RESULT_CANCELED);
        // The refusal toast is shown through the main looper, so queued tasks run before the toast
        // text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("未授权", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ask(p::isStreaming));
        // poll without waiting: a refused capture must put no connection event at all on the
        // queue.
        assertNull(states.poll());
    }

    @Test
    public void recordingNeedsALiveStream() throws Exception {
        CameraView c = camera();
        // Recording before startStream must not begin.
        c.startRecord(data -> records.add((JSONObject) data));
        assertEquals(false, ask(c::isRecording));

        PublisherTool p = publisher();
        p.startRecord(data -> records.add((JSONObject) data));
        assertEquals(0, ask(p::isRecording));
        // Nor does the publisher prompt for capture when no stream is live, and neither component
        // sends a record callback.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(records.isEmpty());
    }
}
