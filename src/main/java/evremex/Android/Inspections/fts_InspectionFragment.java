/*
 * Presents a filter form for inspections. It has an entity-type spinner, caret-separated code
 * boxes for property, DDProperty, building, unit, DDUnit, asset, room and tenant, and a
 * scheduled-date label. Each lookup label builds a SQL query and its arguments, then opens the
 * lookup either as a fragment in the right pane on extra-large screens or as an activity for a
 * result. The chosen codes come back through onLookup or onActivityResult into the m...Codes
 * fields, which onPause fills from the text boxes and onResume writes back to them. Submit checks
 * every filled box against its table, then broadcasts the filter and hands it on.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Fragment hosting the filter form. It is its own LookupListener for right-pane lookups and its
 * own OnDatePickedListener for the scheduled-date dialog, so both kinds of result land in this
 * object's fields.
 */
public class fts_InspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener{
    /**
     * Callback the host activity must implement on extra-large screens; onCreate casts the
     * activity to it, and submit calls it with the finished filter intent.
     */
    public interface FilterListener {
        /**
         * Receives the same intent that submit broadcasts, with the entity, the caret-separated
         * code lists and the yyyy-MM-dd scheduled date as extras.
         */
        public void onFilter(Intent filterResult);
    }

    /**
     * Host activity, captured in onCreate. Adapters, intents, dialogs and fragment transactions
     * all use it, so it must be set before onCreateView builds the form.
     */
    private FragmentActivity mActivity = null;
    /**
     * Set to this fragment in onCreate and handed to every lookup_PropertyFragment, so right-pane
     * lookups report back through onLookup.
     */
    private lookup_PropertyFragment.LookupListener mLookupListener;
    private static final String TAG = "evremex.Android.Inspections.fts_InspectionFragment";
    /**
     * Only assigned on extra-large screens; the phone path returns its result through setResult
     * instead and never touches it.
     */
    private FilterListener mFilterListener;
    /**
     * Tag given to the lookup fragment when it replaces the right pane.
     */
    public static final String FRAGMENT_NAME = "filter_fragment";
    /**
     * Request codes for the phone path's startActivityForResult calls; onActivityResult matches on
     * them to decide which code box receives the LookupResult extra.
     */
    private static final int PROPERTY_LOOKUP = 1;
    private static final int UNIT_LOOKUP = 2;
    private static final int ASSET_LOOKUP = 3;
    private static final int ROOM_LOOKUP = 4;
    private static final int TENANT_LOOKUP = 5;
    private static final int DDPROPERTY_LOOKUP = 7;
    private static final int DDUNIT_LOOKUP = 8;
    private static final int BUILDING_LOOKUP = 9;

    /**
     * Result codes this screen sets on its activity: NO_RESULT on cancel and FILTER_OK after a
     * successful submit. NO_RESULT is also compared against incoming lookup results.
     */
    private static final int NO_RESULT = -1;
    private static final int FILTER_OK = 1;

    /**
     * Arguments from getArguments(); when present they must carry Caller and, for the review
     * screen, every code list and the scheduled date.
     */
    private Bundle mBundle = null;
    /**
     * Chooses between the right-pane fragment flow and the separate-activity flow for lookups,
     * submit and cancel.
     */
    private boolean mIsXLargeScreen = false;

    /**
     * Name of the screen that opened the filter. Only "ReviewScreen" is accepted; other values
     * trip foundInvalidCaller in onCreate and in most lookup handlers.
     */
    private String mCaller;
    /**
     * Selected entity type kept across pause and resume; defaults to UNKNOWN, which shows every
     * code box.
     */
    private Inspection.PointerType mInspectionEntity;
    /**
     * Each of these holds a caret-separated code list, for example "P1^P2". Lookups, onPause and
     * the arguments write them; onResume copies them into the text boxes.
     */
    private String mPropCodes;
    private String mBuildingCodes;
    private String mUnitCodes;
    private String mDDPropCodes;
    private String mDDUnitCodes;
    private String mAssetCodes;
    private String mRoomCodes;
    private String mTenantCodes;
    /**
     * Scheduled date. It is seeded from the arguments or set to today, changed by the picker and
     * Clear, and formatted both for display and for the submitted filter.
     */
    private GregorianCalendar mCalendar;

    /**
     * Static, so each new view created by onCreateView replaces the reference any other instance
     * of this fragment set.
     */
    public static Spinner ddInspectionEntity;
    private EditText txtProperty;
    private EditText txtBuilding;
    private EditText txtUnit;
    private EditText txtDDProperty;
    private EditText txtDDUnit;
    private EditText txtAsset;
    private EditText txtRoom;
    private EditText txtTenant;
    private TextView lblScheduledDate;
    private TextView lblPropertyLookup;
    private TextView lblBuildingLookup;
    private TextView lblUnitLookup;
    private TextView lblDDPropertyLookup;
    private TextView lblDDUnitLookup;
    private TextView lblAssetLookup;
    private TextView lblRoomLookup;
    private TextView lblTenantLookup;
    private TextView lblScheduledDateLookup;

    private Button btnSubmit;
    private Button btnCancel;
    private Button btnClear;

    /**
     * Spinner labels. Their order matters, because positions are converted to entity types with
     * entityByIndex and converted back with ordinal().
     */
    private String[] mInspectionEntityValues;

