/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp;

import android.content.Context;

import com.taobao.weex.WXSDKInstance;

/** The uni-app page instance; the same object serves where the code asks for a WXSDKInstance. */
public class UniSDKInstance extends WXSDKInstance {
    public UniSDKInstance(Context context) {
        super(context);
    }
}
