/*
 * Drives lock commands end to end under Robolectric against a simulated lock installed beside a
 * shadow Bluetooth adapter. Commands enter as JSON options through UniHost.bleCommand or directly
 * through NSClient. Either way, the main looper is then idled and every result the command
 * produced is collected, including the progress reports that come before the final answer. Lock
 * MACs are cached in the app's preferences under the SHA-1 of sn + "_mac", which several tests
 * read or seed.
 */
package com.inuker.bluetooth.library.nations;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncryptUtils;
import com.nations.lock.LockDevice;
import com.nations.nslocksdk.BLECommandlAgorithm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.host.UniHost;

@RunWith(RobolectricTestRunner.class)
public class BleLockTest {
    private static final String SN = "NSL2024001";
    private static final String MAC = "C0:11:22:33:44:55";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private LockDevice lock;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // Bluetooth is on and location is granted by default, so each failure test changes just
        // one condition.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // The simulated lock's password is 123456, the authPwd every command sends unless an
        // option overrides it.
        lock = new LockDevice(SN, MAC, "123456").install();
        host = new UniHost();
    }

    /**
     * One bleCommand from JS; later keys of option override the defaults. Gives "status code msg".
     */
    private List<String> command(String option) throws Exception {
        // The list is cleared first so it holds only this command's results.
        host.results.clear();
        host.bleCommand("{deviceSn:'" + SN + "',pwdType:'PWD',authPwd:'123456'," + option + "}");
        UniHost.idle(40);
        List<String> out = new ArrayList<>();
        for (JSONObject result : host.results) {
            // fastjson's getIntValue gives 0 for a missing key, so "0 0" can also mean the result
            // had no code.
            out.add(result.getIntValue("status") + " " + result.getIntValue("code") + " " + result.getString("msg"));
        }
        return out;
    }

    private List<String> nsCommand(int op, Map<String, Object> map) {
        final List<String> out = new ArrayList<>();
        // Bypasses the JSON entry: the key is passed already hashed by PAPAM and the parameters as
        // a typed map, and a failure is recorded as "fail code".
        NSClient.getInstance().bleCommand(host.activity, SN, null, BLECommandlAgorithm.PAPAM("123456"), op, false, map, new NSClient.OnConnectCallBack() {
            @Override
            public void onSuccess(int code, String s, String mac) {
                out.add(code + " " + s);
            }

            @Override
            public void onFail(int code, String s, String mac) {
                out.add("fail " + code);
            }
        });
        UniHost.idle(40);
        return out;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preference", 0);
    }

    private static String macKey(String sn) {
        return EncryptUtils.encryptSHA1ToString(sn + "_mac");
    }

    @Test
    public void authOnlyCachesMacAndReportsAuth() throws Exception {
        // Auth alone reports twice, a 1101 step and then the final 0, and the success caches the
        // lock's MAC.
        assertEquals(asList("0 1101 鉴权成功", "0 0 鉴权成功"), command("op:0"));
        assertEquals(MAC, prefs().getString(macKey(SN), ""));
    }

    @Test
    public void openLock() throws Exception {
        assertEquals(singletonList("0 2 开锁成功"), command("op:1"));
    }

    @Test
    public void addUserAndRecordsThroughTypedMaps() {
        Map<String, Object> user = new HashMap<>();
        user.put("type", 1);
        user.put("starTime", "202601010800");
        user.put("endTime", "202612312000");
        user.put("week", "7f");
        // nsCommand records only code and message: progress codes 1100 and 1101, then 1 while the
        // lock waits for the user to act, then 0.
        assertEquals(asList("1100 ", "1101 鉴权成功", "1 请按照门锁提示操作", "0 添加成功"), nsCommand(2, user));
        Map<String, Object> records = new HashMap<>();
        records.put("logType", (byte) 1);
        records.put("currentPage", (byte) 2);
        // As with the add-user call, the lock's answer is expected third, after the two reports
        // that come before it.
        assertEquals("0 8e00010200", nsCommand(8, records).get(2));
    }

    @Test
    public void deleteUser() throws Exception {
        assertEquals(singletonList("0 0 8700"), command("op:9,data:'0001'"));
    }

    @Test
    public void readLockInfo() throws Exception {
        // Each pair is an op and the start of the hex reply expected after "0 0 "; every read must
        // give exactly one result.
        String[][] replies = {{"3", "8400"}, {"4", "830057"}, {"12", "9500"}, {"13", "9700"}, {"15", "9a00"}, {"20", "9f00"}, {"24", "9b00"}};
        for (String[] reply : replies) {
            List<String> got = command("op:" + reply[0]);
            assertEquals(1, got.size());
            assertTrue(got.get(0), got.get(0).startsWith("0 0 " + reply[1]));
        }
        // substring(4) drops "0 0 " and leaves only the hex reply for BleParamInfo.
        BleParamInfo info = new BleParamInfo(command("op:6").get(0).substring(4));
        assertEquals("voice=1 ~ language=1 ~ open_type=0 ~ anti_prying_warm=1 ~ dynamic_pwd=0 ~ open_direction=0 ~ ble=1 ~ net=0 ~ open_time=5", info.toString());
    }

    @Test
    public void changeLockSettings() throws Exception {
        assertEquals(singletonList("0 0 时间同步成功"), command("op:5"));
        // Time sync is checked on the lock's side: the lock must have stored 14 digits followed by
        // 01 to 07.
        assertTrue(lock.time, lock.time.matches("\\d{14}0[1-7]"));
        assertEquals(singletonList("0 0 参数设置成功"), command("op:7,data:'000200010101000003'"));
        // Reading the parameters back after op 7 returns the data just written at the end of the
        // reply.
        assertEquals(singletonList("0 0 89000009000200010101000003"), command("op:6"));
        String[] ops = {"14", "19", "22", "23", "25", "21"};
        for (String op : ops) {
            assertTrue(op, command("op:" + op + ",data:'01'").get(0).startsWith("0 0 "));
        }
    }

    @Test
    public void firmwareReplies() throws Exception {
        assertEquals(singletonList("0 0 8f00"), command("op:11"));
        assertEquals(singletonList("0 0 9000"), command("op:16,data:'0102'"));
        // Ops 17 and 18 answer with status 0 but a nonzero code that matches the start of their
        // reply.
        assertEquals(singletonList("0 41 4100"), command("op:17,data:'00ff'"));
        assertEquals(singletonList("0 42 4200"), command("op:18"));
    }

    @Test
    public void bleFirmwareVersion() throws Exception {
        assertEquals(singletonList("0 0 56312E302E33"), command("op:10"));
        lock.firmware = null;
        assertEquals(singletonList("1 -1 读取失败"), command("op:10"));
    }

    @Test
    public void keyTypesOpenTheSameLock() throws Exception {
        assertEquals(singletonList("0 2 开锁成功"), command("op:1,pwdType:'HASH',authPwd:'7c4a8d09ca3762af61e59520943dc26494f8941b'"));
        assertEquals(singletonList("0 2 开锁成功"), command("op:1,pwdType:'ACTIVEKEY',authPwd:'313233343536'"));
        assertEquals(singletonList("1 1008 无效密钥"), command("op:1,authPwd:''"));
    }

    @Test
    public void wrongKeyFailsAndClearsCachedMac() throws Exception {
        // The first command, sent with the right key, caches the MAC, so the failing command
        // starts from a cached MAC and must remove it.
        command("op:3");
        assertEquals(singletonList("1 1004 鉴权失败"), command("op:3,authPwd:'654321'"));
        assertEquals("", prefs().getString(macKey(SN), ""));
    }

    @Test
    public void bluetoothOffAsksToTurnOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(singletonList("1 1007 蓝牙未开启"), command("op:1"));
        // The adapter ends up enabled: besides reporting 1007, the command switched Bluetooth on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void locationPermissionIsAskedAndAnswered() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        // Nothing is reported while the permission request with code 1002 is pending.
        assertEquals(0, command("op:1").size());
        assertEquals(1002, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        // The refusal is reported with code -1, and a later grant lets the command go on to open
        // the lock.
        host.answerPermissions(false);
        host.answerPermissions(true);
        UniHost.idle(40);
        assertEquals(2, host.results.size());
        assertEquals(-1, host.results.get(0).getIntValue("code"));
        assertEquals("开锁成功", host.results.get(1).getString("msg"));
    }

    @Test
    public void absentLockAndUnansweringCachedMac() throws Exception {
        assertEquals(singletonList("1 1005 未搜索到设备"), command("op:1,deviceSn:'NSL2024999'"));
        prefs().edit().putString(macKey("NSL2024998"), "11:22:33:44:55:66").commit();
        // With a cached MAC, the absent lock fails with 1001 for a failed connection, instead of
        // 1005 for a device not found.
        assertEquals(singletonList("1 1001 蓝牙连接失败"), command("op:1,deviceSn:'NSL2024998'"));
    }

    @Test
    public void keptLinkServesTheNextCommandAndReportsItsDrop() throws Exception {
        command("op:3,isKeepConnect:true");
        // Later commands must succeed over the link kept by the first command, without the lock
        // accepting new GATT connections.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setGattConnectionInterceptor(null);
        assertEquals(singletonList("0 0 830057"), command("op:4,isKeepConnect:true"));
        assertEquals(asList("0 1101 鉴权成功", "0 0 鉴权成功"), command("op:0,isKeepConnect:true"));
        assertEquals(singletonList("0 2 开锁成功"), command("op:1,isKeepConnect:true"));
        lock.leave();
        UniHost.idle(1);
        // The drop follows the last command's result with status 1 and code 32, the same value as
        // BluetoothClient.STATUS_DISCONNECTED.
        assertEquals("1 32 连接已断开", host.results.get(1).getIntValue("status") + " " + host.results.get(1).getIntValue("code") + " " + host.results.get(1).getString("msg"));
    }

    @Test
    public void closeStopsScanAndLinkSilently() throws Exception {
        command("op:3,isKeepConnect:true");
        host.results.clear();
        host.call("close", null);
        // close ends the kept link without adding a result.
        assertFalse(lock.isConnected());
        host.bleCommand("{op:1,deviceSn:'NSL2024999',authPwd:'123456'}");
        // Closing again while the scan for an absent lock runs means the idle that follows yields
        // no result at all.
        host.call("close", null);
        UniHost.idle(40);
        assertEquals(0, host.results.size());
    }
}
