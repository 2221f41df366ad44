/*
 * Runs the app start as one test. It resolves and builds the launcher activity and lets three
 * seconds of main-looper time pass so the splash can move on. It then builds whichever screen was
 * requested next and prints each screen's visible texts and any open dialog. The optional sign-in
 * branch starts a local server only when no URL is given. It resets the app state before stopping
 * that server.
 */
package evremex.Android.Inspections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import server.StubServer;

/**
 * The README's start: launches the app as Android would (the manifest's launcher activity, the
 * splash timer, the next screen) and prints the screen it reaches. With -Dlogin=user:password it
 * also signs in against the web-service stand-in (started here, or the one -Dserver=URL names) and
 * prints the main screen after the first sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		AppRunner.reset();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by the name in the launch intent's component, so whichever activity
		// the manifest marks as launcher is used.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		print(screen);

		// idleFor advances the paused main looper's clock, running the delayed posts that fall due
		// within three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen = AppRunner.startNextActivity(screen);
		print(screen);

		String login = System.getProperty("login", "");
		// The value is split at the first colon, so "jdoe:a:b" gives user "jdoe" and password
		// "a:b". The branch runs only when the reached screen is LoginScreen.
		if (login.contains(":") && screen instanceof LoginScreen) {
			String url = System.getProperty("server", "");
			StubServer server = url.isEmpty() ? StubServer.start(0, Paths.get("stubs/server/seed.xml")) : null;
			Global.config.webServiceURL = server != null ? server.url() : url;
			((EditText) screen.findViewById(R.id.txtUsername)).setText(login.substring(0, login.indexOf(':')));
			((EditText) screen.findViewById(R.id.txtPassword)).setText(login.substring(login.indexOf(':') + 1));
			((CheckBox) screen.findViewById(R.id.chkStaySignedIn)).setChecked(true);
			screen.findViewById(R.id.btnLogin).performClick();

			final Activity loginScreen = screen;
			// The result is not checked. If no screen is requested within 30 s, startNextActivity
			// returns null and the login screen itself is printed, with any error dialog.
			AppRunner.idleUntil(() -> shadowOf(loginScreen).peekNextStartedActivityForResult() != null, 30000);
			Activity next = AppRunner.startNextActivity(loginScreen);
			if (next == null) {
				print(loginScreen);
			} else {
				// Waits up to 60 s for the service's last broadcast to be SyncCompleted, then
				// prints the screen whether or not that happened.
				AppRunner.idleUntil(() -> Global.service != null && "evremex.Android.Inspections.SyncCompleted".equals(Global.service.getLastBroadcast()), 60000);
				print(next);
			}
			// reset waits for a running sync to end, so it comes before the server is stopped.
			AppRunner.reset();
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void print(Activity screen) {
		// Idling first applies pending UI posts before the texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle() + " ===");
		System.out.print(AppRunner.visibleTexts(screen));
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("[dialog] " + shadowOf(dialog).getMessage());
		}
		System.out.println("=== end ===");
	}
}
