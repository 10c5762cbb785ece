/*
 * Runs an embedded HTTP server (AndroidAsync's AsyncHttpServer) for a uni-app page, and adds
 * helpers for the device IP and the all-files storage permission. The page calls start to listen
 * on a port and then registers routes. get, post, postFormData and uploadFile each queue every
 * incoming request in responseList and pass a map of it to the page's request callback; the page
 * answers later by calling sendResponse with the same path. downloadFile, addWebsite and
 * addAssetsWebsite answer by themselves, streaming a file or an asset. All routes and start/stop
 * share the one server from getHttpServer, and multipart bodies are collected part by part before
 * the page sees them.
 */
package com.ixlevan.uniplugin.httpserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.body.JSONArrayBody;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.ixlevan.uniplugin.httpserver.entity.RequerstEntity;
import com.ixlevan.uniplugin.httpserver.utils.FastJsonUtils;
import com.ixlevan.uniplugin.httpserver.utils.NetUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;

public class HttpServerPlugin extends UniModule {
    /**
     * Made on first use by getHttpServer; route registration, start and stop all act on this one
     * instance.
     */
    private AsyncHttpServer httpServer;
    // the server thread adds pending requests while the page's sendResponse reads and removes them
    private List<RequerstEntity> responseList = Collections.synchronizedList(new ArrayList<RequerstEntity>());

    /**
     * Set by setCustomContentType; maps a lowercase file name such as "app.css" to the content
     * type to send for it, checked before the built-in suffix table in
     * getContentTypeByResourceName.
     */
    private JSONObject customContentType;

    /**
     * Creates the server lazily, so routes can be registered before or after start, on the same
     * instance.
     */
    public AsyncHttpServer getHttpServer() {
        if (this.httpServer == null) {
            this.httpServer = new AsyncHttpServer();
        }
        return this.httpServer;
    }

    @UniJSMethod(uiThread = false)
    public void setCustomContentType(JSONObject options) {
        // The object is kept as given and read on every static resource request, so a later call
        // replaces the whole table.
        this.customContentType = options;
    }

