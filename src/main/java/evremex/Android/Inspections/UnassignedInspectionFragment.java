/*
 * Shows one row of the local UnassignedInspection table and lets the user flip its assignment and
 * start a sync. onCreate reads the arguments and, for a positive id, calls ReadInspection, which
 * fills the m-prefixed fields from that row. onCreateView then copies those fields into the views,
 * hides rows that the pointer type or a missing tenant code rules out, and stripes the table. The
 * Assign button asks for confirmation, toggles bAssigned inside a transaction, queues the id under
 * InspectionsToAssign in Global.asyncHelper and starts a sync. Cancel and back send an ignore
 * broadcast, then either pop the back stack on extra-large screens or finish the host activity.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection.PointerType;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Runs in two modes chosen by mIsXLargeScreen. On extra-large screens it is a pane, and the host
 * activity must implement UnassignedInspectionListener. On other screens it is the only content of
 * an activity, and it ends by finishing that activity.
 */
public class UnassignedInspectionFragment extends Fragment {

	// Static
	private final static String TAG = "evremex.Android.Inspections.UnassignedInspectionFragment"; 
	public final static String FRAGMENT_NAME = "unassigned_inspection_fragment";
	/**
	 * Result code that goBack passes to setResult when the user leaves without assigning.
	 * TryAssignInspections passes 1 after it starts a sync, so the caller can tell the two
	 * outcomes apart.
	 */
	private static final int NO_RESULT = 0xffffffff;

	// Activity & views
	private FragmentActivity mActivity = null;
	private TextView lblSubTitle;
	private TextView lblPropertyLookup;
	private TextView lblBuildingLookup;
	private TextView lblUnitLookup;
	private TextView lblAssetLookup;
	private TextView lblRoomLookup;
	private TextView lblTenantLookup;
	private TextView lblTemplate;
	private TextView lblInspType;
	
	private TextView lblPrimaryPhone;
	private TextView lblEmail;
	private TextView lblAddress;
	private TextView txtAddressValue;

	private TextView txtProperty;
	private TextView txtBuilding;
	private TextView txtUnit;
	private TextView txtAsset;
	private TextView txtRoom;
	private TextView txtTenant;
	private TextView txtNotes;
	private TextView txtTemplate;
	private TextView txtInspType;
	
	private TextView txtPrimaryPhone;
	private TextView txtEmail;
	
	private TextView lblddUDF0;
	private TextView lblddUDF1;
	private TextView lblddUDF2;
	private TextView lblddUDF3;
	private TextView lblddUDF4;

	/**
	 * Values of the five user-defined scheduling fields. Their captions in lblddUDF0 to lblddUDF4
	 * come from the rows of SCHEDULING_USER_DEFINED_FIELDS with Id 1 to 5.
	 */
	private TextView txtScheduleField0;
	private TextView txtScheduleField1;
	private TextView txtScheduleField2;
	private TextView txtScheduleField3;
	private TextView txtScheduleField4;

	private TextView txtDuration;

	private Button btnAssign;
	private Button btnCancel;
	
	/**
	 * Section header rows. The striping loop in onCreateView gives these rows the header
	 * background and resets the alternation at each one.
	 */
	private TableRow rowLocation;
	private TableRow rowContact;
	private TableRow rowScheduling;

	// Variables
	private long mInspectionID = 0;
	/**
	 * Set from the PointerType argument in onCreate. It decides which query ReadInspection runs
	 * and which location rows onCreateView hides.
	 */
	private PointerType mPointerType;
	private String mTenantCode = "";
	private String mPropCode = "";
	private String mBuildingCode = "";
	private String mUnitCode = "";
	private String mAssetCode = "";
	private String mRoomCode = "";
	private String mNotes = "";
	private String mTxtUDF0 = "";
	private String mTxtUDF1 = "";
	private String mTxtUDF2 = "";
	private String mTxtUDF3 = "";
	private String mTxtUDF4 = "";
	private String mTemplateCode = "";
	private String mInspType = "";
	/**
	 * Raw bAssigned column read as text. AssignInspection changes the row only when this is "0" or
	 * "1" (case ignored); the empty initial value left when no row was read matches neither.
	 */
	private String mbAssigned = "";
	/**
	 * Minutes shown through the _min_ string resource. onPause parses this value back out of the
	 * view text.
	 */
	private Integer mDuration = 0;
	private String mPrimaryPhone = "";
	private String mEmail = "";
	/**
	 * Address3 holds the city, state and zipcode that the query joins into one column;
	 * onCreateView puts the three address parts together.
	 */
	private String mAddress1 = "";
	private String mAddress2 = "";
	private String mAddress3 = "";
	
