/*
 * Server side of the same interface: the constructor registers the stub under its descriptor, and
 * onTransact checks the token that BinderProxy.newRequestParcel writes before handing calls to
 * dispatchTransaction.
 */
package app.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.NonNull;

public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    /**
     * Service call dispatch. Subclasses should dispatch the call to the server implementation.
     */
    protected abstract boolean dispatchTransaction(
            int code, Parcel request, Parcel response, int flags);

    @Override
    @NonNull
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel request, Parcel response, int flags)
            throws RemoteException {
        // 0x00FFFFFF is the highest user call code; those codes must carry a matching token or
        // enforceInterface throws.
        if (code <= 0x00FFFFFF) {
            request.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, request, response, flags)) { // Codes above the call range go to Binder first.
            return true;
        }

        return dispatchTransaction(code, request, response, flags);
    }
}
