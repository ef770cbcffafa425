/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library.search;

import android.bluetooth.le.ScanResult;

public class SearchResult {
    private final ScanResult result;

    public SearchResult(ScanResult result) {
        this.result = result;
    }

    public String getAddress() {
        return result.getDevice().getAddress();
    }

    /**
     * The SN that the lock advertises as its name.
     */
    public String getDeviceSn() {
        return result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
    }
}
