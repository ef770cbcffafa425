/*
 * Holds the one-byte opcodes of the lock protocol: the CMD_* values are sent as the first byte of
 * a command, and the EVT_* values listed after the comment identify replies.
 */
package com.inuker.bluetooth.library.nations;

public class OPs {
    /**
     * Used by NSClient inside byte arrays, where values above 0x7F, such as CMD_SET_FIRMWARE 0xC1,
     * need an explicit byte cast.
     */
    public static final int CMD_AUTH = 0x00;
    public static final int CMD_ADD_USER = 0x01;
    public static final int CMD_OPEN_DOOR = 0x02;
    public static final int CMD_SAVE_POWER_SETTING = 0x05;
    public static final int CMD_GET_BATTERY = 0x03;
    public static final int CMD_GET_VERSION = 0x04;
    public static final int CMD_SET_TIME = 0x0b;
    public static final int CMD_DELETE_USER = 0x07;
    public static final int CMD_GET_PARAM = 0x09;
    public static final int CMD_SET_PARAM = 0x08;
    public static final int CMD_GET_RECORD = 0x12;
    public static final int CMD_BLE_UPDATA = 0X0F;
    public static final int CMD_NETWORK_CONFIG = 0X0D;
    public static final int CMD_RESTORE_FACTORY = 0X0C;
    public static final int CMD_CHECK_FIRMWARE = 0X10;
    public static final int CMD_SET_LONG_OPEN = 0X1E;
    public static final int CMD_GET_LONG_OPEN = 0X1F;
    /**
     * 0xC1 and 0xC2 exceed 127, so as bytes they become -63 and -62.
     */
    public static final int CMD_SET_FIRMWARE = 0XC1;
    public static final int CMD_SET_FIRMWARE_FINISH = 0XC2;
    public static final int CMD_GET_DIAGNOSIS = 0X17;
    public static final int CMD_SET_SERVER_DATA = 0X19;
    public static final int CMD_SET_SCENE = 0X18;
    public static final int CMD_GET_DATA = 0X1A;
    public static final int CMD_GET_USER_INFO = 0X0A;
    public static final int CMD_GET_POWER_SETTING = 0X1B;
    public static final int CMD_GET_NETSTATUS = 0X15;
    public static final int CMD_ADDUSER_NOTICE = 0X40;
    public static final int CMD_ISSUE_USER_DATA = 0X06;
    //返回
    public static final int EVT_AUTH = 0x80;
    public static final int EVT_ADD_USER = 0x81;
    public static final int EVT_OPEN_DOOR = 0x82;
    public static final int EVT_GET_BATTERY = 0x83;
    public static final int EVT_GET_VERSION_RESP = 0x84;
    public static final int EVT_MODIFY_PIN = 0x85;
    public static final int EVT_ISSUE_RESP = 0x86;
    public static final int EVT_DELETE_USER_RESP = 0x87;
    public static final int EVT_GET_PARAM_RESP = 0x89;
    public static final int EVT_SET_PARAM_RESP = 0x88;
    public static final int EVT_GET_RECORD = 0x8E;
    public static final int EVT_BLE_UPDATA = 0X8f;
    public static final int EVT_SET_TIME = 0X8b;
    public static final int EVT_USER_INFO_RESP = 0X8A;
    public static final int EVT_ADDUSER_NOTICE = 0XC0;
}
