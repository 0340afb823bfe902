/*
 * Drives LocationSource the way the context service would. setUp binds the source through its
 * ISourceAccess binder and registers it under the location identifier through an Accessor. Each
 * test then subscribes with JSON options and watches alarms, passive location listeners, published
 * items and the raw location table. Alarms are found and fired by name through TestSupport, and
 * binder-facing calls run on a worker thread through onWorker. tearDown unsubscribes every
 * subscriber the test created.
 */
package com.intel.aware.source.location;

import static com.intel.aware.source.location.TestSupport.alarm;
import static com.intel.aware.source.location.TestSupport.alarmIn;
import static com.intel.aware.source.location.TestSupport.fire;
import static com.intel.aware.source.location.TestSupport.fix;
import static com.intel.aware.source.location.TestSupport.onWorker;
import static com.intel.aware.source.location.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_RawLocation;
import com.intel.aware.source.location.svc.LocationSource;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFExceptionContainer;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.DateTime;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.Item;
import com.intel.context.service.source.RegisterContextSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.ContextServiceStandIn;

/** LocationSource's jobs, as the context service (the stand-in) and the device drive them. */
@RunWith(RobolectricTestRunner.class)
public class LocationSourceTest {
	/**
	 * FETCH and MIDNIGHT are the names under which TestSupport finds the fetch alarm and the
	 * midnight processing alarm.
	 */
	static final String IDENTIFIER = "com.intel.aware.location";
	static final String FETCH = "LocFetcher.scheduler";
	static final String MIDNIGHT = "ProcessingTrigger.ProcessingTrigger";

	private ContextServiceStandIn service;
	private Application app;
	private Accessor accessor;
	private ISourceAccess source;
	private ShadowLocationManager locations;
	private final List<TestSupport.Subscriber> subscribers = new ArrayList<TestSupport.Subscriber>();

