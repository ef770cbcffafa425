/* Stand-in for the uni-app SDK (the host program, not served by any registry here): called members only. */
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * The page instance that a module belongs to; its context is the host's Activity.
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
