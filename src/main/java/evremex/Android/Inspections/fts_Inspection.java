/*
 * Hosts the inspection filter screen: it adds the filter fragment, shows sync progress and passes
 * lookup results on to the fragment. A broadcast receiver, registered only between onResume and
 * onPause, listens for sync start and end, logout and an exit action. Handling is posted to the
 * main thread. Result codes travel back down the activity stack: 20 means logout and 10 means
 * exit, and this activity passes both on to its own caller. Lookup screens return FILTER_OK, and
 * their data is given to the fragment's onLookup.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class fts_Inspection extends AppCompatActivity
{
	private static final String TAG = "evremex.Android.Inspections.fts_Inspection"; 
	/**
	 * Request codes for the lookup screens; each of them, paired with FILTER_OK, is forwarded to
	 * the fragment. Value 6 is used by HELP.
	 */
	private static final int PROPERTY_LOOKUP = 1;
	private static final int UNIT_LOOKUP = 2;
	private static final int ASSET_LOOKUP = 3;
	private static final int ROOM_LOOKUP = 4;
    private static final int TENANT_LOOKUP = 5;
    private static final int DDPROPERTY_LOOKUP = 7;
    private static final int DDUNIT_LOOKUP = 8;
    private static final int BUILDING_LOOKUP = 9;
    private static final int FILTER_OK = 1;
	/**
	 * Activity.RESULT_OK also has the value -1, so a child that closes with RESULT_OK, as
	 * onBackPressed here does, takes this branch.
	 */
	private static final int NO_RESULT = -1;
    private static final int HELP = 6;

    /**
     * Kept so logout can close the options menu if it is open.
     */
    private Menu mMenu = null;
    /**
     * Created with the activity on the main thread, so posted Runnables can touch the progress bar
     * and dialogs.
     */
    private Handler mBroadcastMessageHandler = new Handler();
    private ProgressBar mProgressBar;
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Each action is posted rather than run inline, so the UI work runs after onReceive
            // returns.
            String action = intent.getAction();
            
    		if (action.equals("evremex.Android.Inspections.SyncStarted"))
    		{
                mBroadcastMessageHandler.post(new Runnable()
                {
                    public void run()
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
    		}
    		else if (action.equals("evremex.Android.Inspections.SyncCompleted"))
    		{
                mBroadcastMessageHandler.post(new Runnable()
                {
                    public void run()
                    {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // The progress bar is hidden before the sync results dialog is shown.
                        Common.ysiDialog.showSyncResults(fts_Inspection.this);
                    }
                });
    		}
    		else if (action.equals("evremex.Android.Inspections.Logout"))
    		{
                mBroadcastMessageHandler.post(new Runnable()
                {
                    public void run()
                    {
                        logout();
                    }
                });
    		}
    		else if (action.equals(Common.Utils.getActionNameForExitingActivity(fts_Inspection.this)))
    		{
    			mBroadcastMessageHandler.post(new Runnable()
                {
                    public void run()
                    {
                        exit();
                    }
                });
    		}
        }
    };
    
    @Override
    public void onBackPressed() {
  	  // Tells the caller the screen closed normally, which is neither the exit code 10 nor the
  	  // logout code 20.
  	  setResult(RESULT_OK);
  	  finish();
  	  return;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
            Log.d(TAG, "Activity State: onCreate()");
            
			super.onCreate(savedInstanceState);
            setContentView(R.layout.fts_inspection);

            // Only add the fragment when not being restored from a previous state
            if (findViewById(R.id.filterFragment) != null && savedInstanceState == null) {
                fts_InspectionFragment fragment = new fts_InspectionFragment();
                // The fragment receives this activity's intent extras as its arguments.
                fragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction().add(R.id.filterFragment, fragment).commit();
            }

			// Get the action bar
			Toolbar bar = (Toolbar)findViewById(R.id.actionBar);
			// Set the new action bar
			setSupportActionBar(bar);

            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		catch(Exception ex)
        {
            String E = "Error creating the filter screen: " + ex.getMessage();
            Common.Utils.logException(E, ex);
            // Any failure during setup is reported to the user through the alert dialog.
            foundInvalidCaller(ex.getMessage());
        }
	}

	private void foundInvalidCaller(String reason) {
	  String Error = "Error creating the filter screen: " + reason;
	  Log.e(TAG, Error);
	  Common.ysiDialog.Alert(this, Error, true);
	}
	
	@Override
    protected void onResume() 
    {
        try
		{
			Log.d(TAG, "Activity state: onResume()");

			IntentFilter filter = new IntentFilter();
			
			// These four actions must match the ones tested in mBroadcastReceiver.
			filter.addAction("evremex.Android.Inspections.SyncStarted");
			filter.addAction("evremex.Android.Inspections.SyncCompleted");
			filter.addAction("evremex.Android.Inspections.Logout");
			filter.addAction(Common.Utils.getActionNameForExitingActivity(fts_Inspection.this));

			registerReceiver(mBroadcastReceiver, filter);

			// Sent only after registration, so a sync-state broadcast it triggers can reach this
			// screen while it listens.
			Intent intent = new Intent("evremex.Android.Inspections.RequestState");
			sendBroadcast(intent);

			super.onResume();
		}
		catch(Exception ex)
        {
            String Error = "Error resuming the filter screen: " + ex.getMessage();
            Common.Utils.logException(Error, ex);
            Log.e(TAG, Error);
            Common.ysiDialog.Alert(this, Error, true);
        }
	}
	
	@Override
	protected void onPause() 
	{
        try
		{
			Log.d(TAG, "Activity state: onPause()");
			
			// Unregistering here pairs with the register call in onResume, so no events arrive
			// while the screen is in the background.
			unregisterReceiver(mBroadcastReceiver);
			super.onPause();
		}
		catch(Exception ex)
        {
            String Error = "Error pausing the filter screen: " + ex.getMessage();
			Common.Utils.logException(Error, ex);
			Log.e(TAG, Error);
			Common.ysiDialog.Alert(this, Error, true);
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
 		{
			Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
 			
			// Example: requestCode 3 (ASSET_LOOKUP) with resultCode 1 passes the data to the
			// fragment. A FILTER_OK result for HELP (6) or any other code is ignored.
			if (resultCode == NO_RESULT)
			{
				super.onActivityResult(requestCode, resultCode, data);
	    	}
    		else if (resultCode == 10)
    		{
    			setResult(10);
    			finish();
            }
            else if (resultCode == 20)
            {
                // A child that logged out makes this screen log out too, which sends 20 on to its
                // caller.
                logout();
            }
			else if (resultCode == FILTER_OK)
			{
				if ((requestCode == PROPERTY_LOOKUP)    ||
					(requestCode == BUILDING_LOOKUP)    ||
					(requestCode == UNIT_LOOKUP) 	    ||
					(requestCode == ASSET_LOOKUP) 		||
					(requestCode == ROOM_LOOKUP)  		||
                    (requestCode == TENANT_LOOKUP)      ||
                    (requestCode == DDPROPERTY_LOOKUP)  ||
                    (requestCode == DDUNIT_LOOKUP))
				{
                    // The fragment is found through the container it was added to in onCreate.
                    fts_InspectionFragment fragment = (fts_InspectionFragment)getSupportFragmentManager().findFragmentById(R.id.filterFragment);
                    fragment.onLookup(data);
				}
	    	}
 		}
	 	catch(Exception ex)
		{
            String Error = "Unable to process result: " + ex.getMessage();
            Common.Utils.logException(Error, ex);
            Log.e(TAG, Error);
            Common.ysiDialog.Alert(this, Error, true);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try {
            Log.d(TAG, "Creating menuset");
            mMenu = menu;

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.standard_menu, menu);
        } catch (Exception ex) {
            String Error = "Could not create menuset: " + ex.getMessage();
            Common.Utils.logException(Error, ex);
            Log.e(TAG, Error);
            Common.ysiDialog.Alert(this, Error, true);
        }
        // Returns true so the menu is shown even if inflating it failed.
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        try {
            Log.d(TAG, "Processing selected menu item");
            int itemID = item.getItemId();

            if (itemID == R.id.exitApp) {
                Common.ysiDialog.ExitApplication_OKCancel(this);
            } else if (itemID == R.id.helpFile) {
                Intent hlpIntent = new Intent(this, HelpFiles.class);
                hlpIntent.putExtra("screenName", "Filter");
                startActivityForResult(hlpIntent, HELP);
            }
        } catch (Exception ex) {
            String Error = "Unable to process selected menu item: " + ex.getMessage();
            Common.Utils.logException(Error, ex);
            Log.e(TAG, Error);
            Common.ysiDialog.Alert(this, Error, false);
        }
		
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Closes an open options menu before finishing and returns 20, which callers such as
     * ReviewScreen's parent treat as logout.
     */
    public void logout()
    {
        if (mMenu != null && mMenu.hasVisibleItems())
            mMenu.close();

        setResult(20);
        finish();
    }

    /**
     * Returns 10, which each caller in the stack passes on and then finishes.
     */
    public void exit()
    {
        setResult(10);
        finish();
    }
}
