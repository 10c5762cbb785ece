/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taobao.weex.common.WXModule;

import io.dcloud.uts.UTSAndroid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One page of the host: its context, the modules made for it and whoever listens to events. */
public class WXSDKInstance {

    /** What the page listens with: every fireEvent of a component on this instance. */
    public interface EventListener {
        void onEvent(Object component, String type, Map<String, Object> params);
    }

    private final Context context;
    private final List<WXModule> modules = new ArrayList<>();
    private EventListener eventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            UTSAndroid.setUniActivity((Activity) context);
        }
    }

    public Context getContext() {
        return context;
    }

    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    public void fireEvent(Object component, String type, Map<String, Object> params) {
        if (eventListener != null) {
            eventListener.onEvent(component, type, params);
        }
    }

    /** The host hands a module its instance when it creates it. */
    public <T extends WXModule> T createModule(T module) {
        module.bindInstance(this);
        modules.add(module);
        return module;
    }

    /** The page's Activity reports a result: the host hands it to every module of the page. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (WXModule module : new ArrayList<>(modules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
        UTSAndroid.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXModule module : new ArrayList<>(modules)) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
