/*
 * Base for client-side Binder proxies to one fixed remote interface. A subclass takes a parcel
 * from newRequestParcel, which already carries the interface token, writes its arguments into it
 * and passes it to transactAndRead.
 */
package app.referrer.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseServiceProxy implements IInterface {
    protected final Parcel newRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    protected final Parcel transactAndRead(Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            // Sends the parcel as transaction code 1 with flags 0, a blocking two-way call.
            // readException rethrows any exception the remote side wrote into the reply.
            this.remote.transact(1, parcel, obtain, 0);

            obtain.readException();
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            // The request parcel is recycled whatever happens. The returned reply belongs to the
            // caller, who must recycle it.
            parcel.recycle();
        }
        return obtain;
    }

    private final IBinder remote;
    private final String descriptor;

    protected BaseServiceProxy(IBinder remote) {
        this.remote = remote;
        this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    /**
     * Returns the binder for this object.
     *
     */
    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
