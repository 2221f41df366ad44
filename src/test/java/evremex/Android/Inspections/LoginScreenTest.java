/*
 * Robolectric tests of LoginScreen against a StubServer seeded from the same file as the other
 * tests. A valid login opens ReviewScreen and leaves behind the picture folder, the user's
 * inspection folder, the stored preferences, the auto-sync interval, the sync service and the data
 * store. A wrong password shows the server's message and starts nothing. An empty user name or an
 * empty web service URL is refused with a resource message, and no screen is started.
 */
package evremex.Android.Inspections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Paths;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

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

	private static String alertMessage() {
		// This is the most recently shown dialog, or null when none has appeared.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void loginWithASeedUserOpensReviewScreen() {
		LoginScreen login = AppRunner.pressLogIn("jdoe", "secret", true);

		// The login request runs off the main thread, so the started ReviewScreen is polled for up
		// to 20 s.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20000));
		ReviewScreen review = (ReviewScreen) AppRunner.startNextActivity(login);
		assertNotNull(review);

		assertTrue(new File(Global.picturePath).isDirectory());
		assertTrue(Global.InspectionFolderPath.endsWith("/jdoe/"));
		SharedPreferences prefs = login.getSharedPreferences(Global.sharedPreferencesFileName, Context.MODE_PRIVATE);
		assertEquals("jdoe", prefs.getString("Username", null));
		assertEquals(server.url(), prefs.getString("WebServiceURL", null));
		// 600000 ms is ten minutes.
		assertEquals(600000L, Global.config.autoSyncTime);
		// The sync service is set asynchronously, so it is polled.
		assertTrue(AppRunner.idleUntil(() -> Global.service != null, 5000));
		assertNotNull(Global.ds);
	}

	@Test
	public void refusedLoginShowsTheServerMessageAndStays() {
		LoginScreen login = AppRunner.pressLogIn("jdoe", "wrong", true);

		assertTrue(AppRunner.idleUntil(() -> alertMessage() != null, 20000));
		assertTrue(alertMessage().length() > 0);
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void emptyUserNameOrNoWebServiceIsRefusedBeforeAnyRequest() {
		LoginScreen login = AppRunner.pressLogIn("", "secret", true);
		// The idleUntil result is ignored; the assertion that follows makes the check.
		AppRunner.idleUntil(() -> alertMessage() != null, 2000);
		assertEquals(login.getString(R.string.please_enter_your_user_name), alertMessage());

		Global.config.webServiceURL = "";
		LoginScreen unconfigured = AppRunner.pressLogIn("jdoe", "secret", true);
		// Waiting for this exact message makes sure the latest dialog comes from the second screen
		// and not the first.
		AppRunner.idleUntil(() -> login.getString(R.string.please_configure_the_web_service).equals(alertMessage()), 2000);
		assertEquals(login.getString(R.string.please_configure_the_web_service), alertMessage());
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
		assertNull(shadowOf(unconfigured).peekNextStartedActivityForResult());
	}
}
