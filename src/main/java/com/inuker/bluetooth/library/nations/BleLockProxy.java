/*
 * Sets up the Bluetooth client and a preferences store named after the package when the uni-app
 * host creates the application; sub-processes get no setup.
 */
package com.inuker.bluetooth.library.nations;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.utils.SharePrefsUtil;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class BleLockProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application app) {
       Log.e("BleLockProxy","初始化蓝牙");
        NSClient.init(app);
        SharePrefsUtil.init(app, app.getPackageName() + "_preference", Context.MODE_APPEND);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
