/*
 * Shows a day's inspection properties on a map as an ordered route from a starting point, which is
 * either the device position or a typed address geocoded to a point. Lifecycle setup wires the
 * buttons and asks for a location fix, while the map itself arrives later through onMapReady. The
 * Route and Load buttons set mCurrentOrigin and restart the loader, and onLoadFinished orders the
 * loaded markers, either by a saved code list for the chosen date or by nearest insertion from the
 * origin, then passes them to setRoute, which redraws markers, polylines and the total distance.
 * Fields such as mCurrentOrigin, mSortedList and mSelectedMarkerIndex carry state between these
 * callbacks, and the list screen can return a reordered list that is redrawn the same way.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;
import evremex.Android.Inspections.Common.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Serves as both the loader callback for the marker list and the map-ready callback, so one
 * instance receives the loaded data and the map.
 */
public class RouteFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<PropertyMarker>>, OnMapReadyCallback {
	public static final String LOG_TAG = "com.evremex.inspection.RouteFragment";
	public static final String TAG = "inspection_routes";
	private Context mContext;
	/**
	 * LOADER_ID names the marker loader on each restart; MAP_LIST tags the route list activity so
	 * onActivityResult can recognise its reply.
	 */
	private static final int LOADER_ID = 0x001;
	private static final int MAP_LIST = 0x002;

    private TextView mDate;
    private EditText mStartingLocation;
    private Calendar mCurrentDate;

	/**
	 * Keyed by address and rebuilt in onLoadFinished; when two markers share an address, the later
	 * one replaces the earlier.
	 */
	private Hashtable<String, PropertyMarker> mAddressPropMarkerHash;
	/**
	 * Keyed by map Marker id and rebuilt on every setRoute; used by marker clicks and
	 * centerOnProperty to go from a map marker back to its stop.
	 */
	private Hashtable<String, PropertyMarker> mPropertyMarkerHash;
	private ArrayList<PropertyMarker> mCurrentPropMarkerList;
    /**
     * Saved property codes for the chosen date, filled by loadRoute and consumed once by
     * onLoadFinished, which sets it back to null.
     */
    private ArrayList<String> mOrderedPropCode;

    /**
     * Marker whose info window is open, so a second click on it can close the window instead of
     * reopening it.
     */
    private Marker mLastOpened;
	//user current location
	private PropertyMarker mCurrentLocation;
	//user origin location
	private PropertyMarker mCurrentOrigin;
    /**
     * True while the location button is toggled on; any edit of the start field clears it through
     * the text watcher.
     */
    private boolean mUseCurrentLocation;
    private Button mUseCurrentLocationBtn;
	/**
	 * Set in onLoadFinished's finally block; the location listener reads it to decide whether it
	 * must re-sort the list itself.
	 */
	private boolean mLoaderFinished;
	private LocationListener mLocationListener;

	private MapView mMapView;
	private GoogleMap mMap;
	private Button mListBtn;
	private Button mRouteBtn;
	private Button mLoadBtn;
	private ArrayList<PropertyMarker> mSortedList;
	private TextView mProgressText;

    private boolean mIsXLargeScreen = false;

	/**
	 * Index into mSortedList of the highlighted stop. The drawing loop starts at 1, so the default
	 * 0 and the -1 from a failed indexOf highlight nothing.
	 */
	private int mSelectedMarkerIndex;

