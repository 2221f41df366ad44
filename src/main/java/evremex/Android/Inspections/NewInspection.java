/*
 * Hosts the new-inspection form, showing a NewInspectionFragment that receives the launching
 * intent's extras as arguments. A receiver registered in onResume and removed in onPause reacts to
 * sync progress messages, sync start and finish, logout and a per-activity exit action, posting
 * the UI work to the main thread. Back presses and lookup results are handed to the fragment.
 * Results 10 and 20 from children, like exit and logout here, finish this screen with the same
 * code so that they reach the caller.
 */
package evremex.Android.Inspections;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public class NewInspection extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.NewInspection";
	private static final int NO_RESULT = -1;
	/**
	 * Request codes for the lookup screens. onActivityResult forwards a result of 1 under any of
	 * these six codes to the fragment's onLookup.
	 */
	private static final int PROPERTY_LOOKUP = 0;
	private static final int UNIT_LOOKUP = 1;
	private static final int ASSET_LOOKUP = 2;
	private static final int ROOM_LOOKUP = 3;
	private static final int TENANT_LOOKUP = 4;
	private static final int HELP = 6;
	private static final int BUILDING_LOOKUP = 7;

	/**
	 * Dismissed by logout when set and showing, so no picker window outlives the finished
	 * activity.
	 */
	private DatePickerDialog mDatePickerDialog = null;
	private TimePickerDialog mTimePickerDialog = null;
	private Menu mMenu = null;
	private ProgressBar mProgressBar;
	private Handler mBroadcastMessageHandler = new Handler();
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		//BroadcastReceiver lives on the MAIN_THREAD so you can do UI here
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("evremex.Android.Inspections.SyncProgressMessage")) {
				// Copied into a final local so the posted runnable can use it after onReceive
				// returns.
				final String message = intent.getStringExtra("Message");

				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					Common.ysiProgressDialog.setMessage(NewInspection.this, message);
				}});

			} else if (action.equals("evremex.Android.Inspections.SyncStarted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					mProgressBar.setVisibility(View.VISIBLE);
				}});

			} else if (action.equals("evremex.Android.Inspections.SyncCompleted")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() {
					mProgressBar.setVisibility(View.INVISIBLE);
					Common.ysiDialog.showSyncResults(NewInspection.this);
				}});

			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});

			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(NewInspection.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	// ##################################################
	// ################# APPLICATION EVENTS ###########
	// ##################################################
	@Override
	public void onBackPressed() {
		// The fragment decides what back means for the form instead of the activity finishing
		// directly.
		goBack();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newinspection);
        if (findViewById(R.id.newInspectionFragment) != null) {
            // Check if the Activity was restored
            if (savedInstanceState == null) {
                // Create a new Fragment
                NewInspectionFragment newInspectionFragment = new NewInspectionFragment();
				// The fragment gets the whole extras bundle of the launching intent as its
				// arguments, or null if the intent has none.
				newInspectionFragment.setArguments(getIntent().getExtras());

                // Add the Fragment to the Activity container
                getSupportFragmentManager().beginTransaction().add(R.id.newInspectionFragment, newInspectionFragment).commit();
            }
        }

        Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		mProgressBar = findViewById(R.id.progressBar);
    }

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("evremex.Android.Inspections.SyncProgressMessage");
		intentFilter.addAction("evremex.Android.Inspections.SyncStarted");
		intentFilter.addAction("evremex.Android.Inspections.SyncCompleted");
		intentFilter.addAction("evremex.Android.Inspections.Logout");
		intentFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));

		// Paired with the unregistration in onPause, so this screen receives sync and logout
		// broadcasts only while it is in the foreground.
		registerReceiver(mBroadcastReceiver, intentFilter);
		// Sent after registering, so a reply describing a sync that is still running reaches this
		// receiver.
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	// ##################################################
	// ################## FORM EVENTS ###################
	// ##################################################
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		try {

			Log.d(TAG, "Creating menuset");
			mMenu = menu;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.standard_menu, menu);

		} catch (Exception ex) {

			String errorMsg = "Could not create menuset: " + ex.getMessage();
			Common.Utils.logException(errorMsg, ex);
			Log.e(TAG, errorMsg);
			Common.ysiDialog.Alert(this, errorMsg, true);

		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;

		// Handle item selection
		int itemId = menuItem.getItemId();

		if (itemId == R.id.exitApp) {

			Common.ysiDialog.ExitApplication_OKCancel(this);
			return true;

		} else if (itemId == R.id.helpFile) {

			intent = new Intent(this, HelpFiles.class);
			intent.putExtra("screenName", "NewInspection");
			// The help screen's result comes back under HELP and matches none of the branches in
			// onActivityResult.
			startActivityForResult(intent, HELP);
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	// ###################################################
	// ################## NAVIGATION ACTIONS #############
	// ###################################################
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "Activity state: onActivityResult() requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
		// RESULT_OK goes to the superclass, which routes results for requests started by
		// fragments.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);

		// Exit Code
		} else if (resultCode == 10) {

			// Passes a child's exit up to the caller with the same code.
			setResult(10);
			finish();

		// Logout Code
		} else if (resultCode == 20) {

			// Passes a child's logout up after closing this screen's menu and pickers.
			logout();

		// Lookup results are passed on to the fragment
		} else if (resultCode == 1 && (requestCode == PROPERTY_LOOKUP ||
				requestCode == BUILDING_LOOKUP ||
				requestCode == UNIT_LOOKUP ||
				requestCode == ASSET_LOOKUP ||
				requestCode == ROOM_LOOKUP ||
				requestCode == TENANT_LOOKUP)) {

			// For example, a unit lookup started with UNIT_LOOKUP (1) that returns 1 lands here,
			// and its data goes to the fragment found in the container.
			NewInspectionFragment newInspectionFragment = (NewInspectionFragment)getSupportFragmentManager().findFragmentById(R.id.newInspectionFragment);
			newInspectionFragment.onLookup(data);
		}
	}

	/**
	 * Closes the menu and any showing date or time picker, then finishes with 20 so every screen
	 * above reacts to logout in turn.
	 */
	public void logout() {

		if (mMenu != null){
			if (mMenu.hasVisibleItems()){
				mMenu.close();
			}
		}

		if (mDatePickerDialog != null){
			if (mDatePickerDialog.isShowing()){
				mDatePickerDialog.dismiss();
			}
		}

		if (mTimePickerDialog != null){
			if (mTimePickerDialog.isShowing()){
				mTimePickerDialog.dismiss();
			}
		}

		setResult(20);
		finish();
	}

	public void exit() {
		// Code 10 tells the caller to exit as well.
		setResult(10);
		finish();
	}

	private void goBack() {
		// The fragment is looked up by its container id, the same id it was added under in
		// onCreate.
		NewInspectionFragment newInspectionFragment = (NewInspectionFragment)getSupportFragmentManager().findFragmentById(R.id.newInspectionFragment);
		newInspectionFragment.onBackPressed();
	}

}
