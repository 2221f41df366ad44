/*
 * Robolectric tests of NewInspection, started from ReviewScreen's menu after a login and one sync.
 * The review field keeps that screen for menu clicks and returned results. Helpers start each
 * requested activity from its intent and fill the property, unit and tenant through lookup
 * screens, handing each result back by hand. Others pick a date through the DatePickerDialog and
 * read the message of the dialog a button brings up. The tests save a request, sync it and check
 * it on the server; look up tenants offline; assign an inspection locally and send it once
 * finalized; and check that invalid input is refused without writing any rows.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import server.Seed;
import server.StubServer;

/** New inspections from ReviewScreen's menu (NewInspection): request, assign and the refusals of the form. */
@RunWith(RobolectricTestRunner.class)
public class NewInspectionTest {

	private StubServer server;
	/**
	 * ReviewScreen from setUp; menu clicks and returned results go to it.
	 */
	private Activity review;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		review = AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	/** Runs a sync and waits for its end. */
	private static void sync() {
		// A screen's RequestState makes SyncService repeat its last broadcast: those go first.
		shadowOf(Looper.getMainLooper()).idle();
		// The target is one more than the syncs completed so far, so awaitSync waits for this sync
		// and not an earlier one.
		int completed = AppRunner.syncsCompleted() + 1;
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(completed);
	}

	/** Starts the activity that `from` asked for with its intent, as Android would. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// get consumes the started intent, and the next assertion checks which activity it names.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Idling runs work the new screen posted while it was set up.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Picks the menu item (0: none, the list already asked) and starts the NewInspection it asks for. */
	private ActivityController<NewInspection> open(int menuItem) {
		// Zero skips the click when the list has already started the form.
		if (menuItem != 0) {
			shadowOf(review).clickMenuItem(menuItem);
		}
		return next(review, NewInspection.class);
	}