    static public RouteFragment newInstance() {
    	RouteFragment routes = new RouteFragment();
        return routes;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept so onDestroy can reach the location service without
		// going through the activity.
		mContext = getActivity().getApplicationContext();
		mIsXLargeScreen = Common.isXLargeScreen(mContext);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a MAP_LIST reply with RESULT_OK and data is used: the returned list replaces the
        // current one and is redrawn with the camera refitted. Errors are logged rather than
        // shown.
        try {
            Log.d(TAG, "Activity state: onActivityResult() " + resultCode);
            switch (requestCode) {
                case MAP_LIST:
                    //result from route list
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        mCurrentPropMarkerList = data.getParcelableArrayListExtra("propertyMarkersResult");
                        setRoute(mCurrentOrigin,
                                mCurrentPropMarkerList, true);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            String msg = "Unable to process result: " + ex.getMessage();
            Common.Utils.logException(msg, ex);
            Log.e(TAG, msg);
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mLoaderFinished = false;
			mUseCurrentLocation = false;

			// Keeps only the calendar date: clear() wipes every field, including the time, so the
			// result is midnight of today. For example, 14:35 becomes 00:00:00.000 on the same
			// day.
			mCurrentDate = Calendar.getInstance();
			int year = mCurrentDate.get(Calendar.YEAR);
			int month = mCurrentDate.get(Calendar.MONTH);
			int day = mCurrentDate.get(Calendar.DAY_OF_MONTH);
			mCurrentDate.clear();
			mCurrentDate.set(year, month, day);

			mDate = (TextView) getView().findViewById(R.id.tvDate);
			mStartingLocation = (EditText) getView().findViewById(R.id.etStartLocation);
            // beforeTextChanged runs on every change, including the text set by the location
            // button, so any change turns the current-location mode off.
            mStartingLocation.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { //before
                    mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_unselected);
                    mUseCurrentLocation = false;
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

			mListBtn = (Button) getView().findViewById(R.id.btnList);
			mListBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The list screen opens only when there are stops. It receives the markers and
                    // the date as MM-dd-yyyy and replies through MAP_LIST.
                    if (mCurrentPropMarkerList != null && mCurrentPropMarkerList.size() > 0) {
                        Intent intent = new Intent(getActivity(), RouteList.class);
                        intent.putExtra("propertyMarkers", mCurrentPropMarkerList);
                        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                        intent.putExtra("CurrentDate", formatter.format(mCurrentDate.getTime()));
                        startActivityForResult(intent, MAP_LIST);
                    }
                    else
                    {
                        String msg = getString(R.string.no_route_to_show);
                        Common.ysiDialog.Alert(getActivity(), msg, false);
                    }
				}
			});

