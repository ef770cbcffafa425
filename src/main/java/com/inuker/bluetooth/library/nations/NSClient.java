/*
 * Runs one lock command at a time over BLE. bleCommand stores the request in instance fields and,
 * when no MAC is given, scans for the device by serial number. If the link is down it connects
 * through the shared BleConnectWrapper and authenticates with CMD_AUTH. switchOp then maps the
 * OP_* code to a builder that puts a command type, an opcode byte array and an optional string
 * parameter into a map, which the wrapper writes. Outcomes go to the callback of the latest call,
 * and the connection listener reads the shared status field on disconnect to decide whether to
 * report a failure and whether to unregister itself.
 */
package com.inuker.bluetooth.library.nations;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.BluetoothContext;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.inuker.bluetooth.library.utils.BluetoothLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static com.inuker.bluetooth.library.nations.BleConnectWrapper.*;
import static com.inuker.bluetooth.library.nations.OPs.*;

/**
 * Instance fields hold the request of the latest bleCommand call, so a second call made before the
 * first finishes replaces its MAC, op, parameters and callback.
 */
public class NSClient {
    /**
     * Operation codes passed as op to bleCommand. switchOp routes each value from 0 to 25 to its
     * builder; any other value matches no case, so no command is written for it.
     */
    public static final int OP_POWER = 0;
    public static final int OP_OPEN = 1;
    public static final int OP_ADD_USER = 2;
    public static final int OP_VERSION_RESP = 3;
    public static final int OP_BATTERY = 4;
    public static final int OP_TIME = 5;
    public static final int OP_PARAM = 6;
    public static final int OP_UPDATA_PARAM = 7;
    public static final int OP_RECORD = 8;
    public static final int OP_DELETE_USER = 9;
    public static final int OP_BLE_VERSION = 10;
    public static final int OP_BLE_UPGRADE = 11;
    public static final int OP_NET_STATUS = 12;
    public static final int OP_SYSTEM_DIAGNOSIS = 13;
    public static final int OP_SET_SCENE = 14;
    public static final int OP_UPDATA_DATA = 15;
    public static final int OP_CHECK_UPGRADE_FIRMWARE = 16;
    public static final int OP_UPDATA_FIRMWARE_DATA = 17;
    public static final int OP_UPDATA_FIRMWARE_FINISH = 18;
    public static final int OP_SET_LONG_OPEN = 19;
    public static final int OP_GET_LONG_OPEN = 20;
    public static final int OP_RESTORE_FACTORY = 21;
    public static final int OP_NETWORK_CONFIG = 22;
    public static final int OP_POWER_SAVE = 23;
    public static final int OP_GET_POWER_SAVE = 24;
    public static final int OP_SET_SERVER_DATA = 25;


    private Context ctx;


    private String deviceSn;
    private String mac;
    private int op;
    /**
     * Raw argument map, read by keys such as "param", "type", "starTime", "endTime", "week",
     * "logType" and "currentPage". It is replaced only when a non-null map is passed, so a call
     * without one reads the map from an earlier call.
     */
    private Map mapParam;
    private String authPapam;
    @SuppressLint("StaticFieldLeak")
    private static NSClient mNSClient;
    private static BluetoothClient mClient;
    @SuppressLint("StaticFieldLeak")
    private static BleConnectWrapper wrapper;
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Replaces all static singletons, so calling it again discards the previous client, wrapper
     * and instance. It also keeps the Context that getBleClient needs if it must build a client
     * lazily.
     */
    public static void init(Context ctx) {
        context = ctx;
        BluetoothContext.set(ctx);
        mNSClient = new NSClient();
        wrapper = new BleConnectWrapper();
        mClient = new BluetoothClient(ctx);
    }

    /**
     * Creates the instance lazily if init has not run, checking once before and once inside the
     * class lock; the client and wrapper getters below follow the same pattern.
     */
    public static NSClient getInstance() {
        if (mNSClient == null) {
            synchronized (NSClient.class) {
                if (mNSClient == null) {
                    mNSClient = new NSClient();
                }
            }
        }
        return mNSClient;
    }

