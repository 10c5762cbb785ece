/* Stand-in for XXPermissions (com.hjq.permissions, not served): a small working replacement, written from its callers here. */
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for permissions and answers from the app's real permission state: the granted ones reach
 * onGranted (all when none is missing), the missing ones onDenied.
 */
public final class XXPermissions {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public XXPermissions permission(String name) {
        permissions.add(name);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String name : permissions) {
            (isGranted(name) ? granted : denied).add(name);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // Always false here; XXPermissions sets it when the user chose never to be asked
            // again.
            callback.onDenied(denied, false);
        }
    }

    private boolean isGranted(String name) {
        if (Permission.SYSTEM_ALERT_WINDOW.equals(name)) {
            return Settings.canDrawOverlays(context);
        }
        return context.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }
}
