/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp.ui.action;

import com.taobao.weex.ui.action.BasicComponentData;

public class AbsComponentData extends BasicComponentData {
}
