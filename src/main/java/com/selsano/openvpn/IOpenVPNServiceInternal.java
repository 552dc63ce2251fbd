/*
 * Defines a Binder interface for three no-argument calls to the background service, with a Stub
 * that receives them and a Proxy that sends them. A caller turns an IBinder into this interface
 * through asInterface. Each Proxy method writes the descriptor token and its transaction code.
 * Stub.onTransact checks the token, runs the matching method on itself and writes a success reply,
 * which the Proxy reads back. Both sides depend on the same descriptor and codes.
 */
package com.selsano.openvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for access to the background service.
 */
public interface IOpenVPNServiceInternal extends IInterface {
    /**
     * Stop the VPN service in the background.
     *
     * @throws RemoteException
     */
    void stopVPN() throws RemoteException;

    /**
     * Notify the service that the VPN permission was revoked.
     *
     * @throws RemoteException
     */
    void onRevoke() throws RemoteException;

    /**
     * Update the VPN state.
     *
     * @throws RemoteException
     */
    void updateState() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "com.selsano.openvpn.IOpenVPNServiceInternal";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact share these
         * constants, so a call only reaches the right method when both sides use the same
         * numbering.
         */
        static final int TRANSACTION_stopVPN = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onRevoke = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_updateState = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A local object that does not implement the interface falls through to a Proxy, which
            // marshals every call through transact.
            if (iIn != null && iIn instanceof IOpenVPNServiceInternal) {
                return (IOpenVPNServiceInternal) iIn;
            }
            return new IOpenVPNServiceInternal.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework asks for the descriptor with this code, and it is answered without
                // a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_stopVPN:
                    // enforceInterface throws a SecurityException when the token written by the
                    // Proxy does not equal DESCRIPTOR, so the method is not run.
                    data.enforceInterface(DESCRIPTOR);
                    this.stopVPN();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRevoke:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRevoke();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateState:
                    data.enforceInterface(DESCRIPTOR);
                    this.updateState();
                    reply.writeNoException();
                    return true;
            }
            // Codes not listed here are passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IOpenVPNServiceInternal {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stopVPN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The Parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call wait for the reply; readException then rethrows any
                    // exception the Stub side wrote and returns normally after writeNoException.
                    mRemote.transact(TRANSACTION_stopVPN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRevoke() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onRevoke, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_updateState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
