/*
 * Checks and requests broad storage access for a Weex instance. fileIoCheckPermission reports
 * whether access is already held for the running Android level. fileIoApplyPermission asks for
 * access in one of two ways: runtime permission dialogs below Android 11, or the all-files-access
 * settings screen from Android 11 on.
 */
package com.ralrelia.futils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class FileUtils {
    /**
     * Below Android 10 and on Android 10 itself this returns true without checking anything; from
     * Android 11 the result is whether the app holds all-files access.
     */
    static public boolean fileIoCheckPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }

        return true;

    }

    static public void fileIoApplyPermission(UniJSCallback callback, WXSDKInstance mWXSDKInstance) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // The instance's context must be an Activity or this cast throws. 222 is the request
            // code the Activity's permission-result handler receives.
            ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(), permissions, 222);

            // The result is sent at once, before the user answers the dialog, so applyRes true
            // only means that the request was made.
            JSONObject result = new JSONObject();
            result.put("applyRes", true);
            callback.invoke(result);
        } else {
            // From Android 11, this opens the settings screen for this package, and the callback
            // is never invoked.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The package URI opens the settings screen on this app's own entry. 1027 comes back
            // as the request code in onActivityResult.
            Uri uri = Uri.parse("package:" + mWXSDKInstance.getContext().getApplicationContext().getPackageName());
            intent.setData(uri);
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, 1027);
        }

    }
}