			mRouteBtn = (Button) getView().findViewById(R.id.routeBtn);
			mRouteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Hides the keyboard left open by the start field before routing. Any
						// message from getRoute's exceptions is shown as an alert.
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						getRoute();
					} catch (Exception ex) {
						Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
					}
				}
			});

			mLoadBtn = (Button) getView().findViewById(R.id.routeLoad);
			mLoadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						loadRoute();
					} catch (Exception ex) {
						Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
					}

				}
			});

			// The map arrives asynchronously in onMapReady, so mMap stays null until then, and
			// setRoute checks it before each drawing call.
			mMapView.getMapAsync(this);

            mUseCurrentLocationBtn = (Button) getView().findViewById(R.id.currentLocationBtn);
            mUseCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mUseCurrentLocation){
                        mStartingLocation.setText("");
                        mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_unselected);
                        mUseCurrentLocation = false;
                    }
                    else
                    {
                        // setText fires the watcher, which clears the flag, so the flag must be
                        // set after setText or it would end up false.
                        mStartingLocation.setText(R.string.current_location);
                        mUseCurrentLocationBtn.setBackgroundResource(R.drawable.location_selected);
                        mUseCurrentLocation = true;
                    }
                }
            });

            // One-shot listener: it reverse-geocodes the first fix into the origin, unregisters
            // itself, and re-sorts the route only if the loader has already delivered.
            LocationListener mCurrentlocationlistener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					try {
						LatLng orgpos = new LatLng(location.getLatitude(), location.getLongitude());
						String addressname = "";

						Geocoder gCoder = new Geocoder(getActivity(), Locale.getDefault());
						try {
							List<Address> addresses = gCoder.getFromLocation(orgpos.latitude, orgpos.longitude, 1);
							// Only a single geocoder result replaces the origin. With none,
							// mCurrentOrigin and mCurrentLocation keep their earlier values.
							if (addresses.size() == 1) {
								Address bestAddress = addresses.get(0);
								StringBuilder sb = new StringBuilder();
								for (int i = 0; i < bestAddress.getMaxAddressLineIndex(); i++) {
									if (bestAddress.getAddressLine(i) != null)
										sb.append(bestAddress.getAddressLine(i) + "\n");
								}
								if (bestAddress.getCountryName() != null && !bestAddress.getCountryName().equals(""))
									sb.append(bestAddress.getCountryName());
								addressname = sb.toString();
								mCurrentOrigin = new PropertyMarker(orgpos, bestAddress.getFeatureName(), new ArrayList<Integer>(), getString(R.string.current_location),
										addressname);
								mCurrentLocation = mCurrentOrigin;
							}
						}

						catch (Exception ex) {
							Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
						}

						LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						// Removing updates right after the first fix keeps this handler from
						// running on every later position change.
						lm.removeUpdates(this);

						// If the loader has not finished yet, onLoadFinished does the sort
						// instead, using the origin set above.
						if (mLoaderFinished && mCurrentPropMarkerList != null && mCurrentPropMarkerList.size() > 0) {
							ArrayList<PropertyMarker> sortedList = mCurrentPropMarkerList;
							mCurrentPropMarkerList = Utils.SortLocationNearestInsertion(mCurrentOrigin, sortedList);

							setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
						}
					} catch (Exception ex) {
						Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// A provider going out of service or disabled also unregisters the listener,
					// so no fix will arrive from it afterwards.
					if (status == LocationProvider.OUT_OF_SERVICE) {
						LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						lm.removeUpdates(this);
					}
				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {
					LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					lm.removeUpdates(this);
				}
			};

			// Kept in a field so onDestroy can unregister it if no fix ever arrived.
			mLocationListener = mCurrentlocationlistener;
			// Either uses a last known fix at once or registers the listener above and waits.
			getLocation(mCurrentlocationlistener);

			initDateSeekBar();
		} catch (Exception ex) {
			Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.workorder_map, null);
		mMapView = (MapView) view.findViewById(R.id.mapview);
		mProgressText = (TextView) view.findViewById(R.id.tvProgress);
		// MapView must receive its host's lifecycle calls; onCreate is forwarded here and the rest
		// in the overrides below.
		mMapView.onCreate(savedInstanceState);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// The listener may still be registered when no fix came; it is removed and nulled so this
		// runs once.
		if (mLocationListener != null) {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(mLocationListener);
			mLocationListener = null;
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// A null map leaves mMap null, so every later setRoute draws nothing on the map and only
		// updates the text.
		if (mMap != null) {
			setUpMap();
		} else {
			Log.e(TAG, "Error creating maps screen");
			Common.ysiDialog.Alert(getActivity(), "Error creating maps screen", false);
		}
	}

	private void setUpMap() {
		try {
			MapsInitializer.initialize(mContext);
			mMap.getUiSettings().setZoomControlsEnabled(true);
			mMap.getUiSettings().setZoomControlsEnabled(true);

			// A click on a known stop selects its index. Any other marker, such as the start icon,
			// which is never put in the hash, selects the last index and so the closing segment.
			// The route is then redrawn without moving the camera. Returning true consumes the
			// click, so the map's default handling does not run.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					try {
						if (mPropertyMarkerHash.containsKey(marker.getId())) {
							PropertyMarker pm = mPropertyMarkerHash.get(marker.getId());
							// indexOf returns -1 when the stop is not in mSortedList, and then no
							// stop is highlighted.
							mSelectedMarkerIndex = mSortedList.indexOf(pm);

							setRoute(mCurrentOrigin, mSortedList, false);
						} else {
							mSelectedMarkerIndex = mSortedList.size() - 1;

							setRoute(mCurrentOrigin, mSortedList, false);
						}

						if (mLastOpened != null) {
							mLastOpened.hideInfoWindow();
							// Check if click count was on the same marker
							// If true return
							if (mLastOpened.equals(marker)) {
								mLastOpened = null;
								return true;
							}
						}

						mLastOpened = marker;
						mLastOpened.showInfoWindow();
					} catch (Exception ex) {
						Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
					}

					return true;
				}
			});
		} catch (Exception ex) {
			Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
		}
	}

	/**
	 * Zero is ignored. Otherwise it finds the first stop whose inspection list holds the
	 * inspection's gethMy value and animates the camera to it, keeping the current zoom, bearing
	 * and tilt.
	 */
	public void centerOnProperty(int inspId) {
		if (inspId == 0)
			return;

		try {
			Inspection insp = new Inspection(inspId);

			Enumeration<PropertyMarker> e = mPropertyMarkerHash.elements();
			while (e.hasMoreElements()) {
				PropertyMarker pm = e.nextElement();
				if (pm.getInspectionhMys().contains(insp.gethMy())) {
					if (mMap != null) {
						CameraPosition position = mMap.getCameraPosition();
						float zoom = position.zoom;
						float bearing = position.bearing;
						float tilt = position.tilt;

						CameraPosition cp = new CameraPosition.Builder().target(pm.getLatLng()).zoom(zoom).bearing(bearing).tilt(tilt).build();
						mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
					}

					break;
				}
			}
		} catch (Exception ex) {
			Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
		}
	}

	/**
	 * Clears the map and redraws the route. Index 0 gets the inspector icon, and indices 1 to
	 * size-2 get snapshot markers joined by a grey polyline. The selected stop's segment from the
	 * previous stop is drawn green. The origin argument is stored, and it sets the start of the
	 * bounds, but it is not drawn as a marker.
	 */
	public void setRoute(PropertyMarker currentOrigin, ArrayList<PropertyMarker> sortedList, boolean newRoute) {
		if (mMap != null)
			mMap.clear();

		mCurrentOrigin = currentOrigin;
		mSortedList = sortedList;

		// With no origin or no stops, only the not-found message is shown on the cleared map. The
		// fields above are still updated first.
		if ((currentOrigin == null) || (sortedList == null) || (sortedList.size() == 0)) {
			mProgressText.setVisibility(View.VISIBLE);
			mProgressText.setText(R.string.location_not_found);
			return;
		}

		// The bounds start as the single origin point and grow with each stop the loop visits.
		double minlat = currentOrigin.getLatLng().latitude;
		double maxlat = currentOrigin.getLatLng().latitude;
		double minlng = currentOrigin.getLatLng().longitude;
		double maxlng = currentOrigin.getLatLng().longitude;

		// zIndex 2 against 1 keeps the green selected segment drawn above the grey line where they
		// overlap.
		PolylineOptions rectline = new PolylineOptions().width(3).geodesic(true).zIndex(1);
		PolylineOptions rectlineSelected = new PolylineOptions().width(3).geodesic(true).color(Color.GREEN).zIndex(2);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One marker view is reused: its image and label are changed and then snapshotted for each
		// marker, so each bitmap captures the view as it is at that moment.
		View markerView = inflater.inflate(R.layout.custom_map_marker, null);
		ImageView markerImage = (ImageView) markerView.findViewById(R.id.ivMarkerImage);
		TextView tvMarkerText = (TextView) markerView.findViewById(R.id.tvMarkerOrder);

		tvMarkerText.setText(sortedList.get(0).getIndexLabel());

		if (mMap != null) {
			//Change the selected first marker to the current location
			mMap.addMarker(new MarkerOptions().position(sortedList.get(0).getLatLng()).title(sortedList.get(0).getAddress()).anchor((float) 0.5, (float) 1)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.inspector_map_icon)));
		}

		rectline.add(sortedList.get(0).getLatLng());
		mPropertyMarkerHash = new Hashtable<String, PropertyMarker>();
		double totalDistance = 0;
		// Example with five entries and index 2 selected: grey 0→1 is drawn when the selection is
		// reached, green runs 1→2, a new grey line starts at 2 and goes to 3, and the closing step
		// adds index 0.
		for (int i = 1; i < sortedList.size() - 1; i++) {
			PropertyMarker pm = sortedList.get(i);
			tvMarkerText.setText(pm.getIndexLabel());
			// selected marker
			if (i == mSelectedMarkerIndex) {
				markerImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_selected));
				//from this marker to previous  location
				rectlineSelected.add(sortedList.get(i - 1).getLatLng());

				if (mMap != null) {
					Marker m = mMap.addMarker(new MarkerOptions().position(pm.getLatLng()).anchor((float) 0.5, (float) 1)
							.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView))));
					mPropertyMarkerHash.put(m.getId(), pm);

					rectlineSelected.add(pm.getLatLng());
					mMap.addPolyline(rectlineSelected);
					// The grey line built so far is drawn now and replaced by a new one starting
					// at the selected stop, so the grey path continues from there.
					mMap.addPolyline(rectline);
				}

				// set this selected line to new un open line
				rectline = new PolylineOptions().width(3).geodesic(true);
				rectline.add(pm.getLatLng());
			} else {
				// Icon priority: a new location is green, a stop with no inspections is red, and
				// any other stop uses the default icon.
				if (pm.getIsNewLocation())
					markerImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_green1));
				else if (pm.getInspectionhMys().size() == 0)
					markerImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon_red));
				else
					markerImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.route_map_icon));

				if (mMap != null) {
					Marker m = mMap.addMarker(new MarkerOptions().position(pm.getLatLng()).anchor((float) 0.5, (float) 1)
							.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(markerView))));
					mPropertyMarkerHash.put(m.getId(), pm);
				}

				rectline.add(pm.getLatLng());

			}

			maxlat = Math.max(pm.getLatLng().latitude, maxlat);
			minlat = Math.min(pm.getLatLng().latitude, minlat);
			maxlng = Math.max(pm.getLatLng().longitude, maxlng);
			minlng = Math.min(pm.getLatLng().longitude, minlng);
			// The distance total adds each looped stop's distance, and index 0's distance is added
			// below.
			totalDistance += pm.getDistance();
		}

		//Connect last marker with origin marker
		if (sortedList.size() > 1) {
            //if selected last marker
			if (mSelectedMarkerIndex == (sortedList.size() - 1)) {
				rectlineSelected.add(sortedList.get(sortedList.size() - 2).getLatLng());
				rectlineSelected.add(sortedList.get(sortedList.size() - 1).getLatLng());
				if (mMap != null)
					mMap.addPolyline(rectlineSelected);
			} else {
				rectline.add(sortedList.get(0).getLatLng());
			}
			totalDistance += sortedList.get(0).getDistance();

			LatLngBounds bounds = new LatLngBounds(new LatLng(minlat, minlng), new LatLng(maxlat, maxlng));
			// The camera is refitted with 50 px padding only for a new route, so redraws after a
			// marker click keep the user's view.
			if ((newRoute) && (mMap != null))
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

			mProgressText.setVisibility(View.VISIBLE);
			// Only a locale equal to Locale.US converts to miles, so other English locales see
			// kilometres. Example: a total of 10 shows as "6.21 mi" there and as "10.00 km"
			// elsewhere.
			if (getResources().getConfiguration().locale.equals(Locale.US)) {
				mProgressText.setText(String.format("%.2f ", totalDistance * 0.62137) + getString(R.string.mi));
			} else {
				mProgressText.setText(String.format("%.2f ", totalDistance) + getString(R.string.km));
			}
		}

		// Draws the remaining grey line. With a single entry it holds only index 0, and no
		// distance text is set.
		if (mMap != null)
			mMap.addPolyline(rectline);
	}

	/**
	 * Lays the view out at the display size, then draws it into a new ARGB_8888 bitmap of its
	 * measured size. Each call returns a separate bitmap for one marker icon.
	 */
	private Bitmap createDrawableFromView(View view) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Takes effect only when setRoute next runs.
	 */
	public void setSelectedIndex(int index) {
		mSelectedMarkerIndex = index;
	}

	@Override
	public Loader<ArrayList<PropertyMarker>> onCreateLoader(int id, Bundle args) {
		// The loader is created with mCurrentDate, so a newly picked date is used only after Route
		// or Load restarts the loader.
		return new PropertyMarkerLoader(getActivity(), mCurrentDate);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<PropertyMarker>> loader, ArrayList<PropertyMarker> data) {
		try {
			if (data != null) {
				mCurrentPropMarkerList = data;

				mAddressPropMarkerHash = new Hashtable<String, PropertyMarker>();
				ArrayList<PropertyMarker> sortedList = new ArrayList<PropertyMarker>();
				for (PropertyMarker pm : mCurrentPropMarkerList) {
					mAddressPropMarkerHash.put(pm.getAddress(), pm);
					sortedList.add(pm);
				}

				if (mCurrentPropMarkerList != null) {
					//if there's stored ordered properties
                    if (mOrderedPropCode != null && mOrderedPropCode.size() > 0) {
                        // Orders the stops with Utils.AddLocation from the origin and the saved
                        // codes, then refits the camera.
                        mCurrentPropMarkerList = Utils.AddLocation(mCurrentOrigin, mCurrentPropMarkerList, mOrderedPropCode);
                        setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
                        mOrderedPropCode = null;
                    } else if (mCurrentOrigin != null) {
                        if (sortedList.size() > 0) {
                            mCurrentPropMarkerList = Utils.SortLocationNearestInsertion(mCurrentOrigin, sortedList);
                                setRoute(mCurrentOrigin, mCurrentPropMarkerList, true);
                        }
                    }
                }
			}
		}
		catch (Exception ex) {
			Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
		}
		finally {
			mLoaderFinished = true;
			if (mCurrentPropMarkerList == null)
				mCurrentPropMarkerList = new ArrayList<PropertyMarker>();
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<PropertyMarker>> loader) {
	}

	/**
	 * Sets the origin and restarts the loader. In current-location mode with no fix yet, the
	 * previous origin is kept. Typed text must geocode to exactly one address; otherwise the
	 * exception message reaches the button's alert and the loader is not restarted.
	 */
	private void getRoute() throws Exception {
		if (mUseCurrentLocation) {
			if (mCurrentLocation != null) {
				mCurrentOrigin = mCurrentLocation;
			}
		} else {
			String loc = mStartingLocation.getText().toString();
			if (loc == null || loc.equals("")) {
				throw new Exception(getString(R.string.location_not_found));
			} else {
				// Initialize Geo Coder
				Geocoder gCoder = new Geocoder(getActivity(), Locale.getDefault());
				// get start location
				List<Address> addresses = gCoder.getFromLocationName(loc, 1);

				if (addresses.size() == 1) {
					Address bestAddress = addresses.get(0);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < bestAddress.getMaxAddressLineIndex(); i++) {
						if (bestAddress.getAddressLine(i) != null)
							sb.append(bestAddress.getAddressLine(i) + "\n");
					}
					if (bestAddress.getCountryName() != null && !bestAddress.getCountryName().equals(""))
						sb.append(bestAddress.getCountryName());
					String addressname = sb.toString();
					LatLng orgpos = new LatLng(bestAddress.getLatitude(), bestAddress.getLongitude());
					mCurrentOrigin = new PropertyMarker(orgpos, bestAddress.getFeatureName(), new ArrayList<Integer>(), "My Location", addressname);
				} else {
					throw new Exception(getString(R.string.address_not_found));
				}
			}
		}

		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	/**
	 * Sets the origin the same way as getRoute, then loads the saved code list for the chosen date
	 * before restarting the loader so onLoadFinished applies that order.
	 */
	private void loadRoute() throws Exception {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");

		if (mUseCurrentLocation) {
			if (mCurrentLocation != null) {
				mCurrentOrigin = mCurrentLocation;
			}
		} else {
			String loc = mStartingLocation.getText().toString();
			if (loc == null || loc.equals("")) {
				throw new Exception(getString(R.string.location_not_found));
			} else {
				// Initialize Geo Coder
				Geocoder gCoder = new Geocoder(getActivity(), Locale.getDefault());
				// get start location
				List<Address> addresses = gCoder.getFromLocationName(loc, 1);

				if (addresses.size() == 1) {
					Address bestAddress = addresses.get(0);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < bestAddress.getMaxAddressLineIndex(); i++) {
						if (bestAddress.getAddressLine(i) != null)
							sb.append(bestAddress.getAddressLine(i) + "\n");
					}
					if (bestAddress.getCountryName() != null && !bestAddress.getCountryName().equals(""))
						sb.append(bestAddress.getCountryName());
					String addressname = sb.toString();
					LatLng orgpos = new LatLng(bestAddress.getLatitude(), bestAddress.getLongitude());
					mCurrentOrigin = new PropertyMarker(orgpos, bestAddress.getFeatureName(), new ArrayList<Integer>(), "My Location", addressname);
				} else {
					throw new Exception(getString(R.string.address_not_found));
				}
			}
		}
        try {
            // The date key uses the same MM-dd-yyyy format as the list screen. Any exception from
            // the query or the split is turned into no_route_to_show, and the loader is not
            // restarted.
            String codes = Global.ds.getString("SELECT sPropCodeList FROM SavedPropertyCodeList where InspDate = ?",
                    new String[]{ formatter.format(mCurrentDate.getTime()) });
            // Splits on commas, so a stored value of "A,B,C" gives three codes in that order.
            mOrderedPropCode = new ArrayList(Arrays.asList(codes.split(",")));
        }
        catch(Exception e)
        {
            throw new Exception(getString(R.string.no_route_to_show));
        }
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	/**
	 * Returns true when a last known fix exists, whether or not geocoding it worked. Otherwise it
	 * registers the listener for updates on the main looper with zero minimum time and distance,
	 * or, with no enabled provider, alerts the user, and returns false.
	 */
	private boolean getLocation(LocationListener mCurrentlocationlistener) {
		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		String provider = lm.getBestProvider(criteria, true);

		// no enabled provider: skip the last known location and ask the user to enable location services
		Location location = provider != null ? lm.getLastKnownLocation(provider) : null;

		if (location != null) {
			LatLng orgpos = new LatLng(location.getLatitude(), location.getLongitude());

			Geocoder gCoder = new Geocoder(getActivity(), Locale.getDefault());
			String addressname = "";
			try {
				List<Address> addresses = gCoder.getFromLocation(orgpos.latitude, orgpos.longitude, 1);
				if (addresses.size() == 1) {
					Address bestAddress = addresses.get(0);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < bestAddress.getMaxAddressLineIndex(); i++) {
						if (bestAddress.getAddressLine(i) != null)
							sb.append(bestAddress.getAddressLine(i) + "\n");
					}
					if (bestAddress.getCountryName() != null && !bestAddress.getCountryName().equals(""))
						sb.append(bestAddress.getCountryName());
					addressname = sb.toString();
					// The last known fix sets both the origin and the current location, the same
					// as the listener does for a live fix.
					mCurrentOrigin = new PropertyMarker(orgpos, bestAddress.getFeatureName(), new ArrayList<Integer>(), "My Location", addressname);
					mCurrentLocation = mCurrentOrigin;
				}

			} catch (Exception ex) {
				Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
			}

			return true;
		}

		if (provider != null) {
			lm.requestLocationUpdates(provider, 0, 0, mCurrentlocationlistener, Looper.getMainLooper());
		} else {
			Common.ysiDialog.Alert(getActivity(), getString(R.string.location_services_enable), false);
		}

		return false;
	}

	/**
	 * Shows the date in the device's format and opens a picker preset to it. A picked date is
	 * stored as midnight through clear() and relabelled, but the route is not reloaded until Route
	 * or Load is pressed.
	 */
	private void initDateSeekBar() {
		mDate.setText(DateFormat.getDateFormat(getActivity()).format(mCurrentDate.getTime()));

		mDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					DatePickerFragment dlg = new DatePickerFragment();
					Bundle args = new Bundle();
					args.putInt("year", mCurrentDate.get(Calendar.YEAR));
					args.putInt("month", mCurrentDate.get(Calendar.MONTH));
					args.putInt("day", mCurrentDate.get(Calendar.DAY_OF_MONTH));
					args.putString("title", "Schedule Date");
					args.putString("message", "Please pick a schedule date");
					dlg.setArguments(args);
					dlg.setDatePickerFragmentListener(new DatePickerFragment.OnDatePickedListener() {
						@Override
						public void onDatePicked(int year, int month, int day) {
							mCurrentDate.clear();
							mCurrentDate.set(year, month, day);

							mDate.setText(DateFormat.getDateFormat(getActivity()).format(mCurrentDate.getTime()));
						}
					});
					dlg.show(ft, "date_picker_fragment");
				} catch (Exception ex) {
					Common.ysiDialog.Alert(getActivity(), ex.getMessage(), false);
				}
			}
		});
	}

	public void lockOnIds(ArrayList<Long> ids) {
	}

	public void unlock() {
	}
}
