package com.example.voiceplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * Saves the application for the floating window tools and checks storage read permission at
 * startup, asking for it from the first Activity.
 */
public class InitSDk implements UniAppHookProxy {

    private static final int REQUEST_EXTERNAL_STORAGE = 0;

    public static Application mApplication;

    // Asks for storage read from the first Activity created, then stops listening.
    private final Application.ActivityLifecycleCallbacks askOnFirstActivity = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE);
        }

        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityResumed(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    };

    @Override
    public void onSubProcessCreate(Application application) {
        // Both hooks store the application, so mApplication is set whichever process starts first.
        mApplication = application;
        int permission = ContextCompat.checkSelfPermission(mApplication.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // 只有 Activity 才能发起权限请求: the hook runs before any Activity exists, so the first one
        // created asks.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            application.registerActivityLifecycleCallbacks(askOnFirstActivity);
        }
    }
    @Override
    public void onCreate(Application application) {
        // Same steps as onSubProcessCreate, for the main process.
        mApplication = application;
        int permission = ContextCompat.checkSelfPermission(mApplication.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // 只有 Activity 才能发起权限请求: the hook runs before any Activity exists, so the first one
        // created asks.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            application.registerActivityLifecycleCallbacks(askOnFirstActivity);
        }
    }
}