    /**
     * Inflates the form, wires every listener and returns the view. It relies on onCreate having
     * already set mActivity, mIsXLargeScreen and mCaller.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fts_inspection_fragment, container, false);

        // Set up the data for the inspection entity dropdown and add an event handler to it
        ddInspectionEntity = (Spinner) view.findViewById(R.id.spinnerInspectionEntity);
        // Position 0 is the "any entity" label. The position of each label is what entityByIndex
        // receives in the selection listener, in onPause and on submit.
        mInspectionEntityValues = new String[] {getString(R.string.any_entity), getString(R.string.property),
                getString(R.string.building), getString(R.string.unit), getString(R.string.asset),
                getString(R.string.room),getString(R.string.ddproperty), getString(R.string.ddunit)};
        // mActivity must be non-null here; it is assigned in onCreate, which the framework runs
        // before onCreateView.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, mInspectionEntityValues);
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        ddInspectionEntity.setAdapter(dataAdapter);
        // Shows only the code boxes that apply to the chosen entity type. It can also be triggered
        // by the setSelection call in onResume, so restored selections re-apply the same
        // visibility.
        ddInspectionEntity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position maps to an entity type; the if chain below handles each
                // type it compares against, and any other value leaves visibility unchanged.
                Inspection.PointerType selectedEntity = Inspection.PointerType.entityByIndex(position);

                // Any entity: every code box and its lookup label become visible again, and
                // nothing is cleared.
                if(selectedEntity == Inspection.PointerType.UNKNOWN){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);
                    setVisibile(lblDDPropertyLookup,true);
                    setVisibile(txtDDProperty,true);
                    setVisibile(lblBuildingLookup,true);
                    setVisibile(txtBuilding,true);
                    setVisibile(lblUnitLookup,true);
                    setVisibile(txtUnit,true);
                    setVisibile(lblDDUnitLookup,true);
                    setVisibile(txtDDUnit,true);
                    setVisibile(lblAssetLookup,true);
                    setVisibile(txtAsset,true);
                    setVisibile(lblRoomLookup,true);
                    setVisibile(txtRoom,true);
                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);
                }else if (selectedEntity == Inspection.PointerType.PROPERTY){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);

                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);

                    // A hidden box is also cleared so its old codes are neither validated nor sent
                    // with the submitted filter, because submit reads every box regardless of
                    // visibility.
                    txtDDProperty.setText("");
                    setVisibile(lblDDPropertyLookup,false);
                    setVisibile(txtDDProperty,false);

                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup,false);
                    setVisibile(txtBuilding,false);

                    txtUnit.setText("");
                    setVisibile(lblUnitLookup,false);
                    setVisibile(txtUnit,false);

                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup,false);
                    setVisibile(txtDDUnit,false);

                    txtAsset.setText("");
                    setVisibile(lblAssetLookup,false);
                    setVisibile(txtAsset,false);

                    txtRoom.setText("");
                    setVisibile(lblRoomLookup,false);
                    setVisibile(txtRoom,false);
                }else if(selectedEntity == Inspection.PointerType.DDPROPERTY){
                    setVisibile(lblDDPropertyLookup,true);
                    setVisibile(txtDDProperty,true);

                    txtProperty.setText("");
                    setVisibile(lblPropertyLookup,false);
                    setVisibile(txtProperty,false);

                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup,false);
                    setVisibile(txtBuilding,false);

                    txtUnit.setText("");
                    setVisibile(lblUnitLookup,false);
                    setVisibile(txtUnit,false);

                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup,false);
                    setVisibile(txtDDUnit,false);

                    txtAsset.setText("");
                    setVisibile(lblAssetLookup,false);
                    setVisibile(txtAsset,false);

                    txtRoom.setText("");
                    setVisibile(lblRoomLookup,false);
                    setVisibile(txtRoom,false);

                    txtTenant.setText("");
                    setVisibile(lblTenantLookup,false);
                    setVisibile(txtTenant,false);
                }else if(selectedEntity == Inspection.PointerType.BUILDING){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);

                    setVisibile(lblBuildingLookup,true);
                    setVisibile(txtBuilding,true);

                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);

                    txtDDProperty.setText("");
                    setVisibile(lblDDPropertyLookup,false);
                    setVisibile(txtDDProperty,false);

                    txtUnit.setText("");
                    setVisibile(lblUnitLookup,false);
                    setVisibile(txtUnit,false);

                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup,false);
                    setVisibile(txtDDUnit,false);

                    txtAsset.setText("");
                    setVisibile(lblAssetLookup,false);
                    setVisibile(txtAsset,false);

                    txtRoom.setText("");
                    setVisibile(lblRoomLookup,false);
                    setVisibile(txtRoom,false);
                } else if (selectedEntity == Inspection.PointerType.UNIT){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);
                    setVisibile(lblUnitLookup,true);
                    setVisibile(txtUnit,true);
                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);

                    txtDDProperty.setText("");
                    setVisibile(lblDDPropertyLookup, false);
                    setVisibile(txtDDProperty, false);
                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup, false);
                    setVisibile(txtBuilding, false);
                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup, false);
                    setVisibile(txtDDUnit, false);
                    txtAsset.setText("");
                    setVisibile(lblAssetLookup, false);
                    setVisibile(txtAsset, false);
                    txtRoom.setText("");
                    setVisibile(lblRoomLookup, false);
                    setVisibile(txtRoom, false);
                }else if(selectedEntity == Inspection.PointerType.DDUNIT){
                    setVisibile(lblDDPropertyLookup,true);
                    setVisibile(txtDDProperty,true);
                    setVisibile(lblDDUnitLookup,true);
                    setVisibile(txtDDUnit,true);

                    txtProperty.setText("");
                    setVisibile(lblPropertyLookup,false);
                    setVisibile(txtProperty,false);

                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup,false);
                    setVisibile(txtBuilding,false);

                    txtUnit.setText("");
                    setVisibile(lblUnitLookup,false);
                    setVisibile(txtUnit,false);

                    txtAsset.setText("");
                    setVisibile(lblAssetLookup,false);
                    setVisibile(txtAsset,false);

                    txtRoom.setText("");
                    setVisibile(lblRoomLookup,false);
                    setVisibile(txtRoom,false);

                    txtTenant.setText("");
                    setVisibile(lblTenantLookup,false);
                    setVisibile(txtTenant,false);
                } else if (selectedEntity == Inspection.PointerType.ASSET){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);

                    setVisibile(lblUnitLookup,true);
                    setVisibile(txtUnit,true);

                    setVisibile(lblAssetLookup,true);
                    setVisibile(txtAsset,true);

                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);

                    txtDDProperty.setText("");
                    setVisibile(lblDDPropertyLookup,false);
                    setVisibile(txtDDProperty,false);

                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup,false);
                    setVisibile(txtBuilding,false);

                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup,false);
                    setVisibile(txtDDUnit,false);

                    txtRoom.setText("");
                    setVisibile(lblRoomLookup,false);
                    setVisibile(txtRoom,false);
                }else if (selectedEntity == Inspection.PointerType.ROOM){
                    setVisibile(lblPropertyLookup,true);
                    setVisibile(txtProperty,true);

                    setVisibile(lblUnitLookup,true);
                    setVisibile(txtUnit,true);

                    setVisibile(lblRoomLookup,true);
                    setVisibile(txtRoom,true);

                    setVisibile(lblTenantLookup,true);
                    setVisibile(txtTenant,true);

                    txtDDProperty.setText("");
                    setVisibile(lblDDPropertyLookup,false);
                    setVisibile(txtDDProperty,false);

                    txtBuilding.setText("");
                    setVisibile(lblBuildingLookup,false);
                    setVisibile(txtBuilding,false);

                    txtDDUnit.setText("");
                    setVisibile(lblDDUnitLookup,false);
                    setVisibile(txtDDUnit,false);

                    txtAsset.setText("");
                    setVisibile(lblAssetLookup,false);
                    setVisibile(txtAsset,false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });

        // The selection listener above reads these fields, so they must be assigned before the
        // spinner first reports a selection; the assignment here happens while the view is still
        // being built.
        txtProperty = (EditText) view.findViewById(R.id.txtProperty);
        txtDDProperty = (EditText) view.findViewById(R.id.txtDDProperty);
        txtBuilding = (EditText) view.findViewById(R.id.txtBuilding);
        txtUnit = (EditText) view.findViewById(R.id.txtUnit);
        txtDDUnit = (EditText) view.findViewById(R.id.txtDDUnit);
        txtAsset = (EditText) view.findViewById(R.id.txtAsset);
        txtRoom = (EditText) view.findViewById(R.id.txtRoom);
        txtTenant = (EditText) view.findViewById(R.id.txtTenant);

        // The date label itself is tappable and opens the same picker as the separate
        // ScheduledDateLookup label.
        lblScheduledDate = (TextView) view.findViewById(R.id.txtScheduledDate);
        lblScheduledDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        // Opens a property lookup listing only properties that some inspection points at.
        lblPropertyLookup = (TextView) view.findViewById(R.id.lblPropertyLookup);
        lblPropertyLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus moves to the box the lookup will fill before the lookup opens.
                txtProperty.requestFocus();
                Intent lookupIntent = new Intent(mActivity,lookup_Property.class);

                // LookupType is echoed back in the result, and onLookup compares it with these
                // same string resources to pick the field to update. CompareColCode names the
                // column a lookup can match codes against.
                lookupIntent.putExtra("LookupType", getString(R.string.property));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                lookupIntent.putExtra("CompareColCode", "p.Code");
                lookupIntent.putExtra("CompareColDesc", "");
                // The query below exists only for the review screen; any other caller gets the
                // error dialog instead of a lookup.
                if(mCaller.equals("ReviewScreen")){
                    // The first column is the code and the second is a description such as
                    // "Address1 (City, State)". DDProperty and DDUnit pointer types are excluded,
                    // since those inspections store DDProperty codes in PropertyCode.
                    lookupIntent.putExtra("LookupSQL",
                            "SELECT DISTINCT p.Code, p.Address1 || ' (' || p.City || ', ' || p.State || ')' " +
                                    "FROM Inspection i " +
                                    "LEFT OUTER JOIN Property p ON p.Code = i.PropertyCode " +
                                    "WHERE ifnull(i.PropertyCode, '') <> '' AND (i.PointerType <> " + Inspection.PointerType.DDPROPERTY.intValue() +
                                    " AND i.PointerType <> " + Inspection.PointerType.DDUNIT.intValue() + ")");
                    // On extra-large screens the lookup replaces the right pane as a fragment,
                    // gets the intent's extras as its arguments, and reports back through
                    // onLookup.
                    if(mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        // Adding to the back stack lets the lookup be popped, returning the pane
                        // to this form.
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }else{
                        // The request is started from the activity, not the fragment, and
                        // onActivityResult here matches its request code to PROPERTY_LOOKUP.
                        mActivity.startActivityForResult(lookupIntent, PROPERTY_LOOKUP);
                    }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });

        lblDDPropertyLookup = (TextView) view.findViewById(R.id.lblDDPropertyLookup);
        // Opens a lookup of DDProperty codes used by DDProperty or DDUnit inspections.
        lblDDPropertyLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDDProperty.requestFocus();
                Intent lookupIntent = new Intent(mActivity,lookup_Property.class);

                lookupIntent.putExtra("LookupType", getString(R.string.ddproperty));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                lookupIntent.putExtra("CompareColCode", "p.Code");
                lookupIntent.putExtra("CompareColDesc", "");
                if(mCaller.equals("ReviewScreen")){
                    // Joins DDProperty on PropertyCode and keeps only the two DD pointer types,
                    // the opposite of the regular property lookup.
                    lookupIntent.putExtra("LookupSQL",
                            "SELECT DISTINCT p.Code, p.Address1 || ' (' || p.City || ', ' || p.State || ')' " +
                                    "FROM Inspection i " +
                                    "LEFT OUTER JOIN DDProperty p ON p.Code = i.PropertyCode " +
                                    "WHERE ifnull(i.PropertyCode, '') <> '' AND (i.PointerType = " + Inspection.PointerType.DDPROPERTY.intValue() + " OR " +
                                    "i.PointerType = " + Inspection.PointerType.DDUNIT.intValue() + ")");
                    if(mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }else{
                        mActivity.startActivityForResult(lookupIntent, DDPROPERTY_LOOKUP);
                    }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });

        lblBuildingLookup = (TextView) view.findViewById(R.id.lblBuildingLookup);
        // Opens a building lookup, narrowed to the properties already entered when the property
        // box has codes.
        lblBuildingLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtBuilding.requestFocus();
                Intent lookupIntent = new Intent(mActivity,lookup_Property.class);
                lookupIntent.putExtra("LookupType", getString(R.string.building));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                lookupIntent.putExtra("CompareColCode", "b.Code");
                lookupIntent.putExtra("CompareColDesc", "");
                if(mCaller.equals("ReviewScreen")){
                    String SQL;
                    // Spaces are stripped before the length test, so a box holding only blanks
                    // counts as empty and the unfiltered query is used.
                    if(txtProperty.getText().toString().replace(" ", "").length() > 0){
                        // The number of caret-separated codes sizes the IN clause. For example,
                        // "P1^P2" splits into two codes, and the same two codes travel in
                        // SQLArguments.
                        SQL = "SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State " +
                                "FROM Building b " +
                                "WHERE ifnull(b.Code, '') <> '' " +
                                "AND b.hProperty IN(select p.hMy from Property p where " + Common.IO.inClause("p.Code", txtProperty.getText().toString().trim().split("\\^").length) + ")";
                    }else{
                        SQL = "SELECT DISTINCT b.Code, b.Address1 || ', ' || b.City || ', ' || b.State " +
                                "FROM Building b " +
                                "WHERE ifnull(b.Code, '') <> '' ";
                    }

                    lookupIntent.putExtra("LookupSQL", SQL);
                    // The property text is always sent as arguments, even when the unfiltered
                    // query was chosen and has no placeholders.
                    lookupIntent.putExtra("SQLArguments", txtProperty.getText().toString().trim());

                    if(mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }else{
                        mActivity.startActivityForResult(lookupIntent, BUILDING_LOOKUP);
                    }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });


        lblUnitLookup = (TextView) view.findViewById(R.id.lblUnitLookup);
        // Opens a unit lookup, narrowed by the entered property codes in the same way as the
        // building lookup.
        lblUnitLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtUnit.requestFocus();
                Intent lookupIntent = new Intent(mActivity,lookup_Property.class);
                lookupIntent.putExtra("LookupType", getString(R.string.unit));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                lookupIntent.putExtra("CompareColCode", "u.Code");
                lookupIntent.putExtra("CompareColDesc", "");
                if(mCaller.equals("ReviewScreen")){
                    String SQL;
                    if(txtProperty.getText().toString().replace(" ", "").length() > 0){
                        SQL = "SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State " +
                                "FROM Unit u " +
                                "WHERE ifnull(u.Code, '') <> '' " +
                                "AND u.hProperty IN(select p.hMy from Property p where " + Common.IO.inClause("p.Code", txtProperty.getText().toString().trim().split("\\^").length) + ")";
                    }else{
                        SQL = "SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State " +
                                "FROM Unit u " +
                                "WHERE ifnull(u.Code, '') <> '' ";
                    }
                    lookupIntent.putExtra("LookupSQL", SQL);
                    lookupIntent.putExtra("SQLArguments", txtProperty.getText().toString().trim());
                    if(mIsXLargeScreen) {
                            lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                            lookup.setArguments(lookupIntent.getExtras());
                            lookup.setLookupListener(mLookupListener);
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                            transaction.addToBackStack(null);

                            // Commit the transaction
                            transaction.commit();
                        }else{
                            mActivity.startActivityForResult(lookupIntent, UNIT_LOOKUP);
                        }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });

        lblDDUnitLookup = (TextView) view.findViewById(R.id.lblDDUnitLookup);
        // Opens a DDUnit lookup, narrowed by DDProperty codes rather than regular property codes.
        lblDDUnitLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDDUnit.requestFocus();
                Intent lookupIntent = new Intent(mActivity,lookup_Property.class);
                lookupIntent.putExtra("LookupType", getString(R.string.ddunit));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                lookupIntent.putExtra("CompareColCode", "u.Code");
                lookupIntent.putExtra("CompareColDesc", "");
                if(mCaller.equals("ReviewScreen")){
                    String SQL;
                    // Blank-only DDProperty text counts as empty, which selects every DDUnit that
                    // has a code.
                    if(txtDDProperty.getText().toString().replace(" ", "").length() > 0){
                            SQL = "SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State " +
                                    "FROM DDUnit u " +
                                    "WHERE ifnull(u.Code, '') <> '' " +
                                    "AND u.hDDProperty IN(select p.hMy from DDProperty p where " + Common.IO.inClause("p.Code", txtDDProperty.getText().toString().trim().split("\\^").length) + ")";
                    }else{
                            SQL = "SELECT DISTINCT u.Code, u.Address1 || ', ' || u.City || ', ' || u.State " +
                                    "FROM DDUnit u " +
                                    "WHERE ifnull(u.Code, '') <> '' ";
                    }

                    lookupIntent.putExtra("LookupSQL", SQL);
                    lookupIntent.putExtra("SQLArguments", txtDDProperty.getText().toString().trim());
                    if(mIsXLargeScreen) {
                            lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                            lookup.setArguments(lookupIntent.getExtras());
                            lookup.setLookupListener(mLookupListener);
                            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                            transaction.addToBackStack(null);

                            // Commit the transaction
                            transaction.commit();
                        }else{
                            mActivity.startActivityForResult(lookupIntent, DDUNIT_LOOKUP);
                        }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });

        lblAssetLookup = (TextView) view.findViewById(R.id.lblAssetLookup);
        // Opens a single-select asset lookup. Unlike the lookups above it does not check the
        // caller, and any exception raised while building it is reported in a dialog.
        lblAssetLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    txtAsset.requestFocus();
                    Intent lookupIntent = new Intent(mActivity,lookup_Property.class);
                    lookupIntent.putExtra("LookupType", getString(R.string.asset));
                    lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                    lookupIntent.putExtra("Column2Label", getString(R.string.lblInfo));
                    lookupIntent.putExtra("CompareColCode", "Code");
                    lookupIntent.putExtra("CompareColDesc", "");

                    // The description column is "Make, Model, Serial". Filters below are appended
                    // with AND, so the base text ends with a space.
                    String sql = "SELECT DISTINCT Code, Make || ', ' || Model || ', ' || Serial FROM Asset WHERE ifnull(Code, '') <> '' ";
                    String sqlArgs = "";

                    // The property filter goes first and its codes start the argument string,
                    // matching the order of the placeholders.
                    if(txtProperty.getText().toString().replace(" ", "").length() > 0){
                        sql += "AND hProperty IN(select hMy from Property where " + Common.IO.inClause("Code", txtProperty.getText().toString().trim().split("\\^").length) + ") ";
                        sqlArgs += txtProperty.getText().toString().trim();
                    }

                    if(txtUnit.getText().toString().replace(" ", "").length() > 0){
                        sql += "AND hUnit IN (select hMy from unit where ";
                        sql += Common.IO.inClause("Code", txtUnit.getText().toString().trim().split("\\^").length) + ") ";

                        // Argument lists are joined with a caret so they split the same way as the
                        // box text. For example, property "P1^P2" and unit "U1" give "P1^P2^U1"
                        // for three placeholders.
                        if(sqlArgs.length() > 0)
                            sqlArgs += "^";
                        sqlArgs += txtUnit.getText().toString().trim();
                    }

                    lookupIntent.putExtra("LookupSQL", sql);
                    lookupIntent.putExtra("SQLArguments", sqlArgs);
                    // Unlike the other lookups, this one asks for a single selection.
                    lookupIntent.putExtra("isMultiSelect",false);

                    if(mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }else{
                        mActivity.startActivityForResult(lookupIntent, ASSET_LOOKUP);
                    }
                } catch (Exception e) {
                    // The failure is logged, written to the log and shown as a dialog; the lookup
                    // does not open.
                    String msg = "Error loading lookup: " + e.getMessage();
                    Common.Utils.logException(msg, e);
                    Log.e(TAG, msg);
                    Common.ysiDialog.Alert(mActivity, msg, true);
                }
            }
        });

        lblRoomLookup = (TextView) view.findViewById(R.id.lblRoomLookup);
        // Opens a single-select room lookup filtered by the entered property and unit codes,
        // without a caller check.
        lblRoomLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    txtRoom.requestFocus();
                    Intent lookupIntent = new Intent(mActivity,lookup_Property.class);
                    lookupIntent.putExtra("LookupType", getString(R.string.room));
                    lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                    lookupIntent.putExtra("Column2Label", getString(R.string.lblAddress));
                    lookupIntent.putExtra("CompareColCode", "r.Code");
                    lookupIntent.putExtra("CompareColDesc", "");

                    // Rooms join their unit so the description reads as "unit code - address,
                    // city, state"; the inner join drops rooms whose hUnit matches no unit.
                    String sql = "SELECT DISTINCT r.Code, ifnull(u.Code, '') || ' - ' || u.Address1 || ', ' || u.City || ', ' || u.State FROM Room r INNER JOIN Unit u ON u.hMy = r.hUnit WHERE ifnull(r.Code, '') <> '' ";
                    String sqlArgs = "";

                    if(txtProperty.getText().toString().replace(" ", "").length() > 0){
                        // Same placeholder-and-argument pairing as the asset lookup, but on the
                        // room's own hProperty and hUnit columns.
                        sql += "AND r.hProperty IN(select hMy from Property where " + Common.IO.inClause("Code", txtProperty.getText().toString().trim().split("\\^").length) + ") ";
                        sqlArgs += txtProperty.getText().toString().trim();
                    }

                    if(txtUnit.getText().toString().replace(" ", "").length() > 0){
                        sql += "AND r.hUnit IN (select hMy from unit where ";
                        sql += Common.IO.inClause("Code", txtUnit.getText().toString().trim().split("\\^").length) + ") ";

                        if(sqlArgs.length() > 0)
                            sqlArgs += "^";
                        sqlArgs += txtUnit.getText().toString().trim();
                    }

                    lookupIntent.putExtra("LookupSQL", sql);
                    lookupIntent.putExtra("SQLArguments", sqlArgs);
                    lookupIntent.putExtra("isMultiSelect",false);

                    if(mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    }else{
                        mActivity.startActivityForResult(lookupIntent, ROOM_LOOKUP);
                    }
                } catch (Exception e) {
                    String msg = "Error loading lookup: " + e.getMessage();
                    Common.Utils.logException(msg, e);
                    Log.e(TAG, msg);
                    Common.ysiDialog.Alert(mActivity, msg, true);
                }
            }
        });

        lblTenantLookup = (TextView) view.findViewById(R.id.lblTenantLookup);
        // Opens a tenant lookup narrowed by whichever property, building, unit and room codes are
        // filled in.
        lblTenantLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtTenant.requestFocus();
                Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
                // Its LookupType is the resident label; onLookup routes either the resident label
                // or the lease label into the tenant codes.
                lookupIntent.putExtra("LookupType", getString(R.string.lblResident));
                lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
                lookupIntent.putExtra("Column2Label", getString(R.string.lblResidentStatus));
                lookupIntent.putExtra("CompareColCode", "t.TenantCode");
                lookupIntent.putExtra("CompareColDesc", "");
                if (mCaller.equals("ReviewScreen")) {
                    String sqlArgs = "";
                    // Tenants with an empty or 'n/a' code are left out; the unit join supplies the
                    // building column the building filter needs.
                    String sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') ";
                    if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
                        // When property codes are present, the whole query is replaced by the same
                        // text plus an open IN subquery that the next line closes.
                        sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') AND t.hProperty IN (select hMy from Property where ";
                        sql += Common.IO.inClause("Code", txtProperty.getText().toString().trim().split("\\^").length) + ") ";
                        sqlArgs += txtProperty.getText().toString().trim();
                    }

                    // Buildings filter through the tenant's unit, since the query reads the
                    // building from the joined unit.
                    if(txtBuilding.getText().toString().replace(" ", "").length() > 0){
                        sql += "AND u.hBuilding IN (select hMy from Building where " + Common.IO.inClause("Code", txtBuilding.getText().toString().trim().split("\\^").length) + ") ";
                        if(sqlArgs.length() > 0)
                            sqlArgs += "^";
                        sqlArgs += txtBuilding.getText().toString().trim();
                    }

                    if (txtUnit.getText().toString().replace(" ", "").length() > 0) {
                        sql += "AND t.hUnit IN (select hMy from Unit where " + Common.IO.inClause("Code", txtUnit.getText().toString().trim().split("\\^").length) + ") ";
                        if (sqlArgs.length() > 0) {
                            sqlArgs += "^";
                        }
                        sqlArgs += txtUnit.getText().toString().trim();
                    }

                    if (txtRoom.getText().toString().replace(" ", "").length() > 0) {
                        // Rooms are matched by their Id column here, while the other subqueries
                        // select hMy.
                        sql += "AND t.hRoom IN (select Id from Room where " + Common.IO.inClause("Code", txtRoom.getText().toString().trim().split("\\^").length) + ") ";
                        if (sqlArgs.length() > 0) {
                            sqlArgs += "^";
                        }
                        sqlArgs += txtRoom.getText().toString().trim();
                    }

                    lookupIntent.putExtra("LookupSQL", sql);
                    lookupIntent.putExtra("SQLArguments", sqlArgs);

                    if (mIsXLargeScreen) {
                        lookup_PropertyFragment lookup = new lookup_PropertyFragment();
                        lookup.setArguments(lookupIntent.getExtras());
                        lookup.setLookupListener(mLookupListener);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.replace(R.id.right_pane, lookup, FRAGMENT_NAME);
                        transaction.addToBackStack(null);

                        // Commit the transaction
                        transaction.commit();
                    } else {
                        mActivity.startActivityForResult(lookupIntent, TENANT_LOOKUP);
                    }
                } else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
        });

        // Second entry point to the same date picker as the date label.
        lblScheduledDateLookup = (TextView) view.findViewById(R.id.ScheduledDateLookup);
        lblScheduledDateLookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        // Checks each filled code box against its table in a fixed order, stops at the first box
        // with no match, and only then builds and sends the filter.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isValid = true;
                String[] codes;
                Cursor cur;

                // The property box is checked unconditionally; every later check also requires
                // isValid, so only the first failing box raises a dialog.
                if(txtProperty.getText().length() > 0){
                    codes = txtProperty.getText().toString().trim().split("\\^");
                    // The caret-separated codes become both the IN clause size and its arguments;
                    // the check passes whenever the returned cursor has at least one row.
                    cur = Global.ds.Read("Property", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    // A null cursor does not fail validation; only an empty one does. Each cursor
                    // is closed once it has been checked.
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_property_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                // Unlike the lookups, these checks test raw length, so a box holding only spaces
                // is still queried, with a single code made of the trimmed text.
                if(isValid && txtDDProperty.getText().length() > 0){
                    codes = txtDDProperty.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("DDProperty", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_due_diligence_property_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtBuilding.getText().length() > 0){
                    codes = txtBuilding.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("Building", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity,  getString(R.string.invalid_building_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtUnit.getText().length() > 0){
                    codes = txtUnit.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("Unit", new String[]{"Code"},Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_unit_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtDDUnit.getText().length() > 0){
                    codes = txtDDUnit.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("DDUnit", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_due_diligence_unit_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtAsset.getText().length() > 0){
                    codes = txtAsset.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("Asset", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_asset_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtRoom.getText().length() > 0){
                    codes = txtRoom.getText().toString().trim().split("\\^");
                    cur = Global.ds.Read("Room", new String[]{"Code"}, Common.IO.inClause("Code", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_room_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                if(isValid && txtTenant.getText().length() > 0){
                    codes = txtTenant.getText().toString().trim().split("\\^");
                    // Tenants are matched by TenantCode rather than Code.
                    cur = Global.ds.Read("Tenant", new String[]{"TenantCode"}, Common.IO.inClause("TenantCode", codes.length), codes, true, "1");
                    if (cur != null && cur.getCount() < 1) {
                        Common.ysiDialog.Alert(mActivity, getString(R.string.invalid_resident_code), false);
                        isValid = false;
                    }
                    if (cur != null)
                        cur.close();
                }

                // Only reached when every filled box matched at least one row.
                if(isValid){
                    Intent intent = new Intent("evremex.Android.Inspections.ScheduledDate");

                    // The spinner position goes through entityByIndex and is sent as the entity's
                    // int value, the form onCreate reads back with int2Entity.
                    intent.putExtra("InspectionEntity",Inspection.PointerType.entityByIndex(ddInspectionEntity.getSelectedItemPosition()).intValue());
                    intent.putExtra("PropCodes", txtProperty.getText().toString().trim());
                    intent.putExtra("DDPropCodes", txtDDProperty.getText().toString().trim());
                    intent.putExtra("BuildingCodes", txtBuilding.getText().toString().trim());
                    intent.putExtra("UnitCodes", txtUnit.getText().toString().trim());
                    intent.putExtra("DDUnitCodes", txtDDUnit.getText().toString().trim());
                    intent.putExtra("AssetCodes", txtAsset.getText().toString().trim());
                    intent.putExtra("RoomCodes", txtRoom.getText().toString().trim());
                    intent.putExtra("TenantCodes", txtTenant.getText().toString().trim());
                    // A fixed yyyy-MM-dd pattern with Locale.US gives the layout onCreate parses
                    // back by substring positions, independent of the device's display format.
                    intent.putExtra("ScheduledDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mCalendar.getTime()));

                    // The filter is broadcast first and then also delivered directly, through the
                    // listener or the activity result.
                    mActivity.sendBroadcast(intent);
                    // On extra-large screens the listener gets the intent and this form is popped
                    // off the back stack.
                    if(mIsXLargeScreen){
                        mFilterListener.onFilter(intent);

                        // Back out to the previous screen
                        mActivity.getSupportFragmentManager().popBackStackImmediate();
                    }else{
                        // Otherwise the intent becomes the activity result with FILTER_OK and the
                        // activity closes.
                        mActivity.setResult(FILTER_OK,intent);
                        mActivity.finish();
                    }
                }
            }
        });

        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // Cancel leaves without a filter: popping the pane on extra-large screens, or returning
        // NO_RESULT and finishing otherwise.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mIsXLargeScreen){
                    mActivity.getSupportFragmentManager().popBackStackImmediate();
                }else{
                    mActivity.setResult(NO_RESULT);
                    mActivity.finish();
                }
            }
        });

        btnClear = (Button) view.findViewById(R.id.btnClear);
        // Clear empties all code boxes and resets the scheduled date to today; the entity spinner
        // keeps its selection.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtProperty.setText("");
                txtDDProperty.setText("");
                txtBuilding.setText("");
                txtUnit.setText("");
                txtDDUnit.setText("");
                txtAsset.setText("");
                txtRoom.setText("");
                txtTenant.setText("");
                lblScheduledDate.setText("");
                // Replaces mCalendar with today and redraws the label, overwriting the empty text
                // set just above.
                setCurrentDate();
            }
        });

        // Halve the horizontal padding of the buttons.
        btnSubmit.setPadding(btnSubmit.getPaddingLeft() / 2, btnSubmit.getPaddingTop(), btnSubmit.getPaddingRight() / 2, btnSubmit.getPaddingBottom());
        // Integer division rounds down; for example, a left padding of 15 becomes 7.
        btnCancel.setPadding(btnCancel.getPaddingLeft() / 2, btnCancel.getPaddingTop(), btnCancel.getPaddingRight() / 2, btnCancel.getPaddingBottom());
        btnClear.setPadding(btnClear.getPaddingLeft() / 2, btnClear.getPaddingTop(), btnClear.getPaddingRight() / 2, btnClear.getPaddingBottom());

        return view;
    }

    /**
     * Restores the form from the fields, which hold either what onPause saved or what a right-pane
     * lookup just stored through onLookup.
     */
    @Override
    public void onResume(){
        try{
            Log.d(TAG, "state: onResume()");
            super.onResume();

            // The entity's ordinal is used as the spinner position, so restoring relies on
            // ordinal() giving back the position entityByIndex was given.
            ddInspectionEntity.setSelection(mInspectionEntity.ordinal());
            txtProperty.setText(mPropCodes);
            txtBuilding.setText(mBuildingCodes);
            txtUnit.setText(mUnitCodes);
            txtDDProperty.setText(mDDPropCodes);
            txtDDUnit.setText(mDDUnitCodes);
            txtAsset.setText(mAssetCodes);
            txtRoom.setText(mRoomCodes);
            txtTenant.setText(mTenantCodes);
            // mCalendar must be set by this point; a failure here is caught below and reported in
            // a dialog.
            setDate(mCalendar);
        } catch (Exception e) {
            // Any failure while restoring is logged and shown in a dialog, so the form may be only
            // partly restored.
            String msg = "Error resuming the Filter fragment: " + e.getMessage();
            Common.Utils.logException(msg, e);
            Log.e(TAG, msg);
            Common.ysiDialog.Alert(mActivity, msg, true);
        }
    }

