/*
 * Reads the OAID synchronously by reflection. init loads a system class by name, builds it with
 * its no-argument constructor, calls getOAID(Context) and reports the result to the callback
 * before returning, so getOaid has the value once init ends.
 */
package com.baidu.liantian.xiaomi;

import android.content.Context;

import com.baidu.liantian.oaid.OaidCallback;
import com.baidu.liantian.oaid.OaidProvider;

/**
 * 小米: 反射调用系统类IdProviderImpl的getOAID
 */
public class XiaomiOaidProvider implements OaidProvider {
    private String oaid;

    @Override
    public void init(Context context, OaidCallback callback) {
        try {
            Class<?> clazz = Class.forName("com.android.id.impl.IdProviderImpl");
            Object impl = clazz.newInstance();
            oaid = (String) clazz.getMethod("getOAID", Context.class).invoke(impl, context);
        } catch (Throwable e) {
            // The class exists only on Xiaomi's system image; without it the OAID stays null.
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onOaid(oaid);
        }
    }

    @Override
    public String getOaid() {
        return oaid;
    }
}
