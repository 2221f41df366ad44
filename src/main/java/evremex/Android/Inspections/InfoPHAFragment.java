/*
 * Shows and edits the PHA details of one inspected unit. The read-only resident counts come from
 * TenantPHAInfo, and the unit fields (bedrooms, sleeping rooms, structure type, year built, baths,
 * accessibility flags) come from Inspection. onCreate reads the argument bundle, loads the records
 * into plain fields and snapshots them. onCreateView binds the widgets and fills them, and
 * Global.webVersion decides whether each value is a read-only label, an editable input or hidden.
 * onPause and onResume move values between widgets and fields. Save compares the widgets with the
 * snapshot, validates, writes through Inspection.Update and closes the screen the same way the
 * back path does.
 */
package evremex.Android.Inspections;

import Components.LongInput;
import Components.OutOfRangeLongListener;

import DataClasses.Inspection;
import DataClasses.TenantPHAInfo;
import DataClasses.Unit;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

/**
 * Expects arguments hInspection (int), hUnit (long), hTenant (int) and UnitCode. onCreate must
 * have filled the m* fields before onCreateView copies them into widgets.
 */
public class InfoPHAFragment extends Fragment {

    public static final String FRAGMENT_NAME = "info_pha_fragment";

    private FragmentActivity mActivity = null;
    private static final String TAG = "evremex.Android.Inspections.InfoPHA";
    private Inspection mInspection = null;
    private TenantPHAInfo mTenantPHAInfo = null;
    /**
     * Given to the sleeping-rooms input through setExceptionValue.
     */
    private static final int NO_RESULT = -1;
    /**
     * Both flags start true, so both sections begin expanded; each tap on a header row flips one
     * of them.
     */
    private boolean isShowingTenantFields = true;
    private boolean isShowingUnitFields = true;
    /**
     * Set by saveOriginalInspectionState at the end of onCreate and read by isInspectionChanged to
     * detect edits.
     */
    private ContentValues mInspectionOriginalState = null;

    /*************************************************************************
     *
     * Private Class Members: Controls
     *
     ************************************************************************/
    private Button btnPrevious, btnSave;
    private TextView lblSubTitle, lblResident, lblResidentChildrenUnder6, lblResidentVoucherRooms, 
    				lblUnitNumBedrooms, lblUnitBaths, lblSleepingRooms, lblUnitStructureType, lblUnitYearBuilt, lblUnitHearing, lblUnitMobility, lblUnitSight, lblResidentChildrenUnder6Value, lblResidentVoucherRoomsValue, lblUnitNumBedroomsValue, lblUnitStructureTypeValue, lblUnitYearBuiltValue, lblUnitBathsValue; 
    private LongInput txtUnitNumBedroomsValue, txtUnitBathsValue, txtSleepingRoomsValue, txtUnitYearBuiltValue;
    private CheckBox chkUnitHearing, chkUnitMobility, chkUnitSight;
    private TableRow rowTenant, rowUnit;
    /**
     * Being static, this holds the spinner of whichever instance of the fragment ran onCreateView
     * most recently.
     */
    public static Spinner ddUnitStructureType;
    
