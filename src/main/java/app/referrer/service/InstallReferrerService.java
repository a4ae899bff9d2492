/*
 * Binder interface with one call that sends a Bundle and gets a Bundle back. asInterface turns an
 * IBinder into an InstallReferrerService. The nested proxy writes each call into a parcel, runs it
 * through BaseServiceProxy's transaction helpers and reads the result from the reply.
 */
package app.referrer.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.referrer.binder.BaseServiceProxy;
import app.referrer.binder.BaseServiceStub;
import app.referrer.binder.ParcelHelper;

public interface InstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class InstallReferrerStub extends BaseServiceStub implements InstallReferrerService {
        public static InstallReferrerService asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            // When the binder is a local object in this process that implements the interface, it
            // is returned directly, with no parcel marshalling.
            if (queryLocalInterface instanceof InstallReferrerService) {
                return (InstallReferrerService) queryLocalInterface;
            }
            return new InstallReferrerProxy(iBinder);
        }

        public static class InstallReferrerProxy extends BaseServiceProxy implements InstallReferrerService {
            InstallReferrerProxy(IBinder iBinder) {
                super(iBinder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel newRequestParcel = newRequestParcel();
                ParcelHelper.writeParcelable(newRequestParcel, bundle);
                // transactAndRead already recycles the request parcel, so only the reply is
                // recycled here, after the Bundle has been read from it.
                Parcel transactAndRead = transactAndRead(newRequestParcel);
                Bundle bundle2 = ParcelHelper.readParcelable(transactAndRead, Bundle.CREATOR);
                transactAndRead.recycle();
                return bundle2;
            }
        }
    }
}
