/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefsUtil {
    private static final SharePrefsUtil INSTANCE = new SharePrefsUtil();
    private SharedPreferences prefs;

    public static void init(Context context, String name, int mode) {
        INSTANCE.prefs = context.getSharedPreferences(name, mode);
    }

    public static SharePrefsUtil getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
