/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A uni-app module: mUniSDKInstance and mWXSDKInstance hold the same instance object. */
public class UniModule extends WXModule {
    public UniSDKInstance mUniSDKInstance;

    @Override
    public void bindInstance(WXSDKInstance instance) {
        super.bindInstance(instance);
        mUniSDKInstance = (UniSDKInstance) instance;
    }
}
