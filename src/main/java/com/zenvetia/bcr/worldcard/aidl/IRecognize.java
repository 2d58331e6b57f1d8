/*
 * Defines a Binder contract with three calls: start, stop with a cancel flag, and a query that
 * returns a boolean. It also provides both ends of the transport. asInterface turns an IBinder
 * into this interface, returning the local object when the binder is in the same process and a
 * Proxy otherwise. A Proxy call writes the descriptor token and its arguments into a Parcel, sends
 * it under a fixed transaction code, and reads back an exception marker and any result.
 * Stub.onTransact checks the token, decodes the same layout and calls the implementation. Booleans
 * travel as int 1 or 0.
 */
package com.zenvetia.bcr.worldcard.aidl;

public interface IRecognize extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements IRecognize {
        /**
         * Every request carries this token first, and enforceInterface checks it, so both ends
         * must use exactly this string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.zenvetia.bcr.worldcard.aidl.IRecognize";

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object, which is
            // how asInterface skips marshalling inside one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRecognize asInterface(android.os.IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRecognize))) {
                return ((IRecognize) iin);
            }
            return new Proxy(obj);
        }

        @Override
		public android.os.IBinder asBinder() {
            return this;
        }

        @Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // This is the system query for the descriptor, so it carries no token and is
                // answered before any check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startRecognize: {
                    data.enforceInterface(DESCRIPTOR);
                    this.startRecognize();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopRecognize: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0;
                    // Any non-zero int reads as true; the Proxy writes 1 for true and 0 for false.
                    _arg0 = (0 != data.readInt());
                    this.stopRecognize(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isRecognize: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRecognize();
                    // The exception marker must come before the result, because the Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Codes not listed here go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRecognize {
            /**
             * This fallback is shared by every proxy through the static field and is consulted
             * only when transact returns false.
             */
            public static IRecognize sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
			public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
			public void startRecognize() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_startRecognize, _data, _reply, 0);
                    // A false return from transact means the remote did not handle the code, so
                    // the call goes to the default implementation when one is set.
                    if (!_status && IRecognize.Stub.getDefaultImpl() != null) {
                        IRecognize.Stub.getDefaultImpl().startRecognize();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
			public void stopRecognize(boolean isCancel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isCancel) ? (1) : (0)));
                    boolean _status = mRemote.transact(TRANSACTION_stopRecognize, _data, _reply, 0);
                    if (!_status && IRecognize.Stub.getDefaultImpl() != null) {
                        IRecognize.Stub.getDefaultImpl().stopRecognize(isCancel);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
			public boolean isRecognize() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_isRecognize, _data, _reply, 0);
                    if (!_status && IRecognize.Stub.getDefaultImpl() != null) {
                        return IRecognize.Stub.getDefaultImpl().isRecognize();
                    }
                    _reply.readException();
                    // If the reply marker carries an exception, readException throws before this
                    // read; otherwise the boolean follows the marker.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION that the Stub switch and the Proxy share,
         * so reordering them changes the wire protocol for any peer built with the old numbers.
         */
        static final int TRANSACTION_startRecognize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopRecognize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRecognize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);

        public static boolean setDefaultImpl(IRecognize impl) {
            // Only the first non-null implementation is kept
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRecognize getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * This is a no-op implementation: isRecognize answers false, the other calls do nothing, and
     * asBinder is null, so it can serve setDefaultImpl as a fallback that never throws.
     */
    public static class Default implements IRecognize {
        @Override
		public android.os.IBinder asBinder() {
            return null;
        }

        @Override
		public boolean isRecognize() throws android.os.RemoteException {
            return false;
        }

        @Override
		public void startRecognize() throws android.os.RemoteException {
        }

        @Override
		public void stopRecognize(boolean isCancel) throws android.os.RemoteException {
        }
    }

    public void startRecognize() throws android.os.RemoteException;

    public void stopRecognize(boolean isCancel) throws android.os.RemoteException;

    public boolean isRecognize() throws android.os.RemoteException;
}