    /**
     * Saves the spinner and every text box into the fields before the fragment pauses, for example
     * while a lookup pane replaces it, so onResume can refill the form.
     */
    @Override
    public void onPause(){
        try{
            Log.d(TAG, "state: onPause()");
            // Converts the spinner position back to an entity type, the inverse of the ordinal()
            // lookup in onResume.
            mInspectionEntity = Inspection.PointerType.entityByIndex(ddInspectionEntity.getSelectedItemPosition());
            mPropCodes = txtProperty.getText().toString();
            mBuildingCodes = txtBuilding.getText().toString();
            mUnitCodes = txtUnit.getText().toString();
            mDDPropCodes = txtDDProperty.getText().toString();
            mDDUnitCodes = txtDDUnit.getText().toString();
            mAssetCodes = txtAsset.getText().toString();
            mRoomCodes = txtRoom.getText().toString();
            mTenantCodes = txtTenant.getText().toString();

            super.onPause();
        } catch (Exception e) {
            String msg = "Error pausing the Filter fragment: " + e.getMessage();
            Common.Utils.logException(msg, e);
            Log.e(TAG, msg);
            Common.ysiDialog.Alert(mActivity, msg, true);
        }
    }

    /**
     * Captures the activity and screen size, requires the FilterListener on extra-large screens,
     * and loads the starting filter from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            Log.d(TAG, "State: onCreate()");
            super.onCreate(savedInstanceState);
            mActivity = this.getActivity();
            // The fragment passes itself to lookup fragments so their results come back through
            // onLookup.
            mLookupListener = this;
            // Decides once, at creation, which flow this instance uses for lookups, submit and
            // cancel.
            mIsXLargeScreen = Common.isXLargeScreen(mActivity);
            if(mIsXLargeScreen){
                try {
                    // The cast fails for an activity that does not implement FilterListener.
                    mFilterListener = (FilterListener) mActivity;
                } catch (ClassCastException e) {
                    // The rethrown exception is caught by the outer catch below, which logs it and
                    // shows it in the error dialog.
                    throw new ClassCastException(mActivity.toString() + " must implement FilterListener");
                }
            }

            //read dispatch parameters
            mBundle = getArguments();
            // Stays UNKNOWN unless review-screen arguments supply an entity.
            mInspectionEntity = Inspection.PointerType.UNKNOWN;

            if(mBundle != null){
                // The caller must be "ReviewScreen" for its code lists and date to be read.
                mCaller = mBundle.getString("Caller");
                if(mCaller.equals("ReviewScreen")){
                    mInspectionEntity = Inspection.PointerType.int2Entity(mBundle.getInt("InspectionEntity"));
                    // Incoming lists use "', '" between codes and are converted to this screen's
                    // caret form; for example "A', 'B" becomes "A^B".
                    mPropCodes = mBundle.getString("PropCodes").replace("', '", "^");
                    mDDPropCodes = mBundle.getString("DDPropCodes").replace("', '", "^");
                    mBuildingCodes = mBundle.getString("BuildingCodes").replace("', '", "^");
                    mUnitCodes = mBundle.getString("UnitCodes").replace("', '", "^");
                    mDDUnitCodes = mBundle.getString("DDUnitCodes").replace("', '", "^");
                    mAssetCodes = mBundle.getString("AssetCodes").replace("', '", "^");
                    mRoomCodes = mBundle.getString("RoomCodes").replace("', '", "^");
                    mTenantCodes = mBundle.getString("TenantCodes").replace("', '", "^");
                    try {
                        // The date string is read as yyyy-MM-dd: characters 0-4 give the year, 5-7
                        // the month and 8-10 the day.
                        mCalendar = new GregorianCalendar();
                        mCalendar.set(Calendar.YEAR, Integer.parseInt(mBundle.getString("ScheduledDate").substring(0, 4)));
                        // Calendar months count from zero, so the parsed month is reduced by one.
                        mCalendar.set(Calendar.MONTH, Integer.parseInt(mBundle.getString("ScheduledDate").substring(5, 7)) - 1);
                        mCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(mBundle.getString("ScheduledDate").substring(8, 10)));
                    } catch (Exception e) {
                        // A missing or malformed date falls back to today rather than aborting
                        // creation.
                        mCalendar = new GregorianCalendar();
                    }
                }else{
                    //trip error
                    foundInvalidCaller("Invalid caller");
                }
            }
            // Keeps the soft keyboard hidden when the form first appears.
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }catch (Exception e){
            // Any failure during creation is logged and then shown through the same dialog as an
            // invalid caller.
            Common.Utils.logException("Error creating the filter screen: " + e.getMessage(), e);
            foundInvalidCaller(e.getMessage());
        }
    }

    /**
     * Logs the message and shows it prefixed with "Error creating the filter screen: " in an
     * alert.
     */
    private void foundInvalidCaller(String message){
        Log.e(TAG, "Error creating the filter screen: " + message);
        Common.ysiDialog.Alert(mActivity, "Error creating the filter screen: " + message, true);
    }

