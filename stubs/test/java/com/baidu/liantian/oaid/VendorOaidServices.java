// Stand-ins for the phone's vivo and Huawei OAID services (and the Xiaomi IdProviderImpl's answer),
// for the example and tests; not shipped.
package com.baidu.liantian.oaid;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.id.impl.IdProviderImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class VendorOaidServices {
    static String oaid;

    /** Makes all three vendor services answer the given OAID. */
    public static void install(String oaid) {
        VendorOaidServices.oaid = oaid;
        IdProviderImpl.oaid = oaid;
        Robolectric.setupContentProvider(VivoIdProvider.class, "com.vivo.vms.IdProvider");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.huawei.hwid", "com.huawei.hwid.OpenIdsService"), new HuaweiOpenIds());
    }

    /** vivo's ID content provider. */
    public static class VivoIdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
            // Every query gets the OAID whatever its URI, unlike vivo's provider, which answers
            // OAID, VAID or AAID by path.
            cursor.addRow(new Object[] {oaid});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Huawei's OPENIDS_SERVICE binder: code 1 answers the OAID. */
    static class HuaweiOpenIds extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only code 1 is served here; Huawei's service also answers code 2, whether ad
            // tracking is limited.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            reply.writeNoException();
            reply.writeString(oaid);
            return true;
        }
    }
}
