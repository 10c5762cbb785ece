/* Stand-in for XXPermissions (com.hjq.permissions, not served): a small working replacement, written from its callers here. */
package com.hjq.permissions;

import java.util.List;

/** The answer to a request: the granted permissions (all: every one asked for) and the denied ones. */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    default void onDenied(List<String> permissions, boolean never) {
    }
}