    @UniJSMethod(uiThread = false)
    public void getMobileIPAddress(final UniJSCallback callback) {
        // The "host" key is left out when no address is found, so the callback then gets an empty
        // map.
        String ip = NetUtils.getIP();
        final Map<String, Object> data = new HashMap<>();
        if (ip != null) {
            data.put("host", ip);
        }
        if (callback != null) {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void start(JSONObject options, UniJSCallback callback) {
        // The port comes from the "port" option; the callback below gets an empty map once listen
        // has been called.
        final int port = options.getIntValue("port");
        getHttpServer().listen(port);

        Map<String, Object> map = new HashMap<>();
        callback.invoke(map);
    }

    @UniJSMethod(uiThread = false)
    public void stop(UniJSCallback callback) {
        getHttpServer().stop();

        Map<String, Object> map = new HashMap<>();
        callback.invoke(map);
    }

    @UniJSMethod(uiThread = false)
    public void isRunning(UniJSCallback callback) {
        // Reports the running state of AsyncServer's default reactor, not a flag kept by this
        // class.
        boolean isRunning = AsyncServer.getDefault().isRunning();
        final Map<String, Object> data = new HashMap<>();
        data.put("isRunning", isRunning);
        if (callback != null) {
            callback.invoke(data);
        }
    }

    @UniJSMethod(uiThread = false)
    public void get(JSONObject options, final UniJSCallback requestCallback, UniJSCallback responseCallback) {
        String path = options.getString("url");
        // Every GET on this route is queued as pending until the page answers it with
        // sendResponse; nothing is sent to the client here.
        getHttpServer().get(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Queued before the page is told, so a sendResponse made from inside the request
                // callback already finds the entry.
                responseList.add(new RequerstEntity(request, response));
                if (requestCallback != null) {
                    Map<String, Object> map = convertRequestToMap(request);
                    // invokeAndKeepAlive keeps the JS callback usable, so it fires once for each
                    // request rather than only for the first.
                    requestCallback.invokeAndKeepAlive(map);
                }
            }
        });

        // responseCallback only confirms that the route is registered, with an empty map; it
        // carries no request data.
        if (responseCallback != null) {
            Map<String, Object> map = new HashMap<>();
            responseCallback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void post(JSONObject options, final UniJSCallback requestCallback, UniJSCallback responseCallback) {
        String path = options.getString("url");
        // Same queue-then-notify flow as get, but for POST; url-encoded and JSON bodies arrive in
        // the map's "body" key through convertRequestToMap.
        getHttpServer().post(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                responseList.add(new RequerstEntity(request, response));
                if (requestCallback != null) {
                    Map<String, Object> map = convertRequestToMap(request);
                    requestCallback.invokeAndKeepAlive(map);
                }
            }
        });

        if (responseCallback != null) {
            Map<String, Object> map = new HashMap<>();
            responseCallback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void postFormData(JSONObject options, final UniJSCallback requestCallback, UniJSCallback responseCallback) {
        String path = options.getString("url");
        getHttpServer().post(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                responseList.add(new RequerstEntity(request, response));
                // A null saveDir means file parts are reported by name only and their bytes are
                // not written anywhere.
                processFormDataRequest(null, requestCallback, request, response);
            }
        });
        if (responseCallback != null) {
            Map<String, Object> map = new HashMap<>();
            responseCallback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void downloadFile(JSONObject options, final UniJSCallback requestCallback, UniJSCallback responseCallback) {
        String path = options.getString("url");
        final String filePath = options.getString("filePath");
        // Unlike get, the request is not queued, so sendResponse is not needed; the file at
        // filePath is streamed at once.
        getHttpServer().get(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                if (requestCallback != null) {
                    Map<String, Object> map = convertRequestToMap(request);
                    requestCallback.invokeAndKeepAlive(map);
                }
                try {
                    FileInputStream fis = new FileInputStream(filePath);
                    // The length sent is fis.available(), the number of bytes the stream reports
                    // it can read without blocking, for a local file normally its size.
                    response.sendStream(fis, fis.available());
                } catch (Exception ex) {
                    // A missing or unreadable file gives a 404 whose body is the exception text.
                    response.code(HttpURLConnection.HTTP_NOT_FOUND);
                    response.send(ex.toString());
                }
            }
        });
        if (responseCallback != null) {
            Map<String, Object> map = new HashMap<>();
            responseCallback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void uploadFile(JSONObject options, final UniJSCallback requestCallback, UniJSCallback responseCallback) {
        String path = options.getString("url");
        final String saveDir = options.getString("saveDir");
        getHttpServer().post(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                responseList.add(new RequerstEntity(request, response));
                // File parts are appended to new files under saveDir, and the page is told only
                // when the whole body has ended.
                processFormDataRequest(saveDir, requestCallback, request, response);
            }
        });
        if (responseCallback != null) {
            Map<String, Object> map = new HashMap<>();
            responseCallback.invoke(map);
        }
    }

    @UniJSMethod(uiThread = false)
    public void addWebsite(JSONObject options, final UniJSCallback callback) {
        // Serves files from the device file system under fileDir.
        addCommonWebsite(options, callback, false);
    }

    @UniJSMethod(uiThread = false)
    public void addAssetsWebsite(JSONObject options, final UniJSCallback callback) {
        // Serves files from the app's assets under fileDir.
        addCommonWebsite(options, callback, true);
    }

