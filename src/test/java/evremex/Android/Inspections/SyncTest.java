/*
 * Exercises the app's sync job against a local StubServer built from a seed file, through
 * AppRunner's login and sync helpers. Each test logs in and waits for the first sync. It then
 * changes the server seed or the local database, runs another sync with syncAgain, and checks
 * tables, server state, toasts or files. Seed changes are made while holding the seed's monitor.
 * Global config is shared across tests, so tearDown restores the page size, and AppRunner.reset
 * clears app state before and after each test.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import server.Seed;
import server.StubServer;

/** The sync job against the web-service stand-in, started in-process, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * ISO yyyy-MM-dd from LocalDate, the form the ScheduledDate queries below compare against.
	 */
	private final String today = LocalDate.now().toString();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		// Cleared with the rest, so no async work from an earlier test runs in this one.
		Global.asyncHelper.clear();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
		// Restored because the first test lowers it and Global.config outlives each test.
		Global.config.numberOfUnits2LoadPerRequest = 500;  // the default
	}

	private static void syncAgain() {
		// The completed count is read before triggering, so the wait is for this sync and not one
		// that already finished.
		int completed = AppRunner.syncsCompleted() + 1;
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(completed);
	}

	private long count(String sql, String... args) throws Exception {
		// Reads a single long; the arguments fill the ? placeholders in order.
		return Global.ds.getLong(sql, args);
	}

	@Test
	public void fullSyncFillsTheTablesAndReviewScreenListsTodaysInspections() throws Exception {
		// Five units in pages of two: the properties come in three requests, until has_more is 0.
		Global.config.numberOfUnits2LoadPerRequest = 2;
		Activity review = AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);

		// Only today's 1001 and 1002 are stored, and the review list shows them but not 1004.
		assertEquals(2, count("SELECT COUNT(*) FROM Inspection WHERE ScheduledDate = ? AND hMy IN (1001, 1002)", today));
		assertEquals(2, count("SELECT COUNT(*) FROM Inspection"));
		assertEquals(12, count("SELECT COUNT(*) FROM InspectionDetail"));
		assertEquals(2, count("SELECT COUNT(*) FROM Property"));
		assertEquals(5, count("SELECT COUNT(*) FROM Unit"));
		assertEquals(4, count("SELECT COUNT(*) FROM Tenant"));
		assertEquals(12, count("SELECT COUNT(*) FROM TemplateDetail"));
		assertEquals(2, count("SELECT COUNT(*) FROM RatingHeader"));
		assertEquals(5, count("SELECT COUNT(*) FROM RatingItem"));
		String texts = AppRunner.visibleTexts(review);
		assertTrue(texts, texts.contains("1001") && texts.contains("1002") && !texts.contains("1004"));
	}

	@Test
	public void laterSyncsSendTheStoredRequestDateAndTheBroadcastScheduledDate() throws Exception {
		AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
		// After the first sync the stored GetInspections request date is no longer the 1970
		// default.
		assertNotEquals("1970-01-01 00:00:00", Global.ds.getWSRequestDate("GetInspections"));
		Seed data = server.data();
		synchronized (data) {
			// The new stamp marks only 1002 as changed since that request date.
			data.inspection("1002").put("Notes", "Gate code 42").attrs.put("changed", data.stamp());
		}

		syncAgain();
		// The reply held the changed inspection alone (count throws on more than one row).
		assertEquals(1002, count("SELECT hMy FROM InspectionTEMP"));
		assertEquals("Gate code 42", Global.ds.getString("SELECT SchedulingNotes FROM Inspection WHERE hMy = 1002", null));
		assertEquals(2, count("SELECT COUNT(*) FROM Inspection"));

		String tomorrow = LocalDate.now().plusDays(1).toString();
		// Moves the scheduled date to tomorrow, so the next sync fetches 1003, which is scheduled
		// for that day.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("evremex.Android.Inspections.ScheduledDate").putExtra("ScheduledDate", tomorrow));
		shadowOf(Looper.getMainLooper()).idle();
		syncAgain();
		assertEquals(1003, count("SELECT hMy FROM Inspection WHERE ScheduledDate = ?", tomorrow));
	}

	@Test
	public void aFinalizedInspectionIsUploadedStoredByTheServerAndRemovedLocally() throws Exception {
		AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
		ContentValues finalized = new ContentValues();
		// Completed 3 with an inspected date and a status marks 1001 for upload; 1002 stays open.
		finalized.put("Completed", 3);
		finalized.put("InspectedDate", today + " 10:15");
		finalized.put("PrimaryStatusId", 2);
		Global.ds.Update("Inspection", finalized, "hMy = 1001");
		// The name starts with inspection 1001 and detail 100103; the bytes only need to exist as
		// a file.
		File photo = new File(Global.picturePath, "1001_100103_1.jpg");
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });

		syncAgain();
		synchronized (server.data()) {
			// The server recorded 1001 as finalized with the status sent, and stored the photo by
			// file name.
			assertEquals("1", server.data().inspection("1001").get("finalized"));
			assertEquals("2", server.data().inspection("1001").get("PrimaryStatusId"));
			assertTrue(server.data().media.stream().anyMatch(m -> m.get("FileName").equals("1001_100103_1.jpg")));
		}
		// After the upload the photo file and the local 1001 row are gone, while 1002 stays.
		assertFalse(photo.exists());
		assertEquals(0, count("SELECT COUNT(*) FROM Inspection WHERE hMy = 1001"));
		assertEquals(1, count("SELECT COUNT(*) FROM Inspection WHERE hMy = 1002"));
	}

	@Test
	public void anErrorReplyAbortsTheSyncWithItsMessageAndTheNextTimedSyncFollows() throws Exception {
		AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
		synchronized (server.data()) {
			// With the server password changed, the next sync's login is rejected.
			server.data().user("jdoe").attrs.put("password", "changed");
		}
		// A short interval, so the timed sync after the failure comes soon.
		Global.config.autoSyncTime = 1000;

		syncAgain();
		assertEquals("SyncThread Error: Error loading user defined values: Invalid user name or password.", ShadowToast.getTextOfLatestToast());
		// The error keeps the data already stored: both inspections and the three severities
		// remain.
		assertEquals(2, count("SELECT COUNT(*) FROM Inspection"));
		assertEquals(3, count("SELECT COUNT(*) FROM Severity"));

		// The failed sync scheduled the next one, which runs by itself and uploads the logged error.
		Global.config.autoSyncTime = 600000;
		synchronized (server.data()) {
			server.data().user("jdoe").attrs.put("password", "secret");
		}
		// Nothing triggers this one; it waits for the timed sync scheduled after the failure.
		AppRunner.awaitSync(AppRunner.syncsCompleted() + 1);
		synchronized (server.data()) {
			assertTrue(server.data().exceptions.stream().anyMatch(e -> e.get("Message").contains("Invalid user name or password.")));
		}
	}

	/** Presses Exit in the screen's menu and the given button of its confirmation. */
	private static void exit(ReviewScreen review, int button) {
		shadowOf(review).clickMenuItem(R.id.exitApp);
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation is found by its fragment tag once the main looper has run.
		DialogFragment confirm = (DialogFragment) review.getSupportFragmentManager().findFragmentByTag("exit_app_ok_cancel_dialog_fragment");
		((AlertDialog) confirm.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exitWithNoSyncRunningStopsTheSyncAndClosesTheDatabaseAndCancelKeepsThem() {
		// Logs in through the login screen and keeps the ActivityController of the next screen, so
		// the test can destroy it later.
		LoginScreen login = AppRunner.pressLogIn("jdoe", "secret", false);
		assertTrue(AppRunner.idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20000));
		ActivityController<? extends Activity> review = AppRunner.startNext(login);
		AppRunner.awaitSync(1);
		// Kept because Exit leaves Global.ds null.
		DataStore ds = Global.ds;

		exit((ReviewScreen) review.get(), DialogInterface.BUTTON_NEGATIVE);
		// Cancel leaves the screen, the database and the service in place.
		assertFalse(review.get().isFinishing());
		assertTrue(ds.isOpen() && Global.service != null);

		exit((ReviewScreen) review.get(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(review.get().isFinishing());
		// OK finishes the screen with result code 10.
		assertEquals(10, shadowOf(review.get()).getResultCode());
		// Android destroys the finished screen.
		review.pause().stop().destroy();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(SyncService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(ds.isOpen());
		assertTrue(Global.ds == null && Global.service == null);
	}

	@Test
	public void aWipeActionOtherThanOneLogsOutAndWipesTheUserFolder() {
		// Right after login the seeded user former's folder exists.
		Activity review = AppRunner.logIn("former", "former");
		File userFolder = new File(Global.InspectionFolderPath);
		assertTrue(userFolder.exists());

		// The screen then finishes by itself with result code 20 and marks the app as logged out.
		assertTrue(AppRunner.idleUntil(review::isFinishing, 30000));
		assertEquals(20, shadowOf(review).getResultCode());
		assertTrue(Global.isLogout);
		// Android destroys the stopped service, whose onDestroy carries out the wipe.
		AppRunner.reset();
		assertFalse(userFolder.exists());
	}
}
