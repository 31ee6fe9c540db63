/*
 * Client side of a binder interface: newRequestParcel starts a request with the descriptor as its
 * interface token, and transactAndCheck or transactOneway sends it through the wrapped IBinder.
 * Both recycle the request, so each request parcel serves one call only.
 */
package app.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * Base class for binder proxy components.
 */
public abstract class BinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    @NonNull
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * Any exception the remote side wrote into the reply is rethrown by readException, and both
     * parcels are recycled even when the call throws.
     */
    protected final void transactAndCheck(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();

        try {
            binder.transact(code, request, response, 0);
            response.readException();
        } finally {
            request.recycle();
            response.recycle();
        }
    }

    /**
     * Sends a one-way transaction with the given code; a remote failure is rethrown unchecked.
     */
    protected final void transactOneway(int code, Parcel request) {
        try {
            binder.transact(code, request, null /* response */, 1);
        } catch (RemoteException e) {
            throw rethrowUnchecked(e);
        } finally {
            request.recycle();
        }
    }

    /**
     * Erasure makes the cast unchecked, so a checked RemoteException escapes undeclared; the
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
