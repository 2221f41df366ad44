/*
 * End-to-end tests of assigning an unassigned inspection through ReviewScreen's menu, against a
 * StubServer seeded from a file. setUp starts the server, points the app at it, logs in and waits
 * for the first sync so the seeded data is on the device. openAndAssign walks from the menu to the
 * list dialog, the UnassignedInspection screen, its Assign button and the confirmation dialog.
 * assignee reads the server's side of the result.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import DataClasses.Inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UnassignedInspectionTest {

	private StubServer server;
	private Activity review;

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		// Port 0 lets the system choose a free port; url() then reports the address actually used.
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		review = AppRunner.logIn("jdoe", "secret");
		// The argument is a count of completed syncs, so this waits for the first sync after
		// login.
		AppRunner.awaitSync(1);
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	private String assignee(String hMy) {
		// The lookup locks on the server's data because the server handles requests on its own
		// threads.
		synchronized (server.data()) {
			return server.data().inspection(hMy).get("user");
		}
	}

	/** Opens today's only unassigned inspection (1101) from ReviewScreen's menu and presses Assign, then the given button. */
	private Activity openAndAssign(int button) {
		shadowOf(review).clickMenuItem(R.id.unassignedInspections);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		shadowOf(list).clickOnItem(0);
		Activity unassigned = AppRunner.startNextActivity(review);
		String texts = AppRunner.visibleTexts(unassigned);
		// The address is shown on two lines, so the expected text has a newline.
		for (String shown : new String[] {"Inspection 1101", "3 Main St\nSpringfield, IL 62701", "103", "Annual Unit Inspection", "Annual", "30 min", "Manager"})
			assertTrue(shown + " in\n" + texts, texts.contains(shown));

		unassigned.findViewById(R.id.btnAssign).performClick();
		// Lets the confirmation dialog appear before it is fetched as the latest dialog.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs whatever the button click posted before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
		return unassigned;
	}

	@Test
	public void assigningAnUnassignedInspectionMakesItTheUsers() {
		// The seed leaves 1101 with no user on the server.
		assertEquals("", assignee("1101"));
		Activity unassigned = openAndAssign(AlertDialog.BUTTON_POSITIVE);
		assertTrue(unassigned.isFinishing());
		// The finished activity's result is handed to ReviewScreen by hand, and a second sync is
		// then awaited before the server is checked.
		shadowOf(review).receiveResult(unassigned.getIntent(), shadowOf(unassigned).getResultCode(), null);
		AppRunner.awaitSync(2);

		assertEquals("jdoe", assignee("1101"));
		ListAdapter adapter = ((ListView) review.findViewById(R.id.listview)).getAdapter();
		boolean listed = false;
		for (int i = 0; i < adapter.getCount(); i++)
			listed |= ((Inspection) adapter.getItem(i)).gethMy() == 1101;
		assertTrue(listed);
	}

	@Test
	public void cancelInTheConfirmationLeavesItUnassignedOnTheDeviceAndTheServer() throws Exception {
		Activity unassigned = openAndAssign(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(unassigned.isFinishing());
		// Cancelling leaves the local flag at 0.
		assertEquals(0, Global.ds.getLong("SELECT bAssigned FROM UnassignedInspection WHERE hMy = 1101", null));

		// Waits for one sync beyond those already completed, so any pending assignment would have
		// reached the server before the check.
		int completed = AppRunner.syncsCompleted() + 1;
		Global.service.DoTimedSync(0L);
		AppRunner.awaitSync(completed);
		assertEquals("", assignee("1101"));
	}

	@Test
	public void assigningOfflineShowsTheMessageAndAssignsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity unassigned = openAndAssign(AlertDialog.BUTTON_POSITIVE);

		assertEquals(unassigned.getString(R.string.internet_connection_is_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(unassigned.isFinishing());
		assertFalse(Global.service.syncMonitor.isSynchronizing());
		// An absent key and an empty queue both count as nothing queued for assignment.
		assertTrue(!Global.asyncHelper.containsKey("InspectionsToAssign") || Global.asyncHelper.get("InspectionsToAssign").isEmpty());
		assertEquals("", assignee("1101"));
	}
}
