package evremex.Android.Inspections;

import Components.LongInput;
import Components.OutOfRangeLongListener;
import DataClasses.Inspection;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Form for creating or editing an inspection. It acts as its own lookup, date and time listener,
 * and keeps field values in members across pause and resume.
 */
public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener
{
	private FragmentActivity mActivity = null;
	private lookup_PropertyFragment.LookupListener mLookupListener;
	private DatePickerFragment.OnDatePickedListener mOnDatePickedListener;
	private TimePickerFragment.OnTimePickedListener mOnTimePickedListener;

	private TextView txtRequestDate, txtTenant, txtScheduledDate, txtScheduledTime;
	private EditText txtProperty, txtBuilding, txtUnit, txtAsset, txtRoom, txtNotes, txtScheduleField0, txtScheduleField1,
	txtScheduleField2, txtScheduleField3, txtScheduleField4;
	private LongInput txtDuration;

	private Spinner ddTemplateList, ddInspType, ddUDF0, ddUDF1, ddUDF2, ddUDF3, ddUDF4;
	private Button btnCancel;

	private Inspection.PointerType mPointerType;
	private String mTenantCode = "";
	private Date mRequestDate;
	private GregorianCalendar mCalendar;
	private String[] mInspectionTypes;
	private String[] mUDF0, mUDF1, mUDF2, mUDF3, mUDF4;
	private String[] mTemplateArray;
	private long mInspectionID = 0;
	/**
	 * Baseline for deciding whether leaving the form should ask before discarding edits.
	 */
	private ContentValues mInspectionOriginalState = null;
	
	/* cached ids for entities */
	private HashMap<Long, Long> cachedRatingSystems; 
	private HashMap<Long, Long> cachedRespSystems;
	private HashMap<Long, Long> cachedObservationSystems;

    /**
     * Replaced on every resume and cancelled on every pause.
     */
    Timer timerDateChangeCheck = new Timer();

    /* Inspection fields */
    private String mPropCode = "",
    mBuildingCode = "",
    mUnitCode = "",
    mAssetCode = "",
    mRoomCode = "",
    mTenantNameAndStatus = "",
    mNotes = "",
    mTxtUDF0 = "",
    mTxtUDF1 = "",
    mTxtUDF2 = "",
    mTxtUDF3 = "",
    mTxtUDF4 = "";
    
    private int mUDF0Index = 0,
    mUDF1Index = 0,
    mUDF2Index = 0,
    mUDF3Index = 0,
    mUDF4Index = 0,
    mTemplateIndex = 0,
    mTypeIndex = 0;
    
    private long mDuration = 0; // 0 for a new inspection
    private boolean mIsXLargeScreen = false;
    
	private NewInspectionListener mNewInspectionListener;
	/**
	 * Notifies an extra-large-screen host that a new inspection was saved, passing the result as
	 * an Intent.
	 */
	public interface NewInspectionListener
	{
		public void onNewInspectionSaved(Intent intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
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
		
		// Only on extra-large screens must the host activity implement NewInspectionListener.
		// Elsewhere the listener stays null.
		if(mIsXLargeScreen)
			try
			{
				mNewInspectionListener = (NewInspectionListener) mActivity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(mActivity.toString() + " must implement FilterListener");
			}
		
		Bundle extras = getArguments();
		int int_PointerType = 0;
		
		if (extras != null) 
			int_PointerType = extras.getInt("PointerType");
		
		// With no arguments the pointer type is decoded from 0.
		mPointerType = Inspection.PointerType.int2Entity(int_PointerType);
		mCalendar = new GregorianCalendar();
		// The request date is fixed at the moment of creation. The same calendar also seeds the
		// scheduled date and time.
		mRequestDate = mCalendar.getTime();
		
		/* Populate the templates spinner with only the parents */
		try
		{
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
			// On any load failure the template list becomes empty rather than null, so later
			// adapter code can still run.
			mTemplateArray = new String[0];
		}
        
        /* Populating InspType combobox; 4.0 and later read the list from the database */
        if(Global.webVersion > 4.0 || Global.webVersion.equals(4.0f))
        {
    		String sysLookup = "";
    		try
    		{
    			sysLookup = Global.ds.getString("SELECT NamesList FROM " + DataStoreHelper.DatabaseTable.INSPECTION_TYPE.getName(false),
    	        		new String[0]);
    		}
    		catch (Exception ignored){}
    		
    		// If the query fails or returns nothing, the type list falls back to a single blank
    		// entry, so the spinner is never empty.
    		if (sysLookup.length() > 0)
    			mInspectionTypes = sysLookup.split("\\^");
    		else
    			mInspectionTypes = new String[] { "" };
        }
        else
		{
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

        // An empty or unreadable list still yields a one-item array, so the spinner always has a
        // position 0 to select.
        if (strUDF0.length() > 0)
        {
    		String[] tmpArray = strUDF0.split("\\^");
    		// Index 0 of each UDF list is a blank entry, so spinner position 0 means "nothing
    		// chosen" and the stored values start at 1. For example, "A^B" becomes {"", "A", "B"}.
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
		
		// A missing InspID reads as 0, and only a positive id loads an existing inspection;
		// otherwise the form starts new.
		mInspectionID = extras != null ? extras.getLong("InspID",0) : 0;
        
		if(mInspectionID > 0)
		{
			ReadInspection();
		}

        // This snapshot is taken after ReadInspection, so for an existing inspection goBack's
        // change check compares against the loaded values, not the blank defaults.
        saveOriginalNewInspectionState();
    }

    @Override
    public void onResume() 
    {
    	// Dates and times follow the device's locale settings, so the displayed text varies from
    	// device to device.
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
        // Duration input is limited to 0 through 1000000000.
        txtDuration.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 1000000000));
        txtDuration.setValue(mDuration);
        txtDuration.setZeroFlagOnFocus(true);

    	// A fresh Timer is built on every resume because onPause cancels the old one, and a
    	// cancelled java.util.Timer cannot schedule again. The check runs at once, then every 1000
    	// ms on the timer's own thread.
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
		// Stopping the timer here keeps the date check from running while the fragment is not in
		// the foreground.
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
		// Request codes pick the field to fill: 0 property, 7 building, 1 unit, 2 asset, 3 room, 4
		// tenant. A result code of 1 means the lookup returned a selection.
		if (requestCode == 0) /* Property */
			if (resultCode == 1)
			{
				txtProperty.setText(data.getExtras().getString("LookupResult"));
			}

		if (requestCode == 7) /* Building */
			if (resultCode == 1)
			{
				txtBuilding.setText(data.getExtras().getString("LookupResult"));
			}

		// Choosing a unit also fills the tenant text from the first tenant row linked to that
		// unit. On a query failure it is left blank.
		if (requestCode == 1) /* UnitSel */
			if (resultCode == 1)
			{
				txtUnit.setText(data.getExtras().getString("LookupResult"));
	        	String strTenant = "";
	        	
	        	try
	        	{
	        		// The concatenation appends " (Status)" and then removes the pair " ()" left
	        		// by an empty status, so a tenant with no status shows only the name.
	        		strTenant = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM unit u left outer join tenant t on t.hunit = u.hmy " 
	            			+ "WHERE u.Code = ? LIMIT 1", new String[] {data.getExtras().getString("LookupResult")});
	        	}
	        	catch(Exception ignored){}
	        	
	        	txtTenant.setText(strTenant);
			}

		if (requestCode == 2) /* Asset */
			if (resultCode == 1)
			{
				txtAsset.setText(data.getExtras().getString("LookupResult"));
			}

		if (requestCode == 3) /* Room */
			if (resultCode == 1)
			{
				txtRoom.setText(data.getExtras().getString("LookupResult"));
			}

		if (requestCode == 4) /* Tenant */
			if (resultCode == 1)
			{
				/* List of possible tenant codes returned in one "^" delimited string */
				mTenantCode = data.getExtras().getString("LookupResult");
				String strTenant = "";
				
				try
				{
					  // The lookup returns either one code or several joined by "^". Each code is
					  // looked up separately.
					  if (mTenantCode.contains("^")) /* There are multiple tenant codes returned */
			          {
						  String[] tmpTenantCodes = mTenantCode.split("\\^");
			              
				    	  for(String tCode : tmpTenantCodes)
				          { 
				        	  String code = tCode.trim();
				        	  // A quoted code has its outer single quotes removed and doubled
				        	  // quotes unescaped, so 'O''Neil' becomes O'Neil. The length check
				        	  // keeps a lone quote from being stripped to nothing.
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
				        	  // Names are joined with a trailing comma, e.g. "Ann,Bob,". Codes
				        	  // with no matching name are skipped.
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
				
				txtTenant.setText(strTenant);
			}
	}
    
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
                	// The ignore broadcast is sent before leaving, whether the user confirms
                	// discarding changes or nothing changed.
                	mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreNewInspection"));
                	// Large screens host this form in the back stack, so leaving pops it. Other
                	// screens host it in its own activity, which is finished with RESULT_OK.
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
    	    // Dismissing the dialog has the same effect as Cancel: the user stays on the form.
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

    /**
     * Records the form's starting values under fixed keys that goBack's change check relies on.
     * Renaming a key here without matching it there breaks that check.
     */
    private void saveOriginalNewInspectionState()
	{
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
        // The schedule is stored as locale-formatted date and time text, so any comparison must
        // use the same two formats to match.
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
		// Duration is stored as text. A new inspection records "0".
		mInspectionOriginalState.put("estimatedDuration", String.valueOf(mDuration));
	}
    
    
}