	@Before
	public void setUp() throws Exception {
		service = TestSupport.install();
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf(app.getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		accessor = new Accessor(app);
		LocationSource ls = Robolectric.buildService(LocationSource.class).create().get();
		// asInterface on the binder returned by onBind gives the interface the service holds; it
		// is registered on a worker thread, like the other service calls.
		source = ISourceAccess.Stub.asInterface(ls.onBind(new Intent()));
		onWorker(() -> {
			accessor.getPublisherInterface().RegisterContextSource(IDENTIFIER, source);
			return null;
		});
	}

	@After
	public void tearDown() throws Exception {
		for (TestSupport.Subscriber s : subscribers) {
			onWorker(() -> s.unsubscribe());
		}
	}

	/**
	 * The subscriber is recorded before the assertion, so tearDown still unsubscribes it when the
	 * accepted check fails.
	 */
	private TestSupport.Subscriber subscriber(String options, boolean accepted) throws Exception {
		TestSupport.Subscriber s = new TestSupport.Subscriber(accessor, IDENTIFIER);
		subscribers.add(s);
		assertEquals(accepted, onWorker(() -> s.subscribe(options)));
		return s;
	}

	private static void unsubscribe(TestSupport.Subscriber s) throws Exception {
		assertTrue(onWorker(() -> s.unsubscribe()));
	}

	/** Fires the fetch alarm; the fetcher then sets the next one an interval later. */
	private static void fetchAndExpectNextIn(int seconds) throws Exception {
		// Waiting first avoids firing before activation has set the alarm.
		waitFor(() -> alarm(FETCH) != null);
		fire(FETCH);
		waitFor(() -> alarmIn(FETCH, seconds));
	}

	@Test
	public void bootRegistersTheSourceManifest() throws Exception {
		// The boot broadcast must start RegisterContextSource with this package's name as an
		// extra.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		Intent started = TestSupport.started(RegisterContextSource.class);
		assertEquals(app.getPackageName(), started.getStringExtra("packageName"));
		// a second boot reaches the same service instance, which sends the manifest once again
		RegisterContextSource registrar = Robolectric.buildService(RegisterContextSource.class, started).create().get();
		for (int id = 1; id <= 2; ++id) {
			registrar.onStartCommand(started, 0, id);
			TestSupport.idle(registrar);
		}
		try (InputStream in = app.getAssets().open("ContextSourceManifest.xml")) {
			// Scanner with the \A delimiter reads the whole asset as one token, and that text must
			// equal the manifest recorded for this package.
			String asset = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertEquals(asset, service.manifest(app.getPackageName()));
		}
	}

	@Test
	public void activationStartsEverythingAndBadOptionsStartNothing() throws Exception {
		// Interval 10 is below the allowed range and the second option string is not JSON, so both
		// activations fail and leave no alarms and no listener; a valid subscription then starts
		// both alarms and exactly one passive listener.
		subscriber("{\"mode\":0,\"interval\":10}", false);
		subscriber("not json", false);
		assertNull(alarm(FETCH));
		assertNull(alarm(MIDNIGHT));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		subscriber("{\"mode\":0,\"interval\":900}", true);
		waitFor(() -> alarm(FETCH) != null);
		assertTrue(alarm(MIDNIGHT) != null);
		assertEquals(1, locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
	}

	@Test
	public void passiveFixReachesEverySubscriber() throws Exception {
		// Two subscribers with different intervals each get one item per passive reading; the
		// value is JSON with longitude, latitude, altitude, accuracy and provider, where a network
		// reading gives provider 1, and createdTime is the reading's time in seconds.
		TestSupport.Subscriber a = subscriber("{\"mode\":0,\"interval\":900}", true);
		TestSupport.Subscriber b = subscriber("{\"mode\":0,\"interval\":600}", true);
		Location loc = fix(LocationManager.NETWORK_PROVIDER, 121.5, 31.2, 40);
		loc.setAltitude(12);
		locations.simulateLocation(loc);
		waitFor(() -> a.items.size() == 1 && b.items.size() == 1);
		Item item = b.items.get(0);
		JSONObject value = new JSONObject(item.value);
		assertEquals(121.5, value.getDouble("longitude"), 0);
		assertEquals(31.2, value.getDouble("latitude"), 0);
		assertEquals(12, value.getDouble("altitude"), 0);
		assertEquals(40, value.getDouble("accuracy"), 0);
		assertEquals(1, value.getInt("provider"));
		assertEquals(loc.getTime() / 1000, item.createdTime.gmtTime);
		// A HashSet lookup checks that a DateTime built from the same seconds both equals
		// createdTime and has the same hash code.
		assertTrue(new HashSet<DateTime>(Arrays.asList(new DateTime(false, loc.getTime() / 1000, 0)))
				.contains(item.createdTime));
		assertEquals(item.value, a.items.get(0).value);
	}

	@Test
	public void scheduledFixIsRecorded() throws Exception {
		// Firing the fetch alarm makes the source set a PosListener alarm and take the next
		// reading; that point must reach the raw table within one second of its time, and
		// afterwards the next fetch is 900 seconds away.
		subscriber("{\"mode\":0,\"interval\":900}", true);
		waitFor(() -> alarm(FETCH) != null);
		fire(FETCH);
		waitFor(() -> alarm("PosListener.scheduler") != null);
		Location loc = fix(LocationManager.GPS_PROVIDER, 2.35, 48.85, 12);
		locations.simulateLocation(loc);
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(loc.getTime() - 1000);
		Calendar to = Calendar.getInstance();
		to.setTimeInMillis(loc.getTime() + 1000);
		List<Point> points = onWorker(() -> {
			Table_RawLocation raw = (Table_RawLocation) PosDataOpenHelper.getInstance(app)
					.getTable(Table_RawLocation.class);
			// Polls for up to ten seconds, because the point is stored after simulateLocation
			// returns.
			long end = System.currentTimeMillis() + 10000;
			List<Point> found = raw.getPoints(from, to);
			while (found.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				found = raw.getPoints(from, to);
			}
			return found;
		});
		assertEquals(1, points.size());
		assertEquals(2.35, points.get(0).x, 0);
		assertEquals(48.85, points.get(0).y, 0);
		waitFor(() -> alarmIn(FETCH, 900));
	}

	@Test
	public void activityItemsSetTheFetchIntervalInMode1() throws Exception {
		// A played activity source is registered under the activity identifier before subscribing,
		// and the mode 1 subscription must activate a data set on it.
		TestSupport.PlayedSource activity = new TestSupport.PlayedSource();
		onWorker(() -> {
			accessor.getPublisherInterface().RegisterContextSource("com.intel.aware.activityfacade", activity);
			return null;
		});
		subscriber("{\"mode\":1,\"interval\":900}", true);
		assertTrue(activity.dataSet != null);
		fetchAndExpectNextIn(900);
		String[] values = {"{\"activity\":\"incar\"}", "{\"activity\":\"walking\"}", "{\"activity\":\"still\"}"};
		// Expected seconds until the next fetch after each activity value: incar 50, walking 150,
		// still 900.
		int[] intervals = {50, 150, 900};
		for (int i = 0; i < values.length; ++i) {
			String value = values[i];
			onWorker(() -> {
				activity.publish(value);
				return null;
			});
			// the new interval sets the alarm for now, as no fix came yet; fire that one, not the old
			waitFor(() -> alarmIn(FETCH, 0));
			fetchAndExpectNextIn(intervals[i]);
		}
	}

	@Test
	public void tightestSubscriberWinsAndTheLastOneTearsDown() throws Exception {
		// The accessor count before any subscription is kept so the end of the test can wait for
		// the count to return to it after the last subscriber leaves.
		int accessors = service.accessorCount();
		TestSupport.Subscriber a = subscriber("{\"mode\":0,\"interval\":900}", true);
		TestSupport.Subscriber b = subscriber("{\"mode\":0,\"interval\":300}", true);
		// With intervals 900 and 300 active, the fetch follows 300; once b leaves it goes back to
		// 900, and deactivating an unknown data set returns false.
		fetchAndExpectNextIn(300);
		unsubscribe(b);
		fetchAndExpectNextIn(900);
		assertFalse(onWorker(() -> source.deactivateContext(new DataSetIdent("unknown"),
				new CFExceptionContainer())));

		// Removing the last subscriber clears both alarms and every location listener; after that,
		// an unknown deactivation still returns false.
		unsubscribe(a);
		assertNull(alarm(FETCH));
		assertNull(alarm(MIDNIGHT));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertFalse(onWorker(() -> source.deactivateContext(new DataSetIdent("unknown"),
				new CFExceptionContainer())));
		waitFor(() -> service.accessorCount() == accessors);
	}
}
