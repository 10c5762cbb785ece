/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package com.taobao.weex.ui.action;

/** What the page declared for a component; the components here only pass it on. */
public class BasicComponentData {
}
