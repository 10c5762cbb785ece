/*
 * Static helpers for Android runtime permissions: requesting them through PermissionControler,
 * checking the result arrays of a permission callback, and opening this app's page in a system
 * settings screen.
 */
package com.ralsario.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import io.dcloud.common.core.permission.PermissionControler;

public class LemonUtil {
    /**
     * Returns true only when every entry in grantResults is PERMISSION_GRANTED, so an empty
     * permissions array gives true; the arrays are read in step, so grantResults must be at least
     * as long as permissions.
     */
    public static Boolean checkPermission(String[] permissions,int[] grantResults){
        // 授权成功验证数量计算
        int count = 0;
        for (int i = 0; i < permissions.length; i++) {
            // 遍历每一个权限名 permissions[i]:该次回调申请的权限
            String permission = permissions[i];
            // 获取申请结果 grantResults[i]：每个权限回调结果
            int grantResult = grantResults[i];

            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                Log.d("LemonUtil",permission+":"+grantResult+"授权成功");
                count++;
            }else {
                Log.d("LemonUtil",permission+":"+grantResult+"授权失败");
            }
        }
        if(count == permissions.length) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Uses request code 1; the overload below takes the code from the caller.
     */
    public static void requestPermission(Activity activity,String[] permissions){
        PermissionControler.requestPermissions(activity,permissions,1);
    }

    public static void requestPermission(Activity activity,String[] permissions,Integer requestID){
        PermissionControler.requestPermissions(activity,permissions,requestID);
    }

    /**
     * The data URI has the form package:<this app's package name>, which points a per-app settings
     * action at this app.
     */
    public static void goToSettingPage(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
