/*
 * Server-side Binder base. The constructor attaches this object under the descriptor, so local
 * callers get it back directly. onTransact checks the interface token on user codes before handing
 * them to the subclass's dispatchTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to LAST_CALL_TRANSACTION are user transactions; higher ones go to Binder first.
        if (code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, data, reply, flags)) {
            return true;
        }
        // Higher codes that Binder does not handle also arrive here, without a token check.
        return dispatchTransaction(code, data, reply, flags);
    }
}