    /**
     * Working copies of the unit values. They are loaded in onCreate, pushed into widgets in
     * onCreateView and onResume, and read back from widgets in onPause.
     */
    private String mUnitCode = "";
    /**
     * Parallel arrays: the names are shown in the spinner and the values are stored on the
     * inspection at the same position. Index 0 is a blank entry in both.
     */
    private String[] mUnitStructureTypeNames, mUnitStructureTypeValues;
    private long mSleepingRooms = 0, mUnitNumberOfBedrooms = 0, mUnitBaths = 0, mUnitYearBuilt = 0;
    private int mUnitStructureTypeIndex = 0;
    private boolean mIsUnitCommercial = false, mUnitVisualAccess = false, mUnitMobilityAccess = false, mUnitHearingAccess = false;
    private boolean mIsXLargeScreen = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the host container attaches the returned view itself.
        View view = inflater.inflate(R.layout.info_pha_fragment, container, false);
        lblSubTitle = (TextView) view.findViewById(R.id.lblSubTitle);
        // mUnitCode is already set, because onCreate runs before onCreateView.
        lblSubTitle.setText(getString(R.string.pha_info_unit_, mUnitCode));
        lblResident = (TextView) view.findViewById(R.id.lblResident);
        lblResidentChildrenUnder6 = (TextView) view.findViewById(R.id.lblResidentChildrenUnder6);
        lblResidentVoucherRooms = (TextView) view.findViewById(R.id.lblResidentVoucherRooms);
        lblUnitNumBedrooms = (TextView) view.findViewById(R.id.lblUnitNumBedrooms);
        lblUnitBaths = (TextView) view.findViewById(R.id.lblUnitBaths);
        lblSleepingRooms = (TextView) view.findViewById(R.id.lblSleepingRooms);
        lblUnitStructureType = (TextView) view.findViewById(R.id.lblUnitStructureType);
        lblUnitYearBuilt = (TextView) view.findViewById(R.id.lblUnitYearBuilt);
        lblUnitHearing = (TextView) view.findViewById(R.id.lblUnitHearing);
        lblUnitMobility = (TextView) view.findViewById(R.id.lblUnitMobility);
        lblUnitSight = (TextView) view.findViewById(R.id.lblUnitSight);
        lblResidentChildrenUnder6Value = (TextView) view.findViewById(R.id.lblResidentChildrenUnder6Value);
        lblResidentVoucherRoomsValue = (TextView) view.findViewById(R.id.lblResidentVoucherRoomsValue);
        txtUnitNumBedroomsValue = (LongInput) view.findViewById(R.id.txtUnitNumBedroomsValue);
        lblUnitNumBedroomsValue = (TextView) view.findViewById(R.id.lblUnitNumBedroomsValue);
        txtUnitBathsValue = (LongInput) view.findViewById(R.id.txtUnitBathsValue);
        lblUnitBathsValue = (TextView) view.findViewById(R.id.lblUnitBathsValue);
        txtSleepingRoomsValue = (LongInput) view.findViewById(R.id.txtSleepingRoomsValue);
        ddUnitStructureType = (Spinner) view.findViewById(R.id.spinnerUnitStructureType);
        lblUnitStructureTypeValue = (TextView) view.findViewById(R.id.lblUnitStructureTypeValue);
        txtUnitYearBuiltValue = (LongInput) view.findViewById(R.id.txtUnitYearBuiltValue);
        lblUnitYearBuiltValue = (TextView) view.findViewById(R.id.lblUnitYearBuiltValue);
        chkUnitHearing = (CheckBox) view.findViewById(R.id.chkUnitHearing);
        chkUnitMobility = (CheckBox) view.findViewById(R.id.chkUnitMobility);
        chkUnitSight = (CheckBox) view.findViewById(R.id.chkUnitSight);
        rowTenant = (TableRow) view.findViewById(R.id.rowResident);
        rowTenant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapses or expands the resident rows; the header row itself stays visible so
				// it can be tapped again.
				isShowingTenantFields = !isShowingTenantFields;				
				setResidentFieldsVisibility(isShowingTenantFields ? View.VISIBLE : View.GONE);
			}
		});
        rowUnit = (TableRow) view.findViewById(R.id.rowUnit);
        rowUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingUnitFields = !isShowingUnitFields;
				setUnitFieldsVisibility(isShowingUnitFields ? View.VISIBLE : View.GONE);
			}
		});
        
        /** initialize the view fields with empty values */
        lblResidentChildrenUnder6Value.setText("");
        lblResidentVoucherRoomsValue.setText("");
        txtUnitNumBedroomsValue.setText("");
        lblUnitNumBedroomsValue.setText("");
        txtUnitBathsValue.setText("");
        lblUnitBathsValue.setText("");
        txtSleepingRoomsValue.setText("");
        lblUnitStructureTypeValue.setText("");
        txtUnitYearBuiltValue.setText("");
        lblUnitYearBuiltValue.setText("");
        // setSelected changes the view's selected state, not its checked state; the checked state
        // is set from the inspection further down.
        chkUnitHearing.setSelected(false);
        chkUnitMobility.setSelected(false);
        chkUnitSight.setSelected(false);
        
        /** setup the fields based on the fetched data */
        if (mIsUnitCommercial) { lblResident.setText(R.string.lblLease); }        
        // Null when hTenant was 0 or loading the tenant record threw in onCreate, so the resident
        // values stay blank.
        if (mTenantPHAInfo != null) {
        	lblResidentChildrenUnder6Value.setText(String.format("%d", mTenantPHAInfo.getChildrenUnder6()));
        	lblResidentVoucherRoomsValue.setText(String.format("%d", mTenantPHAInfo.getVoucherBedrooms()));
        }
        // mInspection is null only when onCreate stopped before creating it, for example on a zero
        // hInspection.
        if (mInspection != null) {
        	// Below web version 4.0 bedrooms is a read-only label. From 4.0 it is a LongInput
        	// limited to 0..1000000 and shows the value loaded in onCreate.
        	if (Global.webVersion < 4.0) {
        		txtUnitNumBedroomsValue.setVisibility(View.GONE);
        		lblUnitNumBedroomsValue.setText(String.format("%d", mInspection.getBedrooms()));
        	} else {
        		lblUnitNumBedroomsValue.setVisibility(View.GONE);
        		txtUnitNumBedroomsValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0L, 1000000L));
                txtUnitNumBedroomsValue.setZeroFlagOnFocus(true);
                txtUnitNumBedroomsValue.setValue(mUnitNumberOfBedrooms);
                // The numeric input type is skipped for an Arabic default locale, so there the
                // input keeps its own default type.
                if(!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
                	txtUnitNumBedroomsValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
        	}
        	// Sleeping rooms exists only from web version 4.1. Below that, both its label and its
        	// input are hidden.
        	if (Global.webVersion < 4.1f) {
        		lblSleepingRooms.setVisibility(View.GONE);
        		txtSleepingRoomsValue.setVisibility(View.GONE);
        	} else {
        		txtSleepingRoomsValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 1000000));
                txtSleepingRoomsValue.setZeroFlagOnFocus(true);
                txtSleepingRoomsValue.setExceptionValue(NO_RESULT);
                txtSleepingRoomsValue.setValue(mSleepingRooms);
                if(!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
                	txtSleepingRoomsValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
        	}
        	// The > test plus equals(4.0f) together amount to webVersion >= 4.0 for the boxed
        	// float.
        	if (Global.webVersion > 4.0 || Global.webVersion.equals(4.0f)) {
        		ArrayAdapter<CharSequence> ddUnitStructureTypeAdapter = new ArrayAdapter<CharSequence>(mActivity, R.layout.spinner_item, mUnitStructureTypeNames);
        	    ddUnitStructureTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        	    ddUnitStructureType.setAdapter(ddUnitStructureTypeAdapter);
        	    // The names array always has the blank entry at index 0. A count of 1 with a blank
        	    // selection means no structure types were loaded, so the spinner is locked on the
        	    // blank entry.
        	    if (ddUnitStructureType.getCount() == 0 || (ddUnitStructureType.getCount() == 1 && ddUnitStructureType.getSelectedItem().equals(""))) {
	    			// Disable the drop down so the user cannot select from it.
	    			ddUnitStructureType.setEnabled(false); ddUnitStructureType.setClickable(false); ddUnitStructureType.setFocusable(false);
	    			ddUnitStructureType.setSelection(0);
	    		} else {
	    			// Guards against an index past the list. For example, index 5 with only 3
	    			// names falls back to 0.
	    			ddUnitStructureType.setSelection(mUnitStructureTypeIndex >= mUnitStructureTypeNames.length ? 0 : mUnitStructureTypeIndex);
	    		}
        	    lblUnitStructureTypeValue.setVisibility(View.GONE);
        	} else {
        		ddUnitStructureType.setVisibility(View.GONE);
        		// Below 4.0 the stored structure type text is shown as-is, not mapped through the
        		// names list.
        		lblUnitStructureTypeValue.setText(mInspection.getStructureType());
        	}
        	if (Global.webVersion < 4.0) {
        		txtUnitYearBuiltValue.setVisibility(View.GONE);
        		try {
        			// Pads numeric years to four digits, so "987" shows as "0987". A non-numeric
        			// stored year throws here and is shown unchanged by the catch.
        			lblUnitYearBuiltValue.setText(String.format("%04d", Long.valueOf(mInspection.getYearBuilt())));
        		} catch (NumberFormatException e) {
        			lblUnitYearBuiltValue.setText(mInspection.getYearBuilt());
        		}
        	} else {
        		lblUnitYearBuiltValue.setVisibility(View.GONE);
        		// Years are limited to 0..9999. Four minimum digits and no grouping make 1985 show
        		// as "1985" rather than "1,985", and 987 as "0987".
        		txtUnitYearBuiltValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0L, 9999L));
                txtUnitYearBuiltValue.setZeroFlagOnFocus(true);
                txtUnitYearBuiltValue.setMinimumIntegerDigits(4);
                txtUnitYearBuiltValue.useGrouping(false);
                txtUnitYearBuiltValue.setValue(mUnitYearBuilt);
                if(!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
                	txtUnitYearBuiltValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
        	}
        	// A non-zero stored flag means checked.
        	chkUnitHearing.setChecked(mInspection.getHearingAccess() != 0);
        	chkUnitMobility.setChecked(mInspection.getMobilityAccess() != 0);
        	chkUnitSight.setChecked(mInspection.getVisualAccess() != 0);
        	// onResume runs after onCreateView and re-applies the checkboxes from these fields, so
        	// the fields must carry the inspection's flags too.
        	mUnitHearingAccess = mInspection.getHearingAccess() != 0;
        	mUnitVisualAccess = mInspection.getVisualAccess() != 0;
        	mUnitMobilityAccess = mInspection.getMobilityAccess() != 0;
        	// Baths exists only from web version 6.3. Below that, its input and both labels are
        	// hidden.
        	if(Global.webVersion < 6.3f){
        		txtUnitBathsValue.setVisibility(View.GONE);
        		lblUnitBaths.setVisibility(View.GONE);
        		lblUnitBathsValue.setVisibility(View.GONE);
        	} else {
        		lblUnitBathsValue.setVisibility(View.GONE);
        		txtUnitBathsValue.setOutOfRangeListener(new OutOfRangeLongListener(mActivity, 0, 1000000));
                txtUnitBathsValue.setZeroFlagOnFocus(true);
                txtUnitBathsValue.setValue(mUnitBaths);
                if(!Locale.getDefault().getISO3Language().equalsIgnoreCase("ara")) {
                txtUnitBathsValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
        	}
        } else {
        	// With no inspection the whole unit section is hidden, including its header row, so it
        	// cannot be tapped back open.
        	setUnitFieldsVisibility(View.GONE);
        	if (Global.webVersion < 4.0) {
        		txtUnitNumBedroomsValue.setVisibility(View.GONE);
        		ddUnitStructureType.setVisibility(View.GONE);
        		txtUnitYearBuiltValue.setVisibility(View.GONE);
        	} else {
        		lblUnitNumBedroomsValue.setVisibility(View.GONE);
        		lblUnitStructureTypeValue.setVisibility(View.GONE);
        		lblUnitYearBuiltValue.setVisibility(View.GONE);
        	}
        	txtUnitBathsValue.setVisibility(View.GONE);
        	txtSleepingRoomsValue.setVisibility(View.GONE);
        	rowUnit.setVisibility(View.GONE);
        }
        
        /** assign click listeners to buttons */
        btnPrevious = (Button) view.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
            	goBack();
            }
        });
        
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {        
            public void onClick(View v) {
            	// The try covers validation, saving and closing, so any exception from saveData
            	// ends in the alert below and the screen stays open.
            	try
            	{
            		// Check whether data is changed or not. if something is changed, save it to database
            		boolean error = true;
            		if(CheckValuesChanged())
            		{
                		if(txtUnitNumBedroomsValue.isValueOutOfRange()){
                			// The alert reuses the range message with the same bounds the input's
                			// listener was given.
                			Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 1000000), false);
                			error = false;
                		}
                		if (error && txtSleepingRoomsValue.isValueOutOfRange()){
                			Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 1000000), false);
                			error = false;
                		}
                		if (error && txtUnitYearBuiltValue.isValueOutOfRange()){
                			Common.ysiDialog.Alert(mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, 0, 9999), false);
                			error = false;
                		}
                		
                		if(error) saveData();
            		}
            		// Return Ok so that parent / host can take respective action.
            		if(error) {
            			if (mIsXLargeScreen) {
                			mActivity.getSupportFragmentManager().popBackStackImmediate();
                		} else {
                		    mActivity.setResult(Activity.RESULT_OK);
                		    mActivity.finish();
                		}
            		}
            		
            	}
            	catch (Exception e) {
            		String info = "Unable to save your changes: " + e.getMessage();
                    Common.Utils.logException(info, e);
                    Common.ysiDialog.Alert(mActivity, info, false);
            	}
            }
        });
        // Without an inspection, or below 4.0, every unit value is read-only, so there is nothing
        // to save.
        if (mInspection == null || Global.webVersion < 4.0) btnSave.setVisibility(View.GONE);
        
        // If inspection is finalized i.e. 'View Only', make the input fields view only.
        if(Global.viewFinalizedInspection)
        {
        	// A finalized inspection is shown read-only, so every editable unit widget is locked.
        	Common.Utils.makeViewOnly(txtUnitNumBedroomsValue);
        	Common.Utils.makeViewOnly(txtSleepingRoomsValue);
        	Common.Utils.makeViewOnly(ddUnitStructureType);
        	Common.Utils.makeViewOnly(txtUnitYearBuiltValue);
        	Common.Utils.makeViewOnly(txtUnitBathsValue);
        	Common.Utils.makeViewOnly(chkUnitHearing);
        	Common.Utils.makeViewOnly(chkUnitMobility);
        	Common.Utils.makeViewOnly(chkUnitSight);
            
        	btnSave.setVisibility(View.GONE); // Make the save button invisible
        }
        
        /** grey and white alternating row highlighting */
        TableLayout tblInspection = (TableLayout) view.findViewById(R.id.tblInspection);
        // Header rows get the header background and reset the counter. Other rows alternate
        // backgrounds by the counter, and the counter advances only when a row's first cell is
        // visible. Trace: a header leaves the counter at 1, so the next visible row gets
        // popupDefaultBackgroundColor and the one after it gets border_tablerow.
        int count = tblInspection.getChildCount();
        int greyWhite = 0;
        for (int i = 0; i < count; i++) {
            // Every child of the table is cast to TableRow.
            TableRow row = (TableRow) tblInspection.getChildAt(i);
            if (row == rowTenant || row == rowUnit) {
            	row.setBackgroundResource(R.drawable.header_background);
            	greyWhite = 0;
            } else {
            	if (greyWhite % 2 == 0) {
                    row.setBackgroundResource(R.drawable.border_tablerow);
                } else {
                    row.setBackgroundResource(R.color.popupDefaultBackgroundColor);
                }
            }
            View title = row.getChildAt(0);
            if (title.getVisibility() == View.VISIBLE) { greyWhite++; }
        }
               
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Any failure here is logged and alerted. The fields keep whatever they had reached,
    	// possibly their defaults.
    	try{
    		Log.d(TAG, "Activity State: onCreate()" );
    		super.onCreate(savedInstanceState);
    		mActivity = getActivity();
    		mIsXLargeScreen = Common.isXLargeScreen(mActivity);

    		Bundle args = getArguments();
            // A missing bundle is reported with the unit message, even though no unit was read
            // yet.
            if (args == null) throw new Exception("Invalid Unit ID");
            
            int hInspection = args.getInt("hInspection", 0);
            // hUnit arrives as a long and is turned into an int through its decimal text. A value
            // outside the int range throws NumberFormatException, which the outer catch reports.
            int hUnit = Integer.parseInt(String.valueOf(args.getLong("hUnit", 0)));
            int hTenant = args.getInt("hTenant", 0);
            mUnitCode = args.getString("UnitCode");
            // The inspection id is checked before the unit id. hUnit < 1 rejects negative ids as
            // well as 0.
            if (hInspection == 0) throw new Exception("Invalid Inspection ID");
            mInspection = new Inspection(hInspection);
            if (hUnit < 1) throw new Exception("Invalid Unit ID");
            Unit tempUnit = new Unit(hUnit);
            if (tempUnit.isCommercial()) mIsUnitCommercial = true;
            if (hTenant > 0) {
            	// A failed tenant load is swallowed and leaves mTenantPHAInfo null, so the screen
            	// opens without resident values.
            	try { mTenantPHAInfo = new TenantPHAInfo(hTenant); } catch (Exception e1) {}
            }
            mUnitNumberOfBedrooms = mInspection.getBedrooms();
            // A null year would throw inside the != "" test's neighbours only if isEmpty ran
            // first. Here the null check comes before isEmpty, so a null year leaves
            // mUnitYearBuilt at 0. A non-numeric year also leaves mUnitYearBuilt at 0.
            if(mInspection.getYearBuilt() != "" && mInspection.getYearBuilt() != null && !mInspection.getYearBuilt().isEmpty())
            {
            	try { mUnitYearBuilt = Long.valueOf(mInspection.getYearBuilt()); } catch (NumberFormatException e) {}
            }
            mUnitBaths = mInspection.getBaths();
            mSleepingRooms = mInspection.getNumberOfSleepingRooms();
            
            // Structure-type lists are only loaded for web version 4.0 and up, matching the only
            // case in which onCreateView builds the spinner.
            if(mInspection != null && (Global.webVersion > 4.0 ||  Global.webVersion.equals(4.0f))){
        		String structureTypeNames = "";
        		// NamesList holds '^'-separated names. A failed query leaves an empty string,
        		// which produces a list with just the blank entry.
        		try {structureTypeNames = Global.ds.getString("SELECT NamesList FROM " + DataStoreHelper.DatabaseTable.STRUCTURE_TYPE.getName(false), new String[0]);} catch (Exception e) {}
        		String[] tempStructures = {};
        		if (structureTypeNames.length() > 0) tempStructures = structureTypeNames.split("\\^");
        	    this.mUnitStructureTypeNames = new String[tempStructures.length + 1];
        	    // For example, "A^B" becomes names ["", "A", "B"].
        	    System.arraycopy(tempStructures, 0, this.mUnitStructureTypeNames, 1, tempStructures.length); // leave space for no value on index 0.
        	    mUnitStructureTypeNames[0]="";
        	    
        		String structureTypeValues = "";
        		// ValuesList is split the same way, so each value lines up with its name by
        		// position.
        		try {structureTypeValues = Global.ds.getString("SELECT ValuesList FROM " + DataStoreHelper.DatabaseTable.STRUCTURE_TYPE.getName(false), new String[0]);} catch (Exception e) {}
        		String[] tempStruValues = {};
        		if (structureTypeValues.length() > 0) tempStruValues = structureTypeValues.split("\\^");
        	    this.mUnitStructureTypeValues = new String[tempStruValues.length + 1];
        	    System.arraycopy(tempStruValues, 0, this.mUnitStructureTypeValues, 1, tempStruValues.length); // leave space for no value on index 0.
        	    mUnitStructureTypeValues[0]="";
        	    
        	    this.mUnitStructureTypeIndex = 0;
            	// Finds the stored code among the values by exact match. For example, values ["",
            	// "SF", "MF"] and stored "MF" give index 2. A blank or null type keeps index 0.
            	if (mInspection.getStructureType() != null && !mInspection.getStructureType().trim().equals("")) {
                	while ((this.mUnitStructureTypeIndex < this.mUnitStructureTypeValues.length) && !this.mUnitStructureTypeValues[this.mUnitStructureTypeIndex].equals(mInspection.getStructureType())) {
                		this.mUnitStructureTypeIndex++;
                	}
                }
            	// An unmatched code runs the loop to the array length and falls back to the blank
            	// entry here.
            	if (this.mUnitStructureTypeIndex >= this.mUnitStructureTypeValues.length) this.mUnitStructureTypeIndex = 0;
            }
            
            // Must run after the fields above are loaded, since it copies them.
            saveOriginalInspectionState(); // taking backup of the inspection data to diff with save data.
    	}catch (Exception err) {
    		err.printStackTrace(); 
        	String errMsg = "Error creating PHA Info Unit screen: " + err.getMessage();
            Common.Utils.logException(errMsg, err);
            Log.e(TAG, errMsg);
            Common.ysiDialog.Alert(mActivity, errMsg, true);
    	}
    }
    
    @Override
    public void onResume() {
    	try
    	{
    		Log.d(TAG, "state: onResume()" );
    		// Restores the widgets from the fields. On first show this repeats what onCreateView
    		// set; after a pause it brings back the values captured in onPause.
    		txtSleepingRoomsValue.setValue(mSleepingRooms);
    		txtUnitNumBedroomsValue.setValue(mUnitNumberOfBedrooms);
    		ddUnitStructureType.setSelection(mUnitStructureTypeIndex);
    		txtUnitYearBuiltValue.setValue(mUnitYearBuilt);
    		chkUnitSight.setChecked(mUnitVisualAccess);
			chkUnitHearing.setChecked(mUnitHearingAccess);
			chkUnitMobility.setChecked(mUnitMobilityAccess);
    		super.onResume();
    	} catch (Exception err) {
    		String errMsg = "Error resuming the PHA Info Unit screen: " + err.getMessage();
            Common.Utils.logException(errMsg, err);
            Log.e(TAG, errMsg);
            Common.ysiDialog.Alert(mActivity, errMsg, true);
    	}
    }
    
    @Override
    public void onPause() {
    	try
    	{
    		Log.d(TAG, "state: onPause()" );
    		// Captures the widget values so onResume can restore them.
    		mSleepingRooms = txtSleepingRoomsValue.getValue();
    		mUnitNumberOfBedrooms = txtUnitNumBedroomsValue.getValue();
    		mUnitStructureTypeIndex = ddUnitStructureType.getSelectedItemPosition();
    		mUnitYearBuilt = txtUnitYearBuiltValue.getValue();
    		mUnitVisualAccess = chkUnitSight.isChecked();
    		mUnitMobilityAccess = chkUnitMobility.isChecked();
    		mUnitHearingAccess = chkUnitHearing.isChecked();
    		super.onPause();
    	} catch (Exception err) {
    		String errMsg = "Error pausing the PHA Info Unit screen: " + err.getMessage();
            Common.Utils.logException(errMsg, err);
            Log.e(TAG, errMsg);
            Common.ysiDialog.Alert(mActivity, errMsg, true);
    	}
    }
    
    /**
     * Not a Fragment callback; it runs only when something calls it, and it takes the same path as
     * the Previous button.
     */
    public void onBackPressed() {
		goBack();
	}
    
    /**
     * Used by the resident header row to collapse or expand its value rows.
     */
    private void setResidentFieldsVisibility(int visibility) {
    	lblResidentChildrenUnder6.setVisibility(visibility);
		lblResidentVoucherRooms.setVisibility(visibility);
		lblResidentChildrenUnder6Value.setVisibility(visibility);
		lblResidentVoucherRoomsValue.setVisibility(visibility);
    }
    
    /**
     * The labels are toggled unconditionally. The value widgets are chosen by web version:
     * read-only labels below 4.0 and inputs from 4.0, plus the sleeping-rooms input from 4.1.
     */
    private void setUnitFieldsVisibility(int visibility) {
		lblUnitNumBedrooms.setVisibility(visibility);
		lblUnitBaths.setVisibility(visibility);
		lblSleepingRooms.setVisibility(visibility);
		lblUnitStructureType.setVisibility(visibility);
		lblUnitYearBuilt.setVisibility(visibility);
		lblUnitHearing.setVisibility(visibility);
		lblUnitMobility.setVisibility(visibility);
		lblUnitSight.setVisibility(visibility);
		if (Global.webVersion < 4.0) {
			lblUnitNumBedroomsValue.setVisibility(visibility);
			lblUnitStructureTypeValue.setVisibility(visibility);
			lblUnitYearBuiltValue.setVisibility(visibility);
		} else {
			txtUnitNumBedroomsValue.setVisibility(visibility);
			ddUnitStructureType.setVisibility(visibility);
			txtUnitYearBuiltValue.setVisibility(visibility);
			txtUnitBathsValue.setVisibility(visibility);
		}				
		if (Global.webVersion > 4.1 || Global.webVersion.equals(4.1f)) {
			txtSleepingRoomsValue.setVisibility(visibility);
		}
		if (Global.webVersion > 6.3 || Global.webVersion.equals(6.3f)) {
			txtUnitBathsValue.setVisibility(visibility);
		}
		chkUnitHearing.setVisibility(visibility);
		chkUnitMobility.setVisibility(visibility);
		chkUnitSight.setVisibility(visibility);
    }
    
    private void saveOriginalInspectionState(){
    	
    	// Numbers are stored as strings so isInspectionChanged can compare string forms. The
    	// structure type is stored as a spinner index and the flags as 1 or 0.
    	mInspectionOriginalState = new ContentValues();
    	mInspectionOriginalState.put("UnitNumberOfBedrooms", String.valueOf(mUnitNumberOfBedrooms));
    	mInspectionOriginalState.put("SleepingRooms", String.valueOf(mSleepingRooms));
    	mInspectionOriginalState.put("UnitStructureType", mUnitStructureTypeIndex);
    	mInspectionOriginalState.put("UnitYearBuilt", String.valueOf(mUnitYearBuilt));
    	mInspectionOriginalState.put("UnitBaths", String.valueOf(mUnitBaths));
    	mInspectionOriginalState.put("MobilityAccess", mUnitMobilityAccess ? 1 : 0);
    	mInspectionOriginalState.put("VisualAccess", mUnitVisualAccess ? 1 : 0);
    	mInspectionOriginalState.put("HearingAccess", mUnitHearingAccess ? 1 : 0);
    }
    
    /**
     * Public entry point to the change check, used by goBack and the save handler.
     */
    public boolean CheckValuesChanged() {return isInspectionChanged(); }
    
    /**
     * Returns true as soon as any widget differs from the snapshot. For example, a snapshot
     * "UnitNumberOfBedrooms" of "3" against an input value of 4 gives "3" vs "4" and counts as
     * changed.
     */
    private boolean isInspectionChanged(){
    	// check the inspection data for changes. If data is modified return true;
    	return !(mInspectionOriginalState.getAsString("SleepingRooms").equals(String.valueOf(txtSleepingRoomsValue.getValue())) &&
    		  mInspectionOriginalState.getAsString("UnitNumberOfBedrooms").equals(String.valueOf(txtUnitNumBedroomsValue.getValue())) &&
    		  mInspectionOriginalState.getAsInteger("UnitStructureType") == ddUnitStructureType.getSelectedItemPosition() &&
    		  mInspectionOriginalState.getAsString("UnitYearBuilt").equals(String.valueOf((txtUnitYearBuiltValue.getValue()))) &&
    		  mInspectionOriginalState.getAsString("UnitBaths").equals(String.valueOf(txtUnitBathsValue.getValue())) &&
    		  mInspectionOriginalState.getAsInteger("MobilityAccess").equals(chkUnitMobility.isChecked() == true ? 1 : 0) &&
    		  mInspectionOriginalState.getAsInteger("VisualAccess").equals(chkUnitSight.isChecked() == true ? 1 : 0) &&
    		  mInspectionOriginalState.getAsInteger("HearingAccess").equals(chkUnitHearing.isChecked() == true ? 1 : 0));
    }
    
    private void saveData() throws Exception
    {
    	// From 4.1, a changed screen writes sleeping rooms, baths (from 6.3 only) and the
    	// completed flag, then calls Update. The snapshot is not refreshed, so the second check
    	// below still sees the change and both blocks run.
    	if ((Global.webVersion > 4.1 || Global.webVersion.equals(4.1f)) && isInspectionChanged()) {
    		mInspection.setNumberOfSleepingRooms((int)txtSleepingRoomsValue.getValue());
    		if(Global.webVersion > 6.3 || Global.webVersion.equals(6.3f)) mInspection.setBaths((int)txtUnitBathsValue.getValue());
    		mInspection.setCompleted(1);
    		mInspection.Update();
    	}
    	if(isInspectionChanged())
    	{
    		// The long inputs are narrowed to int; their range listeners allow at most 1000000.
    		mInspection.setBedrooms((int) txtUnitNumBedroomsValue.getValue());
	    	int selectedIndex = ddUnitStructureType.getSelectedItemPosition();
	    	// Converts the spinner position back to the stored code. For example, position 2 gives
	    	// values[2], and position 0 gives the blank code.
	    	mInspection.setStructureType(mUnitStructureTypeValues[selectedIndex >= mUnitStructureTypeValues.length ? 0 : selectedIndex]);
	    	// The year is stored without padding, so 987 is saved as "987".
	    	mInspection.setYearBuilt(String.valueOf(txtUnitYearBuiltValue.getValue()));
	    	// Each checkbox is stored as 1 when checked and 0 otherwise, the same encoding read in
	    	// onCreateView.
	    	if (chkUnitMobility.isChecked()) { mInspection.setMobilityAccess(1);
					} else { mInspection.setMobilityAccess(0); }
			if (chkUnitHearing.isChecked()) { mInspection.setHearingAccess(1);
					} else { mInspection.setHearingAccess(0); }
			if (chkUnitSight.isChecked()) { mInspection.setVisualAccess(1);
					} else { mInspection.setVisualAccess(0); }
			mInspection.Update();
    	}
    }
    
    private void goBack() {
		// With unsaved edits, a confirmation dialog is shown and the screen is not closed here.
		// Otherwise it closes the same way as a successful save.
		if (CheckValuesChanged()) Common.ysiDialog.OK_Cancel(mActivity, getString(R.string.data_not_saved_ok_cancel));
		else {
			if (mIsXLargeScreen) {
    			mActivity.getSupportFragmentManager().popBackStackImmediate();
    		} else {
    		    mActivity.setResult(Activity.RESULT_OK);
    		    mActivity.finish();
    		}
		}
    }
}
