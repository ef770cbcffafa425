/* Stand-in for the BLE lock (a device), driven through Robolectric's Bluetooth shadows; test side only. */
package com.nations.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.nations.nslocksdk.BLECommandlAgorithm;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Advertises its SN as its name, serves FEE7 (FEC1 write, FEC2 notify) and 180A/2A26 (firmware
 * revision), checks the auth proof against its own key and answers each command through the
 * same framing as the app.
 */
public class LockDevice {
    public static final UUID SERVICE = uuid("FEE7");
    public static final UUID WRITE = uuid("FEC1");
    public static final UUID NOTIFY = uuid("FEC2");
    private static final UUID CLIENT_CONFIG = uuid("2902");
    /**
     * Set ops keep their parameter; the paired get op answers it.
     */
    private static final Map<Integer, Integer> GET_OF_SET = new HashMap<>();

    static {
        GET_OF_SET.put(0x09, 0x08);
        GET_OF_SET.put(0x1F, 0x1E);
        GET_OF_SET.put(0x1B, 0x05);
    }

    public final String mac;
    private final String sn;
    private final String hash1;
    /**
     * Served at 180A/2A26; null leaves the Device Information service out.
     */
    public String firmware = "V1.0.3";
    public int battery = 87;
    public String time;
    private final Map<Integer, String> held = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder frame = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private String sessionKey;

    /**
     * @param password the lock's key is PAPAM(password)
     */
    public LockDevice(String sn, String mac, String password) {
        this.sn = sn;
        this.mac = mac;
        this.hash1 = BLECommandlAgorithm.PAPAM(password);
        held.put(0x08, "010100010000010005");
    }

    private static UUID uuid(String part) {
        return UUID.fromString("0000" + part + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Puts the lock in range: it advertises and accepts connections.
     */
    public LockDevice install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        byte[] name = sn.getBytes(StandardCharsets.UTF_8);
        byte[] advertising = new byte[name.length + 2];
        advertising[0] = (byte) (name.length + 1);
        advertising[1] = 0x09;
        System.arraycopy(name, 0, advertising, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertising), -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * Goes out of range: drops the link and answers no connection any more.
     */
    public void leave() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(null);
    }

    private void accept(final BluetoothGatt newGatt) {
        BluetoothGattService lock = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        lock.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyCharacter = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacter.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        lock.addCharacteristic(notifyCharacter);
        shadowOf(newGatt).addDiscoverableService(lock);
        if (firmware != null) {
            BluetoothGattService info = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(uuid("2A26"), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(firmware.getBytes(StandardCharsets.UTF_8));
            info.addCharacteristic(revision);
            shadowOf(newGatt).addDiscoverableService(info);
        }
        shadowOf(newGatt).allowCharacteristicNotification(notifyCharacter);
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                    sessionKey = null;
                }
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                appCallback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                appCallback.onCharacteristicRead(g, ch, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                appCallback.onCharacteristicWrite(g, ch, status);
                receive(ch.getValue());
            }
        });
        handler.post(() -> {
            gatt = newGatt;
            app = appCallback;
            notify = notifyCharacter;
            frame.setLength(0);
            shadowOf(newGatt).notifyConnection(mac);
        });
    }

    /**
     * Joins the packets of a frame; the last one (first byte 0x01) completes it.
     */
    private void receive(byte[] packet) {
        frame.append(BLECommandlAgorithm.byte2hex(packet).substring(4));
        if ((packet[0] & 0x80) != 0) {
            return;
        }
        String frameHex = frame.toString();
        frame.setLength(0);
        String body = BLECommandlAgorithm.parseResult(frameHex, sessionKey);
        if (body == null) {
            return;
        }
        int op = Integer.parseInt(body.substring(0, 2), 16);
        if (op == 0x00) {
            auth(frameHex, body);
        } else {
            answer(op, body.substring(2));
        }
    }

    /**
     * The request is right when the app's proof equals the one this lock makes from its own key.
     */
    private void auth(String frameHex, String body) {
        String random = body.substring(4, 20);
        byte[] op = BLECommandlAgorithm.hexStrToBytes(body.substring(0, 4));
        int type = Integer.parseInt(frameHex.substring(4, 6), 16);
        boolean right = String.join("", packetsWithoutHeaders(BLECommandlAgorithm.auto(hash1, type, op, random))).equals(frameHex);
        String dynamic = BLECommandlAgorithm.randomNumHex();
        sessionKey = right ? BLECommandlAgorithm.sessionKey(hash1, random, dynamic) : null;
        send(BLECommandlAgorithm.command(type, new byte[]{(byte) 0x80, (byte) (right ? 0 : 1)}, dynamic, null));
    }

    private void answer(int op, String params) {
        int reply = op == 0x12 ? 0x8E : op == 0xC1 ? 0x41 : op == 0xC2 ? 0x42 : op | 0x80;
        int status = op == 0x02 ? 0x02 : 0x00;
        String data = "";
        if (GET_OF_SET.containsKey(op)) {
            String value = held.getOrDefault(GET_OF_SET.get(op), "");
            data = String.format("%04x", value.length() / 2) + value;
        } else if (GET_OF_SET.containsValue(op)) {
            held.put(op, params);
        } else if (op == 0x03) {
            data = String.format("%02x", battery);
        } else if (op == 0x04) {
            data = BLECommandlAgorithm.byte2hex(firmware.getBytes(StandardCharsets.UTF_8));
        } else if (op == 0x0B) {
            time = params;
        } else if (op == 0x12) {
            data = params + "00";
        }
        send(BLECommandlAgorithm.command(0, new byte[]{(byte) reply, (byte) status}, data, sessionKey));
        if (op == 0x01) {
            // The user was entered on the lock: progress notice 40 with result 00.
            send(BLECommandlAgorithm.command(0, new byte[]{0x40, 0x00, (byte) Integer.parseInt(params.substring(0, 2), 16), 0x00}, null, sessionKey));
        }
    }

    private static String[] packetsWithoutHeaders(List<String> packets) {
        String[] payloads = new String[packets.size()];
        for (int i = 0; i < payloads.length; i++) {
            payloads[i] = packets.get(i).substring(4);
        }
        return payloads;
    }

    /**
     * Notifies the packets one by one on the main looper, as the device would.
     */
    private void send(List<String> packets) {
        final BluetoothGatt link = gatt;
        for (final String packet : packets) {
            handler.post(() -> {
                if (gatt == link && link != null) {
                    byte[] value = BLECommandlAgorithm.hexStrToBytes(packet);
                    notify.setValue(value);
                    app.onCharacteristicChanged(link, notify, value);
                }
            });
        }
    }
}
