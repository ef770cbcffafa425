package com.baidu.liantian.oaid;

import android.content.Context;

/**
 * 厂商Openid获取接口
 */
public interface OaidProvider {
    /**
     * Starts reading the OAID; the callback may be null.
     */
    void init(Context context, OaidCallback callback);

    /**
     * The OAID read so far, or null.
     */
    String getOaid();
}