	/** Opens the lookup the link starts, ticks the row with the code and hands the result back. */
	private static String[] lookup(ActivityController<NewInspection> form, int link, String code) {
		form.get().findViewById(link).performClick();
		// The lookup may start after background work, so it is polled.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(form.get()).peekNextStartedActivityForResult() != null, 10000));
		lookup_Property lookup = next(form.get(), lookup_Property.class).get();
		// The count label fills once loading ends, so it is the signal that the list is ready.
		assertTrue(AppRunner.idleUntil(() -> ((TextView) lookup.findViewById(R.id.lblNumResults)).length() > 0, 10000));
		ListView list = lookup.findViewById(R.id.listview);
		// populateItems lays out the rows so that getChildAt returns them; every code is
		// collected, and only the matching row is clicked.
		shadowOf(list).populateItems();
		String[] codes = new String[list.getAdapter().getCount()];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = ((TextView) list.getChildAt(i).findViewById(R.id.lblCode)).getText().toString();
			if (codes[i].equals(code)) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		lookup.findViewById(R.id.btnSubmit).performClick();
		// The form is paused around receiveResult because Android delivers a result before the
		// receiving activity resumes.
		form.pause();
		shadowOf(form.get()).receiveResult(lookup.getIntent(), shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
		form.resume();
		// The template list follows the property a second after it was entered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return codes;
	}

	private static void pickDate(Activity form, LocalDate date) {
		form.findViewById(R.id.txtScheduledDate).performClick();
		assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog, 2000));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months run from 0, so March (month value 3) is passed as 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses the button and returns the message of the dialog it brings up. */
	private static String press(Activity form, int button) {
		// The reset keeps an earlier dialog from being read as this button's one; the method
		// returns null if none appears within 2 s.
		ShadowAlertDialog.reset();
		form.findViewById(button).performClick();
		AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Seed.Rec serverInspection(String pointerId) {
		synchronized (server.data()) {
			for (Seed.Rec i : server.data().inspections) {
				// Only unit inspections (PointerType "4") for the given unit with hMy above 1102
				// are taken as newly created ones.
				if (i.get("PointerType").equals("4") && i.get("PointerId").equals(pointerId) && Integer.parseInt(i.get("hMy")) > 1102) {
					return i;
				}
			}
		}
		return null;
	}

	@Test
	public void aUnitInspectionRequestedThroughLookupsReachesTheServerWithTheNextSync() throws Exception {
		// A tenant the device does not have yet: the tenant lookup downloads the unit's tenants first.
		synchronized (server.data()) {
			for (Seed.Rec property : server.data().properties) {
				for (Seed.Rec unit : property.kids) {
					if (unit.get("hMy").equals("2001")) {
						Seed.Rec tenant = new Seed.Rec("Tenant");
						// The new tenant copies every field of the unit's first tenant, then
						// overrides its person id, code and name.
						tenant.fields.putAll(unit.kids.get(0).fields);
						unit.kids.add(tenant.put("hMyPerson", 3009).put("TenantCode", "t0009").put("Name", "Ann New"));
					}
				}
			}
		}
		ActivityController<NewInspection> form = open(R.id.newUnitInspection);
		assertEquals(review.getString(R.string.new_unit_inspection), text(form.get(), R.id.lblSubTitle));
		lookup(form, R.id.lblPropertyLookup, "P100");
		// lookup returns every code listed, so the unit's units and tenants can be compared as
		// whole lists.
		assertEquals("[101, 102, 103]", Arrays.toString(lookup(form, R.id.lblUnitLookup, "101")));
		assertEquals("[t0001, t0009]", Arrays.toString(lookup(form, R.id.lblTenantLookup, "t0009")));
		assertEquals("Ann New (Current)", text(form.get(), R.id.txtTenant));
		assertEquals("Annual Unit Inspection", ((Spinner) form.get().findViewById(R.id.ddTemplateList)).getSelectedItem());
		form.get().findViewById(R.id.btnViewTempl).performClick();
		Intent preview = shadowOf(form.get()).getNextStartedActivityForResult().intent;
		assertEquals(TreeControl.class.getName(), preview.getComponent().getClassName());
		assertEquals(500L, preview.getLongExtra("hTemplate", 0));
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		pickDate(form.get(), tomorrow);

		assertEquals(review.getString(R.string.inspection_saved_successfully_), press(form.get(), R.id.btnSave));
		ok();
		assertTrue(form.get().isFinishing());
		// The form finishes with result code 1, which is then passed on to the review screen.
		assertEquals(1, shadowOf(form.get()).getResultCode());
		assertEquals(1, Global.ds.getLong("SELECT COUNT(*) FROM NewInspection WHERE hUnit = 2001 AND hTemplate = 500 AND ContactId = 3009", null));
		shadowOf(review).receiveResult(form.get().getIntent(), 1, null);

		// The pending request opens again from the menu, read back from the table.
		shadowOf(review).clickMenuItem(R.id.pendingNewInspections);
		// The pending requests appear as a list dialog; item 0 starts the form again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ActivityController<NewInspection> pending = open(0);
		assertEquals("P100 101 Ann New (Current)", text(pending.get(), R.id.txtProperty) + " " + text(pending.get(), R.id.txtUnit) + " " + text(pending.get(), R.id.txtTenant));
		pending.get().findViewById(R.id.btnCancel).performClick();
		assertTrue(pending.get().isFinishing());

		sync();
		Seed.Rec created = serverInspection("2001");
		assertNotNull(created);
		assertEquals("jdoe", created.get("user"));
		assertEquals(tomorrow.toString(), created.get("ScheduledDate"));
		assertEquals("500", created.get("Templatehmy"));
		assertEquals("3009", created.get("ContactId"));
		// After it is sent, the request is removed from the local table.
		assertEquals(0, Global.ds.getLong("SELECT COUNT(*) FROM NewInspection", null));
	}

	@Test
	public void anOfflineTenantLookupListsTheStoredTenantsAndLeavesTheNextSyncFree() {
		ActivityController<NewInspection> form = open(R.id.newUnitInspection);
		lookup(form, R.id.lblPropertyLookup, "P100");
		lookup(form, R.id.lblUnitLookup, "101");
		ConnectivityManager cm = (ConnectivityManager) review.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device offline for the tenant lookup; restoring it lets
		// the closing sync complete.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("[t0001]", Arrays.toString(lookup(form, R.id.lblTenantLookup, "t0001")));

		shadowOf(cm).setActiveNetworkInfo(online);
		sync();
	}

	@Test
	public void anAssignedInspectionGetsTheServersIdWhenItIsSent() throws Exception {
		ActivityController<NewInspection> form = open(R.id.newUnitInspection);
		((EditText) form.get().findViewById(R.id.txtProperty)).setText("P100");
		((EditText) form.get().findViewById(R.id.txtUnit)).setText("102");
		form.get().findViewById(R.id.btnAssign).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.get().isFinishing());
		// An assigned inspection gets a local negative id, here -1, and checklist rows under that
		// id.
		assertEquals(-1, Global.ds.getLong("SELECT hMy FROM Inspection WHERE hMy < 0 AND PointerId = 2002", null));
		assertTrue(Global.ds.getLong("SELECT COUNT(*) FROM InspectionDetail WHERE hInspection = -1", null) > 0);
		shadowOf(review).receiveResult(form.get().getIntent(), 1, null);
		assertTrue(AppRunner.visibleTexts(review).contains("-1"));

		// Locally created inspections are sent once finalized.
		ContentValues finalized = new ContentValues();
		finalized.put("Completed", 3);
		// InspectedDate is stored as the date followed by a time of day.
		finalized.put("InspectedDate", LocalDate.now() + " 10:15");
		finalized.put("PrimaryStatusId", 1);
		Global.ds.Update("Inspection", finalized, "hMy = -1");
		sync();
		Seed.Rec created = serverInspection("2002");
		assertNotNull(created);
		assertEquals("1", created.get("finalized"));
		// After the sync, no inspection with a negative id remains locally.
		assertEquals(0, Global.ds.getLong("SELECT COUNT(*) FROM Inspection WHERE hMy < 0", null));
	}

