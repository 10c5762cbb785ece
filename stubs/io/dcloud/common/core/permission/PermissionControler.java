/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.common.core.permission;

import android.app.Activity;

/** The host's permission request: handed on to the Activity's own request. */
public class PermissionControler {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
