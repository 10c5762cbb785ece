/* Stand-in for XXPermissions (com.hjq.permissions, not served): a small working replacement, written from its callers here. */
package com.hjq.permissions;

/** Permission names; the overlay permission is checked through Settings, not checkSelfPermission. */
public final class Permission {
    public static final String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";

    private Permission() {
    }
}
