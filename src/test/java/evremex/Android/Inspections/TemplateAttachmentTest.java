/*
 * Fetches and opens the attachments of inspection 1001's template. setUp logs in as jdoe and waits
 * for the first sync. openAttachments opens TemplateMain, picks the attachments menu item and
 * starts the screen that item asks for. Both tests wait for the list to hold two files before
 * reading it. A tapped file either starts a view intent for the downloaded file or, when no
 * activity handles it, shows an alert.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Paths;

import server.StubServer;

/** A template's attachments: fetched from TemplateMain's menu, listed and opened in TemplateAttachmentScreen. */
@RunWith(RobolectricTestRunner.class)
public class TemplateAttachmentTest {

	private StubServer server;
	/**
	 * The application context, used to build the TemplateMain intent.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppRunner.reset();
		server = StubServer.start(0, Paths.get("stubs/server/seed.xml"));
		Global.config.webServiceURL = server.url();
		AppRunner.logIn("jdoe", "secret");
		AppRunner.awaitSync(1);
	}

	@After
	public void tearDown() {
		AppRunner.reset();
		server.stop();
	}

	/** Opens inspection 1001 (template 500), picks the attachments item and returns the list once filled. */
	private ListView openAttachments() {
		Intent intent = new Intent(app, TemplateMain.class).putExtra("hMy", 1001);
		TemplateMain checklist = Robolectric.buildActivity(TemplateMain.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The toolbar must offer the attachments item before it is clicked.
		assertNotNull(((Toolbar) checklist.findViewById(R.id.actionBar)).getMenu().findItem(R.id.templateAttachments));
		assertTrue(shadowOf(checklist).clickMenuItem(R.id.templateAttachments));
		// Waits until TemplateMain has started the attachment screen for result, then starts that
		// screen.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(checklist).peekNextStartedActivityForResult() != null, 10000));
		ListView list = AppRunner.startNextActivity(checklist).findViewById(R.id.listviewTemplateAttachments);
		// The files arrive asynchronously, so the list is used only once both rows are there.
		assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getCount() == 2, 10000));
		return list;
	}

	@Test
	public void bothAttachmentsAreListedAndATapOpensTheFileInAViewer() {
		ListView list = openAttachments();
		Activity screen = (Activity) list.getContext();
		assertEquals("500_guide.pdf", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lblTemplateName)).getText().toString());
		assertEquals("500_checklist.txt", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lblTemplateName)).getText().toString());

		shadowOf(list).performItemClick(0);
		Intent viewer = shadowOf(screen).getNextStartedActivity();
		// The PDF opens with ACTION_VIEW, its MIME type and its path under templateAttachmentPath,
		// and the file there is not empty.
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(new File(Global.templateAttachmentPath, "500_guide.pdf").getAbsolutePath(), viewer.getData().getPath());
		assertTrue(new File(viewer.getData().getPath()).length() > 0);
	}

	@Test
	public void noViewerForTheFileTypeShowsItsMessage() {
		ListView list = openAttachments();
		FragmentActivity screen = (FragmentActivity) list.getContext();
		// With activity checking on, starting an intent that no activity resolves fails, as it
		// would with no viewer for text files.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The failure shows an alert fragment whose message joins the two strings with a space.
		DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alert_dialog_fragment");
		assertEquals(screen.getString(R.string.template_cannot_open_file) + " " + screen.getString(R.string.template_no_handler),
				shadowOf((AlertDialog) alert.getDialog()).getMessage().toString());
	}
}
