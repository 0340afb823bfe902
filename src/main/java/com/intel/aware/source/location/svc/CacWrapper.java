/*
 * Wraps one subscription to a named context-service source and turns its asynchronous status
 * replies into blocking calls. subscribe and unsubscribe each reset the shared observer and send
 * the request. Each then waits on the observer for its first subscriptionStatus callback and
 * checks that reply's action code and status. Items from the source pass through the same observer
 * to the subclass's itemReceived. The stored DataSetIdent marks an open subscription, so
 * unsubscribe only sends a request after subscribe has run.
 */
package com.intel.aware.source.location.svc;

import android.os.RemoteException;
import android.util.Log;

import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.ItemObserver;
import com.intel.context.service.Subscription;
import com.intel.context.service.SubscriptionTuplet;

import java.lang.ref.WeakReference;

public abstract class CacWrapper {
	public abstract void itemReceived(Item item);
	
	public CacWrapper(Accessor acc, String source, String tag) {
		mAccessor = acc;
		mSourceStr = source;
		mTAG = tag;
	}
	
	public boolean subscribe(String opt) throws CFException {
		boolean result = true;
		Subscription subscription = mAccessor.getSubscriptionInterface();
		SubscriptionTuplet tup = new SubscriptionTuplet();
		tup.identifier = mSourceStr;
		tup.options = opt;
		// The reset comes before the request, so a status that arrives before waitTrigger is
		// called is still kept. It also stops a reply from an earlier call being read as this
		// call's reply.
		mObserver.reset();
		// Stored as soon as the request returns, even if the status that follows reports failure.
		mDataIdent = subscription.addItemObserver(mObserver, tup);
		try {
			// Blocks the calling thread until the service reports a status. If the thread is
			// interrupted, the wait ends and the call returns false.
			CFSubscriptionState stats = mObserver.waitTrigger();
			if (stats == null) {
				throw new CFException(
						"subscriptionStatus callback with no returned state",
						CFException.Source.CFERROR_SRC_INTERFACE,
						CFException.ErrorCode.CFERROR_INTERNAL);
			}
			if (stats.getActionCode() != CFSubscriptionState.CFActionCode.ACODE_ADD_ITEM_OBSERVER) {
				result = false;
				Log.e(mTAG, "subscribe - action_code - " + stats.getActionCode().toString());
			} else if (stats.getActionStatus() != CFSubscriptionState.CFActionStatus.ASTATUS_SUBSCRIPTION_OK) {
				result = false;
				Log.e(mTAG, "subscribe - status_code - " + stats.getActionStatus().toString());
			}
		} catch (InterruptedException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean unsubscribe() throws CFException {
		boolean result = true;
		
		if (mDataIdent == null) {
			Log.e(mTAG, "[ERROR] No subscription");
			result = false;
		} else {
			// Cleared before the request is sent, so a later unsubscribe logs an error and returns
			// false even if this one fails or throws.
			mDataIdent = null;
			Subscription subscription = mAccessor.getSubscriptionInterface();
			mObserver.reset();
			subscription.removeAllItemObservers(mObserver);
			try {
				CFSubscriptionState stats = mObserver.waitTrigger();
				if (stats == null) {
					throw new CFException(
							"subscriptionStatus callback with no returned state",
							CFException.Source.CFERROR_SRC_INTERFACE,
							CFException.ErrorCode.CFERROR_INTERNAL);
				}
				if (stats.getActionCode() != CFSubscriptionState.CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER) {
					result = false;
					Log.e(mTAG, "unsubscribe - action_code - " + stats.getActionCode().toString());
				} else if (stats.getActionStatus() != CFSubscriptionState.CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK) {
					result = false;
					Log.e(mTAG, "unsubscribe - status_code - " + stats.getActionStatus().toString());
				}
			} catch (InterruptedException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}
	//----------------------------------------------------------------------------------------------------------------
	private class MyObserver implements ItemObserver {

		/**
		 * Holds the wrapper weakly; an item that arrives after the wrapper is gone is logged and
		 * dropped.
		 */
		public MyObserver(CacWrapper wrapper) {
			mWrapper = new WeakReference<CacWrapper>(wrapper);
		}
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.intel.context.service.ItemObserver#itemReceived(com.intel.context
		 * .service.Item)
		 */
		@Override
		public void itemReceived(Item item) throws RemoteException {
			Log.v(mTAG, "itemReceived - " + item.getValue());
			CacWrapper w = mWrapper.get();
			if (w != null) {
				w.itemReceived(item);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.intel.context.service.ItemObserver#subscriptionStatus(com.intel
		 * .context.service.DataSetIdent,
		 * com.intel.context.service.CFSubscriptionState)
		 */
		@Override
		public synchronized void subscriptionStatus(DataSetIdent dsi,
				CFSubscriptionState state) throws RemoteException {
			// Only the first status after each reset is kept and wakes the waiters. Any later
			// status is logged and ignored until the next reset.
			if (mIsTriggered) {
				Log.w(mTAG, "[Fatal] Twice trigged subscriptionStatus happened");
			} else {
				mStats = state;
				mIsTriggered = true;
				notifyAll();
			}
		}
		
		public synchronized void reset() {
			mStats = null;
			mIsTriggered = false;
		}
		
		public synchronized CFSubscriptionState waitTrigger() throws InterruptedException {
			// Loops because wait can return without a notify. Returns at once when the status came
			// before this call.
			while (!mIsTriggered) {
				wait();
			}
			return mStats;
		}
		
		private CFSubscriptionState mStats;
		private boolean mIsTriggered;
		private final WeakReference<CacWrapper> mWrapper;
	}

	// --------------------------------------------------------
	private final Accessor mAccessor;
	private final MyObserver mObserver = new MyObserver(this);
	private DataSetIdent mDataIdent;
	private final String mSourceStr;
	private final String mTAG;

}