	@Test
	public void theFormRefusesAnUnknownPropertyAMissingTemplateAPastDateAndADurationOutOfRange() throws Exception {
		ActivityController<NewInspection> form = open(R.id.newPropertyInspection);
		Activity activity = form.get();
		EditText property = activity.findViewById(R.id.txtProperty);
		property.setText("P999");
		assertEquals(activity.getString(R.string.invalid_property_code), press(activity, R.id.btnSave));
		ok();

		property.setText("P100");
		pickDate(activity, LocalDate.now().minusDays(1));
		assertEquals(activity.getString(R.string.scheduled_date_must_be_today_or_later_), press(activity, R.id.btnSave));
		ok();

		pickDate(activity, LocalDate.now());
		((EditText) activity.findViewById(R.id.txtDuration)).setText("2000000000");
		// 2000000000 is above the upper bound of 1000000000, and the message is formatted with the
		// bounds 0 and 1000000000.
		assertEquals(activity.getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 1000000000), press(activity, R.id.btnSave));
		ok();

		((EditText) activity.findViewById(R.id.txtDuration)).setText("30");
		// Deleting the top-level template rows leaves no valid template to assign.
		Global.ds.ExecuteNonQuery("DELETE FROM TemplateDetail WHERE hParent = 0");
		assertEquals(activity.getString(R.string.invalid_template), press(activity, R.id.btnAssign));
		ok();

		// Every refusal left the form open and wrote no row to either table.
		assertFalse(activity.isFinishing());
		assertEquals(0, Global.ds.getLong("SELECT COUNT(*) FROM NewInspection", null));
		assertEquals(0, Global.ds.getLong("SELECT COUNT(*) FROM Inspection WHERE hMy < 0", null));
	}
}
