/*
 * Lists the inspections whose IDs arrive in the "inspectionhMys" argument. Each onResume builds a
 * fresh Inspection for every ID and sets a new adapter, so returning from InspectionDetail shows
 * current data. A tap opens the tapped inspection by its hMy.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The inspections of one stop of the route (InspectionList's fragment). A tap opens the inspection
 * in InspectionDetail; the list is read again when it shows, so changes made there appear.
 */
public class RouteInspectionList extends ListFragment {

	private static final String TAG = "evremex.Android.Inspections.RouteInspectionList";
	private static final int INSPECTION_DETAIL = 1;

	public static RouteInspectionList newInstance(ArrayList<Integer> inspectionhMys) {
		RouteInspectionList fragment = new RouteInspectionList();
		Bundle args = new Bundle();
		args.putIntegerArrayList("inspectionhMys", inspectionhMys);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		ArrayList<Inspection> inspections = new ArrayList<Inspection>();
		try {
			// If one Inspection fails to load, the loop stops there; the ones already built are
			// still shown below after the alert, and the list may be empty.
			for (Integer hMy : getArguments().getIntegerArrayList("inspectionhMys")) {
				inspections.add(new Inspection(hMy));
			}
		} catch (Exception ex) {
			String errorMsg = "Unable to load the inspections: " + ex.getMessage();
			Common.Utils.logException(errorMsg, ex);
			Log.e(TAG, errorMsg);
			Common.ysiDialog.Alert(getActivity(), errorMsg, false);
		}
		setListAdapter(new InspectionListAdapter(getActivity(), inspections));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Inspection inspection = (Inspection) l.getItemAtPosition(position);
		Intent intent = new Intent(getActivity(), InspectionDetail.class);
		intent.putExtra("hMy", inspection.gethMy());
		// Started from the fragment, so the result returns to this fragment; nothing handles it
		// here, and the reload comes from onResume.
		startActivityForResult(intent, INSPECTION_DETAIL);
	}
}
