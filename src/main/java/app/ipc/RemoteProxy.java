/*
 * Client-side base for a Binder interface. Subclasses get a request parcel from obtainRequest,
 * already stamped with the interface descriptor, write their arguments, and pass it to
 * transactOneWay or transactForResult. Both send the parcel over the stored binder and recycle it
 * afterwards, so callers must not touch it once it is sent. Any exception, checked or not,
 * propagates unchanged through rethrow.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    protected final void transactOneWay(int code, Parcel parcel) {
        try {
            try {
                // Sent with the given transaction code and the one-way flag.
                binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    protected final void transactForResult(int code, Parcel parcel) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(code, parcel, reply, 0);
                // Throws any exception the remote side wrote into the reply. The reply is recycled
                // afterwards, so these calls return no data.
                reply.readException();
            } finally {
                parcel.recycle();
                reply.recycle();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
