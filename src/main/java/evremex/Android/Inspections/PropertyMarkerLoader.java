/*
 * Loads map markers in the background for the inspections scheduled on one date. It reads every
 * inspection id from the local database and keeps those whose scheduled date matches. It then
 * finds each inspection's address and zip through the record it points to, groups the inspection
 * ids by address, geocodes each address and builds one PropertyMarker for each address it can
 * locate. Errors are shown as Toasts on the UI thread, so the context must be a FragmentActivity.
 * The last result is cached and delivered again when loading restarts.
 */
package evremex.Android.Inspections;

import DataClasses.Asset;
import DataClasses.Building;
import DataClasses.DDProperty;
import DataClasses.DDUnit;
import DataClasses.Inspection;
import DataClasses.Property;
import DataClasses.Room;
import DataClasses.Unit;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PropertyMarkerLoader extends
		AsyncTaskLoader<ArrayList<PropertyMarker>> {

	public static final String LOG_TAG = "PropertyMarkerLoader";
	private Calendar mDate;

	private Context mContext;

	/**
	 * Set after every background run, even one that failed.
	 */
	private boolean attemptedLoad;

	private Hashtable<String, LatLng> mAddressHash;
	private ArrayList<PropertyMarker> mPropertyMarkers = null;
	private ArrayList<Inspection> mInspections = null;
	private Global mApplication;
	private DateFormat mLocalDF;

	public PropertyMarkerLoader(Context context, Calendar date) {
		super(context);
		this.mContext = context;
		attemptedLoad = false;
		mLocalDF = android.text.format.DateFormat
				.getDateFormat(this.mContext);
		mDate = date;
	}

	@Override
	protected void onStartLoading() {
		// A failed first load leaves mPropertyMarkers null, so the next start runs the load again
		// instead of delivering null.
		if (mPropertyMarkers != null && attemptedLoad) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mPropertyMarkers);
		} else {
			// Otherwise force a load
			forceLoad();
		}
	}

	@Override
	public ArrayList<PropertyMarker> loadInBackground() {
		// An exception here is shown to the user, and the method then returns whatever list was
		// cached before, which is null if no load has succeeded yet.
		try {
			getPropertyMarkers();
		} catch (Exception e) {
			final String msg = e.getMessage();
			((FragmentActivity) mContext).runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
					 .show();
				 }
			 });
		}
		attemptedLoad = true;
		return mPropertyMarkers;
	}

	/**
	 * Groups the chosen inspections under the key "address: zip", geocodes each key and stores the
	 * result in mPropertyMarkers.
	 */
	public void getPropertyMarkers() throws Exception {
		mInspections = getInspections(mDate);
		Hashtable<String, ArrayList<Integer>> markers = new Hashtable<>();
		Hashtable<String, String> propertyCodes = new Hashtable<>();
		LatLng latLng;
		mAddressHash = new Hashtable<>();
		ArrayList<PropertyMarker> propertyMarkers = new ArrayList<>();

		String address;
		String[] addressSplit;

		try {

			for (Inspection inspection : mInspections) {
				addressSplit = getInspectionAddress(inspection);

				// For example, address "12 Main St" and zip "10001" give the key "12 Main St:
				// 10001", and every inspection with that key joins the same id list.
				address = addressSplit[0] + ": " + addressSplit[1];
				if (markers.containsKey(address)) {
					markers.get(address).add(inspection.gethMy());
				} else {
					ArrayList<Integer> inspections = new ArrayList<>();
					inspections.add(inspection.gethMy());
					markers.put(address, inspections);
				}

				// If several inspections share an address, the property code of the first one seen
				// is kept.
				if (!propertyCodes.containsKey(address)) {
					propertyCodes.put(address, inspection.getPropertyCode());
				}
			}

			for (String marker : markers.keySet()) {
				String address2 = marker.split(":")[0];
				// Newlines become spaces for the geocoder query and the title, while address2
				// keeps them for the marker's address field.
				address = address2.replace("\n", " ");

				// This keeps the space after the colon, so the example key gives " 10001" and
				// address + zipCode becomes "12 Main St 10001".
				String zipCode = marker.split(":")[1];
				if (mAddressHash.containsKey(marker)) {
					latLng = mAddressHash.get(address2);
				} else {
					Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());
					// This lookup blocks, which is acceptable because it runs on the loader's
					// worker thread. At most one match is requested.
					List<Address> addresses = geoCoder.getFromLocationName(
							address, 1);

					// Tries to get lat and lng using address only
					if (addresses.size() == 1) {
						Address addr = addresses.get(0);
						latLng = new LatLng(addr.getLatitude(), addr
								.getLongitude());
					} else {
						// Tries to get lat and lng using address and zip code

						addresses = geoCoder.getFromLocationName(address
								+ zipCode, 1);
						if (addresses.size() == 1) {
							Address addr = addresses.get(0);
							latLng = new LatLng(addr.getLatitude(), addr
									.getLongitude());
						} else {
							// An address that cannot be located gets no marker, so its inspections
							// are left off the map.
							latLng = null;
						}
					}
				}
				if (latLng != null) {
					propertyMarkers.add(new PropertyMarker(latLng, address
							+ zipCode, markers.get(marker), propertyCodes
							.get(marker), address2 + zipCode));
				}
			}

			// The list is published only after every address has been handled; if an exception
			// occurs, the previous list stays.
			mPropertyMarkers = propertyMarkers;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Loads each inspection by id, parses its scheduled date as "yyyy-MM-dd", which gives midnight
	 * in the default time zone, and keeps it only if that time exactly equals selectedDate's
	 * millis. The caller's Calendar must therefore have its time of day cleared in the same zone.
	 * Inspections with no scheduled date are skipped. Any failure is shown as a Toast, and the
	 * matches found so far are returned.
	 */
	private ArrayList<Inspection> getInspections(Calendar selectedDate) throws Exception
	{
		ArrayList<Inspection> returnInspections = new ArrayList<>();					
		Cursor cursor = null;

		try {			
				Inspection aInspection;
				String strSQL = "SELECT hmy FROM Inspection n";
				cursor = Global.ds.Read(strSQL);
				
				while (cursor.moveToNext()) {
					aInspection = new Inspection(cursor.getInt(0));
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					Date d = null;
					if (aInspection.getScheduledDate() != null) {
						
						d = sdf.parse(aInspection.getScheduledDate());
					
					
						if (d.getTime() == selectedDate.getTimeInMillis() )
						{
							returnInspections.add(aInspection);
						}
					}
				}
			} catch (final Exception ex) {
				final String msg = ex.getMessage();
				((FragmentActivity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
							 .show();
					}
				});
			} finally {
				// The cursor is closed on both success and failure.
				if (cursor != null)
					cursor.close();
			}

			return returnInspections;
		}
	
	/**
	 * Returns {address, zip}. Assets and rooms use their parent property, DD units use their
	 * parent DD property, and the other types use their own record. Any other pointer type leaves
	 * both strings empty, which gives the grouping key ": ".
	 */
	private String[] getInspectionAddress(Inspection inspection) throws Exception
	{
		String[] address  = new String[]{"",""};
		
		switch (inspection.getPointerType())
		{
			case PROPERTY:
				Property property = new Property(inspection.getPointerId());
				address[0] = property.getPMLAddress();
				address[1] = property.getZipCode();
				break;
			case BUILDING:
				Building building = new Building(inspection.getPointerId());
				address[0] = building.getPMLAddress();
				address[1] = building.getZipCode();
				break;
			case DDPROPERTY:
				DDProperty dd = new DDProperty(inspection.getPointerId());
				address[0] = dd.getPMLAddress();
				address[1] = dd.getZipCode();
				break;
			case ASSET:
				Asset asset = new Asset(inspection.getPointerId());
				Property assetProperty = new Property(asset.gethProperty());
				address[0] = assetProperty.getPMLAddress();
				address[1] = assetProperty.getZipCode();
				break;
			case ROOM:
				Room  room = new Room(inspection.getPointerId());
				Property roomProperty = new Property(room.gethProperty());
				address[0] = roomProperty.getPMLAddress();
				address[1] = roomProperty.getZipCode();
				break;
			case UNIT:
				Unit unit = new Unit(inspection.getPointerId());
				address[0] = unit.getPMLAddress();
				address[1] = unit.getZipCode();
				break;
			case DDUNIT:
				DDUnit ddUnit = new DDUnit(inspection.getPointerId());
				DDProperty ddProperty = new DDProperty(ddUnit.gethDDProperty());
				address[0] = ddProperty.getPMLAddress();
				address[1] = ddProperty.getZipCode();
				break;
		}
		return address;
	}
}
