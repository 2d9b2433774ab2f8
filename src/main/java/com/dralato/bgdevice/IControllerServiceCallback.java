/*
 * Defines a Binder callback contract through which a controller service delivers four
 * notifications: a text message, a connection flag, a discovery status text and a ControllerEvent.
 * Stub receives incoming transactions, checks the interface token, unpacks the arguments and
 * dispatches them to the abstract methods that a receiver implements. Proxy turns the same calls
 * into Parcels and sends each as a one-way transaction to the remote binder. Both sides must agree
 * on the descriptor, the numbered transaction codes and the order in which each argument is
 * written and read.
 */
package com.dralato.bgdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IControllerServiceCallback extends IInterface {

    public abstract static class Stub extends Binder implements IControllerServiceCallback {
        /**
         * Interface token that each Proxy call writes first and each Stub case checks with
         * enforceInterface, so both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.dralato.bgdevice.IControllerServiceCallback";
        /**
         * Transaction codes shared by Proxy and Stub; renumbering them makes each side dispatch to
         * the wrong method of a peer built with the old numbers.
         */
        static final int TRANSACTION_onServiceMessage = 1;
        static final int TRANSACTION_onConnection = 2;
        static final int TRANSACTION_onDiscoverStatus = 3;
        static final int TRANSACTION_onEvent = 4;

        public Stub() {
            // Registers this object under the descriptor, so asInterface on this binder within the
            // same process finds it through queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object itself when it lives in this process
         * (calls are then direct and skip parceling), and otherwise a Proxy that marshals calls.
         */
        public static IControllerServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IControllerServiceCallback) ? (IControllerServiceCallback) iin : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads the arguments in the order Proxy wrote them and writes nothing to reply,
         * because every call is sent one-way; unknown codes fall through to the Binder default.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean isConnected;
            String message;
            ControllerEvent event;
            String statusMessage;
            switch(code) {
                case TRANSACTION_onServiceMessage:
                    data.enforceInterface(DESCRIPTOR);
                    message = data.readString();
                    this.onServiceMessage(message);
                    return true;
                case TRANSACTION_onConnection:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: 0 is false and any other value is true.
                    isConnected = !(data.readInt() == 0);
                    this.onConnection(isConnected);
                    return true;
                case TRANSACTION_onDiscoverStatus:
                    data.enforceInterface(DESCRIPTOR);
                    statusMessage = data.readString();
                    this.onDiscoverStatus(statusMessage);
                    return true;
                case TRANSACTION_onEvent:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int marks presence: 0 means null, and anything else means the
                    // event's fields follow for CREATOR to read.
                    if (data.readInt() != 0) {
                        event = ControllerEvent.CREATOR.createFromParcel(data);
                    } else {
                        event = null;
                    }

                    this.onEvent(event);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query so a caller can check which interface
                    // this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IControllerServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onServiceMessage(String message) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so no
                    // reply Parcel is needed; the finally block recycles the Parcel even if
                    // transact throws.
                    this.mRemote.transact(TRANSACTION_onServiceMessage, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            public void onConnection(boolean isConnected) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 for true and 0 for false to match the nonzero check in onTransact.
                    data.writeInt(!isConnected ? 0 : 1);
                    this.mRemote.transact(TRANSACTION_onConnection, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }

            @Override
            public void onDiscoverStatus(String status_msg) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(status_msg);
                    this.mRemote.transact(TRANSACTION_onDiscoverStatus, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onEvent(ControllerEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker that onTransact reads before deciding whether to
                    // build an event.
                    if (event != null) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    this.mRemote.transact(TRANSACTION_onEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }

            }
        }
    }

    void onServiceMessage(final String message) throws RemoteException;

    void onConnection(final boolean isConnected) throws RemoteException;

    void onDiscoverStatus(final String status) throws RemoteException;

    void onEvent(final ControllerEvent event) throws RemoteException;
}
