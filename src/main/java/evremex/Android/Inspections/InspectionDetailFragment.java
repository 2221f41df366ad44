/*
 * Shows the details of one inspection and is the launch point for working on it. onCreate reads
 * the inspection id from the "hMy" argument and loads the inspection and its root detail. It also
 * loads the location record its pointer type names, the tenant, the owner, the PHA flag and the
 * user-defined field captions. onCreateView then binds every label, fills the values for that
 * pointer type and hides rows that do not apply. The mShowing* flags it sets keep the section
 * header toggles from re-showing those rows later. The Previous, Next and View Log buttons and the
 * PHA menu item open other screens, as a right-pane fragment on extra-large screens or as an
 * activity otherwise, while a shared TimeLogger in Global.timeLog lives from onCreate until
 * onDestroy.
 */
package evremex.Android.Inspections;

import DataClasses.Asset;
import DataClasses.Building;
import DataClasses.DDProperty;
import DataClasses.DDUnit;
import DataClasses.InspDetail;
import DataClasses.Inspection;
import DataClasses.Owner;
import DataClasses.Property;
import DataClasses.Room;
import DataClasses.Tenant;
import DataClasses.TimeLogger;
import DataClasses.Unit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * onCreate fills the model fields that onCreateView and the click handlers read. The view fields
 * stay null until onCreateView has bound them, and every visibility helper below dereferences
 * them, so the helpers must only run after binding.
 */
@SuppressWarnings("unused")
public class InspectionDetailFragment extends Fragment
{
	// Debug
	private static final String TAG = "InspMobile.InspDetFrag";

	// Results
	public static final String FRAGMENT_NAME = "inspection_detail_fragment";
	private static final int NO_RESULT = -1;

	// Internal requests
	private final static int TEMPLATE_MAIN = 1;
	/**
	 * Request codes passed to startActivityForResult: TEMPLATE_MAIN for the template screen,
	 * TIME_LOG for the time log screen on small screens, PHA_INFO for the PHA info activity. The
	 * extra-large template launch uses the literal 100 instead.
	 */
	private final static int TIME_LOG = 2;
	private final static int PHA_INFO = 3;

	// Current inspection information
	private int hInspection;
	/**
	 * Built in onCreate from hInspection, the nonzero "hMy" argument, which is also forwarded as
	 * "hMy" to the template and time log screens. It stays null if onCreate fails before this
	 * point, which is why onCreateView guards its use.
	 */
	private Inspection mInspection;
	/**
	 * Root detail of the inspection, whose name is shown as the template name in the scheduling
	 * group.
	 */
	private InspDetail mInspDetail;

	/**
	 * Each caption label has a matching value label. onCreateView binds them all, and the
	 * visibility helpers always hide or show a caption and its value together so a row never shows
	 * half a pair.
	 */
	private TextView lblTemplateName;
	private TextView lblTemplateNameValue;
	private TextView lblInspectionType;
	private TextView lblInspectionTypeValue;
	private TextView lblDuration;
	private TextView lblDurationValue;
	private TextView lblNotes;
	private TextView lblNotesValue;
	private TextView lblProperty;
	private TextView lblPropertyValue;
	private TextView lblBuilding;
	private TextView lblBuildingValue;
	private TextView lblUnit;
	private TextView lblUnitValue;
	private TextView lblRoom;
	private TextView lblRoomValue;
	private TextView lblAddress;
	private TextView lblAddressValue;
	private TextView lblTenant;
	private TextView lblTenantValue;
	private TextView lblPrimaryPhone;
	private TextView lblSecondaryPhone;
	private TextView lblPrimaryPhoneValue;
	private TextView lblSecondaryPhoneValue;

	/**
	 * Asset rows apply only to the ASSET pointer type. hideAssetFields hides all eight for every
	 * other type.
	 */
	private TextView lblAsset;
	private TextView lblAssetValue;
	private TextView lblAssetMake;
	private TextView lblAssetMakeValue;
	private TextView lblAssetModel;
	private TextView lblAssetModelValue;
	private TextView lblAssetSerial;
	private TextView lblAssetSerialValue;

	/**
	 * Owner rows stay visible only when an owner was found, webVersion is above 4.2 and the
	 * pointer type is not BUILDING.
	 */
	private TextView lblOwner;
	private TextView lblOwnerValue;
	private TextView lblOwnerPrimaryPhone;
	private TextView lblOwnerSecondaryPhone;
	private TextView lblOwnerPrimaryPhoneValue;
	private TextView lblOwnerSecondaryPhoneValue;
	private TextView lblOwnerEmail;
	private TextView lblOwnerEmailValue;

	/**
	 * Captions come from mUserDefinedNames and values from getUserDefined0 to getUserDefined4, so
	 * field 1 pairs with index 0 and getUserDefined0.
	 */
	private TextView lblUserDefined1;
	private TextView lblUserDefinedValue1;

	private TextView lblUserDefined2;
	private TextView lblUserDefinedValue2;

	private TextView lblUserDefined3;
	private TextView lblUserDefinedValue3;

	private TextView lblUserDefined4;
	private TextView lblUserDefinedValue4;

	private TextView lblUserDefined5;
	private TextView lblUserDefinedValue5;

	/**
	 * These rows describe the inspection this one was made from and are shown only while
	 * getOriginalId is positive.
	 */
	private TextView lblOriginalId;
	private TextView lblOriginalIdValue;

	private TextView lblOriginalName;
	private TextView lblOriginalNameValue;

	private TextView lblOriginalInspectedDate;
	private TextView lblOriginalInspectedDateValue;

	private TextView lblOriginalPrimaryResult;
	private TextView lblOriginalPrimaryResultValue;

	private TextView lblOriginalSecondaryResult;
	private TextView lblOriginalSecondaryResultValue;

	private TextView lblOriginalNote;
	private TextView lblOriginalNoteValue;

	/**
	 * Used only when the inspection has more than one contact id. With one or none, the single
	 * tenant rows are used instead.
	 */
	private ListView listViewContactList;

	// Activity and associated variables
	private FragmentActivity mActivity = null;
	/**
	 * Only the record matching the pointer type is loaded; the rest stay null. An asset also loads
	 * its unit, or its property when it has no unit, and a room also loads its unit, so mUnit can
	 * be set for UNIT, ROOM and ASSET inspections.
	 */
	private Property mProperty = null;
	private Building mBuilding = null;
	private Unit mUnit = null;
	private DDProperty mDDProperty = null;
	private DDUnit mDDUnit = null;
	private Room mRoom = null;
	/**
	 * In onCreate this is set only for unit-based inspections when webVersion is below 3.3.
	 * onCreateView may load it later from the inspection's single contact id, and HasTenants and
	 * setContactFieldsVisibility treat a non-null value as one tenant.
	 */
	private Tenant mTenant;
	/**
	 * Set by setOwner, and left null when no owner row exists or webVersion is 4.2 or lower.
	 */
	private Owner mOwner;
	private Asset mAsset = null;
	/**
	 * True when the unit has a row in the unit PHA info table, or else when the loaded tenant's
	 * person id has a row in the tenant PHA info table. It decides whether the PHA menu is
	 * inflated.
	 */
	private boolean mIsPHA = false;
	/**
	 * Captions read in Id order; onCreateView reads entries 0 to 4 for the five user-defined
	 * fields.
	 */
	private String[] mUserDefinedNames = null;
	/**
	 * Holds the time at which the fragment object was constructed. The Next button takes today's
	 * date from it, and the confirm dialog writes its date and time as the new schedule.
	 */
	private GregorianCalendar mCalendar = new GregorianCalendar();

