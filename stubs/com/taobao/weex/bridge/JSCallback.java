/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex.bridge;

/** A JS function handed to a module method: invoke answers once, invokeAndKeepAlive may answer again. */
public interface JSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
