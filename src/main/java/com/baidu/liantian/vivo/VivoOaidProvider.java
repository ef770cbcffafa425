/*
 * Reads the OAID synchronously from a vendor content provider. init queries a fixed URI, keeps the
 * value column of the first row and calls the callback before returning, so getOaid already has
 * the answer when init ends.
 */
package com.baidu.liantian.vivo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.liantian.oaid.OaidCallback;
import com.baidu.liantian.oaid.OaidProvider;

/**
 * vivo: 从系统的ID content provider读取Openid
 */
public class VivoOaidProvider implements OaidProvider {
    private static final Uri OAID_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
    private String oaid;

    @Override
    public void init(Context context, OaidCallback callback) {
        // A null cursor means the phone has no such provider: the OAID stays null.
        Cursor cursor = context.getContentResolver().query(OAID_URI, null, null, null, null);
        if (cursor != null) {
            try {
                // An empty cursor leaves oaid as it was, which is null on a fresh instance.
                if (cursor.moveToNext()) {
                    oaid = cursor.getString(cursor.getColumnIndex("value"));
                }
            } finally {
                cursor.close();
            }
        }
        if (callback != null) {
            callback.onOaid(oaid);
        }
    }

    @Override
    public String getOaid() {
        return oaid;
    }
}