    @UniJSMethod(uiThread = false)
    public synchronized void sendResponse(JSONObject options) {
        String path = options.getString("path");
        final int len = responseList.size();
        int index = -1;
        // Entries are kept in arrival order, so the earliest pending request with this path is the
        // one answered; a path with no pending request sends nothing.
        for (int i = 0; i < len; i++) {
            RequerstEntity entity = responseList.get(i);
            if (path.equals(entity.getRequest().getPath())) {
                index = i;
                JSONObject response = options.getJSONObject("response");
                String type = response.getString("type");
                String value = response.getString("value");
                JSONObject headers = response.getJSONObject("headers");

                AsyncHttpServerResponse res = entity.getResponse();
                // Headers are set before the body is sent; keys with a null value are skipped.
                if (headers != null && !headers.isEmpty()) {
                    Set<String> keys = headers.keySet();
                    for (String key : keys) {
                        String headerValue = headers.getString(key);
                        if (headerValue != null) {
                            res.getHeaders().set(key, headerValue);
                        }
                    }
                }

                if (type.equals("json")) {
                    try {
                        // The value must be a JSON object text; an array or invalid text fails to
                        // parse, and the exception text is sent instead.
                        org.json.JSONObject json = new org.json.JSONObject(value);
                        res.send(json);
                    } catch (JSONException ex) {
                        res.send(ex.toString());
                    }
                } else if (type.equals("html")) {
                    res.send("text/html", value);
                } else if (type.equals("text")) {
                    res.send("text/plain", value);
                } else if (type.equals("file")) {
                    try {
                        res.sendFile(new File(value));
                    } catch (Exception ex) {
                        res.send(ex.toString());
                    }
                }
                break;
            }
        }

        // index stays -1 when nothing matched, so the list is only changed after a response was
        // sent.
        if (index >= 0 && index < len) {
            responseList.remove(index);
        }
    }

    @UniJSMethod(uiThread = true)
    public void requestManagerPermission(JSONObject options) {
        // 1200 is the default request code, used when options is null or has no "requestCode"; the
        // result comes back to the Activity's onActivityResult with this code.
        int requestCode = 1200;
        if (options != null) {
            Integer i = options.getInteger("requestCode");
            requestCode = i != null ? i.intValue() : requestCode;
        }
        // The all-files access screen exists only from Android 11 (API 30); on older versions, or
        // once the permission is granted, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Activity activity = getActivity();
                // Without an Activity context no settings screen can be opened, so the call does
                // nothing.
                if (activity != null) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    // Opens the settings page for this app's package, where the user can grant
                    // all-files access.
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void isExternalStorageManager(UniJSCallback callback) {
        boolean flag = true;
        // Below Android 11 there is no such permission, so the flag reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flag = Environment.isExternalStorageManager();
        }
        if (callback != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("flag", flag);
            callback.invoke(map);
        }
    }

