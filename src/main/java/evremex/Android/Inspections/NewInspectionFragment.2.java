package evremex.Android.Inspections;

import Components.LongInput;
import Components.OutOfRangeLongListener;
import DataClasses.Inspection;
import DataClasses.InspectionTemplateDetail;
import DataClasses.Unit;
import DataClasses.UnitPHAInfo;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;

public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener
{
	private FragmentActivity mActivity = null;
	private Button btnSave, btnAssign, btnCancel, btnViewTemplate, btnSyncProperty;
	private long mInspectionID = 0L;
	private boolean mIsXLargeScreen = false; 

	private Spinner ddInspType, ddTemplateList;
	private Spinner ddUDF0, ddUDF1, ddUDF2, ddUDF3, ddUDF4;
	private TextView lblAssetLookup, lblBuildingLookup, lblPropertyLookup, lblRoomLookup, lblSubTitle, lblTenantLookup, lblUnitLookup;
	private TextView lblddUDF0, lblddUDF1, lblddUDF2, lblddUDF3, lblddUDF4;
	private EditText txtAsset, txtBuilding, txtNotes, txtProperty, txtRoom, txtUnit;
	private EditText txtScheduleField0, txtScheduleField1, txtScheduleField2, txtScheduleField3, txtScheduleField4;
	private LongInput txtDuration;
	private TextView txtRequestDate, txtScheduledDate, txtScheduledTime, txtTenant;

	private DatePickerFragment.OnDatePickedListener mOnDatePickedListener;
	private TimePickerFragment.OnTimePickedListener mOnTimePickedListener;
	private GregorianCalendar mCalendar;
	private String []mInspectionTypes, mTemplateArray ;
	private String []mUDF0, mUDF1, mUDF2, mUDF3, mUDF4 ;
    private lookup_PropertyFragment.LookupListener mLookupListener;

	/**
	 * The listener used to capture the events coming out of this fragment
	 */
    private NewInspectionListener mNewInspectionListener;

	private Date mRequestDate;
	private Inspection.PointerType mPointerType;
	private String mTenantTerm = "Resident";
	private String mPropCode 			= "";
	private String mBuildingCode 		= "";
	private String mUnitCode 			= "";
	private String mAssetCode 			= "";
	private String mRoomCode 			= "";
	private String mTenantNameAndStatus = "";
	private String mNotes 				= "";

	private String mTxtUDF0 			= "";
	private String mTxtUDF1 			= "";
	private String mTxtUDF2 			= "";
	private String mTxtUDF3 			= "";
	private String mTxtUDF4 			= "";
	private int mTemplateIndex 			= 0;
	private int mTypeIndex 				= 0;
	private int mUDF0Index 				= 0;
	private int mUDF1Index 				= 0;
	private int mUDF2Index 				= 0;
	private int mUDF3Index 				= 0;
	private int mUDF4Index 				= 0;
	private long mDuration 				= 0;
	   
	private Handler textHandler = new Handler();  
	/**
	 * The handler posts on the thread that created the fragment. The extra runOnUiThread also
	 * makes sure refreshTemplatesDropDown touches the spinner on the UI thread, and it requires
	 * mActivity to be set by the time the delay fires.
	 */
	private Runnable textRunnable = new Runnable() {     
    	public void run() {
    		mActivity.runOnUiThread(new Runnable() {
	    	    public void run() {
	    	    	refreshTemplatesDropDown();
	    	    }
    		});               	
        }
    };

	/**
	 * Handles when this fragment view is created
	 * @param savedInstanceState
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view 	= inflater.inflate(R.layout.newinspection_fragment, container, false);

		lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);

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
			// Labels and option lists of the five scheduling user-defined fields come from rows
			// with Id 1 to 5. A failed query leaves the rest of the fields at their layout text or
			// empty list.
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

		// An empty label from the database falls back to a numbered default text, and only field 0
		// gets this fallback.
		String defaultText = getString(R.string.user_defined_, 1);
    	if (lblddUDF0.getText().length() > 0)
    		defaultText = lblddUDF0.getText().toString();

    	lblddUDF0.setText(defaultText);

    	// A non-empty option list shows a drop-down for the field. Otherwise a free-text box is
    	// shown.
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
    	
    	if (mPointerType == Inspection.PointerType.DDPROPERTY || mPointerType == Inspection.PointerType.DDUNIT){
    		
    		// Due diligence alternate structure
    		lblPropertyLookup.setText(R.string.lookupDDProperty);
    		lblPropertyLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
                		txtProperty.requestFocus();
                	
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
                		
						// On extra-large screens the lookup opens in the right pane and replies
						// through mLookupListener. On other screens it is a separate activity that
						// replies through the activity result with request code 0.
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
                			mActivity.startActivityForResult(intent, 0);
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
                			mActivity.startActivityForResult(intent, 0);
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
	                // The property filter is added only when the code has non-space characters.
	                // The code travels separately as SQLArguments to fill the "?" placeholder
	                // instead of being pasted into the SQL.
	                intent.putExtra("LookupSQL", (txtProperty.getText().toString().replace(" ", "").length() > 0) ? 
	            			"SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State FROM Building b " +
		            		"WHERE ifnull(b.Code, '') <> '' " +
		            		"and bHasAccess = 1 " +
		            		"AND b.hProperty IN(select p.hMy from Property p where p.Code IN (?)) " 
	            			: 
	            			"SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State FROM Building b " +
		            		"WHERE ifnull(b.Code, '') <> '' " +
		            		"and bHasAccess = 1 " );
	                // SQLArguments is sent even when the query has no placeholder, in which case
	                // it is empty or unused.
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
						mActivity.startActivityForResult(intent, 7);
            	}
            	catch (Exception e) { 
    				final String sErrMsg = "Error loading lookup: " + e.getMessage();
		            Common.Utils.logException(sErrMsg, e);
		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                    Common.ysiDialog.Alert(mActivity, sErrMsg, true);
            	}
            }
		});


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
        					mActivity.startActivityForResult(intent, 1);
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
    						mActivity.startActivityForResult(intent, 1);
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
		            
				String sArgs = "";
				// Property and unit filters are added independently. When both are present the
				// arguments are joined with "^" in the same order as the placeholders, for example
				// "P100^U12".
				if (txtProperty.getText().toString().replace(" ", "").length() > 0){
					sSQL += "AND hProperty IN(select hMy from Property where Code IN (?)) ";
					sArgs += txtProperty.getText().toString().trim();
				}
					
				if (txtUnit.getText().toString().replace(" ", "").length() > 0){
					sSQL += "AND hUnit IN (select hMy from unit where Code IN (?)) ";

					if (sArgs.length() > 0){
						// The separator is added only between two values, so a unit-only filter
						// sends just "U12".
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
                	mActivity.startActivityForResult(intent, 2);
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
    					mActivity.startActivityForResult(intent, 3);
            	}
            	catch (Exception e) { 
    				final String sErrMsg = "Error loading lookup: " + e.getMessage();
		            Common.Utils.logException(sErrMsg, e);
		            Log.e("evremex.Android.Inspections.NewInspectionFragment", sErrMsg);
                    Common.ysiDialog.Alert(mActivity, sErrMsg, true);
            	}
            }
		});
			
		// Before web version 4.0 no tenant lookup listener is attached, so the label is only
		// static text.
		if (Global.webVersion < 4.0){
			// Turn off Tenant look-up, and just show label text set to "Resident" for older builds
			lblTenantLookup.setText(R.string.lblResident);
			lblTenantLookup.setTextColor(getResources().getColor(R.color.DefaultTextColor));
		}
		else{
			lblTenantLookup.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                	try {
                		if (mPointerType == Inspection.PointerType.PROPERTY)
                		{
                			if (txtProperty.getText().toString().replace(" ", "").length() == 0){
                        	    Common.ysiDialog.Alert(mActivity, mActivity.getApplicationContext().getString(R.string.please_enter_a_property_code), false);
                			}
                			else {
                				String sTenantsHMY = "";
								try {
									// If no property matches, getLong is expected to throw. The id
									// string then stays empty and the unfiltered lookup is shown
									// instead.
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
		   
        // mTemplateArray, mInspectionTypes and mUDF0 to mUDF4 must already be filled before the
        // view is created, because ArrayAdapter rejects a null array.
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
									// This broadcast is sent before leaving, so other listeners
									// ignore the pending new inspection.
									mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreNewInspection"));
									
									if (mIsXLargeScreen){
										mNewInspectionListener.onNewInspectionSaved(null);
										// On large screens the fragment removes itself from the
										// back stack right away after notifying the listener. On
										// phones the activity finishes with result code 1.
										mActivity.getSupportFragmentManager().popBackStackImmediate();
										
									}
									else{
										mActivity.setResult(1);
										mActivity.finish();
									}
								}
							});
							// The dialog cannot be dismissed, so leaving the screen always goes
							// through the OK handler.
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
    				if (!prepareContentValues4Saving(cv))
    					return;

	    			boolean isSuccess;
	    			try
	    			{
    					// Every write from here to EndTransaction is one unit.
    					// SetTransactionSuccessful is only reached when the insert, the contact
    					// links, the detail copy and the template cache all succeed, so any
    					// failure rolls back all of them, including the pending-row delete.
    					Global.ds.BeginTransaction();
						
						SimpleDateFormat sdf_US = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
					    SimpleDateFormat tf_US = new SimpleDateFormat("hh:mm aa", Locale.US);
						SimpleDateFormat sdf_UTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						SimpleDateFormat timeFormatter_UTC = new SimpleDateFormat("hh:mmaa", Locale.US);
						
						// Insert a new inspection
						ContentValues  newInspection = new ContentValues();
						newInspection.put("hMy", hInspection);
						newInspection.put("PropertyCode", txtProperty.getText().toString().trim());
						// The scheduled date comes back from prepareContentValues4Saving as
						// MM/dd/yyyy in US locale and is stored as yyyy-MM-dd; for example
						// 03/15/2024 becomes 2024-03-15. A value in any other shape makes parse
						// throw, which aborts the whole assign and ends the transaction without
						// marking it successful.
						newInspection.put("ScheduledDate", sdf_UTC.format(sdf_US.parse(cv.getAsString("ScheduledDate"))));
						// The time is reformatted from "hh:mm aa" to "hh:mmaa" with the space
						// removed, so 02:30 PM is stored as 02:30PM. The stored time stays on a
						// 12-hour clock with an AM/PM marker.
						newInspection.put("ScheduledTime", timeFormatter_UTC.format(tf_US.parse(cv.getAsString("ScheduledTime"))));
						newInspection.put("TemplateHmy", cv.getAsLong("hTemplate"));
						newInspection.put("RequestedDate", sdf_UTC.format(sdf_US.parse(cv.getAsString("RequestDate"))));

    					newInspection.put("PointerType", mPointerType.intValue());
    					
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
    	    			
						// This placeholder marks the inspection as having no due date.
						newInspection.put("DueDate", "0001-01-01"); // default due date

						long isPHA = 0; 
						
    					try {
    						isPHA = Global.ds.getLong("select isPHA from Property where Code = ?", new String [] { txtProperty.getText().toString().trim() });
    					} catch (Exception ex) {}
						
    					// For a unit inspection on a PHA property, populate the PHA attributes from the unit
    					if (mPointerType == Inspection.PointerType.UNIT && isPHA == 1)
    					{
							// The PointerId is read back as an Integer, so a unit id above the int
							// range would be truncated.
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
    					
	    				isSuccess = Global.ds.Insert(DatabaseTable.INSPECTION.getName(), newInspection) != -1;

	    				// Old contact links for this id are removed before new ones are inserted,
	    				// so reusing a negative id cannot leave stale contacts attached to the
	    				// inspection.
	    				Global.ds.Delete(DatabaseTable.INSPECTION_X_CONTACT.getName(), "hInspection=" + hInspection);
	    				if (cv.containsKey("sContactIds")) {
	    					// sContactIds is a caret-separated list, for example "12^45" gives two
	    					// link rows. The first failed insert stops the loop and clears
	    					// isSuccess, which later prevents the commit.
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
	    					// The root node of the chosen template is the TemplateDetail row with
	    					// hParent = 0 and the lowest hMy. The inspection details are copied
	    					// from that root downward.
	    					long hTemplateDetail = Global.ds.getLong("SELECT hMy FROM TemplateDetail WHERE hTemplate = ? AND hParent = 0 ORDER BY 1 LIMIT 1",
		    						new String[] { cv.getAsLong("hTemplate").toString() } );
		    				
		    				// The cast to int keeps only the low 32 bits of the id, so a template
		    				// detail id above Integer.MAX_VALUE would point at the wrong row.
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
	    // Assigning writes the inspection straight into the local tables, and the button is
	    // offered only for web version 6.0 and later.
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
	    		// The template root is looked up by its trimmed name, so two templates with the
	    		// same name open the one with the lower hMy. Any lookup failure is silently
	    		// ignored.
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
								mActivity.startActivityForResult(intentTreeControl, 5);
						}
		    		}
		    		catch (Exception e) { }
	    		}
	    	}
	    }); 

	    // Halve the horizontal padding of these buttons for these languages
	    String iso3Language = Locale.getDefault().getISO3Language();
	    // These languages are compared by ISO 639-2 three-letter codes, so "fra" matches any
	    // French locale.
	    if (iso3Language.equalsIgnoreCase("fra") || iso3Language.equalsIgnoreCase("spa")
	    		|| iso3Language.equalsIgnoreCase("por") || iso3Language.equalsIgnoreCase("nld")
	    		|| iso3Language.equalsIgnoreCase("deu")) {
	    	// Only the horizontal padding is halved, for example 16px left and right become 8px,
	    	// and top and bottom padding stay the same.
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
    		// For building inspections the initial lease or resident label is decided from the
    		// property; at this point txtProperty has not yet been filled from mPropCode.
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
	    
	    // Tenant label and template refresh listeners are tied to property and unit text only for
	    // pointer types other than property and due diligence ones.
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
						textHandler.postDelayed(textRunnable, 1000);
					}
				});
	    	}
	    		
    		txtUnit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
				
				@Override
				public void afterTextChanged(Editable arg0) {
					// On web version 4.0 and later, the tenant label switches between lease and
					// resident based on the unit's RentalType. When the unit code is blank or the
					// query fails, sUnitType stays null and is passed to Unit.isCommercial as
					// null.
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
	    
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
		txtRequestDate.setText( df.format(mRequestDate));
		// Stored field values are restored only after all text watchers are attached, so restoring
		// the codes also runs the tenant-label and template-refresh listeners.
		txtProperty.setText(mPropCode);
		txtBuilding.setText(mBuildingCode);
		txtUnit.setText(mUnitCode);
		txtAsset.setText(mAssetCode);
		txtRoom.setText(mRoomCode);
		txtTenant.setText(mTenantNameAndStatus);
		txtNotes.setText(mNotes);
		// Selections are applied after the adapters are set. Each saved index must lie within its
		// array, because Spinner rejects out-of-range positions.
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
		
		// Duration is limited to 0 through 1,000,000,000, and the zero flag appears to clear a 0
		// value when the field gains focus.
		txtDuration.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0L, 1000000000L));
		txtDuration.setValue(mDuration);
		txtDuration.setZeroFlagOnFocus(true);
		
		return view;
	}
}
