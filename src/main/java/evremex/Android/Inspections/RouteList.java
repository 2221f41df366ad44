/*
 * Activity that lets the user reorder the stops of a route and save that order. onCreate splits
 * the incoming markers into one origin and the stops, and backs the list adapter directly with
 * mStops. The Up and Down buttons call move, which reorders mStops and redraws the rows. Save
 * writes the property codes for the date and returns the ordered markers. A stop tap opens its
 * inspections. The same broadcast and result handling as the route screen finishes this activity
 * with 10 or 20.
 */
package evremex.Android.Inspections;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The stops of the route map in order (extras "propertyMarkers", the route from the origin back to
 * it, and "CurrentDate", MM-dd-yyyy). Up and Down move a stop, a tap opens its inspections, and
 * Save keeps the order for the date (SavedPropertyCodeList, which the map's Load reads) and
 * returns the route in that order as "propertyMarkersResult".
 */
public class RouteList extends AppCompatActivity {

	private static final String TAG = "evremex.Android.Inspections.RouteList";
	private static final int INSPECTION_LIST = 1;

	/**
	 * The first marker with no inspections, or null if there is none.
	 */
	private PropertyMarker mOrigin;
	private ArrayList<PropertyMarker> mStops = new ArrayList<PropertyMarker>();
	private String mCurrentDate;
	private ArrayAdapter<PropertyMarker> mAdapter;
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
					Common.ysiDialog.showSyncResults(RouteList.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(RouteList.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_list);

		Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);
		mProgressBar = findViewById(R.id.progressBar);

		mCurrentDate = getIntent().getStringExtra("CurrentDate");
		((TextView) findViewById(R.id.tvDate)).setText(mCurrentDate);
		// The origin is the marker without inspections at both ends of the route.
		ArrayList<PropertyMarker> markers = getIntent().getParcelableArrayListExtra("propertyMarkers");
		// Example: markers [O, A, B, C, O], where only O has no inspections, give mStops [A, B, C]
		// and mOrigin O. The second O, and any later marker without inspections, is dropped.
		for (PropertyMarker pm : markers) {
			if (pm.getInspectionhMys().size() > 0)
				mStops.add(pm);
			else if (mOrigin == null)
				mOrigin = pm;
		}

		// The adapter shares mStops, so changes made by move show after notifyDataSetChanged
		// without building a new adapter.
		mAdapter = new ArrayAdapter<PropertyMarker>(this, R.layout.route_list_item, mStops) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused, so every view state set below (text, enabled flag,
				// listener) is set again for each position.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.route_list_item, parent, false);
				PropertyMarker pm = getItem(position);
				((TextView) row.findViewById(R.id.tvStopOrder)).setText(getString(R.string.route_stop_, position + 1, pm.getPropCode()));
				((TextView) row.findViewById(R.id.tvStopAddress)).setText(pm.getAddress());
				View up = row.findViewById(R.id.btnUp);
				// The first row cannot move up and the last cannot move down, so move always gets
				// indexes inside the list.
				up.setEnabled(position > 0);
				up.setOnClickListener(new View.OnClickListener() {
					// The position is captured when the row is bound; notifyDataSetChanged rebinds
					// every row, so listeners follow the new order.
					public void onClick(View v) { move(position, position - 1); }
				});
				View down = row.findViewById(R.id.btnDown);
				down.setEnabled(position < mStops.size() - 1);
				down.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { move(position, position + 1); }
				});
				return row;
			}
		};
		ListView list = findViewById(R.id.listview);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(RouteList.this, InspectionList.class);
				// Sends only the tapped stop's inspection IDs.
				intent.putIntegerArrayListExtra("inspectionhMys", mStops.get(position).getInspectionhMys());
				startActivityForResult(intent, INSPECTION_LIST);
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { save(); }
		});
	}

	private void move(int from, int to) {
		// Remove then insert. For [A, B, C], move(2, 1) removes C to give [A, B], then inserts it
		// at 1 to give [A, C, B].
		mStops.add(to, mStops.remove(from));
		mAdapter.notifyDataSetChanged();
	}

	/** Without an origin (no starting location yet) the stops are returned as ordered, unnumbered. */
	private void save() {
		try {
			ArrayList<String> codes = new ArrayList<String>();
			for (PropertyMarker pm : mStops)
				codes.add(pm.getPropCode());
			ContentValues values = new ContentValues();
			values.put("InspDate", mCurrentDate);
			// Codes in the current order, comma-joined, for example "P1,P2,P3"; an empty route
			// stores an empty string.
			values.put("sPropCodeList", TextUtils.join(",", codes));
			// Deleting first leaves this date with only the row inserted next.
			Global.ds.Delete("SavedPropertyCodeList", "InspDate = ?", new String[] { mCurrentDate });
			Global.ds.InsertOrThrow("SavedPropertyCodeList", values);

			Intent result = new Intent();
			// With an origin, the result is built by Common.Utils.AddLocation from the origin, the
			// ordered stops and their codes; otherwise the ordered stops are returned as they are.
			result.putParcelableArrayListExtra("propertyMarkersResult", mOrigin != null ? Common.Utils.AddLocation(mOrigin, mStops, codes) : mStops);
			setResult(RESULT_OK, result);
			// Reached only if the database calls did not throw; on failure the activity stays open
			// behind the alert.
			finish();
		} catch (Exception ex) {
			String errorMsg = "Unable to save the route: " + ex.getMessage();
			Common.Utils.logException(errorMsg, ex);
			Log.e(TAG, errorMsg);
			Common.ysiDialog.Alert(this, errorMsg, false);
		}
	}

	@Override
	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("evremex.Android.Inspections.SyncStarted");
		intentFilter.addAction("evremex.Android.Inspections.SyncCompleted");
		intentFilter.addAction("evremex.Android.Inspections.Logout");
		intentFilter.addAction(Common.Utils.getActionNameForExitingActivity(this));

		registerReceiver(mBroadcastReceiver, intentFilter);
		// Sent after registration so any reply to the state request reaches the receiver.
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Matches the registration in onResume.
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so logout can close an open menu before finishing.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
		// 10 and 20 from the inspection list mean exit and logout, and they are passed on to this
		// activity's caller.
		if (resultCode == 10) {
			exit();
		} else if (resultCode == 20) {
			logout();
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