    /**
     * Builds the request map, collects multipart parts into its "body" as they stream in, and
     * tells the page once the body has ended. Fields from url-encoded or JSON bodies seed the map,
     * so a part with the same name overwrites them.
     */
    private void processFormDataRequest(final String saveDir, final UniJSCallback requestCallback, final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        final Map<String, Object> requestMap = convertRequestToMap(request);
        Map<String, Object> _fields = (Map<String, Object>) requestMap.get("body");
        if (_fields == null) {
            _fields = new HashMap<>();
        }

        final Map<String, Object> fields = _fields;
        // Only multipart bodies arrive in parts; for other body types only the end callback below
        // is set.
        final MultipartFormDataBody body = request.getBody() instanceof MultipartFormDataBody ? (MultipartFormDataBody) request.getBody() : null;
        if (body != null) {
            body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
                @Override
                public void onPart(Part part) {
                    final boolean isFile = part.isFile();
                    final String key = part.getName();
                    final String fileName = part.getFilename();
                    String extension = "";
                    if (fileName != null) {
                        // The extension is the text after the last dot: "photo.jpg" gives "jpg"
                        // and "a.tar.gz" gives "gz"; a name with no dot, or a null name, gives an
                        // empty extension, so the saved name ends in a bare dot.
                        String[] items = fileName.split("\\.");
                        int count = items.length;
                        if (count >= 2) {
                            extension = items[count - 1];
                        }
                    }
                    // Each part gets its own name, such as "1700000000000_0427.jpg", made once
                    // here so that all chunks of the part go to the same file.
                    final String realFileName = getFileName() + "." + extension;
                    // Holds one text field's bytes across chunks, so its value is decoded from
                    // everything received so far and not from the last chunk alone.
                    final ByteArrayOutputStream text = new ByteArrayOutputStream();

                    body.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("isFile", isFile);
                            item.put("fileName", fileName);
                            if (isFile) {
                                try {
                                    // With no saveDir the item records only isFile and fileName,
                                    // with no path.
                                    if (!TextUtils.isEmpty(saveDir)) {
                                        String path = saveDir + "/" + realFileName;
                                        // a part can arrive in several chunks, so append each one
                                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(path, true));
                                        outputStream.write(bb.getAllByteArray());
                                        outputStream.close();
                                        // The path is set again on every chunk, so it names the
                                        // file even when the part came in several pieces.
                                        item.put("path", path);
                                    }
                                } catch (Exception ex) {
                                    item.put("error", ex.toString());
                                }
                            } else {
                                try {
                                    // a field's value is its raw text, which can also arrive in several chunks
                                    text.write(bb.getAllByteArray());
                                    // Decoding the whole buffer each time keeps a multi-byte UTF-8
                                    // character that was split between chunks from being garbled.
                                    item.put("value", text.toString("UTF-8"));
                                } catch (IOException ex) {
                                    item.put("error", ex.toString());
                                }
                            }
                            // The item is replaced on every chunk under the part's name, so the
                            // final entry reflects the whole part; two parts with the same name
                            // keep only the later one.
                            fields.put(key, item);
                            // The buffer is recycled only after its bytes have been copied out or
                            // written.
                            bb.recycle();
                        }
                    });
                }
            });
        }

        // Fires when the body has been fully received; fields then holds every part, and the page
        // gets the map through a callback it can receive again for later requests.
        request.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                requestMap.put("body", fields);
                if (requestCallback != null) {
                    requestCallback.invokeAndKeepAlive(requestMap);
                }
            }
        });
        // url-encoded, JSON and text bodies are read in full, and have ended, before the route is called
        if (request.getBody().readFullyOnRequest()) {
            // Passing null as the exception runs the same completion path as a normal end of body.
            request.getEndCallback().onCompleted(null);
        }
    }

    /**
     * Registers a GET route that maps request paths below url onto files under fileDir, taken from
     * assets when isAssetsResource is true. The callback only confirms registration.
     */
    public void addCommonWebsite(JSONObject options, final UniJSCallback callback, boolean isAssetsResource) {
        String path = options.getString("url");
        final String fileDir = options.getString("fileDir");
        getHttpServer().get(path, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                sendResources(path, fileDir, request, response, isAssetsResource);
            }
        });
        if (callback != null) {
            Map<String, Object> map = new HashMap<>();
            callback.invoke(map);
        }
    }

    /**
     * Turns the request path into a path relative to fileDir and streams the file, with a content
     * type chosen from its name.
     */
    private void sendResources(String baseUrl, String fileDir, AsyncHttpServerRequest request, AsyncHttpServerResponse response, boolean isAssetsResource) {
        response.getHeaders().set("Access-Control-Allow-Origin", "*");
        String path = request.getPath();
        // Only "%20" is turned into a space; other percent escapes stay as they are in the file
        // name.
        String[] pathAry = path.replace("%20", " ").split("/");
        String[] baseUrlAry = baseUrl.split("/");

        int pathLen = pathAry.length;
        int baseUrlLen = baseUrlAry.length;
        // strip the route's own segments to get the resource path relative to fileDir
        String resourcePath = "";
        // Example: route "/web" splits to ["", "web"] and request "/web/css/app.css" to ["",
        // "web", "css", "app.css"]; index 0 and 1 match and are dropped, leaving "/css/app.css". A
        // segment at a route position that does not match is kept, and empty segments are always
        // dropped.
        for (int i = 0; i < pathLen; i++) {
            String item = pathAry[i];
            // A ".." segment anywhere in the path ends the request with 404, so the built path
            // cannot climb above fileDir.
            if ("..".equals(item)) {
                response.code(HttpURLConnection.HTTP_NOT_FOUND);
                response.end();
                return;
            }
            if (i < baseUrlLen) {
                if (!item.equals(baseUrlAry[i]) && !TextUtils.isEmpty(item)) {
                    resourcePath += "/" + item;
                }
            } else {
                if (!TextUtils.isEmpty(item)) {
                    resourcePath += "/" + item;
                }
            }
        }
        setResponseContentType(resourcePath, response);
        String realResourcePath = fileDir + resourcePath;
        if (isAssetsResource) {
            // Asset paths are relative to the assets root, so fileDir "www" gives
            // "www/css/app.css", and an empty fileDir's leading "/" is removed to give
            // "css/app.css".
            if (realResourcePath.startsWith("/")) {
                realResourcePath = realResourcePath.substring(1, realResourcePath.length());
            }
            try {
                InputStream fis = getContext().getResources().getAssets().open(realResourcePath);
                response.sendStream(fis, fis.available());
            } catch (IOException ex) {
                response.code(HttpURLConnection.HTTP_NOT_FOUND);
                response.send(ex.toString());
            }
        } else {
            try {
                FileInputStream fis = new FileInputStream(realResourcePath);
                response.sendStream(fis, fis.available());
            } catch (Exception ex) {
                response.code(HttpURLConnection.HTTP_NOT_FOUND);
                response.send(ex.toString());
            }
        }
    }

    private Context getContext() {
        // mUniSDKInstance is the module's uni-app instance, set by UniModule.
        return mUniSDKInstance.getContext();
    }

    private Activity getActivity() {
        Context context = getContext();
        // The context is not an Activity in every case, and callers then get null and skip the
        // work that needs one.
        if (context != null && context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    private void setResponseContentType(String resourcePath, AsyncHttpServerResponse response) {
        // Works on the last path segment only, so "/css/app.css" gives "app.css".
        String resourceName = resourcePath.substring(resourcePath.lastIndexOf("/") + 1);
        String _resourceName = resourceName;
        // One trailing "?" is dropped, so "app.css?" is looked up as "app.css".
        if (resourceName.endsWith("?")) {
            int resourceLen = resourceName.length();
            _resourceName = resourceName.substring(0, resourceLen - 1);
        }
        String contentType = getContentTypeByResourceName(_resourceName);
        // With no match, no content type is set and the library's default applies.
        if (!TextUtils.isEmpty(contentType)) {
            response.setContentType(contentType);
        }
    }

    private String getContentTypeByResourceName(String resourceName) {
        resourceName = resourceName.toLowerCase();
        // The custom table is keyed by the whole lowercase file name, not by extension, and wins
        // over the suffix checks below.
        if (this.customContentType != null) {
            String v = this.customContentType.getString(resourceName);
            if (!TextUtils.isEmpty(v)) {
                return v;
            }
        }
        // Suffixes are checked in this order and the first match wins; an unlisted suffix returns
        // "".
        if (resourceName.endsWith(".css")) {
            return "text/css;charset=utf-8";
        } else if (resourceName.endsWith(".js")) {
            return "application/javascript";
        } else if (resourceName.endsWith(".swf")) {
            return "application/octet-stream";
        } else if (resourceName.endsWith(".png")) {
            return "application/x-png";
        } else if (resourceName.endsWith(".woff")) {
            return "application/x-font-woff";
        } else if (resourceName.endsWith(".ttf")) {
            return "application/x-font-truetype";
        } else if (resourceName.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (resourceName.endsWith(".eot")) {
            return "image/vnd.ms-fontobject";
        } else if (resourceName.endsWith(".mp3")) {
            return "audio/mp3";
        } else if (resourceName.endsWith(".mp4")) {
            return "video/mpeg4";
        } else if (resourceName.endsWith(".m3u8")) {
            return "audio/x-mpegurl";
        } else if (resourceName.endsWith(".ts")) {
            return "application/x-linguist";
        }
        return "";
    }

    /**
     * Builds the map handed to the page, with path, url, method, headers, urlParams and, for
     * url-encoded or JSON bodies, body. Other body types leave "body" out, and a null request
     * gives an empty map.
     */
    private Map convertRequestToMap(AsyncHttpServerRequest request) {
        Map<String, Object> map = new HashMap<>();
        if (request != null) {
            map.put("path", request.getPath());
            map.put("url", request.getUrl());
            map.put("method", request.getMethod());
            Headers headers = request.getHeaders();
            if (headers != null) {
                Multimap multimap = headers.getMultiMap();
                map.put("headers", multimapToMap(multimap));
            }
            map.put("urlParams", multimapToMap(request.getQuery()));

            AsyncHttpRequestBody requestBody = request.getBody();
            if (requestBody != null) {
                Map<String, Object> bodyMap = null;
                if (requestBody instanceof UrlEncodedFormBody) {
                    UrlEncodedFormBody formBody = (UrlEncodedFormBody) requestBody;
                    Multimap bodyMultimap = formBody.get();
                    bodyMap = multimapToMap(bodyMultimap);
                } else if (requestBody instanceof MultipartFormDataBody) {
                    // multipart parts are collected through callbacks in processFormDataRequest
                } else if (requestBody instanceof JSONObjectBody) {
                    String jsonStr = ((JSONObjectBody) requestBody).get().toString();
                    if (jsonStr != null) {
                        // A JSON body is turned into a map through FastJsonUtils, so the page gets
                        // plain keys and values rather than an org.json object.
                        bodyMap = FastJsonUtils.jsonToMap(jsonStr);
                    }
                } else if (requestBody instanceof JSONArrayBody) {
                    String jsonStr = ((JSONArrayBody) requestBody).get().toString();
                    if (jsonStr != null) {
                        bodyMap = FastJsonUtils.jsonToMap(jsonStr);
                    }
                }
                if (bodyMap != null) {
                    map.put("body", bodyMap);
                }
            }
        }
        return map;
    }

    /**
     * Flattens a multimap to one string per key, read with getString, so each key appears only
     * once in the map the page gets.
     */
    private Map multimapToMap(Multimap multimap) {
        Map<String, Object> map = new HashMap<>();
        if (multimap != null) {
            Set<String> keys = multimap.keySet();
            for (String key : keys) {
                map.put(key, multimap.getString(key));
            }
        }
        return map;
    }

    private String getFileName() {
        // Milliseconds plus four random digits, so two uploads in the same millisecond still
        // usually get different names.
        long time = System.currentTimeMillis();
        return time + "_" + getRandom();
    }

    private String getRandom() {
        Random rand = new Random();
        String code = "";
        // Four digits, each 0 to 9, kept as text so leading zeros stay, as in "0427".
        for (int i = 0; i < 4; i++) {
            int randNum = rand.nextInt(10);
            code += randNum;
        }
        return code;
    }

    /**
     * Returns its map at once, empty; the multipart callbacks set here add each file part to it
     * later, keyed by part name with isFile and fileName, as that part's data arrives.
     */
    private Map getFormDataBody(MultipartFormDataBody body) {
        Map<String, Object> bodyMap = new HashMap<>();
        if (body != null) {
            body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
                @Override
                public void onPart(Part part) {
                    final boolean isFile = part.isFile();
                    final String key = part.getName();
                    final String fileName = part.getFilename();

                    body.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                            if (isFile) {
                                Map<String, Object> item = new HashMap<>();
                                item.put("isFile", true);
                                item.put("fileName", fileName);
                                bodyMap.put(key, item);
                            } else {
                                try {
                                    String v = new String(bb.getAllByteArray(), "UTF-8");
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("isFile", false);
                                    item.put("fileName", fileName);
                                    item.put("value", v);
                                } catch (UnsupportedEncodingException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                            bb.recycle();
                        }
                    });
                }
            });
        }
        return bodyMap;
    }
}
