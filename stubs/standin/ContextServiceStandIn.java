/*
 * Stand-in of the context framework service (the host the app calls CAC), for running the app
 * here; not part of the app. install() puts it on Robolectric's application for the Intent action
 * that Accessor binds. It gives each client an accessor with a working historical store
 * (HistoricalStandIn), subscriptions that route published items to observers, and a registry of
 * sources that it activates and deactivates for subscribers. Binders are local here, so each
 * out CFExceptionContainer is the caller's own: it is cleared on success and set on failure.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.CFSubscriptionState;
import com.intel.context.service.CFSubscriptionState.CFActionCode;
import com.intel.context.service.CFSubscriptionState.CFActionStatus;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.IAccessor;
import com.intel.context.service.IContextFramework;
import com.intel.context.service.IHistoricalBinder;
import com.intel.context.service.IItemObserver;
import com.intel.context.service.IPublisherBinder;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.ISubscriptionBinder;
import com.intel.context.service.Item;
import com.intel.context.service.SubscriptionTuplet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class ContextServiceStandIn extends IContextFramework.Stub {
	public static final String ACTION = "com.intel.context.service.CACService";

	public final HistoricalStandIn historical = new HistoricalStandIn();
	private final List<IAccessor> mAccessors = new ArrayList<IAccessor>();
	private final Map<String, ISourceAccess> mSources = new HashMap<String, ISourceAccess>();
	private final Map<String, String> mManifests = new HashMap<String, String>();
	private final List<Registration> mRegistrations = new ArrayList<Registration>();
	private int mNextDataSet = 1;

	private static class Registration {
		final IItemObserver observer;
		final String identifier;
		final DataSetIdent dataSet;

		Registration(IItemObserver observer, String identifier, DataSetIdent dataSet) {
			this.observer = observer;
			this.identifier = identifier;
			this.dataSet = dataSet;
		}
	}

	/** Makes the stand-in the service that binding the CACService action reaches. */
	public static ContextServiceStandIn install(Application app) {
		ContextServiceStandIn service = new ContextServiceStandIn();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION),
				new ComponentName("com.intel.context.service", "CACService"), service);
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		return service;
	}

	/** The source manifest registered under this id, or null. */
	public synchronized String manifest(String sourceId) {
		return mManifests.get(sourceId);
	}

	/** How many accessors clients hold now. */
	public synchronized int accessorCount() {
		return mAccessors.size();
	}

	@Override
	public synchronized IAccessor getAccessor() {
		IAccessor accessor = new IAccessor.Stub() {
			// the client's token, which a service watches for the client's death
			private IBinder mDummy;

			@Override
			public void setDummy(IBinder dummy) {
				mDummy = dummy;
			}

			@Override
			public IHistoricalBinder getHistoricalInterface() {
				return historical;
			}

			@Override
			public ISubscriptionBinder getSubscriptionInterface() {
				return subscription;
			}

			@Override
			public IPublisherBinder getPublisherInterface() {
				return publisher;
			}
		};
		mAccessors.add(accessor);
		return accessor;
	}

	@Override
	public synchronized void cleanAccessor(IAccessor accessor) {
		mAccessors.remove(accessor);
	}

	private synchronized ISourceAccess source(String identifier) {
		return mSources.get(identifier);
	}

	private static CFSubscriptionState state(CFActionCode action, CFActionStatus status) {
		CFSubscriptionState state = new CFSubscriptionState();
		state.action_code = action.getCode();
		state.status_code = status.getCode();
		return state;
	}

	// Sources and observers are called with no lock held: they call back into the stand-in,
	// from this thread and from the Accessor's own.
	private final ISubscriptionBinder.Stub subscription = new ISubscriptionBinder.Stub() {
		@Override
		public DataSetIdent addItemObserver(IItemObserver observer, SubscriptionTuplet options,
				CFExceptionContainer error) throws RemoteException {
			Registration reg;
			synchronized (ContextServiceStandIn.this) {
				reg = new Registration(observer, options.identifier, new DataSetIdent("ds" + mNextDataSet++));
				mRegistrations.add(reg);
			}
			CFActionStatus status = CFActionStatus.ASTATUS_SUBSCRIPTION_OK;
			ISourceAccess source = source(options.identifier);
			if (source != null) {
				CFExceptionContainer sourceError = new CFExceptionContainer();
				if (!source.activateContext(options, reg.dataSet, publisher, sourceError)) {
					status = CFActionStatus.ASTATUS_ACTIVATING_CONTEXT_ERROR;
					synchronized (ContextServiceStandIn.this) {
						mRegistrations.remove(reg);
					}
				}
			}
			error.setE(null);
			observer.subscriptionStatus(reg.dataSet, state(CFActionCode.ACODE_ADD_ITEM_OBSERVER, status));
			return reg.dataSet;
		}

		@Override
		public boolean removeAllItemObservers(IItemObserver observer, CFExceptionContainer error)
				throws RemoteException {
			List<Registration> removed = new ArrayList<Registration>();
			synchronized (ContextServiceStandIn.this) {
				for (Registration reg : mRegistrations) {
					if (reg.observer.equals(observer)) {
						removed.add(reg);
					}
				}
				mRegistrations.removeAll(removed);
			}
			for (Registration reg : removed) {
				ISourceAccess source = source(reg.identifier);
				if (source != null) {
					source.deactivateContext(reg.dataSet, new CFExceptionContainer());
				}
			}
			error.setE(null);
			observer.subscriptionStatus(null, state(CFActionCode.ACODE_REMOVE_ALL_ITEM_OBSERVER,
					CFActionStatus.ASTATUS_ALL_SUBSCRIPTION_REMOVED_OK));
			return true;
		}
	};

	private final IPublisherBinder.Stub publisher = new IPublisherBinder.Stub() {
		@Override
		public void RegisterContextSource(String contextType, ISourceAccess source,
				CFExceptionContainer error) throws RemoteException {
			source.init();
			synchronized (ContextServiceStandIn.this) {
				mSources.put(contextType, source);
			}
			error.setE(null);
		}

		@Override
		public boolean RegisterNewContextSource(String sourceID, String xmlRepresentation,
				String fileName, CFExceptionContainer error) {
			if (xmlRepresentation.isEmpty()) {
				error.setE(HistoricalStandIn.fail("Empty manifest for " + sourceID));
				return false;
			}
			synchronized (ContextServiceStandIn.this) {
				mManifests.put(sourceID, xmlRepresentation);
			}
			error.setE(null);
			return true;
		}

		@Override
		public void publishContextUpdate(DataSetIdent dataSet, Item item) throws RemoteException {
			List<IItemObserver> observers = new ArrayList<IItemObserver>();
			synchronized (ContextServiceStandIn.this) {
				for (Registration reg : mRegistrations) {
					if (reg.dataSet.id.equals(dataSet.id)) {
						observers.add(reg.observer);
					}
				}
			}
			for (IItemObserver observer : observers) {
				observer.itemReceived(item);
			}
		}
	};
}
