/*
 * Singleton that starts a BLE connection through NSClient's client and reports the outcome to a
 * listener. Connect code 0 passes the GATT profile to onConnectSuccess, and any other code reports
 * ERRO_CONNECT_FAIL. Each connectDevice call overwrites the shared context, MAC and listener and
 * builds fresh options. The response reads the listener field when it arrives, so it reaches
 * whichever listener was set last. residualTimes reads the remaining retries from the last built
 * options, or returns connectCount before any connect.
 */
package com.inuker.bluetooth.library.nations;

import android.content.Context;

import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.utils.BluetoothLog;

public class BleConnect {
    OnConnectListener listeren;
    private Context mContext;
    private String mac;
    private int connectCount = 3;
    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private volatile static BleConnect connect;
    BleConnectOptions options;

    public static BleConnect getInstance() {
        if (connect == null) {
            synchronized (BleConnect.class) {
                if (connect == null) {
                    connect = new BleConnect();
                }
            }
        }
        return connect;
    }

    public void connectDevice(Context context, String mac, OnConnectListener onConnectListener) {
        this.mContext = context;
        this.mac = mac;
        this.listeren = onConnectListener;
        connectDevice();
    }

    private void connectDevice() {
        // Retries the connect connectCount times (3 unless set), with a timeout of 6000 per
        // attempt. Service discovery gets the same timeout and no retry.
        options = new BleConnectOptions.Builder()
                .setConnectRetry(connectCount)
                .setConnectTimeout(6000)
                .setServiceDiscoverRetry(0)
                .setServiceDiscoverTimeout(6000)
                .build();
        NSClient.getBleClient().connect(mac, options, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile profile) {
                BluetoothLog.i(String.format("code%s  profile:\n%s", code, profile));
                if (code == 0) {
                    listeren.onConnectSuccess(profile);
                } else {
                    listeren.onConnectError(BleConnectWrapper.ERRO_CONNECT_FAIL);
                }
            }
        });
    }

    public interface OnConnectListener {
        void onConnectSuccess(BleGattProfile profile);

        void onConnectError(int errorType);
    }

    public int getConnectCount() {
        return connectCount;
    }

    /**
     * Takes effect only on the next connectDevice call, because the options are built there.
     */
    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    /**
     * 获取剩余重连次数
     */
    public int residualTimes() {
        if (options != null) {
            return options.getResidualTimes();
        }
        return getConnectCount();
    }
}