	/// Field visibility tracking
	private boolean mVisibleLocationFields = true;
	/**
	 * The mVisible* flags hold whether each section header's group is expanded and are flipped on
	 * every header tap. The mShowing* flags record which location rows apply to the pointer type,
	 * so expanding the location group never reveals a row that was hidden for that type.
	 */
	private boolean mVisibleContactFields = true;
	private boolean mVisibleSchedulingFields = true;
	private boolean mVisibleOriginalInspection = true;
	private boolean mShowingBuilding = true;
	private boolean mShowingUnit = true;
	private boolean mShowingAsset = true;
	private boolean mShowingRoom = true;

	/**
	 * Selects the two-pane path: fragments replace R.id.right_pane in the hosting activity instead
	 * of separate activities being started.
	 */
	private boolean mIsXLargeScreen = false;

	/**
	 * Override onCreate to perform class initialization
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Any failure below is logged and shown as an alert. The fragment carries on with whatever
		// fields were set before the failure, so later code must cope with null model fields.
		try
		{
			Log.d(TAG, "State: onCreate()");

			super.onCreate(savedInstanceState);

			// Save activity
			mActivity = this.getActivity();

			// Check screen compatibility
			mIsXLargeScreen = Common.isXLargeScreen(mActivity);

			// Get the fragment arguments.
			final Bundle bundle = this.getArguments();
			// A missing bundle and a missing or zero "hMy" both end in the same exception, because
			// getInt falls back to 0 when the key is absent.
			if(bundle == null)
			{
				throw new Exception("Invalid Inspection ID");
			}

			this.hInspection = bundle.getInt("hMy", 0);
			if(this.hInspection == 0)
			{
				throw new Exception("Invalid Inspection ID");
			}

			// Create and open new time log
			Global.timeLog = new TimeLogger(this.hInspection);

			// Create objects associated with this inspection
			this.mInspection = new Inspection(this.hInspection);
			// The root detail comes from the inspection just built, so the inspection must be
			// constructed first.
			this.mInspDetail = mInspection.getRootInspDetail();
			// getPointerId is read as the id of a different record type depending on this value;
			// an unlisted type loads nothing.
			Inspection.PointerType pt = this.mInspection.getPointerType();
			switch(pt)
			{
				case PROPERTY:
					this.mProperty = new Property(this.mInspection.getPointerId());
					break;
				case BUILDING:
					this.mBuilding = new Building(this.mInspection.getPointerId());
					break;
				case UNIT:
					this.mUnit = new Unit(this.mInspection.getPointerId());
					break;
				case ASSET:
					this.mAsset = new Asset(this.mInspection.getPointerId());

					// An asset with a unit id of 0 belongs directly to a property, so the property
					// is loaded. Otherwise its unit is loaded, which enables the tenant, owner and
					// PHA steps below; onCreateView repeats the same test to set isAsset.
					if(this.mAsset.gethUnit() == 0)
					{
						this.mProperty = new Property(this.mAsset.gethProperty());
					}
					else
					{
						this.mUnit = new Unit(this.mAsset.gethUnit());
					}
					break;
				case ROOM:
					// Loading the room's unit as well lets room inspections share the unit's
					// address, tenant, owner and PHA lookups.
					this.mRoom = new Room(this.mInspection.getPointerId());
					this.mUnit = new Unit(this.mRoom.gethUnit());
					break;
				case DDPROPERTY:
					this.mDDProperty = new DDProperty(this.mInspection.getPointerId());
					break;
				case DDUNIT:
					this.mDDUnit = new DDUnit(this.mInspection.getPointerId());
					break;
				default:
					break;
			}

			// Get the tenant information for this unit
			if (this.mUnit != null)
			{
				// On webVersion below 3.3 the tenant is taken from the room when there is one,
				// else from the unit. On newer versions tenants come from the inspection itself in
				// onCreateView.
				if (Global.webVersion < 3.3)
				{
					if (this.mRoom != null)
					{
						this.mTenant = new Tenant(this.mRoom.gethTenant());
					}
					else
					{
						this.mTenant = new Tenant(this.mUnit.gethTenant());
					}
				}

				// Get owner information
				setOwner(mUnit.gethMy());


				// Determine if this is a PHA unit
				long hUnitPHA = Global.ds.getLong("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.UNIT_PHA_INFO.getName() + " WHERE hMy = ? ", new String[] { String.valueOf(this.mUnit.gethMy()) }, false);
				// getLong is compared against 0, so only a nonzero hMy returned for this unit
				// marks it as PHA.
				this.mIsPHA = (hUnitPHA != 0);
			}

			// The tenant lookup runs only when the unit was not already matched and a tenant was
			// loaded above. On webVersion 3.3 or later mTenant is still null here, so only the
			// unit check applies.
			if(!this.mIsPHA && this.mTenant != null)
				{
				long hTenantPHA = Global.ds.getLong("SELECT hMyPerson FROM " + DataStoreHelper.DatabaseTable.TENANT_PHA_INFO.getName() + " WHERE hMyPerson = ? ", new String[] { String.valueOf(this.mTenant.gethMyPerson()) }, false);
				this.mIsPHA = (hTenantPHA != 0);
			}

			// Load the user defined field names
			mUserDefinedNames = Global.ds.getStringArray("SELECT Text, Id FROM " + DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(false) + " ORDER BY Id");

			// State that this fragment has an options menu.  Use onCreateOptionsMenu() to create the menu items.
			setHasOptionsMenu(true);
		}
		catch(Exception e)
		{
			// The alert shows the exception message prefixed with the screen context, and the same
			// text goes to the log and the exception logger.
			e.printStackTrace();

			String msg = "Error creating Inspection Detail screen: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(this.getActivity(), msg, true);
		}

	}

	/**
	 * Override onResume
	 */
	@Override 
	public void onResume()
	{
		// Only logs the state change and defers to the superclass; failures are reported the same
		// way as in the other lifecycle methods.
		try
		{
			Log.d(TAG, "state: onResume()");

			super.onResume();

		}
		catch (Exception e)
		{
			String msg = "Error resuming the Inspection Detail screen: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(mActivity, msg, true);
		}
	}

	/**
	 * Override onPause when leaving screen
	 */
	@Override 
	public void onPause()
	{
		// Only logs the state change and defers to the superclass, reporting failures with the
		// shared alert.
		try
		{
			Log.d(TAG, "state: onPause()");

			super.onPause();

		}
		catch (Exception e)
		{
			String msg = "Error pausing the Inspection Detail screen: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);
			Common.ysiDialog.Alert(mActivity, msg, true);
		}
	}

	/**
	 * Override onDestroy to process stopping time
	 */
	@Override 
	public void onDestroy()
	{
		// Closes out the shared time log that onCreate opened for this inspection.
		Log.d(TAG, "state: onDestroy()");

		if(Global.timeLog != null)
		{
			// Stop time and close time log
			try
			{
				// Stops the clock only if one is running. Global.timeLog is cleared below even
				// when stopping throws, so no later screen sees this log.
				if(Global.timeLog.TimeStarted())
					Global.timeLog.stopTime();
			}
			catch (Exception e)
			{
				String msg = "Error posting time log event: " + e.getMessage();
				Common.Utils.logException(msg, e);
				Log.e(TAG, msg);
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
			}
		}
		Global.timeLog = null;
		super.onDestroy();	
	}

