package evremex.Android.Inspections;

import Components.LongInput;
import DataClasses.Inspection;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;

/**
 * Screen for creating a new inspection. Looks up the tenant for the chosen
 * property, unit or room and shows it in the tenant field.
 */
public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener {

	private static final String TAG = "evremex.Android.Inspections.NewInspectionFragment";
	public static final String FRAGMENT_NAME = "new_inspection_fragment";
	private FragmentActivity mActivity = null;
	private lookup_PropertyFragment.LookupListener mLookupListener;
	private DatePickerFragment.OnDatePickedListener mOnDatePickedListener;
	private TimePickerFragment.OnTimePickedListener mOnTimePickedListener;
	private long mInspectionID = 0;
	private ContentValues mInspectionOriginalState = null;
	private static final int MIN_DURATION = 0;
	private static final int MAX_DURATION = 1000000000;
	private static final int NO_RESULT = -1;
	private static final int PROPERTY_LOOKUP = 0;
	private static final int UNIT_LOOKUP = 1;
	private static final int ASSET_LOOKUP = 2;
	private static final int ROOM_LOOKUP = 3;
	private static final int TENANT_LOOKUP = 4;
    private static final int VIEW_TEMPLATE = 5;
    private static final int BUILDING_LOOKUP = 7;

	private GregorianCalendar mCalendar;
	private Inspection.PointerType mPointerType;

    private HashMap<Long, Long> cachedRespSystems, cachedRatingSystems, cachedObservationSystems;

	Timer timerDateChangeCheck = new Timer();

	private String mTenantCode = "";
	private String mTenantTerm = "Resident";

	private String mPropCode = "";
	private String mBuildingCode = "";
	private String mUnitCode = "";
	private String mAssetCode= "";
	private String mRoomCode = "";
	
	private String mTenantNameAndStatus = "";

	private String mNotes = "";
	private String mTxtUDF0 = "";
	private String mTxtUDF1 = "";
	private String mTxtUDF2 = "";
	private String mTxtUDF3 = "";
	private String mTxtUDF4 = "";

	private int mUDF0Index = 0;
	private int mUDF1Index = 0;
	private int mUDF2Index = 0;
	private int mUDF3Index = 0;
	private int mUDF4Index = 0;
	private int mTemplateIndex = 0;
	private int mTypeIndex = 0;
	
	private String[] mUDF0,mUDF1,mUDF2,mUDF3,mUDF4,mTemplateArray,mInspectionTypes;

	private long mDuration = 0;
	private EditText txtAsset, txtBuilding, txtProperty, txtUnit, txtRoom;
	private TextView txtTenant, lblAssetLookup, lblBuildingLookup, lblPropertyLookup, lblUnitLookup, lblRoomLookup, lblTenantLookup;

	private Button btnCancel, btnSave, btnAssign, btnViewTemplate, btnSyncProperty;
	private LongInput txtDuration;
	private EditText txtScheduleField0, txtScheduleField1, txtScheduleField2, txtScheduleField3, txtScheduleField4;
	private EditText txtNotes;
	private Spinner ddUDF0, ddUDF1, ddUDF2, ddUDF3, ddUDF4, ddTemplateList;
	private TextView lblddUDF0, lblddUDF1, lblddUDF2, lblddUDF3, lblddUDF4, lblSubTitle;
	private TextView txtRequestDate, txtScheduledDate, txtScheduledTime;
	private Spinner ddInspType;
	private String propertiesClean = "";

    private boolean mIsXLargeScreen = false;

	private NewInspectionListener mNewInspectionListener;

    private Date mRequestDate;

	private Handler textHandler = new Handler();

	// Refreshes the template list on the UI thread
	private Runnable textRunnable = new Runnable() {
		@Override
		public void run() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshTemplatesDropDown();
				}
			});
		}
	};

	private Handler mBroadcastMessageHandler = new Handler();

    public interface NewInspectionListener {
		void onNewInspectionSaved(Intent data);
	}

    public void onBackPressed() {
	    goBack();
    }

	private void updateResidentField() {

		// The code is reset first so a stale tenant from an earlier selection never survives a
		// lookup that finds no row or throws.
		mTenantCode = "";
		String tenantValue = "";

		try {
			String tenantListQuery = null;
			String propCode = null;
			String unitCode = null;
			String propertyId = null;
			String unitId = null;

			if (mPointerType == Inspection.PointerType.PROPERTY) {
				propCode = txtProperty.getText().toString().trim();
				if ((propCode.length() > 0)) {
					propertyId = Long.toString(Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String[] {propCode}));
					// The SQL concatenation yields "Name (Status)"; when Status is empty the
					// replace drops the " ()" suffix, so a tenant with no status shows just the
					// name.
					tenantListQuery = "SELECT t.TenantCode AS TenantCode, t.Name || replace(' (' || t.Status || ')', ' ()', '') AS NameAndStatus FROM Tenant t WHERE t.hProperty = ? ";
					Cursor tenantListCursor = Global.ds.Read(tenantListQuery, new String[] {propertyId});
					Log.d(TAG, "mTenantCode: " + mTenantCode);

					// Only the first matching tenant is used; with several tenants on the property
					// the choice depends on the cursor's row order, and with none the field stays
					// empty.
					if (tenantListCursor != null && tenantListCursor.moveToFirst()) {
						Log.d(TAG, "mTenantCode: " + mTenantCode);
						mTenantCode = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("TenantCode"));
						tenantValue = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("NameAndStatus"));
					}
					// The cursor is closed on both the found and not-found paths; it is not closed
					// if reading a column throws.
					if (tenantListCursor != null) { tenantListCursor.close(); }
				}

				// A row with an empty name and empty status can still leave "()" or " ()" here;
				// ignoring spaces, that case is shown as an empty field instead of bare
				// parentheses.
				if(tenantValue.replace(" ", "").equals("()")){
					tenantValue = "";
				}
				txtTenant.setText(tenantValue);

			} else {   //if not at the property level, the unit selection is required
				propCode = txtProperty.getText().toString().trim();
				unitCode = txtUnit.getText().toString().trim();

				// Below property level both codes must be present; if either is blank no query
				// runs and the tenant field is cleared.
				if ((propCode.length() > 0) && (unitCode.length() > 0)) {
					propertyId = Long.toString(Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String[] {propCode}));
					// The unit is looked up within the property, because a unit code alone is only
					// meaningful together with its property.
					unitId = Long.toString(Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? AND hProperty = ? ", new String[] {unitCode, propertyId}));
					Cursor tenantListCursor = null;

					if (mPointerType == Inspection.PointerType.UNIT || mPointerType == Inspection.PointerType.ASSET) {
						// hRoom = 0 restricts the match to tenants attached to the whole unit
						// rather than to one of its rooms, for both unit and asset inspections.
						tenantListQuery = "SELECT t.TenantCode AS TenantCode, t.Name || replace(' (' || t.Status || ')', ' ()', '') AS NameAndStatus FROM Tenant t WHERE t.hRoom = 0 AND t.hProperty = ? AND t.hUnit = ?";
						tenantListCursor = Global.ds.Read(tenantListQuery, new String[] {propertyId, unitId});
						if (tenantListCursor != null && tenantListCursor.moveToFirst()) {
							mTenantCode = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("TenantCode"));
							tenantValue = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("NameAndStatus"));
						}
						if (tenantListCursor != null) { tenantListCursor.close(); }
					} else if(mPointerType == Inspection.PointerType.ROOM) {
						String roomCode = txtRoom.getText().toString().trim();

						// With a blank room code no tenant query runs, so a room inspection shows
						// an empty tenant until a room is chosen.
						if ((roomCode.length() > 0)) {
							// A room is matched by code, property and unit together; its Id is
							// then used as the tenant's hRoom value.
							String roomId = Long.toString(Global.ds.getLong("SELECT Id FROM Room WHERE Code = ? AND hProperty = ? AND hUnit = ? ", new String[] {roomCode, propertyId, unitId}));

							tenantListQuery = "SELECT t.TenantCode AS TenantCode, t.Name || replace(' (' || t.Status || ')', ' ()', '') AS NameAndStatus FROM Tenant t WHERE t.hRoom = ? AND t.hProperty = ? AND t.hUnit = ?";
							tenantListCursor = Global.ds.Read(tenantListQuery, new String[] {roomId, propertyId, unitId});
							if (tenantListCursor != null && tenantListCursor.moveToFirst()) {
								mTenantCode = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("TenantCode"));
								tenantValue = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("NameAndStatus"));
							}
							if (tenantListCursor != null) { tenantListCursor.close(); }
						}
					}

					if(tenantValue.replace(" ","").equals("()")){
						tenantValue = "";
					}
				}
			}
		} catch (Exception ex) {
		}
		// In the property branch this repeats the earlier setText with the same value; in every
		// other branch it is the only place the field gets updated.
		txtTenant.setText(tenantValue);
	}
	
}
