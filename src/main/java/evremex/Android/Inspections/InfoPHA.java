package evremex.Android.Inspections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Hosts the PHA info of a unit: InfoPHAFragment from web version 6.3 on, InfoPHAFragmentOld
 * before, with the extras "hInspection" (int), "hUnit" (long), "UnitCode" and "hTenant" (int) as
 * arguments. Back goes through the fragment, which asks before dropping unsaved changes.
 */
public class InfoPHA extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.InfoPHA";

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
					Common.ysiDialog.showSyncResults(InfoPHA.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(InfoPHA.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_pha);

		if (savedInstanceState == null) {
			Fragment fragment = Global.webVersion >= 6.3f ? new InfoPHAFragment() : new InfoPHAFragmentOld();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.infoPHAFragment, fragment, InfoPHAFragment.FRAGMENT_NAME).commit();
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
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.infoPHAFragment);
		if (fragment instanceof InfoPHAFragment) {
			((InfoPHAFragment) fragment).onBackPressed();
		} else if (fragment instanceof InfoPHAFragmentOld) {
			((InfoPHAFragmentOld) fragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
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