	/**
	 * The PHA menu exists only when mIsPHA was set in onCreate, so non-PHA inspections show no
	 * extra menu item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu file. Add items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		try
		{
			Log.d(TAG, "Creating menuset");

			// Display the "View PHA Info" MenuItem only if the unit is an PHA unit
			if(this.mIsPHA)
				inflater.inflate(R.menu.pha_info_menu, menu);
		}
		catch(Exception e)
		{
			String msg = "Could not create menuset: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);

			// Display the error message to the user
			Common.ysiDialog.Alert(mActivity, msg, true);
		}
	}

	/**
	 * Only the PHA info item is handled here; every other item, and any item that throws, falls
	 * through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			Log.d(TAG, "Processing selected menu item");


			// Handle item selection
			final int itemID = item.getItemId();

			// The click is reported as handled even when mUnit is null and nothing opens.
			if(itemID == R.id.infoPHA)
			{
				// Make sure we have a valid unit before continuing.
				if(this.mUnit != null)
				{
					// One intent carries the extras for both paths. On extra-large screens its
					// extras bundle becomes the fragment's arguments, so both targets receive
					// hInspection, hUnit, UnitCode and, when known, hTenant.
					final Intent intent = new Intent(mActivity, InfoPHA.class);
					// Stuff extras into the intent.
					intent.putExtra("hInspection", this.hInspection);
					intent.putExtra("hUnit", this.mUnit.gethMy());
					intent.putExtra("UnitCode", this.mUnit.getCode());
					if(this.mTenant != null)
						intent.putExtra("hTenant", this.mTenant.gethMyPerson());

					if(mIsXLargeScreen)
					{
						// webVersion 6.3 or higher gets InfoPHAFragment and anything lower gets
						// InfoPHAFragmentOld. Both replace the right pane under the same tag.
						if (Global.webVersion >= 6.3f) {

							final InfoPHAFragment fragment = new InfoPHAFragment();
							// Set arguments
							fragment.setArguments(intent.getExtras());

							FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
							transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							transaction.replace(R.id.right_pane, fragment, "info_pha_fragment");
							// Adding to the back stack lets Back return to this detail screen
							// rather than leaving the pane empty.
							transaction.addToBackStack(null);

							// Commit the transaction
							transaction.commit();
						}
						else {
							final InfoPHAFragmentOld fragment = new InfoPHAFragmentOld();
							// Set arguments
							fragment.setArguments(intent.getExtras());

							FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
							transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
							transaction.replace(R.id.right_pane, fragment, "info_pha_fragment");
							transaction.addToBackStack(null);

							// Commit the transaction
							transaction.commit();
						}
					}
					else
						// Start Activity for result
						this.startActivityForResult(intent, PHA_INFO);
				}

				// Return true indicating that we have processed the menu click.
				return true;
			}

		}
		catch (Exception e)
		{
			// The alert here passes false, unlike the lifecycle failures, and the method then
			// returns the superclass result.
			String msg = "Unable to process selected menu item: " + e.getMessage();
			Common.Utils.logException(msg, e);
			Log.e(TAG, msg);

			// Display the error message to the user
			Common.ysiDialog.Alert(mActivity, msg, false);
		}

		// Return the value from the superclass indicating that no action was taken
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the ListView's height to the summed measured height of every row plus the dividers
	 * between them, so the list shows all its rows at full height. Nothing happens when the list
	 * has no adapter.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView)
	{
		// Get the ListView's adapter; nothing to measure without one
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int divider = listView.getDividerHeight();

		// Used to hold the height of our ListView during iteration
		int totalHeight = 0;

		// The width spec carries the list's current width in UNSPECIFIED mode, so rows are
		// measured without a width limit.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

		View listItem = null;

		// Iterate through all views in the adapter
		int listItemCount = listAdapter.getCount();
		for (int i = 0; i < listItemCount; i++)
		{
			// Ask the adapter for the next view
			listItem = listAdapter.getView(i, listItem, listView);

			// Set the desired width and WRAP_CONTENT height on the reused view
			if (i == 0) {
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				listItem.setLayoutParams(params);
			}
			// Individually measure each view
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			// Add measured height of this view to our accumulator
			totalHeight += listItem.getMeasuredHeight();
		}

		// Apply the measured height to the list params
		ViewGroup.LayoutParams listViewParams = listView.getLayoutParams();
		// There is one divider fewer than rows. For example, three rows of 40 px with a 2 px
		// divider give 120 + 2 × 2 = 124 px.
		listViewParams.height = totalHeight + ((listItemCount - 1) * divider);

		listView.setLayoutParams(listViewParams);
	}

	/**
	 * True when a tenant was loaded directly or the inspection lists at least one tenant. It
	 * decides whether the contact header row is shown.
	 */
	private Boolean HasTenants() {
			Boolean hasTenants = false;
			if (mTenant != null || (mInspection.Tenants() != null && mInspection.Tenants().length > 0))
			{
				hasTenants = true;
			}
		return hasTenants;
	}

	/**
	 * The inspection's own tenant list wins, and only its first entry is shown. mTenant is the
	 * fallback, and with neither the labels keep their blank text.
	 */
	private void SetTenantFields() {
		if (mInspection.Tenants() != null && mInspection.Tenants().length > 0) {
			Tenant tenant = mInspection.Tenants()[0];
			if (tenant != null) {
				lblTenantValue.setText(tenant.getTenantNameStatus());
				lblPrimaryPhoneValue.setText(tenant.getPhoneNumber1());
				lblSecondaryPhoneValue.setText(tenant.getPhoneNumber2());
			}
		} else if(mTenant != null){
			lblTenantValue.setText(mTenant.getTenantNameStatus());
			lblPrimaryPhoneValue.setText(mTenant.getPhoneNumber1());
			lblSecondaryPhoneValue.setText(mTenant.getPhoneNumber2());
		}
	}

	/**
	 * Does nothing without an owner, leaving the owner values blank.
	 */
	private void SetOwnerFields() {
		if (mOwner != null)
		{
			lblOwnerValue.setText(mOwner.getName());
			lblOwnerPrimaryPhoneValue.setText(mOwner.getPhoneNumber1());
			lblOwnerSecondaryPhoneValue.setText(mOwner.getPhoneNumber2());
			lblOwnerEmailValue.setText(mOwner.getEmail());
		}
	}

