/*
 * Maps a maker string to the vendor whose OAID reading path applies: each constant holds a maker
 * name compared ignoring case, and UNSUPPORT holds null, so it can only be returned as the
 * fall-back.
 */
package com.baidu.liantian.device.brand;

/**
 * 支持Openid的手机厂商
 */
public enum Brand {
    VIVO("vivo"),
    XIAOMI("Xiaomi"),
    HUA_WEI("HUAWEI"),
    UNSUPPORT(null);

    private final String manufacturer;

    Brand(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * Matches Build.MANUFACTURER ignoring case; null or any other maker gives UNSUPPORT.
     */
    public static Brand fromManufacturer(String manufacturer) {
        for (Brand brand : values()) {
            if (brand.manufacturer != null && brand.manufacturer.equalsIgnoreCase(manufacturer)) {
                return brand;
            }
        }
        return UNSUPPORT;
    }
}
