/*
 * Exposes a uni-app module that lets JS pick files or grant folder access, then reports the
 * outcome to one stored JS callback as a JSON object with code, errMsg, detail and, on success, a
 * data array of file info. showPicker stores the options and callback in static fields and asks
 * for read permissions. Once onRequestPermissionsResult sees them granted, it opens the system
 * content picker with request code 110. With securityScope "data" and a package name, showPicker
 * instead opens the app-data picker (112), and grantSecurityScope asks for a folder grant (111).
 * onActivityResult routes each request code to its handler, which turns the returned URIs or path
 * into file info through FileUtil.
 */
package com.ralsario.filepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelectModule extends UniDestroyableModule {
    /**
     * Values of the "code" field in every result passed to the JS callback; they are strings, so
     * JS compares them as text, e.g. "0" for a successful pick.
     */
    public static String SELECT_SUCCESS_ERROR_CODE = "0";  // 选择成功
    public static String PERMISSION_FAIL_ERROR_CODE = "1001"; // 权限不足
    public static String EXISTS_FAIL_ERROR_CODE = "1002"; // 文件不存在
    public static String GRANT_SUCCESS_ERROR_CODE = "1005";  // 授权成功
    public static String OTHER_FAIL_ERROR_CODE = "-1"; // 其他错误

    public static String CONFIG_FAIL_ERROR_CODE = "2001"; // 参数配置错误
    public static String TAG = "FileSelectModule";
    /**
     * Shared by all calls: the callback and options of the most recent showPicker or
     * grantSecurityScope call, read later by the result handlers. A second call before the first
     * result arrives replaces them, so only the newer callback receives a result.
     */
    static UniJSCallback jsCallback_temp;
    static JSONObject options_temp;
    /**
     * Activity that starts the pickers and resolves URIs; it is reassigned on each entry call.
     */
    public static Activity activity;
    /**
     * Target SDK of the host app, compared with the device SDK to choose which read permissions to
     * request.
     */
    private static int targetSdkVersion;
    @UniJSMethod(uiThread = true)
    public void showPicker(JSONObject options, UniJSCallback jsCallback) {
        // Only an Activity context can start pickers or request permissions; otherwise the call
        // does nothing and the callback is not invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            options_temp = options;
            jsCallback_temp = jsCallback;
            activity = (Activity) mUniSDKInstance.getContext();
            targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
            Log.d(TAG, "targetSdkVersion: " + targetSdkVersion);
            String securityScope = options.getString("securityScope");
            String securityPackageName = options.getString("securityPackageName");
            // App-data selection skips the permission request and goes straight to the picker,
            // whose result arrives under request code 112. Both keys are needed: a scope of "data"
            // without a package name falls through to the normal picker.
            if ("data".equals(securityScope) && securityPackageName != null) {
                FileUtil.showAppDataFilePicker(activity, securityPackageName, 112);
                return;
            }
            // Both the device and the app must be at Android 13 (TIRAMISU) or above for the
            // per-media permissions to apply; e.g. a device on 13 running an app that targets 32
            // still requests READ_EXTERNAL_STORAGE. The picker opens only later, from
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                LemonUtil.requestPermission(activity,new String[]{Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_AUDIO,Manifest.permission.READ_MEDIA_VIDEO});
            } else {
                Log.d(TAG, "showPicker: READ_EXTERNAL_STORAGE");
                LemonUtil.requestPermission(activity,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void grantSecurityScope(JSONObject options, UniJSCallback jsCallback) {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            options_temp = options;
            jsCallback_temp = jsCallback;
            activity = (Activity) mUniSDKInstance.getContext();
            targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
            String securityScope = options.getString("securityScope");
            String securityPackageName = options.getString("securityPackageName");
            // Unlike showPicker, a missing scope or package name is reported to JS as code 2001
            // instead of falling through.
            if ("data".equals(securityScope) && securityPackageName != null) {
                // The grant result returns under request code 111 and is handled by
                // handleGrantReadDataResult.
                FileUtil.requestSecurityScope(activity, securityPackageName, 111);
            } else {
                JSONObject result = new JSONObject();
                result.put("code", CONFIG_FAIL_ERROR_CODE);
                result.put("errMsg", "fileSelect:fail");
                result.put("detail", "参数配置错误[securityScope,securityPackageName]");
                jsCallback_temp.invoke(result);
            }
        }
    }

    /**
     * Builds an ACTION_GET_CONTENT intent from the stored options, so it must run after showPicker
     * has set options_temp and activity.
     */
    private void showFilePickerUI() throws JSONException {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String mimeType = options_temp.getString("mimeType");
        String pathScope = options_temp.getString("pathScope");
        String multi = options_temp.getString("multi");
        intent.setType(mimeType); // 选择文件类型
        // Multi-selection is enabled only when multi is exactly the string "yes"; any other value,
        // or none, gives single selection.
        if ("yes".equals(multi)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Starts the picker in a folder of primary external storage by building a documents URI
        // with each slash encoded; e.g. pathScope "Download/Docs" gives
        // ".../document/primary%3ADownload%2FDocs".
        if (pathScope != null) {
            intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + pathScope.replaceAll("/", "%2F")));
        }
        activity.startActivityForResult(intent, 110); // 110为请求码
    }

    /**
     * Multi-selection results arrive as ClipData, and a single pick arrives as the intent's data
     * URI; each resolved path becomes a file-info object in the data array. A cancelled picker or
     * a missing intent yields code -1 with detail "cancel".
     */
    private void handleFileSelectResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            JSONObject result = new JSONObject();
            ClipData clipData = data.getClipData();
            if (clipData != null) { // 处理多文件选择
                int itemCount = clipData.getItemCount();
                List<JSONObject> fileJSONArray = new ArrayList<>();
                for (int i = 0; i < itemCount; i++) {
                    Uri currentUri = clipData.getItemAt(i).getUri();
                    // pathType "copyPath" resolves through getAbsolutePathFromUri; any other
                    // value, or none, resolves through handleFileUrl.
                    String pathType = options_temp.getString("pathType");
                    String path;
                    if (pathType != null && pathType.equals("copyPath")) {  // 如果想要绝对路径
                        path = FileUtil.getAbsolutePathFromUri(activity, currentUri);
                    }else {
                        path = FileUtil.handleFileUrl(activity, currentUri);
                    }
                    // A path that cannot be resolved fails the whole pick, as in the single-file
                    // branch; a missing file is not checked here and gives a null entry.
                    if (path == null) {
                        result.put("code", OTHER_FAIL_ERROR_CODE);
                        result.put("errMsg", "fileSelect:fail");
                        result.put("detail", "absolutePath is null");
                        jsCallback_temp.invoke(result);
                        return;
                    }
                    File file = new File(path);
                    JSONObject fileInfo = FileUtil.buildFileInfo(activity, file);
                    fileJSONArray.add(fileInfo);
                }
                // data here is a List, while the single-file branch stores a one-element array;
                // both serialize as a JSON array.
                result.put("data", fileJSONArray);
                result.put("code", SELECT_SUCCESS_ERROR_CODE);
                result.put("errMsg", "fileSelect:ok");
                result.put("detail", "success");
                Log.d(TAG,result.toJSONString());
                jsCallback_temp.invoke(result);
            } else { // 处理单文件选择
                Uri uri = data.getData();
                String pathType = options_temp.getString("pathType");
                String path;
                if(pathType != null && pathType.equals("copyPath")){  // 如果想要绝对路径
                    path = FileUtil.getAbsolutePathFromUri(activity, uri);
                }else {
                    path = FileUtil.handleFileUrl(activity, uri);
                }
                Log.d(TAG,"absolutePath" + path);
                if(path != null){
                    File file = new File(path);
                    // Unlike the multi-file loop, a resolved path that does not exist on disk is
                    // reported as code 1002.
                    if(file.exists()){
                        JSONObject[] jsonObjects = {FileUtil.buildFileInfo(activity, file)};
                        result.put("data", jsonObjects);
                        result.put("code", SELECT_SUCCESS_ERROR_CODE);
                        result.put("errMsg", "fileSelect:ok");
                        result.put("detail", "success");
                        Log.d(TAG,result.toJSONString());
                        jsCallback_temp.invoke(result);
                    }else{
                        result.put("code", EXISTS_FAIL_ERROR_CODE);
                        result.put("errMsg", "fileSelect:fail");
                        result.put("detail", "文件不存在");
                        jsCallback_temp.invoke(result);
                    }
                }else{
                    result.put("code", OTHER_FAIL_ERROR_CODE);
                    result.put("errMsg", "fileSelect:fail");
                    result.put("detail", "absolutePath is null");
                    jsCallback_temp.invoke(result);
                }
            }
        } else {
            JSONObject result = new JSONObject();
            result.put("code", OTHER_FAIL_ERROR_CODE);
            result.put("errMsg", "fileSelect:fail");
            result.put("detail", "cancel");
            jsCallback_temp.invoke(result);
        }
    }

    /**
     * Persists read access to the granted URI so that it remains usable after the app restarts.
     * When the result is OK but carries no URI, no callback is made.
     */
    private void handleGrantReadDataResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            JSONObject result = new JSONObject();
            if (uri != null) {
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                result.put("code", GRANT_SUCCESS_ERROR_CODE);
                result.put("errMsg", "grant:ok");
                result.put("detail", "success");
                jsCallback_temp.invoke(result);
            }
        } else {
            JSONObject result = new JSONObject();
            result.put("code", OTHER_FAIL_ERROR_CODE);
            result.put("errMsg", "grant:fail");
            result.put("detail", "cancel");
            jsCallback_temp.invoke(result);
        }
    }

    private void handleDataFileSelectResult(int resultCode, Intent data) {
        // The app-data picker returns the chosen path in the "respond" extra; without it, or when
        // the user leaves the page, a failure is reported.
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("respond") != null) {
            File file = new File(data.getStringExtra("respond"));
            JSONObject result = new JSONObject();
            JSONObject[] jsonObjects = {FileUtil.buildFileInfo(activity, file)};
            result.put("data", jsonObjects);
            result.put("code", SELECT_SUCCESS_ERROR_CODE);
            result.put("errMsg", "fileSelect:ok");
            result.put("detail", "success");
            jsCallback_temp.invoke(result); // 传递JSON对象
        } else {
            JSONObject result = new JSONObject();
            result.put("code", OTHER_FAIL_ERROR_CODE);
            result.put("errMsg", "fileSelect:fail");
            // Distinguishes the two failures: RESULT_OK without a "respond" path reports
            // "absolutePath is null", and any other result code reports "cancel".
            result.put("detail", resultCode == Activity.RESULT_OK ? "absolutePath is null" : "cancel");
            jsCallback_temp.invoke(result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used when starting each screen: 110 for the content picker,
        // 111 for the folder grant, 112 for the app-data picker; any other code goes to the base
        // class.
        switch (requestCode){
            case 110:
                handleFileSelectResult(resultCode, data);
                break;
            case 111:
                handleGrantReadDataResult(resultCode, data);
                break;
            case 112:
                handleDataFileSelectResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code is treated as the picker's permission request. On denial the callback
        // gets code 1001 with the requested permission names as detail; on success the picker
        // opens, and its result later comes back through onActivityResult with code 110.
        Boolean granted = LemonUtil.checkPermission(permissions,grantResults);
        if(!granted){
            JSONObject result = new JSONObject();
            result.put("code", PERMISSION_FAIL_ERROR_CODE);
            result.put("errMsg", "fileSelect:fail");
            result.put("detail", permissions);
            jsCallback_temp.invoke(result);
        }else{
            showFilePickerUI();  // 拉起文件选择器
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Nothing is released here, so the static callback, options and activity keep their last
     * values after the module is destroyed.
     */
    @Override
    public void destroy() {

    }

    /**
     * Opens this app's details page in system settings; the options and callback arguments are not
     * used.
     */
    @UniJSMethod(uiThread = true)
    public void gotoSetting(JSONObject options, UniJSCallback jsCallback) {
        // uniapp主线程上下文
        if (mUniSDKInstance.getContext() instanceof Activity) {
            LemonUtil.goToSettingPage(mUniSDKInstance.getContext(), android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        }
    }
}