    /**
     * Handles results from lookups started on the phone path, storing each returned LookupResult
     * in both the matching field and its text box.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try{
            Log.d(TAG, "state: onActivityResult()");
            // NO_RESULT means the lookup was backed out of; the result goes to the superclass and
            // no field changes.
            if(resultCode == NO_RESULT) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                // A result code of 1 marks a completed lookup. The property case is a separate if,
                // and the rest form one else-if chain.
                if (requestCode == PROPERTY_LOOKUP && resultCode == 1) {
                    mPropCodes = data.getExtras().getString("LookupResult");
                    txtProperty.setText(mPropCodes);
                }
                if (requestCode == DDPROPERTY_LOOKUP && resultCode == 1) {
                    mDDPropCodes = data.getExtras().getString("LookupResult");
                    txtDDProperty.setText(mDDPropCodes);
                } else if (requestCode == BUILDING_LOOKUP && resultCode == 1) {
                    mBuildingCodes = data.getExtras().getString("LookupResult");
                    txtBuilding.setText(mBuildingCodes);
                } else if (requestCode == UNIT_LOOKUP && resultCode == 1) {
                    mUnitCodes = data.getExtras().getString("LookupResult");
                    txtUnit.setText(mUnitCodes);
                } else if (requestCode == DDUNIT_LOOKUP && resultCode == 1) {
                    mDDUnitCodes = data.getExtras().getString("LookupResult");
                    txtDDUnit.setText(mDDUnitCodes);
                } else if (requestCode == ASSET_LOOKUP && resultCode == 1) {
                    mAssetCodes = data.getExtras().getString("LookupResult");
                    txtAsset.setText(mAssetCodes);
                } else if (requestCode == ROOM_LOOKUP && resultCode == 1) {
                    mRoomCodes = data.getExtras().getString("LookupResult");
                    txtRoom.setText(mRoomCodes);
                } else if (requestCode == TENANT_LOOKUP && resultCode == 1) {
                    // Tenant codes are stored the same way, using a local copy of the result.
                    String lookupResult = data.getExtras().getString("LookupResult");
                    mTenantCodes = lookupResult;
                    txtTenant.setText(lookupResult);
                }
            }
        } catch (Exception e) {
            String msg = "Unable to process result: " + e.getMessage();
            // A failure here, such as missing extras, is logged and shown in a dialog.
            Common.Utils.logException(msg, e);
            Log.e(TAG, msg);
            Common.ysiDialog.Alert(mActivity, msg, true);
        }
    }

    /**
     * Resets the scheduled date to the current moment and shows it.
     */
    private void setCurrentDate() {
        mCalendar = new GregorianCalendar();
        setDate(mCalendar);
    }

