/*
 * Starts the app here, on Robolectric as the device and with the context service stand-in from
 * stubs/, doing the device's and the service's part: the boot broadcast, the source's activation
 * for a subscriber, the user's taps on DebugMain and the midnight alarm. Not a test: the start
 * profile runs it (README: mvn -B -Pstart test -Dposdata=... -Dsteps=... -Dout=...).
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.intel.aware.source.location.R;
import com.intel.aware.source.location.TestSupport;
import com.intel.aware.source.location.debug.DebugMain;
import com.intel.aware.source.location.svc.LocationSource;
import com.intel.aware.source.location.svc.MiningService;
import com.intel.aware.source.location.svc.ProcessingTrigger;
import com.intel.context.service.Accessor;
import com.intel.context.service.ISourceAccess;
import com.intel.context.service.source.RegisterContextSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.ContextServiceStandIn;

/**
 * Runs as one Robolectric test so the app gets an application, looper, alarms and storage as on a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Indexes line up: steps 0 to 3 click DebugMain's buttons 1 to 4 and copy the CSV at the same
	 * index, where null means no file; step 4, midnight, has no button.
	 */
	private static final String[] STEPS = {"inject", "raw", "poi", "trail", "midnight"};
	private static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
	private static final String[] CSV = {null, "raw.csv", "poi.csv", "trail.csv"};

	private static void say(String line) {
		System.out.println("[start] " + line);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	@Test
	public void start() throws Exception {
		ContextServiceStandIn service = TestSupport.install();
		Application app = RuntimeEnvironment.getApplication();
		say("context service stand-in installed for " + ContextServiceStandIn.ACTION);

		// Idling lets the boot receiver run and start RegisterContextSource; runStarted then
		// handles that Intent on the service's worker and waits for it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		TestSupport.runStarted(RegisterContextSource.class, TestSupport.started(RegisterContextSource.class));
		String manifest = service.manifest(app.getPackageName());
		say("boot: source manifest registered under " + app.getPackageName() + ": " + (manifest != null ? "yes" : "no"));

		// The source identifier comes from the manifest's identifier attribute, or is "" when
		// there is no manifest or no match.
		Matcher m = Pattern.compile("identifier=\"([^\"]+)\"").matcher(manifest == null ? "" : manifest);
		String identifier = m.find() ? m.group(1) : "";
		ISourceAccess source = ISourceAccess.Stub.asInterface(
				Robolectric.buildService(LocationSource.class).create().get().onBind(new Intent()));
		Accessor accessor = new Accessor(app);
		TestSupport.Subscriber subscriber = new TestSupport.Subscriber(accessor, identifier);
		// With no options property, mode 0 and a 900 s interval are used.
		String options = System.getProperty("options", "{\"mode\":0,\"interval\":900}");
		boolean subscribed = TestSupport.onWorker(() -> {
			accessor.getPublisherInterface().RegisterContextSource(identifier, source);
			return subscriber.subscribe(options);
		});
		say("subscribe to " + identifier + " with " + options + ": "
				+ (subscribed ? "subscription OK" : "activating context error"));
		// Activation starts fetching off the test thread, so the LocFetcher alarm is awaited, with
		// the main looper idled, before the alarms are listed.
		if (subscribed) {
			TestSupport.waitFor(() -> TestSupport.alarm("LocFetcher.scheduler") != null);
		}
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			say("alarm " + shadowOf(a.operation).getSavedIntent().getAction() + " at " + time(a.triggerAtTime));
		}

		// setup() takes the activity through its start-up lifecycle so its buttons can be found
		// and clicked.
		DebugMain screen = Robolectric.buildActivity(DebugMain.class).setup().get();
		String posdata = System.getProperty("posdata", "");
		// The posdata file is copied to external storage as PosData.txt before any step runs.
		if (!posdata.isEmpty()) {
			File dest = new File(Environment.getExternalStorageDirectory(), "PosData.txt");
			Files.copy(new File(posdata).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			say("copied " + posdata + " to " + dest);
		}
		File out = new File(System.getProperty("out", "."));
		// Steps are comma-separated and trimmed, and empty ones are skipped; for example "inject,
		// poi" clicks button1, then button3.
		for (String step : System.getProperty("steps", "").split(",")) {
			int i = Arrays.asList(STEPS).indexOf(step.trim());
			if (step.trim().isEmpty()) {
				continue;
			} else if (i < 0) {
				say("unknown step '" + step + "' skipped (steps: inject, raw, poi, trail, midnight)");
			} else if (i == 4) {
				// Midnight needs ProcessingTrigger's alarm; firing it and idling the looper lets
				// its broadcast start MiningService, which runStarted then runs.
				if (TestSupport.alarm("ProcessingTrigger.ProcessingTrigger") == null) {
					say("midnight: no midnight alarm is scheduled");
					continue;
				}
				TestSupport.fire("ProcessingTrigger.ProcessingTrigger");
				shadowOf(app.getMainLooper()).idle();
				Intent started = TestSupport.started(MiningService.class);
				TestSupport.runStarted(MiningService.class, started);
				// Cleared so a later midnight step finds its own Intent, since started returns the
				// first match.
				shadowOf(app).clearStartedServices();
				// Prints −1 as the time when the Intent has no alarm-time extra.
				say("midnight: MiningService ran for the alarm of "
						+ time(started.getLongExtra(ProcessingTrigger.EXTRA_ALARM_TIME, -1)));
			} else {
				Button button = (Button) screen.findViewById(BUTTONS[i]);
				button.performClick();
				// The step counts as done once the clicked button is enabled again; waitFor idles
				// the main looper meanwhile and fails after 10 s.
				TestSupport.waitFor(() -> button.isEnabled());
				say(step + ": " + screen.getTitle());
				// The step's CSV is copied from external storage into the out directory, which is
				// created if needed.
				if (CSV[i] != null) {
					out.mkdirs();
					File csv = new File(out, CSV[i]);
					Files.copy(new File(Environment.getExternalStorageDirectory(), CSV[i]).toPath(),
							csv.toPath(), StandardCopyOption.REPLACE_EXISTING);
					say(step + ": wrote " + csv.getAbsolutePath());
				}
			}
		}

		// Unsubscribed on a worker, as Accessor requires.
		say("unsubscribe: " + (TestSupport.onWorker(() -> subscriber.unsubscribe())
				? "all subscriptions removed" : "failed"));
	}
}
