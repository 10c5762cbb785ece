package com.example.voiceplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * Saves the application for the floating window tools and checks storage read permission at
 * startup.
 */
public class InitSDk implements UniAppHookProxy {

    private static final int REQUEST_EXTERNAL_STORAGE = 0;

    public static Application mApplication;

    @Override
    public void onSubProcessCreate(Application application) {
        // Both hooks store the application, so mApplication is set whichever process starts first.
        mApplication = application;
        int permissin = ContextCompat.checkSelfPermission(mApplication.getApplicationContext(),
                "android.permission.READ_EXTERNAL_STORAGE");
        Context context = application.getApplicationContext();
        // 只有 Activity 才能发起权限请求
        if(permissin != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE"},
                            REQUEST_EXTERNAL_STORAGE);
        }
    }
    @Override
    public void onCreate(Application application) {
        // Same steps as onSubProcessCreate, for the main process.
        mApplication = application;
        int permissin = ContextCompat.checkSelfPermission(mApplication.getApplicationContext(),
                "android.permission.READ_EXTERNAL_STORAGE");
        Context context = application.getApplicationContext();
        // 只有 Activity 才能发起权限请求
        if(permissin != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{
                            "android.permission.READ_EXTERNAL_STORAGE"},
                    REQUEST_EXTERNAL_STORAGE);
        }
    }
}
