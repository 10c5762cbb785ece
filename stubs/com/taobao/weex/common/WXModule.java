/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/** A module the page calls: the host sets its instance and hands it the Activity's results. */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void bindInstance(WXSDKInstance instance) {
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
