/* Stand-in for BluetoothKit (not served by any registry here): called members only. */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE client over android.bluetooth: scans in rounds, connects with time-outs and retries, and
 * runs one GATT operation at a time per device. Callbacks arrive on the main looper.
 */
public class BluetoothClient {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 32;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> listeners = new HashMap<>();
    private SearchResponse searchResponse;
    private ScanCallback scanCallback;
    private Runnable roundEnd;

    public BluetoothClient(Context context) {
        this.context = context;
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOpened() {
        return adapter() != null && adapter().isEnabled();
    }

    public boolean openBluetooth() {
        return adapter() != null && adapter().enable();
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        searchResponse = response;
        response.onSearchStarted();
        scanRound(request.getDuration(), request.getTimes());
    }

    private void scanRound(final int duration, final int times) {
        final BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (searchResponse != null && scanCallback == this) {
                    searchResponse.onDeviceFounded(new SearchResult(result));
                }
            }
        };
        scanCallback = callback;
        roundEnd = () -> {
            scanner.stopScan(callback);
            if (times > 1) {
                scanRound(duration, times - 1);
            } else {
                SearchResponse response = searchResponse;
                searchResponse = null;
                scanCallback = null;
                response.onSearchStopped();
            }
        };
        handler.postDelayed(roundEnd, duration);
        scanner.startScan(callback);
    }

    /**
     * Ends a running scan with onSearchCanceled; onSearchStopped is not called.
     */
    public void stopSearch() {
        if (searchResponse == null) {
            return;
        }
        handler.removeCallbacks(roundEnd);
        adapter().getBluetoothLeScanner().stopScan(scanCallback);
        SearchResponse response = searchResponse;
        searchResponse = null;
        scanCallback = null;
        response.onSearchCanceled();
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void dispatchStatus(String mac, int status) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(list)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    /**
     * BluetoothProfile.STATE_DISCONNECTED (0), STATE_CONNECTING or STATE_CONNECTED.
     */
    public int getConnectStatus(String mac) {
        Connection connection = connections.get(mac);
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            connection = new Connection(mac);
            connections.put(mac, connection);
        }
        // Any link already open is dropped and a new GATT connection opened, unlike BluetoothKit,
        // which answers success at once for a device already connected with its services
        // discovered.
        connection.close();
        connection.options = options;
        connection.response = response;
        connection.attempt();
    }

    public void disconnect(String mac) {
        Connection connection = connections.get(mac);
        if (connection != null && connection.state != BluetoothProfile.STATE_DISCONNECTED) {
            connection.response = null;
            connection.close();
            dispatchStatus(mac, STATUS_DISCONNECTED);
        }
    }

    /**
     * Queues the operation on the device's connection; without one it fails at once.
     */
    private void run(String mac, Operation operation) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            operation.done(REQUEST_FAILED, null);
        } else {
            connection.enqueue(operation);
        }
    }

    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        run(mac, new Operation(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null || !gatt.setCharacteristicNotification(ch, true)) {
                    return false;
                }
                connections.get(mac).notifies.put(character, response);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            void done(int code, byte[] value) {
                response.onResponse(code);
            }
        });
    }

    public void write(String mac, UUID service, UUID character, final byte[] bytes, final BleWriteResponse response) {
        run(mac, new Operation(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                ch.setValue(bytes);
                return gatt.writeCharacteristic(ch);
            }

            @Override
            void done(int code, byte[] value) {
                response.onResponse(code);
            }
        });
    }

    public void read(String mac, UUID service, UUID character, final BleReadResponse response) {
        run(mac, new Operation(service, character) {
            @Override
            boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                return gatt.readCharacteristic(ch);
            }

            @Override
            void done(int code, byte[] value) {
                response.onResponse(code, value);
            }
        });
    }

    /**
     * One GATT request; it ends with the matching GATT callback, or at once when it can't start.
     */
    private abstract static class Operation {
        final UUID service;
        final UUID character;

        Operation(UUID service, UUID character) {
            this.service = service;
            this.character = character;
        }

        abstract boolean start(BluetoothGatt gatt, BluetoothGattCharacteristic ch);

        abstract void done(int code, byte[] value);
    }

    private class Connection extends BluetoothGattCallback {
        final String mac;
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        final LinkedList<Operation> operations = new LinkedList<>();
        Operation current;
        BluetoothGatt gatt;
        BleConnectOptions options;
        BleConnectResponse response;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int discoverAttempts;
        final Runnable connectTimeout = () -> failAttempt();
        final Runnable discoverTimeout = () -> discover();

        Connection(String mac) {
            this.mac = mac;
        }

        void attempt() {
            options.countAttempt();
            state = BluetoothProfile.STATE_CONNECTING;
            BluetoothDevice device = adapter().getRemoteDevice(mac);
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(connectTimeout, options.getConnectTimeout());
        }

        void failAttempt() {
            close();
            dispatchStatus(mac, STATUS_DISCONNECTED);
            if (response == null) {
                return;
            }
            if (options.getResidualTimes() <= options.getConnectRetry()) {
                attempt();
            } else {
                BleConnectResponse failed = response;
                response = null;
                failed.onResponse(REQUEST_FAILED, null);
            }
        }

        void discover() {
            if (discoverAttempts++ > options.getServiceDiscoverRetry()) {
                failAttempt();
                return;
            }
            handler.postDelayed(discoverTimeout, options.getServiceDiscoverTimeout());
            gatt.discoverServices();
        }

        void close() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(discoverTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            state = BluetoothProfile.STATE_DISCONNECTED;
            notifies.clear();
            operations.clear();
            current = null;
        }

        void enqueue(Operation operation) {
            operations.add(operation);
            next();
        }

        void next() {
            if (current == null && !operations.isEmpty()) {
                current = operations.poll();
                BluetoothGattService service = gatt == null ? null : gatt.getService(current.service);
                BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(current.character);
                if (ch == null || !current.start(gatt, ch)) {
                    complete(REQUEST_FAILED, null);
                }
            }
        }

        void complete(int code, byte[] value) {
            Operation operation = current;
            current = null;
            if (operation != null) {
                operation.done(code, value);
            }
            next();
        }

        /**
         * GATT callbacks come from the Bluetooth stack; they are handed to the main looper, and
         * those of a closed connection are dropped.
         */
        private void post(final BluetoothGatt from, final Runnable runnable) {
            handler.post(() -> {
                if (from == gatt) {
                    runnable.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, final int newState) {
            post(from, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_CONNECTING) {
                    handler.removeCallbacks(connectTimeout);
                    state = BluetoothProfile.STATE_CONNECTED;
                    dispatchStatus(mac, STATUS_CONNECTED);
                    discoverAttempts = 0;
                    discover();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    failAttempt();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, final int status) {
            post(from, () -> {
                handler.removeCallbacks(discoverTimeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    discover();
                } else if (response != null) {
                    BleConnectResponse connected = response;
                    response = null;
                    connected.onResponse(REQUEST_SUCCESS, new BleGattProfile(gatt.getServices()));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, final int status) {
            post(from, () -> complete(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic ch, final int status) {
            post(from, () -> complete(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, null));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt from, BluetoothGattCharacteristic ch, final int status) {
            final byte[] value = ch.getValue();
            post(from, () -> complete(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, final BluetoothGattCharacteristic ch, final byte[] value) {
            post(from, () -> {
                BleNotifyResponse response = notifies.get(ch.getUuid());
                if (response != null) {
                    response.onNotify(ch.getService().getUuid(), ch.getUuid(), value);
                }
            });
        }
    }
}
