/* Stand-in for the uni-app SDK (the host program, not served by any registry here): called members only. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base of a JS module; the host sets mUniSDKInstance and hands on the Activity's permission answers.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