	/**
	 * onPause cancels and purges this timer. A cancelled java.util.Timer rejects any later
	 * schedule call, so using it after a pause would need a new instance.
	 */
	Timer timerDateChangeCheck = new Timer();

	private boolean mIsXLargeScreen = false;

	private Handler mBroadcastMessageHandler = new Handler();

	/**
	 * Set only in onCreateView, and only on extra-large screens, by casting the host activity.
	 */
	private UnassignedInspectionListener mUnassignedInspectionListener;

	// Must be implemented by container activity
	public interface UnassignedInspectionListener {
		/**
		 * The host activity implements this. The cast in onCreateView throws ClassCastException if
		 * it does not.
		 */
		public void onUnassignedInspectionAssign(Intent aIntent);
	}
	
	/**
	 * Fragment has no back-press callback of its own, so the host activity must forward its back
	 * press here to get the broadcast and close.
	 */
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Builds the detail view from fields that onCreate and ReadInspection have already filled; the
	 * fragment lifecycle always runs onCreate first. It hides rows, fills texts, builds the
	 * address and stripes the table, and onResume later refills most of the same texts.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The last two arguments ensure LayoutParams are inflated properly.
		final View rootView = inflater.inflate(R.layout.unassignedinspection_fragment, container, false);

		lblSubTitle = (TextView) rootView.findViewById(R.id.lblSubTitle);
		// onCreate has already set mInspectionID, so the subtitle shows the real id; it shows 0
		// when no id was passed.
		lblSubTitle.setText(getString(R.string.inspection_, mInspectionID));
		
		lblPropertyLookup = (TextView) rootView.findViewById(R.id.lblPropertyLookup);
		lblBuildingLookup = (TextView) rootView.findViewById(R.id.lblBuildingLookup);
		lblUnitLookup = (TextView) rootView.findViewById(R.id.lblUnitLookup);
		lblAssetLookup = (TextView) rootView.findViewById(R.id.lblAssetLookup);
		lblRoomLookup = (TextView) rootView.findViewById(R.id.lblRoomLookup);
		lblTenantLookup = (TextView) rootView.findViewById(R.id.lblTenantLookup);
		lblTemplate = (TextView) rootView.findViewById(R.id.lblTemplate);
		lblInspType = (TextView) rootView.findViewById(R.id.lblInspectionType);

		lblAddress = (TextView) rootView.findViewById(R.id.lblAddress);
		
		txtAddressValue = (TextView) rootView.findViewById(R.id.lblAddressValue);
		// Adds the underline flag to the existing paint flags instead of replacing them, so any
		// other text styling stays in place.
		txtAddressValue.setPaintFlags(txtAddressValue.getPaintFlags() |   
				Paint.UNDERLINE_TEXT_FLAG);
		
		txtProperty = (TextView) rootView.findViewById(R.id.lblPropertyValue);
		txtBuilding = (TextView) rootView.findViewById(R.id.lblBuildingValue);
		txtUnit = (TextView) rootView.findViewById(R.id.lblUnitValue);
		txtAsset = (TextView) rootView.findViewById(R.id.lblAssetValue);
		txtRoom = (TextView) rootView.findViewById(R.id.lblRoomValue);
		txtTenant = (TextView) rootView.findViewById(R.id.lblTenantValue);
		txtNotes = (TextView) rootView.findViewById(R.id.lblNotesValue);
		txtTemplate = (TextView) rootView.findViewById(R.id.lblTemplateValue);
		txtInspType = (TextView) rootView.findViewById(R.id.lblInspectionTypeValue);
		
		txtPrimaryPhone = (TextView) rootView.findViewById(R.id.lblPrimaryPhoneValue);
		txtEmail = (TextView) rootView.findViewById(R.id.lblOwnerEmailValue);

		lblPrimaryPhone = (TextView) rootView.findViewById(R.id.lblPrimaryPhone);
		lblEmail = (TextView) rootView.findViewById(R.id.lblOwnerEmail);

