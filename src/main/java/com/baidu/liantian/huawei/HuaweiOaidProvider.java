/*
 * Reads the OAID from a vendor system service over Binder. init binds to the service. Once it
 * connects, one transaction writes the interface token, checks for a remote exception and reads
 * the string into the oaid field. It then unbinds and hands the value to the callback. getOaid
 * returns only what a finished transaction stored, so it gives null until then.
 */
package com.baidu.liantian.huawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.baidu.liantian.oaid.OaidCallback;
import com.baidu.liantian.oaid.OaidProvider;

/**
 * 华为: 绑定系统的Openid服务, 通过binder读取Openid
 */
public class HuaweiOaidProvider implements OaidProvider {
    private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
    private String oaid;

    @Override
    public void init(final Context context, final OaidCallback callback) {
        // Where no app offers this action in that package, bindService returns false, and neither
        // onServiceConnected nor the callback ever runs.
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        intent.setPackage("com.huawei.hwid");
        // The answer comes later, on the main thread, in onServiceConnected.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    service.transact(1, data, reply, 0); // 1: getOaid
                    // A remote exception is thrown here, which skips readString and leaves oaid as
                    // it was; the callback below still runs.
                    reply.readException();
                    oaid = reply.readString();
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    data.recycle();
                    reply.recycle();
                    context.unbindService(this);
                }
                if (callback != null) {
                    callback.onOaid(oaid);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    public String getOaid() {
        return oaid;
    }
}
