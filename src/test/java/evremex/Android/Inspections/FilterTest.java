/*
 * Tests ReviewScreen's filter, its entity lookups and the date picker against a server seeded from
 * one file, with jdoe logged in and the first sync done. Screens are built from the intents their
 * callers recorded. Results are handed back by hand with receiveResult, because each screen is a
 * separate controller. Some tests change the server's data before login or the app's local
 * database after it, then check which inspections ReviewScreen lists by hMy.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.Inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.LocalDate;

import server.StubServer;

/** ReviewScreen's filter (fts_Inspection), the entity lookups (lookup_Property) and the date picker. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		// The server URL goes into the configuration before any test logs in.
		Global.config.webServiceURL = server.url();
	}

	@After
	public void tearDown() {
		// reset waits for a running sync before the server it talks to is stopped.
		AppRunner.reset();
		server.stop();
	}

	/** Logs jdoe in and returns ReviewScreen once the first sync is done. */
	private static Activity loginAndSync() {
		Activity review = AppRunner.logIn("jdoe", "secret");
		// Waits until at least one SyncCompleted has arrived and no sync is running.
		AppRunner.awaitSync(1);
		return review;
	}

	/** Starts the activity that `from` asked for with its intent, as Android would. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Taking the recorded intent consumes it. The class check makes a wrong screen fail here
		// rather than later.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs the work the new screen posted while it was being set up.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static ActivityController<fts_Inspection> openFilter(Activity review) {
		shadowOf(review).clickMenuItem(R.id.filter);
		return next(review, fts_Inspection.class);
	}

	/** Submits the filter and hands its result to ReviewScreen. */
	private static void submit(Activity review, fts_Inspection filter) {
		filter.findViewById(R.id.btnSubmit).performClick();
		assertTrue(filter.isFinishing());
		// SyncService takes the broadcast date on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The filter's own intent is the one ReviewScreen started, which lets the result be
		// matched to that request.
		shadowOf(review).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
	}

	/** Opens a lookup from the filter and waits for its first page. */
	private static lookup_Property openLookup(fts_Inspection filter, int link) {
		filter.findViewById(link).performClick();
		lookup_Property lookup = next(filter, lookup_Property.class).get();
		// The results label is filled once the first page is shown, so a non-empty label means the
		// lookup is ready.
		assertTrue(AppRunner.idleUntil(() -> text(lookup, R.id.lblNumResults).length() > 0, 10000));
		return lookup;
	}

	/** Submits the lookup and hands its result to the filter. */
	private static void submitLookup(ActivityController<fts_Inspection> filter, lookup_Property lookup) {
		lookup.findViewById(R.id.btnSubmit).performClick();
		// Pausing before and resuming after the result mirrors Android, which delivers
		// onActivityResult while the caller is paused.
		filter.pause();
		shadowOf(filter.get()).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
		filter.resume();
	}

	private static void find(lookup_Property lookup, String code) {
		((TextView) lookup.findViewById(R.id.lblNumResults)).setText("");
		((EditText) lookup.findViewById(R.id.txtProperty)).setText(code);
		lookup.findViewById(R.id.btnFind).performClick();
		assertTrue(AppRunner.idleUntil(() -> text(lookup, R.id.lblNumResults).length() > 0, 10000));
	}

	/** Ticks the rows at the given positions, as a tap on each would. */
	private static void pick(lookup_Property lookup, int... positions) {
		ListView list = lookup.findViewById(R.id.listview);
		// Lays out the rows so getChildAt can return a row for each position picked.
		shadowOf(list).populateItems();
		for (int position : positions) {
			// The id passed equals the position, as an adapter without stable ids would report.
			list.performItemClick(list.getChildAt(position), position, position);
		}
	}

	/** The inspections ReviewScreen lists, by hMy. */
	private static String listed(Activity review) {
		ListView list = review.findViewById(R.id.listview);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.append(((Inspection) list.getAdapter().getItem(i)).gethMy()).append(' ');
		}
		return ids.toString().trim();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String codes(lookup_Property lookup) {
		ListView list = lookup.findViewById(R.id.listview);
		StringBuilder codes = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built afresh with getView, so every item is read, not only the rows on
			// screen.
			codes.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblCode)).getText()).append(' ');
		}
		return codes.toString().trim();
	}

	@Test
	public void filteringByTomorrowMakesTheNextSyncFetchItsInspections() {
		Activity review = loginAndSync();
		// Before any filter, the first sync lists the seed's 1001 and 1002.
		assertEquals("1001 1002", listed(review));
		fts_Inspection filter = openFilter(review).get();

		filter.findViewById(R.id.txtScheduledDate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The date picker is reached through the fragment the filter shows under the
		// "date_picker_fragment" tag.
		DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) filter.getSupportFragmentManager().findFragmentByTag("date_picker_fragment")).getDialog();
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		// DatePicker months count from 0 and LocalDate months from 1, so a date in March (3) is
		// set as 2.
		picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		submit(review, filter);
		// After the filter the list is empty until a sync fetches the inspections for the new
		// date.
		assertEquals("", listed(review));

		// The target is one more than the count so far, because the count includes repeated
		// SyncCompleted broadcasts.
		int completed = AppRunner.syncsCompleted() + 1;
		// Calls the service with 0L, and the wait below then needs one more completed sync.
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(completed);
		assertEquals("1003", listed(review));
		// The date label ends with the chosen day in ISO form.
		assertTrue(text(review, R.id.tvDate).endsWith(tomorrow.toString()));
	}

	@Test
	public void aUnitPickedInItsLookupShowsOnlyThatUnitsInspections() {
		Activity review = loginAndSync();
		ActivityController<fts_Inspection> filter = openFilter(review);
		lookup_Property lookup = openLookup(filter.get(), R.id.lblUnitLookup);
		// Picking position 0 of these codes chooses unit 101, whose only inspection is 1001.
		assertEquals("101 102 103 A B", codes(lookup));
		pick(lookup, 0);
		submitLookup(filter, lookup);
		assertEquals("101", text(filter.get(), R.id.txtUnit));
		submit(review, filter.get());
		assertEquals("1001", listed(review));
	}

	/** Schedules the seed's inspection for today at the given time, before the first sync. */
	private void scheduleTodayAt(String hMy, String time) {
		// The server reads its data from its own threads, so the change is made under its lock.
		synchronized (server.data()) {
			server.data().inspection(hMy).put("ScheduledDate", LocalDate.now().toString()).put("ScheduledTime", time);
		}
	}

	@Test
	public void theDaysInspectionsAreListedInTheOrderOfTheDay() {
		scheduleTodayAt("1001", "03:45PM");
		scheduleTodayAt("1002", "08:15AM");
		scheduleTodayAt("1003", "12:15PM");
		// The times order as 08:15AM, 12:15PM, 03:45PM, giving 1002 1003 1001. Ordering by the
		// text would have put 03:45PM first.
		assertEquals("1002 1003 1001", listed(loginAndSync()));
	}

	@Test
	public void eitherResidentOfAnInspectionWithTwoContactsFindsIt() {
		// Moving 1003 to today puts it in the first sync, so it can be found by its second
		// resident.
		scheduleTodayAt("1003", "10:00AM");
		Activity review = loginAndSync();
		ActivityController<fts_Inspection> filter = openFilter(review);
		lookup_Property lookup = openLookup(filter.get(), R.id.lblTenantLookup);
		find(lookup, "t0003");
		pick(lookup, 0);
		submitLookup(filter, lookup);
		assertEquals("t0003", text(filter.get(), R.id.txtTenant));
		submit(review, filter.get());
		assertEquals("1003", listed(review));
	}

	@Test
	public void thePropertyLookupPagesFindsAndReturnsThePickedCodes() throws Exception {
		Activity review = loginAndSync();
		// 100 more properties with inspections make two pages of 100.
		for (int i = 0; i < 100; i++) {
			String code = String.format("X%03d", i);
			ContentValues property = new ContentValues();
			property.put("hMy", 9000 + i);
			property.put("Code", code);
			property.put("Address1", "Road");
			property.put("City", "Town");
			property.put("State", "IL");
			// Rows go straight into the app's local database, so no sync is needed for the lookup
			// to see them.
			Global.ds.Insert("Property", property);
			ContentValues inspection = new ContentValues();
			inspection.put("hMy", 9000 + i);
			inspection.put("PropertyCode", code);
			inspection.put("PointerType", 3);
			Global.ds.Insert("Inspection", inspection);
		}
		lookup_Property lookup = openLookup(openFilter(review).get(), R.id.lblPropertyLookup);
		// The label arguments are the first row, last row and total: 1, 100 and 102.
		assertEquals(lookup.getString(R.string.showing_page_of_, 1, 100, 102), text(lookup, R.id.lblNumResults));
		assertTrue(codes(lookup).startsWith("P100 P101 X000"));

		((ViewGroup) lookup.findViewById(R.id.pagesHyperlinksListView)).getChildAt(1).performClick();
		assertTrue(AppRunner.idleUntil(() -> codes(lookup).equals("X098 X099"), 10000));
		assertEquals(lookup.getString(R.string.showing_page_of_, 101, 102, 102), text(lookup, R.id.lblNumResults));

		find(lookup, "zz");
		assertEquals(lookup.getString(R.string.no_records_found_), text(lookup, R.id.lblNumResults));
		// Lower-case "p10" still finds P100 and P101, so the search ignores case.
		find(lookup, "p10");
		assertEquals("P100 P101", codes(lookup));
		pick(lookup, 0, 1);
		lookup.findViewById(R.id.btnSubmit).performClick();
		assertEquals(1, shadowOf(lookup).getResultCode());
		// The picked codes are joined with '^' in the order picked.
		assertEquals("P100^P101", shadowOf(lookup).getResultIntent().getStringExtra("LookupResult"));
		assertEquals(lookup.getString(R.string.property), shadowOf(lookup).getResultIntent().getStringExtra("LookupType"));
	}

	@Test
	public void aFilterNotCalledByReviewScreenIsRefused() {
		// The extra names a caller other than ReviewScreen, which the filter refuses.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), fts_Inspection.class).putExtra("Caller", "TemplateMain");
		fts_Inspection filter = Robolectric.buildActivity(fts_Inspection.class, intent).setup().get();
		filter.findViewById(R.id.lblPropertyLookup).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// A refused filter starts no lookup and only shows the error dialog.
		assertNull(shadowOf(filter).getNextStartedActivityForResult());
		AlertDialog alert = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Error creating the filter screen: Invalid caller", shadowOf(alert).getMessage().toString());
	}
}
