package app.referrer.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BaseServiceStub extends Binder implements IInterface {
    /**
     * The stub is attached under the same descriptor that the proxy writes as its interface
     * token, so queryLocalInterface finds it when the service lives in this process.
     */
    protected BaseServiceStub() {
        attachInterface(this, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    /**
     * The stub is its own binder.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }
}
