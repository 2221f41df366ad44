package evremex.Android.Inspections;

import DataClasses.Asset;
import DataClasses.Inspection;
import DataClasses.ObservationHeader;
import DataClasses.ObservationItem;
import DataClasses.Property;
import DataClasses.Room;
import DataClasses.TemplateHeader;
import DataClasses.Tenant;
import DataClasses.TenantPHAInfo;
import DataClasses.Unit;
import DataClasses.UnitPHAInfo;

import XML.SAX;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NewInspectionFragment extends Fragment implements lookup_PropertyFragment.LookupListener,
		DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener {

	private HashMap<Long, Long> cachedObservationSystems;
	private Spinner ddTemplateList;
	private Inspection.PointerType mPointerType;
	private Date mRequestDate;
	private EditText txtProperty;
	private TextView txtRequestDate;
	private FragmentActivity mActivity = null;
	private String mTenantTerm = "Resident";
	private Handler mBroadcastMessageHandler = new Handler();

	/**
	 * Copies the observation system into the cache tables.
	 *
	 * @param observationHeaderHmy the observation header hmy
	 * @return id of the cached header, or -1 on failure
	 * @throws Exception the exception
	 */
	private long cacheObservationSystem(long  observationHeaderHmy) throws  Exception {

		// Returns 0 when no header is given, the cached header id when this header was already
		// copied in this session, or -1 as soon as any insert fails.
		long cachedObservationSystemHeader = 0L;
		if(observationHeaderHmy != 0L) {

			// The map keys source header ids to cache header ids, so each observation system is
			// copied only once however many times it is requested.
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
				// The count is checked first, so getLongArray runs only when the header has items.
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
						// The cross reference points at the new cache ids, not the source ids, so
						// cached items stay linked to the cached header.
						values.put("hObservationHeader", Long.valueOf(cachedObservationSystemHeader));
						values.put("hObservationItem", Long.valueOf(lObsItemDetailID));
						values.put("iOrder", Long.valueOf(obsItem.getiOrder(obsHeader.gethMy())));
						long res = Global.ds.Insert(DataStoreHelper.DatabaseTable.OBSERVATION_XREF_CACHE.getName(), values);
						if (res == -1L)
							return -1L;
					}
				}
				// Stored only after every insert succeeded; an early -1 return leaves the header
				// uncached, so a later call copies it again.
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
		// Also disabled and made unclickable and unfocusable, so the hidden view cannot take input
		// or focus.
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
		Calendar cal = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		String dateStringForDB;
		dateStringForDB = sdf.format(mRequestDate);
		String todayStringForDB = sdf.format(cal.getTime());
		// Both dates are formatted as yyyy-MM-dd, so comparing the strings compares the calendar
		// days and ignores the time of day.
		if (dateStringForDB.compareToIgnoreCase(todayStringForDB)<0)
		{
			mRequestDate = cal.getTime();
			// May be called off the UI thread, so the label update is posted to it.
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

		
		try {
			long hProperty = 0;
			if ((txtProperty.getText().toString().trim().length()>0)) {
				try {
					// For these pointer types the field does not hold a single property code, so
					// no property filter is applied and all templates are listed.
					if ((mPointerType==Inspection.PointerType.DDPROPERTY) || (mPointerType==Inspection.PointerType.DDUNIT)) {
						
							hProperty=0;//IS DD
					} else
						hProperty = Global.ds.getLong("select hMy from Property where Code = ?", new String[] {txtProperty.getText().toString().trim()});
					// A lookup that finds nothing or fails also leaves hProperty at 0, which lists
					// all templates.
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
					
					// A template with a property list is shown only when the entered property
					// belongs to that list; a template without a list (hPropList 0) is always
					// shown.
					String sql = "where iType = 3 and hPropList = " + template.gethPropList();
					
					String fc = "select distinct hProperty from listprop2 " + sql;
					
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
			// The current selection is read before the adapter is swapped, so it can be restored
			// by name; when the name is gone, the first item is selected.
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

	/** The de-duplicated property codes of the last sync. */
	private String propertiesClean="";
	
	/**
	 * Sync property.
	 */
	private void syncProperty() {

		// setIsSynchronizing(true) returns false when another sync already holds the flag; every
		// path that got true must reset it to false, including the not-all-filled branch and the
		// outer catch.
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

			// For web versions up to and including 4.1 a property code is required, because those
			// versions sync only the listed codes; newer versions download every property.
			if (((Global.webVersion < 4.1) || Global.webVersion.equals(4.1F)) && (txtProperty.getText().toString().replace(" ", "").length()<1)) {
				bAllFilled=false;
				Common.ysiDialog.Alert(mActivity, getString(R.string.please_enter_a_property_code), false);
			}

			if (bAllFilled) {

				Common.ysiProgressDialog.show(mActivity, getString(R.string.downloading_data_for_properties_), 0);

				Thread downloadPropertyThread = new Thread(new Runnable() {
					public void run() {
						// Resets the request date to the epoch so the download fetches all
						// property data rather than only changes since the last sync.
						Global.service.getPropertyUnitInfoRequestDate = "1970-01-01 00:00:00";
						boolean sync = false;
						try {
							if (Global.webVersion > 4.1) {
								SAX.GetPropertiesInfo(mActivity.getApplicationContext());

							} else {
								// The field may hold several codes separated by "^". Blank and
								// repeated entries are dropped, so "A^^B^A" becomes "A^B", and
								// that string is also stored with the request date.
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


								// Old rows for every property in the temp tables are removed
								// before the temp rows are copied in, so a property that lost
								// units, assets, rooms or tenants on the server loses them here
								// too.
								Global.ds.Delete("Property", "hMy IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Unit", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Asset", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Room", "hProperty IN (SELECT hMy FROM PropertyTEMP)");
								Global.ds.Delete("Tenant", "hProperty IN (SELECT hMy FROM PropertyTEMP)");

								Global.ds.Delete("UnitPHAInfo", "hMy IN (SELECT hMy FROM UnitPHAInfoTEMP)");
								Global.ds.Delete("TenantPHAInfo", "hMyPerson IN (SELECT hMyPerson FROM TenantPHAInfoTEMP)");

								// Rows keyed by their own id are deleted again in case a unit,
								// asset or room moved to a property not in this sync; otherwise
								// the insert below would duplicate its id.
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
								// Unit PHA rows with local changes (isChanged <> 0) are kept, and
								// their downloaded copy is skipped, so edits not yet uploaded
								// survive the sync.
								sql = "INSERT INTO UnitPHAInfo("+UnitPHAInfo.getColNameForSQL()+")  SELECT "+UnitPHAInfo.getColNameForSQL()+" FROM UnitPHAInfoTEMP WHERE hMy NOT IN(SELECT hMY FROM UnitPHAInfo WHERE isChanged <> 0)";
								Global.ds.ExecuteNonQuery(sql);

								sql = "INSERT INTO TenantPHAInfo("+TenantPHAInfo.getColNameForSQL()+") SELECT "+TenantPHAInfo.getColNameForSQL()+" FROM TenantPHAInfoTEMP ";
								Global.ds.ExecuteNonQuery(sql);


								// The request date is written only after the copy is marked
								// successful; if any step throws, EndTransaction rolls back every
								// delete and insert together.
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
						// Always posted, even after a failure, so the sync flag is cleared and the
						// progress dialog closed on the UI thread.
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
		// Claims the sync flag before the connection check; the offline path below opens the
		// lookup without clearing it here.
		if (!Global.service.syncMonitor.setIsSynchronizing(true)) {
			Toast.makeText(mActivity, R.string.synchronization_is_in_progress_please_try_later, Toast.LENGTH_LONG).show();
			return;
		}

		Common.Connectivity mConnectivity = new Common.Connectivity(mActivity.getApplicationContext());
		if (!mConnectivity.isConnected()) {
			// Offline, the pick list is opened straight away from the tenants already stored.
			showTenantsLookup();
		} else {
			String message;
			if (mTenantTerm.equalsIgnoreCase("Resident"))
				message = getString(R.string.downloading_residents_data_please_wait_);
			else
				message = getString(R.string.downloading_leases_data_please_wait_);

			Common.ysiProgressDialog.show(mActivity, message, 0);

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
					ArrayList<Integer> units = new ArrayList<Integer>();
					Cursor unitCursor = null;
					try {
						// Unit ids are read before the version check; they are used only by the
						// per-unit loop for older versions.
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

					// Newer servers sync all tenants of the property in one call; older ones need
					// one call per unit, with progress shown as "n of total".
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
							// Cleared on the UI thread after all downloads, then the pick list is
							// opened.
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




}
