/*
 * Binds a list of Inspection objects to rows of the inspection_list_item layout. Row views are
 * reused through a ViewHolder stored as the view tag. The adapter keeps the caller's list by
 * reference, so callers change the list and then call invalidateList to redraw.
 */
package evremex.Android.Inspections;

import DataClasses.Inspection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class InspectionListAdapter extends BaseAdapter {

    private Context mContext;

    // All Inspection object data to display
    private ArrayList<Inspection> mInspectionList;

    public InspectionListAdapter(Context parentContext, ArrayList<Inspection> inspections) {

        mContext = parentContext;
        mInspectionList = inspections;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list view never asks for an item or a row view.
        return (mInspectionList != null) ? mInspectionList.size() : 0;
    }

    @Override
    public Inspection getItem(int position) {
        return mInspectionList.get(position);
    }

    public ArrayList<Inspection> getInspectionList() {
        return mInspectionList;
    }

    public void invalidateList() {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    /**
     * Caches the row's TextViews so that binding a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView inspectionID;
        TextView Date;
        TextView pointerCode;
        TextView DateTime;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // If we weren't given a view, inflate one
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.inspection_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.inspectionID = convertView.findViewById(R.id.ID);
            viewHolder.Date = convertView.findViewById(R.id.Date);
            viewHolder.pointerCode = convertView.findViewById(R.id.PointerCode);
            viewHolder.DateTime = convertView.findViewById(R.id.DateTime);

        } else {

            // A recycled row already carries the holder set on it when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Store the holder with the view
        convertView.setTag(viewHolder);

        // Update the TextViews with the inspection data
        Inspection inspection = mInspectionList.get(position);

        viewHolder.inspectionID.setText("ID: " + Integer.toString(inspection.gethMy()));
        viewHolder.Date.setText(inspection.getScheduledDate());
        // The label is the first four characters of the pointer type's enum constant name plus the
        // code. For example, a constant named BUILDING with code 12 shows "BUIL: 12". Each
        // constant name must have at least four characters, or substring throws.
        viewHolder.pointerCode.setText(inspection.getPointerType().name().substring(0 ,4) + ": " + inspection.getPointerCode());
        viewHolder.DateTime.setText(inspection.getScheduledTime());


        return convertView;
    }

}
