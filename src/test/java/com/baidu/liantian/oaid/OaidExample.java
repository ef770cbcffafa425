/*
 * Sets Build.MANUFACTURER from -Dmaker, installs vendor services that answer with -Doaid, and
 * calls init. It then drains the main looper so a bound service can answer before getOaid is
 * printed, so any callback line is printed before the getOaid line.
 */
package com.baidu.liantian.oaid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reads the OAID as on a phone of the given maker, e.g.
 * mvn -q test -Dtest=OaidExample -Dmaker=Xiaomi -Doaid=abc123
 */
@RunWith(RobolectricTestRunner.class)
public class OaidExample {
    @Test
    public void readOaid() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", System.getProperty("maker"));
        VendorOaidServices.install(System.getProperty("oaid"));

        OaidManager manager = OaidManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), new OaidCallback() {
            @Override
            public void onOaid(String oaid) {
                System.out.println("callback: " + oaid);
            }
        });
        shadowOf(Looper.getMainLooper()).idle(); // Huawei's answer comes through the main looper
        System.out.println("getOaid: " + manager.getOaid());
    }
}
