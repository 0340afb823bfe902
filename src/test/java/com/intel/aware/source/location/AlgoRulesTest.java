/*
 * Checks, without Android or a service, the rules that mining and option parsing follow: the
 * Douglas-Peucker tolerance, the Fréchet decision for similar paths, parsing of the source's JSON
 * options with defaults and ranges, and how several subscribers' options merge into one
 * configuration.
 */
package com.intel.aware.source.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.aware.source.location.algo.Algo_DouglasPeucker;
import com.intel.aware.source.location.algo.Algo_FrechetDecision;
import com.intel.aware.source.location.algo.Point;
import com.intel.aware.source.location.svc.ConfigOptions;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** The rules the mining and the source's options rest on, without a service. */
public class AlgoRulesTest {

	@Test
	public void douglasPeuckerKeepsFarPointAndDropsNearOne() {
		// The middle point lies 0.5 from the segment (0,0)-(2,0): a tolerance of 0.4 keeps it,
		// while 0.6 drops it and leaves the two ends, with (2,0) last.
		List<Point> line = Arrays.asList(new Point(0, 0), new Point(1, 0.5), new Point(2, 0));
		assertEquals(3, new Algo_DouglasPeucker(line, 0.4).Simplify().size());
		List<Point> simplified = new Algo_DouglasPeucker(line, 0.6).Simplify();
		assertEquals(2, simplified.size());
		assertEquals(2.0, simplified.get(1).x, 0);
	}

	@Test
	public void frechetAcceptsSameShapeOnlyWithinEpsilonAndDirection() {
		// near runs parallel to a at 0.05, inside the 0.1 epsilon, and far runs at 0.5; reversed
		// has a's points in the opposite order and must fail; repeated opens with a duplicate
		// point that must not break the match.
		Point[] a = {new Point(0, 0), new Point(1, 0), new Point(2, 0)};
		Point[] near = {new Point(0, 0.05), new Point(1, 0.05), new Point(2, 0.05)};
		Point[] far = {new Point(0, 0.5), new Point(1, 0.5), new Point(2, 0.5)};
		Point[] reversed = {new Point(2, 0), new Point(1, 0), new Point(0, 0)};
		Point[] repeated = {new Point(0, 0), new Point(0, 0), new Point(1, 0), new Point(2, 0)};
		assertTrue(new Algo_FrechetDecision(a, near, 0.1).isWithinFrechetEps());
		assertTrue(new Algo_FrechetDecision(repeated, near, 0.1).isWithinFrechetEps());
		assertFalse(new Algo_FrechetDecision(a, far, 0.1).isWithinFrechetEps());
		assertFalse(new Algo_FrechetDecision(a, reversed, 0.1).isWithinFrechetEps());
	}

	@Test
	public void parseOptTakesDefaultsAndRefusesOutOfRange() throws Exception {
		// An empty object yields mode 0 and interval 900; the loop shows that a mode other than 0
		// or 1, an interval below 60 or above 3600, and unparsable text each raise JSONException.
		ConfigOptions cfg = ConfigOptions.parseOpt("{}");
		assertEquals(0, cfg.getMode());
		assertEquals(900, cfg.getInterval());
		cfg = ConfigOptions.parseOpt("{\"mode\":1,\"interval\":60}");
		assertEquals(1, cfg.getMode());
		assertEquals(60, cfg.getInterval());
		for (String bad : new String[] {"{\"mode\":2}", "{\"mode\":-1}", "{\"interval\":59}",
				"{\"interval\":3601}", "not json"}) {
			try {
				ConfigOptions.parseOpt(bad);
				fail("accepted " + bad);
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void updateCfgKeepsTightestIntervalAndHighestMode() throws Exception {
		// Starting from the loose instance, merging (mode 1, interval 900), (0, 300) and (0, 600)
		// leaves interval 300, the smallest, and mode 1, the largest; the comparison relies on
		// ConfigOptions.equals.
		ConfigOptions merged = ConfigOptions.getLooseInstance();
		ConfigOptions.parseOpt("{\"mode\":1,\"interval\":900}").updateCfg(merged);
		ConfigOptions.parseOpt("{\"mode\":0,\"interval\":300}").updateCfg(merged);
		ConfigOptions.parseOpt("{\"mode\":0,\"interval\":600}").updateCfg(merged);
		assertEquals(ConfigOptions.parseOpt("{\"mode\":1,\"interval\":300}"), merged);
	}
}
