/*
 * Drives the route screen end to end against a local StubServer. openRouteOfTheDay logs in as
 * jdoe, waits for the first sync and opens the route from the review screen's menu. The
 * KnownPlaces shadow answers every geocoder lookup from a fixed table, so the stop positions and
 * the expected order and distance can be worked out by hand. press waits for the map fragment's
 * loaders, listedStops reads the stop order from the intent sent to the route list, and tripText
 * recomputes the distance text the map should show. The last test builds the route screen without
 * a login or sync to reach its two error dialogs.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import server.Seed;
import server.StubServer;

/** The route map of the day: order, drawing, the route list and a stop's inspections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteTest.KnownPlaces.class)
public class RouteTest {

	/**
	 * The device's geocoder for the tests: a name starting with a known place is found at its
	 * point, any other name is not found. Points are km east and north of the depot. A due diligence
	 * property's address, as the app builds it, holds no street: it is found at its city.
	 */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * Matched by prefix in array order, so a longer query such as a full address line still
		 * matches; the first matching name wins.
		 */
		static final String[] NAMES = { "100 Depot Rd", "20 Elm St", "Springfield, IL", "1 Main St" };
		/**
		 * Each pair is {km east, km north}, index for index with NAMES; 1 Main St at {1.5, 2} lies
		 * 1.5 km east and 2 km north of the depot.
		 */
		static final double[][] KM = { { 0, 0 }, { 0, 1 }, { 0, 3 }, { 1.5, 2 } };

		/**
		 * Turns a grid index into {latitude, longitude} at 111 km per degree north and 85.3 km per
		 * degree east; index 3 gives about 39.8 + 2/111 = 39.818 and -89.65 + 1.5/85.3 = -89.632.
		 */
		static double[] point(int i) {
			return new double[] { 39.8 + KM[i][1] / 111.0, -89.65 + KM[i][0] / 85.3 };
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			for (int i = 0; i < NAMES.length; i++) {
				if (name.startsWith(NAMES[i])) {
					Address address = new Address(Locale.US);
					address.setFeatureName(NAMES[i]);
					address.setLatitude(point(i)[0]);
					address.setLongitude(point(i)[1]);
					return new ArrayList<Address>(Collections.singletonList(address));
				}
			}
			// An unknown name gives an empty list, not null, e.g. "9 Nowhere Ln" in the last test,
			// which the screen reports as address_not_found.
			return new ArrayList<Address>();
		}
	}

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Reset here and again in tearDown, so no app state or global config carries over between
		// tests.
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	/** jdoe's day: 20 Elm St (P101), 1 Main St (P100) and, given to jdoe here, DD property DD700. */
	private FragmentActivity openRouteOfTheDay() {
		// The seed is changed while holding its own monitor, as the other test classes do with
		// server.data().
		Seed data = server.data();
		synchronized (data) {
			// Inspection 1101 is given to jdoe before login, so the first sync brings DD700 down
			// as a third stop.
			Seed.Rec insp = data.inspection("1101");
			insp.attrs.put("user", "jdoe");
			insp.put("PointerType", 20015).put("PointerId", 700).put("PropertyCode", "DD700");
		}
		// Waits for the first completed sync so the route is built from the synced inspections.
		Activity review = AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);

		shadowOf(review).clickMenuItem(R.id.route);
		return (FragmentActivity) AppRunner.startNextActivity(review);
	}

	/**
	 * Clicks a button, then waits up to the 10000 limit until the RouteFragment under
	 * RouteFragment.TAG has no running loaders; the test fails if the wait runs out.
	 */
	private static void press(Activity route, int button) {
		route.findViewById(button).performClick();
		RouteFragment map = (RouteFragment) ((FragmentActivity) route).getSupportFragmentManager().findFragmentByTag(RouteFragment.TAG);
		assertTrue(AppRunner.idleUntil(() -> !map.getLoaderManager().hasRunningLoaders(), 10000));
	}

	/** The property codes of the stops that the map hands to the route list, in order. */
	private static List<String> listedStops(Activity route) {
		// Reads the route list's intent without starting it; the intent is taken off the queue, so
		// a test that wants the list open must click btnList again.
		route.findViewById(R.id.btnList).performClick();
		Intent intent = shadowOf(route).getNextStartedActivityForResult().intent;
		ArrayList<PropertyMarker> markers = intent.getParcelableArrayListExtra("propertyMarkers");
		List<String> codes = new ArrayList<String>();
		// Keeps only the markers between the first and the last; with fewer than two markers
		// subList throws.
		for (PropertyMarker pm : markers.subList(1, markers.size() - 1))
			codes.add(pm.getPropCode());
		return codes;
	}

	/** The text the map shows for the round trip depot, stops (by index of KnownPlaces), depot. */
	private static String tripText(int... stops) {
		double km = 0;
		int from = 0;
		float[] metres = new float[1];
		// Starts from index 0, the depot; callers pass 0 last to close the loop. For 1, 2, 3, 0
		// the legs are about 1, 2, 1.8 and 2.5 km, 7.3 km in all.
		for (int to : stops) {
			Location.distanceBetween(KnownPlaces.point(from)[0], KnownPlaces.point(from)[1], KnownPlaces.point(to)[0], KnownPlaces.point(to)[1], metres);
			km += metres[0] / 1000.0;
			from = to;
		}
		// 0.62137 miles per km to two decimals, so 7.3 km shows as about 4.54 mi.
		return String.format("%.2f mi", km * 0.62137);
	}

	@Test
	public void routeOfTheDayIsOrderedByNearestInsertionDrawnReorderedAndLoaded() throws Exception {
		FragmentActivity route = openRouteOfTheDay();
		((EditText) route.findViewById(R.id.etStartLocation)).setText("100 Depot Rd");
		press(route, R.id.routeBtn);

		// Nearest insertion: Elm (1 km), then 1 Main St (nearest to Elm) and DD700 between them;
		// nearest neighbour would have gone Elm, Main, DD700.
		assertEquals(Arrays.asList("P101", "DD700", "P100"), listedStops(route));
		// The shown distance is trimmed before it is compared.
		assertEquals(tripText(1, 2, 3, 0), ((TextView) route.findViewById(R.id.tvProgress)).getText().toString().trim());
		// A one-element array lets the async map callback hand the GoogleMap out of the lambda.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) route.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
		AppRunner.idleUntil(() -> map[0] != null, 1000);
		// The camera latitude must be midway between the southmost point, the depot, and the
		// northmost, DD700 at 3 km north.
		assertEquals((KnownPlaces.point(0)[0] + KnownPlaces.point(2)[0]) / 2, map[0].getCameraPosition().target.latitude, 1e-9);

		// The list moves Elm down and saves: the map keeps that order, and Load brings it back.
		route.findViewById(R.id.btnList).performClick();
		Activity list = AppRunner.startNextActivity(route);
		ListView stops = list.findViewById(R.id.listview);
		// Row 0 is P101 (Elm); moving it down puts DD700 first.
		stops.getChildAt(0).findViewById(R.id.btnDown).performClick();
		list.findViewById(R.id.btnSave).performClick();
		// Hands the list's result back to the route screen, as Android would when the list
		// finishes.
		shadowOf(route).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(Arrays.asList("DD700", "P101", "P100"), listedStops(route));
		// The new loop is about 3 + 2 + 1.8 + 2.5 = 9.3 km.
		assertEquals(tripText(2, 1, 3, 0), ((TextView) route.findViewById(R.id.tvProgress)).getText().toString().trim());
		// The saved order is keyed by today's date in MM-dd-yyyy and stored as codes joined by
		// commas.
		String today = new SimpleDateFormat("MM-dd-yyyy").format(Calendar.getInstance().getTime());
		assertEquals("DD700,P101,P100", Global.ds.getString("SELECT sPropCodeList FROM SavedPropertyCodeList WHERE InspDate = ?", new String[] { today }));

		// Load must bring back the saved order, not recompute nearest insertion.
		press(route, R.id.routeLoad);
		assertEquals(Arrays.asList("DD700", "P101", "P100"), listedStops(route));
	}

	@Test
	public void aStopsInspectionsOpenFromTheRouteList() throws Exception {
		FragmentActivity route = openRouteOfTheDay();
		((EditText) route.findViewById(R.id.etStartLocation)).setText("100 Depot Rd");
		press(route, R.id.routeBtn);
		route.findViewById(R.id.btnList).performClick();
		Activity list = AppRunner.startNextActivity(route);

		ListView stops = list.findViewById(R.id.listview);
		// Row 2 is P100 (1 Main St), last in the nearest-insertion order; its inspections screen
		// must list 1001.
		stops.performItemClick(stops.getChildAt(2), 2, 2);
		Activity inspections = AppRunner.startNextActivity(list);
		ListView rows = inspections.findViewById(android.R.id.list);
		assertTrue(AppRunner.visibleTexts(inspections).contains("1001"));
		// The first inspection row starts InspectionDetail for result, with the inspection's hMy
		// as the extra.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent detail = shadowOf(inspections).getNextStartedActivityForResult().intent;
		assertEquals(InspectionDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1001, detail.getIntExtra("hMy", 0));
	}

	@Test
	public void anUnknownStartAndADayWithoutInspectionsAreReported() throws Exception {
		// Opens a DataStore and the route screen directly, with no login or sync, so there are no
		// stops to route.
		Global.ds = new DataStore(RuntimeEnvironment.getApplication(), ReviewScreen.DATABASE_NAME);
		Global.ds.Open();
		FragmentActivity route = Robolectric.buildActivity(Route.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) route.findViewById(R.id.etStartLocation)).setText("9 Nowhere Ln");
		// Clicked without press; the unknown address ends in a dialog that is read after idling
		// the main looper.
		route.findViewById(R.id.routeBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(route.getString(R.string.address_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		((EditText) route.findViewById(R.id.etStartLocation)).setText("100 Depot Rd");
		press(route, R.id.routeBtn);
		route.findViewById(R.id.btnList).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no stops, the list button shows no_route_to_show instead of opening the route list.
		assertEquals(route.getString(R.string.no_route_to_show), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