	/**
	 * Set the dynamic values onto the form
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Binds the views, blanks and fills the values for the pointer type, wires the click
		// handlers and then sets visibility. The background pass runs last because it reads the
		// visibility set before it.
		final View root = inflater.inflate(R.layout.inspection_detail_fragment, container, false);

		final TextView lblSubTitle = (TextView)root.findViewById(R.id.lblSubTitle);
		// The subtitle string is formatted with the inspection id.
		lblSubTitle.setText(this.getString(R.string.inspection_, this.hInspection));

		int rowCount = 0;

		this.lblProperty = (TextView)root.findViewById(R.id.lblProperty);
		this.lblPropertyValue = (TextView)root.findViewById(R.id.lblPropertyValue);

		this.lblBuilding = (TextView)root.findViewById(R.id.lblBuilding);
		this.lblBuildingValue = (TextView)root.findViewById(R.id.lblBuildingValue);

		this.lblUnit = (TextView)root.findViewById(R.id.lblUnit);
		this.lblUnitValue = (TextView)root.findViewById(R.id.lblUnitValue);

		this.lblAsset = (TextView)root.findViewById(R.id.lblAsset);
		this.lblAssetValue = (TextView)root.findViewById(R.id.lblAssetValue);

		this.lblAssetMake = (TextView)root.findViewById(R.id.lblAssetMake);
		this.lblAssetMakeValue = (TextView)root.findViewById(R.id.lblAssetMakeValue);

		this.lblAssetModel = (TextView)root.findViewById(R.id.lblAssetModel);
		this.lblAssetModelValue = (TextView)root.findViewById(R.id.lblAssetModelValue);

		this.lblAssetSerial = (TextView)root.findViewById(R.id.lblAssetSerial);
		this.lblAssetSerialValue = (TextView)root.findViewById(R.id.lblAssetSerialValue);

		this.lblRoom = (TextView)root.findViewById(R.id.lblRoom);
		this.lblRoomValue = (TextView)root.findViewById(R.id.lblRoomValue);

		this.lblAddress = (TextView)root.findViewById(R.id.lblAddress);
		this.lblAddressValue = (TextView)root.findViewById(R.id.lblAddressValue);
		// The address and phone values are underlined because they are tappable: the address opens
		// a map and the phones open the dialer.
		this.lblAddressValue.setPaintFlags(this.lblAddressValue.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		this.lblTenant = (TextView)root.findViewById(R.id.lblTenant);

		this.lblTenantValue = (TextView)root.findViewById(R.id.lblTenantValue);

		this.lblPrimaryPhone = (TextView)root.findViewById(R.id.lblPrimaryPhone);
		this.lblPrimaryPhoneValue = (TextView)root.findViewById(R.id.lblPrimaryPhoneValue);
		this.lblPrimaryPhoneValue.setPaintFlags(this.lblPrimaryPhoneValue.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		this.lblSecondaryPhone = (TextView)root.findViewById(R.id.lblSecondaryPhone);
		this.lblSecondaryPhoneValue = (TextView)root.findViewById(R.id.lblSecondaryPhoneValue);
		this.lblSecondaryPhoneValue.setPaintFlags(this.lblSecondaryPhoneValue.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		this.lblOwner = (TextView)root.findViewById(R.id.lblOwner);
		this.lblOwnerValue = (TextView)root.findViewById(R.id.lblOwnerValue);

		this.lblOwnerPrimaryPhone = (TextView)root.findViewById(R.id.lblOwnerPrimaryPhone);
		this.lblOwnerPrimaryPhoneValue = (TextView)root.findViewById(R.id.lblOwnerPrimaryPhoneValue);
		this.lblOwnerPrimaryPhoneValue.setPaintFlags(this.lblOwnerPrimaryPhoneValue.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		this.lblOwnerSecondaryPhone = (TextView)root.findViewById(R.id.lblOwnerSecondaryPhone);
		this.lblOwnerSecondaryPhoneValue = (TextView)root.findViewById(R.id.lblOwnerSecondaryPhoneValue);
		this.lblOwnerSecondaryPhoneValue.setPaintFlags(this.lblOwnerSecondaryPhoneValue.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

		this.lblOwnerEmail = (TextView)root.findViewById(R.id.lblOwnerEmail);
		this.lblOwnerEmailValue = (TextView)root.findViewById(R.id.lblOwnerEmailValue);

		this.lblTemplateName = (TextView)root.findViewById(R.id.lblTemplate);
		this.lblTemplateNameValue = (TextView)root.findViewById(R.id.lblTemplateValue);

		this.lblInspectionType = (TextView)root.findViewById(R.id.lblInspectionType);
		this.lblInspectionTypeValue = (TextView)root.findViewById(R.id.lblInspectionTypeValue);

		this.lblDuration = (TextView)root.findViewById(R.id.lblEstimatedDuration);
		this.lblDurationValue = (TextView)root.findViewById(R.id.lblEstimatedDurationValue);

		this.lblNotes = (TextView)root.findViewById(R.id.lblNotes);
		this.lblNotesValue = (TextView)root.findViewById(R.id.lblNotesValue);

		this.lblUserDefined1 = (TextView)root.findViewById(R.id.lblUserDefined1);
		this.lblUserDefined2 = (TextView)root.findViewById(R.id.lblUserDefined2);
		this.lblUserDefined3 = (TextView)root.findViewById(R.id.lblUserDefined3);
		this.lblUserDefined4 = (TextView)root.findViewById(R.id.lblUserDefined4);
		this.lblUserDefined5 = (TextView)root.findViewById(R.id.lblUserDefined5);
		this.lblUserDefinedValue1 = (TextView)root.findViewById(R.id.lblUserDefinedValue1);
		this.lblUserDefinedValue2 = (TextView)root.findViewById(R.id.lblUserDefinedValue2);
		this.lblUserDefinedValue3 = (TextView)root.findViewById(R.id.lblUserDefinedValue3);
		this.lblUserDefinedValue4 = (TextView)root.findViewById(R.id.lblUserDefinedValue4);
		this.lblUserDefinedValue5 = (TextView)root.findViewById(R.id.lblUserDefinedValue5);

		this.lblOriginalId = (TextView)root.findViewById(R.id.lblOriginalId);
		this.lblOriginalIdValue = (TextView)root.findViewById(R.id.lblOriginalIdValue);

		this.lblOriginalName = (TextView)root.findViewById(R.id.lblOriginalName);
		this.lblOriginalNameValue = (TextView)root.findViewById(R.id.lblOriginalNameValue);

		this.lblOriginalInspectedDate = (TextView)root.findViewById(R.id.lblOriginalInspectedDate);
		this.lblOriginalInspectedDateValue = (TextView)root.findViewById(R.id.lblOriginalInspectedDateValue);

		this.lblOriginalPrimaryResult = (TextView)root.findViewById(R.id.lblOriginalPrimaryResult);
		this.lblOriginalPrimaryResultValue = (TextView)root.findViewById(R.id.lblOriginalPrimaryResultValue);

		this.lblOriginalSecondaryResult = (TextView)root.findViewById(R.id.lblOriginalSecondaryResult);
		this.lblOriginalSecondaryResultValue = (TextView)root.findViewById(R.id.lblOriginalSecondaryResultValue);

		this.lblOriginalNote = (TextView)root.findViewById(R.id.lblOriginalNote);
		this.lblOriginalNoteValue = (TextView)root.findViewById(R.id.lblOriginalNoteValue);

		listViewContactList = (ListView)root.findViewById(R.id.contacts_list);

		final LinearLayout rowLocation = (LinearLayout)root.findViewById(R.id.rowLocation);
		// Tapping a section header flips that group's flag and re-applies visibility for the whole
		// group.
		rowLocation.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mVisibleLocationFields = !mVisibleLocationFields;
				setLocationFieldsVisibility(mVisibleLocationFields);
			}
		});


		final LinearLayout rowContact = (LinearLayout)root.findViewById(R.id.rowContact);
		rowContact.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mVisibleContactFields = !mVisibleContactFields;
				setContactFieldsVisibility(mVisibleContactFields);
			}
		});

		final LinearLayout rowScheduling = (LinearLayout)root.findViewById(R.id.rowScheduling);
		rowScheduling.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mVisibleSchedulingFields = !mVisibleSchedulingFields;
				setSchedulingFieldsVisibility(mVisibleSchedulingFields);
			}
		});

		final LinearLayout rowOriginalInspection = (LinearLayout)root.findViewById(R.id.rowOriginalInspection);
		rowOriginalInspection.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				mVisibleOriginalInspection = !mVisibleOriginalInspection;
				setOriginalFieldVisible(mVisibleOriginalInspection);
			}
		});

		// Blank values
		this.lblPropertyValue.setText("");
		// Values start blank so rows that do not apply read empty, and the dial, email and map
		// handlers do nothing for empty text.
		this.lblBuildingValue.setText("");
		this.lblUnitValue.setText("");
		this.lblAssetValue.setText("");
		this.lblAssetMakeValue.setText("");
		this.lblAssetModelValue.setText("");
		this.lblAssetSerialValue.setText("");
		this.lblRoomValue.setText("");
		this.lblTenantValue.setText("");
		this.lblPrimaryPhoneValue.setText("");
		this.lblSecondaryPhoneValue.setText("");

		this.lblOwnerValue.setText("");
		this.lblOwnerPrimaryPhoneValue.setText("");
		this.lblOwnerSecondaryPhoneValue.setText("");
		this.lblOwnerEmailValue.setText("");

		// Set only for an asset that hangs off a property whose record loaded. Later it hides the
		// unit rows and shows the contact rows for such assets.
		boolean isAsset = false;
		if (this.mInspection != null)
		{
			this.lblTemplateNameValue.setText(mInspDetail.getName());
			this.lblDurationValue.setText(this.getString(R.string._min_,this.mInspection.getEstimatedDuration()));
			this.lblAddressValue.setText("");
			this.lblInspectionTypeValue.setText(this.mInspection.getInspectionType());
			this.lblNotesValue.setText(this.mInspection.getSchedulingNotes());
			// The property code comes from the inspection for every pointer type, not from a
			// loaded record.
			this.lblPropertyValue.setText(this.mInspection.getPropertyCode());
			switch(this.mInspection.getPointerType())
			{
				case PROPERTY:
					// Show property information only
					if(this.mProperty != null)
					{
						this.lblAddressValue.setText(this.mProperty.getFullAddress());
					}
					break;
				case BUILDING:
					// Show property, building
					if(this.mBuilding != null)
					{
						this.lblBuildingValue.setText(this.mBuilding.getCode());
						this.lblAddressValue.setText(this.mBuilding.getFullAddress());
						// Building inspections fill tenant fields but not owner fields; owner rows
						// are hidden for buildings further down anyway.
						SetTenantFields();
					}
					break;
				case UNIT:
					// Show property, building if it exists, unit
					if(this.mUnit != null)
					{
						this.lblUnitValue.setText(this.mUnit.getCode());
						this.lblAddressValue.setText(this.mUnit.getFullAddress());
						SetTenantFields();
						SetOwnerFields();
					}
					break;
				case DDPROPERTY:
					if(this.mDDProperty != null)
					{
						this.lblAddressValue.setText(this.mDDProperty.getFullAddress());
					}
					break;
				case DDUNIT:
					if(this.mDDUnit != null)
					{
						this.lblUnitValue.setText(this.mDDUnit.getCode());
						this.lblAddressValue.setText(this.mDDUnit.getFullAddress());
					}
					break;
				case ROOM:
					// Show property, building if it exists, unit and room
					if(this.mRoom != null)
					{
						if(this.mUnit != null)
						{
							this.lblUnitValue.setText(this.mUnit.getCode());
							this.lblAddressValue.setText(this.mUnit.getFullAddress());
						}
						this.lblRoomValue.setText(this.mRoom.getCode());
						SetTenantFields();
						SetOwnerFields();
					}
					break;
				case ASSET:
					// Virtual Property or Unit
					if(this.mAsset != null)
					{
						this.lblAssetValue.setText(this.mAsset.getCode());
						this.lblAssetMakeValue.setText(this.mAsset.getMake());
						this.lblAssetModelValue.setText(this.mAsset.getModel());
						this.lblAssetSerialValue.setText(this.mAsset.getSerial());

						if(this.mAsset.gethUnit() == 0)
						{
							if(this.mProperty != null)
							{
								this.lblAddressValue.setText(this.mProperty.getFullAddress());
								isAsset = true;
							}
						}
						else
						{
							if(this.mUnit != null)
							{
								this.lblUnitValue.setText(this.mUnit.getCode());
								this.lblAddressValue.setText(this.mUnit.getFullAddress());
							}

							// Tenant and owner fields are filled for unit-based assets even when
							// the unit itself could not be shown.
							SetTenantFields();
							SetOwnerFields();
						}
					}
					break;
			}

			final Long[] hTenants;
			hTenants = this.mInspection.getContactIds();
			ArrayList<SimpleContact> contactList = new ArrayList<SimpleContact>();
			// Only more than one contact id builds the list. With zero or one, the else branch
			// shows a single tenant instead.
			if(hTenants != null && hTenants.length > 1)
			{
				for(long h : hTenants)
				{
					Tenant t;
					String name = "";
					try
					{
						// A tenant that fails to load is logged and skipped, so the list can hold
						// fewer entries than there are ids.
						t = new Tenant(h);
						name = t.getTenantName();
						contactList.add(new SimpleContact(name, h));
					}
					catch (Exception e)
					{
						Log.d(TAG, "Error with getting tenant name for contact list");
					}
				}
				// The height is fixed to the rows right after the adapter is set, so the list
				// shows every contact.
				ListAdapter lstContactList = new SimpleContactAdapter(mActivity, contactList);
				listViewContactList.setAdapter(lstContactList);
				setListViewHeightBasedOnChildren(listViewContactList);
				// Tapping a contact opens ContactInformation with that tenant's id as "contactId"
				// and 1L as "contactType".
				listViewContactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						// Get the item that was clicked
						SimpleContact selectedListItem = (SimpleContact) parent.getItemAtPosition(position);

						final Intent intent = new Intent(getActivity().getBaseContext(), ContactInformation.class);
						intent.putExtra("contactId", selectedListItem.id);
						intent.putExtra("contactType", Long.valueOf(1L));
						startActivity(intent);
					}
				});
			}
			else
			{
				// A tenant loaded in onCreate is reused. Otherwise one is built from the
				// inspection's contact id and kept in mTenant, which HasTenants and
				// setContactFieldsVisibility then count as one tenant. A failure is printed and
				// the labels keep their earlier text.
				try
				{
					if(mTenant == null) //Not already initialized
						this.mTenant = new Tenant(this.mInspection.getContactId());
					this.lblTenantValue.setText(this.mTenant.getTenantName());
					this.lblPrimaryPhoneValue.setText( this.mTenant.getPhoneNumber1());
					this.lblSecondaryPhoneValue.setText( this.mTenant.getPhoneNumber2());
				}
				catch(Exception e){
					e.printStackTrace(System.err);
				}
			}
		}

		// If this is a commercial unit then change the lblTenant to 'lblLease'
		if(this.mUnit != null && this.mUnit.isCommercial())
			this.lblTenant.setText(R.string.lblLeaseColon);

		// Initialization for calling the phone numbers
		final View.OnClickListener ocl = new OnClickListener()
		{
			// Shared by all four phone values: it reads the tapped label's text and opens the
			// dialer with a tel: URI, doing nothing when the text is empty.
			public void onClick(View v)
			{
				try
				{
					// Get the information in the line, there should be a phone number here?
					TextView tv = (TextView)v;
					if(!tv.getText().toString().equals(""))
					{
						final Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + tv.getText().toString()));
						startActivity(intent);
					}
				}
				catch (Exception e)
				{
					String msg = "Unable to load the dialer: " + e.getMessage();
					Common.Utils.logException(msg, e);
					Common.ysiDialog.Alert(mActivity, msg, false);
				}
			}
		};

		// Opens an email app chooser with a mailto: URI built from the tapped label's text, doing
		// nothing when the text is empty.
		final OnClickListener eocl = new OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// Get the information in the line, there should be an email address here
					TextView tv = (TextView)v;
					if(!tv.getText().toString().equals(""))
					{
						final Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:" + tv.getText().toString()));
						startActivity(Intent.createChooser(intent, null));
					}
				}
				catch (Exception e)
				{
					String msg = "Unable to load the email client: "
							+ e.getMessage();
					Common.Utils.logException(msg, e);
					Common.ysiDialog.Alert(mActivity, msg, false);
				}
			}
		};

		// Link the phone numbers to the dialer
		this.lblPrimaryPhoneValue.setOnClickListener(ocl);
		this.lblSecondaryPhoneValue.setOnClickListener(ocl);

		// Link the owner phone numbers to the dialer
		this.lblOwnerPrimaryPhoneValue.setOnClickListener(ocl);
		this.lblOwnerSecondaryPhoneValue.setOnClickListener(ocl);

		// Link the email to the email address
		this.lblOwnerEmailValue.setOnClickListener(eocl);


		// Initialize the map capability
		this.lblAddressValue.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(!lblAddressValue.getText().toString().equals(""))
				{
					try
					{
						// Newlines become spaces and spaces become '+', so "A B\nC" is queried as
						// "A+B+C".
						final Uri uri = Uri.parse("geo:0,0?q=" + lblAddressValue.getText().toString().replace('\n', ' ').replace(' ', '+'));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
					catch (Exception e)
					{
						String msg = "Unable to load the map: " + e.getMessage();
						Common.Utils.logException(msg, e);
						Common.ysiDialog.Alert(mActivity, msg, false);
					}
				}
			}
		});

		// Set the onClick events
		final Button btnPrevious = (Button)root.findViewById(R.id.btnPrevious);
		// On extra-large screens the broadcast and the cleared Global.viewFinalizedInspection flag
		// allow this inspection to be reopened in the same session. Popping the back stack then
		// returns the pane to its previous state. On small screens the activity finishes with
		// RESULT_OK.
		btnPrevious.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (mIsXLargeScreen)
				{
					// Unhide the button and set the global false so we can reopen this inspection in the same session
					mActivity.sendBroadcast(new Intent("evremex.Android.Inspections.IgnoreFinalizedInspection"));
					Global.viewFinalizedInspection = false;

					// Remove the fragment from the stack, this way we can return to the selection state.
					mActivity.getSupportFragmentManager().popBackStackImmediate();
				}
				else
				{
					// Return to the calling activity
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}



			}
		});

		// Only dates are compared, because both values are parsed from "yyyy-MM-dd". An inspection
		// scheduled for today or earlier opens the template directly, while a later date asks for
		// confirmation first.
		final Button btnNext = (Button)root.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Log.d(TAG, "Next button clicked");

					// If the scheduled date is after today's date then ask for confirmation, otherwise proceed on to the template screen.
					final SimpleDateFormat cDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					// The scheduled date must be in yyyy-MM-dd form; otherwise parse throws and
					// the catch below shows the alert.
					Date scheduledDate = cDateFormatter.parse(mInspection.getScheduledDate());
					Date currentDate = cDateFormatter.parse(DateFormat.format("yyyy-MM-dd", mCalendar).toString());

					if(scheduledDate.compareTo(currentDate) > 0)
					{
						CustomDialogFragment futureConfirmDialog = new CustomDialogFragment();
						futureConfirmDialog.setMessage(getString(R.string.work_on_future_inspection_));
						futureConfirmDialog.setPositiveButton(getString(R.string.btnOk), mDialogClickListener);
						futureConfirmDialog.setNegativeButton(getString(R.string.btnCancel), mDialogClickListener);
						futureConfirmDialog.show(mActivity.getSupportFragmentManager(), "future_insp_dialog_fragment");
					}
					else
					{
						// Open the template screen for this inspection
						final Intent intent = new Intent(mActivity, TemplateMain.class);
						intent.putExtra("hMy", hInspection);

						// Both launches go through the hosting activity, so its onActivityResult
						// receives the result. The confirm dialog path instead launches from this
						// fragment with TEMPLATE_MAIN.
						if (mIsXLargeScreen)
						{
							// Start the template activity
							mActivity.startActivityForResult(intent, 100);
						}
						else
						{
							// Move to the TemplateMain screen
							mActivity.startActivityForResult(intent, TEMPLATE_MAIN);
						}
					}
				}
				catch(Exception e)
				{
					String msg = "Unable to proceed the template details screen: " + e.getMessage();
					Common.Utils.logException(msg, e);
					Log.e(TAG, msg);

					// Display the error message to the user
					Common.ysiDialog.Alert(mActivity, msg, false);
				}
			}
		});

		// Opens the time log for this inspection, either as a right-pane fragment added to the
		// back stack or as an activity started with TIME_LOG.
		final Button btnViewLog = (Button)root.findViewById(R.id.btnViewLog);
		btnViewLog.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Log.d(TAG, "Proceeding to Inspection time log.");

				final Intent intent = new Intent(mActivity, TimeLogScreen.class);
				intent.putExtra("hMy", hInspection);

				if (mIsXLargeScreen)
				{
					final TimeLogScreenFragment fragment = new TimeLogScreenFragment();
					// Set arguments
					fragment.setArguments(intent.getExtras());

					FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.right_pane, fragment, "time_log_fragment");
					transaction.addToBackStack(null);

					// Commit the transaction
					transaction.commit();
				}
				else
				{
					// Move to the TimeLogScreen screen
					startActivityForResult(intent, TIME_LOG);

				}
			}
		});

		// Configure the arrangement of the fields on the form
		if (mInspection != null)
		{
			// Each branch hides the location rows that do not apply to the pointer type and clears
			// the matching mShowing* flags, so the location header toggle leaves those rows
			// hidden.
			if (mInspection.getPointerType() == Inspection.PointerType.PROPERTY)
			{
				mShowingBuilding = false;
				mShowingUnit = false;
				mShowingAsset = false;
				mShowingRoom = false;

				setVisibility(this.lblBuilding, false);
				setVisibility(this.lblBuildingValue, false);
				setVisibility(this.lblUnit, false);
				setVisibility(this.lblUnitValue, false);
				hideAssetFields();
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);
				setVisibility(rowContact, HasTenants());
				setContactFieldsVisibility(HasTenants());

			}
			else if (mInspection.getPointerType() == Inspection.PointerType.DDPROPERTY)
			{
				mShowingBuilding = false;
				mShowingUnit = false;
				mShowingAsset = false;
				mShowingRoom = false;

				setVisibility(this.lblBuilding, false);
				setVisibility(this.lblBuildingValue, false);
				setVisibility(this.lblUnit, false);
				setVisibility(this.lblUnitValue, false);
				hideAssetFields();
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);
				setVisibility(rowContact, HasTenants());
				setContactFieldsVisibility(HasTenants());
			}
			else if (mInspection.getPointerType() == Inspection.PointerType.BUILDING)
			{
				// The building branch leaves the contact rows alone; the common calls after the
				// branches set them from HasTenants.
				mShowingUnit = false;
				mShowingAsset = false;
				mShowingRoom = false;

				setVisibility(this.lblUnit, false);
				setVisibility(this.lblUnitValue, false);
				hideAssetFields();
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);

			}
			else if (mInspection.getPointerType() == Inspection.PointerType.UNIT)
			{
				mShowingBuilding = false;
				mShowingAsset = false;
				mShowingRoom = false;

				setVisibility(this.lblBuilding, false);
				setVisibility(this.lblBuildingValue, false);
				hideAssetFields();
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);
				setVisibility(rowContact, HasTenants());
				setContactFieldsVisibility(HasTenants());
			}
			else if (mInspection.getPointerType() == Inspection.PointerType.DDUNIT)
			{
				mShowingBuilding = false;
				mShowingAsset = false;
				mShowingRoom = false;

				setVisibility(this.lblBuilding, false);
				setVisibility(this.lblBuildingValue, false);
				hideAssetFields();
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);
				setVisibility(rowContact, HasTenants());
				setContactFieldsVisibility(HasTenants());
			}
			else if (mInspection.getPointerType() == Inspection.PointerType.ASSET)
			{
				mShowingBuilding = false;
				mShowingRoom = false;

				setVisibility(this.lblBuilding, false);
				setVisibility(this.lblBuildingValue, false);
				setVisibility(this.lblRoom, false);
				setVisibility(this.lblRoomValue, false);

				// Only a property-attached asset hides the unit rows. A unit-based asset keeps
				// unit and asset rows visible.
				if(isAsset)
				{
					mShowingBuilding = false;
					mShowingUnit = false;

					setVisibility(this.lblBuilding, false);
					setVisibility(this.lblBuildingValue, false);
					setVisibility(this.lblUnit, false);
					setVisibility(this.lblUnitValue, false);
					setVisibility(rowContact, HasTenants());
					setContactFieldsVisibility(HasTenants());
				}
			}
			else if (mInspection.getPointerType() == Inspection.PointerType.ROOM)
			{
				// Room inspections keep building, unit and room rows and hide only the asset rows.
				mShowingAsset = false;

				hideAssetFields();
				setVisibility(rowContact, HasTenants());
				setContactFieldsVisibility(HasTenants());
			}

			// Hide owner information when there is no owner, on older versions or for building inspections
			if(mOwner == null || Global.webVersion <= 4.2 || mInspection.getPointerType() == Inspection.PointerType.BUILDING)
			{
				// These are the same conditions under which setContactFieldsVisibility leaves the
				// owner rows untouched, so the rows stay hidden through later header toggles.
				lblOwner.setVisibility(View.GONE);
				lblOwnerValue.setVisibility(View.GONE);
				lblOwnerPrimaryPhone.setVisibility(View.GONE);
				lblOwnerPrimaryPhoneValue.setVisibility(View.GONE);
				lblOwnerSecondaryPhone.setVisibility(View.GONE);
				lblOwnerSecondaryPhoneValue.setVisibility(View.GONE);
				lblOwnerEmail.setVisibility(View.GONE);
				lblOwnerEmailValue.setVisibility(View.GONE);
			}

			// Set the user defined field names and values
			{
				String defaultName;
				String templateName;

				defaultName = this.getString(R.string.user_defined_, 1);
				// Entries 0 to 4 supply captions for fields 1 to 5. An empty caption falls back to
				// the numbered user_defined_ string; for example, an empty entry 2 labels field 3
				// with the string formatted with 3.
				templateName = mUserDefinedNames[0];
				templateName = (templateName.length() > 0) ? templateName : defaultName;
				this.lblUserDefined1.setText(templateName);
				this.lblUserDefinedValue1.setText(this.mInspection.getUserDefined0());

				defaultName = this.getString(R.string.user_defined_, 2);
				templateName = mUserDefinedNames[1];
				templateName = (templateName.length() > 0) ? templateName : defaultName;
				this.lblUserDefined2.setText(templateName);
				this.lblUserDefinedValue2.setText(this.mInspection.getUserDefined1());

				defaultName = this.getString(R.string.user_defined_, 3);
				templateName = mUserDefinedNames[2];
				templateName = (templateName.length() > 0) ? templateName : defaultName;
				this.lblUserDefined3.setText(templateName);
				this.lblUserDefinedValue3.setText(this.mInspection.getUserDefined2());

				defaultName = this.getString(R.string.user_defined_, 4);
				templateName = mUserDefinedNames[3];
				templateName = (templateName.length() > 0) ? templateName : defaultName;
				this.lblUserDefined4.setText(templateName);
				this.lblUserDefinedValue4.setText(this.mInspection.getUserDefined3());

				defaultName = this.getString(R.string.user_defined_, 5);
				templateName = mUserDefinedNames[4];
				templateName = (templateName.length() > 0) ? templateName : defaultName;
				this.lblUserDefined5.setText(templateName);
				this.lblUserDefinedValue5.setText(this.mInspection.getUserDefined4());
			}
			// A zero original id hides the header row itself. setOriginalFieldVisible also hides
			// the detail rows for any id of 0 or less, even when asked to show them.
			if(this.mInspection.getOriginalId() == 0){
				setVisibility(rowOriginalInspection,false);
			}
			this.lblOriginalIdValue.setText(String.valueOf(this.mInspection.getOriginalId()));
			this.lblOriginalNameValue.setText(this.mInspection.getOriginalName());
			this.lblOriginalInspectedDateValue.setText(this.mInspection.getOriginalInspectedDate());
			this.lblOriginalPrimaryResultValue.setText(this.mInspection.getOriginalPrimaryResult());
			this.lblOriginalSecondaryResultValue.setText(this.mInspection.getOriginalSecondaryResult());
			this.lblOriginalNoteValue.setText(this.mInspection.getOriginalNote());
			setOriginalFieldVisible(true);
			// Applied after every branch and after mTenant may have been loaded above, so a single
			// contact from getContactId counts here.
			setVisibility(rowContact, HasTenants());
			setContactFieldsVisibility(HasTenants());
		}


		///Refresh background display
		{
			// The location, contact and scheduling headers get the header background and restart
			// the count; other rows alternate between the border drawable and the popup background
			// colour. rowOriginalInspection is not in that check, so it takes the alternating
			// background like a field row.
			rowCount = 0;
			final LinearLayout root2 = (LinearLayout)root.findViewById(R.id.rootLayout);
			final int count = root2.getChildCount();
			for(int i=0; i<count; i++)
			{
				// Get the current row
				final LinearLayout row = (LinearLayout)root2.getChildAt(i);

				// If this is a control row then make sure we reset the rowCount to zero
				// This will ensure all rows after control row receives the same row background
				if (row == rowLocation || row == rowContact || row == rowScheduling )
				{
					row.setBackgroundResource(R.drawable.header_background);
					rowCount = 0;
				}
				else if(rowCount % 2 == 0)
				{
					row.setBackgroundResource(R.drawable.border_tablerow);
				}
				else
				{
					row.setBackgroundResource(R.color.popupDefaultBackgroundColor);
				}

				// Count the row only if its first child is visible
				final View column = row.getChildAt(0);
				// Only rows whose first child is visible advance the count, so hidden rows do not
				// break the alternation. A header whose first child is visible counts as 1, so the
				// row after it gets the colour background and the next gets the border.
				if(column.getVisibility() == View.VISIBLE)
				{
					rowCount++;
				}
			}
		}

		return root;
	}

	/**
	 * Adapter for displaying tenants name in a simple format
	 */
	public class SimpleContactAdapter extends ArrayAdapter<SimpleContact> {

