/*
 * Robolectric tests of finalizing an inspection. The first test runs the whole path against a
 * StubServer: it logs in, rates the required items, goes from the detail to the checklist,
 * Finalize and Signatures, and then syncs. Each started screen's result is handed back by hand
 * with receiveResult, from the innermost screen outward, so every caller finishes in turn. The
 * other tests skip the server: localInspection writes a small database straight into Global.ds,
 * and one screen is then opened on it. AppRunner.reset runs before and after each test so global
 * state does not leak between tests.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.InspDetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import server.Seed;
import server.StubServer;

/** Finalizing an inspection from its checklist, with the signatures, and the sync that uploads it. */
@RunWith(RobolectricTestRunner.class)
public class FinalizeTest {

	/**
	 * Only the upload test starts a server; every other test leaves this null, which tearDown
	 * checks.
	 */
	private StubServer server;

	@Before
	public void setUp() {
		AppRunner.reset();
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		if (server != null)
			server.stop();
	}

	/** A database as the sync leaves it, with inspection 1001 of a property and its checklist. */
	private static void localInspection() throws Exception {
		Global.config.username = "jdoe";
		Common.IO.CreateFolders(RuntimeEnvironment.getApplication());
		// The store is opened under the name ReviewScreen declares, so screens opened afterwards
		// read the rows inserted here.
		Global.ds = new DataStore(RuntimeEnvironment.getApplication(), ReviewScreen.DATABASE_NAME);
		Global.ds.Open();
		ContentValues cv = new ContentValues();
		cv.put("hMy", 1001);
		cv.put("PointerType", 3);
		cv.put("PointerId", 100);
		cv.put("TemplateHmy", 500);
		// Completed starts at 1; the blocked-finalize test asserts that it is still 1 afterwards.
		cv.put("Completed", 1);
		Global.ds.Insert("Inspection", cv);
		// The second argument is the parent id, so the rows form a chain 100101 > 100102 > 100103.
		// The refusal message spells the item's path from this chain as Kitchen > Smoke detector,
		// leaving out the root.
		new InspDetail(100101, 0, 1001, 0, "Annual Unit Inspection", "", "", "", "", "", "", "", "", "", "", 1, 0, 0, "", 0);
		new InspDetail(100102, 100101, 1001, 0, "Kitchen", "", "", "", "", "", "", "", "", "", "", 2, 0, 0, "", 0);
		new InspDetail(100103, 100102, 1001, 1, "Smoke detector", "Pass/Fail", "Pass^Fail", "0^1", "", "", "list", "", "", "", "", 3, 0, 0, "", 0);
	}

