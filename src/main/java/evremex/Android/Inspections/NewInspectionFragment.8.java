package evremex.Android.Inspections;
import DataClasses.Tenant;

import XML.SAX;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener {
	
	private FragmentActivity mActivity = null;
	private lookup_PropertyFragment.LookupListener mLookupListener;
	
	
	private String mTenantCode = "";
	private String mTenantTerm = "Resident";
	private String mPropCode = "";
	private String mBuildingCode = "";
	private String mUnitCode = "";
	private String mAssetCode = "";
	private String mRoomCode = "";
	private String mTenantNameAndStatus = "";
	
	private EditText txtProperty;
	private EditText txtBuilding;
	private EditText txtUnit;
	private TextView txtScheduledDate;
	private TextView txtScheduledTime;
	private GregorianCalendar mCalendar;
	private boolean mIsXLargeScreen = false;
	
	
	private Handler mBroadcastMessageHandler = new Handler();
	
	private void showBuildingTenantsLookup(final String hBuilding) {
		// setIsSynchronizing(true) must return true for this path to run; the background thread
		// releases the flag on the UI thread only after every unit has been refreshed, so a second
		// request made meanwhile gets the toast instead of starting a parallel download.
		if (Global.service.syncMonitor.setIsSynchronizing(true)) {
			Common.Connectivity c = new Common.Connectivity(mActivity.getApplicationContext());
			if (!c.isConnected()) {
				// When offline the lookup still opens, using whatever tenant rows are already
				// stored locally.
				showBuildingTenantsLookup();
			}
			else {				
				String msg;
				if (mTenantTerm.equalsIgnoreCase("Resident"))
					msg = getString(R.string.downloading_residents_data_please_wait_);
				else
					msg = getString(R.string.downloading_leases_data_please_wait_);
				// The dialog is indeterminate and not cancelable, so the user cannot leave it
				// until the worker posts back and dismisses it.
				final ProgressDialog pd = ProgressDialog.show(mActivity, "", msg, true, false);
				
				new Thread(new Runnable() {
					public void run() {
						// Refresh the tenants of every unit in the building before showing the lookup
						Long[] hUnits = Global.ds.getLongArray("SELECT hMy FROM " + DataStoreHelper.DatabaseTable.UNIT.getName() + " WHERE hBuilding = " + hBuilding);
						// Units are refreshed one after another; a failure in one unit shows an
						// alert but does not stop the loop over the remaining units.
						for (Long uid : hUnits)							
							syncUnitTenants(String.valueOf(uid));
						
						// Dismissing the dialog and opening the lookup touch views, so they are
						// posted to the handler created on the UI thread instead of running on the
						// worker.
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
	
	void showTenantsLookup() {
		Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
		lookupIntent.putExtra("LookupType", mTenantTerm.equalsIgnoreCase("Resident")?getString(R.string.lblResident):getString(R.string.lblLease));
		lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
		lookupIntent.putExtra("Column2Label", getString(R.string.lblStatus));
		lookupIntent.putExtra("CompareColCode", "t.TenantCode");
		lookupIntent.putExtra("CompareColDesc", "");
		String args = "";
		String sql = "SELECT DISTINCT t.TenantCode, t.Name || ' (' || t.Status || ')' FROM Tenant t WHERE ifnull(t.TenantCode, '') NOT IN('', 'n/a') ";
		// Only the spaces are removed for this emptiness test, so a field holding just spaces adds
		// no filter; the value actually bound is trimmed.
		if (txtProperty.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
			args += txtProperty.getText().toString().trim();
		}
		if (txtUnit.getText().toString().replace(" ", "").length() > 0) {
			sql += "AND t.hUnit IN (select hMy from Unit where Code IN (?)) ";
			// Bound values are joined with '^', matching the order of the '?' placeholders; with
			// property and unit both set the result looks like "P1^U7".
			args += (args.length() > 0) ? "^" : "";
			args += txtUnit.getText().toString().trim();
		}
		lookupIntent.putExtra("LookupSQL", sql);
		lookupIntent.putExtra("SQLArguments", args);
		lookupIntent.putExtra("isMultiSelect", true);
		// On extra-large screens the lookup is shown as a fragment in the right pane and reports
		// back through mLookupListener; otherwise it is a separate activity whose result arrives
		// under request code 4.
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
			mActivity.startActivityForResult(lookupIntent, 4);
		}
	}
	
	void showPropertyTenantsLookup() {
		Intent lookupIntent = new Intent(mActivity, lookup_Property.class);
		lookupIntent.putExtra("LookupType", mTenantTerm.equalsIgnoreCase("Resident")?getString(R.string.lblResident):getString(R.string.lblLease));
		lookupIntent.putExtra("Column1Label", getString(R.string.lblCode));
		lookupIntent.putExtra("Column2Label", getString(R.string.lblStatus));
		lookupIntent.putExtra("CompareColCode", "t.TenantCode");
		lookupIntent.putExtra("CompareColDesc", "");
		String args = "";
		// The join on Unit drops tenants that have no matching unit row, unlike the query in
		// showTenantsLookup.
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
			mActivity.startActivityForResult(lookupIntent, 4);
		}
	}
	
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
			// The building filter goes through the joined unit, which is why this query needs the
			// join on Unit.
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
			mActivity.startActivityForResult(lookupIntent, 4);
		}
	}
	
	/**
	 * Runs on the worker thread; errors are reported by posting to the UI handler, never by
	 * throwing to the caller.
	 */
	private void syncUnitTenants(final String hUnit) {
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
			
			// The local Tenant table is touched only when the download succeeded, so a failed
			// fetch keeps the existing rows.
			if (ok) {
				try {
					Global.ds.BeginTransaction();
					// Both deletes run before the insert so that a person or unit present in
					// TenantTEMP ends with exactly the downloaded rows and no duplicates; the
					// insert copies the same column list in the same order.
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
					// EndTransaction runs even after a failure; without SetTransactionSuccessful
					// having been reached, the deletes and insert are expected to roll back
					// together.
					Global.ds.EndTransaction();
				}
			}
	}
	
	private void syncPropertyTenants(final String hProperty, final String hUnit) {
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
	
	public interface NewInspectionListener {
		public void onNewInspectionSaved(Intent resultIntent);
    }
	
	@Override
	public void onLookup(Intent intent) {
		// The lookup type string is compared with localized resource strings, so it must be the
		// same text the lookup was launched with under "LookupType".
		String lookupType = intent.getExtras().getString("LookupType");
		String lookupResult = intent.getExtras().getString("LookupResult");
		Log.d("evremex.Android.Inspections.NewInspectionFragment", "onLookup: lookupType: " + lookupType + " lookupResult: " + lookupResult);		
		if (lookupType.equals(getString(R.string.property))) {
			mPropCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.building))) {
			mBuildingCode = lookupResult;
		} else if (lookupType.equals(getString(R.string.unit))) {
			mUnitCode = lookupResult;
			// Cleared first so that a failed query leaves an empty summary instead of the previous
			// unit's tenant.
			mTenantNameAndStatus = ""; 
			try {
				// The replace removes " ()" when Status is empty, giving "Name" rather than "Name
				// ()"; LIMIT 1 keeps only one tenant of the unit.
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
					String[] names = Global.ds.getStringArray("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE TenantCode in (" + sql + ") ");
					for (String name : names) {
						// Each name ends with the platform line separator, so the summary carries
						// a trailing line break.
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
		// Only the date fields are set, so any time chosen earlier is kept; month is zero-based as
		// Calendar expects.
		mCalendar.set(Calendar.YEAR, year);  
		mCalendar.set(Calendar.MONTH, month);  
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		// Formatting follows the device's locale date setting.
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mActivity.getApplicationContext());
		txtScheduledDate.setText(df.format(mCalendar.getTime()));
	}

	@Override
	public void onTimePicked(int hour, int minute) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		mCalendar.set(Calendar.MINUTE, minute);
		java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(mActivity.getApplicationContext());
		txtScheduledTime.setText(df.format(mCalendar.getTime()));
	}
	
	private boolean isPropertyCommercial(String propCode) {
		boolean isComercial = false;
		try {
			long CommercialId = Global.ds.getLong("select iTypeCommercial from " + DataStoreHelper.DatabaseTable.PROPERTY.getName() + " where Code = ? ",
				new String[] {propCode});
			// Any non-zero iTypeCommercial counts as commercial; a missing row or query error
			// yields false.
			if (CommercialId != 0) isComercial = true;
		}	
		catch (Exception ex) {
		}
		return isComercial;
	}
}