		/**
		 * Passes resource 0 because getView inflates contact_list_item itself.
		 */
		private SimpleContactAdapter(Context context, ArrayList<SimpleContact> simpleContacts) {
			super(context, 0, simpleContacts);
		}

		/**
		 * Reuses convertView when given one and sets only the name. A null item leaves the name
		 * text as it was.
		 */
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// Get the simple contact information for this position
			SimpleContact sc = getItem(position);

			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_list_item, parent, false);
			}

			// Lookup view for data population
			TextView tv_Name = (TextView) convertView.findViewById(R.id.contact_list_contact_name);

			// Populate the data into the template view using the data object
			if (sc != null) {
				tv_Name.setText(sc.name);
			}
			return convertView;
		}
	}

	/**
	 * Simple Contact is a basic object holding information for the Contacts widget
	 */
	public class SimpleContact
	{
		/**
		 * "Full Name" for this contact
		 */
		public String name;
		/**
		 * Tenant id from getContactIds, sent as "contactId" when the row is tapped.
		 */
		public Long id;

		private SimpleContact(String name, Long id)
		{
			this.name = name;
			this.id = id;
		}
	}

	/**
	 * Handles the future-date confirmation from the Next button. OK reschedules the inspection and
	 * opens the template, while Cancel does nothing and leaves the user on this screen.
	 */
	final DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:

					try
					{
						// Update the inspection as scheduled for a future date
						final SimpleDateFormat cDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						// Writes the date and time held in mCalendar as the new schedule, the time
						// in 12-hour form such as "02:05PM". It then calls setCompleted(1) and
						// Update before launching the template screen.
						final SimpleDateFormat cTimeFormatter = new SimpleDateFormat("hh:mmaa", Locale.US);
						mInspection.setScheduledDate(cDateFormatter.format(mCalendar.getTime()));
						mInspection.setScheduledTime(cTimeFormatter.format(mCalendar.getTime()));
						mInspection.setCompleted(1);
						mInspection.Update();

						final Intent intent = new Intent(mActivity, TemplateMain.class);
						intent.putExtra("hMy", hInspection);
						// Launched from the fragment with TEMPLATE_MAIN, unlike the direct Next
						// path, which launches through the activity.
						startActivityForResult(intent, TEMPLATE_MAIN);
					}
					catch(Exception e)
					{
						String msg = "Unable to update Schedule Date and Time: " + e.getMessage();
						Common.Utils.logException(msg, e);
						Log.e(TAG, msg);

						// Display the error message to the user
						Common.ysiDialog.Alert(mActivity, msg, false);
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}	

		}
	};

	/**
	 * GONE rather than INVISIBLE, so hidden rows take no space. The view is also disabled, made
	 * non-clickable and non-focusable so a hidden tappable value cannot be triggered.
	 */
	private void setVisibility(View view, boolean visible)
	{
		view.setVisibility((visible ? View.VISIBLE : View.GONE));
		view.setEnabled(visible);
		view.setClickable(visible);
		view.setFocusable(visible);
	}

	/**
	 * Property and address always follow the toggle. Building, unit, asset and room rows follow it
	 * only while their mShowing* flag is still set from onCreateView.
	 */
	private void setLocationFieldsVisibility(boolean visible) {
		setVisibility(this.lblProperty, visible);
		setVisibility(this.lblPropertyValue, visible);
		if(mShowingBuilding)
		{
			setVisibility(this.lblBuilding, visible);
			setVisibility(this.lblBuildingValue, visible);
		}
		if(mShowingUnit)
		{
			setVisibility(this.lblUnit, visible);
			setVisibility(this.lblUnitValue, visible);
		}
		if(mShowingAsset)
		{
			setVisibility(this.lblAsset, visible);
			setVisibility(this.lblAssetValue, visible);
			setVisibility(this.lblAssetMake, visible);
			setVisibility(this.lblAssetMakeValue, visible);
			setVisibility(this.lblAssetModel, visible);
			setVisibility(this.lblAssetModelValue, visible);
			setVisibility(this.lblAssetSerial, visible);
			setVisibility(this.lblAssetSerialValue, visible);
		}
		if(mShowingRoom)
		{
			setVisibility(this.lblRoom, visible);
			setVisibility(this.lblRoomValue, visible);
		}
		setVisibility(this.lblAddress, visible);
		setVisibility(this.lblAddressValue, visible);
	}

	/**
	 * The tenant count comes from the inspection's tenant list, else 1 for a loaded mTenant, else
	 * 0. With 3 tenants only the list shows, with 1 only the single tenant rows show, and with 0
	 * neither shows. The owner rows are touched only when webVersion is above 4.2 and the pointer
	 * type is not BUILDING.
	 */
	private void setContactFieldsVisibility(boolean visible) {
		Tenant[] hTenants = this.mInspection.Tenants();
		int tenantCount = 0;
		if (hTenants != null && this.mInspection.Tenants().length > 0) {
			tenantCount = this.mInspection.Tenants().length;
		}
		else if ( this.mTenant != null) {
			tenantCount = 1;
		}
		Log.v(TAG, "Tenant count: " + String.valueOf(tenantCount) );

		//Show list if more than one tenant
		setVisibility(listViewContactList, (tenantCount > 1 && visible));

		//Show tenant details if only one tennat
		setVisibility(lblTenant, (tenantCount == 1 && visible));
		setVisibility(lblTenantValue, (tenantCount == 1 && visible));
		setVisibility(lblPrimaryPhone, (tenantCount == 1 && visible));
		setVisibility(lblPrimaryPhoneValue, (tenantCount == 1 && visible));
		setVisibility(lblSecondaryPhone, (tenantCount == 1 && visible));
		setVisibility(lblSecondaryPhoneValue, (tenantCount == 1 && visible));

		//Show owner info unless the inspection is on a building
		if(Global.webVersion > 4.2 && this.mInspection.getPointerType() != Inspection.PointerType.BUILDING) {
			setVisibility(lblOwner,  (mOwner != null && visible));
			setVisibility(lblOwnerValue, (mOwner != null && visible));
			setVisibility(lblOwnerPrimaryPhone,  (mOwner != null && visible));
			setVisibility(lblOwnerPrimaryPhoneValue,  (mOwner != null && visible));
			setVisibility(lblOwnerSecondaryPhone,  (mOwner != null && visible));
			setVisibility(lblOwnerSecondaryPhoneValue,  (mOwner != null && visible));
			setVisibility(lblOwnerEmail,  (mOwner != null && visible));
			setVisibility(lblOwnerEmailValue,  (mOwner != null && visible));
		}
	}

	/**
	 * Shows or hides the template, type, duration, notes and all five user-defined rows together.
	 */
	private void setSchedulingFieldsVisibility(boolean visible) {
		setVisibility(this.lblTemplateName, visible);
		setVisibility(this.lblTemplateNameValue, visible);

		setVisibility(this.lblInspectionType, visible);
		setVisibility(this.lblInspectionTypeValue, visible);

		setVisibility(this.lblDuration, visible);
		setVisibility(this.lblDurationValue, visible);

		setVisibility(this.lblNotes, visible);
		setVisibility(this.lblNotesValue, visible);

		setVisibility(this.lblUserDefined1, visible);
		setVisibility(this.lblUserDefined2, visible);
		setVisibility(this.lblUserDefined3, visible);
		setVisibility(this.lblUserDefined4, visible);
		setVisibility(this.lblUserDefined5, visible);
		setVisibility(this.lblUserDefinedValue1, visible);
		setVisibility(this.lblUserDefinedValue2, visible);
		setVisibility(this.lblUserDefinedValue3, visible);
		setVisibility(this.lblUserDefinedValue4, visible);
		setVisibility(this.lblUserDefinedValue5, visible);
	}

	private void setOriginalFieldVisible(boolean visible){
		// A non-positive original id forces the rows hidden whatever was asked, so the
		// original-inspection header toggle cannot reveal empty rows.
		if(this.mInspection.getOriginalId() <= 0){
			visible=false;
		}

		setVisibility(this.lblOriginalId, visible);
		setVisibility(this.lblOriginalIdValue, visible);

		setVisibility(this.lblOriginalName, visible);
		setVisibility(this.lblOriginalNameValue, visible);

		setVisibility(this.lblOriginalInspectedDate, visible);
		setVisibility(this.lblOriginalInspectedDateValue, visible);

		setVisibility(this.lblOriginalPrimaryResult, visible);
		setVisibility(this.lblOriginalPrimaryResultValue, visible);

		setVisibility(this.lblOriginalSecondaryResult, visible);
		setVisibility(this.lblOriginalSecondaryResultValue, visible);

		setVisibility(this.lblOriginalNote, visible);
		setVisibility(this.lblOriginalNoteValue, visible);
	}

	/**
	 * Hides all eight asset caption and value labels. It is used for every pointer type except
	 * ASSET.
	 */
	private void hideAssetFields()
	{
		setVisibility(lblAsset, false);
		setVisibility(lblAssetValue, false);
		setVisibility(lblAssetMake, false);
		setVisibility(lblAssetMakeValue, false);
		setVisibility(lblAssetModel, false);
		setVisibility(lblAssetModelValue, false);
		setVisibility(lblAssetSerial, false);
		setVisibility(lblAssetSerialValue, false);
	}

	/**
	 * Only an owner id greater than 0 creates an Owner, so mOwner stays null when the query finds
	 * nothing. An exception here propagates to onCreate's catch, skipping the PHA check and the
	 * user-defined caption load that follow.
	 */
	private void setOwner(long hUnit) throws Exception
	{
		// Owner information is only available on versions above 4.2
		if(Global.webVersion > 4.2) {
			long hOwner = Global.ds.getLong("SELECT hMyPerson FROM Owner WHERE hUnit = ?", new String[]{String.valueOf(hUnit)}, false);
			if (hOwner > 0) {
				mOwner = new Owner(hOwner);
			}
		}
	}
}
