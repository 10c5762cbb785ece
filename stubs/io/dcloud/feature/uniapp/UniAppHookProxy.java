/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp;

import android.app.Application;

/** A hook the host calls at start-up, in the main process (onCreate) or another (onSubProcessCreate). */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