    /**
     * Builds the client from the Context saved by init, so init has to run before this path is
     * taken.
     */
    public static BluetoothClient getBleClient() {
        if (mClient == null) {
            synchronized (NSClient.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(context);
                }
            }
        }
        return mClient;
    }

    public static BleConnectWrapper getBleWrapper() {
        if (wrapper == null) {
            synchronized (NSClient.class) {
                if (wrapper == null) {
                    wrapper = new BleConnectWrapper();
                }
            }
        }
        return wrapper;
    }

    /**
     * Receives every outcome. onSuccess also carries progress codes such as SEARCH_MAC_SUCCESS and
     * AUTO_SUCCESS, so one command can produce several onSuccess calls before its final result.
     */
    public interface OnConnectCallBack {
        void onSuccess(int code, String s, String mac);

        void onFail(int code, String s, String mac);
    }

    /**
     * @param ctx            上下文
     * @param deviceSn       设备SN
     * @param mac            目标设备的mac
     * @param authPapam      访问权限的密码
     * @param op             操作指令
     * @param isKeepConnect  是否保持连接
     * @param onConnectCallBack  发起连接命令后回调
     */
    public void bleCommand(Context ctx, String deviceSn, String mac, String authPapam, int op,boolean isKeepConnect,final OnConnectCallBack onConnectCallBack) {
        bleCommand(ctx, deviceSn, mac, authPapam, op, isKeepConnect,null,onConnectCallBack);
    }
    /**
     * @param ctx            上下文
     * @param deviceSn       设备SN
     * @param mac            目标设备的mac
     * @param authPapam      访问权限的密码
     * @param op             操作指令
     * @param isKeepConnect  是否保持连接
     * @param mapParam       传参
     * @param onConnectCallBack  发起连接命令后回调
     */
    public void bleCommand(Context ctx, String deviceSn, String mac, String authPapam, int op,boolean isKeepConnect,Map mapParam,final OnConnectCallBack onConnectCallBack) {
        // Reset so that a disconnect from here on is handled by the listener as part of this new
        // command, even when the link was already up.
        status = -1;
        this.isKeepConnect = isKeepConnect;
        this.onCallBack = onConnectCallBack;
        this.ctx = ctx;
        this.deviceSn = deviceSn;
        this.mac = mac;
        this.op = op;
        if (null != mapParam) {
            this.mapParam = mapParam;
        }
        this.authPapam = authPapam;

        // An empty or null MAC means the device must first be found by serial number; the MAC is
        // then taken from the matching scan result.
        if (TextUtils.isEmpty(mac)) {
            searchDevice();
        } else {
            // Status 0 means no link, so connect and authenticate first. With any other status the
            // op is sent straight away, with no new authentication except for OP_POWER itself.
            if (getBleClient().getConnectStatus(mac) == BluetoothProfile.STATE_DISCONNECTED) {
                BluetoothLog.e("发起连接");
                connect();
            } else {
                switchOp(op);
            }
        }
    }

    /**
     * Written from the wrapper and search callbacks and read by the connection listener. -1 means
     * no result yet, 0 a reply with a nonzero code, 1 a reported failure, and 2 a reply with code
     * 0.
     */
    private int status = -1;
    private OnConnectCallBack onCallBack;
    /**
     * When false, the link is dropped after a reply with code 0, and the listener unregisters
     * itself on that disconnect.
     */
    private boolean isKeepConnect;

    /**
     * 连接状态
     */
    private final BleConnectStatusListener mConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int connectStatus) {
            BluetoothLog.v(String.format("--设备状态-- %d in %s", status, Thread.currentThread().getName()));
            // Only disconnects are handled; every other connection state change passes through
            // without effect.
            if (connectStatus == BluetoothClient.STATUS_DISCONNECTED) {// 设备断开连接
                // A disconnect before any result means the link dropped while connecting or
                // authenticating, or while the op was running on a link that was already open.
                if (status == -1) {//初次连接
                    // If the wrapper reports it had connected, the drop is sent as a failure.
                    // Otherwise no failure is sent from here, and the listener is removed only
                    // when residualTimes() exceeds getConnectCount().
                    if (wrapper.getIsConnect()) {//连接成功
                        getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
                        onCallBack.onFail(connectStatus,"连接异常",mac);
                    } else {
                        if (wrapper.residualTimes() > wrapper.getConnectCount()) {
                            getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
                        }
                    }

                } else {
                    // Status 0 means a reply came back with a nonzero code and the link was kept,
                    // so the later drop is reported as a failure.
                    if (status == 0) {
                        getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
                        onCallBack.onFail(connectStatus,"连接已断开",mac);
                    } else if (status == 1) {//操作时已断开
                        // The failure was already sent when status became 1, so only the listener
                        // is removed.
                        getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
                    } else if (status == 2) {//操作后已断开
                        // With keep-connect set, the listener stays registered across this
                        // disconnect.
                        if (!isKeepConnect) {
                            getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);
                        }
                    }
                }

            }
        }
    };
    private final SearchResponse mSearchResponse = new SearchResponse() {

        @Override
        public void onSearchStarted() {
            BluetoothLog.i("MainActivity.onSearchStarted");
        }

        @Override
        public void onDeviceFounded(SearchResult device) {
            // The serial from each scan result is compared with the stored one; a match stops the
            // scan and starts the connection.
            String deviceSn = device.getDeviceSn();
            BluetoothLog.i("mac:" + device.getAddress() + "    sn" + deviceSn);
            if (NSClient.this.deviceSn.equals(deviceSn)) {
                getBleClient().stopSearch();
                // The MAC is stored upper-case and reported with SEARCH_MAC_SUCCESS before
                // connect() runs, so the caller learns it even if connecting then fails.
                mac = device.getAddress().toUpperCase();
                onCallBack.onSuccess(SEARCH_MAC_SUCCESS,"",mac);
                connect();
            }
        }

        @Override
        public void onSearchStopped() {
            // Status 1 makes the listener remove itself without sending a second failure if a
            // disconnect follows.
            status = 1;
            onCallBack.onFail(ERRO_SEARCH_FAIL,"未搜索到设备",mac);
            BluetoothLog.i("MainActivity.onSearchStopped");
        }

        @Override
        public void onSearchCanceled() {
            BluetoothLog.w("MainActivity.onSearchCanceled");
        }

    };

    private void connect() {
        // Registered before the connection starts, so a drop during connect or authentication
        // reaches the listener while status is still -1.
        getBleClient().registerConnectStatusListener(mac, mConnectStatusListener);//连接状态监听
        getBleWrapper().bleCommand(ctx, mac, authPapam, new BleConnectWrapper.OnConnect() {
            @Override
            public void onConnectSuccess() {
                // On this path authentication always runs first, and the requested op is
                // dispatched only from authPower's success callback.
                authPower(op);
            }

            @Override
            public void onConnectError(int code) {
                status = 1;
                onCallBack.onFail(code, "蓝牙连接失败",mac);
            }
        });
        // The bleCommand call above only configures the wrapper with context, MAC and password;
        // this call starts the connection.
        getBleWrapper().connect();

    }

    /**
     * Writes the auth command with type 2 and flag 0, while op commands use type 0 and flag 1. On
     * success AUTO_SUCCESS is sent first; for OP_POWER the auth reply is itself the result, so
     * status becomes 2 and the reply code is sent again as the final success.
     */
    private void authPower(final int op) {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 2);
        // Two-byte opcode: CMD_AUTH followed by a zero byte.
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_AUTH, 0x00});
        getBleWrapper().onWrite(0, map, new BleConnectWrapper.OnBleCommandListeren() {
            @Override
            public void onSuccess(int code, String message) {
                BluetoothLog.i(String.format("authPower = %s", message));
                onCallBack.onSuccess(AUTO_SUCCESS,message,mac);
                if (op == OP_POWER) {
                    status = 2;
                    if (!isKeepConnect) {//不保持连接就断开连接
                        getBleClient().disconnect(mac);
                    }
                    onCallBack.onSuccess(code, message, mac);
                } else {
                    switchOp(op);
                }
            }

            @Override
            public void onErrorCode(int code, String s) {
                status = 1;
                onCallBack.onFail(code, s, mac);
            }
        });
    }

    /**
     * OP_POWER loops back to authPower, so it is the only op that authenticates again on a link
     * that is already connected.
     */
    private void switchOp(int op) {
        switch (op) {
            case OP_POWER://0
                authPower(op);
                break;
            case OP_OPEN://1
                openLock();
                break;
            case OP_ADD_USER://2
                addUserSetting();
                break;
            case OP_VERSION_RESP://3
                versionResp();
                break;
            case OP_BATTERY://4
                battery();
                break;
            case OP_TIME://5
                updataTime();
                break;
            case OP_PARAM://6
                lockParam();
                break;
            case OP_UPDATA_PARAM://7
                updataParam();
                break;
            case OP_RECORD://8
                openLockRecord();
                break;
            case OP_DELETE_USER://9
                deleteUserSetting();
                break;
            case OP_BLE_VERSION://10
                bleVersion();
                break;
            case OP_BLE_UPGRADE://11
                bleUpgrade();
                break;
            case OP_NET_STATUS://12
                netStatus();
                break;
            case OP_SYSTEM_DIAGNOSIS://13
                sysDiagnosis();
                break;
            case OP_SET_SCENE://14
                setScene();
                break;
            case OP_UPDATA_DATA://15
                upDataToWeb();
                break;
            case OP_CHECK_UPGRADE_FIRMWARE://16
                checkFirmwareUpgrade();
                break;
            case OP_UPDATA_FIRMWARE_DATA://17
                upgradeFileDataToLock();
                break;
            case OP_UPDATA_FIRMWARE_FINISH://18
                upgradeFileDataFinish();
                break;
            case OP_SET_LONG_OPEN://19
                setOpLongOpen();
                break;
            case OP_GET_LONG_OPEN://20
                getOpLongOpen();
                break;
            case OP_RESTORE_FACTORY://21
                restoreFactory();
                break;
            case OP_NETWORK_CONFIG://22
                setWifi();
                break;
            case OP_POWER_SAVE://23
                setPowerSave();
                break;
            case OP_GET_POWER_SAVE://24
                getPowerSave();
                break;
            case OP_SET_SERVER_DATA://25
                setServerData();
                break;
        }
    }

    /**
     * 开锁
     */
    private void openLock() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_OPEN_DOOR});//0x02：开锁指令
        executiveOp(1, map);
    }

    /**
     * 添加授权
     */
    private void addUserSetting() {
        // "type" must hold an Integer, because it is unboxed to int and then narrowed into the
        // second opcode byte; for example, 3 becomes 0x03.
        byte type = (byte) ((int) mapParam.get("type"));
        String starTime = (String) mapParam.get("starTime");
        String endTime = (String) mapParam.get("endTime");
        String week = (String) mapParam.get("week");

        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_ADD_USER, type});//0x01：添加用户指令
        // The three strings are joined in the order start, end, week with no separator, forming
        // one parameter string.
        map.put(DEVICE_COMMAND_PAPAM, starTime + endTime + week);
        executiveOp(1, map);
    }

    /**
     * 删除授权
     */
    private void deleteUserSetting() {
        String param = (String) mapParam.get("param");

        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_DELETE_USER});//0x07：删除用户指令
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }

    /**
     * 获取版本信息
     */
    private void versionResp() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_VERSION});//0x04：获取版本信息
        executiveOp(1, map);
    }

    /**
     * 获取电量
     */
    private void battery() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_BATTERY});//0x03：获取电量信息
        executiveOp(1, map);
    }

    /**
     * 更新时间
     */
    private void updataTime() {
        //年月日时分秒
        Date date=new Date();
        // The pattern yields 14 digits for year, month, day, hour, minute and second. The
        // two-character weekday appended below brings the parameter to 16 characters.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf2.format(date);
        // Weekday and time string both use the device default zone.
        String week = dayOfWeekToHex();
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SET_TIME});//0x0b：设置时间
        map.put(DEVICE_COMMAND_PAPAM, time+week);
        executiveOp(1, map);
    }
    /**
     * 获取参数
     */
    private void lockParam() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_PARAM});//0x09：获取参数
        executiveOp(1, map);
    }
    /**
     * 设置参数
     */
    private void updataParam() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SET_PARAM});//0x08：设置参数
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }

    /**
     * 获取开锁记录
     */
    private void openLockRecord() {
        // Both values must be stored as Byte, because casting an Object straight to byte unboxes
        // only a Byte; an Integer here throws ClassCastException.
        byte logType = (byte) mapParam.get("logType");
        byte currentPage = (byte) mapParam.get("currentPage");//下标页
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        // Three-byte opcode: the record command, then the log type, then the page index.
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_RECORD,logType,currentPage});//0x12：获取记录
        executiveOp(1, map);
    }

    /**
     * 获取蓝牙版本
     */
    private void bleVersion() {
        // The version is read from the given service and characteristic rather than written as a
        // command. The reply handling mirrors executiveOp: status 0, then 2 and an optional
        // disconnect when the code is 0.
        wrapper.onRead("0000180A", "00002A26", new BleConnectWrapper.OnBleCommandListeren() {
            @Override
            public void onSuccess(int code, String s) {
                status = 0;
                if (code==0){
                    status=2;
                    if (!isKeepConnect) {//不保持连接就断开连接
                        getBleClient().disconnect(mac);
                    }
                }
                onCallBack.onSuccess(code,s,mac);
            }

            @Override
            public void onErrorCode(int code, String s) {
                status = 1;
                onCallBack.onFail(code, s, mac);
            }
        });
    }
    /**
     * 升级蓝牙
     */
    private void bleUpgrade() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_BLE_UPDATA});//0x0f：蓝牙升级
        executiveOp(1, map);
    }
    /**
     * 获取网络状态
     */
    private void netStatus() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_NETSTATUS});//0x15：获取网络状态
        executiveOp(1, map);
    }

    /**
     * 系统诊断
     */
    private void sysDiagnosis() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_DIAGNOSIS});//0x17：系统诊断
        executiveOp(1, map);
    }

    /**
     * 设置场景数据
     */
    private void setScene() {
        String param = (String)mapParam.get("param");

        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SET_SCENE});//0x18：设置场景数据
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }

    /**
     * 数据上报
     */
    private void upDataToWeb() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_DATA});//0x1A ：上报数据
        executiveOp(1, map);
    }

    /**
     * 设置服务器信息
     */
    private void setServerData() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SET_SERVER_DATA});//0x19 ：设置服务器信息
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }
    /**
     * 拉取固件信息
     */
    private void checkFirmwareUpgrade() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_CHECK_FIRMWARE});//0x10: 检查固件信息
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }
    /**
     * 标记接下来的数据将是一段固件数据
     */
    private void upgradeFileDataToLock() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        // 0xC1 is 193, outside the byte range, so the explicit cast is required and stores -63.
        // The other opcodes are constants that fit a byte and narrow implicitly in the array
        // initializer.
        map.put(DEVICE_COMMAND_OP, new byte[]{(byte)CMD_SET_FIRMWARE});//0xC1 声明一段固件数据
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }

    /**
     * 固件传输完成
     */
    private void upgradeFileDataFinish() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        // Same cast as above: 0xC2 is 194 and is stored as -62.
        map.put(DEVICE_COMMAND_OP, new byte[]{(byte)CMD_SET_FIRMWARE_FINISH});//0xC2 固件传输完成
        executiveOp(1, map);
    }
    /**
     * 设置门长开
     */
    private void setOpLongOpen() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SET_LONG_OPEN});//0x1e 长开门指令
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }
    /**
     * 获取长开门状态
     */
    private void getOpLongOpen() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_LONG_OPEN});//0x1f  获取长开门状态
        executiveOp(1, map);
    }
    /**
     * 恢复出厂指令
     */
    private void restoreFactory() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_RESTORE_FACTORY});//0x0c 恢复出厂指令
        executiveOp(1, map);
    }

    /**
     * 联网设置
     */
    private void setWifi() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_NETWORK_CONFIG});//0x0d 设置联网
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }

    /**
     * 节能设置
     */
    private void setPowerSave() {
        String param = (String)mapParam.get("param");
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_SAVE_POWER_SETTING});//0x05 节能设置
        map.put(DEVICE_COMMAND_PAPAM, param);
        executiveOp(1, map);
    }
    /**
     * 获取节能设置
     */
    private void getPowerSave() {
        Map map = new HashMap();
        map.put(DEVICE_COMMAND_TYPE, 0);
        map.put(DEVICE_COMMAND_OP, new byte[]{CMD_GET_POWER_SETTING});//0x1b 获取节能设置
        executiveOp(1, map);
    }

    /**
     * Writes an op map through the wrapper with the given flag. Status is set to 0 on any reply,
     * and only code 0 raises it to 2 and, without keep-connect, disconnects. The callback gets the
     * code either way; for example, code 5 leaves status 0, keeps the link and calls onSuccess(5,
     * ...).
     */
    private void executiveOp(int flag, Map map) {
        getBleWrapper().onWrite(flag, map, new BleConnectWrapper.OnBleCommandListeren() {
            @Override
            public void onSuccess(int code, String s) {
                status = 0;
                if (code==0){
                    status=2;
                    if (!isKeepConnect) {//不保持连接就断开连接
                        getBleClient().disconnect(mac);
                    }
                }
                onCallBack.onSuccess(code, s, mac);
            }

            @Override
            public void onErrorCode(int code, String s) {
                status = 1;
                onCallBack.onFail(code, s, mac);
            }
        });
    }


    private void searchDevice() {
        // LE-only scan request with a 6000 ms duration, run twice; results and the end of the scan
        // arrive in mSearchResponse.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(6000, 2).build();
        getBleClient().search(request, mSearchResponse);
    }

    /**
     * 关闭连接
     */
    public void closeConnect() {
        // Stops any scan still looking for a serial, and disconnects only when a MAC has been
        // stored.
        getBleClient().unregisterConnectStatusListener(mac, mConnectStatusListener);//下次连接需要重新注册回调
        getBleClient().stopSearch();
        if (!TextUtils.isEmpty(mac)) {
            getBleClient().disconnect(mac);
        }
    }

    /**
     * Calendar numbers Sunday 1 to Saturday 7, so subtracting 1 gives 0 to 6 as the array index.
     * Sunday maps to "07" and every other day to its own number; for example, Wednesday (4) gives
     * index 3 and "03".
     */
    private  String dayOfWeekToHex() {
        // 获取 Calendar 实例
        Calendar calendar = Calendar.getInstance();
        // 设置时区为设备默认时区，与时间字符串一致
        calendar.setTimeZone(TimeZone.getDefault());
        // 获取当前日期的星期索引
        int dayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayOfWeekIndex > 7) {
            dayOfWeekIndex %= 7;
        }
        // 处理负数情况
        if (dayOfWeekIndex < 0) {
            dayOfWeekIndex *= -1;
        }
        // 定义十六进制表示的星期数组
        String[] hexDaysOfWeek = {"07", "01", "02", "03", "04", "05", "06"};
        // 返回当前日期的十六进制表示
        return hexDaysOfWeek[dayOfWeekIndex];
    }
}
