/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library.connect.listener;

/**
 * Connection events of one MAC: 16 when connected, 32 when disconnected or an attempt failed.
 */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
