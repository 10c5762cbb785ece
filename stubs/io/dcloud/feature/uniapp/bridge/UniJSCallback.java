/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

/** The uni-app name of a JS callback. */
public interface UniJSCallback extends JSCallback {
}
