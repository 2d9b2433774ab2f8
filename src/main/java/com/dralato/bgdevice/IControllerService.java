/*
 * Describes the controller service as a Binder interface with a hand-written stub and proxy. A
 * client turns the service's IBinder into this interface with Stub.asInterface, which gives the
 * service object itself in its own process and a Proxy otherwise. Each Proxy method writes the
 * interface token and its arguments into a parcel, transacts it under the method's code and reads
 * the result from the reply. On the service side Stub.onTransact checks the token, calls the
 * matching abstract method and writes a no-exception header followed by the result, so both sides
 * must agree on codes and on field order.
 */
package com.dralato.bgdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The controller service's interface. Every call is two-way: the caller waits for the reply, which
 * carries the result, or an exception thrown by the service.
 */
public interface IControllerService extends IInterface {

    /**
     * An implementation subclasses Stub and fills in the interface methods; onTransact dispatches
     * each incoming code to one of them.
     */
    public abstract static class Stub extends Binder implements IControllerService {
        /**
         * Written first in every request by Proxy.request and checked by onTransact, so both ends
         * must use the same string; INTERFACE_TRANSACTION also answers with it.
         */
        private static final String DESCRIPTOR = "com.dralato.bgdevice.IControllerService";
        /** The wire contract between Stub and Proxy, as in IControllerServiceCallback. */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_saySomething = 3;
        static final int TRANSACTION_isConnected = 4;
        static final int TRANSACTION_getButton = 5;
        static final int TRANSACTION_getIntensity = 6;
        static final int TRANSACTION_getBatteryMotion = 7;
        static final int TRANSACTION_startDeviceScan = 8;
        static final int TRANSACTION_stopDeviceScan = 9;
        static final int TRANSACTION_connectToBondedDevice = 10;
        static final int TRANSACTION_clearBondedDevice = 11;
        static final int TRANSACTION_getNumBondedDevices = 12;
        /**
         * onTransact enforces the token only for codes from TRANSACTION_registerCallback up to
         * this one, so the codes form one unbroken range starting at 1, the first code Binder
         * leaves to user transactions.
         */
        static final int TRANSACTION_getUniqueId = 13;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface finds it, which is
            // what lets asInterface skip the Proxy inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out; a binder from another process is wrapped in a new Proxy on every
         * call.
         */
        public static IControllerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof IControllerService) ? (IControllerService) iin : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Rejects parcels whose interface token does not match the descriptor that Proxy
            // writes first.
            if (code >= TRANSACTION_registerCallback && code <= TRANSACTION_getUniqueId) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Each case reads arguments in the order the matching Proxy method wrote them, and
            // writes the no-exception header before any result, which Proxy.call's readException
            // expects.
            switch(code) {
                case TRANSACTION_registerCallback:
                    this.registerCallback(IControllerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    this.unregisterCallback(IControllerServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_saySomething:
                    this.saySomething(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isConnected: {
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the Proxy treats any nonzero int as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getButton: {
                    boolean result = this.getButton(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getIntensity: {
                    int result = this.getIntensity();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getBatteryMotion: {
                    float result = this.getBatteryMotion();
                    reply.writeNoException();
                    reply.writeFloat(result);
                    return true;
                }
                case TRANSACTION_startDeviceScan:
                    this.startDeviceScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopDeviceScan:
                    this.stopDeviceScan();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_connectToBondedDevice:
                    this.connectToBondedDevice();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearBondedDevice:
                    this.clearBondedDevice();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getNumBondedDevices: {
                    int result = this.getNumBondedDevices();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getUniqueId: {
                    String result = this.getUniqueId();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Binder's standard interface query, answered with the descriptor and without a
                // token check or exception header.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder, which handles its own built-in transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side for a service in another process: every method builds a request, makes a
         * synchronous transaction through mRemote and decodes the reply.
         */
        private static class Proxy implements IControllerService {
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

            /**
             * The token has to come before any argument, since enforceInterface reads it first.
             */
            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends data, recycles it, and returns the reply positioned after the exception header,
             * which readException turns back into the service's exception. The caller recycles the
             * reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes the transaction two-way, so transact returns only after the
                    // service has filled the reply.
                    this.mRemote.transact(code, data, reply, 0);
                    // Throws here when the reply's header carries an exception instead of the
                    // no-exception marker.
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    // On failure the reply is recycled here because no caller receives it; data is
                    // recycled in every case by the finally, so callers must not touch it after
                    // the call.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                // The reply is recycled at once, since only readException's check was needed.
                call(code, data).recycle();
            }

            /**
             * Reads one int result: a count or intensity as is, or a boolean as 0 or 1.
             */
            private int callInt(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public void registerCallback(IControllerServiceCallback cb) throws RemoteException {
                Parcel data = request();
                // A null callback is sent as a null binder.
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                callVoid(TRANSACTION_registerCallback, data);
            }

            public void unregisterCallback(IControllerServiceCallback cb) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                callVoid(TRANSACTION_unregisterCallback, data);
            }

            public void saySomething(String message) throws RemoteException {
                Parcel data = request();
                data.writeString(message);
                callVoid(TRANSACTION_saySomething, data);
            }

            public boolean isConnected() throws RemoteException {
                return callInt(TRANSACTION_isConnected, request()) != 0;
            }

            public boolean getButton(int id) throws RemoteException {
                Parcel data = request();
                data.writeInt(id);
                return callInt(TRANSACTION_getButton, data) != 0;
            }

            public int getIntensity() throws RemoteException {
                return callInt(TRANSACTION_getIntensity, request());
            }

            public float getBatteryMotion() throws RemoteException {
                // Read with readFloat to match the writeFloat on the service side.
                Parcel reply = call(TRANSACTION_getBatteryMotion, request());
                try {
                    return reply.readFloat();
                } finally {
                    reply.recycle();
                }
            }

            public void startDeviceScan() throws RemoteException {
                callVoid(TRANSACTION_startDeviceScan, request());
            }

            public void stopDeviceScan() throws RemoteException {
                callVoid(TRANSACTION_stopDeviceScan, request());
            }

            public void connectToBondedDevice() throws RemoteException {
                callVoid(TRANSACTION_connectToBondedDevice, request());
            }

            public void clearBondedDevice() throws RemoteException {
                callVoid(TRANSACTION_clearBondedDevice, request());
            }

            public int getNumBondedDevices() throws RemoteException {
                return callInt(TRANSACTION_getNumBondedDevices, request());
            }

            public String getUniqueId() throws RemoteException {
                // The id may come back null, since Parcel's writeString and readString carry null
                // through.
                Parcel reply = call(TRANSACTION_getUniqueId, request());
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }

    void registerCallback(IControllerServiceCallback cb) throws RemoteException;

    void unregisterCallback(IControllerServiceCallback cb) throws RemoteException;

    /** Asks the service to answer with a service message. */
    void saySomething(String message) throws RemoteException;

    boolean isConnected() throws RemoteException;

    /** Whether button id (1 to 4) is held down. */
    boolean getButton(int id) throws RemoteException;

    int getIntensity() throws RemoteException;

    /** The motion unit's battery level, -1 when unknown. */
    float getBatteryMotion() throws RemoteException;

    /** Starts a scan that ends with onDiscoverStatus("finished"). */
    void startDeviceScan() throws RemoteException;

    void stopDeviceScan() throws RemoteException;

    /** Connects to a bonded device; the outcome comes back as onConnection. */
    void connectToBondedDevice() throws RemoteException;

    void clearBondedDevice() throws RemoteException;

    int getNumBondedDevices() throws RemoteException;

    String getUniqueId() throws RemoteException;
}
