/*
 * Drives one BLE connection to a lock. bleCommand stores the address and hash1, and connect opens
 * GATT and subscribes to the lock's notify characteristic; only a successful subscription is
 * reported to OnConnect as connected. onWrite builds command packets and sends them on the write
 * characteristic. The lock's reply comes back through mNotifyRsp, which joins fragments, decodes
 * them and maps them to OnBleCommandListeren calls. An auth write must succeed first, because it
 * derives the sessionKey that later commands and their replies depend on.
 */
package com.inuker.bluetooth.library.nations;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleReadResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.utils.BluetoothLog;
import com.inuker.bluetooth.library.utils.ByteUtils;
import com.nations.nslocksdk.BLECommandlAgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleConnectWrapper {

    public static final int SUCCESS = 0;
    public static final int FAIL = -1;

    /**
     * Error codes handed to OnConnect or OnBleCommandListeren. In this class ERRO_NOTIFY_FAIL and
     * ERRO_WRITE_FAIL go to OnConnect, while ERRO_AUTH_FAIL and ERRO_TIME_OUT_FAIL go to the
     * command listener.
     */
    public static final int ERRO_CONNECT_FAIL = 1001;
    public static final int ERRO_NOTIFY_FAIL = 1002;
    public static final int ERRO_WRITE_FAIL = 1003;
    public static final int ERRO_AUTH_FAIL = 1004;//鉴权失败
    public static final int ERRO_SEARCH_FAIL = 1005;
    public static final int ERRO_TIME_OUT_FAIL = 1006;
    public static final int ERRO_BLE_NO_OPEN_FAIL = 1007;
    public static final int ERRO_NO_PWD_FAIL = 1008;


    public static final int AUTO_SUCCESS = 1101;
    public static final int SEARCH_MAC_SUCCESS = 1100;

    //操作错误码
    public static final int OP_OPEN_FAIL = 2001;//开锁失败
    public static final int OP_USER_FULL_FAIL = 2002;//用户已满
    public static final int OP_USER_STORAGE_FULL_FAIL = 2003;//存储已满
    public static final int OP_USER_NO_POWER_FAIL = 2004;//没有权限
    public static final int OP_USER_DATA_FAIL = 2005;//用户有效期与用户类型不匹配


    /**
     * Keys of the map given to onWrite: the parameter string, the Integer command type and the op
     * byte array.
     */
    public static final String DEVICE_COMMAND_PAPAM = "device_command_papam";
    public static final String DEVICE_COMMAND_TYPE = "device_command_type";
    public static final String DEVICE_COMMAND_OP = "device_command_op";

    private String TAG = BleConnectWrapper.class.getSimpleName();

    private Context context;
    private int type;
    private String papam;
    private String mac;
    /**
     * Derived from a successful auth reply and used both to build later commands and to decode
     * their replies; it stays null until then.
     */
    private String sessionKey;
    /**
     * hash1 comes from bleCommand. randomHex is regenerated by every onCommand, and the value sent
     * with the auth command must still be current when its reply arrives.
     */
    private String hash1,randomHex;
    BleGattProfile mBleGattProfile;
    /**
     * mWaRService holds the lock's write and notify characteristics, set up on connect; mRService
     * is rebuilt for each onRead.
     */
    BleService mWaRService,mRService;
    private boolean isConnect = false;
    /**
     * Command bytes of the last onWrite; the first byte decides whether a reply is parsed as an
     * auth reply.
     */
    private byte[] op;
    /**
     * Fragment strings of the reply being assembled. Cleared at the start of every read or write
     * and after each complete or rejected reply.
     */
    private ArrayList<String> result = new ArrayList<>();

    /**
     * Receives reply packets from the lock, joins fragments and dispatches results; onResponse
     * also reports whether enabling notifications worked.
     */
    private final BleNotifyResponse mNotifyRsp = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {
            // Only packets from the notify characteristic of the lock service found on connect are
            // handled; everything else is ignored.
            if (service.equals(mWaRService.getService()) && character.equals(mWaRService.getRead())) {
                // A null packet, or one shorter than two bytes, discards the whole partial reply.
                if (value == null || value.length < 2) {
                    result.clear();
                    return;
                }
                String valueStr = ByteUtils.byteToString(value);
                // The high bit of the first byte marks that more fragments follow. For example, a
                // first byte of 0x81 gives 0x80, so the string is buffered, while 0x01 gives 0 and
                // ends the reply.
                boolean moreFragments = (value[0] & 0x80) != 0;
                if (moreFragments) {
                    result.add(valueStr);
                } else {
                    result.add(valueStr);
                    String resultStr = "";
                    // The first four characters of each fragment are dropped, so the fragment
                    // payloads are concatenated in arrival order.
                    for (String str : result) {
                        resultStr += str.substring(4, str.length());
                    }
                    // Without a pending command there is nothing to match the reply to, so it is
                    // dropped.
                    if (op == null || op.length == 0) {
                        result.clear();
                        return;
                    }
                    if (op[0] == OPs.CMD_AUTH) {
                        // An auth reply needs at least 16 joined characters for its status and 20
                        // in the last fragment for the 16-character dynamic value.
                        if (resultStr.length() < 16 || valueStr.length() < 20) {
                            result.clear();
                            return;
                        }
                        String code = resultStr.substring(12, 14);
                        // Inside this branch, result is the status string and hides the fragment
                        // buffer. The buffer must be reached as BleConnectWrapper.this.result.
                        String result = resultStr.substring(14, 16);
                        Log.e("------------", resultStr);
                        // Characters 14 to 16 of the joined reply hold the auth status; only 00 is
                        // accepted, and any other value reports ERRO_AUTH_FAIL.
                        if (result.equals("00")) {
                            if (!TextUtils.isEmpty(hash1) && !TextUtils.isEmpty(randomHex)) {
                                // The dynamic value is the 16 characters just before the last four
                                // of the final fragment; for a 40-character fragment that is
                                // substring(20, 36).
                                String dynamic = valueStr.substring(valueStr.length() - 16 - 4, valueStr.length() - 4);
                                // The key needs hash1 from bleCommand and the randomHex generated
                                // for this auth command. If either is empty, no key is derived and
                                // auth fails.
                                sessionKey = BLECommandlAgorithm.sessionKey(hash1, randomHex, dynamic);
                                commandListeren.onSuccess(SUCCESS,"鉴权成功");
                            }else {
                                commandListeren.onErrorCode(ERRO_AUTH_FAIL,"私钥已过期");
                            }

                        } else {
                            commandListeren.onErrorCode(ERRO_AUTH_FAIL,"鉴权失败");
                        }
                    } else {
                        // Non-auth replies are decoded with the current sessionKey. The first two
                        // characters of the result are the reply op and the next two its status
                        // code.
                        String parseResult = BLECommandlAgorithm.parseResult(resultStr, sessionKey);
                        // An undecodable or too-short result is dropped without any callback.
                        if (parseResult == null || parseResult.length() < 4) {
                            result.clear();
                            return;
                        }
                        String resultOP = parseResult.substring(0, 2);
                        String resultCode = parseResult.substring(2, 4);
                        BluetoothLog.i(String.format("resultStr = %s",resultStr));
                        BluetoothLog.i(String.format("parseResult = %s",parseResult));
                        BluetoothLog.i(String.format("resultOP = %s",resultOP));
                        BluetoothLog.i(String.format("resultCode = %s",resultCode));
                        // For reply op 81, only status codes 00 to 03 produce a callback; other
                        // codes are silent.
                        if (resultOP.equals("81")) {
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(1,"请按照门锁提示操作");
                            } else if (resultCode.equals("01")) {
                                commandListeren.onErrorCode(OP_USER_NO_POWER_FAIL,"没有权限");
                            } else if (resultCode.equals("02")) {
                                commandListeren.onErrorCode(OP_USER_DATA_FAIL,"有效期与用户类型不匹配");
                            } else if (resultCode.equals("03")) {
                                commandListeren.onErrorCode(OP_USER_FULL_FAIL,"用户已满！");
                            }
                        } else if (resultOP.equals("40")) {
                            // Reply op 40 carries a progress status at characters 6 to 8. Every
                            // value, including timeout and storage full, goes through onSuccess,
                            // so callers must check the code. Inside this branch the local result
                            // hides the fragment buffer.
                            if (parseResult.length() < 8) {
                                BleConnectWrapper.this.result.clear();
                                return;
                            }
                            String result = parseResult.substring(6, 8);
                            if (result.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,"添加成功");
                            } else if (result.equals("01")) {
                                commandListeren.onSuccess(ERRO_TIME_OUT_FAIL,"超时操作");
                            } else if (result.equals("02")) {
                                commandListeren.onSuccess(2,"请重新输入密码\n重复录入");
                            } else if (result.equals("03")) {
                                commandListeren.onSuccess(OP_USER_STORAGE_FULL_FAIL,"存储已满");
                            }else if (result.equals("10")) {
                                commandListeren.onSuccess(10,"请再次输入密码");
                            }else if (result.equals("11")) {
                                commandListeren.onSuccess(11,"请重新输入密码\n输入错误");
                            }
                           else if (result.equals("20")) {
                                commandListeren.onSuccess(20,"提示离开手指");
                            }
                            else if (result.equals("21")) {
                                commandListeren.onSuccess(21,"等待第一次按手指");
                            }
                            else if (result.equals("22")) {
                                commandListeren.onSuccess(22,"等待第二次按手指");
                            }
                            else if (result.equals("23")) {
                                commandListeren.onSuccess(23,"等待第三次按手指");
                            }
                        }else if (resultOP.equals("41")) {
                            // Reply ops 41 and 42 hand the whole decoded string to the caller,
                            // with the op number as the code.
                            commandListeren.onSuccess(41,parseResult);
                        }
                        else if (resultOP.equals("42")) {
                            commandListeren.onSuccess(42,parseResult);
                        }
                        else if (resultOP.equals("82")) {
                            // Reply op 82: 00 reports the lock closed, 02 unlocked and 01 an
                            // unlock failure.
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,"已关锁");
                            } else if (resultCode.equals("02")) {
                                commandListeren.onSuccess(2,"开锁成功");
                            } else if (resultCode.equals("01")) {
                                commandListeren.onErrorCode(OP_OPEN_FAIL,"开锁失败");
                            }
                        }
                        else if (resultOP.equals("8b")) {
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,"时间同步成功");
                            } else if (resultCode.equals("01")) {
                                commandListeren.onSuccess(FAIL,"时间同步失败");
                            }
                        }
                        else if (resultOP.equals("88")) {
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,"参数设置成功");
                            } else if (resultCode.equals("01")) {
                                commandListeren.onSuccess(FAIL,"参数设置失败");
                            }
                        }
                        else if (resultOP.equals("90")) {
                            // Reply op 90 returns the decoded string on 00 and maps codes 01 to 08
                            // to numbered errors.
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,parseResult);
                            } else if (resultCode.equals("01")) {
                                commandListeren.onErrorCode(1,"鉴别码错误");
                            } else if (resultCode.equals("02")) {
                                commandListeren.onErrorCode(2,"指令包字段内参数错误");
                            }else if (resultCode.equals("03")) {
                                commandListeren.onErrorCode(3,"验证失败");
                            }else if (resultCode.equals("04")) {
                                commandListeren.onErrorCode(4,"锁型号不一致");
                            }else if (resultCode.equals("05")) {
                                commandListeren.onErrorCode(5,"硬件版本不一致");
                            }else if (resultCode.equals("06")) {
                                commandListeren.onErrorCode(6,"固件版本不一致");
                            }else if (resultCode.equals("07")) {
                                commandListeren.onErrorCode(7,"客户代码不一致");
                            }else if (resultCode.equals("08")) {
                                commandListeren.onErrorCode(8,"升级文件已下载");
                            }
                        }

                        else if (resultOP.equals("95")) {
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,parseResult);
                            } else if (resultCode.equals("01")) {
                                commandListeren.onErrorCode(FAIL,"无联网模块");
                            } else if (resultCode.equals("02")) {
                                commandListeren.onErrorCode(2,"网络模块异常");
                            }else if (resultCode.equals("03")) {
                                commandListeren.onErrorCode(3,"锁端网络已关闭");
                            }else if (resultCode.equals("04")) {
                                commandListeren.onErrorCode(4,"获取网络状态失败");
                            }
                        }
                        else if (resultOP.equals("97")||resultOP.equals("9a")||resultOP.equals("99")) {
                            commandListeren.onSuccess(SUCCESS,parseResult);
                        }
                        else if (resultOP.equals("8d")) {
                            if (resultCode.equals("00")) {
                                commandListeren.onSuccess(SUCCESS,parseResult);
                            } else if (resultCode.equals("01")) {
                                commandListeren.onErrorCode(1,"配置失败");
                            } else if (resultCode.equals("02")) {
                                commandListeren.onErrorCode(2,"正在配置");
                            }else if (resultCode.equals("03")) {
                                commandListeren.onErrorCode(3,"数据格式错误");
                            }
                        }
                        else if (resultCode.equals("00")||resultCode.equals("02")) {
                            commandListeren.onSuccess(SUCCESS,parseResult);
                        }
                        else if (resultCode.equals("01")) {
                            commandListeren.onErrorCode(FAIL,"门锁返回失败");
                        }
                    }
                    // Resets the buffer so the next reply starts fresh; here result again names
                    // the field.
                    result.clear();
                }
            }
        }

        @Override
        public void onResponse(int code) {
            // Connection success is reported only once notifications are enabled, since replies
            // cannot arrive before then.
            if (code == 0) {
                onConnect.onConnectSuccess();
                BluetoothLog.i(String.format("NotifyRsp = %s", "success"));
            } else {
                onConnect.onConnectError(ERRO_NOTIFY_FAIL);
                BluetoothLog.i(String.format("NotifyRsp = %s", "failed"));
            }
        }
    };
    /**
     * A successful write is only logged; its result arrives later through mNotifyRsp. A failed
     * write is reported to OnConnect, not to the command listener.
     */
    private final BleWriteResponse mWriteRsp = new BleWriteResponse() {
        @Override
        public void onResponse(int code) {
            if (code == 0) {
                BluetoothLog.i(String.format("mWriteRsp = %s", "success"));
            } else {
                onConnect.onConnectError(ERRO_WRITE_FAIL);
                BluetoothLog.i(String.format("mWriteRsp = %s", "failed"));
            }
        }
    };

    /**
     * A read with code 0 is passed on as SUCCESS with its data; any other code as an error.
     */
    private final BleReadResponse mReadRsp = new BleReadResponse() {
        @Override
        public void onResponse(int code, byte[] data) {
            if (code == 0) {
                // Reads bypass the fragment buffer and the op parsing entirely.
                String valueStr = ByteUtils.byteToString(data);
                commandListeren.onSuccess(SUCCESS,valueStr);
            } else {
                commandListeren.onErrorCode(code,"读取失败");
            }
        }
    };
    OnConnect onConnect;

    /**
     * 连接情况回调
     */
    public interface OnConnect {
        //连接成功
        void onConnectSuccess();

        //连接失败
        void onConnectError(int code);
    }

    /**
     * 设置蓝牙连接参数
     */
    public void bleCommand(Context context, String mac, String hash1, OnConnect onConnect) {
        // Only stores the values; connect must be called afterwards, and hash1 is needed later to
        // build and check auth.
        this.context = context;
        this.mac = mac;
        this.onConnect = onConnect;
        this.hash1 = hash1;
    }

    public void connect() {
        connectDevice();
    }

    private void connectDevice() {
        // Cleared on every attempt and set again once GATT connects, which happens before
        // notifications are enabled.
        isConnect = false;
        BleConnect.getInstance().connectDevice(context, mac, new BleConnect.OnConnectListener() {
            @Override
            public void onConnectSuccess(BleGattProfile mBleGattProfile) {
                isConnect = true;
                mWaRService = new BleService();
                BleConnectWrapper.this.mBleGattProfile = mBleGattProfile;
                // The lock service is found by matching 0000FEE7 in its UUID. Its write (0000FEC1)
                // and notify (0000FEC2) characteristics are then resolved through
                // mWaRService.getUUID.
                setGattProfile(mBleGattProfile, mWaRService, "0000FEE7");
                mWaRService.setWrite(mWaRService.getUUID("0000FEC1"));
                mWaRService.setRead(mWaRService.getUUID("0000FEC2"));
                // The outcome of this subscription, not of the GATT connection, is what
                // mNotifyRsp.onResponse reports to OnConnect.
                NSClient.getBleClient().notify(mac, mWaRService.getService(), mWaRService.getRead(), mNotifyRsp);
            }

            @Override
            public void onConnectError(int errorCode) {
                onConnect.onConnectError(errorCode);
            }
        });
    }

    /**
     * 获取GattProfile信息
     */
    private void setGattProfile(BleGattProfile mBleGattProfile, BleService mBleService, String servie) {
        // Matching is a substring test on the upper-cased UUID, so the key must be upper-case. If
        // several services match, the last one wins; if none match, the BleService stays unset. A
        // null profile throws inside the try and is only printed.
        try {
            List<BleGattService> services = mBleGattProfile.getServices();
            for (BleGattService service : services) {
                if (service.getUUID().toString().toUpperCase().contains(servie)) {
                    mBleService.setService(service.getUUID());
                    mBleService.setCharacters(service.getCharacters());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取蓝牙
     */
    public void onRead(String service,String charUuid, OnBleCommandListeren commandListeren) {
        // A read clears any partial reply and replaces the shared listener, so a reply still
        // pending from an earlier write is reported to this listener.
        result.clear();
        mRService = new BleService();
        this.commandListeren = commandListeren;
        // Uses the profile stored on connect, so a read before connecting finds no service.
        setGattProfile(mBleGattProfile, mRService, service);
        mRService.setRead(mRService.getUUID(charUuid));
        NSClient.getBleClient().read(mac, mRService.getService(), mRService.getRead(), mReadRsp);
    }

    /**
     * 命令回调
     */
    public interface OnBleCommandListeren {
        void onSuccess(int code,String message);

        void onErrorCode(int code,String error);
    }

    /**
     * Shared by reads, writes and notify replies; each onRead or onWrite replaces it.
     */
    OnBleCommandListeren commandListeren;

    /**
     * 蓝牙写入
     */
    public void onWrite(int type, Map map, OnBleCommandListeren commandListeren) {
        this.result.clear();
        // A missing DEVICE_COMMAND_TYPE entry throws NullPointerException when unboxed to int.
        // onCommand reads op[0], so op must be non-empty.
        papam = (String) map.get(DEVICE_COMMAND_PAPAM);
        this.type = (Integer) map.get(DEVICE_COMMAND_TYPE);
        op = (byte[]) map.get(DEVICE_COMMAND_OP);
        this.commandListeren = commandListeren;
        onCommand();
    }

    /**
     * 命令包
     */
    private void onCommand() {
        // Each command gets a fresh random value, and an auth reply is checked against the one
        // generated here.
        randomHex = BLECommandlAgorithm.randomNumHex();
        List<String> list;
        // Auth packets are built from hash1 and randomHex. Every other command is built with
        // sessionKey, so auth must have succeeded first.
        if (op[0] == OPs.CMD_AUTH) {
            list = BLECommandlAgorithm.auto(hash1, type, op, randomHex);
        } else {
            list = BLECommandlAgorithm.command(type, op, papam, sessionKey);
        }

        // Only a list with more than one entry is sent. Each entry is a hex string, converted to
        // bytes and written to the lock's write characteristic, issued in list order.
        if (list != null && list.size() > 1) {
            for (String command : list) {
                NSClient.getBleClient().write(mac, mWaRService.getService(), mWaRService.getWrite(), BLECommandlAgorithm.hexStrToBytes(command), mWriteRsp);
            }
        }
    }

    /**
     * True once GATT connects, even if enabling notifications fails afterwards.
     */
    public boolean getIsConnect() {
        return isConnect;
    }

    /**
     * These three delegate to the BleConnect singleton, so their values are shared by every
     * wrapper.
     */
    public int residualTimes() {
        return BleConnect.getInstance().residualTimes();
    }

    public int getConnectCount() {
        return BleConnect.getInstance().getConnectCount();
    }

    public void setConnectCount(int count) {
         BleConnect.getInstance().setConnectCount(count);
    }

}
