/*
 * Checks the frame codec round trip and two parsing helpers. Packets from command are stripped of
 * their 2-byte headers and rejoined, and parseResult must return the plain body only with the same
 * key and an unaltered frame.
 */
package com.nations.nslocksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inuker.bluetooth.library.nations.BleAndroidModule;
import com.inuker.bluetooth.library.nations.BleParamInfo;

import org.junit.Test;

import java.util.List;

public class ProtocolTest {
    private static final String KEY = "00112233445566778899aabbccddeeff";

    @Test
    public void commandReadsBackOnlyWithItsKeyAndUnchanged() {
        // The 3 plain bytes encrypt to 16, so the frame is 6 + 16 + 2 = 24 bytes and needs two
        // packets.
        List<String> packets = BLECommandlAgorithm.command(0, new byte[]{0x02}, "0102", KEY);
        assertTrue(packets.size() > 1);
        StringBuilder frame = new StringBuilder();
        for (int i = 0; i < packets.size(); i++) {
            assertTrue(packets.get(i).length() <= 40);
            assertEquals(i < packets.size() - 1 ? "81" : "01", packets.get(i).substring(0, 2));
            frame.append(packets.get(i).substring(4));
        }
        // Upper-casing shows that parseResult reads hex in either case.
        assertEquals("020102", BLECommandlAgorithm.parseResult(frame.toString().toUpperCase(), KEY));
        assertNull(BLECommandlAgorithm.parseResult(frame.toString(), "ffeeddccbbaa99887766554433221100"));
        // This changes the type byte, which leaves the length valid but breaks the CRC.
        assertNull(BLECommandlAgorithm.parseResult(frame.toString().replace("a55a00", "a55a02"), KEY));
    }

    @Test
    public void paramReplyGivesFieldsAndOpenBits() {
        BleParamInfo info = new BleParamInfo("8900000901020301000100010a");
        assertEquals(1, info.getVoice());
        assertEquals(2, info.getLanguage());
        assertEquals(1, info.getOpen_type());
        assertEquals(2, info.getNormally_open());
        assertEquals(10, info.getOpen_time());
    }

    @Test
    public void textToAsciiHex() {
        assertEquals("4142", BleAndroidModule.stringToAscii("AB"));
    }
}
