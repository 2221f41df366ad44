/*
 * Hosts the property lookup fragment and keeps a progress bar in step with sync broadcasts while
 * the screen is resumed. On logout it finishes with result 20, and on exit with 10. The receiver
 * is registered in onResume and removed in onPause. The fragment is added only on first creation,
 * under a tag as well as a container id.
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
 * Hosts lookup_PropertyFragment with the caller's extras (the lookup definition). The fragment
 * returns 1 with "LookupType" and "LookupResult"; results 10 (exit) and 20 (logout) are passed up.
 */
public class lookup_Property extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.lookup_Property";

	private ProgressBar mProgressBar;
	/**
	 * Bound to the main thread's looper; the receiver posts its UI work here.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("evremex.Android.Inspections.SyncStarted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					mProgressBar.setVisibility(View.VISIBLE);
				}});
			} else if (action.equals("evremex.Android.Inspections.SyncCompleted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					mProgressBar.setVisibility(View.INVISIBLE);
					// The bar is hidden before the results dialog opens on this screen.
					Common.ysiDialog.showSyncResults(lookup_Property.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				// Logout ends this screen with 20 and exit, below, with 10, the same codes
				// UnassignedInspection passes up.
				mBroadcastMessageHandler.post(new Runnable() { public void run() { finishWithResult(20); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(lookup_Property.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { finishWithResult(10); }});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		// The filter screen's layout: toolbar, progress bar and one fragment container.
		setContentView(R.layout.fts_inspection);

		// Only on first creation; after a recreation the restored fragment is kept, not
		// duplicated.
		if (savedInstanceState == null) {
			lookup_PropertyFragment lookupFragment = new lookup_PropertyFragment();
			lookupFragment.setArguments(getIntent().getExtras());
			// The FRAGMENT_NAME tag lets the fragment be found by name as well as by the container
			// id.
			getSupportFragmentManager().beginTransaction().add(R.id.filterFragment, lookupFragment, lookup_PropertyFragment.FRAGMENT_NAME).commit();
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

		// Registered before RequestState is sent, so a state broadcast sent in reply reaches the
		// receiver.
		registerReceiver(mBroadcastReceiver, intentFilter);
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Broadcasts sent while paused are lost; onResume asks for the state again.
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
		// Only the exit item is handled here, through a confirmation dialog; any other item goes
		// to super.
		if (menuItem.getItemId() == R.id.exitApp) {
			Common.ysiDialog.ExitApplication_OKCancel(this);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The result is set before finish so the caller's onActivityResult sees the code.
	 */
	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}
}
