/*
 * Robolectric tests of InspectionDetail on data that came from the first sync with a StubServer.
 * The server is started in setUp before each test, and its URL goes into Global.config before any
 * login. Most tests log in through synced(), then open an inspection by tapping its row in
 * ReviewScreen's list and building InspectionDetail from the intent that tap started. From there,
 * buttons and menu items lead to the checklist, contacts, the time log screen and the PHA info
 * form. Results are checked on screen, in Global.ds and, for uploads, in the server's records.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.Inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.LocalDate;

import server.StubServer;

/** Opening a synced inspection from ReviewScreen: its detail, contacts, time log and PHA info. */
@RunWith(RobolectricTestRunner.class)
public class InspectionDetailTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	/** Logs jdoe in and returns ReviewScreen once the first sync has ended. */
	private static ReviewScreen synced() {
		ReviewScreen review = AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
		return review;
	}

	/** Taps the inspection's row in the list and returns the screen it opened. */
	private static ActivityController<InspectionDetail> open(ReviewScreen review, int hMy) {
		// Every row is checked and the matching one is clicked. If no row matches, nothing is
		// started and reading the started intent fails.
		ListView list = review.findViewById(R.id.listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (((Inspection) list.getItemAtPosition(i)).gethMy() == hMy) {
				shadowOf(list).performItemClick(i);
			}
		}
		// get, not peek, consumes the started intent, so a later call sees only newer starts.
		Intent started = shadowOf(review).getNextStartedActivityForResult().intent;
		assertEquals(hMy, started.getIntExtra("hMy", 0));
		return Robolectric.buildActivity(InspectionDetail.class, started).setup();
	}

	@Test
	public void tappingASyncedInspectionShowsItsDataAndNextOpensTheChecklist() {
		InspectionDetail detail = open(synced(), 1001).get();
		String texts = AppRunner.visibleTexts(detail);
		// Matching with the trailing newline means a value counts only where it ends a visible
		// text.
		for (String expected : new String[] { "P100", "101", "Pat Doe", "555-0100", "Annual Unit Inspection", "Main Street Owners LLC" }) {
			assertTrue(expected + " in\n" + texts, texts.contains(expected + "\n"));
		}

		detail.findViewById(R.id.btnNext).performClick();
		Intent next = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(TemplateMain.class.getName(), next.getComponent().getClassName());
		assertEquals(1001, next.getIntExtra("hMy", 0));
	}

	@Test
	public void aContactOfTheListOpensContactInformationWithTheTenantsName() {
		synchronized (server.data()) {
			// The date is changed before logging in so that the first sync already carries it.
			server.data().inspection("1003").put("ScheduledDate", LocalDate.now().toString());
		}
		InspectionDetail detail = open(synced(), 1003).get();
		ListView contacts = detail.findViewById(R.id.contacts_list);
		// Two contacts are listed; index 1 is the second.
		assertEquals(2, contacts.getCount());

		shadowOf(contacts).performItemClick(1);
		Activity contact = AppRunner.startNextActivity(detail);
		assertTrue(contact instanceof ContactInformation);
		String texts = AppRunner.visibleTexts(contact);
		assertTrue(texts, texts.contains("Kim Lee\nCurrent\n") && texts.contains("555-0104"));
	}

	/** Presses View Log and returns the log's texts once its one interval is drawn. */
	private static String viewLog(InspectionDetail detail) {
		detail.findViewById(R.id.btnViewLog).performClick();
		TimeLogScreen log = (TimeLogScreen) AppRunner.startNextActivity(detail);
		TableLayout table = log.findViewById(R.id.LogTable);
		// The header, the interval and the total.
		assertTrue(AppRunner.idleUntil(() -> table.getChildCount() == 3, 10000));
		return AppRunner.visibleTexts(log);
	}

	@Test
	public void theChecklistStartsTheTimeLogAndLeavingTheDetailStoresIt() throws Exception {
		ReviewScreen review = synced();
		ActivityController<InspectionDetail> detail = open(review, 1001);
		detail.get().findViewById(R.id.btnNext).performClick();
		// Opening the checklist starts the log, and leaving it right away keeps the interval
		// running.
		AppRunner.startNextActivity(detail.get()).onBackPressed();
		String texts = viewLog(detail.get());
		// The running time has no stop and no duration yet.
		assertTrue(texts, texts.contains("Inspection log for 1001") && texts.contains("--\n--\n") && texts.contains("Total Duration"));

		// Previous finishes the detail; the lifecycle calls that follow store the running interval
		// with its stop.
		detail.get().findViewById(R.id.btnPrevious).performClick();
		assertTrue(detail.get().isFinishing());
		detail.pause().stop().destroy();
		assertEquals(1, Global.ds.getLong("SELECT count(*) FROM TimeLog WHERE hInspection = 1001 AND dtStart <> '' AND dtStop <> ''", null));

		texts = viewLog(open(review, 1001).get());
		// Reopened, the stored interval shows as 1 min and no "--" placeholder remains.
		assertTrue(texts, texts.contains("1 min\n") && !texts.contains("--"));
	}

	@Test
	public void phaInfoSavedForAPhaUnitIsStoredAndMarkedChanged() throws Exception {
		InspectionDetail detail = open(synced(), 1002).get();
		// clickMenuItem returns true only when the menu item was handled.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.infoPHA));
		InfoPHA pha = (InfoPHA) AppRunner.startNextActivity(detail);
		((EditText) pha.findViewById(R.id.txtUnitNumBedroomsValue)).setText("4");
		pha.findViewById(R.id.btnSave).performClick();

		assertTrue(pha.isFinishing());
		assertEquals(4, Global.ds.getLong("SELECT Bedrooms FROM Inspection WHERE hMy = 1002", null));
		// Completed reads 1 after the save, the mark this test names as changed.
		assertEquals(1, Global.ds.getLong("SELECT Completed FROM Inspection WHERE hMy = 1002", null));
	}

	@Test
	public void beforeWebVersion63TheUnitsPhaInfoIsSavedAndReachesTheServerOnTheNextSync() throws Exception {
		InspectionDetail detail = open(synced(), 1002).get();
		// webVersion is lowered after the detail opens and before the menu click, so the form
		// takes the older path and saves into UnitPHAInfo instead.
		Global.webVersion = 6.0f;
		assertTrue(shadowOf(detail).clickMenuItem(R.id.infoPHA));
		InfoPHA pha = (InfoPHA) AppRunner.startNextActivity(detail);
		((EditText) pha.findViewById(R.id.txtUnitNumBedroomsValue)).setText("5");
		pha.findViewById(R.id.btnSave).performClick();
		assertTrue(pha.isFinishing());
		// isChanged = 1 on unit 2102's row with 5 bedrooms marks it for upload.
		assertEquals(1, Global.ds.getLong("SELECT isChanged FROM UnitPHAInfo WHERE hMy = 2102 AND NumBedrooms = 5", null));

		Global.service.DoTimedSync(0L);
		// Polled under the server's lock for up to 30 s until the PHA record with 5 bedrooms
		// arrives.
		assertTrue(AppRunner.idleUntil(() -> {
			synchronized (server.data()) {
				return server.data().pha.stream().anyMatch(r -> "2102".equals(r.get("Id")) && "5".equals(r.get("NumBedrooms")));
			}
		}, 30000));
	}

	@Test
	public void withoutAnInspectionIdTheDetailShowsTheErrorAndClosesOnOk() {
		// Built without an intent, so there is no hMy extra.
		InspectionDetail detail = Robolectric.buildActivity(InspectionDetail.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error creating Inspection Detail screen: Invalid Inspection ID", shadowOf(alert).getMessage().toString());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing may happen after posted work, so it is polled for up to 2 s.
		assertTrue(AppRunner.idleUntil(detail::isFinishing, 2000));
	}
}
