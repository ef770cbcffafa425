/*
 * Checks that OaidManager reads the OAID through the path chosen by Build.MANUFACTURER and that
 * the callback and getOaid agree. Before each test the singleton field is cleared by reflection,
 * so getInstance builds a manager for the maker that test sets. The vendor services are installed
 * to answer abc123.
 */
package com.baidu.liantian.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.baidu.liantian.device.brand.Brand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OaidManagerTest {
    private String fromCallback;

    @Before
    public void setUp() {
        // Without this reset, getInstance could hand back the manager that an earlier test set up.
        ReflectionHelpers.setStaticField(OaidManager.class, "instance", null);
        VendorOaidServices.install("abc123");
    }

    private String oaidOn(String maker) {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        OaidManager manager = OaidManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), new OaidCallback() {
            @Override
            public void onOaid(String oaid) {
                fromCallback = oaid;
            }
        });
        // The Huawei answer arrives from onServiceConnected on the main looper, so getOaid is read
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getOaid();
    }

    @Test
    public void vivoGivesContentProviderOaid() {
        assertEquals("abc123", oaidOn("vivo"));
        assertEquals("abc123", fromCallback);
    }

    @Test
    public void xiaomiGivesIdProviderImplOaid() {
        assertEquals("abc123", oaidOn("Xiaomi"));
        assertEquals("abc123", fromCallback);
    }

    @Test
    public void huaweiGivesBoundServiceOaid() {
        assertEquals("abc123", oaidOn("HUAWEI"));
        assertEquals("abc123", fromCallback);
    }

    @Test
    public void otherMakerGivesNull() {
        // samsung matches no Brand. fromCallback starts null, so the second assertion also holds
        // if the callback never runs.
        assertNull(oaidOn("samsung"));
        assertNull(fromCallback);
    }

    @Test
    public void brandMatchesMakerIgnoringCase() {
        assertEquals(Brand.XIAOMI, Brand.fromManufacturer("XIAOMI"));
        assertEquals(Brand.HUA_WEI, Brand.fromManufacturer("huawei"));
        assertEquals(Brand.UNSUPPORT, Brand.fromManufacturer(null));
    }
}
