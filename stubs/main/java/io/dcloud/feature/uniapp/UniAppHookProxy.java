/* Stand-in for the uni-app SDK (the host program, not served by any registry here): called members only. */
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Hook that the host calls at start-up.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
