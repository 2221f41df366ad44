/*
 * Hosts a FinalizeFragment on a screen with a toolbar, a progress bar and the standard menu, and
 * reports how it closed through result codes: 20 for logout, 10 for exit, NO_RESULT otherwise.
 * While the screen is resumed, a receiver listens for sync started, sync completed, logout and
 * exit broadcasts and posts the matching UI work through mBroadcastMessageHandler. The
 * registration in onResume and the removal in onPause must stay paired. When a child screen
 * finishes with 20 or 10, this screen calls logout or exit, so the same code is passed on to its
 * own caller.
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

public class Finalize extends AppCompatActivity
	{
	private static final String TAG = "evremex.Android.Inspections.Finalize";
	private Menu mMenu = null;
	/**
	 * Created when the activity is constructed on the main thread, so it is bound to that thread's
	 * looper, and the receiver's UI changes run there.
	 */
	private Handler mBroadcastMessageHandler = new Handler();
	private ProgressBar mProgressBar;

	/**
	 * NO_RESULT is the result for leaving by back without unsaved changes; SIGNATURES and HELP are
	 * request codes for child screens.
	 */
	final private static int NO_RESULT = -1;
	final private static int SIGNATURES = 1;
	final private static int HELP = 2;

	public Finalize()
		{
		super();//Default constructor
		}

	@Override
	public void onBackPressed()
		{
		FinalizeFragment frag = (FinalizeFragment) getSupportFragmentManager().findFragmentById(R.id.finalizeFragment);
		// If the fragment reports unsaved edits, the screen stays open and an OK/Cancel prompt is
		// shown instead of finishing.
		if(frag.CheckValuesChanged() == true)
			Common.ysiDialog.OK_Cancel(this, getString(R.string.data_not_saved_ok_cancel));
		else
			{
			setResult(NO_RESULT);
			finish();
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		try
			{
			Log.d(TAG, "Activity state: onCreate()");

			super.onCreate(savedInstanceState);

			setContentView(R.layout.finalize);

			// Only add the fragment when not recreating a previously destroyed instance, to avoid duplication
			if ((findViewById(R.id.finalizeFragment)) !=null)
				{
				if (savedInstanceState == null)
					{
					// Create an instance of the applicable view fragment
					FinalizeFragment firstFragment = new FinalizeFragment();

					// In case this activity was started with special instructions from an Intent,
					// pass the Intent's extras to the fragment as arguments
					firstFragment.setArguments(getIntent().getExtras());

					// Add the fragment to the finalizeFragment container
					getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.finalizeFragment, firstFragment)
						.commit();
					}
				}

            // Set the toolbar as the activity's actionbar.
            Toolbar mToolBar = (Toolbar) findViewById(R.id.actionBar);
            setSupportActionBar(mToolBar);

			// Kept for the broadcast receiver, which shows it while a sync runs and hides it when
			// the sync completes.
			mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			}
		catch(Exception e)
			{
			// Any failure during setup is logged and shown to the user in an alert rather than
			// crashing the activity.
			String errorM = "Error loading the finalize screen: " + e.getMessage();
			Common.Utils.logException(errorM, e);
			Log.e(TAG, errorM);
			Common.ysiDialog.Alert(Finalize.this, errorM, true);
			}
		}

	@Override
	protected void onResume()
		{
		try
			{
			Log.d(TAG, "Activity state: onResume()");

			IntentFilter broadcastFilter = new IntentFilter();
			broadcastFilter.addAction("evremex.Android.Inspections.SyncStarted");
			broadcastFilter.addAction("evremex.Android.Inspections.SyncCompleted");
			broadcastFilter.addAction("evremex.Android.Inspections.Logout");
			broadcastFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));
			// The receiver is active only between onResume and onPause; the exit action name comes
			// from Common.Utils for this activity.
			registerReceiver(mBroadcastReceiver, broadcastFilter);

			// Request the current state to be broadcast
			Intent broadcastIntent = new Intent("evremex.Android.Inspections.RequestState");
			// Sent only after the receiver is registered, so any state broadcast sent in response
			// can be received here.
			sendBroadcast(broadcastIntent);

			super.onResume();
			}
		catch(Exception exception)
			{
			String errorMessage = "Error resuming the Finalize screen: " + exception.getMessage();
			Common.Utils.logException(errorMessage, exception);
			Log.e(TAG, errorMessage);
			Common.ysiDialog.Alert(Finalize.this, errorMessage, true);
			}
		}

	@Override
	protected void onPause()
		{
		try
			{
			Log.d(TAG, "Activity state: onPause()");
			// Pairs with the registration in onResume; unregistering a receiver that is not
			// registered throws, and the catch below would report it.
			this.unregisterReceiver(mBroadcastReceiver);
			super.onPause();
			}
		catch(Exception exception)
			{
			String errorMessage = "Error pausing the Finalize screen: " + exception.getMessage();
			Common.Utils.logException(errorMessage, exception);
			Log.e(TAG, errorMessage);
			Common.ysiDialog.Alert(this, errorMessage, true);
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		try
			{
			Log.d(TAG, "Activity state: onActivityResult()");

			if(resultCode == RESULT_OK)
				super.onActivityResult(requestCode, resultCode, data);

			// A child that finished with 20 makes this screen log out, and one that finished with
			// 10 makes it exit; each passes the same code on.
			if(resultCode == 20)
				logout();

			if(resultCode == 10)
				exit();
			else
				if(requestCode == SIGNATURES)
					if(resultCode == 10)
					{
					setResult(10);
					finish();
					}
			}
		catch(Exception err)
			{
			String errorMessage = "Unable to process result: " + err.getMessage();
			Common.Utils.logException(errorMessage, err);
			Log.e(TAG, errorMessage);
			Common.ysiDialog.Alert(Finalize.this, errorMessage, true);
			}
		}//End onActivityResult()

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		try
			{
			Log.d(TAG, "Creating menuset");

			// Kept so logout can close the menu if it is showing.
			mMenu = menu;

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.standard_menu, menu);
			}
		catch(Exception e)
			{
			String error = "Could not create menuset: " + e.getMessage();
			Common.Utils.logException(error, e);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(Finalize.this, error, true);
			}
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		try
			{
			Log.d(TAG, "Processing selected menu item");

			int id = item.getItemId();
			if(id == R.id.exitApp)
				{
				//Prompt the user before exiting
				Common.ysiDialog.ExitApplication_OKCancel(this);
				return true;
				}
			else if(id == R.id.helpFile)
				{
				Intent helpIntent = new Intent(this, HelpFiles.class);
				// The screenName extra tells the help screen which content to show.
				helpIntent.putExtra("screenName", "Results");
				startActivityForResult(helpIntent, HELP);
				return true;
				}
			}
		catch(Exception exception)
			{
			String errorMessage = "Unable to process selected menu item: " + exception.getMessage();
			Common.Utils.logException(errorMessage, exception);
			Log.e(TAG, errorMessage);
			Common.ysiDialog.Alert(Finalize.this, errorMessage, false);
			}
		// Items not handled above, and items whose handling threw, fall through to the default
		// handling.
		return super.onOptionsItemSelected(item);
		}//end onOptionsItemSelected

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// Each branch posts its work to mBroadcastMessageHandler rather than touching views
			// directly in onReceive.
			String action = intent.getAction();

			if(action.equals("evremex.Android.Inspections.SyncStarted"))
				{//Begin synchronization - show progress bar
				mBroadcastMessageHandler.post(new Runnable()
					{
					@Override
					public void run()
						{
						mProgressBar.setVisibility(View.VISIBLE);
						}
					});
				}
			else if(action.equals("evremex.Android.Inspections.SyncCompleted"))
				{//Completed synchronization - hide progress bar
				mBroadcastMessageHandler.post(new Runnable()
					{
					@Override
					public void run()
						{
						mProgressBar.setVisibility(View.INVISIBLE);
						// The bar is hidden before the sync results dialog is shown.
						Common.ysiDialog.showSyncResults(Finalize.this);
						}
					});
				}
			else if(action.equals("evremex.Android.Inspections.Logout"))
				{//Logout requested - close
				mBroadcastMessageHandler.post(new Runnable()
					{
					@Override
					public void run()
						{
						logout();
						}
					});
				}
			else if(action.equals(Common.Utils.getActionNameForExitingActivity(Finalize.this)))
				{//Exit app requested
				mBroadcastMessageHandler.post(new Runnable()
					{
					@Override
					public void run()
						{
						exit();
						}
					});
				}
			}
		};

	public void logout()
		{
		if(mMenu != null)//Menu may not have been created yet
			if(mMenu.hasVisibleItems() == true)
				mMenu.close();

		// 20 is the same code that onActivityResult answers by calling logout.
		setResult(20);
		finish();
		}

	public void exit()
		{
		// 10 is the same code that onActivityResult answers by calling exit.
		setResult(10);
		finish();
		}
	}
