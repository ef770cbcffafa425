/*
 * Decodes a hex reply of lock settings into fields. Four leading bytes are skipped, then nine
 * one-byte settings are read in a fixed order, with one byte split into two flags. The setters
 * only change this object; nothing is sent back to the lock.
 */
package com.inuker.bluetooth.library.nations;

import com.inuker.bluetooth.library.beacon.BeaconParser;
import com.nations.nslocksdk.BLECommandlAgorithm;

public class BleParamInfo {
    /**
     * 语音
     */
    private int voice;
    /**
     * 语言
     */
    private int language;
    private int open_type;
    /**
     * 防撬报警
     */
    private int anti_prying_warm;
    /**
     * 动态密码
     */
    private int dynamic_pwd;
    private int open_direction;
    /**
     * 蓝牙模块
     */
    private int ble;
    /**
     * 网络模块
     */
    private int net;
    /**
     * 开锁持续时间
     */
    private int open_time;
    /**
     * Taken from bit 1 of the open-type byte rather than from a byte of its own.
     */
    private int normally_open;

    public BleParamInfo(String valueStr) {
        parse(valueStr);
    }

    /**
     * Layout after conversion: bytes 0 to 3 are skipped. Then come voice, language, the open-type
     * byte, anti-prying alarm, dynamic password, open direction, BLE module, network module and
     * open time, at bytes 4 to 12.
     */
    private void parse(String valueStr) {
        byte[] bytes = BLECommandlAgorithm.hexStrToBytes(valueStr);
        BeaconParser beaconParser = new BeaconParser(bytes);
        beaconParser.readByte();
        beaconParser.readByte();
        beaconParser.readByte();
        beaconParser.readByte();
        voice = beaconParser.readByte();
        language = beaconParser.readByte();
        // Bit 0 gives open_type as 0 or 1. Bit 1 is kept in place, so normally_open is 0 or 2; for
        // example, 0x03 gives open_type 1 and normally_open 2.
        int open_type1 = beaconParser.readByte();
        this.open_type = open_type1 & 1;
        this.normally_open = open_type1 & 0x02;
        anti_prying_warm = beaconParser.readByte();
        dynamic_pwd = beaconParser.readByte();
        open_direction = beaconParser.readByte();
        ble = beaconParser.readByte();
        net = beaconParser.readByte();
        open_time = beaconParser.readByte();
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getOpen_type() {
        return open_type;
    }

    public void setOpen_type(int open_type) {
        this.open_type = open_type;
    }

    public int getAnti_prying_warm() {
        return anti_prying_warm;
    }

    public void setAnti_prying_warm(int anti_prying_warm) {
        this.anti_prying_warm = anti_prying_warm;
    }

    public int getDynamic_pwd() {
        return dynamic_pwd;
    }

    public void setDynamic_pwd(int dynamic_pwd) {
        this.dynamic_pwd = dynamic_pwd;
    }

    public int getOpen_direction() {
        return open_direction;
    }

    public void setOpen_direction(int open_direction) {
        this.open_direction = open_direction;
    }

    public int getBle() {
        return ble;
    }

    public void setBle(int ble) {
        this.ble = ble;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public int getOpen_time() {
        return open_time;
    }

    public void setOpen_time(int open_time) {
        this.open_time = open_time;
    }

    public int getNormally_open() {
        return normally_open;
    }

    public void setNormally_open(int normally_open) {
        this.normally_open = normally_open;
    }

    @Override
    public String toString() {
        return "voice=" + voice + " ~ language=" + language + " ~ open_type=" + open_type + " ~ anti_prying_warm=" + anti_prying_warm + " ~ dynamic_pwd=" + dynamic_pwd + " ~ open_direction=" + open_direction + " ~ ble=" + ble + " ~ net=" + net + " ~ open_time=" + open_time;
    }
}
