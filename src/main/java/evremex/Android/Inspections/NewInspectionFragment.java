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
import Components.OutOfRangeLongListener;
import DataClasses.Asset;
import DataClasses.InspDetail;
import DataClasses.InspectionTemplateDetail;
import DataClasses.ObservationHeader;
import DataClasses.ObservationItem;
import DataClasses.Property;
import DataClasses.RatingHeader;
import DataClasses.RatingItem;
import DataClasses.RespHeader;
import DataClasses.RespItem;
import DataClasses.Room;
import DataClasses.TemplateHeader;
import DataClasses.Tenant;
import DataClasses.TenantPHAInfo;
import DataClasses.Unit;
import DataClasses.UnitPHAInfo;
import XML.SAX;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;
import evremex.Android.Inspections.Common.Utils;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

/**
 * Screen for creating a new inspection. Looks up the tenant for the chosen
 * property, unit or room and shows it in the tenant field.
 *
 * Form for creating or editing an inspection. It acts as its own lookup, date and time listener,
 * and keeps field values in members across pause and resume.
 *
 * Screen for editing a pending inspection: ReadInspection loads the saved row into the fields
 * below, and CheckValuesChanged compares the current widgets against a snapshot taken when the
 * screen was filled.
 *
 * Screen for entering a new inspection; it receives the chosen property, dates and times back
 * through the lookup, date and time picker listener callbacks.
 */
