/*
 * Builds the checklist tree of one inspection from the detail table and keeps it in a tree state
 * manager whose node ids are detail hMy values. A tap opens the node, passing its position and
 * current value, either as TabScreen for a result or as a pane beside the tree. Whatever the item
 * saved comes back as parallel lists through onActivityResult or onDetailSaved, and
 * applyModifiedDetails writes it into the node data and redraws. Each updateNode call on the
 * manager also writes the node's sValue to its detail. The menu opens Finalize, help and the
 * template's attachments, which are fetched on a background thread while the shared sync flag is
 * held.
 */
package evremex.Android.Inspections;

import DataClasses.InspDetail;

import TreeController.InMemoryTreeStateManager;
import TreeController.TreeNodeInfo;
import TreeController.TreeStateManager;

import XML.SAX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The checklist of an inspection (int extra "hMy"): the tree of its details by hParent, in
 * iTreeOrder, shown through SimpleAdapter. A tally count changed in the tree is stored in its
 * detail at once; a tapped item opens in TabScreen, or beside the tree in right_pane on extra-large
 * screens. Results 10 (exit) and 20 (logout) are passed up.
 */
public class TemplateMain extends AppCompatActivity implements TabScreenFragment.SaveDetailListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult only tells TAB_SCREEN and
	 * FINALIZE apart, and handles 10 and 20 from any of them alike.
	 */
	private static final String TAG = "evremex.Android.Inspections.TemplateMain";
	private static final int HELP = 4;
	private static final int TAB_SCREEN = 1;
	private static final int TEMPLATE_ATTACHMENTS = 7;
	private static final int FINALIZE = 2;

	/** What a tree row shows of one inspection detail. */
	public static class DetailInfo {
		public String name;
		public InspDetail.RatingType ratingType;
		public InspDetail.RatingCode ratingCode;
		/**
		 * For TALLY details, loadDetails and applyModifiedDetails keep this as one count per item
		 * of sListValues, joined with '^'.
		 */
		public String sListValues;
		public String sValue;
	}

	/**
	 * The inspection's hMy from the launching intent, 0 when the extra is missing; each query in
	 * this class filters on it.
	 */
	private int mInspectionId;
	private ListView mTreeView;
	/**
	 * Replaced by each loadDetails call; openDetail and applyModifiedDetails look nodes up in it
	 * by detail id.
	 */
	private TreeStateManager<Long, DetailInfo> mTreeStateManager;
	private ProgressBar mProgressBar;
	/**
	 * Kept only so logout can close an open menu before finishing.
	 */
	private Menu mMenu = null;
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
					Common.ysiDialog.showSyncResults(TemplateMain.this);
				}});
			} else if (action.equals("evremex.Android.Inspections.Logout")) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { logout(); }});
			} else if (action.equals(Common.Utils.getActionNameForExitingActivity(TemplateMain.this))) {
				mBroadcastMessageHandler.post(new Runnable() { public void run() { exit(); }});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Activity State: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_main);

		Toolbar toolbar = findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		mProgressBar = findViewById(R.id.progressBar);
		mTreeView = findViewById(R.id.mainTreeView);
		mTreeView.setEmptyView(findViewById(R.id.lblNoDetails));
		mTreeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDetail(position, id);
			}
		});
		mInspectionId = getIntent().getIntExtra("hMy", 0);

		// The work on the inspection starts the time log that its detail opened; leaving the detail
		// stops and stores it.
		try {
			// startTime runs only when the log is not already running, so coming back here does
			// not restart it; a failure is logged and the checklist still loads.
			if (Global.timeLog != null && !Global.timeLog.TimeStarted())
				Global.timeLog.startTime();
		} catch (Exception ex) {
			Log.e(TAG, "Unable to start the time log: " + ex.getMessage());
		}

		loadDetails();
	}

	/**
	 * Puts the inspection's details into the tree. Rows come in iTreeOrder, so a parent is in the
	 * tree before its children; a detail whose parent is not among them is a top-level node.
	 */
	private void loadDetails() {
		// updateNode is overridden so a change to a node's data is also written to its detail;
		// applyModifiedDetails sets fields directly instead, so values TabScreen already saved are
		// not written a second time.
		TreeStateManager<Long, DetailInfo> treeStateManager = mTreeStateManager = new InMemoryTreeStateManager<Long, DetailInfo>() {
			@Override
			public void updateNode(Long id, DetailInfo data) {
				super.updateNode(id, data);
				saveValue(id, data.sValue);
			}
		};
		// Starts at 1 so an empty or failed load still gives the adapter one level.
		int numberOfLevels = 1;
		Cursor c = null;

		try {
			// Columns by index: 0 hMy, 1 hParent, 2 Name, 3 Required, 4 RatingName, 5 sListValues,
			// 6 BaseRatings, 7 sValue, 8 sRatingDataType; the IFNULLs turn NULL into '' so
			// tallyCounts gets strings to split.
			c = Global.ds.Read("SELECT hMy, hParent, Name, Required, RatingName, IFNULL(sListValues, ''), IFNULL(BaseRatings, ''), IFNULL(sValue, ''), IFNULL(sRatingDataType, '')"
					+ " FROM " + DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName() + " WHERE hInspection = ? ORDER BY iTreeOrder",
					new String[] { String.valueOf(mInspectionId) });
			while (c.moveToNext()) {
				DetailInfo info = new DetailInfo();
				info.name = c.getString(2);
				info.sListValues = c.getString(5);
				info.sValue = c.getString(7);
				info.ratingType = InspDetail.RatingType.string2RatingType(c.getString(8));
				// The rating code is worked out from the stored sValue before a tally value is
				// padded below.
				info.ratingCode = InspDetail.ratingCodeFromValues(c.getInt(3), info.sValue, c.getString(8), info.sListValues, c.getString(6), c.getString(4));
				if (info.ratingType == InspDetail.RatingType.TALLY)
					info.sValue = tallyCounts(info.sListValues, info.sValue);

				// Arguments are the parent id, then the node's own id, then its data.
				treeStateManager.addNode(c.getLong(1), c.getLong(0), info);
				// Levels count from 0, hence the +1: a detail two steps below a top-level one has
				// level 2 and makes numberOfLevels 3.
				numberOfLevels = Math.max(numberOfLevels, treeStateManager.getNodeInfo(c.getLong(0)).getLevel() + 1);
			}
		} catch (Exception ex) {
			String error = "Unable to load the checklist: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(this, error, false);
		} finally {
			if (c != null)
				c.close();
		}

		mTreeView.setAdapter(new SimpleAdapter(this, treeStateManager, numberOfLevels));
	}

	/**
	 * One count per list item, an empty or missing count being 0, as SimpleAdapter's "+" and "-"
	 * step the stored counts. Example: items "A^B^C" with "4" give "4^0^0".
	 */
	private static String tallyCounts(String sListValues, String sValue) {
		// The caret is escaped because split takes a regex; split also drops trailing empty
		// strings, so "4^^" gives one count and "" gives one empty count, padding to "4^0^0" and
		// "0^0^0" for three items.
		String[] items = sListValues.split("\\^");
		String[] counts = sValue.split("\\^");
		StringBuilder sb = new StringBuilder();

		// The result always has as many counts as there are items: extra counts are dropped, so
		// "1^2^3" against items "A^B" gives "1^2".
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append('^');
			sb.append(i < counts.length && counts[i].length() > 0 ? counts[i] : "0");
		}
		return sb.toString();
	}

	/** Opens the tapped checklist item in TabScreen; what it saves comes back in onActivityResult. */
	private void openDetail(int position, long hDetail) {
		// The clicked row's id is taken as the detail's tree id.
		TreeNodeInfo<Long, DetailInfo> node = mTreeStateManager.getNodeInfo(hDetail);
		Intent intent = new Intent(this, TabScreen.class);
		intent.putExtra("hMy", mInspectionId);
		// Narrowed to int, the type the extras and InspDetail use for detail ids.
		intent.putExtra("hSingle", (int) hDetail);
		intent.putExtra("nodePosition", position);
		intent.putExtra("firstVisiblePosition", mTreeView.getFirstVisiblePosition());
		intent.putExtra("isWithChildren", node.isWithChildren());
		// For a tally this is already the padded count string.
		intent.putExtra("Rating", node.getNodeData().sValue);
		// On extra-large screens the item opens as a pane; popping the whole back stack first
		// removes any earlier item pane, and addToBackStack lets Back close this one.
		if (Common.isXLargeScreen(this)) {
			TabScreenFragment fragment = new TabScreenFragment();
			fragment.setArguments(intent.getExtras());
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportFragmentManager().beginTransaction().replace(R.id.right_pane, fragment, TabScreenFragment.FRAGMENT_NAME).addToBackStack(null).commit();
		} else
			startActivityForResult(intent, TAB_SCREEN);
	}

	/** Extra-large screens: what the item's pane saved, as TabScreen's result elsewhere. */
	public void onDetailSaved(Intent data) {
		applyModifiedDetails(data);
	}

	/**
	 * Shows what TabScreen saved: the parallel lists modifiedDetailsIds, modifiedDetailsRatings
	 * (RatingCode numbers) and modifiedDetailsValues hold the item and the children it autorated.
	 */
	private void applyModifiedDetails(Intent data) {
		// Entry i of each list belongs together: ids ["12","15"] with ratings ["2","0"] give node
		// 12 the RatingCode for 2 and node 15 the one for 0, each with values[i].
		ArrayList<String> ids = data.getStringArrayListExtra("modifiedDetailsIds");
		ArrayList<String> ratings = data.getStringArrayListExtra("modifiedDetailsRatings");
		ArrayList<String> values = data.getStringArrayListExtra("modifiedDetailsValues");

		for (int i = 0; i < ids.size(); i++) {
			DetailInfo info = mTreeStateManager.getNodeInfo(Long.valueOf(ids.get(i))).getNodeData();
			info.ratingCode = InspDetail.RatingCode.int2RatingCode(Integer.parseInt(ratings.get(i)));
			// Tally values are padded again so they stay one count per item.
			info.sValue = info.ratingType == InspDetail.RatingType.TALLY ? tallyCounts(info.sListValues, values.get(i)) : values.get(i);
		}
		((BaseAdapter) mTreeView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Writes one detail's value and is reached from updateNode, so for a tally it stores the whole
	 * count string; an Update that returns false is turned into an exception so both failures end
	 * in the same alert.
	 */
	private void saveValue(long hDetail, String value) {
		try {
			InspDetail detail = new InspDetail((int) hDetail);
			detail.setValue(value);
			if (!detail.Update())
				throw new Exception("detail #" + hDetail + " was not updated");
		} catch (Exception ex) {
			String error = "Unable to save the count: " + ex.getMessage();
			Common.Utils.logException(error, ex);
			Log.e(TAG, error);
			Common.ysiDialog.Alert(this, error, false);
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
		sendBroadcast(new Intent("evremex.Android.Inspections.RequestState"));

		// Back from a detail, the list goes to the node that was rated.
		if (Global.NodePositionInList >= 0 && Global.NodePositionInList < mTreeView.getCount())
			mTreeView.setSelection(Global.NodePositionInList);
		// Reset so the next resume does not select it again unless it is set anew.
		Global.NodePositionInList = -1;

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
		getMenuInflater().inflate(R.menu.standard_menu, menu);
		if (!Global.viewFinalizedInspection)
			getMenuInflater().inflate(R.menu.finalize_menu, menu);
		if (Global.bViewAttachments)
			getMenuInflater().inflate(R.menu.template_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		if (itemId == R.id.exitApp) {
			Common.ysiDialog.ExitApplication_OKCancel(this);
			return true;
		} else if (itemId == R.id.finalizeInspection) {
			// Finalize's result is checked in onActivityResult against isFinalized.
			startActivityForResult(new Intent(this, Finalize.class).putExtra("hMy", mInspectionId), FINALIZE);
			return true;
		} else if (itemId == R.id.templateAttachments) {
			fetchTemplateAttachments();
			return true;
		} else if (itemId == R.id.helpFile) {
			Intent intent = new Intent(this, HelpFiles.class);
			intent.putExtra("screenName", "Template");
			startActivityForResult(intent, HELP);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Activity state: onActivityResult() requestCode: " + requestCode + " resultCode: " + resultCode);
		// 10 and 20 are checked before the request code, so any child can end this screen with
		// them.
		if (resultCode == 10) {
			exit();
		} else if (resultCode == 20) {
			logout();
		} else if (requestCode == TAB_SCREEN && resultCode == 1 && data != null) {
			applyModifiedDetails(data);
		} else if (requestCode == FINALIZE && resultCode == RESULT_OK && isFinalized()) {
			// Finalize also returns RESULT_OK on back; once finalized the checklist closes as well.
			setResult(RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Fetches the files of the inspection's template in the background, as TabCamera fetches
	 * original images, then lists them in TemplateAttachmentScreen.
	 */
	private void fetchTemplateAttachments() {
		// Looked up from the inspection row; if the lookup fails nothing is started.
		final int hTemplate;
		try {
			hTemplate = (int) Global.ds.getLong("SELECT TemplateHmy FROM " + DataStoreHelper.DatabaseTable.INSPECTION.getName() + " WHERE hMy = ?",
					new String[] { String.valueOf(mInspectionId) });
		} catch (Exception ex) {
			Common.ysiDialog.Alert(this, "Unable to find the template: " + ex.getMessage(), false);
			return;
		}
		// setIsSynchronizing(true) both tests and takes the flag: false means the fetch is
		// refused, and once taken the flag is released only by the runnable posted after the
		// download, on success and failure alike.
		if (!new Common.Connectivity(getApplicationContext()).isConnected()) {
			Toast.makeText(this, R.string.internet_connection_is_not_available, Toast.LENGTH_LONG).show();
		} else if (!Global.service.syncMonitor.setIsSynchronizing(true)) {
			Toast.makeText(this, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
		} else {
			Common.ysiProgressDialog.show(this, getString(R.string.loading_template_attachments), 0);
			// The download runs off the main thread; the progress dialog stays up until the
			// runnable below dismisses it.
			new Thread() {
				public void run() {
					String error = null;
					try {
						// hTemplate is passed for both arguments.
						SAX.GetTemplateAttachments(String.valueOf(hTemplate), String.valueOf(hTemplate));
					} catch (Exception ex) {
						error = "Loading the attachments of template #" + hTemplate + " error: " + ex.getMessage();
						Common.Utils.logException(error, ex);
					}
					final String message = error;
					// Back on the main thread through the handler, where dialogs and
					// startActivityForResult must run.
					mBroadcastMessageHandler.post(new Runnable() { public void run() {
						Global.service.syncMonitor.setIsSynchronizing(false);
						Common.ysiProgressDialog.dismiss(TemplateMain.this);
						// On an error the alert is shown and the attachment screen is not opened.
						if (message != null)
							Common.ysiDialog.Alert(TemplateMain.this, message, false);
						else
							startActivityForResult(new Intent(TemplateMain.this, TemplateAttachmentScreen.class).putExtra("hTemplate", hTemplate), TEMPLATE_ATTACHMENTS);
					}});
				}
			}.start();
		}
	}

	/**
	 * True only when the inspection's Completed value is 3; a failed query counts as not
	 * finalized, so the checklist then stays open.
	 */
	private boolean isFinalized() {
		try {
			return Global.ds.getLong("SELECT Completed FROM " + DataStoreHelper.DatabaseTable.INSPECTION.getName() + " WHERE hMy = ?",
					new String[] { String.valueOf(mInspectionId) }) == 3;
		} catch (Exception ex) {
			return false;
		}
	}

	public void logout() {
		// An open options menu is closed before the activity finishes.
		if (mMenu != null && mMenu.hasVisibleItems())
			mMenu.close();
		// 20 reaches the parent's onActivityResult so logout carries on below this screen.
		setResult(20);
		finish();
	}

	public void exit() {
		setResult(10);
		finish();
	}
}
