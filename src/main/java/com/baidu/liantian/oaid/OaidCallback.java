package com.baidu.liantian.oaid;

/**
 * Openid获取结果回调
 */
public interface OaidCallback {
    /**
     * Called once the provider has the OAID; null where the vendor service gives none.
     */
    void onOaid(String oaid);
}
