/*
 * Picks one help string by the screen name in the intent and shows it, falling back to a
 * not-available text for any other or missing name. While the screen is in front it listens for
 * the logout action and for this activity's exit action, and finishes on either one.
 */
package evremex.Android.Inspections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Shows the help text of the screen named by the "screenName" extra. A logout or exit of the sync
 * is passed up as 20 or 10, like the other screens.
 */
public class HelpFiles extends AppCompatActivity {

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// By the filter, any action other than logout can only be the exit action, so it gives
			// result 10.
			if (intent.getAction().equals("evremex.Android.Inspections.Logout")) {
				HelpFiles.this.setResult(20);
			} else {
				HelpFiles.this.setResult(10);
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_files);

		Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		String screenName = getIntent().getStringExtra("screenName");
		int helpText;
		// Comparing from the literal keeps a null extra from throwing; a null name falls through
		// to the last branch.
		if ("Results".equals(screenName)) {
			helpText = R.string.help_results;
		} else if ("Template".equals(screenName)) {
			helpText = R.string.help_template;
		} else if ("NewInspection".equals(screenName)) {
			helpText = R.string.help_new_inspection;
		} else if ("TimeLog".equals(screenName)) {
			helpText = R.string.help_time_log;
		} else if ("Filter".equals(screenName)) {
			helpText = R.string.help_filter;
		} else {
			helpText = R.string.help_not_available;
		}
		((TextView) findViewById(R.id.helpText)).setText(helpText);
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("evremex.Android.Inspections.Logout");
		// The second action name comes from Common.Utils for this activity, and the receiver
		// reacts to both actions.
		intentFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));
		registerReceiver(mBroadcastReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
}
