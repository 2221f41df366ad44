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
 * Hosts InspectionDetailFragment for the inspection of the int extra "hMy" (the extras are the
 * fragment's arguments); the fragment's PHA menu item joins this screen's action bar. Results 10
 * (exit) and 20 (logout) of the screens started from here are passed up.
 */
public class InspectionDetail extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.InspectionDetail";

	private Menu mMenu = null;
	private ProgressBar mProgressBar;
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
					Common.ysiDialog.showSyncResults(InspectionDetail.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(InspectionDetail.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inspection_detail);

		if (savedInstanceState == null) {
			InspectionDetailFragment fragment = new InspectionDetailFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.inspectionDetailFragment, fragment, InspectionDetailFragment.FRAGMENT_NAME).commit();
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

		registerReceiver(mBroadcastReceiver, intentFilter);
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.standard_no_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.exitApp) {
			Common.ysiDialog.ExitApplication_OKCancel(this);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * TemplateMain is started on this activity, the time log and PHA info on the fragment; 10 and
	 * 20 are passed up whichever started the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
		if (resultCode == 10) {
			exit();
		} else if (resultCode == 20) {
			logout();
		} else if (resultCode == RESULT_OK && (requestCode & 0xffff) == 1) {
			// TemplateMain (request 1, from this screen or its fragment) closed on a finalized
			// inspection: back to the list.
			setResult(RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void logout() {
		if (mMenu != null && mMenu.hasVisibleItems())
			mMenu.close();
		setResult(20);
		finish();
	}

	public void exit() {
		setResult(10);
		finish();
	}
}