    /**
     * Formats the date with the device's own short-date format for display only; submit formats it
     * separately.
     */
    private void setDate(GregorianCalendar calendar) {
        final DateFormat dateFormat = android.text.format.DateFormat
                .getDateFormat(mActivity.getApplicationContext());

        lblScheduledDate.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Hides with GONE so the row takes no space, and also disables clicks and focus so a hidden
     * lookup label cannot be triggered.
     */
    private void setVisibile(View view, boolean visible){
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setEnabled(visible);
        view.setClickable(visible);
        view.setFocusable(visible);
    }

    /**
     * Opens the date dialog seeded with mCalendar's year, zero-based month and day, plus a title
     * and an explanatory message.
     */
    private void showDatePicker() {
        Bundle args = new Bundle();
        args.putInt("year", mCalendar.get(Calendar.YEAR));
        args.putInt("month", mCalendar.get(Calendar.MONTH));
        args.putInt("day", mCalendar.get(Calendar.DAY_OF_MONTH));
        args.putString("title", getString(R.string.scheduled_date));
        args.putString("message", getString(R.string.note_you_will_receive_inspections_assigned_up_to_the_date_entered_));
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        // This fragment receives the picked date in onDatePicked.
        datePickerFragment.setDatePickerFragmentListener(this);
        datePickerFragment.setArguments(args);
        // The dialog is shown through the activity's fragment manager under the tag
        // "date_picker_fragment".
        datePickerFragment.show(mActivity.getSupportFragmentManager(), "date_picker_fragment");
    }

    /**
     * Receives right-pane lookup results. It only updates the fields; the text boxes show the new
     * codes when onResume copies the fields back.
     */
    @Override
    public void onLookup(Intent data) {
        String lookupType = data.getExtras().getString("LookupType");
        String lookupResult = data.getExtras().getString("LookupResult");
        Log.d(TAG, "onLookup: lookupType: " + lookupType + " lookupResult: " + lookupResult);
        // The result is routed by comparing LookupType with the string resources the lookup
        // handlers sent, so those strings must stay the same on both sides. Unmatched types are
        // ignored.
        if(lookupType.equals(getString(R.string.property))) mPropCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.building))) mBuildingCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.unit))) mUnitCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.ddproperty))) mDDPropCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.ddunit))) mDDUnitCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.asset))) mAssetCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.room))) mRoomCodes = lookupResult;
        else if (lookupType.equals(getString(R.string.lblResident)) || lookupType.equals(getString(R.string.lblLease))) mTenantCodes = lookupResult;
    }

    /**
     * Stores the picked date and redraws the label.
     */
    @Override
    public void onDatePicked(int year, int month, int day) {
        // The values go straight into Calendar.set, the same convention showDatePicker used when
        // seeding the dialog with Calendar's zero-based month.
        mCalendar.set(year, month, day);
        setDate(mCalendar);
    }
}