public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener {

	/*******************************************************************************************************/
	/** Fields **/
	/*******************************************************************************************************/
	private static final String TAG = "evremex.Android.Inspections.NewInspectionFragment";
	public static final String FRAGMENT_NAME = "new_inspection_fragment";
	/**
	 * Set from getActivity() in onCreate. Every lookup launch, dialog, fragment transaction and
	 * runOnUiThread call in this class goes through it, so onCreate must have run before
	 * onCreateView builds the form, and before the delayed template refresh or the date-check
	 * timer fires.
	 */
	private FragmentActivity mActivity = null;
	/**
	 * The lookup, date and time listener fields all point at this fragment itself; onCreate
	 * assigns them. They are handed to lookup_PropertyFragment, DatePickerFragment and
	 * TimePickerFragment, so a choice made there comes back through onLookup, onDatePicked or
	 * onTimePicked.
	 */
	private lookup_PropertyFragment.LookupListener mLookupListener;
	private DatePickerFragment.OnDatePickedListener mOnDatePickedListener;
	private TimePickerFragment.OnTimePickedListener mOnTimePickedListener;
	/**
	 * The _id of the NewInspection row being edited, read from the "InspID" argument, or 0 for a
	 * new form. SaveInspection inserts when it is 0 or less and then stores the new _id here, so a
	 * second Save on the same screen updates that row instead of adding another. Assign deletes
	 * the row with this _id once the inspection has been written.
	 */
	private long mInspectionID = 0;
	/**
	 * Snapshot of the starting values taken by saveOriginalNewInspectionState. CheckValuesChanged
	 * compares the widgets against it under the same keys, so a key added in one method must be
	 * added in the other.
	 */
	private ContentValues mInspectionOriginalState = null;
	/**
	 * Bounds for the estimated duration. They go to the LongInput out-of-range listener and fill
	 * the range message shown when validation finds the value outside them.
	 */
	private static final int MIN_DURATION = 0;
	private static final int MAX_DURATION = 1000000000;
	private static final int NO_RESULT = -1;
	/**
	 * Request codes for the small-screen path, which launches the lookup screens with
	 * startActivityForResult; onActivityResult matches them. On extra-large screens the lookups
	 * run as fragments and report back through onLookup instead, so these codes play no part
	 * there.
	 */
	private static final int PROPERTY_LOOKUP = 0;
	private static final int UNIT_LOOKUP = 1;
	private static final int ASSET_LOOKUP = 2;
	private static final int ROOM_LOOKUP = 3;
	private static final int TENANT_LOOKUP = 4;
    private static final int VIEW_TEMPLATE = 5;
    private static final int BUILDING_LOOKUP = 7;

	/**
	 * Holds the scheduled date and time together. onDatePicked changes only its year, month and
	 * day, and onTimePicked only its hour and minute. The scheduled date and time text views are
	 * always formatted from it, and the snapshot keeps its formatted text.
	 */
	private GregorianCalendar mCalendar;
	/**
	 * Derived in onCreate from the "PointerType" argument. It picks the subtitle, which location
	 * fields are hidden, which checks prepareContentValues4Saving runs, which query ReadInspection
	 * uses and which id Assign stores as PointerId.
	 */
	private Inspection.PointerType mPointerType;

	/* cached ids for entities */
    private HashMap<Long, Long> cachedRespSystems, cachedRatingSystems, cachedObservationSystems;

	/**
	 * Replaced by a new Timer in onResume and cancelled in onPause. A cancelled java.util.Timer
	 * cannot take new tasks, which is why onResume builds a fresh one instead of rescheduling this
	 * one.
	 */
	Timer timerDateChangeCheck = new Timer();

  /** Tenant info- to be displayed in the UI **/
	private String mTenantCode = "";
	/**
	 * Either "Resident" or "Lease". It picks the tenant lookup type, the download progress text
	 * and which invalid-code message is shown; the text watchers and isPropertyCommercial switch
	 * it.
	 */
	private String mTenantTerm = "Resident";

    /* Inspection fields */
	private String mPropCode = "";
	/**
	 * Location codes kept across pause and resume. onPause copies the text boxes into them, and
	 * onResume and onCreateView write them back. Lookup results and ReadInspection also write
	 * here.
	 */
	private String mBuildingCode = "";
	private String mUnitCode = "";
	private String mAssetCode= "";
	private String mRoomCode = "";
	
	/**
	 * Text shown in the tenant field: one "Name (Status)" entry, or several of them separated by
	 * commas or line breaks depending on which path filled it.
	 */
	private String mTenantNameAndStatus = "";

	private String mNotes = "";
	/**
	 * Free-text values of the five user-defined schedule fields. Only ReadInspection fills them;
	 * onResume and onCreateView push them into the text boxes.
	 */
	private String mTxtUDF0 = "";
	private String mTxtUDF1 = "";
	private String mTxtUDF2 = "";
	private String mTxtUDF3 = "";
	private String mTxtUDF4 = "";

  /** Indexes- used to show the correct item in the UI **/
	private int mUDF0Index = 0;
	private int mUDF1Index = 0;
	private int mUDF2Index = 0;
	private int mUDF3Index = 0;
	private int mUDF4Index = 0;
	private int mTemplateIndex = 0;
	private int mTypeIndex = 0;
	
	/**
	 * Items of the spinners, filled in onCreate before onCreateView builds their adapters. Each
	 * user-defined array starts with a blank entry, so position 0 means nothing was picked from
	 * the list.
	 */
	private String[] mUDF0,mUDF1,mUDF2,mUDF3,mUDF4,mTemplateArray,mInspectionTypes;

	// 0 for a new inspection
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
	/** The de-duplicated property codes of the last sync. */
	private String propertiesClean = "";

    /**
     * True on extra-large screens. It decides whether lookups and the template view open as
     * fragments in right_pane or as separate activities, and whether closing the form pops the
     * back stack or finishes the activity.
     */
    private boolean mIsXLargeScreen = false;

	/**
	 * The listener used to capture the events coming out of this fragment
	 */
	private NewInspectionListener mNewInspectionListener;

    /**
     * Request date shown on the form: the moment the fragment was created, or the date read from a
     * saved row. checkDateChange moves it forward to today once its day has passed.
     */
    private Date mRequestDate;

	/**
	 * Debounces template refreshes: each property-code edit removes the pending textRunnable and
	 * posts it again, so the refresh only runs once typing pauses.
	 */
	private Handler textHandler = new Handler();

	/**
	 * The handler posts on the thread that created the fragment. The extra runOnUiThread also
	 * makes sure refreshTemplatesDropDown touches the spinner on the UI thread, and it requires
	 * mActivity to be set by the time the delay fires.
	 */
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

	/**
	 * Created on the thread that builds the fragment. Worker threads post alerts, progress
	 * updates, the release of the sync flag and the follow-up lookup through it, so that work runs
	 * on that thread rather than on the worker.
	 */
	private Handler mBroadcastMessageHandler = new Handler();

    /**
     * On extra-large screens the host activity must implement this; onCreate casts the activity to
     * it. After a successful Save or Assign it is called with null before the back stack is
     * popped.
     */
    public interface NewInspectionListener {
		void onNewInspectionSaved(Intent data);
	}

    /**
     * Lets the host activity forward the back key so it goes through the same unsaved-changes
     * prompt as the Cancel button.
     */
    public void onBackPressed() {
	    goBack();
    }

	/**
	 * Fills the tenant field with the first tenant found for the entered location and stores that
	 * tenant's code in mTenantCode, or blanks both. At property level it matches tenants by
	 * property id. For units and assets it needs both property and unit codes and matches tenants
	 * with no room. For rooms it also resolves the room id. The text watchers call it only when
	 * the server version is below 4.0.
	 */
	private void updateResidentField() {

		// Cleared first, so a blank location or a lookup that finds nothing leaves no tenant code
		// behind from an earlier choice.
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
					// The display expression appends the status in parentheses and then removes an
					// empty " ()" pair, so name "Smith" with status "Current" gives "Smith
					// (Current)", while an empty status gives just "Smith".
					tenantListQuery = "SELECT t.TenantCode AS TenantCode, t.Name || replace(' (' || t.Status || ')', ' ()', '') AS NameAndStatus FROM Tenant t WHERE t.hProperty = ? ";
					Cursor tenantListCursor = Global.ds.Read(tenantListQuery, new String[] {propertyId});
					Log.d(TAG, "mTenantCode: " + mTenantCode);

					if (tenantListCursor != null && tenantListCursor.moveToFirst()) {
						Log.d(TAG, "mTenantCode: " + mTenantCode);
						mTenantCode = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("TenantCode"));
						tenantValue = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("NameAndStatus"));
					}
					if (tenantListCursor != null) { tenantListCursor.close(); }
				}

				// A value that is only parentheses and spaces, such as " ()", is shown as a blank
				// field instead.
				if(tenantValue.replace(" ", "").equals("()")){
					tenantValue = "";
				}
				txtTenant.setText(tenantValue);

			} else {   //if not at the property level, the unit selection is required
				// Below property level both property and unit codes are required; if either is
				// blank nothing is looked up and the field ends up blank.
				propCode = txtProperty.getText().toString().trim();
				unitCode = txtUnit.getText().toString().trim();

				if ((propCode.length() > 0) && (unitCode.length() > 0)) {
					propertyId = Long.toString(Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String[] {propCode}));
					// The unit code is matched only among units of the property found above.
					unitId = Long.toString(Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? AND hProperty = ? ", new String[] {unitCode, propertyId}));
					Cursor tenantListCursor = null;

					if (mPointerType == Inspection.PointerType.UNIT || mPointerType == Inspection.PointerType.ASSET) {
						// hRoom = 0 keeps the tenants tied to the unit itself and leaves out those
						// tied to one of its rooms.
						tenantListQuery = "SELECT t.TenantCode AS TenantCode, t.Name || replace(' (' || t.Status || ')', ' ()', '') AS NameAndStatus FROM Tenant t WHERE t.hRoom = 0 AND t.hProperty = ? AND t.hUnit = ?";
						tenantListCursor = Global.ds.Read(tenantListQuery, new String[] {propertyId, unitId});
						if (tenantListCursor != null && tenantListCursor.moveToFirst()) {
							mTenantCode = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("TenantCode"));
							tenantValue = tenantListCursor.getString(tenantListCursor.getColumnIndexOrThrow("NameAndStatus"));
						}
						if (tenantListCursor != null) { tenantListCursor.close(); }
					} else if(mPointerType == Inspection.PointerType.ROOM) {
						String roomCode = txtRoom.getText().toString().trim();

						if ((roomCode.length() > 0)) {
							// The room code is matched within the chosen property and unit, and
							// the resulting room id then narrows the tenant query along with them.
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
		// Runs after the try as well, so a query that throws still writes whatever was collected
		// before the failure, often a blank value, into the field.
		txtTenant.setText(tenantValue);
	}
	
	/**
	 * Handles when this fragment view is created
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Builds the form from mPointerType and the arrays that onCreate loaded. onCreate must run
		// first because the adapters further down wrap mTemplateArray, mInspectionTypes and mUDF0
		// to mUDF4, and every handler uses mActivity.
		View view 	= inflater.inflate(R.layout.newinspection_fragment, container, false);

		lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);

		// The subtitle follows the pointer type; any type not listed here falls back to the
		// generic new-inspection title.
		if (mPointerType == Inspection.PointerType.PROPERTY)
			lblSubTitle.setText(R.string.new_property_inspection);
		else if (mPointerType == Inspection.PointerType.BUILDING)
			lblSubTitle.setText(R.string.new_building_inspection);
		else if (mPointerType == Inspection.PointerType.UNIT)
			lblSubTitle.setText(R.string.new_unit_inspection);
		else if (mPointerType == Inspection.PointerType.ASSET)
			lblSubTitle.setText(R.string.new_asset_inspection);
		else if (mPointerType == Inspection.PointerType.ROOM)
			lblSubTitle.setText(R.string.new_room_inspection);
		else if (mPointerType == Inspection.PointerType.DDPROPERTY)
			lblSubTitle.setText(R.string.new_due_diligence_property_inspection);
        else if (mPointerType == Inspection.PointerType.DDUNIT)
            lblSubTitle.setText(R.string.new_due_diligence_unit_inspection);
		else
			lblSubTitle.setText(R.string.new_inspection);

		lblPropertyLookup 	= (TextView) view.findViewById(R.id.lblPropertyLookup);
		lblBuildingLookup 	= (TextView) view.findViewById(R.id.lblBuildingLookup);
		lblUnitLookup 		= (TextView) view.findViewById(R.id.lblUnitLookup);
		lblAssetLookup 		= (TextView) view.findViewById(R.id.lblAssetLookup);
		lblRoomLookup 		= (TextView) view.findViewById(R.id.lblRoomLookup);
		lblTenantLookup 	= (TextView) view.findViewById(R.id.lblTenantLookup);
			
		txtProperty 	= (EditText)view.findViewById(R.id.txtProperty);
		txtBuilding 	= (EditText)view.findViewById(R.id.txtBuilding);
		txtUnit 		= (EditText)view.findViewById(R.id.txtUnit);
		txtAsset 		= (EditText)view.findViewById(R.id.txtAsset);
		txtRoom 		= (EditText)view.findViewById(R.id.txtRoom);  
		txtTenant 		= (TextView)view.findViewById(R.id.txtTenant);
		txtNotes 		= (EditText)view.findViewById(R.id.txtNotes);
			
		ddTemplateList 		= (Spinner)view.findViewById(R.id.ddTemplateList);  
		
		// Add focus capabilities to the template drop-down list. 
		ddTemplateList.setFocusable(true);
		ddTemplateList.setFocusableInTouchMode(true);
		ddTemplateList.setOnFocusChangeListener(Utils.getFocusChangeListener(getActivity()));
		
		ddInspType 			= (Spinner)view.findViewById(R.id.ddInspType);
		ddInspType.setOnFocusChangeListener(Utils.getFocusChangeListener(getActivity()));
		ddInspType.setFocusable(true);
		ddInspType.setFocusableInTouchMode(true);
			
		lblddUDF0 	= (TextView) view.findViewById(R.id.lblUDF0);
		lblddUDF1 	= (TextView) view.findViewById(R.id.lblUDF1);
		lblddUDF2 	= (TextView) view.findViewById(R.id.lblUDF2);
		lblddUDF3 	= (TextView) view.findViewById(R.id.lblUDF3);
		lblddUDF4 	= (TextView) view.findViewById(R.id.lblUDF4);
			
		txtScheduleField0 	= (EditText)view.findViewById(R.id.txtScheduleField0);
		txtScheduleField1 	= (EditText)view.findViewById(R.id.txtScheduleField1);
		txtScheduleField2 	= (EditText)view.findViewById(R.id.txtScheduleField2); 
		txtScheduleField3 	= (EditText)view.findViewById(R.id.txtScheduleField3);  
		txtScheduleField4 	= (EditText)view.findViewById(R.id.txtScheduleField4);  
				
		try
		{
			// The five labels come from rows with Id 1 to 5 of the scheduling user-defined fields
			// table. All five reads share one try, so a failure at one row leaves that label and
			// the later ones with their layout text.
			lblddUDF0.setText(Global.ds.getString("SELECT Text FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 1 ", new String [] {}));
			lblddUDF1.setText(Global.ds.getString("SELECT Text FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 2 ", new String [] {}));
			lblddUDF2.setText(Global.ds.getString("SELECT Text FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 3 ", new String [] {}));
			lblddUDF3.setText(Global.ds.getString("SELECT Text FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 4 ", new String [] {}));
			lblddUDF4.setText(Global.ds.getString("SELECT Text FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 5 ", new String [] {}));
		}
		catch (Exception ex){}
    	
		String udf0 = "";
		String udf1 = "";
		String udf2 = "";
		String udf3 = "";
		String udf4 = "";
    	
		try
		{
        	// The List column holds the choices for each user-defined field. A non-empty list
        	// shows a spinner; an empty one shows a free-text box. Because of the shared try, a
        	// failure leaves the remaining lists blank, which means text boxes.
        	udf0 = Global.ds.getString("SELECT List FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 1 ", new String [] {});
        	udf1 = Global.ds.getString("SELECT List FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 2 ", new String [] {});
        	udf2 = Global.ds.getString("SELECT List FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 3 ", new String [] {});
        	udf3 = Global.ds.getString("SELECT List FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 4 ", new String [] {});
        	udf4 = Global.ds.getString("SELECT List FROM " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 5 ", new String [] {});
    	}
    	catch (Exception ex){}
			
		ddUDF0 				= (Spinner)view.findViewById(R.id.ddUDF0);
		ddUDF1 				= (Spinner)view.findViewById(R.id.ddUDF1);
		ddUDF2 				= (Spinner)view.findViewById(R.id.ddUDF2); 
		ddUDF3 				= (Spinner)view.findViewById(R.id.ddUDF3); 
		ddUDF4 				= (Spinner)view.findViewById(R.id.ddUDF4); 
			
		txtRequestDate 		= (TextView) view.findViewById(R.id.txtRequestDate);
		txtScheduledDate 	= (TextView) view.findViewById(R.id.txtScheduledDate);
		txtScheduledTime 	= (TextView) view.findViewById(R.id.txtScheduledTime);
		txtDuration 		= (LongInput) view.findViewById(R.id.txtDuration);

		// Only the first label gets a fallback: when the table gave no text it shows the
		// user_defined_ string formatted with 1.
		String defaultText = getString(R.string.user_defined_, 1);
    	if (lblddUDF0.getText().length() > 0)
    		defaultText = lblddUDF0.getText().toString();

    	lblddUDF0.setText(defaultText);

    	// Exactly one of the spinner and the text box is visible for each field. When saving,
    	// prepareContentValues4Saving uses the spinner's item unless it is the blank entry, and
    	// otherwise the text box. With an empty list the spinner holds only the blank entry, so
    	// the text box is used.
    	if (udf0.length() > 0){
    		ddUDF0.setVisibility(View.VISIBLE);
    		txtScheduleField0.setVisibility(View.GONE);
    	}
    	else{
    		txtScheduleField0.setVisibility(View.VISIBLE);
    		ddUDF0.setVisibility(View.GONE);
    	}

    	if (udf1.length() > 0){
    		ddUDF1.setVisibility(View.VISIBLE);
    		txtScheduleField1.setVisibility(View.GONE);
    	}
    	else{
    		txtScheduleField1.setVisibility(View.VISIBLE);
    		ddUDF1.setVisibility(View.GONE);
    	}

    	if (udf2.length() > 0){
    		ddUDF2.setVisibility(View.VISIBLE);
    		txtScheduleField2.setVisibility(View.GONE);
    	}
    	else{
    		txtScheduleField2.setVisibility(View.VISIBLE);
    		ddUDF2.setVisibility(View.GONE);
    	}

    	if (udf3.length() > 0){
    		ddUDF3.setVisibility(View.VISIBLE);
    		txtScheduleField3.setVisibility(View.GONE);
    	}
    	else{
    		txtScheduleField3.setVisibility(View.VISIBLE);
    		ddUDF3.setVisibility(View.GONE);
    	}
    	
    	if (udf4.length() > 0){
    		ddUDF4.setVisibility(View.VISIBLE);
    		txtScheduleField4.setVisibility(View.GONE);
    	}
    	else{
    		txtScheduleField4.setVisibility(View.VISIBLE);
    		ddUDF4.setVisibility(View.GONE);
    	}
    	
    	// Due-diligence types look properties up in the DDProperty table and skip the bHasAccess
    	// filter that the regular property lookup applies.
    	if (mPointerType == Inspection.PointerType.DDPROPERTY || mPointerType == Inspection.PointerType.DDUNIT){
    		
    		// Due diligence alternate structure
    		lblPropertyLookup.setText(R.string.lookupDDProperty);
    		lblPropertyLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
                		txtProperty.requestFocus();
                	
                		// The lookup screen gets its query, column labels and compare column
                		// through these extras. On extra-large screens the same extras become the
                		// lookup fragment's arguments.
                		Intent intent = new Intent(mActivity, lookup_Property.class); 
                		intent.putExtra("LookupType", getString(R.string.ddproperty));
                		intent.putExtra("Column1Label", getString(R.string.lblCode));
                		intent.putExtra("Column2Label", getString(R.string.lblAddress));
                		intent.putExtra("CompareColCode", "p.Code");
                		intent.putExtra("CompareColDesc", "");
                		intent.putExtra("LookupSQL", "SELECT DISTINCT p.Code, p.Address1 || ' (' || p.City || ', ' || p.State || ')' " +
                				"FROM DDProperty p " +
                				"WHERE ifnull(p.Code, '') <> '' "); 
                		intent.putExtra("isMultiSelect", false);
                		
						// On extra-large screens the lookup replaces the right pane and goes on
						// the back stack, so Back returns to this form, and its result reaches
						// onLookup through mLookupListener. Otherwise the result is delivered to
						// the host activity under PROPERTY_LOOKUP.
						if (mIsXLargeScreen){
							lookup_PropertyFragment frag = new lookup_PropertyFragment();
							frag.setArguments(intent.getExtras());
							frag.setLookupListener(mLookupListener);
							
							FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
						else
                			mActivity.startActivityForResult(intent, PROPERTY_LOOKUP);
                	}
                	catch (Exception e) { 
        				// Lookup launch failures are logged, written to the system log and shown
        				// in an alert; the form stays as it was.
        				final String sErrMsg = "Error loading lookup: " + e.getMessage();
    		            Common.Utils.logException(sErrMsg, e);
    		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                        Common.ysiDialog.Alert(mActivity, sErrMsg, true);
                	}
                }
    		});
    	}
    	else
    	{
    		lblPropertyLookup.setText(R.string.lookupProperty);
    		lblPropertyLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
                		txtProperty.requestFocus();
                		
                		Intent intent = new Intent(mActivity, lookup_Property.class); 
                		intent.putExtra("LookupType", getString(R.string.property));
                		intent.putExtra("Column1Label", getString(R.string.lblCode));
                		intent.putExtra("Column2Label", getString(R.string.lblAddress));
                		intent.putExtra("CompareColCode", "p.Code");
                		intent.putExtra("CompareColDesc", "");
                		// Only properties with a non-empty code that the user can access are
                		// offered. The second column reads "Address1 (City, State)".
                		intent.putExtra("LookupSQL", "SELECT DISTINCT p.Code, p.Address1 || ' (' || p.City || ', ' || p.State || ')' FROM Property p " +
                				"WHERE ifnull(p.Code, '') <> '' " + 
                				" and bHasAccess = 1 " 
                				);
                		intent.putExtra("isMultiSelect", false);
                		
						if (mIsXLargeScreen){
							lookup_PropertyFragment frag = new lookup_PropertyFragment();
							frag.setArguments(intent.getExtras());
							frag.setLookupListener(mLookupListener);
							
							FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
						else
                			mActivity.startActivityForResult(intent, PROPERTY_LOOKUP);
                	}
                	catch (Exception e) { 
        				final String sErrMsg = "Error loading lookup: " + e.getMessage();
    		            Common.Utils.logException(sErrMsg, e);
    		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                        Common.ysiDialog.Alert(mActivity, sErrMsg, true);
                	}
                }
    		});
    	}

        lblBuildingLookup.setText(R.string.lookupBuilding);
		lblBuildingLookup.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	try {
            		txtUnit.requestFocus();

            		Intent intent = new Intent(mActivity, lookup_Property.class); 
	            	intent.putExtra("LookupType", getString(R.string.building));
	            	intent.putExtra("Column1Label", getString(R.string.lblCode));
	            	intent.putExtra("Column2Label", getString(R.string.lblAddress));
	            	intent.putExtra("CompareColCode", "b.Code");
	            	intent.putExtra("CompareColDesc", "");
	                // With a property code entered, the query lists only that property's buildings
	                // and the ? is filled from SQLArguments. A code made of spaces only counts as
	                // blank and lists every accessible building.
	                intent.putExtra("LookupSQL", (txtProperty.getText().toString().replace(" ", "").length() > 0) ? 
	            			"SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State FROM Building b " +
		            		"WHERE ifnull(b.Code, '') <> '' " +
		            		"and bHasAccess = 1 " +
		            		"AND b.hProperty IN(select p.hMy from Property p where p.Code IN (?)) " 
	            			: 
	            			"SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State FROM Building b " +
		            		"WHERE ifnull(b.Code, '') <> '' " +
		            		"and bHasAccess = 1 " );
	                intent.putExtra("SQLArguments", txtProperty.getText().toString().trim());
	                intent.putExtra("isMultiSelect", false);
	                
					if (mIsXLargeScreen){
						lookup_PropertyFragment frag = new lookup_PropertyFragment();
						frag.setArguments(intent.getExtras());
						frag.setLookupListener(mLookupListener);
						
						FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					else
						mActivity.startActivityForResult(intent, BUILDING_LOOKUP);
            	}
            	catch (Exception e) { 
    				final String sErrMsg = "Error loading lookup: " + e.getMessage();
		            Common.Utils.logException(sErrMsg, e);
		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                    Common.ysiDialog.Alert(mActivity, sErrMsg, true);
            	}
            }
		});


    	// Regular units come from Unit, where excluded units are left out and access is checked;
    	// due-diligence units come from DDUnit and are tied to DDProperty through hDDProperty.
    	if (mPointerType != Inspection.PointerType.DDUNIT){
    		lblUnitLookup.setText(R.string.lookupUnit);
    		lblUnitLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
        				txtUnit.requestFocus();
        				
        				Intent intent = new Intent(mActivity, lookup_Property.class); 
        				intent.putExtra("LookupType", getString(R.string.unit));
        				intent.putExtra("Column1Label", getString(R.string.lblCode));
        				intent.putExtra("Column2Label", getString(R.string.lblAddress));
        				intent.putExtra("CompareColCode", "u.Code");
        				intent.putExtra("CompareColDesc", "");
        		        intent.putExtra("LookupSQL", (txtProperty.getText().toString().replace(" ", "").length() > 0) ? 
    		            			"SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State FROM Unit u " +
    		        				"WHERE ifnull(u.Code, '') <> '' " +
    		        				"and bHasAccess = 1 " +
    		        				"and u.Exclude = 0 " +
    			            		"AND u.hProperty IN(select p.hMy from Property p where p.Code IN (?)) " 
    		            			: 
    		            			"SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State FROM Unit u " +
    		        				"WHERE ifnull(u.Code, '') <> '' " +
    		        				"and bHasAccess = 1 " +
    		        				"and u.Exclude = 0 " 
    		            			);
        		        intent.putExtra("SQLArguments", txtProperty.getText().toString().trim());
        		        intent.putExtra("isMultiSelect", false);
        		        
						if (mIsXLargeScreen){
							lookup_PropertyFragment frag = new lookup_PropertyFragment();
							frag.setArguments(intent.getExtras());
							frag.setLookupListener(mLookupListener);
							
							FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
						else
        					mActivity.startActivityForResult(intent, UNIT_LOOKUP);
                	}
                	catch (Exception e) { 
        				final String sErrMsg = "Error loading lookup: " + e.getMessage();
    		            Common.Utils.logException(sErrMsg, e);
    		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                        Common.ysiDialog.Alert(mActivity, sErrMsg, true);
                	}
                }
    		});
    	}
    	else{
    		lblUnitLookup.setText(R.string.lookupDDUnit);
    		lblUnitLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
    					txtUnit.requestFocus();
    					
    					Intent intent = new Intent(mActivity, lookup_Property.class); 
    					intent.putExtra("LookupType", getString(R.string.ddunit));
    					intent.putExtra("Column1Label", getString(R.string.lblCode));
    					intent.putExtra("Column2Label", getString(R.string.lblAddress));
    					intent.putExtra("CompareColCode", "u.Code");
    					intent.putExtra("CompareColDesc", "");
    			        intent.putExtra("LookupSQL", (txtProperty.getText().toString().replace(" ", "").length() > 0) ? 
    		            			"SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State FROM DDUnit u " +
    			            		"WHERE ifnull(u.Code, '') <> ''" +
    			            		"AND u.hDDProperty IN(select p.hMy from DDProperty p where p.Code IN (?)) " 
    	            			: 
    	            			"SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State FROM DDUnit u " +
    			            		"WHERE ifnull(u.Code, '') <> ''" 
    	            			);
    			        intent.putExtra("SQLArguments", txtProperty.getText().toString().trim());
    			        intent.putExtra("isMultiSelect", false);
    			        
						if (mIsXLargeScreen){
							lookup_PropertyFragment frag = new lookup_PropertyFragment();
							frag.setArguments(intent.getExtras());
							frag.setLookupListener(mLookupListener);
							
							FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
							fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
							fragmentTransaction.addToBackStack(null);
							fragmentTransaction.commit();
						}
						else
    						mActivity.startActivityForResult(intent, UNIT_LOOKUP);
                	}
                	catch (Exception e) { 
        				final String sErrMsg = "Error loading lookup: " + e.getMessage();
    		            Common.Utils.logException(sErrMsg, e);
    		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                        Common.ysiDialog.Alert(mActivity, sErrMsg, true);
                	}
                }
    		});
    	}
    	
		lblAssetLookup.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	try {
            		txtAsset.requestFocus();
            		
            		Intent intent = new Intent(mActivity, lookup_Property.class); 
                	intent.putExtra("LookupType", getString(R.string.asset));
                	intent.putExtra("Column1Label", getString(R.string.lblCode));
                	intent.putExtra("Column2Label", getString(R.string.lblInfo)); 
                	intent.putExtra("CompareColCode", "Code");
                	intent.putExtra("CompareColDesc", "");
    				String sSQL = "SELECT DISTINCT Code, Make || ', ' || Model || ', ' || Serial FROM Asset " + 
    	            		"WHERE ifnull(Code, '') <> '' " +
    	            		"and bHasAccess = 1 " ;
		            
				// Filters are added one at a time and their arguments joined with '^' in the order
				// of the ? marks. With property "P1" and unit "101", sArgs becomes "P1^101", and
				// without a property it is just "101".
				String sArgs = "";
				if (txtProperty.getText().toString().replace(" ", "").length() > 0){
					sSQL += "AND hProperty IN(select hMy from Property where Code IN (?)) ";
					sArgs += txtProperty.getText().toString().trim();
				}
					
				if (txtUnit.getText().toString().replace(" ", "").length() > 0){
					sSQL += "AND hUnit IN (select hMy from unit where Code IN (?)) ";

					if (sArgs.length() > 0){
						sArgs += "^";
					}

					sArgs += txtUnit.getText().toString().trim();
				}
					
		        intent.putExtra("LookupSQL", sSQL);
		        intent.putExtra("SQLArguments", sArgs);
		                
                intent.putExtra("isMultiSelect", false);
	                
				if (mIsXLargeScreen){
					lookup_PropertyFragment frag = new lookup_PropertyFragment();
					frag.setArguments(intent.getExtras());
					frag.setLookupListener(mLookupListener);
					
					FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
					fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				else
                	mActivity.startActivityForResult(intent, ASSET_LOOKUP);
            	}
            	catch (Exception e) { 
    				final String sErrMsg = "Error loading lookup: " + e.getMessage();
	                Common.Utils.logException(sErrMsg, e);
	                Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                    Common.ysiDialog.Alert(mActivity, sErrMsg, true);
            	}
            }
		});
			
		lblRoomLookup.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	try {
            		txtRoom.requestFocus();
							
    				Intent intent = new Intent(mActivity, lookup_Property.class); 
    				intent.putExtra("LookupType", getString(R.string.room));
    				intent.putExtra("Column1Label", getString(R.string.lblCode));
    				intent.putExtra("Column2Label", getString(R.string.lblAddress));
    				intent.putExtra("CompareColCode", "r.Code");
                	intent.putExtra("CompareColDesc", "");
    				// The second column shows the unit code, then the unit address, city and
    				// state, so rooms with the same code in different units can be told apart.
    				String sSQL = "SELECT DISTINCT r.Code, ifnull(u.Code, '') || ' - ' || u.Address1 || ', ' || u.City || ', ' || u.State FROM Room r " +
    							  "INNER JOIN Unit u ON u.hMy = r.hUnit " + 		            		
    							  "WHERE ifnull(r.Code, '') <> '' " +
    	            			  "and r.bHasAccess = 1 " ;
					            
    				String sArgs = "";
    				if (txtProperty.getText().toString().replace(" ", "").length() > 0){
    					sSQL += "AND r.hProperty IN(select hMy from Property where Code IN (?)) ";
    					sArgs += txtProperty.getText().toString().trim();
    				}
						
    				if (txtUnit.getText().toString().replace(" ", "").length() > 0){
    					sSQL += "AND r.hUnit IN (select hMy from unit where Code IN (?)) ";

    					if (sArgs.length() > 0){
    						sArgs += "^";
    					}

    					sArgs += txtUnit.getText().toString().trim();
    				}
    					
    		        intent.putExtra("LookupSQL", sSQL);
    		        intent.putExtra("SQLArguments", sArgs);
    		                
    		        intent.putExtra("isMultiSelect", false);
    		                
					if (mIsXLargeScreen){
						lookup_PropertyFragment frag = new lookup_PropertyFragment();
						frag.setArguments(intent.getExtras());
						frag.setLookupListener(mLookupListener);
						
						FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
						fragmentTransaction.replace(R.id.right_pane, frag, "filter_fragment");
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					else
    					mActivity.startActivityForResult(intent, ROOM_LOOKUP);
            	}
            	catch (Exception e) { 
    				final String sErrMsg = "Error loading lookup: " + e.getMessage();
		            Common.Utils.logException(sErrMsg, e);
		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                    Common.ysiDialog.Alert(mActivity, sErrMsg, true);
            	}
            }
		});
			
		// Before server version 4.0 the tenant label is plain text without a click handler, shown
		// in the default text colour so it does not look like a link.
		if (Global.webVersion < 4.0){
			// Turn off Tenant look-up, and just show label text set to "Resident" for older builds
			lblTenantLookup.setText(R.string.lblResident);
			lblTenantLookup.setTextColor(getResources().getColor(R.color.DefaultTextColor));
		}
		else{
			lblTenantLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
                		// At property level a property code is required. Its hMy is turned into
                		// text and passed on, which starts a download before the lookup opens.
                		// String.valueOf on a long is never empty, so the offline variant runs
                		// only when the hMy query throws and sTenantsHMY stays "".
                		if (mPointerType == Inspection.PointerType.PROPERTY)
                		{
                			if (txtProperty.getText().toString().replace(" ", "").length() == 0){
                        	    Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_property_code), false);
                			}
                			else {
                				String sTenantsHMY = "";
								try {
									sTenantsHMY = String.valueOf(Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ?  ", new String[] { txtProperty.getText().toString().trim() } ));
								} catch (Exception e) { }
								
	                        	if (sTenantsHMY.length() > 0)
	                        		showPropertyTenantsLookup(sTenantsHMY);
	                        	else
	                        		showPropertyTenantsLookup();
                			}
                		}
                		else if (mPointerType == Inspection.PointerType.BUILDING)
                		{
                			if (txtBuilding.getText().toString().trim().length() == 0){
                				Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_building_code), false);
                			}
                			else if (txtProperty.getText().toString().trim().length() == 0){
                				Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_property_code), false);
                			}
                			else {
                				String sTenantsHMY = "";
								try {
									sTenantsHMY = String.valueOf(Global.ds.getLong("SELECT hMy FROM Building WHERE Code = ? " +
			                				"AND hProperty IN (SELECT hMy FROM Property WHERE Code = ?) ", 
			                				new String[] { txtBuilding.getText().toString().trim(), txtProperty.getText().toString().trim() } ));
								} catch (Exception e) { }
								
	                        	if (sTenantsHMY.length() > 0)
	                        		showBuildingTenantsLookup(sTenantsHMY);
	                        	else
	                        		showBuildingTenantsLookup();
                			}
                		}
                		else if (mPointerType == Inspection.PointerType.ASSET){
                			if (txtUnit.getText().toString().trim().length() == 0){
                				String sTenantsHMY = "";
    							try {
    								sTenantsHMY = String.valueOf(Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String [] { txtProperty.getText().toString().trim() }));
    							} catch(Exception ex) { }
    							
                	        	if (sTenantsHMY.length() > 0)
                	        		showPropertyTenantsLookup(sTenantsHMY);
                	        	else
                	        		showTenantsLookup();
                			}
                			else {
                				String sTenantsHMY = "";
                				try {
    								sTenantsHMY = String.valueOf(Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? " +
    		                				"AND hProperty IN (SELECT hMy FROM Property WHERE Code = ?) ", 
    		                				new String[] { txtUnit.getText().toString().trim(), txtProperty.getText().toString().trim() } ));
    							} catch (Exception e) { }
    							
                            	if (sTenantsHMY.length() > 0)
        	                		showTenantsLookup(sTenantsHMY);
        	                	else
        	                		showTenantsLookup();
    						}
                		}
                		else
                		{
                			if (txtUnit.getText().toString().trim().length() == 0){
                				Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_unit_code), false);
                			}
                			else if (txtProperty.getText().toString().trim().length() == 0){
                				Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_property_code), false);
                			}
                			else {
                				String sTenantsHMY = "";
								try {
									sTenantsHMY = String.valueOf(Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? " +
			                				"AND hProperty IN (SELECT hMy FROM Property WHERE Code = ?) ", 
			                				new String[] { txtUnit.getText().toString().trim(), txtProperty.getText().toString().trim() } ));
								} catch (Exception e) { }
								
	                        	if (sTenantsHMY.length() > 0)
	                        		showTenantsLookup(sTenantsHMY);
	                        	else
	                        		showTenantsLookup();
                			}
                		}
                	}
                	catch (Exception e) { 
        				final String sErrMsg = "Error loading " + mTenantTerm + " lookup: " + e.getMessage();
		                Common.Utils.logException(sErrMsg, e);
		                Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                        Common.ysiDialog.Alert(mActivity, sErrMsg, true);
                	}
                }
    		});
		}  
		   
        // The spinners wrap the arrays loaded in onCreate. Their saved positions are applied near
        // the end of this method, after all adapters are in place.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mTemplateArray);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddTemplateList.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mInspectionTypes);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddInspType.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUDF0);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddUDF0.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUDF1);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddUDF1.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUDF2);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddUDF2.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUDF3);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddUDF3.setAdapter(arrayAdapter);
        
        arrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mUDF4);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddUDF4.setAdapter(arrayAdapter);

	    // The picker starts from the date held in mCalendar and reports back to onDatePicked,
	    // which updates only the date part.
	    txtScheduledDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("year", mCalendar.get(GregorianCalendar.YEAR));
				bundle.putInt("month", mCalendar.get(GregorianCalendar.MONTH));
				bundle.putInt("day", mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
				bundle.putString("title", getString(R.string.scheduled_date));
				bundle.putString("message", getString(R.string.note_you_may_not_see_this_inspection_if_it_is_scheduled_after_today_));

				DatePickerFragment dpf = new DatePickerFragment();
				dpf.setDatePickerFragmentListener(mOnDatePickedListener);
				dpf.setArguments(bundle);
				dpf.show(mActivity.getSupportFragmentManager(), "date_picker_fragment");
			}
	    });

	    // The picker starts from the hour and minute held in mCalendar and reports back to
	    // onTimePicked, which updates only the time part.
	    txtScheduledTime.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putInt("hour", mCalendar.get(GregorianCalendar.HOUR_OF_DAY));
				bundle.putInt("minute", mCalendar.get(GregorianCalendar.MINUTE));
				bundle.putString("title", getString(R.string.scheduled_time));
				bundle.putString("message", getString(R.string.note_you_may_not_see_this_inspection_if_it_is_scheduled_after_today_));

				TimePickerFragment dpf = new TimePickerFragment();
				dpf.setTimePickerFragmentListener(mOnTimePickedListener);
				dpf.setArguments(bundle);
				dpf.show(mActivity.getSupportFragmentManager(), "time_picker_fragment");
			}
	    });
	    
    	btnSyncProperty = (Button)view.findViewById(R.id.btnSyncProperty);
        btnSyncProperty.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		syncProperty();
	    	} 
		}); 
        
        // Hide the sync property button for web version 4.2 and later
        if (Global.webVersion > 4.2 || Global.webVersion == 4.2f)
        	btnSyncProperty.setVisibility(View.GONE);
		
		
        // Save validates the form into cv; failed checks have already shown their own alerts. On
        // success SaveInspection inserts or updates the NewInspection row, and a non-cancelable
        // dialog confirms it.
        btnSave = (Button)view.findViewById(R.id.btnSave);
	    btnSave.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		try {
	    			ContentValues cv = new ContentValues();
    				if (prepareContentValues4Saving(cv))
    				{
    					// Save data and return 
    					if (SaveInspection(cv)){
							CustomDialogFragment dialog = new CustomDialogFragment();
							dialog.setMessage(getString(R.string.inspection_saved_successfully_));
							dialog.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Confirming the save announces IgnoreNewInspection and closes
									// the form. On extra-large screens it notifies the listener
									// and pops the back stack; otherwise it finishes with result
									// code 1.
									mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreNewInspection"));
									
									if (mIsXLargeScreen){
										mNewInspectionListener.onNewInspectionSaved(null);
										mActivity.getSupportFragmentManager().popBackStackImmediate();
										
									}
									else{
										mActivity.setResult(1);
										mActivity.finish();
									}
								}
							});
							dialog.setCancelable(false);
							dialog.show(mActivity.getSupportFragmentManager(), "inspection_saved_dialog_fragment");
    					}
    					else {
    						Common.ysiDialog.Alert(mActivity, getString(R.string.inspection_was_not_saved_successfully_), false);
    					}
    				}
				} 
	    		catch (Exception e) {
	    			final String sError = "Cannot save the inspection: " + e.getMessage();
					Common.Utils.logException(sError, e);
					Common.ysiDialog.Alert(mActivity, sError, false);
				}
	    	}
	    });
		      
		btnAssign = (Button)view.findViewById(R.id.btnAssign);
	    btnAssign.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) { 
	    		try {
					// Assign builds the inspection itself, not a pending row. The new hMy is one
					// below the lowest hMy already in the inspection table, so locally created
					// inspections get negative ids that never repeat.
					long hInspection=0;
					
		    		try { 
		    			hInspection = Global.ds.getLong("select min(hMy) from " + DatabaseTable.INSPECTION.getName(), null);
		    		} 
		    		catch (Exception ex){}
		    		// New inspections get a negative id below the current minimum
		    		if (hInspection > -1){
		    			hInspection = -1;
		    		} 
		    		else {
				    	hInspection -= 1; 
		    		}
	    			
    				ContentValues cv = new ContentValues();
    				// Validation runs before the transaction starts; on failure its alerts are
    				// already shown and nothing is written.
    				if (!prepareContentValues4Saving(cv))
    					return;

	    			boolean isSuccess;
	    			try
	    			{
    					// One transaction covers the inspection row, its contact links, the detail
    					// tree, the removal of the pending row and the template cache.
    					// SetTransactionSuccessful is reached only when every step reported
    					// success, and EndTransaction in the finally always closes it.
    					Global.ds.BeginTransaction();
						
						// cv holds dates as US "MM/dd/yyyy" and times as "hh:mm aa", as written by
						// prepareContentValues4Saving. They are parsed here and rewritten as
						// "yyyy-MM-dd" and "hh:mmaa", so "02:30 PM" is stored as "02:30PM".
						SimpleDateFormat sdf_US = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					    SimpleDateFormat tf_US = new SimpleDateFormat("hh:mm aa", Locale.US);
						SimpleDateFormat sdf_UTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						SimpleDateFormat timeFormatter_UTC = new SimpleDateFormat("hh:mmaa", Locale.US);
						
						// Insert a new inspection
						ContentValues  newInspection = new ContentValues();
						newInspection.put("hMy", hInspection);
						newInspection.put("PropertyCode", txtProperty.getText().toString().trim());
						newInspection.put("ScheduledDate", sdf_UTC.format(sdf_US.parse(cv.getAsString("ScheduledDate"))));
						newInspection.put("ScheduledTime", timeFormatter_UTC.format(tf_US.parse(cv.getAsString("ScheduledTime"))));
						newInspection.put("TemplateHmy", cv.getAsLong("hTemplate"));
						newInspection.put("RequestedDate", sdf_UTC.format(sdf_US.parse(cv.getAsString("RequestDate"))));

    					newInspection.put("PointerType", mPointerType.intValue());
    					
    					// PointerId takes the id of the entity the inspection is about.
    					// Due-diligence types share the property and unit branches.
    					if (mPointerType == Inspection.PointerType.DDPROPERTY || mPointerType == Inspection.PointerType.PROPERTY)
							newInspection.put("PointerId", cv.getAsLong("hProperty"));
						else if (mPointerType == Inspection.PointerType.DDUNIT || mPointerType == Inspection.PointerType.UNIT)
							newInspection.put("PointerId", cv.getAsLong("hUnit"));
						else if (mPointerType == Inspection.PointerType.ASSET)
							newInspection.put("PointerId", cv.getAsLong("hAsset"));
						else if (mPointerType == Inspection.PointerType.ROOM)
							newInspection.put("PointerId", cv.getAsLong("hRoom"));
						else if (mPointerType == Inspection.PointerType.BUILDING)
							newInspection.put("PointerId", cv.getAsLong("hBuilding"));
						
    					newInspection.put("InspectionType", cv.getAsString("InspectionType"));
    					newInspection.put("TemplateType", "");
    					newInspection.put("EstimatedDuration", cv.getAsLong("Duration")); 
    					newInspection.put("Completed", 0);
    					newInspection.put("ContactId", cv.getAsLong("ContactId"));   
    					newInspection.put("SchedulingNotes", txtNotes.getText().toString().trim()); 

						newInspection.put("UserDefined0", cv.getAsString("UserDefined0")); 
						newInspection.put("UserDefined1", cv.getAsString("UserDefined1")); 
						newInspection.put("UserDefined2", cv.getAsString("UserDefined2")); 
						newInspection.put("UserDefined3", cv.getAsString("UserDefined3")); 
						newInspection.put("UserDefined4", cv.getAsString("UserDefined4")); 
    	    			
						newInspection.put("DueDate", "0001-01-01"); // default due date

						// Stays 0 when the property query throws, which skips the PHA fields
						// below.
						long isPHA = 0; 
						
    					try {
    						isPHA = Global.ds.getLong("select isPHA from Property where Code = ?", new String [] { txtProperty.getText().toString().trim() });
    					} catch (Exception ex) {}
						
    					// For a unit inspection on a PHA property, populate the PHA attributes from the unit
    					if (mPointerType == Inspection.PointerType.UNIT && isPHA == 1)
    					{
							// For a unit on a PHA property the unit's stored PHA data fills the
							// inspection. PointerId holds hUnit in this case, and getAsInteger
							// narrows it to an int. SleepingRooms is set to 0.
							UnitPHAInfo unitPHAInfo = new UnitPHAInfo(newInspection.getAsInteger("PointerId"));
							newInspection.put("YearBuilt", unitPHAInfo.getYearBuilt());
							newInspection.put("StructureType", unitPHAInfo.getStructureType());
							newInspection.put("Bedrooms", unitPHAInfo.getNumBedrooms());
							newInspection.put("SleepingRooms", 0);
							newInspection.put("Baths", unitPHAInfo.getBaths());
							newInspection.put("HearingAccess", unitPHAInfo.getHearing());
							newInspection.put("MobilityAccess", unitPHAInfo.getMobility());
							newInspection.put("VisualAccess", unitPHAInfo.getSight());
							newInspection.put("bIsPHA", 1);						
    					}
    					
	    				// An insert result of -1 is treated as failure here and in every later
	    				// insert of this flow.
	    				isSuccess = Global.ds.Insert(DatabaseTable.INSPECTION.getName(), newInspection) != -1;

	    				// Clears any links already stored for this id, so the links inserted next
	    				// are the only ones for the new inspection.
	    				Global.ds.Delete(DatabaseTable.INSPECTION_X_CONTACT.getName(), "hInspection=" + hInspection);
	    				// sContactIds is present only when several tenants were chosen. Each
	    				// '^'-separated id becomes one link row, and the first failed insert stops
	    				// the loop and fails the whole transaction.
	    				if (cv.containsKey("sContactIds")) {
	    					String[] tenantIds = cv.getAsString("sContactIds").split("\\^");
	    					for (String tenantId : tenantIds) {
	    						ContentValues newReset = new ContentValues();
	    						newReset.put("hInspection", hInspection);
	    						newReset.put("hContact", tenantId);
	    						
	    						if (Global.ds.Insert(DatabaseTable.INSPECTION_X_CONTACT.getName(), newReset) == -1) {
	    							isSuccess = false; 
	    							break;
	    						}
	    					}
	    				}
	    				
		    			if (isSuccess) {
	    					// The template root is the lowest hMy in TemplateDetail with hParent 0
	    					// for the chosen template. addDetails copies it and every descendant,
	    					// with the root getting parent 0.
	    					long hTemplateDetail = Global.ds.getLong("SELECT hMy FROM TemplateDetail WHERE hTemplate = ? AND hParent = 0 ORDER BY 1 LIMIT 1",
		    						new String[] { cv.getAsLong("hTemplate").toString() } );
		    				
		    				InspectionTemplateDetail templateDetail = new InspectionTemplateDetail((int)hTemplateDetail);
		    				
		    				isSuccess = addDetails(hInspection, templateDetail, 0L);
		    				
		    				// If successful, delete the inspection from the pending table
		    				if (isSuccess && mInspectionID > 0)
		    				{
		    					Global.ds.Delete(DatabaseTable.NEW_INSPECTION.getName(), "_id = " + mInspectionID);
		    				}
		    				
		    				// Cache the template information
		    				if (isSuccess)
		    					isSuccess = saveTemplateInCache(hInspection, hTemplateDetail);
		    				
		    				if (isSuccess){
	    						Global.ds.SetTransactionSuccessful();
		    				}
	    				}
	    			}
					finally { 
	    				Global.ds.EndTransaction(); 
	    			}
		    			
					// When every step succeeded the form closes just as after Save, minus the
					// confirmation dialog.
					if (isSuccess){
	    				if (mIsXLargeScreen){
							mNewInspectionListener.onNewInspectionSaved(null);
							mActivity.getSupportFragmentManager().popBackStackImmediate();
						}
						else{
	    					mActivity.setResult(1);
	    					mActivity.finish();
						}
	    			}
		    	}
	    		catch (Exception e) {
	    			final String sError = "Cannot assign the inspection: " + e.getMessage();
	    			Common.Utils.logException(sError, e);
	    			Common.ysiDialog.Alert(mActivity, sError, false);
	    		}
	    	}

	    }); 
	    // Assign is hidden for server versions below 6.0.
	    if (Global.webVersion < 6.0)
	    	btnAssign.setVisibility(View.GONE);
	    
	    btnCancel = (Button)view.findViewById(R.id.btnCancel);
	    btnCancel.setOnClickListener(new View.OnClickListener(){
	    	public void onClick(View v){
	    		goBack();
			}	
		});
	    
	    btnViewTemplate = (Button)view.findViewById(R.id.btnViewTempl);
	    btnViewTemplate.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// The selected template name is matched against the trimmed names of top-level
	    		// template details. The tree view opens only for an hMy above 0, and any failure
	    		// along the way is silently ignored.
	    		if (ddTemplateList.getSelectedItemId() != AdapterView.INVALID_ROW_ID && ddTemplateList.getSelectedItem() != null) {
		    		try {
			    		long selectedTemplateHmy = Global.ds.getLong("SELECT hMy FROM TemplateDetail WHERE TRIM(Name) = ? AND hParent = 0 ORDER BY 1 LIMIT 1",
	    						new String[] { ddTemplateList.getSelectedItem().toString() } );
			    		
						if (selectedTemplateHmy > 0) {
				    		Intent intentTreeControl = new Intent(mActivity, TreeControl.class);
				    		intentTreeControl.putExtra("hTemplate", selectedTemplateHmy);
							
							if (mIsXLargeScreen){
								TreeControlFragment frag = new TreeControlFragment();
							    frag.setArguments(intentTreeControl.getExtras());
								
							    FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
								fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
								fragmentTransaction.replace(R.id.right_pane, frag, "tree_control_fragment");
								fragmentTransaction.addToBackStack(null);
								fragmentTransaction.commit();
							}
							else
								mActivity.startActivityForResult(intentTreeControl, VIEW_TEMPLATE);
						}
		    		}
		    		catch (Exception e) { }
	    		}
	    	}
	    }); 

	    // Halve the horizontal padding of these buttons for these languages
	    String iso3Language = Locale.getDefault().getISO3Language();
	    if (iso3Language.equalsIgnoreCase("fra") || iso3Language.equalsIgnoreCase("spa")
	    		|| iso3Language.equalsIgnoreCase("por") || iso3Language.equalsIgnoreCase("nld")
	    		|| iso3Language.equalsIgnoreCase("deu")) {
	    	btnSyncProperty.setPadding(btnSyncProperty.getPaddingLeft() / 2, btnSyncProperty.getPaddingTop(),
	    			btnSyncProperty.getPaddingRight() / 2, btnSyncProperty.getPaddingBottom());
	    	btnViewTemplate.setPadding(btnViewTemplate.getPaddingLeft() / 2, btnViewTemplate.getPaddingTop(),
	    			btnViewTemplate.getPaddingRight() / 2, btnViewTemplate.getPaddingBottom());
	    }

		// Hide the fields that do not apply to this pointer type
	    if (mPointerType == Inspection.PointerType.PROPERTY)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
	    	makeDisappear(lblUnitLookup);
	    	makeDisappear(txtUnit);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
	    }
	    else if (mPointerType == Inspection.PointerType.BUILDING)
	    {
    		if (isPropertyCommercial(txtProperty.getText().toString().trim())) {
				lblTenantLookup.setText(R.string.lookupLease);
				mTenantTerm = "Lease";
			}
			else {
				lblTenantLookup.setText(R.string.lookupResident);
				mTenantTerm = "Resident"; 
			}
			
	    	makeDisappear(lblUnitLookup);
			makeDisappear(txtUnit);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
	    }
	    else if (mPointerType == Inspection.PointerType.UNIT)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
	    }
	    else if (mPointerType == Inspection.PointerType.ASSET)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
	    }
	    else if (mPointerType == Inspection.PointerType.ROOM)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
	    }
	    else if (mPointerType == Inspection.PointerType.DDPROPERTY)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
	    	makeDisappear(lblUnitLookup);
	    	makeDisappear(txtUnit);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
			makeDisappear(lblTenantLookup);
			makeDisappear(txtTenant);
	    }
	    else if (mPointerType == Inspection.PointerType.DDUNIT)
	    {
	    	makeDisappear(lblBuildingLookup);
	    	makeDisappear(txtBuilding);
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
			makeDisappear(lblTenantLookup);
			makeDisappear(txtTenant);
	    }
	    
	    // Text watchers for location types other than property and due-diligence. Below version
	    // 4.0, property edits refresh the tenant field. From 6.0 on, they set the Lease or
	    // Resident wording and postpone a template refresh.
	    if (mPointerType != Inspection.PointerType.PROPERTY && mPointerType != Inspection.PointerType.DDPROPERTY && mPointerType != Inspection.PointerType.DDUNIT) {
	    	if (Global.webVersion.floatValue() < 4.0){
		    	txtProperty.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void afterTextChanged(Editable arg0) {
						updateResidentField();
					}
				});
	    	}
	    	else if (Global.webVersion.floatValue() > 6.0 || Global.webVersion.equals(6.0f))
	    	{
	    		txtProperty.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void afterTextChanged(Editable arg0) {
			    		if (isPropertyCommercial(txtProperty.getText().toString().trim())) {
							lblTenantLookup.setText(R.string.lookupLease);
							mTenantTerm = "Lease";
						}
						else {
							lblTenantLookup.setText(R.string.lookupResident);
							mTenantTerm = "Resident"; 
						}
						// This waits until the user is finished typing the property code before running the update...
						textHandler.removeCallbacks(textRunnable);
						// Each keystroke cancels the pending refresh and schedules a new one 1000
						// ms out. Typing "ABC" quickly therefore refreshes the template list once,
						// about a second after the "C".
						textHandler.postDelayed(textRunnable, 1000);
					}
				});
	    	}
	    		
    		// Unit edits refresh the tenant field below version 4.0. Otherwise, except for
    		// building inspections, the unit's RentalType, matched within the property when one is
    		// entered, decides between the Lease and Resident wording.
    		txtUnit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void afterTextChanged(Editable arg0) {
					if (Global.webVersion.floatValue() < 4.0) {
						updateResidentField();
					}
					else if (mPointerType != Inspection.PointerType.BUILDING) {
		    			String sUnitType = null;
		    			
		    			if (txtUnit.getText().toString().replace(" ", "").length() > 0) {
			                try {
			                	StringBuilder sbQuery = new StringBuilder("SELECT RentalType FROM Unit WHERE Code = ? ");
			                	String [] strargs = null;
			    	            if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
			    	            	sbQuery.append("AND hProperty IN(select hMy from Property where Code = ?)");
			    	            	strargs = new String[] { txtUnit.getText().toString().trim(), txtProperty.getText().toString().trim() };
			    	            } else {
			    	            	strargs = new String [] { txtUnit.getText().toString().trim() };
			    	            }
			    	            
			    	            sUnitType = Global.ds.getString(sbQuery.toString(), strargs);
			                }
			                catch (Exception e) {}
		    			}

		    			if (Unit.isCommercial(sUnitType)) {
		    				lblTenantLookup.setText(R.string.lookupLease);
							mTenantTerm = "Lease";
		    			}
						else {
							lblTenantLookup.setText(R.string.lookupResident);
							mTenantTerm = "Resident";
						}
		    		}
				}
			});
    		
    		// Room edits only trigger a tenant refresh below version 4.0 and for room inspections.
    		if (Global.webVersion.floatValue() < 4.0 && mPointerType == Inspection.PointerType.ROOM) {
    			txtRoom.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
					
					@Override
					public void afterTextChanged(Editable arg0) {
			    		updateResidentField();
					}
				});
    		}
	    }
	    else if (Global.webVersion.floatValue() > 6.0 || Global.webVersion.equals(6.0f))
	    {
	    	txtProperty.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// This waits until the user is finished typing the property code before running the update...
					textHandler.removeCallbacks(textRunnable);
					textHandler.postDelayed(textRunnable, 1000);
				}
			});
	    }
	    
		// Pushes the members into the widgets. After ReadInspection has run, this is how a saved
		// pending inspection appears in the form; onResume repeats the same copy.
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
		txtRequestDate.setText( df.format(mRequestDate));
		txtProperty.setText(mPropCode);
		txtBuilding.setText(mBuildingCode);
		txtUnit.setText(mUnitCode);
		txtAsset.setText(mAssetCode);
		txtRoom.setText(mRoomCode);
		txtTenant.setText(mTenantNameAndStatus);
		txtNotes.setText(mNotes);
		ddTemplateList.setSelection(mTemplateIndex); 
		ddInspType.setSelection(mTypeIndex);
		ddUDF0.setSelection(mUDF0Index);
		ddUDF1.setSelection(mUDF1Index);
		ddUDF2.setSelection(mUDF2Index);
		ddUDF3.setSelection(mUDF3Index);
		ddUDF4.setSelection(mUDF4Index);
		txtScheduleField0.setText(mTxtUDF0);
		txtScheduleField1.setText(mTxtUDF1);
		txtScheduleField2.setText(mTxtUDF2); 
		txtScheduleField3.setText(mTxtUDF3); 
		txtScheduleField4.setText(mTxtUDF4);
		txtScheduledDate.setText(df.format(mCalendar.getTime()));
		
		java.text.DateFormat udf = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
		txtScheduledTime.setText(udf.format(mCalendar.getTime()));
		
		txtDuration.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, MIN_DURATION, MAX_DURATION));
		txtDuration.setValue(mDuration);
		txtDuration.setZeroFlagOnFocus(true);
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Sets up state in a fixed order: listeners and screen size, pointer type, calendar and
		// request date, spinner arrays, then an optional ReadInspection, and last the snapshot.
		// The snapshot must come after ReadInspection so that loaded values count as unchanged.
		Log.d("evremex.Android.Inspections.NewInspectionFragment", "State: onCreate()");
		super.onCreate(savedInstanceState);
		
		cachedRatingSystems = new HashMap<Long, Long>();
		cachedRespSystems = new HashMap<Long, Long>();
		cachedObservationSystems = new HashMap<Long, Long>();
		mActivity = getActivity();
		mLookupListener = this;
		mOnDatePickedListener= this;
		mOnTimePickedListener= this;
		mIsXLargeScreen = Common.isXLargeScreen(mActivity);
		
		if(mIsXLargeScreen)
			try
			{
				// On extra-large screens the host activity must implement NewInspectionListener;
				// otherwise a ClassCastException naming the activity is thrown.
				mNewInspectionListener = (NewInspectionListener) mActivity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(mActivity.toString() + " must implement FilterListener");
			}
		
		Bundle extras = getArguments();
		// Without arguments the pointer type is taken from 0, and mInspectionID below is also 0,
		// which gives a new form.
		int int_PointerType = 0;
		
		if (extras != null) 
			int_PointerType = extras.getInt("PointerType");
		
		mPointerType = Inspection.PointerType.int2Entity(int_PointerType);
		mCalendar = new GregorianCalendar();
		mRequestDate = mCalendar.getTime();
		
		/* Populate the templates spinner with only the parents */
		try
		{
			// Template names are the distinct top-level TemplateDetail names in sorted order. If
			// the query fails, the user is alerted and an empty array is kept so the spinner
			// adapter still has data.
			mTemplateArray = Global.ds.getStringArray("SELECT DISTINCT Name FROM TemplateDetail WHERE hParent = 0 ORDER BY 1 ");
		}
		catch(Exception ex)
		{
			if (ex.getMessage().equalsIgnoreCase("Error reading StringArray value."))
			{
				Common.Utils.logException("Error loading templates: Templates have not finished downloading from server or there are no templates on the server.", ex);
				Common.ysiDialog.Alert(mActivity, "Error loading templates: Templates have not finished downloading from server or there are no templates on the server.", true);
			}
			else
			{
				String errMsg = ("Error loading templates: " + ex.getMessage());
				Common.Utils.logException(errMsg, ex);
				Common.ysiDialog.Alert(mActivity, errMsg, true);
			}				
			mTemplateArray = new String[0];
		}
        
        /* Populating InspType combobox; 4.0 and later read the list from the database */
        if(Global.webVersion > 4.0 || Global.webVersion.equals(4.0f))
        {
    		String sysLookup = "";
    		try
    		{
    			// From version 4.0 the inspection types come from one '^'-separated NamesList
    			// value, with no blank entry added in front. An empty or unreadable value leaves a
    			// single blank entry.
    			sysLookup = Global.ds.getString("SELECT NamesList FROM " + DataStoreHelper.DatabaseTable.INSPECTION_TYPE.getName(false),
    	        		new String[0]);
    		}
    		catch (Exception ignored){}
    		
    		if (sysLookup.length() > 0)
    			mInspectionTypes = sysLookup.split("\\^");
    		else
    			mInspectionTypes = new String[] { "" };
        }
        else
		{
			// The fixed list below version 4.0 starts with a blank entry. Position 0 is the one
			// the PHA check in prepareContentValues4Saving treats as no type selected.
			mInspectionTypes = new String[] {"", "Initial", "Annual", "Special", "QC", "Move-Out", "Reinspection", "Lead Based Paint", "Housekeeping"};
		}
        
        // load schedule drop down data from database
        String strUDF0 = "",
        strUDF1= "",
        strUDF2= "",
        strUDF3= "",
        strUDF4= "";
        
        try
        {
	        strUDF0 = Global.ds.getString("SELECT List FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 1 ", new String[0]);
	        strUDF1 = Global.ds.getString("SELECT List FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 2 ", new String[0]);
	        strUDF2 = Global.ds.getString("SELECT List FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 3 ", new String[0]);
	        strUDF3 = Global.ds.getString("SELECT List FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 4 ", new String[0]);
	        strUDF4 = Global.ds.getString("SELECT List FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 5 ", new String[0]);
        }
		catch (Exception ignored){}

        if (strUDF0.length() > 0)
        {
    		// A blank entry is put in front of the list, so "A^B" becomes {"", "A", "B"}. Position
    		// 0 then means no choice, and saving falls back to the matching text box.
    		String[] tmpArray = strUDF0.split("\\^");
    		mUDF0 = new String[tmpArray.length + 1];
    		mUDF0[0] = "";
    		System.arraycopy(tmpArray, 0, mUDF0, 1, tmpArray.length);
        }
        else
    		mUDF0 = new String [] { "" };

        if (strUDF1.length() > 0)
        {
    		String[] tmpArray = strUDF1.split("\\^");
    		mUDF1 = new String[tmpArray.length + 1];
    		mUDF1[0] = "";
    		System.arraycopy(tmpArray, 0, mUDF1, 1, tmpArray.length);
        }
        else
    		mUDF1 = new String [] { "" };
        
        if (strUDF2.length() > 0)
        {
    		String[] tmpArray = strUDF2.split("\\^");
    		mUDF2 = new String[tmpArray.length + 1];
    		mUDF2[0] = "";
    		System.arraycopy(tmpArray, 0, mUDF2, 1, tmpArray.length);
        }
        else
    		mUDF2 = new String [] { "" };

        if (strUDF3.length() > 0)
        {
    		String[] tmpArray = strUDF3.split("\\^");
    		mUDF3 = new String[tmpArray.length + 1];
    		mUDF3[0] = "";
    		System.arraycopy(tmpArray, 0, mUDF3, 1, tmpArray.length);
        }
        else
    		mUDF3 = new String [] { "" };
        
        
        if (strUDF4.length() > 0)
        {
    		String[] tmpArray = strUDF4.split("\\^");
    		mUDF4 = new String[tmpArray.length + 1];
    		mUDF4[0] = "";
    		System.arraycopy(tmpArray, 0, mUDF4, 1, tmpArray.length);
        }
        else
    		mUDF4 = new String [] { "" };
        
		/* Start with the software keyboard hidden so the back button will not trigger it */
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// An "InspID" above 0 means the form edits that pending NewInspection row, and its values
		// are loaded before the snapshot.
		mInspectionID = extras != null ? extras.getLong("InspID",0) : 0;
        
		if(mInspectionID > 0)
		{
			ReadInspection();
		}

        saveOriginalNewInspectionState();
    }

    @Override
    public void onResume() 
    {
    	// Restores every widget from the members, including values that onLookup stored while a
    	// lookup fragment covered the form.
    	java.text.DateFormat dFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext())  ;
    	
    	txtRequestDate.setText(dFormat.format(mRequestDate));
        
		txtProperty.setText(mPropCode);
		txtBuilding.setText(mBuildingCode);
        txtUnit.setText(mUnitCode);
		txtAsset.setText(mAssetCode);
		txtRoom.setText(mRoomCode);
		txtTenant.setText(mTenantNameAndStatus);
		txtNotes.setText(mNotes);
		
		ddTemplateList.setSelection(mTemplateIndex);
		ddInspType.setSelection(mTypeIndex);
        ddUDF0.setSelection(mUDF0Index);
        ddUDF1.setSelection(mUDF1Index);
        ddUDF2.setSelection(mUDF2Index);
        ddUDF3.setSelection(mUDF3Index);
        ddUDF4.setSelection(mUDF4Index);
        txtScheduleField0.setText(mTxtUDF0);
        txtScheduleField1.setText(mTxtUDF1);
        txtScheduleField2.setText(mTxtUDF2);
        txtScheduleField3.setText(mTxtUDF3);
        txtScheduleField4.setText(mTxtUDF4);
        txtScheduledDate.setText(dFormat.format(mCalendar.getTime()));
        

        java.text.DateFormat tFormat = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext())  ;
        txtScheduledTime.setText(tFormat.format(mCalendar.getTime()));
        txtDuration.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, MIN_DURATION, MAX_DURATION));
        txtDuration.setValue(mDuration);
        txtDuration.setZeroFlagOnFocus(true);

    	// A new Timer starts checkDateChange immediately and then once a second on the timer's own
    	// thread, so the request date rolls over if the form stays open past midnight.
    	timerDateChangeCheck = new Timer();
    	timerDateChangeCheck.schedule(new TimerTask(){
			@Override
			public void run() {
				checkDateChange();	
			}
    	}, 0, 1000);
    	
		super.onResume();
    }

    @Override
    public void onPause() 
    {
		// Stops the date checks before saving the widget state into members. onResume and
		// onCreateView read these members, and mCalendar already holds the schedule.
		timerDateChangeCheck.cancel();
		timerDateChangeCheck.purge();
		/* store values */
    	mPropCode = txtProperty.getText().toString();
    	mBuildingCode = txtBuilding.getText().toString();
    	mUnitCode = txtUnit.getText().toString();
    	mAssetCode = txtAsset.getText().toString();
    	mRoomCode = txtRoom.getText().toString();
    	mTenantNameAndStatus = txtTenant.getText().toString();
    	mNotes = txtNotes.getText().toString();
    	mTemplateIndex = ddTemplateList.getSelectedItemPosition();
    	mTypeIndex = ddInspType.getSelectedItemPosition();
    	mUDF0Index = ddUDF0.getSelectedItemPosition();
    	mUDF1Index = ddUDF1.getSelectedItemPosition();
    	mUDF2Index = ddUDF2.getSelectedItemPosition();
    	mUDF3Index = ddUDF3.getSelectedItemPosition();
    	mUDF4Index = ddUDF4.getSelectedItemPosition();
    	mDuration = txtDuration.getValue();
    
    	super.onPause();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A result code of 1 means a value was chosen; any other code leaves the members and
		// fields as they were.
		if (requestCode == PROPERTY_LOOKUP) /* Property */
			if (resultCode == 1)
			{
				mPropCode = data.getExtras().getString("LookupResult");
				txtProperty.setText(mPropCode);
			}

		if (requestCode == BUILDING_LOOKUP) /* Building */
			if (resultCode == 1)
			{
				mBuildingCode = data.getExtras().getString("LookupResult");
				txtBuilding.setText(mBuildingCode);
			}

		if (requestCode == UNIT_LOOKUP) /* UnitSel */
			if (resultCode == 1)
			{
				mUnitCode = data.getExtras().getString("LookupResult");
				txtUnit.setText(mUnitCode);
	        	String strTenant = "";
	        	
	        	try
	        	{
	        		// After a unit is chosen, the tenant field shows the first tenant row of any
	        		// unit with that code (LIMIT 1). No property filter is applied.
	        		strTenant = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM unit u left outer join tenant t on t.hunit = u.hmy " 
	            			+ "WHERE u.Code = ? LIMIT 1", new String[] {data.getExtras().getString("LookupResult")});
	        	}
	        	catch(Exception ignored){}
	        	
	        	mTenantNameAndStatus = strTenant;
	        	txtTenant.setText(strTenant);
			}

		if (requestCode == ASSET_LOOKUP) /* Asset */
			if (resultCode == 1)
			{
				mAssetCode = data.getExtras().getString("LookupResult");
				txtAsset.setText(mAssetCode);
			}

		if (requestCode == ROOM_LOOKUP) /* Room */
			if (resultCode == 1)
			{
				mRoomCode = data.getExtras().getString("LookupResult");
				txtRoom.setText(mRoomCode);
			}

		if (requestCode == TENANT_LOOKUP) /* Tenant */
			if (resultCode == 1)
			{
				/* List of possible tenant codes returned in one "^" delimited string */
				mTenantCode = data.getExtras().getString("LookupResult");
				String strTenant = "";
				
				try
				{
					  if (mTenantCode.contains("^")) /* There are multiple tenant codes returned */
			          {
						  String[] tmpTenantCodes = mTenantCode.split("\\^");
			              
				    	  for(String tCode : tmpTenantCodes)
				          { 
				        	  String code = tCode.trim();
				        	  if (code.length() > 1 && code.startsWith("'") && code.endsWith("'"))
				        		  code = code.substring(1, code.length() - 1).replace("''", "'");
				        	  if (code.length() == 0)
				        		  continue;
				        	  String tName = "";
				        	  try
				        	  {
				        		  tName = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant " 
				        				  + "WHERE TenantCode = ? ", new String[] {code});
				        	  }
				        	  catch(Exception ignored){}
				        	  if (tName != null && tName.length() > 0)
				        		  strTenant += tName + ","; 
				          }
			          }
					  else /* Only one tenant code matched for this unit */
					  {
						  strTenant = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant " 
				               		+ "WHERE TenantCode = ? ", new String[] {mTenantCode});
					  }
				}
				catch(Exception ignored){}
				
				mTenantNameAndStatus = strTenant;
				txtTenant.setText(strTenant);
			}
	}
    
	/**
	 * With unsaved changes the user confirms before leaving. Either way, leaving announces
	 * IgnoreNewInspection and then pops the back stack on extra-large screens, or finishes with
	 * RESULT_OK.
	 */
	private void goBack()
    {
    	if (CheckValuesChanged())
    	{
    		/* Create an instance of the dialog fragment and show it */
    		CustomDialogFragment dialog = new CustomDialogFragment();
    		dialog.setMessage(getString(R.string.data_not_saved_ok_cancel));
    	    dialog.setPositiveButton(getString(R.string.btnOk), new DialogInterface.OnClickListener() 
    	    {
                @Override
                public void onClick(DialogInterface dialog, int id) 
                {
                	mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreNewInspection"));
                	if(mIsXLargeScreen)
                		mActivity.getSupportFragmentManager().popBackStackImmediate();
                	else
                	{
                		mActivity.setResult(Activity.RESULT_OK);
                		mActivity.finish();
                	}
                }
			});
    	    dialog.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() 
    	    {
                @Override
                public void onClick(DialogInterface dialog, int id) 
                {
                	/* Nothing to do on cancel */
                }
			});
    	    dialog.setCancelable(true);
    	    dialog.show(mActivity.getSupportFragmentManager(), "ok_cancel_dialog_fragment");
    	}
		else
		{
			mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreNewInspection"));
        	if(mIsXLargeScreen)
        		mActivity.getSupportFragmentManager().popBackStackImmediate();
        	else
        	{
        		mActivity.setResult(Activity.RESULT_OK);
        		mActivity.finish();
        	}
		}
    }

    private void saveOriginalNewInspectionState()
	{
		// Keys here must match those read by CheckValuesChanged. The schedule is stored as the
		// same formatted "date time" text the two text views show, and the duration as text, so
		// both can be compared as strings.
		mInspectionOriginalState = new ContentValues();
		mInspectionOriginalState.put("property", mPropCode);
		mInspectionOriginalState.put("building", mBuildingCode);
		mInspectionOriginalState.put("unit", mUnitCode);
		mInspectionOriginalState.put("asset", mAssetCode);
		mInspectionOriginalState.put("room", mRoomCode);
		mInspectionOriginalState.put("tenantCode", mTenantCode);
		mInspectionOriginalState.put("templateIndex", mTemplateIndex);
		mInspectionOriginalState.put("typeIndex", mTypeIndex);
		mInspectionOriginalState.put("notes", mNotes);
        DateFormat dFormat = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
        DateFormat tFormat = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
        mInspectionOriginalState.put("scheduleDateTime", dFormat.format(mCalendar.getTime()) + " " + tFormat.format(mCalendar.getTime()));
		mInspectionOriginalState.put("UDF0Index", mUDF0Index);
		mInspectionOriginalState.put("UDF1Index", mUDF1Index);
		mInspectionOriginalState.put("UDF2Index", mUDF2Index);
		mInspectionOriginalState.put("UDF3Index", mUDF3Index);
		mInspectionOriginalState.put("UDF4Index", mUDF4Index);
		mInspectionOriginalState.put("ScheduleField0", mTxtUDF0);
		mInspectionOriginalState.put("ScheduleField1", mTxtUDF1);
		mInspectionOriginalState.put("ScheduleField2", mTxtUDF2);
		mInspectionOriginalState.put("ScheduleField3", mTxtUDF3);
		mInspectionOriginalState.put("ScheduleField4", mTxtUDF4);
		mInspectionOriginalState.put("estimatedDuration", String.valueOf(mDuration));
	}

  /*******************************************************************************************************/
  /** Public methods **/
  /*******************************************************************************************************/

  public boolean CheckValuesChanged() {

    // Each widget is compared with the snapshot. Text is compared case-insensitively, so changing
    // "abc" to "ABC" does not count as a change. The tenant is compared through mTenantCode rather
    // than the tenant field. The duration is compared as its number text, or as "" when the input
    // reports no value.
    boolean ret = false;
    if (mInspectionOriginalState.getAsString("property").equalsIgnoreCase(txtProperty.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("building").equalsIgnoreCase(txtBuilding.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("unit").equalsIgnoreCase(txtUnit.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("asset").equalsIgnoreCase(txtAsset.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("room").equalsIgnoreCase(txtRoom.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("tenantCode").equalsIgnoreCase(mTenantCode) == false ||
        mInspectionOriginalState.getAsString("notes").equalsIgnoreCase(txtNotes.getText().toString()) == false ||
        mInspectionOriginalState.getAsInteger("UDF0Index") != ddUDF0.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF1Index") != ddUDF1.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF2Index") != ddUDF2.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF3Index") != ddUDF3.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF4Index") != ddUDF4.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsString("ScheduleField0").equalsIgnoreCase(txtScheduleField0.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField1").equalsIgnoreCase(txtScheduleField1.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField2").equalsIgnoreCase(txtScheduleField2.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField3").equalsIgnoreCase(txtScheduleField3.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField4").equalsIgnoreCase(txtScheduleField4.getText().toString()) == false ||
        mInspectionOriginalState.getAsInteger("templateIndex") != ddTemplateList.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("typeIndex") != ddInspType.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsString("scheduleDateTime").equalsIgnoreCase(txtScheduledDate.getText().toString() + " " + txtScheduledTime.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("estimatedDuration").equalsIgnoreCase(txtDuration.isValueSet()? String.valueOf(txtDuration.getValue()) : "") == false)
      ret = true;
    return ret;
  }

  /***
   * Read the data needed to display in the new inspection page
   */
  private void ReadInspection() {
    // Chooses one query per pointer type. Each joins the pending row to its template and location
    // tables, with the tenant joined optionally by ContactId. Because the other joins are inner, a
    // row whose template or location no longer exists returns nothing, and the members keep their
    // defaults.
    Cursor recordset = null;
    String sql = "";

    try {
      if (mPointerType == Inspection.PointerType.PROPERTY) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                " FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.BUILDING) {
        sql = "SELECT p.Code PropCode, b.Code BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Building b ON b.hMy = n.hBuilding " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.UNIT) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.DDPROPERTY) {
        // Due-diligence rows have no tenant. The constant '()' is the placeholder that the check
        // below treats as no tenant, so the tenant text stays as it was.
        sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "'' TenantCode, " +
                "'()' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN DDProperty p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.DDUNIT) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, '' RoomCode, " +
                "'' TenantCode, " +
                "'()' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN DDUnit u ON u.hMy = n.hUnit " +
                "INNER JOIN DDProperty p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.ASSET) {
        // A non-zero hUnit means the asset belongs to a unit, so its unit code and tenant are
        // loaded too. Otherwise only the property and asset codes are read.
        long hUnitValue = 0;

        try {
          hUnitValue = Global.ds.getLong("SELECT hUnit FROM NewInspection WHERE _id=?", new String[]{String.valueOf(mInspectionID)});
        } catch (Exception bell) {
          // ignore
        }

        if (hUnitValue != 0) {
          // asset on a unit
          sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, a.Code AssetCode, '' RoomCode, " +
                  "ifnull(t.TenantCode,'') TenantCode, " +
                  "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                  "d.Name TemplateName, " +
                  "       n.InspectionType InspType, " +
                  "n.RequestDate RequestDate, " +
                  "n.ScheduledDate ScheduledDate, " +
                  "n.ScheduledTime ScheduledTime, " +
                  "n.Duration Duration, " +
                  "n.Notes Notes, " +
                  "n.UserDefined0 UDF0, " +
                  "n.UserDefined1 UDF1, " +
                  "n.UserDefined2 UDF2, " +
                  "n.UserDefined3 UDF3, " +
                  "n.UserDefined4 UDF4," +
                  "n.sContactIds " +
                  "FROM NewInspection n " +
                  "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                  "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                  "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                  "INNER JOIN Asset a ON a.Id = n.hAsset " +
                  "INNER JOIN Property p ON p.hMy = n.hProperty " +
                  "WHERE n._id = " + mInspectionID;

          recordset = Global.ds.Read(sql);
        } else {
                sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, a.Code AssetCode, '' RoomCode, " +
                        "'' TenantCode, " +
                        "'()' Tenant, " +
                        "d.Name TemplateName, " +
                        "       n.InspectionType InspType, " +
                        "n.RequestDate RequestDate, " +
                        "n.ScheduledDate ScheduledDate, " +
                        "n.ScheduledTime ScheduledTime, " +
                        "n.Duration Duration, " +
                        "n.Notes Notes, " +
                        "n.UserDefined0 UDF0, " +
                        "n.UserDefined1 UDF1, " +
                        "n.UserDefined2 UDF2, " +
                        "n.UserDefined3 UDF3, " +
                        "n.UserDefined4 UDF4, " +
                        "n.sContactIds " +
                        "FROM NewInspection n " +
                        "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                        "INNER JOIN Asset a ON a.Id = n.hAsset " +
                        "INNER JOIN Property p ON p.hMy = n.hProperty " +
                        "WHERE n._id = " + mInspectionID;

          recordset = Global.ds.Read(sql);
        }
      } else if (mPointerType == Inspection.PointerType.ROOM) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, r.Code RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                "INNER JOIN Room r ON r.Id = n.hRoom " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;
        recordset = Global.ds.Read(sql);
      }

      if (recordset != null && recordset.moveToFirst()) {
        mPropCode = recordset.getString(recordset.getColumnIndexOrThrow("PropCode"));
        mBuildingCode = recordset.getString(recordset.getColumnIndexOrThrow("BuildingCode"));
        mUnitCode = recordset.getString(recordset.getColumnIndexOrThrow("UnitCode"));
        mAssetCode = recordset.getString(recordset.getColumnIndexOrThrow("AssetCode"));
        mRoomCode = recordset.getString(recordset.getColumnIndexOrThrow("RoomCode"));
        mTenantCode = recordset.getString(recordset.getColumnIndexOrThrow("TenantCode"));
        mNotes = recordset.getString(recordset.getColumnIndexOrThrow("Notes"));
        // With no tenant joined, the Tenant column is " ()", which becomes "()" once spaces are
        // removed and is left out of the tenant text.
        if (!recordset.getString(recordset.getColumnIndexOrThrow("Tenant")).replace(" ", "").equals("()"))
          mTenantNameAndStatus = recordset.getString(recordset.getColumnIndexOrThrow("Tenant"));

        // A non-empty sContactIds takes over from the single joined tenant and holds one id or
        // several ids joined with '^'.
        if (recordset.getString(recordset.getColumnIndexOrThrow("sContactIds")).length() > 0) {
          //get possibly multiple tenants
          String mult = recordset.getString(recordset.getColumnIndexOrThrow("sContactIds"));

          //clear out what we had from before
          mTenantNameAndStatus = "";

          try {
            if (mult.contains("^")) {
              mTenantCode = "";
              StringBuilder idList = new StringBuilder();
              // The ids are rebuilt as a quoted list with inner quotes doubled, so "12^15" becomes
              // "'12','15'". Names and codes are then read with the same IN list.
              for (String id : mult.split("\\^", -1)) {
                if (idList.length() > 0)
                  idList.append(',');
                idList.append('\'').append(id.replace("'", "''")).append('\'');
              }
              mult = idList.toString();

              String[] tenantNameStatusList = Global.ds.getStringArray("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE hMyPerson in (" + mult + ") ");
              String[] tenantCodeList = Global.ds.getStringArray("SELECT TenantCode FROM Tenant WHERE hMyPerson in (" + mult + ") ");

              for (String tenantCode : tenantCodeList) {
                // Codes are joined with '^' and the trailing separator is dropped, giving the same
                // form the tenant lookup returns. Names go one per line in the tenant field.
                mTenantCode += tenantCode + "^";
              }

              // drop the trailing separator
              if (mTenantCode.contains("^")) {
                mTenantCode = mTenantCode.substring(0, mTenantCode.length() - 1);
              }

              for (String tenantNameStatus : tenantNameStatusList) {
                mTenantNameAndStatus += tenantNameStatus + System.getProperty("line.separator");
              }
            } else {
              // A single id only replaces the displayed name; mTenantCode keeps the TenantCode
              // read from the joined row.
              mTenantNameAndStatus = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE hMyPerson = ? ", new String[]{mult});
            }
          } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
          }

        }

        String s = recordset.getString(recordset.getColumnIndexOrThrow("TemplateName"));
        // Each saved text is found in its spinner array by exact match. With no match the index
        // stays where it was, which is 0 for a freshly created fragment.
        for (int i = 0; i < mTemplateArray.length; i++) {
          if (mTemplateArray[i].equals(s)) {
            mTemplateIndex = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("InspType"));
        for (int i = 0; i < mInspectionTypes.length; i++) {
          if (mInspectionTypes[i].equals(s)) {
            mTypeIndex = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF0"));
        for (int i = 0; i < mUDF0.length; i++) {
          if (mUDF0[i].equals(s)) {
            mUDF0Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF1"));
        for (int i = 0; i < mUDF1.length; i++) {
          if (mUDF1[i].equals(s)) {
            mUDF1Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF2"));
        for (int i = 0; i < mUDF2.length; i++) {
          if (mUDF2[i].equals(s)) {
            mUDF2Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF3"));
        for (int i = 0; i < mUDF3.length; i++) {
          if (mUDF3[i].equals(s)) {
            mUDF3Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF4"));
        for (int i = 0; i < mUDF4.length; i++) {
          if (mUDF4[i].equals(s)) {
            mUDF4Index = i;
            break;
          }
        }

        // The same raw values also fill the text boxes, so a value picked from a list is also in
        // the text box hidden behind the spinner.
        mTxtUDF0 = recordset.getString(recordset.getColumnIndexOrThrow("UDF0"));
        mTxtUDF1 = recordset.getString(recordset.getColumnIndexOrThrow("UDF1"));
        mTxtUDF2 = recordset.getString(recordset.getColumnIndexOrThrow("UDF2"));
        mTxtUDF3 = recordset.getString(recordset.getColumnIndexOrThrow("UDF3"));
        mTxtUDF4 = recordset.getString(recordset.getColumnIndexOrThrow("UDF4"));

        try {
          sql = recordset.getString(recordset.getColumnIndexOrThrow("RequestDate"));
          // Dates are parsed in the US formats that prepareContentValues4Saving writes. A parse
          // failure shows an alert and, since the duration is read in the same try, leaves
          // mDuration at 0.
          mRequestDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(sql);

          sql = recordset.getString(recordset.getColumnIndexOrThrow("ScheduledDate")) + " " + recordset.getString(recordset.getColumnIndexOrThrow("ScheduledTime"));
          SimpleDateFormat moddifiedFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
          Date date = moddifiedFormatter.parse(sql);
          mCalendar.setTime(date);

          mDuration = recordset.getLong(recordset.getColumnIndexOrThrow("Duration"));

        } catch (ParseException ex) {
          String msg = "Cannot read the inspection: " + ex.getMessage();
          Common.Utils.logException(msg, ex);
          Common.ysiDialog.Alert(mActivity, msg, true);
        }
      }

    } finally {
      if (recordset != null)
        recordset.close();
    }
  }

  // Checks the entered property, building, unit, asset, room, template and schedule values
  // and, when they are valid, stores them in the given set for saving.
  // Shows an alert for a failed check and returns false in that case.
  private boolean prepareContentValues4Saving(ContentValues values)
  {
    // valid flows through a fixed series of checks, each running only while it is still true. The
    // first failure shows its own alert and skips the later checks. Ids that do not apply to the
    // pointer type stay 0 in the result.
    boolean result;
    try
    {
      boolean valid;
      long hProperty;
      long contactId;
      boolean multipleTenants;
      // Only property inspections check the property here and then the tenant. The tenant query
      // joins Unit, so a tenant without a unit row is reported as invalid.
      if (this.mPointerType == Inspection.PointerType.PROPERTY)
      {
        if (this.txtProperty.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_property_code), false);
          valid = false;
        }
        else
        {
          valid = true;
        }
        if (valid)
        {
          try
          {
            hProperty = Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String[] { this.txtProperty.getText().toString().trim() });
            if (hProperty < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hProperty = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_property_code), false);
          }
        }
        else
        {
          hProperty = 0L;
        }
        Log.d("evremex.Android.Inspections.NewInspectionFragment", "mTenantCode in validate: " + this.mTenantCode);
        contactId = 0L;
        multipleTenants = false;
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            // Several tenant codes are joined with '^'; the first one is validated
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            Log.d("In Property Validate Exception", "In Property validate exception");
            contactId = 0L;
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        // Other types start valid with all ids at 0 and get their own checks below.
        valid = true;
        contactId = 0L;
        multipleTenants = false;
        hProperty = 0L;
      }
      
      // Every type resolves the property id again, from DDProperty for due-diligence types, and it
      // must be 1 or more.
      if (valid)
      {
        try
        {
          if ((this.mPointerType != Inspection.PointerType.DDPROPERTY) && (this.mPointerType != Inspection.PointerType.DDUNIT)) {
            hProperty = Global.ds.getLong("select hMy from Property where Code = ?", new String[] { this.txtProperty.getText().toString().trim() });
          } else {
            hProperty = Global.ds.getLong("select hMy from DDProperty where Code = ?", new String[] { this.txtProperty.getText().toString().trim() });
          }
          if (hProperty < 1L) {
            valid = false;
          }
        }
        catch (Exception e)
        {
          valid = false;
        }
        if (!valid) {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_property_code), false);
        }
      }
      
      long hBuilding;
      // Building inspections need a building code that belongs to the entered property. A tenant
      // must match on code and, when entered, on property and on building through its unit.
      if (valid && this.mPointerType == Inspection.PointerType.BUILDING)
      {
        if (this.txtBuilding.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_building_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            hBuilding = Global.ds.getLong("SELECT hMy FROM Building WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtBuilding.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            if (hBuilding < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hBuilding = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_building_code), false);
          }
        }
        else
        {
          hBuilding = 0L;
        }
        Log.d("evremex.Android.Inspections.NewInspectionFragment", "mTenantCode in validate: " + this.mTenantCode);
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              // The query is replaced rather than extended here, and then the building filter is
              // appended. The arguments end up in the order code, property, building.
              sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtBuilding.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND u.hBuilding  IN (select hMy from Building where Code IN (?)) ";
              args.add(this.txtBuilding.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            Log.d("In Property Validate Exception", "In Property validate exception");
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        hBuilding = 0L;
      }
      
      if (valid && this.mPointerType == Inspection.PointerType.BUILDING)
      {
        if (this.txtBuilding.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_building_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            hBuilding = Global.ds.getLong("SELECT hMy FROM Building WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtBuilding.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            if (hBuilding < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_building_code), false);
          }
        }
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtBuilding.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND u.hBuilding  IN (select hMy from Building where Code IN (?)) ";
              args.add(this.txtBuilding.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      
      long hUnit;
      // Unit, due-diligence unit, room and asset inspections resolve the unit within the property.
      // Only assets may leave the unit blank or give one that does not resolve; for them a failed
      // lookup just leaves hUnit at 0.
      if (valid && ((this.mPointerType == Inspection.PointerType.UNIT) || (this.mPointerType == Inspection.PointerType.DDUNIT)
          || (this.mPointerType == Inspection.PointerType.ROOM) || (this.mPointerType == Inspection.PointerType.ASSET)))
      {
        if ((this.txtUnit.getText().toString().replace(" ", "").length() < 1) && (this.mPointerType != Inspection.PointerType.ASSET))
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_unit_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            if (this.mPointerType == Inspection.PointerType.DDUNIT) {
              hUnit = Global.ds.getLong("SELECT hMy FROM DDUnit WHERE Code = ? AND hDDProperty IN(select hMy from DDProperty where Code = ?)", new String[] { this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            } else {
              hUnit = Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            }
            // An asset does not need a valid unit
            if ((hUnit < 1L) && (this.mPointerType != Inspection.PointerType.ASSET)) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            hUnit = 0L;
            if (this.mPointerType != Inspection.PointerType.ASSET) {
              valid = false;
            }
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_unit_code), false);
          }
        }
        else
        {
          hUnit = 0L;
        }
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            // Tenants of unit-level types are checked on code and, when entered, on property and
            // unit, with no join to Unit.
            String sql = "SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = "SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode = ? AND hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtUnit.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND hUnit IN (select hMy from Unit where Code IN (?)) ";
              args.add(this.txtUnit.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        hUnit = 0L;
      }
      
      long hAsset;
      // An asset is matched within the unit when a unit code is entered, and otherwise within the
      // property alone.
      if (valid && this.mPointerType == Inspection.PointerType.ASSET)
      {
        if (this.txtAsset.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_an_asset_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            if (this.txtUnit.getText().toString().replace(" ", "").length() > 0) {
              hAsset = Global.ds.getLong("SELECT Id FROM Asset WHERE Code = ? AND hUnit IN(SELECT hMy FROM Unit WHERE Code = ?) AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtAsset.getText().toString().trim(), this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            } else {
              hAsset = Global.ds.getLong("SELECT Id FROM Asset WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtAsset.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            }
            if (hAsset < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hAsset = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_asset_code), false);
          }
        }
        else
        {
          hAsset = 0L;
        }
      }
      else
      {
        hAsset = 0L;
      }
      
      long hRoom;
      // A room must match its room, unit and property codes together.
      if (valid && this.mPointerType == Inspection.PointerType.ROOM)
      {
        if (this.txtRoom.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_room_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            String[] args = new String[3];
            args[0] = this.txtRoom.getText().toString().trim();
            args[1] = this.txtUnit.getText().toString().trim();
            args[2] = this.txtProperty.getText().toString().trim();
            hRoom = Global.ds.getLong("SELECT Id FROM Room WHERE Code = ? AND hUnit IN(SELECT hMy FROM Unit WHERE Code = ?) AND hProperty IN(select hMy from Property where Code = ?)", args);
            if (hRoom < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            hRoom = 0L;
            valid = false;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_room_code), false);
          }
        }
        else
        {
          hRoom = 0L;
        }
      }
      else
      {
        hRoom = 0L;
      }
      
      long hTemplate;
      if (valid)
      {
        // Long.MIN_VALUE is AdapterView.INVALID_ROW_ID, meaning nothing is selected. The selected
        // name is then resolved to the lowest matching top-level TemplateDetail hMy.
        if ((this.ddTemplateList.getSelectedItemId() == Long.MIN_VALUE) || (this.ddTemplateList.getSelectedItem() == null)) {
          valid = false;
        }
        if (valid)
        {
          try
          {
            hTemplate = Global.ds.getLong("SELECT hMy FROM TemplateDetail WHERE TRIM(Name) = ? AND hParent = 0 ORDER BY 1 LIMIT 1", new String[] { this.ddTemplateList.getSelectedItem().toString() });
            if (hTemplate < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            hTemplate = 0L;
            valid = false;
          }
        }
        else
        {
          hTemplate = 0L;
        }
        if (!valid) {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_template), false);
        }
      }
      else
      {
        hTemplate = 0L;
      }
      
      // A blank or missing inspection type is refused only when the property is marked PHA; if
      // that lookup throws, the property counts as not PHA.
      if (valid && ((this.ddInspType.getSelectedItemId() == Long.MIN_VALUE) || (this.ddInspType.getSelectedItem() == null) || (this.ddInspType.getSelectedItemPosition() == 0)))
      {
        long isPha;
        try
        {
          isPha = Global.ds.getLong("select isPHA from Property where hMy = ?", new String[] { String.valueOf(hProperty) });
        }
        catch (Exception e)
        {
          isPha = 0L;
        }
        // PHA properties require an inspection type
        if (isPha != 0L)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_select_an_inspection_type_), false);
          valid = false;
        }
      }
      
      DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.mActivity.getApplicationContext());
      // Parsed with the device's short date format, the same one used to write the field. Parsing
      // happens before the valid check, so unreadable text throws and reaches the generic alert
      // below.
      Date scheduledDate = dateFormat.parse(this.txtScheduledDate.getText().toString());
      if (valid)
      {
        Calendar scheduledDay = new GregorianCalendar();
        scheduledDay.setTime(scheduledDate);
        // The date parses to midnight, and one day is added so that today still passes. A date of
        // today becomes tomorrow's midnight, which is later than now; yesterday becomes today's
        // midnight, which is earlier, and is refused.
        scheduledDay.add(Calendar.DAY_OF_YEAR, 1);
        Calendar now = new GregorianCalendar();
        now.setTime(new Date());
        if (scheduledDay.compareTo(now) < 0)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.scheduled_date_must_be_today_or_later_), false);
          valid = false;
        }
      }
      
      if (valid && this.txtDuration.isValueOutOfRange())
      {
        Common.ysiDialog.Alert(this.mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, MIN_DURATION, MAX_DURATION), false);
        valid = false;
      }
      
      if (valid)
      {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.mActivity.getApplicationContext());
        Date requestDate = dateFormat.parse(this.txtRequestDate.getText().toString());
        Date scheduledTime = timeFormat.parse(this.txtScheduledTime.getText().toString());
        // Dates and times are stored in fixed US formats so that ReadInspection and Assign can
        // parse them whatever the device locale.
        SimpleDateFormat dateOutFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat timeOutFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        values.put("hProperty", Long.valueOf(hProperty));
        values.put("hBuilding", Long.valueOf(hBuilding));
        values.put("hUnit", Long.valueOf(hUnit));
        values.put("hAsset", Long.valueOf(hAsset));
        values.put("hRoom", Long.valueOf(hRoom));
        values.put("ContactId", Long.valueOf(contactId));
        values.put("hTemplate", Long.valueOf(hTemplate));
        values.put("InspectionEntity", Integer.valueOf(this.mPointerType.intValue()));
        values.put("InspectionType", this.ddInspType.getSelectedItem().toString());
        values.put("RequestDate", dateOutFormat.format(requestDate));
        values.put("ScheduledDate", dateOutFormat.format(scheduledDate));
        values.put("ScheduledTime", timeOutFormat.format(scheduledTime));
        // A duration that was never entered is stored as "0".
        values.put("Duration", this.txtDuration.isValueSet() ? String.valueOf(this.txtDuration.getValue()) : "0");
        values.put("Notes", this.txtNotes.getText().toString().trim());
        if (multipleTenants)
        {
          // The '^'-joined codes become an SQL list: "A^B" turns into "A','B') ", which completes
          // "in ('A','B') ". The matching person ids are joined with '^' and the last separator is
          // dropped.
          String codeList = this.mTenantCode.replace("'", "''").replace("^", "','") + "') ";
          Long[] personIds = Global.ds.getLongArray("/* Convert Tenant SCodes to hMyPerson*/ SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode in ('" + codeList);
          String contactIds = "";
          for (int index = 0; index < personIds.length; index++) {
            contactIds = contactIds + personIds[index] + "^";
          }
          values.put("sContactIds", contactIds.substring(0, contactIds.length() - 1));
        }
        // A blank spinner item means the field uses free text, so the text box value is stored
        // instead.
        if ("".equals(this.ddUDF0.getSelectedItem().toString())) {
          values.put("UserDefined0", this.txtScheduleField0.getText().toString());
        } else {
          values.put("UserDefined0", this.ddUDF0.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF1.getSelectedItem().toString())) {
          values.put("UserDefined1", this.txtScheduleField1.getText().toString());
        } else {
          values.put("UserDefined1", this.ddUDF1.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF2.getSelectedItem().toString())) {
          values.put("UserDefined2", this.txtScheduleField2.getText().toString());
        } else {
          values.put("UserDefined2", this.ddUDF2.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF3.getSelectedItem().toString())) {
          values.put("UserDefined3", this.txtScheduleField3.getText().toString());
        } else {
          values.put("UserDefined3", this.ddUDF3.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF4.getSelectedItem().toString())) {
          values.put("UserDefined4", this.txtScheduleField4.getText().toString());
        } else {
          values.put("UserDefined4", this.ddUDF4.getSelectedItem().toString());
        }
      }
      result = valid;
    }
    catch (Exception e)
    {
      // Any unexpected error is logged, shown and reported as a failed check.
      String message = "Cannot save the inspection: " + e.getMessage();
      Common.Utils.logException(message, e);
      result = false;
      Common.ysiDialog.Alert(this.mActivity, message, false);
    }
    return result;
  }

    private boolean SaveInspection(ContentValues cv) {
        // New rows are inserted and their _id kept in mInspectionID, while existing rows are
        // updated and must change exactly one row. Any failure is rethrown to the outer catch,
        // which alerts the user; SetTransactionSuccessful is skipped then, and EndTransaction
        // always runs.
        boolean bSuccess = true;
        try {
            try {
                Global.ds.BeginTransaction();
                if (mInspectionID <= 0) {
                    mInspectionID = Global.ds.InsertOrThrow("NewInspection", cv);
                    if (mInspectionID <= 0) {
                        throw new Exception("Unable to create a new inspection");
                    }
                } else {
                    long l = Global.ds.Update("NewInspection", cv, "_id = " + mInspectionID);
                    if (l != 1) {
                        bSuccess = false;
                    }
                    if (!bSuccess) {
                        throw new Exception("No updates made to the inspection");
                    }
                }
            } catch (Exception e) {
                bSuccess = false;
                throw e;
            }
            Global.ds.SetTransactionSuccessful();
        } catch (Exception e) {
            String err = "Cannot save the inspection: " + e.getMessage();
            Common.Utils.logException(err, e);
            Common.ysiDialog.Alert(mActivity, err, false);
        } finally {
            Global.ds.EndTransaction();
        }
        return bSuccess;
    }

    /**
     * Copies one template detail into the inspection detail table and then calls itself for each
     * child. Each copy gets a fresh negative hMy one below the current minimum, so -7 gives -8,
     * and 0 or a failed query gives -1. The node is inserted before its children so they can use
     * its hMy as their hParent.
     */
    private boolean addDetails(long hInspection, InspectionTemplateDetail detail, long hParent) {
        long l;
        try {
            l = Global.ds.getLong("select min(hMy) from " + DatabaseTable.INSPECTION_DETAIL.getName(), null);
        } catch (Exception e) {
            l = 0;
        }
        long hMy = l > -1 ? -1 : l - 1;

        ContentValues c = new ContentValues();
        c.put("hMy", hMy);
        c.put("hParent", hParent);
        c.put("hInspection", hInspection);
        c.put("Required", detail.getRequired());
        c.put("Name", detail.getName());
        c.put("RatingName", detail.getRatingName());
        c.put("sListValues", detail.composeRatingList());
        c.put("BaseRatings", detail.composeBaseRating());
        String ratingValue = "";
        // A tally rating starts with one zero per listed value, so "Low^Mid^High" gives "0^0^0".
        // Every other rating type starts blank.
        if (InspDetail.RatingType.string2RatingType(detail.getRatingsDataType()) == InspDetail.RatingType.TALLY) {
            String[] vals = detail.getListValues().split("\\^");
            int NumberOfItems = vals.length;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < NumberOfItems; i++) {
                sb.append("0^");
            }
            ratingValue = sb.toString();
            if (ratingValue.endsWith("^")) {
                ratingValue = sb.substring(0, sb.length() - 1);
            }
        }
        c.put("sValue", ratingValue);
        c.put("sRatingDataType", detail.getRatingsDataType());
        c.put("Criteria", detail.getCriteria());
        c.put("sResponsibility", "");
        c.put("sRespListValues", detail.composeRespList());
        c.put("sNote", "");
        c.put("iTreeOrder", detail.getTreeOrder());
        c.put("RespHeaderId", detail.gethRespHeader());
        long l1 = Global.ds.Insert(DatabaseTable.INSPECTION_DETAIL.getName(), c);
        if (l1 == -1) {
            return false;
        }
        try {
            boolean bSuccess = true;
            /* Add all corresponding Observation items */
            if (detail.gethObservationHeader() != 0) {
                ObservationHeader observationHeader = new ObservationHeader(detail.gethObservationHeader());
                String tableName = DatabaseTable.OBSERVATION.getName();
                Iterator<ObservationItem> it = observationHeader.getObservationItems().iterator();
                while (it.hasNext()) {
                    ObservationItem observationItem = it.next();
                    c = new ContentValues();
                    c.put("hInspection", hInspection);
                    c.put("hDetail", hMy);
                    c.put("sObservation", observationItem.getsObservationValue());
                    c.put("dChargeAmount", observationItem.getdChargeAmount());
                    c.put("bVariableCharge", observationItem.getbVariableCharge());
                    c.put("bRequirePhoto", observationItem.getbRequirePhoto());
                    c.put("hWorkOrderTemplate", observationItem.gethWorkOrderTemplate());
                    if (observationItem.getbRequirePhoto() != 0) {
                        Log.d("evremex.Android.Inspections.NewInspectionFragment", "photo: 1");
                    }
                    else {
                        Log.d("evremex.Android.Inspections.NewInspectionFragment", "photo: 0");
                    }
                    c.put("iSelected", 0);
                    long l4 = Global.ds.Insert(tableName, c);
                    if (l4 == -1) {
                        bSuccess = false;
                        break;
                    }
                }
            }
            Long hMyRef = 0L;
            // Children are copied in hMy order, and the first child that fails makes the whole
            // call return false at once.
            String query = "SELECT hMy FROM " + DatabaseTable.TEMPLATE_DETAIL.getName() + " WHERE hParent = " + detail.gethMy() + " ORDER BY hMy ";
            Long[] ids = Global.ds.getLongArray(query);
            for (Long id : ids) {
                hMyRef = id;
                if (!addDetails(hInspection, new InspectionTemplateDetail(hMyRef.intValue()), hMy)) {
                    return false;
                }
            }
            return bSuccess;
        } catch (Exception e) {
            // An error while copying observations or children is logged and shown, and the copy
            // reports failure.
            String err = "Cannot assign the inspection: " + e.getMessage();
            Common.Utils.logException(err, e);
            Common.ysiDialog.Alert(mActivity, err, false);
        }
        return false;
    }

    /**
     * Copies the template header and its details into the cache and links the cached template
     * to the inspection.
     */
    private boolean saveTemplateInCache(long hInspection, long hRootDetail) throws Exception {
        // readTemplate fills exactly ten keys only when a header row exists, so any other size
        // means no header for this root. The header is copied first, then the detail tree under
        // the header's cache row id, and last the cross reference from the inspection to that
        // cache id.
        boolean bSuccess = false;
        /* Add the Template Header */
        ContentValues cvTemplateHeader = readTemplate(hRootDetail);
        if (cvTemplateHeader.size() != 10) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("hMy", cvTemplateHeader.getAsLong("hMy"));
        cv.put("hRootDetail", cvTemplateHeader.getAsLong("hRootDetail"));
        cv.put("sName", cvTemplateHeader.getAsString("sName"));
        cv.put("sDescription", cvTemplateHeader.getAsString("sDescription"));
        cv.put("hTemplateType", cvTemplateHeader.getAsLong("hTemplateType"));
        cv.put("iMaxLevel", cvTemplateHeader.getAsLong("iMaxLevel"));
        cv.put("hPropList", cvTemplateHeader.getAsLong("hPropList"));
        cv.put("iRequireTenantSignature", cvTemplateHeader.getAsLong("iRequireTenantSignature"));
        cv.put("iRequireInspectorSignature", cvTemplateHeader.getAsLong("iRequireInspectorSignature"));
        cv.put("iRequireWONotes", cvTemplateHeader.getAsLong("iRequireWONotes"));
        long l = Global.ds.Insert(DatabaseTable.TEMPLATE_HEADER_CACHE.getName(), cv);
        if (l != -1) {
            bSuccess = saveTemplateDetailInCache(l, hRootDetail, 0);
            if (bSuccess) {
                /* Now create a cross reference */
                cv = new ContentValues();
                cv.put("hInspection", hInspection);
                cv.put("TemplateId", l);
                l = Global.ds.Insert(DatabaseTable.TEMPLATE_XREF_CACHE.getName(), cv);
                if (l == -1) {
                    bSuccess = false;
                }
            }
        }
        return bSuccess;
    }

    private ContentValues readTemplate(long rootDetail) {
        // Reads the first header row whose hRootDetail matches; with none it returns an empty set.
        ContentValues cvTemplateHeader = new ContentValues();
        Cursor c = Global.ds.Read(DatabaseTable.TEMPLATE_HEADER.getName(), null, "hRootDetail = " + rootDetail, false, null);

        if (c != null && c.moveToFirst()) {
            cvTemplateHeader.put("hMy", c.getLong(c.getColumnIndexOrThrow("hMy")));
            cvTemplateHeader.put("hRootDetail", c.getLong(c.getColumnIndexOrThrow("hRootDetail")));
            cvTemplateHeader.put("sName", c.getString(c.getColumnIndexOrThrow("sName")));
            cvTemplateHeader.put("sDescription", c.getString(c.getColumnIndexOrThrow("sDescription")));
            cvTemplateHeader.put("hTemplateType", c.getLong(c.getColumnIndexOrThrow("hTemplateType")));
            cvTemplateHeader.put("iMaxLevel", c.getLong(c.getColumnIndexOrThrow("iMaxLevel")));
            cvTemplateHeader.put("hPropList", c.getLong(c.getColumnIndexOrThrow("hPropList")));
            cvTemplateHeader.put("iRequireTenantSignature", c.getLong(c.getColumnIndexOrThrow("iRequireTenantSignature")));
            cvTemplateHeader.put("iRequireInspectorSignature", c.getLong(c.getColumnIndexOrThrow("iRequireInspectorSignature")));
            cvTemplateHeader.put("iRequireWONotes", c.getLong(c.getColumnIndexOrThrow("iRequireWONotes")));
        }
        if (c != null) {
            c.close();
        }
        return cvTemplateHeader;
    }

    private boolean saveTemplateDetailInCache(long hTemplate, long hDetail, long hParent) throws Exception {
        // Before each detail is cached, its rating, responsibility and observation systems are
        // cached, and their cache ids replace the source ids in the new row. A header id of 0 maps
        // to 0, and -1 from any of them ends the copy with false. ParentId is the parent's cache
        // row id, 0 for the root, and children follow in hMy order.
        boolean bSuccess = false;
        InspectionTemplateDetail templateDetail = new InspectionTemplateDetail((int) hDetail);

        /* Add the Rating System. */
        long lRatingSystem = cacheRatingSystem(templateDetail.gethRatingHeader());
        if (lRatingSystem < 0) {
            return bSuccess;
        }

        /* Add the Responsibility System. */
        long lRespSystem = cacheRespSystem(templateDetail.gethRespHeader());
        if (lRespSystem < 0) {
            return bSuccess;
        }

        /* Add the Observation System. */
        long lObservationSystem = cacheObservationSystem(templateDetail.gethObservationHeader());
        if (lObservationSystem < 0) {
            return bSuccess;
        }

        /* Create the detail cache items. */
        ContentValues cv = new ContentValues();
        cv.put("ParentId", hParent);
        cv.put("TemplateId", hTemplate);
        cv.put("RatingHeaderId", lRatingSystem);
        cv.put("RespHeaderId", lRespSystem);
        cv.put("ObservationHeaderId", lObservationSystem);
        cv.put("hMy", templateDetail.gethMy());
        cv.put("hParent", templateDetail.gethParent());
        cv.put("hTemplate", templateDetail.gethTemplate());
        cv.put("Name", templateDetail.getName());
        cv.put("Description", templateDetail.getDescription());
        cv.put("RatingsDataType", templateDetail.getRatingsDataType());
        cv.put("ListValues", templateDetail.getListValues());
        cv.put("DefaultValue", templateDetail.getDefaultValue());
        cv.put("hRatingHeader", templateDetail.gethRatingHeader());
        cv.put("hObservationHeader", templateDetail.gethObservationHeader());
        cv.put("hRespHeader", templateDetail.gethRespHeader());
        cv.put("sCriteria", templateDetail.getCriteria());
        cv.put("bRequired", templateDetail.getRequired());
        cv.put("iTreeOrder", templateDetail.getTreeOrder());
        long l = Global.ds.Insert(DatabaseTable.TEMPLATE_DETAIL_CACHE.getName(), cv);
        if (l != -1) {
            //need to save child items in Cache
            Long[] ids;
            long hDetailRef = 0;
            String query = "SELECT hMy FROM " + DatabaseTable.TEMPLATE_DETAIL.getName() +
                    " WHERE hParent = " + templateDetail.gethMy() + " ORDER BY hMy ";

            ids = Global.ds.getLongArray(query);
            bSuccess = true;
            for (Long id : ids) {
                hDetailRef = id;
                bSuccess = saveTemplateDetailInCache(hTemplate, hDetailRef, l);
                if (!bSuccess) {
                    break;
                }
            }

        }

        return bSuccess;
    }

    /**
     * Checks if the cache item already exists, or else adds it.
     */
    private long cacheRatingSystem(long ratingHeaderHMy) throws Exception {
        // A header id of 0 means no rating system and returns 0. A header already in
        // cachedRatingSystems returns its earlier cache id. Otherwise the header, each of its
        // items and each item's order are copied, and the new id is recorded. Any failed insert
        // returns -1.
        long resultHeaderId = 0;
        if (ratingHeaderHMy != 0) {
            Long ratingHeader = cachedRatingSystems.get(ratingHeaderHMy);
            if (ratingHeader == null) {
                /* The RatingHeader does not exist, so cache it. */
                RatingHeader rh = new RatingHeader(ratingHeaderHMy);
                ContentValues cv = new ContentValues();
                cv.put("hMy", rh.gethMy());
                cv.put("sName", rh.getsName());
                cv.put("sDescription", rh.getsDescription());
                cv.put("iRatingType", rh.getiRatingType());
                cv.put("bHistorical", rh.getbHistorical());
                resultHeaderId = Global.ds.Insert(DatabaseTable.RATING_HEADER_CACHE.getName(), cv);
                if (resultHeaderId != -1) {
                    Long ratingItems = (long) 0;
                    String sql = "SELECT DISTINCT hMy FROM " + DatabaseTable.RATING_ITEM.getName() +
                            " inner join " + DatabaseTable.RATING_XREF.getName() + " on hMy = hRatingItem " +
                            " WHERE hRatingHeader = " + rh.gethMy();
                    String existence = "select count(*) from (" + sql + ")";
                    long ratingItemCount = Global.ds.getLong(existence, null);
                    if (ratingItemCount > 0) {
                        Long[] ratingItemKeys = Global.ds.getLongArray(sql);
                        for (Long key : ratingItemKeys) {
                            ratingItems = key;
                            RatingItem ratingItem = new RatingItem(ratingItems);
                            cv = new ContentValues();
                            cv.put("hMy", ratingItem.gethMy());
                            cv.put("sRatingValue", ratingItem.getsRatingValue());
                            cv.put("iBaseRating", ratingItem.getiBaseRating());
                            cv.put("sBaseRangeMin", ratingItem.getBaseRangeMin());
                            cv.put("sBaseRangeMax", ratingItem.getBaseRangeMax());
                            long ratingItemId = Global.ds.Insert(DatabaseTable.RATING_ITEM_CACHE.getName(), cv);
                            if (ratingItemId == -1) {
                                /* Cannot add the RatingItem */
                                return -1;
                            } else {
                                cv = new ContentValues();
                                cv.put("hRatingHeader", resultHeaderId);
                                cv.put("hRatingItem", ratingItemId);
                                // The cross reference links cache ids rather than source ids, and
                                // its order comes from the item's position under the source
                                // header.
                                cv.put("iOrder", ratingItem.getiOrder(rh.gethMy()));
                                long x = Global.ds.Insert(DatabaseTable.RATING_XREF_CACHE.getName(), cv);
                                if (x == -1) {
                                    /* Cannot add the x-ref */
                                    return -1;
                                }
                            }
                        }
                    }
                    /* Keep track of the cached rating systems. */
                    cachedRatingSystems.put(ratingHeaderHMy, resultHeaderId);
                } else {
                    /* Cannot add the RatingHeader */
                    return -1;
                }
            } else {
                /* The RatingHeader already exists, so get the existing one. */
                resultHeaderId = ratingHeader;
            }
        }
        return resultHeaderId;
    }

    /**
     * Checks if the cache item already exists, or else adds it.
     */
    private long cacheRespSystem(long respHeaderId) throws Exception {
        // Same scheme as the rating system: 0 for no header, the recorded cache id when already
        // copied, otherwise the header, its items and ordered cross references are copied; -1 on
        // any failed insert.
        long resultHeaderId = 0;
        if (respHeaderId != 0) {
            Long respHeader = cachedRespSystems.get(respHeaderId);
            if (respHeader == null) {
                /* The RespHeader does not exist, so cache it. */
                RespHeader rh = new RespHeader(respHeaderId);
                ContentValues cv = new ContentValues();
                cv.put("hMy", rh.gethMy());
                cv.put("sName", rh.getsName());
                cv.put("sDescription", rh.getsDescription());
                cv.put("hDefaultResp", rh.gethDefaultResp());
                cv.put("bHistorical", rh.getbHistorical());
                resultHeaderId = Global.ds.Insert(DatabaseTable.RESP_HEADER_CACHE.getName(), cv);
                if (resultHeaderId != -1) {
                    Long respItems = (long) 0;
                    String sql = "SELECT DISTINCT hMy FROM " + DatabaseTable.RESP_ITEM.getName() +
                            " inner join " + DatabaseTable.RESP_XREF.getName() + " on hMy = hRespItem " +
                            " WHERE hRespHeader = " + rh.gethMy();
                    String existence = "select count(*) from (" + sql + ")";
                    long respItemCount = Global.ds.getLong(existence, null);
                    if (respItemCount > 0) {
                        Long[] respItemKeys = Global.ds.getLongArray(sql);
                        for (Long key : respItemKeys) {
                            respItems = key;
                            RespItem respItem = new RespItem(respItems);
                            cv = new ContentValues();
                            cv.put("hMy", respItem.gethMy());
                            cv.put("sRespValue", respItem.getsRespValue());
                            cv.put("iBaseResp", respItem.getiBaseResp());
                            long respItemId = Global.ds.Insert(DatabaseTable.RESP_ITEM_CACHE.getName(), cv);
                            if (respItemId == -1) {
                                /* Cannot add the RespItem */
                                return -1;
                            } else {
                                cv = new ContentValues();
                                cv.put("hRespHeader", resultHeaderId);
                                cv.put("hRespItem", respItemId);
                                cv.put("iOrder", respItem.getiOrder(rh.gethMy()));
                                long x = Global.ds.Insert(DatabaseTable.RESP_XREF_CACHE.getName(), cv);
                                if (x == -1) {
                                    /* Cannot add the x-ref */
                                    return -1;
                                }
                            }
                        }
                    }
                    /* Keep track of the cached responsibility systems. */
                    cachedRespSystems.put(respHeaderId, resultHeaderId);
                } else {
                    /* Cannot add the RespHeader */
                    return -1;
                }
            } else {
                /* The RespHeader already exists, so get the existing one. */
                resultHeaderId = respHeader;
            }
        }
        return resultHeaderId;
    }

	/**
	 * Copies the observation system into the cache tables.
	 *
	 * @param observationHeaderHmy the observation header hmy
	 * @return id of the cached header, or -1 on failure
	 * @throws Exception the exception
	 */
	private long cacheObservationSystem(long  observationHeaderHmy) throws  Exception {

		// Returns 0 when the detail has no observation system and -1 on any failed insert;
		// otherwise the cache id, either new or recorded earlier. These cached items also keep
		// their charge code, which the per-inspection copy in addDetails does not store.
		long cachedObservationSystemHeader = 0L;
		if(observationHeaderHmy != 0L) {

			Long lCache = cachedObservationSystems.get(observationHeaderHmy);
			if (lCache == null)
			{
				// Cache observation system header
				ObservationHeader obsHeader = new ObservationHeader(observationHeaderHmy);
				ContentValues values = new ContentValues();
				values.put("hMy", Long.valueOf(obsHeader.gethMy()));
				values.put("sName", obsHeader.getsName());
				values.put("sDescription", obsHeader.getsDescription());
				values.put("bHistorical", Long.valueOf(obsHeader.getbHistorical()));
				cachedObservationSystemHeader = Global.ds.Insert(DataStoreHelper.DatabaseTable.OBSERVATION_HEADER_CACHE.getName(), values);
				if (cachedObservationSystemHeader == -1L)
					return -1L;

				// Cache observation system items
				String sql = "SELECT DISTINCT hMy FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_ITEM.getName() +
						" inner join " + DataStoreHelper.DatabaseTable.OBSERVATION_XREF.getName() +
						" on hMy = hObservationItem  WHERE hObservationHeader = " + obsHeader.gethMy();
				if (Global.ds.getLong("select count(*) from (" + sql + ")", null)>0)
				{
					Long[] hMys = Global.ds.getLongArray(sql);
					for (Long hMy : hMys) {
						ObservationItem obsItem = new ObservationItem(hMy.longValue());
						values = new ContentValues();
						values.put("hMy", Long.valueOf(obsItem.gethMy()));
						values.put("sObservationValue", obsItem.getsObservationValue());
						values.put("hWorkOrderTemplate", Long.valueOf(obsItem.gethWorkOrderTemplate()));
						values.put("hChargeCode", Long.valueOf(obsItem.gethChargeCode()));
						values.put("dChargeAmount", obsItem.getdChargeAmount());
						values.put("bVariableCharge", Long.valueOf(obsItem.getbVariableCharge()));
						values.put("bRequirePhoto", Long.valueOf(obsItem.getbRequirePhoto()));

						long lObsItemDetailID = Global.ds.Insert(DataStoreHelper.DatabaseTable.OBSERVATION_ITEM_CACHE.getName(), values);
						if (lObsItemDetailID == -1L)
							return -1L;

						// Cache observation system item cross reference
						values = new ContentValues();
						values.put("hObservationHeader", Long.valueOf(cachedObservationSystemHeader));
						values.put("hObservationItem", Long.valueOf(lObsItemDetailID));
						values.put("iOrder", Long.valueOf(obsItem.getiOrder(obsHeader.gethMy())));
						long res = Global.ds.Insert(DataStoreHelper.DatabaseTable.OBSERVATION_XREF_CACHE.getName(), values);
						if (res == -1L)
							return -1L;
					}
				}
				cachedObservationSystems.put(observationHeaderHmy, cachedObservationSystemHeader);
			}
			else
				cachedObservationSystemHeader = lCache;
		}
		return cachedObservationSystemHeader;
	}


	/**
	 * Hides and disables the view.
	 *
	 * @param v the view
	 */
	private void makeDisappear(View v)
	{
		// Hidden fields are also disabled and made unfocusable, so they cannot be reached while
		// they are gone.
		v.setVisibility(View.GONE);
		v.setEnabled(false);
		v.setClickable(false);
		v.setFocusable(false);
	}



	/**
	 * Moves the request date to today if it lies in the past.
	 */
	private void checkDateChange()
	{
		// Runs on the timer's thread. Zero-padded year-month-day strings sort in the same order as
		// the days they name, so a string comparison tells whether the request date lies before
		// today. The text view is then updated through runOnUiThread.
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		String dateStringForDB;
		dateStringForDB = sdf.format(mRequestDate);
		String todayStringForDB = sdf.format(cal.getTime());
		if (dateStringForDB.compareToIgnoreCase(todayStringForDB)<0)
		{
			mRequestDate = cal.getTime();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
					txtRequestDate.setText(df.format(mRequestDate));
				}
			});

		}

	}

	/**
	 * Reloads the template list with the templates available for the entered property.
	 */
	private void refreshTemplatesDropDown() {

		
		// hProperty stays 0 for due-diligence types, a blank code, an unknown code or a failed
		// lookup, and then every template is listed. Otherwise a template is listed when it has no
		// property list, or when its list's iType 3 entries in listprop2 include this property.
		try {
			long hProperty = 0;
			if ((txtProperty.getText().toString().trim().length()>0)) {
				try {
					if ((mPointerType==Inspection.PointerType.DDPROPERTY) || (mPointerType==Inspection.PointerType.DDUNIT)) {
						
							hProperty=0;//IS DD
					} else
						hProperty = Global.ds.getLong("select hMy from Property where Code = ?", new String[] {txtProperty.getText().toString().trim()});
					if (hProperty<1)
						hProperty=0;
				} catch (Exception e) {
					hProperty=0;
				}
			}
			List<TemplateHeader> templates = TemplateHeader.getTemplateHeaders();
			List<String> templateNames = new ArrayList<String>();
			for (TemplateHeader template: templates) {
				if (hProperty == 0)
					templateNames.add(template.getsName());
				else if (template.gethPropList()==0)
					templateNames.add(template.getsName());
				else {
					
					String sql = "where iType = 3 and hPropList = " + template.gethPropList();
					
					String fc = "select distinct hProperty from listprop2 " + sql;
					
					// contains boxes hProperty as a Long, and Long.equals compares the values, so
					// the ids match as numbers.
					List<Long> items = Arrays.asList(Global.ds.getLongArray(fc));
					if (items.contains(hProperty))
						templateNames.add(template.getsName());						
				}
			}
			String[] arrayOfTemplates = new String[templateNames.size()];
			arrayOfTemplates = templateNames.toArray(arrayOfTemplates);
			Arrays.sort(arrayOfTemplates, String.CASE_INSENSITIVE_ORDER);
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, arrayOfTemplates);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			int pos = 0;
			// The previous selection is kept by name. If that name is no longer listed, position 0
			// is selected.
			String temporary=ddTemplateList.getSelectedItem().toString();
			ddTemplateList.setAdapter(spinnerArrayAdapter);
			for (int i = 0; i < ddTemplateList.getCount(); i++) {
				if (ddTemplateList.getItemAtPosition(i).toString().equals(temporary)) {
					pos = i;
					break;
				}
			}
			ddTemplateList.setSelection(pos);
		}  catch (Exception ex) {
			String message = "Error refreshing templates: " + ex.getMessage();
			ex.printStackTrace(System.err);
			Common.Utils.logException(message, ex);
			Common.ysiDialog.Alert(mActivity, message, true);

		}
	}

	/**
	 * Sync property.
	 */
	private void syncProperty() {

		// Claims the shared synchronizing flag, and a false result is treated as another sync
		// running. Every path then releases it: the else branch when a check fails, the catch on
		// an error, and a posted runnable once the worker thread ends.
		if (!Global.service.syncMonitor.setIsSynchronizing(true)) {
			Toast.makeText(mActivity, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			boolean bAllFilled = true;
			Common.Connectivity mConnectivity = new Common.Connectivity(mActivity.getApplicationContext());
			if (!mConnectivity.isConnected()) {
				bAllFilled=false;
				Common.ysiDialog.Alert(mActivity, getString(R.string.internet_connection_is_not_available), false);
			}

			// Servers at 4.1 or below need a property code, because their download is made per
			// property.
			if (((Global.webVersion < 4.1) || Global.webVersion.equals(4.1F)) && (txtProperty.getText().toString().replace(" ", "").length()<1)) {
				bAllFilled=false;
				Common.ysiDialog.Alert(mActivity, getString(R.string.please_enter_a_property_code), false);
			}

			if (bAllFilled) {

				Common.ysiProgressDialog.show(mActivity, getString(R.string.downloading_data_for_properties_), 0);

				Thread downloadPropertyThread = new Thread(new Runnable() {
					public void run() {
						// Resets the shared request-date value before downloading; the value it
						// holds afterwards is stored with updatePropertyWSRequestDate.
						Global.service.getPropertyUnitInfoRequestDate = "1970-01-01 00:00:00";
						boolean sync = false;
						try {
							if (Global.webVersion > 4.1) {
								SAX.GetPropertiesInfo(mActivity.getApplicationContext());

							} else {
								// Splits the '^'-joined codes, drops blanks and repeats, and joins
								// them again, so "P1^P2^P1" becomes "P1^P2".
								String[] arProperties = txtProperty.getText().toString().trim().split("\\^");
								ArrayList<String> properties = new ArrayList<String>();
								for (int i = 0; i < arProperties.length; i++)
									if ((arProperties[i]!=null) && (arProperties[i].trim().length()>0))
										if (!properties.contains(arProperties[i]))
											properties.add(arProperties[i]);
								propertiesClean="";
								for (int i=0;i<properties.size();i++) {
									propertiesClean += properties.get(i) + "^";
								}
								if (propertiesClean.endsWith("^"))
									propertiesClean = propertiesClean.substring(0, propertiesClean.length()-1);

								SAX.GetPropUnitInfo(mActivity.getApplicationContext(), propertiesClean);
							}
							sync = true;
						} catch (final Exception ex) {
							mBroadcastMessageHandler.post(new Runnable() {
								@Override
								public void run() {
									String message = "Property sync error: " + ex.getMessage();
									Common.Utils.logException(message, ex);
									Common.ysiDialog.Alert(mActivity, message, false);
								}
							});
						}

						// move data from the temp tables into the property tables
						if (sync) {
							try {
								Global.ds.BeginTransaction();


								Global.ds.Delete("Property", "hMy IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Unit", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Asset", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Room", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Tenant", "hProperty IN (SELECT hMy FROM PropertyTEMP)");

								Global.ds.Delete("UnitPHAInfo", "hMy IN (SELECT hMy FROM UnitPHAInfoTEMP)");
								Global.ds.Delete("TenantPHAInfo", "hMyPerson IN (SELECT hMyPerson FROM TenantPHAInfoTEMP)");

								Global.ds.Delete("Unit", "hMy IN (SELECT Unit.hMy FROM Unit INNER JOIN UnitTEMP ON Unit.hMy = UnitTEMP.hMy)");
								Global.ds.Delete("Asset", "Id IN (SELECT Asset.Id FROM Asset INNER JOIN AssetTEMP ON Asset.Id = AssetTEMP.Id)");
								Global.ds.Delete("Room", "Id IN (SELECT Room.Id FROM Room INNER JOIN RoomTEMP ON Room.Id = RoomTEMP.Id)");

								String sql = "INSERT INTO Property(" + Property.getColNameForSQL() + ") " +
										"SELECT " + Property.getColNameForSQL() + " FROM PropertyTEMP ";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO Unit(" + Unit.getColNameForSQL() + ") " +
										"SELECT " + Unit.getColNameForSQL() + " FROM UnitTEMP ";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO Asset(" + Asset.getColNameForSQL() + ") " +
										"SELECT " + Asset.getColNameForSQL() + " FROM AssetTEMP ";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO Room(" + Room.getColNameForSQL() + ") " +
										"SELECT " + Room.getColNameForSQL() + " FROM RoomTEMP ";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") " +
										"SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ";
								Global.ds.ExecuteNonQuery(sql);
								sql = "INSERT INTO UnitPHAInfo("+UnitPHAInfo.getColNameForSQL()+")  SELECT "+UnitPHAInfo.getColNameForSQL()+" FROM UnitPHAInfoTEMP WHERE hMy NOT IN(SELECT hMY FROM UnitPHAInfo WHERE isChanged <> 0)";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO TenantPHAInfo("+TenantPHAInfo.getColNameForSQL()+") SELECT "+TenantPHAInfo.getColNameForSQL()+" FROM TenantPHAInfoTEMP ";
								Global.ds.ExecuteNonQuery(sql);


								Global.ds.SetTransactionSuccessful();

								// if we sync with property then we need to set those properties and request date after each sync. 
								if (Global.webVersion > 4.1) {
									Global.ds.updatePropertyWSRequestDate(Global.service.getPropertyUnitInfoRequestDate, null);
								} else {
									Global.ds.updatePropertyWSRequestDate(Global.service.getPropertyUnitInfoRequestDate, propertiesClean);
								}
							} catch (final Exception ex) {
								mBroadcastMessageHandler.post(new Runnable() {
									@Override
									public void run() {
										String message = "Property sync error: " + ex.getMessage();
										Common.Utils.logException(message, ex);
										Common.ysiDialog.Alert(mActivity, message, false);
									}
								});
							} finally {
								Global.ds.EndTransaction();
							}
						}
						// Posted whether or not the download succeeded, so the flag is released
						// and the progress dialog closed on the handler's thread.
						mBroadcastMessageHandler.post(new Runnable() {
							@Override
							public void run() {
								Global.service.syncMonitor.setIsSynchronizing(false);
								Common.ysiProgressDialog.dismiss(mActivity);
							}
						});
					}//run
				});
				downloadPropertyThread.start();
			} else
				Global.service.syncMonitor.setIsSynchronizing(false);

		} catch (Exception ex) {
			Global.service.syncMonitor.setIsSynchronizing(false);
			String message = "Property sync error: " + ex.getMessage();
			Common.Utils.logException(message, ex);
			Common.ysiDialog.Alert(mActivity, message, false);
		}
	}

	/**
	 * Downloads the tenants of the given unit when online, then launches the
	 * tenant pick list to allow user to choose tenants.
	 *
	 */
	private void showTenantsLookup(String hUnit) {
		// Claims the sync flag before the connection check; the offline path below clears it
		// before opening the lookup.
		if (!Global.service.syncMonitor.setIsSynchronizing(true)) {
			Toast.makeText(mActivity, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
			return;
		}

		// Offline, the flag is released right away and the lookup opens on the tenants already
		// stored.
		Common.Connectivity mConnectivity = new Common.Connectivity(mActivity.getApplicationContext());
		if (!mConnectivity.isConnected()) {
			Global.service.syncMonitor.setIsSynchronizing(false);
			showTenantsLookup();
		} else {
			String message;
			if (mTenantTerm.equalsIgnoreCase("Resident"))
				message = getString(R.string.downloading_residents_data_please_wait_);
			else
				message = getString(R.string.downloading_leases_data_please_wait_);

			Common.ysiProgressDialog.show(mActivity, message, 0);

			// The download runs on a worker thread. Releasing the flag, closing the progress
			// dialog and opening the lookup are posted back, so they always happen after the merge
			// in syncUnitTenants.
			Thread downloadTenantsThread = new Thread(new Runnable() {
				public void run() {
					syncUnitTenants(hUnit);
					mBroadcastMessageHandler.post(new Runnable() {
						@Override
						public void run() {
							Global.service.syncMonitor.setIsSynchronizing(false);
							Common.ysiProgressDialog.dismiss(mActivity);
							showTenantsLookup();
						}
					});
				}//run
			});
			downloadTenantsThread.start();
		}
	}

	/**
	 * Look up property tenants and put them into unit and tenant tables. Then launches
	 * tenant pick list to allow user to choose tenants.
	 *
	 */
	private void showPropertyTenantsLookup(String hProperty) {
		if (!Global.service.syncMonitor.setIsSynchronizing(true)) {
			Toast.makeText(mActivity, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
			return;
		}

		Common.Connectivity mConnectivity = new Common.Connectivity(mActivity.getApplicationContext());
		if (!mConnectivity.isConnected()) {
			Global.service.syncMonitor.setIsSynchronizing(false);
			showPropertyTenantsLookup();
		} else {
			String message;
			if (mTenantTerm.equalsIgnoreCase("Resident"))
				message = getString(R.string.downloading_residents_data_please_wait_);
			else
				message = getString(R.string.downloading_leases_data_please_wait_);

			Common.ysiProgressDialog.show(mActivity, message, 0);

			final String msg = message;
			Thread downloadTenantsThread = new Thread(new Runnable() {
				public void run() {
					// Collects the property's unit ids, which are only needed for the per-unit
					// download of older servers.
					ArrayList<Integer> units = new ArrayList<Integer>();
					Cursor unitCursor = null;
					try {
						unitCursor = Global.ds.Read("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.UNIT.getName() + " WHERE hProperty = " + hProperty);
						if (unitCursor.moveToFirst()) {
							while (!unitCursor.isAfterLast()) {
								units.add(unitCursor.getInt(0));
								unitCursor.moveToNext();
							}
						}
					}finally {
						if(unitCursor != null) {
							unitCursor.close();
						}
					}

					// Above server version 7.2 one property-wide call replaces the per-unit loop,
					// and the progress text gets a single "(1)" suffix.
					if (Global.webVersion > 7.2) { // use new method to sync tenants by property
						mBroadcastMessageHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.ysiProgressDialog.setMessage(mActivity, msg + "(1)");
							}
						});
						syncPropertyTenants("0", hProperty);

					} else {
						int i = 1;
						for (int unit : units) {
							final int index = i;
							final int total = units.size();
							mBroadcastMessageHandler.post(new Runnable() {
								@Override
								public void run() {
									// The per-unit progress counts up, so with three units it
									// shows "(1 of 3)", then "(2 of 3)", then "(3 of 3)".
									Common.ysiProgressDialog.setMessage(mActivity, msg + " (" + index + " of " + total + ")");
								}
							});

							syncUnitTenants(String.valueOf(unit));
							i++;
						}
					}
					mBroadcastMessageHandler.post(new Runnable() {
						@Override
						public void run() {
							Global.service.syncMonitor.setIsSynchronizing(false);
							Common.ysiProgressDialog.dismiss(mActivity);
							showTenantsLookup();
						}
					});
				}//run
			});
			downloadTenantsThread.start();
		}
	}

	private void showBuildingTenantsLookup(final String hBuilding) {
		// Same flow as the other tenant downloads, but it uses a plain ProgressDialog held in pd
		// and refreshes every unit whose hBuilding matches.
		if (Global.service.syncMonitor.setIsSynchronizing(true)) {
			Common.Connectivity c = new Common.Connectivity(mActivity.getApplicationContext());
			if (!c.isConnected()) {
				Global.service.syncMonitor.setIsSynchronizing(false);
				showBuildingTenantsLookup();
			}
			else {				
				String msg;
				if (mTenantTerm.equalsIgnoreCase("Resident"))
					msg = getString(R.string.downloading_residents_data_please_wait_);
				else
					msg = getString(R.string.downloading_leases_data_please_wait_);
				final ProgressDialog pd = ProgressDialog.show(mActivity, "", msg, true, false);
				
				new Thread(new Runnable() {
					public void run() {
						// Refresh the tenants of every unit in the building before showing the lookup
						Long[] hUnits = Global.ds.getLongArray("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.UNIT.getName() + " WHERE hBuilding = " + hBuilding);
						for (Long uid : hUnits)							
							syncUnitTenants(String.valueOf(uid));
						
						mBroadcastMessageHandler.post(new Runnable() {
							public void run() {
								Global.service.syncMonitor.setIsSynchronizing(false);
								pd.dismiss();
								showBuildingTenantsLookup();
							}
						});
					}
				}).start();
			}
		}
		else {
			Toast.makeText(mActivity, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Opens a multi-select tenant lookup that leaves out blank codes and 'n/a'. It narrows by
	 * property and by unit when entered, with the arguments joined by '^' in the order of the ?
	 * marks. The choice arrives in onLookup on extra-large screens and under TENANT_LOOKUP
	 * otherwise.
	 */
	void showTenantsLookup() {
		Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
		lookupIntent.putExtra("LookupType", mTenantTerm.equalsIgnoreCase("Resident")?getString(R.string.lblResident):getString(R.string.lblLease));
		lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
		lookupIntent.putExtra("Column2Label", getString(R.string.lblStatus));
		lookupIntent.putExtra("CompareColCode", "t.TenantCode");
		lookupIntent.putExtra("CompareColDesc", "");
		String args = "";
		String sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') ";
		if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
			args += txtProperty.getText().toString().trim();
		}
		if (txtUnit.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hUnit IN (select hMy from Unit where Code IN (?)) ";
			args += (args.length() > 0) ? "^" : "";
			args += txtUnit.getText().toString().trim();
		}
		lookupIntent.putExtra("LookupSQL", sql);
		lookupIntent.putExtra("SQLArguments", args);
		lookupIntent.putExtra("isMultiSelect", true);
		if (mIsXLargeScreen) {
			lookup_PropertyFragment f = new lookup_PropertyFragment();
			f.setArguments(lookupIntent.getExtras());
			f.setLookupListener(mLookupListener);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.setTransition(0);
			ft.replace(R.id.right_pane, f, "filter_fragment");
			ft.addToBackStack(null);
	    	ft.commit();
		} else {
			mActivity.startActivityForResult(lookupIntent, TENANT_LOOKUP);
		}
	}
	
	/**
	 * Same lookup narrowed by property only. The join to Unit keeps only tenants that have a unit
	 * row.
	 */
	void showPropertyTenantsLookup() {
		Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
		lookupIntent.putExtra("LookupType", mTenantTerm.equalsIgnoreCase("Resident")?getString(R.string.lblResident):getString(R.string.lblLease));
		lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
		lookupIntent.putExtra("Column2Label", getString(R.string.lblStatus));
		lookupIntent.putExtra("CompareColCode", "t.TenantCode");
		lookupIntent.putExtra("CompareColDesc", "");
		String args = "";
		String sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') ";
		if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
			args += txtProperty.getText().toString().trim();
		}
		lookupIntent.putExtra("LookupSQL", sql);
		lookupIntent.putExtra("SQLArguments", args);
		lookupIntent.putExtra("isMultiSelect", true);
		if (mIsXLargeScreen) {
			lookup_PropertyFragment f = new lookup_PropertyFragment();
			f.setArguments(lookupIntent.getExtras());
			f.setLookupListener(mLookupListener);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.setTransition(0);
			ft.replace(R.id.right_pane, f, "filter_fragment");
			ft.addToBackStack(null);
	    	ft.commit();
		} else {
			mActivity.startActivityForResult(lookupIntent, TENANT_LOOKUP);
		}
	}
	
	/**
	 * Same lookup narrowed by property and then by building through each tenant's unit, with the
	 * arguments joined by '^'.
	 */
	void showBuildingTenantsLookup() {
		Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
		lookupIntent.putExtra("LookupType", mTenantTerm.equalsIgnoreCase("Resident")?getString(R.string.lblResident):getString(R.string.lblLease));
		lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
		lookupIntent.putExtra("Column2Label", getString(R.string.lblStatus));
		lookupIntent.putExtra("CompareColCode", "t.TenantCode");
		lookupIntent.putExtra("CompareColDesc", "");
		String args = "";
		String sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') ";
		if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
			args += txtProperty.getText().toString().trim();
		}
		if (txtBuilding.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND u.hBuilding IN (select hMy from Building where Code IN (?)) ";
			args += (args.length() > 0) ? "^" : "";
			args += txtBuilding.getText().toString().trim();
		}
		lookupIntent.putExtra("LookupSQL", sql);
		lookupIntent.putExtra("SQLArguments", args);
		lookupIntent.putExtra("isMultiSelect", true);
		if (mIsXLargeScreen) {
			lookup_PropertyFragment f = new lookup_PropertyFragment();
			f.setArguments(lookupIntent.getExtras());
			f.setLookupListener(mLookupListener);
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.setTransition(0);
			ft.replace(R.id.right_pane, f, "filter_fragment");
			ft.addToBackStack(null);
	    	ft.commit();
		} else {
			mActivity.startActivityForResult(lookupIntent, TENANT_LOOKUP);
		}
	}
	
	private void syncUnitTenants(final String hUnit) {
			// Runs on a worker thread and reports errors by posting alerts through the handler.
			// After the download, Tenant rows that share a person or a unit with TenantTEMP are
			// deleted and TenantTEMP is inserted in their place, in one transaction.
			boolean ok = true;
			try {
				SAX.GetUnitTenants(hUnit);
			} catch (Exception e) {
				mBroadcastMessageHandler.post(new Runnable() {
					public void run() {
						String msg = "Loading data error: " + e.getMessage();
						Common.Utils.logException(msg, e);
						Common.ysiDialog.Alert(mActivity, msg, false);
					}
				});
				ok = false;
			}
			
			if (ok) {
				try {
					Global.ds.BeginTransaction();
					Global.ds.Delete("Tenant", "hMyPerson IN (SELECT hMyPerson FROM TenantTEMP)");
					Global.ds.Delete("Tenant", "hUnit IN (SELECT hUnit FROM TenantTEMP)");
					Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");
					Global.ds.SetTransactionSuccessful();
	            }
				catch (Exception e) {
					mBroadcastMessageHandler.post(new Runnable() {
						public void run() {
							String msg = "Processing data error: " + e.getMessage();
							Common.Utils.logException(msg, e);
							Common.ysiDialog.Alert(mActivity, msg, false);
						}
					});
				}
				finally {
					Global.ds.EndTransaction();
				}
			}
	}
	
	private void syncPropertyTenants(final String hProperty, final String hUnit) {
			// Same merge as syncUnitTenants; only the download call, which takes two arguments,
			// differs.
			boolean ok = true;
			try {
				SAX.GetUnitTenants(hProperty, hUnit);
			} catch (Exception e) {
				mBroadcastMessageHandler.post(new Runnable() {
					public void run() {
						String msg = "Loading data error: " + e.getMessage();
						Common.Utils.logException(msg, e);
						Common.ysiDialog.Alert(mActivity, msg, false);
					}
				});
				ok = false;
			}
			
			if (ok) {
				try {
					Global.ds.BeginTransaction();
					Global.ds.Delete("Tenant", "hMyPerson IN (SELECT hMyPerson FROM TenantTEMP)");
					Global.ds.Delete("Tenant", "hUnit IN (SELECT hUnit FROM TenantTEMP)");
					Global.ds.ExecuteNonQuery("INSERT INTO Tenant(" + Tenant.getColNameForSQL() + ") SELECT " + Tenant.getColNameForSQL() + " FROM TenantTEMP ");
					Global.ds.SetTransactionSuccessful();
	            }
				catch (Exception e) {
					mBroadcastMessageHandler.post(new Runnable() {
						public void run() {
							String msg = "Processing data error: " + e.getMessage();
							Common.Utils.logException(msg, e);
							Common.ysiDialog.Alert(mActivity, msg, false);
						}
					});
				}
				finally {
					Global.ds.EndTransaction();
				}
			}
	}

	@Override
	public void onLookup(Intent intent) {
		// The lookup type is compared with the same localized strings used when each lookup was
		// launched. Only members are updated here; onResume and onCreateView copy them into the
		// widgets.
		String lookupType = intent.getExtras().getString("LookupType");
		String lookupResult = intent.getExtras().getString("LookupResult");
		Log.d("evremex.Android.Inspections.NewInspectionFragment", "onLookup: lookupType: " + lookupType + " lookupResult: " + lookupResult);		
		if (lookupType.equals(getString(R.string.property))) {
			mPropCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.building))) {
			mBuildingCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.unit))) {
			mUnitCode = lookupResult;
			mTenantNameAndStatus = ""; 
			try {
				// A chosen unit also sets the tenant text from the first tenant of any unit with
				// that code; an error leaves it blank.
				mTenantNameAndStatus = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM unit u inner join tenant t on t.hunit = u.hmy WHERE u.Code = ? LIMIT 1 ",
						new String[] {mUnitCode});
				Log.d("TNS: ", mTenantNameAndStatus);
			}
			catch (Exception e) {
			}
		} else if (lookupType.equals(getString(R.string.ddproperty))) {
			mPropCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.ddunit))) {
			mUnitCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.asset))) {
			mAssetCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.room))) {
			mRoomCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.lblResident)) || lookupType.equals(getString(R.string.lblLease))) {
			mTenantCode = lookupResult;
			mTenantNameAndStatus = ""; 
			try {
				if (mTenantCode.contains("^")) {
					// Multiple selected codes are joined with '^'; turn them into a quoted SQL list
					String sql = "'" + mTenantCode.replace("'", "''").replace("^", "','") + "'";
					// Example: "A^O'B" becomes "'A','O''B'". Each matching name is then added on
					// its own line.
					String[] names = Global.ds.getStringArray("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE TenantCode in (" + sql + ") ");
					for (String name : names) {
						mTenantNameAndStatus += name + System.getProperty("line.separator");
					}
				} else {
					mTenantNameAndStatus = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE TenantCode = ? ",
							new String[] {mTenantCode});
				}
				
			}
			catch (Exception ex) {
				System.err.println(ex.getMessage());
				ex.printStackTrace(System.err);
			}
		}
	}	
		
	@Override
	public void onDatePicked(int year, int month, int day) {
		// Only the date part of mCalendar changes, so the time picked earlier is kept.
		mCalendar.set(Calendar.YEAR, year);  
		mCalendar.set(Calendar.MONTH, month);  
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
		txtScheduledDate.setText(df.format(mCalendar.getTime()));
	}

	@Override
	public void onTimePicked(int hour, int minute) {
		// Only the hour and minute change. The time text uses the device time format, which is
		// also how validation later parses it.
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
		txtScheduledTime.setText(df.format(mCalendar.getTime()));
	}
	
	private boolean isPropertyCommercial(String propCode) {
		boolean isComercial = false;
		try {
			// A non-zero iTypeCommercial marks the property as commercial. A failed lookup counts
			// as not commercial.
			long CommercialId = Global.ds.getLong("select iTypeCommercial from " + DataStoreHelper.DatabaseTable.PROPERTY.getName() + " where Code = ? ",
				new String[] {propCode});
			if (CommercialId != 0) isComercial = true;
		}	
		catch (Exception ex) {
		}
		return isComercial;
	}
}
