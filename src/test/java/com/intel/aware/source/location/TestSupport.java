package com.intel.aware.source.location;

import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.IPublisherBinder;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.Item;
import com.intel.context.service.SubscriptionTuplet;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.ContextServiceStandIn;

/** Installs the service stand-in on this test's application, and runs work off the main thread. */
public final class TestSupport {
	private TestSupport() {
	}

	public static ContextServiceStandIn install() throws Exception {
		// The helper is process-wide; a new test has a new application and a new service.
		Field f = PosDataOpenHelper.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		return ContextServiceStandIn.install(RuntimeEnvironment.getApplication());
	}

	/** Accessor refuses the main thread; the app's callers run on workers. */
	public static <T> T onWorker(Callable<T> work) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			return ex.submit(work).get(20, TimeUnit.SECONDS);
		} finally {
			ex.shutdown();
		}
	}

	/** A source played by the test: it keeps what the service activates it with. */
	public static class PlayedSource extends ISourceAccess.Stub {
		public volatile IPublisherBinder publisher;
		public volatile DataSetIdent dataSet;

		@Override
		public void init() {
		}

		@Override
		public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet,
				IPublisherBinder publisher, CFExceptionContainer error) {
			this.publisher = publisher;
			this.dataSet = dataSet;
			error.setE(null);
			return true;
		}

		@Override
		public boolean deactivateContext(DataSetIdent dataSet, CFExceptionContainer error) {
			error.setE(null);
			return true;
		}

		@Override
		public void updateContext() {
		}

		public void publish(String value) throws Exception {
			Item item = new Item();
			item.value = value;
			publisher.publishContextUpdate(dataSet, item);
		}
	}
}
