/* Stand-in for the uni-app host (not served): plain, written from its callers in this project. */
package io.dcloud.feature.uniapp.common;

/** A module the host destroys with its page. */
public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
