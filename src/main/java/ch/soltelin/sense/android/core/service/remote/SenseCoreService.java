/*
 * Defines a Binder IPC contract of nine calls between a client and a service process. Stub is the
 * service-side base class: onTransact maps each incoming transaction code to one abstract method.
 * RemoteProxy is the client side: it writes the interface token and the arguments into a Parcel,
 * calls transact, then reads the reply. asInterface decides which of the two a caller gets. Both
 * sides must agree on the transaction codes and on the exact order of writes and reads, and a
 * nullable Parcelable always travels as an int flag (1 or 0) followed by the object when present.
 */
package ch.soltelin.sense.android.core.service.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface SenseCoreService extends IInterface {

	public abstract static class Stub extends Binder implements SenseCoreService {
		/**
		 * Every proxy call writes this token and every stub case checks it with enforceInterface;
		 * it is also the reply to INTERFACE_TRANSACTION, so both peers must use the same value.
		 */
		private static final String DESCRIPTOR = "ch.soltelin.sense.android.core.service.remote.SenseCoreService";
		/**
		 * These codes are the wire contract between RemoteProxy and onTransact; renumbering one
		 * side alone routes a call to the wrong method.
		 */
		static final int TRANSACTION_closeSession = 8;
		static final int TRANSACTION_getService = 7;
		static final int TRANSACTION_getSession = 1;
		static final int TRANSACTION_handleException = 5;
		static final int TRANSACTION_isServiceAvailable = 6;
		static final int TRANSACTION_onTouch = 4;
		static final int TRANSACTION_showMenu = 2;
		static final int TRANSACTION_update = 3;
		static final int TRANSACTION_updateBackgroundStatus = 9;

		/**
		 * Chosen by asInterface when the binder belongs to another process; every method follows
		 * the same obtain, token, arguments, transact, readException, recycle sequence.
		 */
		static class RemoteProxy implements SenseCoreService {
			private IBinder binder;

			RemoteProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void closeSession() throws RemoteException {
				// Both parcels come from the shared pool and are recycled in finally, so they are
				// returned even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(Stub.TRANSACTION_closeSession, data, reply,
							0);
					// readException consumes the header the stub writes with writeNoException and
					// rethrows any exception the remote side recorded instead.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public AndroidParcelableSession getSession() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				AndroidParcelableSession session;

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(Stub.TRANSACTION_getSession, data, reply, 0);
					reply.readException();
					// Reads the presence flag from the stub: 0 means the service returned null,
					// any other value means a serialized session follows.
					if (0 != reply.readInt()) {
						session = AndroidParcelableSession.CREATOR
								.createFromParcel(reply);

					} else {
						session = null;
					}
					return session;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public BusinessServiceInfo getService(String service)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				BusinessServiceInfo info;

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The service name is written after the token, matching the order in which the
					// getService case reads it.
					data.writeString(service);
					binder.transact(Stub.TRANSACTION_getService, data, reply, 0);
					reply.readException();
					if (0 != reply.readInt()) {
						info = BusinessServiceInfo.CREATOR
								.createFromParcel(reply);

					} else {
						info = null;
					}
					return info;
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public void handleException(AndroidParcelableException e)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Null-safe encoding: 1 followed by the exception's fields, or a lone 0, which
					// the handleException case decodes back to null.
					if (e != null) {
						data.writeInt(1);
						e.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					binder.transact(TRANSACTION_handleException, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public boolean isServiceAvailable(String service)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(service);
					binder.transact(Stub.TRANSACTION_isServiceAvailable, data,
							reply, 0);
					reply.readException();
					// Booleans travel as ints; any non-zero value counts as true.
					return 0 != reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onTouch() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(TRANSACTION_onTouch, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void showMenu() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(TRANSACTION_showMenu, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			@Override
			public void update() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(TRANSACTION_update, data, reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void updateBackgroundStatus(boolean isBackground)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// true is sent as 1 and false as 0; the stub decodes this with 0 != readInt.
					data.writeInt(isBackground ? 1 : 0);
					binder.transact(TRANSACTION_updateBackgroundStatus, data,
							reply, 0);
					reply.readException();

				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
		 * returns it directly for in-process callers, skipping parceling.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when it lives in this process and
		 * implements the interface, and otherwise a new RemoteProxy wrapping the binder.
		 */
		public static SenseCoreService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof SenseCoreService) {
				return (SenseCoreService) iin;
			}
			return new RemoteProxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case checks the token, reads arguments in the order the proxy wrote them, calls the
		 * implementation, and writes the no-exception header before any result, because the proxy
		 * calls readException before reading return values.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getSession: {
				data.enforceInterface(DESCRIPTOR);
				AndroidParcelableSession _result = getSession();
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the object that it is being written as a
					// method result.
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_showMenu: {
				data.enforceInterface(DESCRIPTOR);
				showMenu();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_update: {
				data.enforceInterface(DESCRIPTOR);
				update();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onTouch: {
				data.enforceInterface(DESCRIPTOR);
				onTouch();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_handleException: {
				data.enforceInterface(DESCRIPTOR);
				AndroidParcelableException e;
				if (0 != data.readInt()) {
					e = AndroidParcelableException.CREATOR
							.createFromParcel(data);
				} else {
					e = null;
				}
				handleException(e);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isServiceAvailable: {
				data.enforceInterface(DESCRIPTOR);
				String service = data.readString();
				boolean isAvailable = isServiceAvailable(service);
				reply.writeNoException();
				reply.writeInt(isAvailable ? 1 : 0);
				return true;

			}
			case TRANSACTION_getService: {
				data.enforceInterface(DESCRIPTOR);
				String service = data.readString();
				BusinessServiceInfo info = getService(service);
				reply.writeNoException();
				if (info != null) {
					reply.writeInt(1);
					info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_closeSession: {
				data.enforceInterface(DESCRIPTOR);
				closeSession();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateBackgroundStatus: {
				data.enforceInterface(DESCRIPTOR);
				boolean isBackground = 0 != data.readInt();
				updateBackgroundStatus(isBackground);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above are passed to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public abstract void closeSession() throws RemoteException;

	public abstract void handleException(AndroidParcelableException e)
			throws RemoteException;

	public abstract void onTouch() throws RemoteException;

	public abstract void showMenu() throws RemoteException;

	public abstract void update() throws RemoteException;

	public abstract void updateBackgroundStatus(boolean isBackground)
			throws RemoteException;

	public abstract AndroidParcelableSession getSession()
			throws RemoteException;

	/**
	 * May return null; both sides carry null as a 0 flag.
	 */
	public abstract BusinessServiceInfo getService(String serviceAction)
			throws RemoteException;

	public abstract boolean isServiceAvailable(String serviceAction)
			throws RemoteException;

}
