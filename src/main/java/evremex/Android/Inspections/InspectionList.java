/*
 * Hosts the route inspection list screen. onCreate reads an integer list from the launching
 * intent's "inspectionhMys" extra and, on first creation only, hands it to a RouteInspectionList
 * fragment; it then sets up the toolbar and progress bar. While the screen is resumed, a broadcast
 * receiver reacts to sync start and finish, logout and a per-activity exit action by toggling the
 * progress bar or finishing the screen; it is registered in onResume and unregistered in onPause.
 * Each finish call is preceded by setResult so the caller learns why the screen closed: 10 for
 * exit, 20 for logout, -1 otherwise. Child results 10 and 20 are passed on the same way, so exit
 * and logout unwind the whole activity stack.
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
import android.widget.ProgressBar;

import java.util.ArrayList;

public class InspectionList extends AppCompatActivity {

    /**
     * Result code sent to the caller on back navigation and after a finalize result.
     */
    private static final int NO_RESULT = -1;
    private static final String TAG = "InspMobile.InspList";
    private static final int TEMPLATE_MAIN = 1;
    /**
     * Request code checked in onActivityResult: a child started with it that returns 1 makes this
     * screen finish with NO_RESULT.
     */
    private static final int FINALIZE_INSP = 1;
    private static final int TIME_LOG = 2;
    private static final int PHA_INFO = 3;
    /**
     * Request code for the help screen opened from the options menu.
     */
    private static final int HELP = 4;

    /**
     * Kept from onCreateOptionsMenu so logout can close an open menu. It stays null until the menu
     * has been created.
     */
    private Menu mMenu = null;
    private ProgressBar mProgressBar;
    /**
     * Created during activity construction on the main thread, so the runnables posted to it run
     * on the main looper after onReceive has returned.
     */
    private Handler mBroadcastMessageHandler = new Handler();
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        //BroadcastReceiver lives on the MAIN_THREAD so you can do UI here
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored rather than compared.
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("evremex.Android.Inspections.SyncStarted")) {
                    mBroadcastMessageHandler.post(new Runnable() { public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }});

                } else if (action.equals("evremex.Android.Inspections.SyncCompleted")) {
                    mBroadcastMessageHandler.post(new Runnable() { public void run() {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // The result dialog is shown only after the progress bar is hidden, so
                        // both changes land in the same posted step.
                        Common.ysiDialog.showSyncResults(InspectionList.this);
                    }});

                } else if (action.equals("evremex.Android.Inspections.Logout")) {
                    mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});

                } else if (action.equals(Common.Utils.getActionNameForExitingActivity(InspectionList.this))) {
                    mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back navigation reports NO_RESULT, so the caller can tell it apart from exit (10) and
        // logout (20).
        setResult(NO_RESULT);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Log.d(TAG, "Activity State: onCreate()");
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            // May be null when the extra is absent; it is passed unchanged to the fragment
            // factory.
            ArrayList<Integer> inspectionhMys = intent.getIntegerArrayListExtra("inspectionhMys");

            setContentView(R.layout.inspection_list_fragment);
            // The fragment is added only when the container exists and the activity is not being
            // restored. On restore the fragment manager recreates the existing fragment, so adding
            // it again would stack a duplicate.
            if (findViewById(R.id.inspectionListFragment) != null) {
                // Check if the Activity was restored
                if (savedInstanceState == null) {
                    // Create a new Fragment
                    RouteInspectionList inspectionListFragment = RouteInspectionList.newInstance(inspectionhMys);

                    // Add the Fragment to the Activity container
                    getSupportFragmentManager().beginTransaction().add(R.id.inspectionListFragment, inspectionListFragment, "route_inspection_list").commit();
                }
            }

            Toolbar toolbar = findViewById(R.id.actionBar);
            setSupportActionBar(toolbar);

            // Looked up after setContentView. The receiver that uses it is registered only in
            // onResume, which runs after onCreate.
            mProgressBar = findViewById(R.id.progressBar);

        }  catch (Exception ex) {
            ex.printStackTrace();
            String errorMsg = "Error creating Route screen: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG, errorMsg);
            // Failures here are logged and then shown to the user instead of crashing the
            // activity.
            Common.ysiDialog.Alert(this, errorMsg, true);
        }
    }

    @Override
    protected void onResume() {
        try {
            Log.d(TAG, "Activity state: onResume()");

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("evremex.Android.Inspections.SyncStarted");
            intentFilter.addAction("evremex.Android.Inspections.SyncCompleted");
            intentFilter.addAction("evremex.Android.Inspections.Logout");
            intentFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));

            // Registration and the unregistration in onPause must stay paired, so broadcasts reach
            // this screen only while it is in the foreground.
            registerReceiver(mBroadcastReceiver, intentFilter);
            // The state request is sent after registering, so any broadcast sent in reply already
            // finds this receiver listening and the progress bar reflects a sync that is still
            // running.
            sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

            super.onResume();

        } catch (Exception ex) {
            String errorMsg = "Error resuming the Inspection Detail screen: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG,errorMsg);
            Common.ysiDialog.Alert(this, errorMsg, true);
        }
    }

    @Override
    protected void onPause() {
        try {
            Log.d(TAG, "Activity state: onPause()");
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // For example, if registration failed in onResume, the catch below reports it.
            unregisterReceiver(mBroadcastReceiver);
            super.onPause();

        } catch (Exception ex) {
            String errorMsg = "Error pausing the Inspection Detail screen: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG,errorMsg);
            Common.ysiDialog.Alert(this, errorMsg, true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Activity state: onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            Log.d(TAG, "Activity state: onActivityResult() requestCode: " + Integer.toString(requestCode) + " resultCode: " + Integer.toString(resultCode));
            // RESULT_OK goes to the superclass, which routes results for requests started by
            // fragments.
            if (resultCode == RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, data);

            } else if (resultCode == 10) {
                finishActivityWithCode(10);
            } else if (resultCode == 20) {
                // Logout (20) from a child also closes the menu here before finishing with 20.
                logout();
            } else if (requestCode == FINALIZE_INSP && resultCode == 1) {
                finishActivityWithCode(NO_RESULT);

            }
        } catch (Exception ex) {

            String errorMsg = "Unable to process result: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG, errorMsg);
            Common.ysiDialog.Alert(this, errorMsg, true);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            Log.d(TAG, "Creating menuset");

            // Saved for logout, which closes the menu if it is showing.
            mMenu = menu;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.standard_no_help, menu);

        } catch (Exception ex) {

            String errorMsg = "Could not create menuset: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG, errorMsg);
            Common.ysiDialog.Alert(this, errorMsg, true);

        }

        // Returns true even when inflation failed, so the system still shows whatever menu was
        // built.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        try {

            Log.d(TAG, "Processing selected menu item");

            // Handle item selection
            int itemId = menuItem.getItemId();

            if (itemId == R.id.exitApp) {

                // Shows a confirmation dialog; the dialog handles exiting, so this method does
                // nothing further.
                Common.ysiDialog.ExitApplication_OKCancel(this);
                return true;

            } else if (itemId == R.id.helpFile) {

                // The result of the help screen comes back through onActivityResult under the HELP
                // request code.
                intent = new Intent(InspectionList.this, HelpFiles.class);
                intent.putExtra("screenName", "Template");
                startActivityForResult(intent, HELP);
                return true;

            }

        } catch (Exception ex) {

            String errorMsg = "Unable to process selected menu item: " + ex.getMessage();
            Common.Utils.logException(errorMsg, ex);
            Log.e(TAG, errorMsg);
            Common.ysiDialog.Alert(this, errorMsg, false);

        }

        // Reached for unhandled items and after an exception, so the superclass handles the
        // default behaviour.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Sets the result code and finishes, so the caller's onActivityResult receives the code.
     */
    private void finishActivityWithCode(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Public so the receiver's posted runnable and onActivityResult can call it. It closes an open
     * options menu before finishing with 20.
     */
    public void logout() {

        if (mMenu != null){
            if (mMenu.hasVisibleItems()){
                mMenu.close();
            }
        }
        finishActivityWithCode(20);
    }

    /**
     * Finishes with 10, which callers treat as a request to exit.
     */
    private void exit() {
        finishActivityWithCode(10);
    }
}
