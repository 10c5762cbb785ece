/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp.ui.component;

import com.taobao.weex.ui.component.WXVContainer;

public class AbsVContainer extends WXVContainer {
}
