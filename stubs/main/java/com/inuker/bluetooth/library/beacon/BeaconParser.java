/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library.beacon;

public class BeaconParser {
    private final byte[] bytes;
    private int position;

    public BeaconParser(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The next byte, 0 to 255.
     */
    public int readByte() {
        return bytes[position++] & 0xff;
    }
}
