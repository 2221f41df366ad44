package evremex.Android.Inspections;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start class, which Robolectric does not do by itself:
 * starts the activity an activity asked for, creates, starts and binds SyncService, and runs the
 * main looper while the app's background threads work.
 */
public final class AppRunner {

	/**
	 * These fields are static, so they outlive a test. reset() clears them.
	 */
	private static ServiceController<SyncService> service;
	/**
	 * This is the application the SyncCompleted counter is registered on. A new one means a new
	 * test.
	 */
	private static Application counted;
	private static int syncsCompleted;

	private AppRunner() {
	}

	/** Puts the process-wide state back to a fresh start of the app. */
	public static void reset() {
		if (service != null) {
			// A sync still running would write into the next test's state.
			idleUntil(() -> !service.get().syncMonitor.isSynchronizing(), 60000);
			service.destroy();
			service = null;
		}
		if (Global.ds != null) {
			Global.ds.Close();
			Global.ds = null;
		}
		Global.service = null;
		Global.isLogout = false;
		Global.isExit = false;
		Global.wipeAction = Global.WIPE_NOTHING;
		Global.InspectionFolderPath = "";
		Global.updateInspectionsReport = "";
		// ConfigurationValues is kept across tests in the same process, so each field is put back
		// here by hand.
		ConfigurationValues fresh = ConfigurationValues.getInstance();
		fresh.webServiceURL = "";
		fresh.username = "";
		fresh.password = "";
		fresh.serverAlias = "";
		fresh.database = "";
		fresh.serverName = "";
		fresh.staySignedIn = false;
		fresh.Pref_Use_YARDICLOUD = false;
		fresh.EvremexCloudURL = "";
		fresh.platform = ConfigurationValues.DatabasePlatform.SqlServer;
		fresh.numberOfUnits2LoadPerRequest = 500;
		fresh.authenticationToken = "";
		fresh.webServiceVersion = 6.3f;
		// Global.webVersion is kept equal to the configuration's webServiceVersion, 6.3.
		Global.webVersion = 6.3f;
		syncsCompleted = 0;
		// Each test has a new application: the counter is registered on it once.
		Application app = RuntimeEnvironment.getApplication();
		if (counted != app) {
			counted = app;
			app.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					syncsCompleted++;
				}
			}, new IntentFilter("evremex.Android.Inspections.SyncCompleted"));
		}
	}

	/** The SyncCompleted broadcasts received since reset(), SyncService's repeats of its last one included. */
	public static int syncsCompleted() {
		return syncsCompleted;
	}

	/** Runs the main looper until that many syncs have completed and none is running; fails after 30 s. */
	public static void awaitSync(int completed) {
		// Being idle is also required, because the count includes SyncService's repeats of its
		// last SyncCompleted. Global.service must be set, or the condition throws.
		assertTrue("sync " + completed + " not completed", idleUntil(() -> syncsCompleted >= completed && !Global.service.syncMonitor.isSynchronizing(), 30000));
	}

	/** Opens LoginScreen, types the user name and password, ticks or not "stay signed in" and presses Log in. */
	public static LoginScreen pressLogIn(String username, String password, boolean staySignedIn) {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		((EditText) login.findViewById(R.id.txtUsername)).setText(username);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		((CheckBox) login.findViewById(R.id.chkStaySignedIn)).setChecked(staySignedIn);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** Logs the user in through LoginScreen and returns the ReviewScreen it started, whose service starts the first sync. */
	public static ReviewScreen logIn(String username, String password) {
		LoginScreen login = pressLogIn(username, password, false);
		// LoginScreen starts ReviewScreen for a result once the login reply is in, which can take
		// up to 20 s here.
		assertTrue("login of " + username + " opened no screen", idleUntil(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 20000));
		return (ReviewScreen) startNextActivity(login);
	}

	/** Runs the main looper until the condition holds; false when the time runs out first. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
		// Checks at least once, even with a timeout of 0. The 20 ms sleep lets the background
		// threads move on between idles.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException ex) {
				// The interrupt flag is set again and false is returned, so the caller sees the
				// wait as failed.
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		// A last check after time is up counts a condition that became true during the final
		// sleep.
		return condition.getAsBoolean();
	}

	/**
	 * Starts the activity that the given one asked for, as Android would, or returns null when it
	 * asked for none. SyncService is created before, so a bindService of the new screen connects.
	 */
	public static Activity startNextActivity(Activity from) {
		ActivityController<? extends Activity> next = startNext(from);
		return next == null ? null : next.get();
	}

	/** As startNextActivity, with the controller through which a test destroys the finished screen as Android would. */
	public static ActivityController<? extends Activity> startNext(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
		// A start for a result is taken before a plain start, since ShadowActivity keeps the two
		// lists apart.
		Intent intent = forResult != null ? shadow.getNextStartedActivityForResult().intent : shadow.getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// The service has to exist before setup(), so that the new screen's bindService in its
		// create or resume connects.
		prepareService();
		ActivityController<? extends Activity> next;
		try {
			// The intent must name its component. An intent with only an action has no class name
			// here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			next = Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
		// This comes after setup(), because the screen's startService is recorded while it is
		// created.
		deliverServiceStart();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	private static void prepareService() {
		if (service == null) {
			Application app = RuntimeEnvironment.getApplication();
			service = Robolectric.buildService(SyncService.class).create();
			// Every bind to SyncService receives this one binder.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), service.get().onBind(null));
		}
	}

	private static void deliverServiceStart() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) {
			// Every start is delivered with flags 0 and start id 1.
			service.withIntent(started).startCommand(0, 1);
		}
		// Robolectric records each bindService as a started service too; Android starts nothing for
		// a bind, so those records are dropped.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	/** The visible texts of the activity's screen, one per line. */
	public static String visibleTexts(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.append(text).append('\n');
			} else if (hint != null && hint.length() > 0) {
				texts.append('[').append(hint).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
