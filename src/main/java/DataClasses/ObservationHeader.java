/*
 * Loads or inserts one observation header row and resolves the observation items linked to it. The
 * constructor taking hMy reads the row into fields, while the ContentValues constructor inserts
 * into the table chosen by National and mirrors the values. getObservationItems joins the item
 * table to the cross-reference table on the header's hMy and builds one ObservationItem per
 * distinct item key. The table is reached through the shared Global.ds store.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class ObservationHeader {

    /**
     * getColNameForSQL joins these names as "hMy, sName, sDescription, bHistorical". _id is not
     * included.
     */
    private static String[] elements =
            new String[]{"hMy", "sName", "sDescription", "bHistorical"};
    private String TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION_HEADER.getName(false);

    private long _id;
    private long hMy;
    private String sName;
    private String sDescription;
    private long bHistorical;

    public ObservationHeader(long hMy) throws Exception {

        // The cursor is closed on both the found and not-found paths, but a null cursor leaves the
        // fields at their defaults without an exception.
        Cursor cursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                this.hMy = cursor.getLong(cursor.getColumnIndexOrThrow("hMy"));
                sName = cursor.getString(cursor.getColumnIndexOrThrow("sName"));
                sDescription = cursor.getString(cursor.getColumnIndexOrThrow("sDescription"));
                bHistorical = cursor.getLong(cursor.getColumnIndexOrThrow("bHistorical"));

            } else {
                cursor.close();
                throw new Exception("Unable to load observation header #" + hMy);
            }

        }

        cursor.close();
    }


    public ObservationHeader(ContentValues values, boolean National) throws Exception {
        this.TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION_HEADER.getName(National);
        Insert(values);
    }

    /**
     * Unlike the other data classes, this Insert throws nothing on failure. A non-positive insert
     * result just leaves the fields other than _id unset.
     */
    private void Insert(ContentValues values) {

        Global.ds.BeginTransaction();
        try {
            _id = Global.ds.Insert(TABLENAME, values);

            // Both marking the transaction successful and copying the fields happen only for a
            // positive row id, so getID is the only way to tell that the insert failed.
            if (_id > 0) {
                Global.ds.SetTransactionSuccessful();

                hMy = values.getAsLong("hMy");
                sName = values.getAsString("sName");
                sDescription = values.getAsString("sDescription");
                bHistorical = values.getAsLong("bHistorical");

            }

        } finally {
            Global.ds.EndTransaction();
        }
    }

    public static String[] getColNameArray() {
        return elements;
    }

    public static String getColNameForSQL() {
        String s = "";
        int i;
        for (i = 0; i < elements.length; i++) {
            s += elements[i];
            if (i != (elements.length) - 1) {
                s += ", ";
            }
        }
        return s;
    }

    public long getID() {
        return _id;
    }

    public long gethMy() {
        return hMy;
    }

    public String getsName() {
        return sName;
    }

    public String getsDescription() {
        return sDescription;
    }

    public long getbHistorical() {
        return bHistorical;
    }

    public ArrayList<ObservationItem> getObservationItems() throws Exception{

        ArrayList<ObservationItem> observationItems = new ArrayList<>();

        // DISTINCT keeps an item that is linked to this header more than once from being loaded
        // twice.
        String qry = "SELECT DISTINCT hMy FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_ITEM.getName() + " inner join " +
                DataStoreHelper.DatabaseTable.OBSERVATION_XREF.getName() + " on hMy = hObservationItem  WHERE hObservationHeader = " + hMy;

        long count = 0;
        // Counts the distinct keys first and skips the array query when there are none, so a
        // header with no items returns an empty list.
        count = Global.ds.getLong("select count(*) from (" + qry + ")", null);

        if (count > 0){
            // Each ObservationItem constructor may throw, which ends the loop and propagates out
            // of this method.
            for(Long hMy : Global.ds.getLongArray(qry)){
                observationItems.add(new ObservationItem(hMy));
            }

        }
        return observationItems;
    }

}