		lblddUDF0 = (TextView) rootView.findViewById(R.id.lblUDF0);
		lblddUDF1 = (TextView) rootView.findViewById(R.id.lblUDF1);
		lblddUDF2 = (TextView) rootView.findViewById(R.id.lblUDF2);
		lblddUDF3 = (TextView) rootView.findViewById(R.id.lblUDF3);
		lblddUDF4 = (TextView) rootView.findViewById(R.id.lblUDF4);

		txtScheduleField0 = (TextView) rootView.findViewById(R.id.txtScheduleField0);
		txtScheduleField1 = (TextView) rootView.findViewById(R.id.txtScheduleField1);
		txtScheduleField2 = (TextView) rootView.findViewById(R.id.txtScheduleField2);
		txtScheduleField3 = (TextView) rootView.findViewById(R.id.txtScheduleField3);
		txtScheduleField4 = (TextView) rootView.findViewById(R.id.txtScheduleField4);

		try
		{
			// Each caption is one row of the user-defined fields table, looked up by Id 1 to 5 to
			// match UDF0 to UDF4. All five share one try with an empty catch, so an exception on
			// one lookup skips the ones after it and leaves those captions as the layout set them.
			lblddUDF0.setText(Global.ds.getString("SELECT Text FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 1 ", new String[]{}));
			lblddUDF1.setText(Global.ds.getString("SELECT Text FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 2 ", new String[]{}));
			lblddUDF2.setText(Global.ds.getString("SELECT Text FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 3 ", new String[]{}));
			lblddUDF3.setText(Global.ds.getString("SELECT Text FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 4 ", new String[]{}));
			lblddUDF4.setText(Global.ds.getString("SELECT Text FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true) + " where Id = 5 ", new String[]{}));

		}
		catch(Exception edd)
		{
		}
		
		txtDuration = (TextView) rootView.findViewById(R.id.txtDuration);

		//Update UI Controls if fragment implementation
		if (mIsXLargeScreen)
		{
			// This makes sure the container activity has implemented the callback
			// interface. If not, it throws an exception
			try {
				// The cast happens only in pane mode. In activity mode the listener stays null and
				// nothing in this class reads it.
				mUnassignedInspectionListener = (UnassignedInspectionListener) mActivity;
			} catch (ClassCastException e) {
				throw new ClassCastException(mActivity.toString() + " must implement FilterListener");
			}
		}

		// Assign button
		btnAssign = (Button) rootView.findViewById(R.id.btnAssign);
		// On OK, AssignInspection first updates bAssigned in the local row, and only then does
		// TryAssignInspections queue the id and sync, so the row is already changed before the
		// sync starts.
		btnAssign.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final CustomDialogFragment alert = new CustomDialogFragment();
				alert.setMessage(rootView.getContext().getString(R.string.assign_selected_inspection));
				alert.setCancelable(true);
				alert.setPositiveButton(getString(R.string.btnOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								AssignInspection();
								//Run sync
								TryAssignInspections();
							}
						});
				alert.setNegativeButton( getString(R.string.btnCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel only closes the dialog; no field or row changes.
								return;
							}
						});

