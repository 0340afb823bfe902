package com.intel.aware.source.location;

import static com.intel.aware.source.location.TestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.location.Location;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.algo.PoiPoint;
import com.intel.aware.source.location.algo.Trail;
import com.intel.aware.source.location.algo.TrailDescriptor;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_LastProcessed;
import com.intel.aware.source.location.db.Table_Poi;
import com.intel.aware.source.location.db.Table_RawLocation;
import com.intel.aware.source.location.db.TrailHelper;
import com.intel.aware.source.location.svc.CacWrapper;
import com.intel.context.service.Accessor;
import com.intel.context.service.CFException;
import com.intel.context.service.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ContextServiceStandIn;

/** The app's storage and its client calls, through the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	/**
	 * Kept so a test can read which source manifests were registered.
	 */
	private ContextServiceStandIn service;

	@Before
	public void setUp() throws Exception {
		service = TestSupport.install();
	}

	/**
	 * getPoints takes Calendar bounds; this turns seconds since the epoch into one.
	 */
	private static Calendar at(long seconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		return c;
	}

	/**
	 * A raw row in the column names the raw table's insert takes, with the timestamp in seconds
	 * and provider 0.
	 */
	private static ContentValues fix(long seconds, double lon, double lat, float accuracy) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", seconds);
		cv.put("longitude", lon);
		cv.put("latitude", lat);
		cv.put("altitude", 0);
		cv.put("accuracy", accuracy);
		cv.put("provider", 0);
		return cv;
	}

	@Test
	public void tablesRoundTripAndSurviveAnotherInit() throws Exception {
		onWorker(() -> {
			PosDataOpenHelper helper = PosDataOpenHelper.getInstance(RuntimeEnvironment.getApplication());
			assertTrue(helper.init());

			Table_RawLocation raw = (Table_RawLocation) helper.getTable(Table_RawLocation.class);
			// Four rows: 3000 s (accuracy 5), a Location at 2000500 ms (accuracy 20), 1500 s
			// (accuracy 100) and 1000 s (accuracy 10).
			assertTrue(raw.insert(fix(3000, 1, 1, 5)));
			Location loc = new Location("network");
			loc.setTime(2000_500L);
			loc.setLongitude(2);
			loc.setLatitude(3);
			loc.setAccuracy(20);
			assertTrue(raw.insert(loc));
			assertTrue(raw.insert(fix(1500, 9, 9, 100)));
			assertTrue(raw.insert(fix(1000, 4, 5, 10)));
			// Only the 1000 s and 2000 s rows come back, in time order; the later 0 to 4000 range
			// yields three of the four, so one row is dropped whatever the range.
			List<Point> points = raw.getPoints(at(1000), at(3000));
			assertEquals(2, points.size());
			assertEquals(1000, points.get(0).timestamp);
			assertEquals(4.0, points.get(0).x, 0);
			// The Location's 2000500 ms is read back as 2000 s, and x and y are longitude and
			// latitude: 4 from the 1000 s row, 3 from the Location.
			assertEquals(2000, points.get(1).timestamp);
			assertEquals(3.0, points.get(1).y, 0);

			Table_Poi poi = (Table_Poi) helper.getTable(Table_Poi.class);
			PoiPoint p = new PoiPoint(new Point(10, 20, 100), -1);
			// A point with id −1 is stored as a new POI with id 1; storing the same object again
			// returns 1 and raises its freq to 2.
			assertEquals(1, poi.update(p));
			p.timestamp = 200;
			assertEquals(1, poi.update(p));
			// A second place gets id 2 with freq 1, and getPOIs lists id 1 first.
			assertEquals(2, poi.update(new PoiPoint(new Point(30, 40, 150), -1)));
			List<PoiPoint> pois = poi.getPOIs(0);
			assertEquals(2, pois.size());
			assertEquals(1, pois.get(0).id);
			assertEquals(2, pois.get(0).freq);
			assertEquals(1, pois.get(1).freq);

			TrailDescriptor desc = new TrailDescriptor();
			desc.id = -1;
			desc.cnt_along = 1;
			desc.trail = new Trail(Arrays.asList(new Point(1, 1), new Point(2, 2), new Point(3, 1)));
			// A trail with id −1 is inserted and gets a non-negative id; updating it with
			// cnt_reverse set keeps that id and stores one trail with both counts at 1.
			long id = TrailHelper.update(desc);
			assertTrue(id >= 0);
			desc.cnt_reverse = 1;
			assertEquals(id, TrailHelper.update(desc));
			List<TrailDescriptor> trails = TrailHelper.getTrails(0);
			assertEquals(1, trails.size());
			assertEquals(1, trails.get(0).cnt_along);
			assertEquals(1, trails.get(0).cnt_reverse);
			// The trail's three points round-trip in order, with their coordinates intact.
			List<Point> tp = trails.get(0).trail.getPointsList();
			assertEquals(3, tp.size());
			assertEquals(2.0, tp.get(1).x, 0);
			assertEquals(1.0, tp.get(2).y, 0);

			Table_LastProcessed last = (Table_LastProcessed) helper.getTable(Table_LastProcessed.class);
			// The mark reads 0 before any put; each put replaces it, so 500 then 700 leaves 700.
			assertEquals(0, last.get());
			assertTrue(last.put(500));
			assertTrue(last.put(700));
			assertEquals(700, last.get());

			// exit then init must keep the stored rows: both POIs, and three raw points over 0 to
			// 4000 s.
			helper.exit();
			assertTrue(helper.init());
			assertEquals(2, ((Table_Poi) helper.getTable(Table_Poi.class)).getPOIs(0).size());
			assertEquals(3, ((Table_RawLocation) helper.getTable(Table_RawLocation.class))
					.getPoints(at(0), at(4000)).size());
			return null;
		});
	}

	@Test
	public void accessorRefusesMainThreadAndHistoricalRethrowsServiceErrors() throws Exception {
		Accessor accessor = new Accessor(RuntimeEnvironment.getApplication());
		try {
			// On the main thread Accessor throws a RuntimeException whose message starts "Deadlock
			// detected".
			accessor.getHistoricalInterface();
			fail("main thread accepted");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("Deadlock detected"));
		}
		onWorker(() -> {
			try {
				accessor.getHistoricalInterface().getStoredData("{\"dataSet\":\"none\"}");
				fail("unknown data set answered");
			} catch (CFException expected) {
				assertTrue(expected.getMessage().contains("none"));
			}
			return null;
		});
	}

	@Test
	public void cacWrapperSubscribesReceivesAndUnsubscribes() throws Exception {
		TestSupport.PlayedSource source = new TestSupport.PlayedSource();
		List<String> received = new ArrayList<String>();
		Accessor accessor = new Accessor(RuntimeEnvironment.getApplication());
		// The anonymous subclass records each received item's value.
		CacWrapper wrapper = new CacWrapper(accessor, "test.source", "test") {
			@Override
			public void itemReceived(Item item) {
				received.add(item.value);
			}
		};
		onWorker(() -> {
			// Registered first, so subscribing activates the played source and publish has a
			// publisher.
			accessor.getPublisherInterface().RegisterContextSource("test.source", source);
			assertTrue(wrapper.subscribe("{}"));
			source.publish("one");
			// After unsubscribe, "two" reaches no observer; a second unsubscribe returns false.
			assertTrue(wrapper.unsubscribe());
			source.publish("two");
			assertFalse(wrapper.unsubscribe());
			return null;
		});
		assertEquals(Arrays.asList("one"), received);
		assertNull(service.manifest("test.source"));
	}
}
