package com.intel.aware.source.location;

import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.IPublisherBinder;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.Item;
import com.intel.context.service.SubscriptionTuplet;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.intel.aware.source.location.db.Table_RawLocation;
import com.intel.aware.source.location.svc.CacWrapper;
import com.intel.context.service.Accessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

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

	/** Waits for work on other threads, running the main looper meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The alarm whose broadcast action ends with the suffix, or null. */
	public static ScheduledAlarm alarm(String actionSuffix) {
		AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getAction().endsWith(actionSuffix)) {
				return a;
			}
		}
		return null;
	}

	/** True when the alarm is set about this many seconds from now. */
	public static boolean alarmIn(String actionSuffix, int seconds) {
		ScheduledAlarm a = alarm(actionSuffix);
		return a != null && Math.abs(a.triggerAtTime - System.currentTimeMillis() - seconds * 1000L) < 5000;
	}

	public static void fire(String actionSuffix) {
		AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		shadowOf(am).fireAlarm(alarm(actionSuffix));
	}

	/** The Intent that started the service, among those the app started. */
	public static Intent started(Class<?> service) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** Runs a started IntentService on its worker thread, as the system does, and waits for it. */
	public static void runStarted(Class<? extends IntentService> cls, Intent started) throws Exception {
		idle(Robolectric.buildService(cls, started).create().startCommand(0, 1).get());
	}

	/** Waits until an IntentService's worker thread has handled every intent it was given. */
	public static void idle(IntentService service) throws Exception {
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
	}

	public static Location fix(String provider, double lon, double lat, float accuracy) {
		Location loc = new Location(provider);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setAccuracy(accuracy);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/** Seconds at the given local time, days before today. */
	public static long secondsAt(int daysAgo, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	public static final double[] PLACE_A = {121.40, 31.20};
	public static final double[] PLACE_B = {121.43, 31.21};

	/**
	 * Fixes {seconds, longitude, latitude, accuracy}, a minute apart from 10:00: ten at one place,
	 * ten moving to the other place, ten there.
	 */
	public static List<double[]> trip(int daysAgo, double[] from, double[] to) {
		List<double[]> fixes = new ArrayList<double[]>();
		long t = secondsAt(daysAgo, 10, 0);
		for (int i = 0; i < 30; ++i) {
			double f = i < 10 ? 0 : i < 20 ? (i - 9) / 11.0 : 1;
			fixes.add(new double[] {t + 60 * i, from[0] + f * (to[0] - from[0]), from[1] + f * (to[1] - from[1]), 10});
		}
		return fixes;
	}

	/** Two finished days: A to B two days ago, B back to A yesterday. */
	public static List<double[]> twoDays() {
		List<double[]> fixes = trip(2, PLACE_A, PLACE_B);
		fixes.addAll(trip(1, PLACE_B, PLACE_A));
		return fixes;
	}

	/** Stores the fixes in the raw table, as the app's own injection does. */
	public static void store(List<double[]> fixes) throws Exception {
		onWorker(() -> {
			PosDataOpenHelper helper = PosDataOpenHelper.getInstance(RuntimeEnvironment.getApplication());
			assertTrue(helper.init());
			Table_RawLocation raw = (Table_RawLocation) helper.getTable(Table_RawLocation.class);
			for (double[] f : fixes) {
				ContentValues cv = new ContentValues();
				cv.put("timestamp", (long) f[0]);
				cv.put("longitude", f[1]);
				cv.put("latitude", f[2]);
				cv.put("altitude", 0);
				cv.put("accuracy", f[3]);
				cv.put("provider", 0);
				assertTrue(raw.insert(cv));
			}
			return null;
		});
	}

	/** A subscriber as the app's CacWrapper makes one, keeping what it receives. */
	public static class Subscriber extends CacWrapper {
		public final List<Item> items = Collections.synchronizedList(new ArrayList<Item>());

		public Subscriber(Accessor accessor, String identifier) {
			super(accessor, identifier, "test");
		}

		@Override
		public void itemReceived(Item item) {
			items.add(item);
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