				alert.show(mActivity.getSupportFragmentManager(), "inspection_assign_dialog_fragment");		
			}
		});

		// Cancel button
		btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				goBack();
			}
		});
		
		//Border for header rows
		rowLocation = (TableRow) rootView.findViewById(R.id.rowLocation);
		rowContact = (TableRow) rootView.findViewById(R.id.rowContact);
		rowScheduling = (TableRow) rootView.findViewById(R.id.rowScheduling);
		
		//set hide based on Pointer
		if(mPointerType == PointerType.PROPERTY)
		{
			// A property pointer shows only the property. Every lower location row, the tenant,
			// phone and email rows, and the Contact header are all hidden.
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
			
			makeDisappear(lblPrimaryPhone);
			makeDisappear(txtPrimaryPhone);
			
			makeDisappear(lblEmail);
			makeDisappear(txtEmail);
			
			makeDisappear(rowContact);
		}
		else if(mPointerType == PointerType.BUILDING)
		{
			// A building keeps the property, building and tenant rows, which matches the BUILDING
			// query.
			makeDisappear(lblUnitLookup);
			makeDisappear(txtUnit);
			
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
		}
		else if(mPointerType == PointerType.UNIT)
		{
			// A unit keeps the property, unit and tenant rows.
			makeDisappear(lblBuildingLookup);
			makeDisappear(txtBuilding);
			
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
		}
		else if(mPointerType == PointerType.ASSET)
		{
			// An asset also keeps the unit row, because ReadInspection fills UnitCode for an asset
			// whose row has a unit.
			makeDisappear(lblBuildingLookup);
			makeDisappear(txtBuilding);
			
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
		}
		else if(mPointerType == PointerType.ROOM)
		{
			// A room keeps both unit and room, because the ROOM query selects both codes.
			makeDisappear(lblBuildingLookup);
			makeDisappear(txtBuilding);
			
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
		}
		else if(mPointerType == PointerType.DDPROPERTY){
			
			// Same rows hidden as for PROPERTY, plus the property caption is replaced with the
			// lookupDDProperty label.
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
			
			makeDisappear(lblPrimaryPhone);
			makeDisappear(txtPrimaryPhone);
			
			makeDisappear(lblEmail);
			makeDisappear(txtEmail);
			
			makeDisappear(rowContact);
			
			lblPropertyLookup.setText(R.string.lookupDDProperty);
		}
		else if(mPointerType == PointerType.DDUNIT){
			
			// Hides the tenant, phone and email rows but, unlike DDPROPERTY, leaves the Contact
			// header visible; the unit caption is relabelled.
			makeDisappear(lblBuildingLookup);
			makeDisappear(txtBuilding);
			
			makeDisappear(lblAssetLookup);
			makeDisappear(txtAsset);
			
			makeDisappear(lblRoomLookup);
			makeDisappear(txtRoom);
			
			makeDisappear(lblTenantLookup);
			makeDisappear(txtTenant);
			
			makeDisappear(lblPrimaryPhone);
			makeDisappear(txtPrimaryPhone);
			
			makeDisappear(lblEmail);
			makeDisappear(txtEmail);
			
			lblUnitLookup.setText(R.string.lookupDDUnit);
		}
		
		// Apart from the pointer type, a null or empty tenant code hides the tenant section and
		// its header. For DDPROPERTY and DDUNIT the query selects '' as TenantCode, so this branch
		// always runs for them. It also runs when no row was read, since the field starts as an
		// empty string.
		if(mTenantCode == null){
			makeDisappear(lblTenantLookup);
			makeDisappear(txtTenant);
			
			makeDisappear(lblPrimaryPhone);
			makeDisappear(txtPrimaryPhone);
			
			makeDisappear(lblEmail);
			makeDisappear(txtEmail);
			
			makeDisappear(rowContact);
		} else if(mTenantCode.isEmpty() || mTenantCode.length()<1 ){
			makeDisappear(lblTenantLookup);
			makeDisappear(txtTenant);
			
			makeDisappear(lblPrimaryPhone);
			makeDisappear(txtPrimaryPhone);
			
			makeDisappear(lblEmail);
			makeDisappear(txtEmail);
			
			makeDisappear(rowContact);
		} 
		
		// Hidden views still get their text; only their visibility is off.
		txtProperty.setText(mPropCode);
		txtBuilding.setText(mBuildingCode);
		txtUnit.setText(mUnitCode);
		txtAsset.setText(mAssetCode);
		txtRoom.setText(mRoomCode);
		txtTenant.setText(mTenantCode);
		txtNotes.setText(mNotes);
		txtTemplate.setText(mTemplateCode);
		txtInspType.setText(mInspType);
		
		txtScheduleField0.setText(mTxtUDF0);
		txtScheduleField1.setText(mTxtUDF1);
		txtScheduleField2.setText(mTxtUDF2);
		txtScheduleField3.setText(mTxtUDF3);
		txtScheduleField4.setText(mTxtUDF4);
		
		txtEmail.setText(mEmail);
		txtPrimaryPhone.setText(mPrimaryPhone);
		
		String addressValue = mAddress1;
		
		// Address2 is appended only when it is non-empty. Address3 is appended whenever it is
		// non-null, even if Address2 is empty or null. For example, address1 "1 Main", Address2
		// "" and Address3 "Town, ST 123" give "1 Main\nTown, ST 123". In SQLite, || with a NULL
		// operand yields NULL, so a missing city, state or zipcode makes Address3 null and it is
		// left out.
		if(mAddress2 != null && !mAddress2.isEmpty()){
			addressValue = addressValue + "\n"+ mAddress2;
		}
		if(mAddress3 != null ){
			addressValue = addressValue + "\n"+ mAddress3;
		}
		txtAddressValue.setText(addressValue);

		btnAssign.setText(rootView.getContext().getString(R.string.btnAssign));
		
		//set labels
		DateFormat.getTimeFormat(mActivity.getApplicationContext());
		
		// Formats mDuration through the _min_ resource. onPause later strips every non-digit from
		// this text to get the number back.
		txtDuration.setText(getString(R.string._min_, mDuration));
		
		//alternate rows color
		TableLayout tblUnassigned = (TableLayout) rootView.findViewById(R.id.tblUnassignedInspections);
		// Every child of the table must be a TableRow, or the cast throws. A header row gets the
		// header background and resets the parity to false. Then, like every row, it flips the
		// parity if its first child is visible, so the first data row after a header with a
		// visible first cell gets the plain color, the next one the border, and so on. Rows whose
		// first cell makeDisappear hid still get a background but do not flip the parity, so the
		// visible rows keep alternating.
		int childCount = tblUnassigned.getChildCount();
		boolean isOdd = false;
		for (int i=0; i < childCount; i++) {
			TableRow v = (TableRow) tblUnassigned.getChildAt(i);
			
			//NOT Striped headers
			if(v.equals(rowLocation) || v.equals(rowContact) || v.equals(rowScheduling)){	
				v.setBackgroundResource(R.drawable.header_background);
				isOdd = false;
			} else {
				if (!isOdd) {
					v.setBackgroundResource(R.drawable.border_tablerow);
				} else {
					v.setBackgroundResource(R.color.popupDefaultBackgroundColor);
				}
			}
			if(v.getChildAt(0).getVisibility() == View.VISIBLE){
				isOdd = !isOdd;
			}
		}
		
		return rootView;
	}

	/**
	 * Reads the arguments and loads the row before any view exists. That is why ReadInspection
	 * null-checks the schedule views before it updates them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "State: onCreate()");
		super.onCreate(savedInstanceState);

		//Init activity context
		mActivity = this.getActivity();
		
		// This flag picks the pane or activity mode used by onCreateView, goBack and
		// TryAssignInspections.
		mIsXLargeScreen = Common.isXLargeScreen(mActivity);

		Bundle extras = getArguments();
		// Without arguments, the pointer type comes from int2Entity(0). InspID defaults to 0, and
		// 0 skips ReadInspection, leaving every field at its initial empty value.
		if (extras != null) 
			mPointerType = PointerType.int2Entity(extras.getInt("PointerType"));
		else
			mPointerType = PointerType.int2Entity(0);

		// Hide the soft keyboard
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		//Read mInspectionID for incoming intent
		mInspectionID = extras.getLong("InspID", 0);

		//If mInspectionID == 0 then this is new.
		if (mInspectionID > 0)
		{
			//Fetch inspection data
			ReadInspection();
		}
	}


	/**
	 * Rewrites the view texts from the fields that onPause saved, so the values shown survive a
	 * pause and resume. Template and inspection type are not rewritten here; only onCreateView
	 * sets them.
	 */
	@Override
	public void onResume()
	{
		DateFormat.getDateFormat(mActivity.getApplicationContext());
		
		txtProperty.setText(mPropCode);
		txtBuilding.setText(mBuildingCode);
		txtUnit.setText(mUnitCode);
		txtAsset.setText(mAssetCode);
		txtRoom.setText(mRoomCode);
		txtTenant.setText(mTenantCode);
		txtNotes.setText(mNotes);
		
		txtPrimaryPhone.setText(mPrimaryPhone);
		txtEmail.setText(mEmail);
		
		txtScheduleField0.setText(mTxtUDF0);
		txtScheduleField1.setText(mTxtUDF1);
		txtScheduleField2.setText(mTxtUDF2);
		txtScheduleField3.setText(mTxtUDF3);
		txtScheduleField4.setText(mTxtUDF4);
		txtDuration.setText(getString(R.string._min_, mDuration));

		super.onResume();
	}

	/**
	 * Copies the current view texts back into the fields so that onResume and a rebuilt view show
	 * the same values. Phone, email, address and the schedule fields are not copied back.
	 */
	@Override
	public void onPause()
	{
		//kill timer
		timerDateChangeCheck.cancel();
		timerDateChangeCheck.purge();
				
		// Values from TextView Controls
		mPropCode = txtProperty.getText().toString();
		mBuildingCode = txtBuilding.getText().toString();
		mUnitCode = txtUnit.getText().toString();
		mAssetCode = txtAsset.getText().toString();
		mRoomCode = txtRoom.getText().toString();
		mTenantCode = txtTenant.getText().toString();
		mNotes = txtNotes.getText().toString();
		mTemplateCode = txtTemplate.getText().toString();
		mInspType = txtInspType.getText().toString();
		// Keeps only the digits of the duration text: a text of 45 followed by a unit word gives
		// 45, and separate numbers are joined into one. A text with no digits leaves an empty
		// string, and Integer.valueOf then throws NumberFormatException.
		mDuration = Integer.valueOf(txtDuration.getText().toString().replaceAll("\\D", ""));
		
		
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Sends the ignore broadcast, then closes the way the fragment was opened. In pane mode it
	 * pops the back stack immediately; otherwise it finishes the host activity with NO_RESULT.
	 */
	private void goBack()
	{
		// Broadcast the intent
		mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreUnassignedInspection"));

		if (mIsXLargeScreen)
			mActivity.getSupportFragmentManager().popBackStackImmediate();
		else
		{
			mActivity.setResult(NO_RESULT);
			mActivity.finish();
		}
	}

	/**
	 * Loads one UnassignedInspection row, matched by hmy, into the fields. Each pointer type has
	 * its own query that selects real codes only for the location levels it shows, and '' for the
	 * rest, so hidden views get empty text. Every query uses the same column aliases, so the one
	 * reading block below serves all of them. A pointer type with no branch leaves the cursor null
	 * and the fields unchanged.
	 */
	private void ReadInspection()
	{
		Cursor cs = null;
		try
		{
			if (mPointerType == PointerType.PROPERTY)
			{
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, ifnull(n.TenantCode,'') TenantCode, n.TemplateCode TemplateName, "
						+ "n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ " , n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				 
				cs = Global.ds.Read(query);
			} else if (mPointerType == PointerType.BUILDING)
			{
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, n.BuildingCode BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, ifnull(n.TenantCode,'') TenantCode, n.TemplateCode TemplateName, "
						+ "       n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				cs = Global.ds.Read(query);
			} else if (mPointerType == PointerType.UNIT)
			{
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, n.UnitCode UnitCode, '' AssetCode, '' RoomCode, ifnull(n.TenantCode,'') TenantCode, n.TemplateCode TemplateName, "
						+ "       n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				cs = Global.ds.Read(query);
			} else if (mPointerType == PointerType.DDPROPERTY)
			{
				// The tenant code is fixed to '' so that onCreateView hides the contact section.
				// The extra Tenant column is never read.
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, '' TenantCode, '()' Tenant, n.TemplateCode TemplateName, "
						+ "n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				 
				cs = Global.ds.Read(query);
			} else if (mPointerType == PointerType.DDUNIT)
			{
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, n.UnitCode UnitCode, '' AssetCode, '' RoomCode, '' TenantCode, '()' Tenant, n.TemplateCode TemplateName, "
						+ "       n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				cs = Global.ds.Read(query);
			} else if (mPointerType == PointerType.ASSET)
			{
				// For an asset, a separate lookup of the row's unit code chooses between two
				// queries. With a unit, the unit and tenant codes are selected; without one, both
				// come back as '' and the contact section is hidden. If the lookup throws,
				// unitCode stays empty and the second query runs.
				String unitCode ="";
				try{
					unitCode = Global.ds.getString("SELECT unitCode FROM UnassignedInspection WHERE hmy=?", new String[] {String.valueOf(mInspectionID)});
				} catch (Exception ex){
					
				}
				if(unitCode != null && !unitCode.isEmpty()){
					String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, n.UnitCode UnitCode, n.AssetCode AssetCode, '' RoomCode, ifnull(n.TenantCode,'') TenantCode, n.TemplateCode TemplateName, "
							+ "       n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
							+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
							+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
							+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
							+ "FROM UnassignedInspection n "
							+ "WHERE n.hmy = " + mInspectionID;
					 
					cs = Global.ds.Read(query);
				} else{
				
					String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, '' UnitCode, n.AssetCode AssetCode, '' RoomCode, '' TenantCode, '()' Tenant, n.TemplateCode TemplateName, "
							+ "       n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
							+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
							+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
							+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
							+ "FROM UnassignedInspection n "
							+ "WHERE n.hmy = " + mInspectionID;
					 
					cs = Global.ds.Read(query); 
				}
			} else if (mPointerType == PointerType.ROOM)
			{
				String query = "SELECT n.bAssigned, n.PropertyCode PropCode, '' BuildingCode, n.UnitCode UnitCode, '' AssetCode, n.RoomCode RoomCode, ifnull(n.TenantCode,'') TenantCode, n.TemplateCode TemplateName, " 
						+ "n.InspectionType InspType, n.RequestDate RequestDate, n.ScheduledDate ScheduledDate, "
						+ "n.ScheduledTime ScheduledTime, n.Duration Duration, n.Notes Notes, n.UserDefined0 UDF0, n.UserDefined1 UDF1, n.UserDefined2 UDF2, n.UserDefined3 UDF3, n.UserDefined4 UDF4 "
						+ ", n.PrimaryPhone PrimaryPhone, n.Email Email "
						+ ", n.address1 Address1, n.address2 AS Address2, n.city || ', ' || n.state || ' ' || n.zipcode as Address3 "
						+ "FROM UnassignedInspection n "
						+ "WHERE n.hmy = " + mInspectionID;
				cs = Global.ds.Read(query);
			}

			// Only the first matching row is read. If no row matches, every field keeps its
			// previous value.
			if (cs != null && cs.moveToFirst())
			{
				mPropCode = cs.getString(cs.getColumnIndexOrThrow("PropCode"));
				mBuildingCode = cs.getString(cs.getColumnIndexOrThrow("BuildingCode"));
				mUnitCode = cs.getString(cs.getColumnIndexOrThrow("UnitCode"));
				mAssetCode = cs.getString(cs.getColumnIndexOrThrow("AssetCode"));
				mRoomCode = cs.getString(cs.getColumnIndexOrThrow("RoomCode"));
				mTenantCode = cs.getString(cs.getColumnIndexOrThrow("TenantCode"));
				mNotes = cs.getString(cs.getColumnIndexOrThrow("Notes"));
				mTemplateCode = cs.getString(cs.getColumnIndexOrThrow("TemplateName"));
				mInspType = cs.getString(cs.getColumnIndexOrThrow("InspType"));
				mTxtUDF0 = cs.getString(cs.getColumnIndexOrThrow("UDF0"));
				mTxtUDF1 = cs.getString(cs.getColumnIndexOrThrow("UDF1"));
				mTxtUDF2 = cs.getString(cs.getColumnIndexOrThrow("UDF2"));
				mTxtUDF3 = cs.getString(cs.getColumnIndexOrThrow("UDF3"));
				mTxtUDF4 = cs.getString(cs.getColumnIndexOrThrow("UDF4"));
				mbAssigned = cs.getString(cs.getColumnIndexOrThrow("bAssigned"));
				
				mEmail = cs.getString(cs.getColumnIndexOrThrow("Email"));
				mPrimaryPhone = cs.getString(cs.getColumnIndexOrThrow("PrimaryPhone"));
				
				mAddress1 = cs.getString(cs.getColumnIndexOrThrow("Address1"));
				mAddress2 = cs.getString(cs.getColumnIndexOrThrow("Address2"));
				mAddress3 = cs.getString(cs.getColumnIndexOrThrow("Address3"));
				//Update UI
				if(txtScheduleField0 != null)
					txtScheduleField0.setText(mTxtUDF0);
				if(txtScheduleField1 != null)
					txtScheduleField1.setText(mTxtUDF1);
				if(txtScheduleField2 != null)
					txtScheduleField2.setText(mTxtUDF2);
				if(txtScheduleField3 != null)
					txtScheduleField3.setText(mTxtUDF3);
				if(txtScheduleField4 != null)
					txtScheduleField4.setText(mTxtUDF4);
				
				mDuration = cs.getInt(cs.getColumnIndexOrThrow("Duration"));
			}
		} finally
		{
			// Closes the cursor even when reading throws, for example the IllegalArgumentException
			// that getColumnIndexOrThrow raises for a missing alias.
			if (cs != null)
				cs.close();
		}
	}
	
	/**
	 * Toggles bAssigned in the local row between 0 and 1 inside one transaction.
	 * SetTransactionSuccessful is reached only if the update did not throw, and EndTransaction
	 * always runs in finally, so a failure leaves the row unchanged and shows an alert. mbAssigned
	 * itself is not changed, so it still holds the value from before the toggle.
	 */
	private void AssignInspection(){
		try
		{
			Global.ds.BeginTransaction();
			// Both branches need a positive id. With id 0, or any other bAssigned value, the
			// transaction commits with no change.
			if (mInspectionID > 0 && mbAssigned.equalsIgnoreCase("0"))
			{
				//Assign Inspection.bAssigned = 1
				String sql = "UPDATE UnassignedInspection SET bAssigned = 1 WHERE hmy = " + mInspectionID;
				Global.ds.ExecuteNonQuery(sql);
			}
		    else if (mInspectionID > 0 && mbAssigned.equalsIgnoreCase("1"))
			{
				//UNassign Inspection.bAssigned = 0
				String sql = "UPDATE UnassignedInspection SET bAssigned = 0 WHERE hmy = " + mInspectionID;
				Global.ds.ExecuteNonQuery(sql);
			}

			Global.ds.SetTransactionSuccessful();
		} catch (Exception ex)
		{
			String myerror = "Cannot assign the inspection: " + ex.getMessage();
			Common.Utils.logException(myerror, ex);
			Common.ysiDialog.Alert( mActivity, myerror, false);
		} finally
		{
			Global.ds.EndTransaction();
		}
	}
	
	/**
	 * Queues this inspection for assignment after the sync and asks for an immediate sync. The id
	 * is added only when the device is connected, but it is added before the service and
	 * sync-state checks, so it stays queued even when the sync is refused or no service exists.
	 */
	private void TryAssignInspections()
	{
		SyncService svc = Global.service;
		Common.Connectivity cn = new Common.Connectivity(mActivity.getApplicationContext()); 
		if (cn.isConnected())
		{
			//Set global for the inspection to assign post-sync
			if(!Global.asyncHelper.containsKey("InspectionsToAssign") || Global.asyncHelper.get("InspectionsToAssign") == null)
				Global.asyncHelper.put("InspectionsToAssign", new ArrayList<Object>());
			// Ids are stored as strings. An ArrayList allows duplicates, so assigning twice queues
			// the same id twice.
			Global.asyncHelper.get("InspectionsToAssign").add(String.valueOf(mInspectionID));
			
			Log.d(TAG, "Sync Button clicked.");
			if (svc != null)
			{
				// Starts a sync only when none is already running; otherwise a toast asks the user
				// to try again later.
				if (!Global.service.syncMonitor.isSynchronizing())
				{
					Common.ysiProgressDialog.show( mActivity, getString(R.string.synchronization_is_in_progress_), 0 );
	
					Log.d(TAG, "DoTimedSync(0L)");
					svc.DoTimedSync(0L, true);						
					// In pane mode the pane closes through goBack, which also sends the ignore
					// broadcast. In activity mode the activity finishes with result 1 instead of
					// NO_RESULT.
					if(mIsXLargeScreen)
						goBack();
					else
					{

						mActivity.setResult(1);
						mActivity.finish();
					}
				}
				else
				{
					Toast.makeText(mActivity.getApplicationContext(), R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(mActivity.getApplicationContext(), R.string.unable_to_sync, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			// Without connectivity nothing is queued and only an alert is shown, while the local
			// bAssigned change made by AssignInspection stays in place.
			Common.ysiDialog.Alert( mActivity, getString(R.string.internet_connection_is_not_available), false);
		}

	}

	/**
	 * GONE removes the view from layout so its space collapses, unlike INVISIBLE. Turning off
	 * enabled, clickable and focusable also keeps the view out of touch and focus handling.
	 */
	private void makeDisappear(View view) {
		view.setVisibility(View.GONE);
		view.setEnabled(false);
		view.setClickable(false);
		view.setFocusable(false);
	}
}