	private static <T extends Activity> T open(Class<T> type, Intent extras) {
		// setClass points the given intent at the activity type, so callers pass only extras;
		// setup runs create, start and resume.
		return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Opens SignatureEdit from the given button, draws a stroke, saves and hands the result back. */
	private static void sign(Activity signatures, int button) {
		signatures.findViewById(button).performClick();
		// The request is peeked before startNextActivity so that the same intent can be matched by
		// receiveResult at the end.
		Intent request = shadowOf(signatures).peekNextStartedActivityForResult().intent;
		Activity edit = AppRunner.startNextActivity(signatures);
		View pad = edit.findViewById(R.id.signatureView);
		// The stroke is down at (10, 10), a move to (60, 40) and up at (120, 20), at 0, 10 and 20
		// ms; the PNG test samples pixels along this path.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 20, 0));
		edit.findViewById(R.id.btnSave).performClick();
		assertTrue(edit.isFinishing());
		// Only the result code goes back, with null data.
		shadowOf(signatures).receiveResult(request, shadowOf(edit).getResultCode(), null);
	}

	private static String alertMessage(FragmentActivity screen, String tag) {
		// Idling lets the DialogFragment's pending transaction commit before the tag lookup; the
		// method returns null when no fragment has the tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		return alert == null ? null : shadowOf((AlertDialog) alert.getDialog()).getMessage().toString();
	}

	@Test
	public void finalizingARatedInspectionWithItsSignaturesUploadsItOnTheNextSync() throws Exception {
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		AppRunner.logIn("jdoe", "secret");
		// awaitSync(1) waits until one sync has completed, so the inspection and its checklist are
		// in Global.ds before the UPDATE.
		AppRunner.awaitSync(1);
		// The template's required items (Smoke detector, Walls) are rated.
		Global.ds.ExecuteNonQuery("UPDATE InspectionDetail SET sValue = CASE iTreeOrder WHEN 3 THEN 'Pass' ELSE 'Good' END WHERE hInspection = 1001 AND iTreeOrder IN (3, 6)");

		// The checklist, opened from the inspection's detail, runs the detail's time log.
		ActivityController<InspectionDetail> detail = Robolectric.buildActivity(InspectionDetail.class, new Intent().putExtra("hMy", 1001)).setup();
		detail.get().findViewById(R.id.btnNext).performClick();
		Intent checklistRequest = shadowOf(detail.get()).peekNextStartedActivityForResult().intent;
		TemplateMain checklist = (TemplateMain) AppRunner.startNextActivity(detail.get());
		// The finalize menu item of the checklist is what starts Finalize.
		shadowOf(checklist).clickMenuItem(R.id.finalizeInspection);
		Intent finalizeRequest = shadowOf(checklist).peekNextStartedActivityForResult().intent;
		Finalize results = (Finalize) AppRunner.startNextActivity(checklist);
		results.findViewById(R.id.btnSignatures).performClick();
		Activity signatures = AppRunner.startNextActivity(results);
		sign(signatures, R.id.btnEditInspectorSignature);
		sign(signatures, R.id.btnEditTenantSignature);
		// Previous closes Signatures, which returns control to Finalize.
		signatures.findViewById(R.id.btnPrevious).performClick();
		assertTrue(signatures.isFinishing());

		((Spinner) results.findViewById(R.id.ddPrimaryStatus)).setSelection(2);  // Fail
		((EditText) results.findViewById(R.id.txtNotes)).setText("Leak under the sink");
		// The first row of the result fields table is sent as ResultField0.
		View followUp = ((ViewGroup) results.findViewById(R.id.tblResultFields)).getChildAt(0);
		((Spinner) followUp.findViewById(R.id.ddResultField)).setSelection(2);  // Work order
		results.findViewById(R.id.btnFinalize).performClick();
		assertTrue(results.isFinishing());
		// Completed becomes 3 here, the value NewInspectionTest also sets to mark an inspection
		// finalized for sending.
		assertEquals(3, Global.ds.getLong("SELECT Completed FROM Inspection WHERE hMy = 1001", null));
		// Results travel back outward: Finalize to the checklist, then the checklist to the
		// detail, and each one finishes on receiving its result.
		shadowOf(checklist).receiveResult(finalizeRequest, shadowOf(results).getResultCode(), null);
		assertTrue(checklist.isFinishing());
		shadowOf(detail.get()).receiveResult(checklistRequest, shadowOf(checklist).getResultCode(), null);
		assertTrue(detail.get().isFinishing());
		// Destroying the detail stores its time log before the sync, so the TimeLogEntry asserted
		// below has both a start and an end.
		detail.pause().stop().destroy();

		// DoTimedSync(0L) starts a sync now; awaitSync(2) then waits for this second completed
		// sync.
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(2);
		// The lock keeps the server's threads from changing the records while they are read.
		synchronized (server.data()) {
			Seed data = server.data();
			assertEquals("1", data.inspection("1001").get("finalized"));
			assertEquals("2", data.inspection("1001").get("PrimaryStatusId"));
			Seed.Rec sent = data.results.get(0);
			assertEquals("Leak under the sink", sent.get("Notes"));
			assertEquals("Work order", sent.get("ResultField0"));
			Seed.Rec logged = sent.kids.stream().filter(k -> k.name.equals("TimeLogEntry")).findFirst().get();
			assertFalse(logged.get("StartTime").isEmpty() || logged.get("EndTime").isEmpty());
			// The inspector's signature is saved as 1001_100.png, as the next test shows; the
			// tenant's is expected as 1001_300.png.
			for (String name : new String[] { "1001_100.png", "1001_300.png" })
				assertTrue(name, data.media.stream().anyMatch(m -> m.get("FileName").equals(name)));
		}
	}

	@Test
	public void aSignatureDrawnAndSavedIsAPngThatSignaturesShows() throws Exception {
		localInspection();
		// Signatures takes hInspection as a String extra.
		Signatures screen = open(Signatures.class, new Intent().putExtra("hInspection", "1001"));
		ImageView view = screen.findViewById(R.id.viewInspectorSignature);
		assertEquals(null, view.getDrawable());

		sign(screen, R.id.btnEditInspectorSignature);
		File saved = new File(Global.picturePath, "1001_100.png");
		// The first four bytes of a PNG file are 0x89 followed by 'P', 'N' and 'G'.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4));
		// Dark where the stroke went, (10, 10) to (60, 40) to (120, 20), white away from it.
		Bitmap signature = BitmapFactory.decodeFile(saved.getPath());
		// (35, 25) is halfway along the first segment and (90, 30) halfway along the second; a red
		// channel below 128 counts as dark.
		for (int[] xy : new int[][] { { 10, 10 }, { 35, 25 }, { 60, 40 }, { 90, 30 } })
			assertTrue(xy[0] + "," + xy[1], Color.red(signature.getPixel(xy[0], xy[1])) < 128);
		// (10, 40) lies below the start point and away from both segments.
		assertEquals(Color.WHITE, signature.getPixel(10, 40));
		assertNotNull(view.getDrawable());
	}

	@Test
	public void aRequiredItemWithoutRatingBlocksFinalizingWithItsMessage() throws Exception {
		localInspection();
		Finalize screen = open(Finalize.class, new Intent().putExtra("hMy", 1001));
		screen.findViewById(R.id.btnFinalize).performClick();

		// The expected message is the resource string, a newline, then " * " and the unrated
		// item's path joined with " > ".
		assertEquals(screen.getString(R.string.rating_required_) + "\n * Kitchen > Smoke detector", alertMessage(screen, "alert_dialog_fragment"));
		assertFalse(screen.isFinishing());
		assertEquals(1, Global.ds.getLong("SELECT Completed FROM Inspection WHERE hMy = 1001", null));
	}

	@Test
	public void backWithUnsavedChangesAsksToConfirm() throws Exception {
		localInspection();
		Finalize screen = open(Finalize.class, new Intent().putExtra("hMy", 1001));
		EditText notes = screen.findViewById(R.id.txtNotes);
		notes.setText("Changed");
		// With the notes changed, back raises the OK/cancel fragment instead of finishing.
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("ok_cancel_dialog_fragment"));
		assertFalse(screen.isFinishing());

		// With the notes empty again, as they were when the screen opened, back finishes at once.
		notes.setText("");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
