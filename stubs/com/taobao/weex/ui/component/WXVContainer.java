/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex.ui.component;

/** The parent component of the page; the components here only pass it on. */
public class WXVContainer {
}
