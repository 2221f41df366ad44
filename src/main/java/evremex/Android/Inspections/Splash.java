package evremex.Android.Inspections;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the splash layout for SPLASHTIME ms, then opens LoginScreen, passing on any launch URI
 * parameters.
 */
public class Splash extends AppCompatActivity {

	// Schedule the Login Screen to show after the splash screen has been active for the specified length of time
	private static final int STOPSPLASH = 0;
	private static final long SPLASHTIME = 3000;
	private Handler mSplashHandler;
	private long mSplashDeadline;

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		// Boxed as a Long, which onCreate casts back.
		return mSplashDeadline; // Carries the scheduled deadline so a recreated instance keeps the same splash timer.
	}

	@Override
	protected void onDestroy() {
		// Drops the pending STOPSPLASH so a destroyed instance never starts LoginScreen; a
		// recreated instance schedules its own message.
		mSplashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Message msg = new Message();
		msg.what = STOPSPLASH;

		mSplashHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Process incoming messages here
				switch (msg.what) {
					case STOPSPLASH:
						// Close the views
						callMain();
						break;
				}
				super.handleMessage(msg);
			}
		};

		// Keep the original deadline when recreated after a configuration change
		Object lastDeadline = getLastCustomNonConfigurationInstance();
		// Uptime base, because sendMessageAtTime compares against SystemClock.uptimeMillis().
		// Example: created at 10000 gives 13000; rotated at 11500, the new instance still fires at
		// 13000, 1.5 s later.
		mSplashDeadline = (lastDeadline == null) ? SystemClock.uptimeMillis() + SPLASHTIME : (Long) lastDeadline;
		mSplashHandler.sendMessageAtTime(msg, mSplashDeadline);
	}

	private void callMain() {

		Intent mainIntent = new Intent(this, LoginScreen.class);

		// Get the intent that started this activity
		Intent intent = getIntent();

		// Figure out if we've been called via a Lauch URI
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// The ACTION_VIEW path expects the intent to carry a data URI.
			String webService = intent.getData().getQueryParameter("WebService");
			if (webService == null) {
				// Also accept the lower case spelling
				webService = intent.getData().getQueryParameter("Webservice");
			}

			String dbServer = null;
			String srvAlias = intent.getData().getQueryParameter("ServerAlias");
			// A '+' becomes a space, so Main+Office gives Main Office.
			if(srvAlias != null)
				srvAlias = srvAlias.replace("+", " ");
			String dbName = null;
			String lscOrgId = null;
			String authToken = null;

			dbServer = intent.getData().getQueryParameter("DBServer");
			dbName = intent.getData().getQueryParameter("DBName");
			lscOrgId = intent.getData().getQueryParameter("Platform");

			authToken = intent.getData().getQueryParameter("AuthenticationToken");
			// With a non-empty token, CredentialName replaces ServerAlias, and is null if that
			// parameter is absent.
			if(authToken != null && authToken.length() > 0)
			{
				srvAlias = intent.getData().getQueryParameter("CredentialName");
				if(srvAlias != null)
					srvAlias = srvAlias.replace("+", " ");
			}

			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainIntent.putExtra("FromURI", true);
			mainIntent.putExtra("WebService", webService);
			mainIntent.putExtra("DBServer", dbServer);
			mainIntent.putExtra("DBName", dbName);
			mainIntent.putExtra("ServerAlias", srvAlias);
			mainIntent.putExtra("Platform", lscOrgId);
			mainIntent.putExtra("AuthenticationToken", authToken);

		}

		Splash.this.startActivity(mainIntent);
		// Finishing keeps Back from returning to the splash.
		Splash.this.finish();
	}

}
