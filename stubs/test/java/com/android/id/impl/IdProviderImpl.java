// Stand-in for Xiaomi's system class IdProviderImpl on the phone, for the example and tests; not shipped.
package com.android.id.impl;

import android.content.Context;

public class IdProviderImpl {
    /** The OAID this stand-in answers. */
    public static String oaid;

    /**
     * Returns oaid as last set and ignores the context, unlike the phone's class, which reads the
     * device's own OAID.
     */
    public String getOAID(Context context) {
        return oaid;
    }
}
