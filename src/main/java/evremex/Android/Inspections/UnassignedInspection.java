/*
 * Hosts the fragment for one unassigned inspection and ties it to app-wide sync, logout and exit
 * signals. A broadcast receiver is registered only between onResume and onPause. On sync start and
 * completion it shows or hides the progress bar and then shows the sync results. On logout or exit
 * it finishes with result 20 or 10. The same two codes coming back from child screens through
 * onActivityResult are passed up in the same way. Back presses go to the fragment.
 */
package evremex.Android.Inspections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Hosts UnassignedInspectionFragment for one unassigned inspection (extras int "PointerType" and
 * long "InspID"). The fragment returns 1 when it started the assign sync, -1 otherwise. Results
 * 10 (exit) and 20 (logout) are passed up.
 */
public class UnassignedInspection extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.UnassignedInspection";

	private ProgressBar mProgressBar;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, and the receiver posts all its UI work through it.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("evremex.Android.Inspections.SyncStarted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					// mProgressBar is assigned in onCreate, which runs before onResume registers
					// this receiver.
					mProgressBar.setVisibility(View.VISIBLE);
				}});
			} else if (action.equals("evremex.Android.Inspections.SyncCompleted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					mProgressBar.setVisibility(View.INVISIBLE);
					Common.ysiDialog.showSyncResults(UnassignedInspection.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(UnassignedInspection.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	@Override
	public void onBackPressed() {
		// After a recreation the fragment manager restores the fragment into this container, so it
		// is found here even though onCreate adds it only on first creation.
		UnassignedInspectionFragment fragment = (UnassignedInspectionFragment) getSupportFragmentManager().findFragmentById(R.id.unassignedInspectionFragment);
		fragment.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unassignedinspection);

		// Adding only when there is no saved state keeps a recreated activity from stacking a
		// second fragment over the restored one.
		if (savedInstanceState == null) {
			UnassignedInspectionFragment fragment = new UnassignedInspectionFragment();
			// The caller's extras become the fragment's arguments as they are.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.unassignedInspectionFragment, fragment).commit();
		}

		Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		mProgressBar = findViewById(R.id.progressBar);
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("evremex.Android.Inspections.SyncStarted");
		intentFilter.addAction("evremex.Android.Inspections.SyncCompleted");
		intentFilter.addAction("evremex.Android.Inspections.Logout");
		intentFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));

		// Registered before the RequestState broadcast below, so a SyncStarted or SyncCompleted
		// sent in reply is not missed.
		registerReceiver(mBroadcastReceiver, intentFilter);
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Broadcasts sent while paused are lost; the RequestState sent in onResume asks for the
		// state again on return.
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.standard_no_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.exitApp) {
			// Opens the exit confirmation; returning true marks the item as handled.
			Common.ysiDialog.ExitApplication_OKCancel(this);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
		// Codes 10 and 20 from a child screen end this screen too. Any other result goes to super,
		// which lets FragmentActivity route the results of requests the fragment made back to it.
		if (resultCode == 10) {
			exit();
		} else if (resultCode == 20) {
			logout();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void logout() {
		// setResult comes before finish so the caller receives 20 in its own onActivityResult.
		setResult(20);
		finish();
	}

	public void exit() {
		setResult(10);
		finish();
	}
}
