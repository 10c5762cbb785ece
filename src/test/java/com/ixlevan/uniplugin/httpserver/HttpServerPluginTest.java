/*
 * Runs HttpServerPlugin as a real server on a free local port and talks to it through
 * HttpURLConnection. Routes registered with get, post, postFormData, uploadFile and downloadFile
 * hand each request to a callback, which acts as the page. That callback queues the request map on
 * requests and answers through sendResponse, keyed by path. Static sites from a folder or from
 * assets, content types, path escapes and the storage-permission calls are checked too. tearDown
 * stops the server after every test.
 */
package com.ixlevan.uniplugin.httpserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServerPluginTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Unbounded; filled by callbacks on server threads and drained by next().
     */
    private final BlockingQueue<Object> requests = new LinkedBlockingQueue<>();
    private Activity activity;
    private HttpServerPlugin plugin;
    private int port;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new UniSDKInstance(activity).createModule(new HttpServerPlugin());
        // Binding port 0 picks a free port, which is closed again before start so the plugin can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        plugin.start(json("port", port), data -> {});
    }

    @After
    public void tearDown() {
        plugin.stop(data -> {});
    }

    @Test
    public void startListensOnThePortAndStopEndsIt() throws Exception {
        assertEquals(true, running());
        // An unregistered path gets 404.
        assertEquals(404, http("GET", "/none", null, null).getResponseCode());
        plugin.stop(data -> {});
        try {
            // After stop, connecting must fail with an IOException.
            http("GET", "/none", null, null).getResponseCode();
            fail("still listening");
        } catch (IOException expected) {
        }
        // isRunning may lag behind stop, so it is polled up to 50 times at 100 ms, 5 s in all.
        for (int i = 0; i < 50 && running(); i++) Thread.sleep(100);
        assertEquals(false, running());
    }

    @Test
    public void getAndPostHandTheRequestToThePageWhichAnswersIt() throws Exception {
        // Each callback records the request and answers at once; the json, html and text types
        // come back as application/json, text/html and text/plain, and the trailing pair becomes a
        // response header.
        plugin.get(json("url", "/get"), data -> answer(data, "/get", "json", "{\"ok\":1}", "X-Answer", "yes"), null);
        plugin.post(json("url", "/form"), data -> answer(data, "/form", "html", "<b>form</b>"), null);
        plugin.post(json("url", "/json"), data -> answer(data, "/json", "text", "got json"), null);

        HttpURLConnection c = http("GET", "/get?q=1&r=two", null, null);
        assertEquals("{\"ok\":1}", read(c));
        assertTrue(c.getContentType().startsWith("application/json"));
        assertEquals("yes", c.getHeaderField("X-Answer"));
        Map<?, ?> req = next();
        assertEquals("/get", req.get("path"));
        // path drops the query while url keeps it, header names arrive lower-cased (X-Page as
        // x-page), and query pairs are parsed into urlParams.
        assertEquals("/get?q=1&r=two", req.get("url"));
        assertEquals("GET", req.get("method"));
        assertEquals("page", ((Map<?, ?>) req.get("headers")).get("x-page"));
        assertEquals(json("q", "1", "r", "two"), req.get("urlParams"));

        c = http("POST", "/form", "application/x-www-form-urlencoded", "a=1&b=x+y");
        assertEquals("<b>form</b>", read(c));
        assertTrue(c.getContentType().startsWith("text/html"));
        // Form bodies are decoded, with + becoming a space; JSON bodies are parsed into objects
        // that keep numbers as numbers.
        assertEquals(json("a", "1", "b", "x y"), next().get("body"));

        c = http("POST", "/json", "application/json", "{\"n\":2,\"s\":\"t\"}");
        assertEquals("got json", read(c));
        assertTrue(c.getContentType().startsWith("text/plain"));
        assertEquals(json("n", 2, "s", "t"), next().get("body"));
    }

    @Test
    public void sendResponseAnswersOnlyThePendingRequestOfItsPath() throws Exception {
        // Two routes are pending: a reply for /b must not complete the request waiting on /a,
        // which finishes only on its own reply, and a file-type reply sends the file's contents.
        File file = write(tmp.newFile("page.txt"), "from file");
        plugin.get(json("url", "/a"), requests::add, null);
        plugin.get(json("url", "/b"), requests::add, null);
        // The request blocks until it is answered, so it runs on its own thread while the test
        // acts as the page.
        FutureTask<String> a = new FutureTask<>(() -> read(http("GET", "/a", null, null)));
        new Thread(a).start();
        // Waits until the server has handed /a to the callback before replying.
        assertEquals("/a", next().get("path"));

        reply("/b", "text", "for b");
        reply("/a", "file", file.getPath());
        assertEquals("from file", a.get(5, SECONDS));
    }

    @Test
    public void formDataAndUploadHandPartsToThePageAndUploadStoresFiles() throws Exception {
        File saveDir = tmp.newFolder("saved");
        plugin.postFormData(json("url", "/fd"), data -> answer(data, "/fd", "text", "ok"), null);
        plugin.uploadFile(json("url", "/up", "saveDir", saveDir.getPath()), data -> answer(data, "/up", "text", "ok"), null);
        // A multipart body with boundary XyZ holding one text field and one file part, each part
        // ending in CRLF before the next boundary line.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nTom\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello\r\n--XyZ--\r\n";

        assertEquals("ok", read(http("POST", "/fd", "multipart/form-data; boundary=XyZ", body)));
        Map<?, ?> fields = (Map<?, ?>) next().get("body");
        assertEquals("Tom", ((Map<?, ?>) fields.get("name")).get("value"));
        Map<?, ?> part = (Map<?, ?>) fields.get("f");
        assertEquals(true, part.get("isFile"));
        assertEquals("a.txt", part.get("fileName"));
        // postFormData reports the file part's name but gives it no path; uploadFile below saves
        // it under saveDir.
        assertNull(part.get("path"));

        assertEquals("ok", read(http("POST", "/up", "multipart/form-data; boundary=XyZ", body)));
        fields = (Map<?, ?>) next().get("body");
        assertEquals("Tom", ((Map<?, ?>) fields.get("name")).get("value"));
        File saved = new File((String) ((Map<?, ?>) fields.get("f")).get("path"));
        assertEquals(saveDir, saved.getParentFile());
        // Saved names are digits, an underscore, four digits and the original extension, e.g.
        // 1234567_0042.txt.
        assertTrue(saved.getName().matches("\\d+_\\d{4}\\.txt"));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), UTF_8));

        // a field is its raw text, however many chunks it comes in; other bodies are handed on whole
        String text = "a+b=100%" + "x".repeat(100000);
        assertEquals("ok", read(http("POST", "/fd", "multipart/form-data; boundary=XyZ",
                "--XyZ\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\n" + text + "\r\n--XyZ--\r\n")));
        assertEquals(text, ((Map<?, ?>) ((Map<?, ?>) next().get("body")).get("t")).get("value"));
        // Bodies that are not multipart are parsed on these routes just as on post.
        assertEquals("ok", read(http("POST", "/fd", "application/json", "{\"n\":2}")));
        assertEquals(json("n", 2), next().get("body"));
        assertEquals("ok", read(http("POST", "/up", "application/x-www-form-urlencoded", "a=1")));
        assertEquals(json("a", "1"), next().get("body"));
    }

    @Test
    public void downloadFileSendsTheFile() throws Exception {
        File file = write(tmp.newFile("d.bin"), "download me");
        // filePath names the file sent as the body; the request still reaches the callback.
        plugin.downloadFile(json("url", "/dl", "filePath", file.getPath()), requests::add, null);
        assertEquals("download me", read(http("GET", "/dl", null, null)));
        assertEquals("/dl", next().get("path"));
    }

    @Test
    public void websitesServeFolderAndAssetFilesWithTheirContentTypes() throws Exception {
        File site = tmp.newFolder("site");
        write(new File(tmp.newFolder("site", "css"), "a.css"), "body{}");
        // url is a regular expression, and the rest of the path is resolved under fileDir:
        // /web/css/a.css gives site/css/a.css.
        plugin.addWebsite(json("url", "/web/.*", "fileDir", site.getPath()), null);
        // For assets, fileDir is a folder path inside the app's assets, not on disk.
        plugin.addAssetsWebsite(json("url", "/app/.*", "fileDir", "httpserver"), null);

        HttpURLConnection c = http("GET", "/web/css/a.css", null, null);
        assertEquals("body{}", read(c));
        // Folder files get text/css with a utf-8 charset, while the asset .js gets
        // application/javascript with none.
        assertEquals("text/css;charset=utf-8", c.getContentType());
        c = http("GET", "/app/app.js", null, null);
        assertEquals("var app = 1;\n", read(c));
        assertEquals("application/javascript", c.getContentType());
    }

    @Test
    public void websiteRefusesDotDotAndTakesCustomContentTypes() throws Exception {
        File site = tmp.newFolder("site");
        write(tmp.newFile("secret.txt"), "secret");
        write(new File(site, "x.css"), "x");
        plugin.addWebsite(json("url", "/web/.*", "fileDir", site.getPath()), null);
        // With the key x.css mapped, that file is served as text/x-mine instead of the css
        // default.
        plugin.setCustomContentType(json("x.css", "text/x-mine"));

        // A path that climbs out of fileDir with .. gets 404, though secret.txt exists just above
        // site.
        assertEquals(404, http("GET", "/web/../secret.txt", null, null).getResponseCode());
        HttpURLConnection c = http("GET", "/web/x.css", null, null);
        assertEquals("x", read(c));
        assertEquals("text/x-mine", c.getContentType());
    }

    @Test
    public void deviceAddressAndAllFilesAccess() throws Exception {
        // A host is reported exactly when the machine has a non-loopback IPv4 address, and it must
        // then belong to one of the machine's interfaces.
        plugin.getMobileIPAddress(requests::add);
        Object host = next().get("host");
        boolean hasOwn = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .anyMatch(a -> a instanceof Inet4Address && !a.isLoopbackAddress());
        assertEquals(hasOwn, host != null);
        if (host != null) {
            InetAddress address = InetAddress.getByName((String) host);
            assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }

        ShadowEnvironment.addExternalDir("sdcard");
        // MODE_IGNORED denies the manage-external-storage op, so the flag is false, and a request
        // opens the all-files settings screen for this package with the given request code.
        allFilesAccess(AppOpsManager.MODE_IGNORED);
        plugin.isExternalStorageManager(requests::add);
        assertEquals(false, next().get("flag"));
        plugin.requestManagerPermission(json("requestCode", 7));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        Intent intent = started.intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        plugin.isExternalStorageManager(requests::add);
        assertEquals(true, next().get("flag"));
        // With access allowed, a request, even with null options, starts no activity.
        plugin.requestManagerPermission(null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private void allFilesAccess(int mode) {
        // Sets the op for this app's own uid and package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private boolean running() throws InterruptedException {
        // Shares the queue with route callbacks, so it must not be called while unread requests
        // are still queued.
        plugin.isRunning(requests::add);
        return (Boolean) next().get("isRunning");
    }

    private Map<?, ?> next() throws InterruptedException {
        // Waits up to 5 seconds for the next callback value and fails instead of hanging if none
        // comes.
        Object request = requests.poll(5, SECONDS);
        assertNotNull(request);
        return (Map<?, ?>) request;
    }

    /**
     * Acts as the page: records the request, then answers path with type, value and headers given
     * as name/value pairs.
     */
    private void answer(Object request, String path, String type, String value, Object... headers) {
        requests.add(request);
        reply(path, type, value, headers);
    }

    private void reply(String path, String type, String value, Object... headers) {
        // sendResponse picks the pending request by path; an empty headers array gives an empty
        // object.
        plugin.sendResponse(json("path", path, "response", json("type", type, "value", value, "headers", json(headers))));
    }

    private HttpURLConnection http(String method, String path, String type, String body) throws IOException {
        // Only a body is written at once; otherwise the request goes out when the caller reads the
        // code or body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        // Connection: close keeps each request on a fresh socket, and X-Page is the header later
        // read back as x-page.
        c.setRequestProperty("Connection", "close");
        c.setRequestProperty("X-Page", "page");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        return c;
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        // Pairs alternate key and value, so json("a",1,"b",2) gives {a:1,b:2}; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
