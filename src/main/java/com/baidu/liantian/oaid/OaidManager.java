/*
 * Picks one OaidProvider from the device maker in Build.MANUFACTURER, initialises it once and then
 * forwards getOaid to it. A lazily created singleton holds the chosen provider, so init has to run
 * before getOaid can return anything. Until then, or when the maker has no provider, getOaid
 * returns null. Any Throwable from the brand lookup, from the provider's init or from its getOaid
 * is printed and swallowed rather than thrown to the caller.
 */
package com.baidu.liantian.oaid;

import android.content.Context;
import android.os.Build;

import com.baidu.liantian.huawei.HuaweiOaidProvider;
import com.baidu.liantian.vivo.VivoOaidProvider;
import com.baidu.liantian.xiaomi.XiaomiOaidProvider;
import com.baidu.liantian.device.brand.Brand;

/**
 * Openid获取的管理类
 */
public class OaidManager implements OaidProvider {
    private static OaidManager instance;
    private OaidProvider provider = null;
    private boolean initialized = false;

    public static OaidManager getInstance() {
        if (instance == null) {
            synchronized (OaidManager.class) {
                if (instance == null) {
                    instance = new OaidManager();
                }
            }
        }
        return instance;
    }

    private OaidManager() {
    }

    @Override
    public final void init(Context context, OaidCallback callback) { // 按厂商选择实现, 只初始化一次
        try {
            if (initialized) {
                return;
            }
            // The flag is set before a provider is chosen, so a failure during selection or
            // provider init still counts as the one attempt. Later calls return at once, and the
            // callback they pass is never handed on.
            initialized = true;
            Brand brand = Brand.fromManufacturer(Build.MANUFACTURER);
            switch (brand) {
                case VIVO:
                    provider = new VivoOaidProvider();
                    break;
                case XIAOMI:
                    provider = new XiaomiOaidProvider();
                    break;
                case HUA_WEI:
                    provider = new HuaweiOaidProvider();
                    break;
                case UNSUPPORT:
                    provider = null;
                    break;
                default:
                    break;
            }
            if (provider != null) {
                provider.init(context, callback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getOaid() {
        if (provider == null) {
            return null;
        }
        try {
            return provider.getOaid();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
