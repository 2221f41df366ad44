/*
 * Hosts TimeLogScreenFragment with a toolbar, a help and exit menu, and a progress bar that
 * follows sync broadcasts. While resumed, mBroadcastReceiver listens for sync start and end,
 * logout and this activity's exit action, and posts each reaction through
 * mBroadcastMessageHandler; it is registered in onResume and unregistered in onPause. Logout and
 * exit end the activity with result codes 20 and 10, and a child returning 20 to onActivityResult
 * triggers logout here too.
 */
package evremex.Android.Inspections;

import android.app.Activity;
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

public class TimeLogScreen extends AppCompatActivity {
	
	private static final String TAG = "evremex.Android.Inspections.TimeLogScreen";
	
	private static final int NO_RESULT = -1;
	private static final int HELP = 1;

	// Menu Items
	private Menu mMenu = null;
	private ProgressBar mProgressBar;
	/**
	 * Created on the thread that builds the activity, so runnables posted by the receiver run
	 * there and may change views.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Activity state: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelog_screen);

		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the existing one, so adding again would stack a duplicate. The intent's extras
		// become its arguments.
		if (findViewById(R.id.timeLogFragment) != null && savedInstanceState == null) {
            TimeLogScreenFragment tlsf = new TimeLogScreenFragment();
            tlsf.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.timeLogFragment, tlsf).commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
	}
	
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is active only between onResume
		// and onPause.
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("evremex.Android.Inspections.SyncStarted");
    	filter.addAction("evremex.Android.Inspections.SyncCompleted");
    	filter.addAction("evremex.Android.Inspections.Logout");
    	filter.addAction(Common.Utils.getActionNameForExitingActivity(this));
    	registerReceiver(mBroadcastReceiver, filter);

		// Sent after the receiver is registered, so a sync broadcast sent in reply can be
		// received.
		Intent theIntent = new Intent("evremex.Android.Inspections.RequestState");
		sendBroadcast(theIntent);

        super.onResume();
	}

	/**
	 * Called when an intent to an activity that was expected to return data returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentResults) {
		try
		{
            Log.d(TAG, "Activity state: onActivityResult()");

			// Only RESULT_OK results are passed to the superclass; code 20 from a child starts
			// logout, which sets 20 again and so passes it on to this activity's caller.
			if (resultCode == Activity.RESULT_OK)
			{
				// The current activity completed successfully and needs its results handled
				super.onActivityResult(requestCode, resultCode, intentResults);
			}
			else if (resultCode == 20)
			{
				logout();
			}

		} catch (Exception e) {
            String er = "Unable to process result: " + e.getMessage();
			Common.Utils.logException(er, e);
            Log.e(TAG, er);
            Common.ysiDialog.Alert(this, er, true);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
            Log.d(TAG, "Creating menuset");
			mMenu = menu;
			MenuInflater mi = getMenuInflater();
			mi.inflate(R.menu.standard_menu, menu);
		}
		catch (Exception ex)
		{
            String er = "Could not create menuset: " + ex.getMessage();
			Common.Utils.logException(er, ex);
            Log.e(TAG, er);
            Common.ysiDialog.Alert(this, er, true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent inent;
		switch (item.getItemId()) {			
			case R.id.helpFile:
				inent = new Intent(this, HelpFiles.class);
				inent.putExtra("screenName", "TimeLog");

				// Request code 1; the help screen's result comes back through onActivityResult.
				startActivityForResult(inent, 1);
				return true;
			case R.id.exitApp:
				Common.ysiDialog.ExitApplication_OKCancel(this);
				return true;
				
		}
		
		return super.onOptionsItemSelected(item);
	}

	public void logout() {
		// Dismiss navigation menu
		if (mMenu != null && mMenu.hasVisibleItems())
			mMenu.close();

		// The menu is closed first if it shows items; 20 is the same code this class answers with
		// logout in onActivityResult.
		setResult(20);
		this.finish();
	}

	public void exit() {
		// Ends the activity with result code 10, distinct from the logout code 20.
		setResult(10);
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	
	/**
	 * 
	 * Broadcast receives sync, logout and exit notifications
	 */
	private BroadcastReceiver mBroadcastReceiver =
			new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Each branch posts its work to mBroadcastMessageHandler instead of touching views
			// inside onReceive.
			if (action.equals("evremex.Android.Inspections.SyncStarted")) {
				mBroadcastMessageHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				});
			}		
			else if (action.equals("evremex.Android.Inspections.SyncCompleted")) {
				mBroadcastMessageHandler.post(new Runnable()  {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.INVISIBLE);
						
						// The progress bar is hidden before the sync results are shown.
						Common.ysiDialog.showSyncResults(TimeLogScreen.this);
					}
				});
			}		
			else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable()  {
					@Override
					public void run() {
                        logout();
                   	}
				});
			}
			else if (action.equals(Common.Utils.getActionNameForExitingActivity(TimeLogScreen.this))) {
				// The exit action name comes from the same call used when registering the filter,
				// so it matches this activity's action.
				mBroadcastMessageHandler.post(new Runnable()  {
					@Override
					public void run() {
                        exit();
                   	}
				});
			}		
		}// End onReceive event 
	};// End BroadcastReceiver
}
