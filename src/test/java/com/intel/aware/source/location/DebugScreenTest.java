/*
 * Drives the DebugMain activity under Robolectric. button1 loads locations from PosData.txt on
 * external storage into the raw location table, and when that file is missing it reads them from
 * the location table of the debug database instead. button2, button3 and button4 export raw
 * points, POIs and trails as CSV files. Each tap runs in the background with all four buttons
 * disabled, and the title reports the result. Data are seeded through TestSupport and read back on
 * a worker thread from PosDataOpenHelper's tables.
 */
package com.intel.aware.source.location;

import static com.intel.aware.source.location.TestSupport.onWorker;
import static com.intel.aware.source.location.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Button;

import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.algo.SmartTrailAlgo;
import com.intel.aware.source.location.db.PosDataOpenHelper;
import com.intel.aware.source.location.db.Table_RawLocation;
import com.intel.aware.source.location.debug.DBOpenHelper;
import com.intel.aware.source.location.debug.DebugMain;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** DebugMain: inject fixes, export raw data, POIs and trails. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
	private Application app;
	private DebugMain screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.install();
		app = RuntimeEnvironment.getApplication();
		screen = Robolectric.buildActivity(DebugMain.class).setup().get();
	}

	private Button button(int id) {
		return (Button) screen.findViewById(id);
	}

	/** Taps the button; all four are disabled until the task ends with its title. */
	private String tap(int id, String titleEnd) throws Exception {
		// Checks right after the click that every button is disabled, then polls until the title
		// ends with the expected suffix and button1 is enabled again; button4 is checked as well,
		// so a task that re-enables only some of the buttons fails.
		button(id).performClick();
		for (int b : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
			assertFalse(button(b).isEnabled());
		}
		waitFor(() -> screen.getTitle().toString().endsWith(titleEnd) && button(R.id.button1).isEnabled());
		assertTrue(button(R.id.button4).isEnabled());
		return screen.getTitle().toString();
	}

	private static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static void writePosData(List<double[]> fixes, String extraLine) throws Exception {
		try (PrintWriter w = new PrintWriter(external("PosData.txt"))) {
			for (double[] f : fixes) {
				// Each line is milliseconds,longitude,latitude,accuracy; the cast binds to f[0]
				// before the multiplication, so 1000.0 seconds becomes 1000000 as a long.
				w.println((long) f[0] * 1000 + "," + f[1] + "," + f[2] + "," + f[3]);
			}
			if (extraLine != null) {
				w.println(extraLine);
			}
		}
	}

	private static List<String> csv(String name) throws Exception {
		return Files.readAllLines(external(name).toPath());
	}

	private List<Point> rawPoints() throws Exception {
		// Reads every raw point from epoch 0 until now; init is asserted to succeed before the
		// table is used.
		return onWorker(() -> {
			PosDataOpenHelper helper = PosDataOpenHelper.getInstance(app);
			assertTrue(helper.init());
			Calendar from = Calendar.getInstance();
			from.setTimeInMillis(0);
			return ((Table_RawLocation) helper.getTable(Table_RawLocation.class)).getPoints(from, Calendar.getInstance());
		});
	}

	/** Two days of fixes injected and mined, as the screen and the midnight alarm leave them. */
	private void minedTwoDays() throws Exception {
		TestSupport.store(TestSupport.twoDays());
		onWorker(() -> {
			new SmartTrailAlgo(app).processing(System.currentTimeMillis());
			return null;
		});
	}

	@Test
	public void injectStoresPosDataTxt() throws Exception {
		List<double[]> fixes = TestSupport.twoDays();
		writePosData(fixes, null);
		// All 60 entries from twoDays are stored, and the last one comes back with the same
		// seconds, longitude and latitude, so the millisecond field is turned back into seconds
		// and the order is kept.
		assertEquals("60 points injected", tap(R.id.button1, "injected"));
		List<Point> points = rawPoints();
		assertEquals(60, points.size());
		assertEquals((long) fixes.get(59)[0], points.get(59).timestamp);
		assertEquals(fixes.get(59)[1], points.get(59).x, 1e-9);
		assertEquals(fixes.get(59)[2], points.get(59).y, 1e-9);
	}

	@Test
	public void injectFallsBackToPosDataDbAndReportsMissingOrBadFiles() throws Exception {
		// With no file and an empty debug database, nothing is loaded and a toast reports the
		// missing file; a file whose last line has only three fields loads 0 points even though
		// its other lines are valid.
		assertEquals("0 points injected", tap(R.id.button1, "injected"));
		assertEquals("Data file not found", ShadowToast.getTextOfLatestToast());

		writePosData(TestSupport.trip(1, TestSupport.PLACE_A, TestSupport.PLACE_B), "1,2,3");
		assertEquals("0 points injected", tap(R.id.button1, "injected"));
		assertEquals("Invalid format: 1,2,3", ShadowToast.getTextOfLatestToast());
		assertTrue(external("PosData.txt").delete());

		// Once the file is deleted, rows written directly into the debug database, with timestamps
		// in milliseconds, become the input: three rows give three raw points.
		SQLiteDatabase db = DBOpenHelper.getInstance(app).getWritableDatabase();
		for (double[] f : TestSupport.trip(1, TestSupport.PLACE_A, TestSupport.PLACE_B).subList(0, 3)) {
			ContentValues cv = new ContentValues();
			cv.put("timestamp", (long) f[0] * 1000);
			cv.put("longitude", f[1]);
			cv.put("latitude", f[2]);
			cv.put("altitude", 5.0);
			cv.put("accuracy", f[3]);
			cv.put("provider", 1);
			db.insert("location", null, cv);
		}
		assertEquals("3 points injected", tap(R.id.button1, "injected"));
		assertEquals(3, rawPoints().size());
	}

	@Test
	public void exportRawWritesEveryFix() throws Exception {
		List<double[]> fixes = TestSupport.twoDays();
		TestSupport.store(fixes);
		// A header plus one line per reading, each written as seconds,latitude,longitude, so
		// latitude and longitude appear in the opposite order from the stored array.
		assertEquals("60 points exported to /sdcard/raw.csv", tap(R.id.button2, "raw.csv"));
		List<String> lines = csv("raw.csv");
		assertEquals("timestamp,latitude,longitude", lines.get(0));
		assertEquals(61, lines.size());
		assertEquals((long) fixes.get(0)[0] + "," + fixes.get(0)[2] + "," + fixes.get(0)[1], lines.get(1));
	}

	@Test
	public void exportPoisWritesEachPoi() throws Exception {
		minedTwoDays();
		// Two mined days leave two POIs, each written with freq 2 in its last column.
		assertEquals("2 pois exported to /sdcard/poi.csv", tap(R.id.button3, "poi.csv"));
		List<String> lines = csv("poi.csv");
		assertEquals("id,latitude,longitude,freq", lines.get(0));
		assertEquals(3, lines.size());
		assertTrue(lines.get(1).endsWith(",2"));
		assertTrue(lines.get(2).endsWith(",2"));
	}

	@Test
	public void exportTrailsWritesEachTrailWithItsPoints() throws Exception {
		minedTwoDays();
		// The single trail, travelled once each way, gives a row ending in its along and reverse
		// counts, followed by point rows whose first three columns are empty; four lines in all
		// means two points.
		assertEquals("1 trails exported to /sdcard/trail.csv", tap(R.id.button4, "trail.csv"));
		List<String> lines = csv("trail.csv");
		assertEquals("id,along,reverse,latitude,longitude", lines.get(0));
		assertTrue(lines.get(1).endsWith(",1,1"));
		assertEquals(4, lines.size());
		assertTrue(lines.get(2).startsWith(",,,"));
	}
}
