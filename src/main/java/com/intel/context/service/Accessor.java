/*
 * Binds to a remote context service and hands out Subscription, Publisher and Historical wrappers
 * around interfaces fetched from the service's remote accessor. Binding, connection, disconnection
 * and unbinding all run as Runnables on one shared background handler thread, so they never
 * overlap. mState is also changed under the connection's monitor, so caller threads blocked in
 * getRemoteAccessor can wait for the bound state. The constructor starts binding. The interface
 * getters block for up to the timeout and throw CFException if no accessor is available.
 * disconnect queues an unbind that waits until binding has completed.
 */
package com.intel.context.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class Accessor {

	/**
	 * Tracks the binding through states 0 to 3. Apart from mState, its fields are written only by
	 * Runnables on the handler thread. getRemoteAccessor reads mRemoteAccessor from the caller's
	 * thread under this object's monitor.
	 */
	private class ContextServiceConnection implements ServiceConnection {

		private IContextFramework mContextFramework = null;

		private IBinder mService;

		private IAccessor mRemoteAccessor = null;

		// a dummy object, passed to the service
		private final Dummy mDummy = new Dummy();

		// waiting tasks to be done as soon as service binding completes
		private final ArrayList<Runnable> mPending = new ArrayList<Runnable>();

		// 0=UNBOUNDED,1=BINDING,2=BOUNDED,3=UNBINDING
		private int mState = 0;

		/**
		 * Every instance shares one handler thread. Its posted Runnables run one at a time, in
		 * posting order, except those sent with postAtFrontOfQueue.
		 */
		private Handler handler() {
			return AccessorHandler.inst().handler();
		}

		/**
		 * called when service is connected
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {

			mService = service;
			// Posting at the front runs setup ahead of work already queued. An unbind waiting in
			// the queue then finds state 2 and executes at once.
			handler().postAtFrontOfQueue(new Runnable() {

				public void run() {
					mContextFramework = IContextFramework.Stub
							.asInterface(mService);

					try {
						mRemoteAccessor = mContextFramework.getAccessor();

						if (mRemoteAccessor != null) {

							mRemoteAccessor.setDummy(mDummy);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					serviceError = 0;

					// mState changes under the monitor so getRemoteAccessor() wakes with a
					// consistent view; notifyAll() releases every blocked caller.
					synchronized (ContextServiceConnection.this) {
						mState = 2;
						ContextServiceConnection.this.notifyAll();
					}
					// Each pending Runnable goes to the front, so they run in reverse order. For
					// pending [A, B], A is posted first and B in front of it, so B runs before A.
					for (Runnable r : mPending)
						handler().postAtFrontOfQueue(r);
					mPending.clear();
				}
			});

		}

		/**
		 * called when service is disconnected
		 */
		public void onServiceDisconnected(ComponentName name) {

			handler().post(new Runnable() {

				public void run() {
					Log.i("Accessor - CAC", "CACService Disconnected");

					synchronized (ContextServiceConnection.this) {
						// State 3 is final here. Later unbind Runnables return at once, and
						// doBindService, which acts only from state 0, will not rebind.
						mState = 3;
					}
					mContext.unbindService(ContextServiceConnection.this);
					mRemoteAccessor = null;
					mContextFramework = null;
					mService = null;
					sendBroadcast("com.intel.context.service.SERVICE_DICONNECTED");
				}
			});

		}

		public void doBindService() {
			handler().post(new Runnable() {

				public void run() {
					// Repeated calls while binding, bound or unbinding do nothing.
					if (mState == 0) {
						Log.i("Accessor - CAC", "CACService Bounded");
						synchronized (ContextServiceConnection.this) {
							mState = 1;
						}
						Intent intent = new Intent("com.intel.context.service.CACService");
						mContext.bindService(intent,
								ContextServiceConnection.this, Context.BIND_AUTO_CREATE);
					}
				}
			});
		}

		public void doUnbindService() {

			handler().post(new Runnable() {

				public void run() {
					if (mState == 3) {
						return;
					}
					// In state 0 or 1 the unbind parks itself in mPending. onServiceConnected
					// re-posts it once the state reaches 2.
					if (mState != 2) {
						mPending.add(this);
						return;
					}
					if (mState == 2) {
						Log.i("Accessor - CAC", "CACService UnBounded");
						synchronized (ContextServiceConnection.this) {
							mState = 3;
						}
						// A failing remote cleanup is only logged, so the local unbind still
						// happens.
						try {
							mContextFramework
									.cleanAccessor(mRemoteAccessor);
						} catch (Exception exp) {
							exp.printStackTrace();
						}
						mRemoteAccessor = null;
						mService = null;
						mContext.unbindService(ContextServiceConnection.this);
						mContextFramework = null;
					}

				}
			});

		}

		/**
		 * get references to remote session interface this is a blocking
		 * operation on caller thread
		 * 
		 * @return the remote accessor, or null if it could not be retrieved
		 *         before a timeout occurs
		 */
		public IAccessor getRemoteAccessor() {

			IAccessor ret = null;

			synchronized (this) {
				// Waits once for at most timeout milliseconds; the notifyAll in onServiceConnected
				// ends the wait early. Null is returned unless the state is 2 afterwards, for
				// example after a 5000 ms timeout.
				if (mState == 0 || mState == 1) {
					try {
						this.wait(timeout);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
				if (mState == 2) {
					ret = mRemoteAccessor;
				}
			}
			return ret;
		}

	}

	public Accessor(Context context) throws CFException {
		if (context == null)
			throw new CFException("Parameter 'context' was incorrect",
					CFException.Source.CFERROR_SRC_INTERFACE,
					CFException.ErrorCode.CFERROR_INVALID_PARAM);
		// The application context lives as long as the process, so the binding does not depend on
		// the caller's component.
		mContext = context.getApplicationContext();
		mConn.doBindService();
	}

	private final ContextServiceConnection mConn = new ContextServiceConnection();

	private Context mContext = null;

	/**
	 * Wait limit in milliseconds for getRemoteAccessor.
	 */
	private int timeout = 5000;

	private int serviceError = 0;

	private Context serviceContext = null;

	public void sendBroadcast(String action) {
		Log.i("Accessor - CAC", "sendBroadcast");

		Intent broadcast = new Intent(action);
		mContext.sendBroadcast(broadcast);
	}

	private void throwGenExp() throws CFException {
		throw new CFException(
				"There was a problem communicating with CAC",
				CFException.Source.CFERROR_SRC_INTERFACE,
				CFException.ErrorCode.CFERROR_INTERNAL);
	}

	public Subscription getSubscriptionInterface() throws CFException  {
		Subscription subscription = null;

		// Service connection callbacks arrive on the main thread, so blocking that thread in
		// getRemoteAccessor would stop onServiceConnected from ever running.
		if (isUIThread()) {
			throw new RuntimeException(
					"Deadlock detected: do not retrieve interfaces from UI thread.");
		}
		IAccessor acc = mConn.getRemoteAccessor();

		if (acc != null) {
			try {
				subscription = new Subscription(acc
						.getSubscriptionInterface());
			} catch (Exception exp) {
				exp.printStackTrace();
				// A remote failure, or a failure building the wrapper, becomes the same generic
				// CFException as a null accessor.
				throwGenExp();
			}
		} else {
			throwGenExp();
		}
		return subscription;
	}

	/**
	 * retrieve remote publication interface
	 * 
	 * @return publication interface
	 */
	public Publisher getPublisherInterface() throws CFException {

		Publisher publisher = null;

		if (isUIThread()) {
			throw new RuntimeException(
					"Deadlock detected: do not retrieve interfaces from UI thread.");
		}

		IAccessor acc = mConn.getRemoteAccessor();

		if (acc != null) {
			try {
				publisher = new Publisher(acc
						.getPublisherInterface());
			} catch (Exception exp) {
				exp.printStackTrace();
				throwGenExp();
			}
		} else {
			throwGenExp();
		}
		return publisher;
	}

	/**
	 * retrieve remote historical interface
	 * 
	 * @return historical interface
	 */
	public Historical getHistoricalInterface()
			throws CFException {

		Historical historical = null;

		if (isUIThread()) {
			throw new RuntimeException(
					"Deadlock detected: do not retrieve interfaces from UI thread.");
		}
		IAccessor acc = mConn.getRemoteAccessor();

		if (acc != null) {
			try {
				historical = new Historical(acc
						.getHistoricalInterface());
			} catch (Exception exp) {
				exp.printStackTrace();
				throwGenExp();
			}
		} else {
			throwGenExp();
		}
		return historical;
	}

	/**
	 * releases the service binding; call when done with the accessor
	 */
	public void disconnect() {
		mConn.doUnbindService();
	}

	private boolean isUIThread() {
		// Decides by comparing the toString text of the main looper's thread with the current
		// thread's.
		String threadID = Looper.getMainLooper().getThread().toString();
		return threadID.equals(Thread.currentThread().toString());
	}

	/**
	 * A lazily created singleton that owns the "acc-hdl" thread. Because inst is synchronized,
	 * only one such thread is started.
	 */
	static class AccessorHandler {

		private static AccessorHandler sInst = null;

		public static synchronized AccessorHandler inst() {
			if (sInst == null) {
				sInst = new AccessorHandler();
			}
			return sInst;
		}

		private Random mRand = new Random();

		private HandlerThread mThread = new HandlerThread("acc-hdl");

		private Handler mHandler;

		private AccessorHandler() {
			mThread.start();
			// getLooper waits until the started thread has prepared its looper, so the handler is
			// usable once the constructor returns.
			mHandler = new Handler(mThread.getLooper());
		}

		public Handler handler() {
			return mHandler;
		}
	}

}
