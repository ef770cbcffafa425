/*
 * Exposes lock Bluetooth commands to a uni-app JS page. bleCommand reads an option object, checks
 * location permission and turns the supplied key into the form the lock client expects. It then
 * asks NSClient to run the command on the device named by its serial. Results go back through one
 * static JS callback that is kept alive so it can fire more than once; the latest bleCommand
 * replaces it and close clears it. The device MAC is cached in shared preferences under a SHA-1 of
 * the serial, stored when the client reports a found MAC and blanked on an auth failure.
 */
package com.inuker.bluetooth.library.nations;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.LogUtils;
import com.inuker.bluetooth.library.utils.SharePrefsUtil;
import com.nations.nslocksdk.BLECommandlAgorithm;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class BleAndroidModule extends UniModule {
    String TAG = "BleAndroidModule";
    /**
     * Static, so replies from any command go to the callback stored by the most recent bleCommand;
     * callBack sends nothing while it is null.
     */
    private static UniJSCallback onCallBack;
    /**
     * The option of the latest bleCommand that had to ask for location permission; it runs once
     * the permission is granted.
     */
    private static JSONObject pendingOption;
    /**
     * Reply status values: 0 for success and 1 for failure, sent next to a more specific code.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = 1;
    private static SharePrefsUtil sp = SharePrefsUtil.getInstance();

    /* 关闭ble连接 */
    @UniJSMethod(uiThread = true)
    public void close() {
        // Cleared before closing, so callBack drops any reply that arrives later and a pending
        // permission grant no longer re-runs the command.
        onCallBack = null;
        NSClient.getInstance().closeConnect();
    }

    // JS 调用的蓝牙指令方法
    @UniJSMethod(uiThread = true)
    public void bleCommand(JSONObject option, UniJSCallback callback) {
        onCallBack = callback;
        LogUtils.e(TAG, "调用android bleCommand");
        // 日志中不输出密钥
        JSONObject logOption = new JSONObject(new HashMap<String, Object>(option));
        logOption.remove("authPwd");
        LogUtils.e(logOption);
        // With fastjson's primitive getters a missing op reads as 0 and a missing isKeepConnect
        // reads as false.
        int op = option.getIntValue("op");
        String deviceSn = option.getString("deviceSn");
        String pwdType = option.getString("pwdType");
        String authPwd = option.getString("authPwd");
        boolean isKeepConnect = option.getBooleanValue("isKeepConnect");
        String data = option.getString("data");
        Map params = null;
        // Only a non-empty data string is forwarded, wrapped under the key "param"; otherwise
        // params stays null.
        if (!TextUtils.isEmpty(data)) {
            params = new HashMap<>();
            params.put("param", data);
        }
        LogUtils.e(isKeepConnect);
        // Below API 23 the command runs without a runtime permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionFINE_LOCATION = mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCOARSE_LOCATION = mUniSDKInstance.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero when
            // either one is denied. Example: fine 0 plus coarse -1 gives -1, and permission is
            // requested.
            if (permissionFINE_LOCATION + permissionCOARSE_LOCATION != 0) {//未授权
                // 申请授权
                pendingOption = option;
                // The cast requires the SDK context to be an Activity. Request code 1002 is the
                // one onRequestPermissionsResult checks for.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1002);
            } else {
                //已授权
                execute(op, deviceSn, pwdType, authPwd, isKeepConnect, params, callback);
            }
        } else {
            //已授权
            execute(op, deviceSn, pwdType, authPwd, isKeepConnect, params, callback);
        }

    }

    private void execute(int op, String deviceSn, String pwdType, String authPwd, boolean isKeepConnect, Map params, UniJSCallback callback) {
        String key = "";
        // A null or empty key fails at once with ERRO_NO_PWD_FAIL, before any Bluetooth work.
        if (TextUtils.isEmpty(authPwd)) {
            callBack(FAIL, BleConnectWrapper.ERRO_NO_PWD_FAIL, "无效密钥");
            return;
        }
        // PWD and a missing pwdType both pass the key through BLECommandlAgorithm.PAPAM, HASH uses
        // it as given and ACTIVEKEY hashes it with SHA-1. Any other non-empty type leaves key as
        // the empty string set above.
        if (!TextUtils.isEmpty(pwdType)) {
            if (pwdType.equals("PWD")) {
                authPwd = BLECommandlAgorithm.PAPAM(authPwd);
                key = authPwd;
            } else if (pwdType.equals("HASH")) {
                key = authPwd;
            } else if (pwdType.equals("ACTIVEKEY")) {
                authPwd = genHashFromActiveKey(authPwd);
                key = authPwd;
            }
        } else {
            authPwd = BLECommandlAgorithm.PAPAM(authPwd);
            key = authPwd;
        }
        // When Bluetooth is off the command fails straight away and is not re-run after the radio
        // is asked to turn on, so the JS side must call again.
        if (NSClient.getBleClient().isBluetoothOpened()) {
            connectDevice(deviceSn, key, op, isKeepConnect, params);
        } else {
            callBack(FAIL, BleConnectWrapper.ERRO_BLE_NO_OPEN_FAIL, "蓝牙未开启");
            // 请求打开蓝牙
            NSClient.getBleClient().openBluetooth();
        }
    }

    /* 链接蓝牙设备 */
    private void connectDevice(String deviceSn, String authPwd, int op, boolean isKeepConnect, Map params) {
        // The cache key is the SHA-1 hex of the serial plus "_mac"; for serial "A1" the string
        // "A1_mac" is hashed.
        String macKey = EncryptUtils.encryptSHA1ToString(deviceSn + "_mac");
        String mac = sp.getString(macKey);
        NSClient.getInstance().bleCommand(mUniSDKInstance.getContext(), deviceSn, mac, authPwd, op, isKeepConnect, params, new NSClient.OnConnectCallBack() {
            @Override
            public void onSuccess(int status, String msg, String mac) {
                if (status == BleConnectWrapper.SEARCH_MAC_SUCCESS) {// 1100 只保存mac 不回调
                    sp.putString(macKey, mac);// mac存起来下次直接使用
                    return;
                }
                // Whatever the comment says, AUTO_SUCCESS is forwarded only when op equals
                // NSClient.OP_POWER. Every other status except SEARCH_MAC_SUCCESS is forwarded.
                if (status == BleConnectWrapper.AUTO_SUCCESS && op != NSClient.OP_POWER) { // 1101 只在 op 为 0 时回调
                    return;
                }
                callBack(SUCCESS, status, msg);
            }

            @Override
            public void onFail(int code, String msg, String mac) {
                // Drops the link to the device whenever the failure reports a MAC, before the
                // error is sent to JS.
                if (!TextUtils.isEmpty(mac)) {
                    NSClient.getBleClient().disconnect(mac);
                }
                if (code == BleConnectWrapper.ERRO_AUTH_FAIL) { // 清除缓存中的mac
                    sp.putString(macKey, "");
                }
                callBack(FAIL, code, msg);
            }
        });
    }

    private void callBack(int status, int code, String message) {

        if (onCallBack != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonObject.put("code", code);
            jsonObject.put("msg", message);
            // Keeping the callback alive lets one JS callback receive several replies across
            // statuses and later commands.
            onCallBack.invokeAndKeepAlive(jsonObject);
            Log.e(TAG, code + message + status);
        }
    }

    //    由activeKey生成hash
    private String genHashFromActiveKey(String activeKey) {
        // Decodes the hex active key to bytes, hashes them with SHA-1 and hex-encodes the 20-byte
        // digest through BLECommandlAgorithm.byte2hex.
        byte[] keyBytes = BLECommandlAgorithm.hexStrToBytes(activeKey);
        MessageDigest messageDigest = null;
        byte[] digest_byte = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(keyBytes);
            digest_byte = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return BLECommandlAgorithm.byte2hex(digest_byte);
    }

    /**
     * 把字符串转为ASCII
     *
     * @param str
     * @return
     */
    public static String stringToAscii(String str) {
        // Appends each char's hex value without padding, so "A1" becomes "41" + "31" = "4131",
        // while a char below 0x10 such as '\n' adds the single digit "a". A null str throws
        // NullPointerException at toCharArray.
        StringBuffer sb = new StringBuffer();
        char[] chars = str.toCharArray(); //把字符串转换为字符数组
        for (int i = 0; i < chars.length; i++) {//输出结果
            sb.append(Integer.toHexString(chars[i]));
        }
        return sb.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            // Relies on results arriving in the order requested above. A grant runs the command
            // that asked, unless close() came first; any denial reports FAIL with code -1.
            if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && permissions[1].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (onCallBack != null) {
                    // Re-enters bleCommand with the saved option, which checks permission again
                    // before executing.
                    bleCommand(pendingOption, onCallBack);
                }
            } else {
                callBack(FAIL, -1, "请允许定位权限后再试");
            }
        }
    }

}
