/*
 * Checks the daily mining of stored locations into POIs and trails. Data are stored through
 * TestSupport, and mining runs either by starting MiningService or by calling
 * SmartTrailAlgo.processing directly. mined reads back the last processed time, all POIs and all
 * trails on a worker thread. The tests cover the midnight alarm path, repeated runs, the wake
 * lock, noise removal, short trails and days that were already processed.
 */
package com.intel.aware.source.location;

import static com.intel.aware.source.location.TestSupport.onWorker;
import static com.intel.aware.source.location.TestSupport.secondsAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.intel.aware.source.location.algo.PoiPoint;
import com.intel.aware.source.location.algo.SmartTrailAlgo;
import com.intel.aware.source.location.algo.TrailDescriptor;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_LastProcessed;
import com.intel.aware.source.location.db.Table_Poi;
import com.intel.aware.source.location.db.TrailHelper;
import com.intel.aware.source.location.svc.MiningService;
import com.intel.aware.source.location.svc.ProcessingTrigger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Daily mining of points of interest and trails. */
@RunWith(RobolectricTestRunner.class)
public class MiningTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.install();
		app = RuntimeEnvironment.getApplication();
	}

	/** What is stored: last processed day, POIs, trails. */
	private static class Mined {
		long lastProcessed;
		List<PoiPoint> pois;
		List<TrailDescriptor> trails;
	}

	private Mined mined() throws Exception {
		return onWorker(() -> {
			PosDataOpenHelper helper = PosDataOpenHelper.getInstance(app);
			// init is asserted to succeed before any table is read.
			assertTrue(helper.init());
			Mined m = new Mined();
			m.lastProcessed = ((Table_LastProcessed) helper.getTable(Table_LastProcessed.class)).get();
			m.pois = ((Table_Poi) helper.getTable(Table_Poi.class)).getPOIs(0);
			m.trails = TrailHelper.getTrails(0);
			return m;
		});
	}

	private static void run(Intent started) throws Exception {
		TestSupport.runStarted(MiningService.class, started);
	}

	@Test
	public void midnightAlarmMinesEachFinishedDayOnce() throws Exception {
		TestSupport.store(TestSupport.twoDays());
		// Started without the alarm's extra, the service mines nothing and lastProcessed stays 0.
		run(new Intent(app, MiningService.class));
		assertEquals(0, mined().lastProcessed);

		// init sets the midnight alarm; firing it must start MiningService with a positive
		// alarm-time extra.
		new ProcessingTrigger(app).init();
		TestSupport.fire("ProcessingTrigger.ProcessingTrigger");
		shadowOf(app.getMainLooper()).idle();
		Intent started = TestSupport.started(MiningService.class);
		assertTrue(started.getLongExtra(ProcessingTrigger.EXTRA_ALARM_TIME, -1) > 0);
		// Running the same intent twice must give the same result each time: lastProcessed at
		// secondsAt(1, 0, 0), two POIs with freq 2, and one two-point trail travelled once each
		// way, so a processed day is not counted again.
		for (int i = 0; i < 2; ++i) {
			run(started);
			Mined m = mined();
			assertEquals(secondsAt(1, 0, 0), m.lastProcessed);
			assertEquals(2, m.pois.size());
			for (PoiPoint p : m.pois) {
				assertEquals(2, p.freq);
			}
			assertEquals(1, m.trails.size());
			assertEquals(1, m.trails.get(0).cnt_along);
			assertEquals(1, m.trails.get(0).cnt_reverse);
			assertEquals(2, m.trails.get(0).trail.size());
		}
		// The latest wake lock was acquired exactly once and is released by the time the run
		// returns.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());
	}

	@Test
	public void noiseAndShortTrailsAreDroppedAndEmptyDaysAreNotRevisited() throws Exception {
		List<double[]> fixes = new ArrayList<double[]>();
		long t = secondsAt(3, 9, 0);
		// Points are a minute apart on one latitude, so only longitude separates the groups.
		for (int i = 0; i < 25; ++i) {
			// ten at A, five (noise) far away, ten at a place 500 m from A
			double lon = i < 10 ? 121.40 : i < 15 ? 121.50 : 121.405;
			fixes.add(new double[] {t + 60 * i, lon, 31.20, 10});
		}
		TestSupport.store(fixes);
		onWorker(() -> {
			new SmartTrailAlgo(app).processing(System.currentTimeMillis());
			return null;
		});
		Mined m = mined();
		// The two groups of ten become POIs, the five far points are dropped as noise, and no
		// trail is stored, while lastProcessed still advances to secondsAt(1, 0, 0).
		assertEquals(2, m.pois.size());
		assertEquals(0, m.trails.size());
		assertEquals(secondsAt(1, 0, 0), m.lastProcessed);

		// fixes that arrive late for an empty day that was processed are not mined
		TestSupport.store(TestSupport.trip(2, TestSupport.PLACE_A, TestSupport.PLACE_B));
		onWorker(() -> {
			new SmartTrailAlgo(app).processing(System.currentTimeMillis());
			return null;
		});
		assertEquals(2, mined().pois.size());
	}
}
