package com.intel.aware.source.location;

import static com.intel.aware.source.location.TestSupport.alarm;
import static com.intel.aware.source.location.TestSupport.alarmIn;
import static com.intel.aware.source.location.TestSupport.fire;
import static com.intel.aware.source.location.TestSupport.fix;
import static com.intel.aware.source.location.TestSupport.onWorker;
import static com.intel.aware.source.location.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.intel.aware.source.location.svc.ActivityTrigger;
import com.intel.aware.source.location.svc.IDataCallback;
import com.intel.aware.source.location.svc.LocFetcher;
import com.intel.aware.source.location.svc.PosListener;
import com.intel.context.service.Accessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the location source's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SourceRulesTest {
	/**
	 * Suffix matched with endsWith against the action of the listener's timeout alarm.
	 */
	static final String TIMEOUT = "PosListener.scheduler";
	static final String GPS = LocationManager.GPS_PROVIDER;
	static final String NETWORK = LocationManager.NETWORK_PROVIDER;

	private Application app;
	/**
	 * Synchronized because reports after a fired alarm are awaited with waitFor rather than read
	 * at once.
	 */
	private final List<Location> reported = Collections.synchronizedList(new ArrayList<Location>());
	// PosListener holds its callback weakly, as LocFetcher holds itself: keep it here.
	private final IDataCallback callback = reported::add;
	private PosListener listener;

	@Before
	public void setUp() throws Exception {
		TestSupport.install();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(GPS, true);
		// Built on the main looper, so work it posts runs only when that looper is idled, as
		// waitFor does.
		listener = new PosListener(app, Looper.getMainLooper(), callback);
	}

	@Test
	public void posListenerAcceptsAGoodFixAtOnceOrTheBestOnTheSixthGpsFix() {
		// Each enable starts a new request; a network fix of accuracy 59 and a GPS fix of 29 are
		// each expected to be reported at once.
		listener.enable(0);
		listener.onLocationChanged(fix(NETWORK, 1, 1, 59));
		listener.enable(0);
		listener.onLocationChanged(fix(GPS, 2, 2, 29));
		assertEquals(Arrays.asList(59f, 29f), Arrays.asList(reported.get(0).getAccuracy(), reported.get(1).getAccuracy()));

		// Accuracy 60 is not reported at once, and neither are the first five GPS fixes (50, 40,
		// 45, 45, 45); the network fix does not count toward six.
		listener.enable(0);
		listener.onLocationChanged(fix(NETWORK, 3, 3, 60));
		for (float accuracy : new float[] {50, 40, 45, 45, 45}) {
			listener.onLocationChanged(fix(GPS, 4, 4, accuracy));
		}
		assertEquals(2, reported.size());
		// The sixth GPS fix ends the request with the best accuracy seen, 40, not the latest fix,
		// 45.
		listener.onLocationChanged(fix(GPS, 5, 5, 45));
		assertEquals(3, reported.size());
		assertEquals(40f, reported.get(2).getAccuracy(), 0);
		// Once a fix is reported, no timeout alarm is left.
		assertNull(alarm(TIMEOUT));
	}

	@Test
	public void posListenerTimeoutReportsTheBestFixSeenOrNothing() throws Exception {
		LocationManager lm = app.getSystemService(LocationManager.class);
		listener.enable(0);
		// Enabling sets the timeout about 45 s ahead.
		assertTrue(alarmIn(TIMEOUT, 45));
		listener.onLocationChanged(fix(GPS, 1, 1, 80));
		listener.onLocationChanged(fix(NETWORK, 2, 2, 70));
		// On timeout the best fix is reported whatever its provider: network 70 beats GPS 80, and
		// the updates are removed from the LocationManager.
		fire(TIMEOUT);
		waitFor(() -> reported.size() == 1);
		assertEquals(70f, reported.get(0).getAccuracy(), 0);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		listener.enable(0);
		// With no fix seen, the timeout reports nothing but still removes the updates, which is
		// awaited because it does not happen at once.
		fire(TIMEOUT);
		waitFor(() -> shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(1, reported.size());
	}

	@Test
	public void locFetcherSchedulesRelativeToTheLastFix() throws Exception {
		LocFetcher fetcher = new LocFetcher(app);
		fetcher.init(900);
		// init(900) sets the first fetch alarm for about now.
		waitFor(() -> alarmIn("LocFetcher.scheduler", 0));
		Location last = fix(GPS, 1, 1, 10);
		last.setTime(System.currentTimeMillis() - 300_000);
		// The fix is 300 s old, yet the next alarm is expected a full 900 s from now.
		fetcher.onNewLocation(last);
		assertTrue(alarmIn("LocFetcher.scheduler", 900));
		// A new interval counts from the last fix: 600 − 300 puts the alarm 300 s ahead, and 60 −
		// 300 is already past, so the alarm is set for now.
		fetcher.updateInterval(600);
		waitFor(() -> alarmIn("LocFetcher.scheduler", 300));
		fetcher.updateInterval(60);
		waitFor(() -> alarmIn("LocFetcher.scheduler", 0));
		fetcher.exit();
		assertNull(alarm("LocFetcher.scheduler"));
	}

	@Test
	public void activityTriggerMapsActivitiesToThreeSpeedLevels() throws Exception {
		TestSupport.PlayedSource activity = new TestSupport.PlayedSource();
		List<Integer> levels = Collections.synchronizedList(new ArrayList<Integer>());
		ActivityTrigger trigger = new ActivityTrigger(app, false) {
			@Override
			public void trigger(int speedLevel) {
				levels.add(speedLevel);
			}
		};
		// On a worker because Accessor refuses the main thread.
		onWorker(() -> {
			new Accessor(app).getPublisherInterface().RegisterContextSource("com.intel.aware.activityfacade", activity);
			assertTrue(trigger.init());
			// Expected levels: incar 70; biking, running and walking 5; still 0.
			for (String a : new String[] {"incar", "biking", "running", "walking", "still"}) {
				activity.publish("{\"activity\":\"" + a + "\"}");
			}
			assertTrue(trigger.exit());
			// Published after exit, so no level is added and the list stays at five.
			activity.publish("{\"activity\":\"incar\"}");
			return null;
		});
		assertEquals(Arrays.asList(70, 5, 5, 5, 0), levels);
	}
}
