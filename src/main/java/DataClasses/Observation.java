/*
 * Keeps the per-inspection observation rows for an inspection detail. Each row has an observation
 * text, a selected flag, a charge amount and related settings. Instances load one row by _id or
 * insert a new one, track changes to iSelected and dChargeAmount through dataChanged, and write
 * those back with the instance Update. The static methods work on every row of a detail at once.
 * createObservations splits "^"-joined text into rows, selectObservations and deselectObservations
 * flip iSelected, getSelectedObservations joins the selected rows back into parallel "^" strings,
 * and the static Update changes one row found by detail and text. A selected row stores -1 and an
 * unselected one stores 0.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Locale;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * One observation row for an inspection detail. iSelected and dChargeAmount are written back by
 * the instance Update.
 */
public class Observation {

    /**
     * The last entry holds three comma-separated names, so getColNameArray returns six entries
     * while getColNameForSQL yields a list of eight column names.
     */
    private static String[] detailElements =
            new String[]{"hInspection", "hDetail", "sObservation", "iSelected",
                    "dChargeAmount", "bVariableCharge, bRequirePhoto, hWorkOrderTemplate"};
    private String TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION.getName(false);
    private long _id;
    private int hInspection;
    private int hDetail;
    private String sObservation;
    private int iSelected;
    private String dChargeAmount;
    private int bVariableCharge;
    private int bRequirePhoto;
    private int hWorkOrderTemplate;
    /**
     * Set only by setSelected and setdChargeAmount. The instance Update writes nothing while it is
     * false.
     */
    private boolean dataChanged;

    public Observation(int id) throws Exception {

        Cursor cursor = null;

        try {

            // The row is looked up by _id, not by a detail or inspection key.
            cursor = Global.ds.Read(TABLENAME, null, "_id = " + id, false, null);
            if (cursor != null) {
                dataChanged = false;
                if (cursor.moveToFirst()) {
                    // _id comes from the argument rather than the cursor, since the filter
                    // guarantees they are equal.
                    _id = id;
                    hInspection = cursor.getInt(cursor.getColumnIndexOrThrow("hInspection"));
                    hDetail = cursor.getInt(cursor.getColumnIndexOrThrow("hDetail"));
                    sObservation = cursor.getString(cursor.getColumnIndexOrThrow("sObservation"));
                    iSelected = cursor.getInt(cursor.getColumnIndexOrThrow("iSelected"));
                    dChargeAmount = cursor.getString(cursor.getColumnIndexOrThrow("dChargeAmount"));
                    bVariableCharge = cursor.getInt(cursor.getColumnIndexOrThrow("bVariableCharge"));
                    bRequirePhoto = cursor.getInt(cursor.getColumnIndexOrThrow("bRequirePhoto"));
                    hWorkOrderTemplate = cursor.getInt(cursor.getColumnIndexOrThrow("hWorkOrderTemplate"));

                } else {
                    cursor.close();
                    // A positive id gives a numbered message. Zero or a negative id gives a
                    // message about the inspection's assignment instead.
                    if (id > 0)
                        throw new Exception("Unable to load Observation#" + id);
                    else
                        throw new Exception("Unable to load Observation. The Inspection may no longer be assigned to you.");
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();

        }
    }

    /**
     * bVariableCharge is written to the row, but the insert itself never sets dataChanged, so a
     * new object does not write anything in Update until a setter runs.
     */
    public Observation(int hInspection, int hDetail, String sObservation, int iSelected,
                       String dChargeAmount, int bVariableCharge, int bRequirePhoto, int hWorkOrderTemplate) throws Exception {

        ContentValues values = new ContentValues();

        dataChanged = false;

        values.put("hInspection", hInspection);
        values.put("hDetail", hDetail);
        values.put("sObservation", sObservation);
        values.put("iSelected", iSelected);
        values.put("dChargeAmount", dChargeAmount);
        values.put("bVariableCharge", bVariableCharge);
        values.put("bRequirePhoto", bRequirePhoto);
        values.put("hWorkOrderTemplate", hWorkOrderTemplate);

        Insert(values);

    }

    public Observation(ContentValues values, boolean National) throws Exception {
        this.TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION.getName(National);
        dataChanged = false;
        Insert(values);

    }

    private void Insert(ContentValues values) throws Exception {
        try {
            Global.ds.BeginTransaction();

            // InsertOrThrow is used here, unlike the other classes' Insert, so a failed insert can
            // surface as an exception before the _id check.
            _id = Global.ds.InsertOrThrow(TABLENAME, values);
            if (_id <= 0) {
                throw new Exception("Error creating Observation.");
            }

            Global.ds.SetTransactionSuccessful();

            // All eight numeric and text keys must be present. A missing integer key returns null,
            // and unboxing that null throws.
            hInspection = values.getAsInteger("hInspection");
            hDetail = values.getAsInteger("hDetail");
            sObservation = values.getAsString("sObservation");
            iSelected = values.getAsInteger("iSelected");
            dChargeAmount = values.getAsString("dChargeAmount");
            bVariableCharge = values.getAsInteger("bVariableCharge");
            bRequirePhoto = values.getAsInteger("bRequirePhoto");
            hWorkOrderTemplate = values.getAsInteger("hWorkOrderTemplate");

        } finally {
            Global.ds.EndTransaction();
        }

    }

    /**
     * Writes iSelected and dChargeAmount. Returns true only when exactly
     * one row was updated; no write happens if nothing changed, and dataChanged is not reset after
     * a write.
     */
    public boolean Update() {

        long id = -1;
        boolean result = false;

        if (dataChanged) {
            ContentValues values = new ContentValues();
            values.put("iSelected", iSelected);
            values.put("dChargeAmount", dChargeAmount);

            try {
                Global.ds.BeginTransaction();
                // Only the two fields that have setters are written, and the row is matched by
                // _id.
                id = Global.ds.Update(TABLENAME, values, "_id = " + _id);
                if (id == 1) {
                    Global.ds.SetTransactionSuccessful();
                }
            } finally {
                Global.ds.EndTransaction();
            }
        }

        result = (id == 1);

        return result;
    }

    public static String[] getColNameArray() {
        return detailElements;
    }

    public static String getColNameForSQL() {
        String s = "";
        int i;
        for (i = 0; i < detailElements.length; i++) {
            s += detailElements[i];
            if (i != (detailElements.length) - 1) {
                s += ", ";
            }
        }
        return s;
    }

    /**
     * Counts rows only in the non-National table. Any exception yields 0, so a failed query looks
     * the same as a detail with no observations.
     */
    public static long getNumberOfObservations(long hDetail) {
        long value = 0;

        try {
            String sql = "SELECT COUNT(*) FROM " + DataStoreHelper.DatabaseTable.OBSERVATION.getName(false) + " WHERE hDetail=?";
            value = Global.ds.getLong(sql, new String[]{String.valueOf(hDetail)});

        } catch (Exception ex) {

        }
        return value;
    }

    public long getID() {
        return _id;
    }

    public int getInspectionId() {
        return hInspection;
    }

    public int getDetailId() {
        return hDetail;
    }

    public String getObservation() {
        return sObservation;
    }

    public int getSelected() {
        return iSelected;
    }

    /**
     * Marks the object dirty even if the value is unchanged, so the next Update always writes.
     */
    public void setSelected(int value) {
        this.iSelected = value;
        dataChanged = true;
    }

    public String getdChargeAmount() {
        return dChargeAmount;
    }

    public void setdChargeAmount(String value) {
        this.dChargeAmount = value;
        dataChanged = true;
    }

    public int getbVariableCharge() {
        return bVariableCharge;
    }

    public int getbRequirePhoto() {
        return bRequirePhoto;
    }

    public int gethWorkOrderTemplate() {
        return hWorkOrderTemplate;
    }

    /**
     * Inserts one row per "^"-separated entry, each in its own transaction, so an earlier row
     * stays inserted if a later one fails. Each text is stored as given, so selectObservations and
     * Update find it by that text.
     */
    public static void createObservations(int inspectionId, int inspectionDetailId, String observations,
                                          String dChargeAmount, int iSelected, int bRequirePhoto, int hWorkOrderTemplate, boolean National) {
        // "^" is escaped because split takes a regex. For example, "Leak^Stain" inserts two rows,
        // and an empty string inserts one row with empty text.
        String[] s = observations.split("\\^");

        for (int x = 0; x < s.length; x++) {
            final ContentValues values = new ContentValues();

            values.put("hInspection", inspectionId);
            values.put("hDetail", inspectionDetailId);
            values.put("sObservation", s[x]);
            values.put("iSelected", 0);
            values.put("dChargeAmount", dChargeAmount);
            // This second put replaces the 0 above, so the iSelected argument is what gets stored.
            values.put("iSelected", iSelected);
            values.put("bRequirePhoto", bRequirePhoto);
            values.put("hWorkOrderTemplate", hWorkOrderTemplate);

            try {
                Global.ds.BeginTransaction();

                String obTable = DataStoreHelper.DatabaseTable.OBSERVATION.getName(National);

                final long id = Global.ds.InsertOrThrow(obTable, values);
                // When the id is not positive, the transaction is not marked successful and the
                // loop moves on to the next entry without throwing.
                if (id > 0) {
                    Global.ds.SetTransactionSuccessful();
                }
            } finally {
                Global.ds.EndTransaction();
            }
        }
    }

    public static void deselectObservations(int inspectionDetailId) {
        String qry = "UPDATE " + DataStoreHelper.DatabaseTable.OBSERVATION.getName(false) +
                " SET iSelected=0 WHERE hDetail=" + Integer.toString(inspectionDetailId);
        // Clears the flag on every observation of the detail. Calling this before
        // selectObservations leaves exactly the listed texts selected.
        Global.ds.ExecuteNonQuery(qry);
    }

    public static void selectObservations(int inspectionDetailId, String observations) {

        if (observations.length() > 0) {
            StringBuffer query = new StringBuffer();
            query.append("UPDATE " + DataStoreHelper.DatabaseTable.OBSERVATION.getName(false) + " SET iSelected=-1 WHERE hDetail=");
            query.append(Integer.toString(inspectionDetailId));
            query.append(" AND sObservation IN ('");
            // Each "^" becomes a closing quote, a comma and an opening quote, after any single
            // quotes are doubled. For example, "Dirty^Tenant's" becomes IN ('Dirty', 'Tenant''s').
            query.append(observations.replace("'", "''").replace("^", "', '"));
            query.append("') ");
            Global.ds.ExecuteNonQuery(query.toString());
        }
    }

    public static String[] getSelectedObservations(int hDetail) {

        // Any non-zero iSelected counts as selected, which covers the -1 that selectObservations
        // and the static Update write.
        String query = String.format(Locale.US, "SELECT sObservation, dChargeAmount, bVariableCharge FROM "
                + DataStoreHelper.DatabaseTable.OBSERVATION.getName()
                + " WHERE hDetail = %d AND iSelected <> 0", hDetail);

        Cursor cur = Global.ds.Read(query);
        StringBuffer selectedObservations = new StringBuffer();
        StringBuffer selectedChargeAmounts = new StringBuffer();

        while (cur.moveToNext()) {
            selectedObservations.append(cur.getString(cur.getColumnIndex("sObservation")));
            selectedObservations.append("^");

            // Every selected row adds a "^" to both buffers, so the two strings have matching
            // positions. A row without variable charge contributes an empty slot.
            if (cur.getInt(cur.getColumnIndex("bVariableCharge")) != 0) {
                selectedChargeAmounts.append(cur.getString(cur.getColumnIndex("dChargeAmount")));
                selectedChargeAmounts.append("^");

            } else {
                selectedChargeAmounts.append("^");
            }

        }

        String obs = selectedObservations.toString();
        String chg = selectedChargeAmounts.toString();

        // Worked example: rows ("Dirty", "25", 1) and ("Broken", "10", 0) build "Dirty^Broken^"
        // and "25^^". After trimming the last character, they become "Dirty^Broken" and "25^".
        if (obs.length() > 0) {
            obs = obs.substring(0, (obs.length() - 1));
        }
        if (selectedChargeAmounts.length() > 0) {
            chg = chg.substring(0, (chg.length() - 1));
        }

        cur.close();

        // With no selected rows, both entries are "".
        return new String[]{obs, chg};
    }

    public static boolean Update(int hDetail, String observation, boolean bSelected, String amount, boolean updateAmount) {
        long id = -1;
        boolean result = false;

        final ContentValues values = new ContentValues();
        // When updateAmount is false, dChargeAmount is left as stored and only the selection
        // changes.
        if (updateAmount) {
            values.put("dChargeAmount", amount);
        }
        values.put("iSelected", bSelected ? "-1" : "0");

        try {

            Global.ds.BeginTransaction();

            // quotes are doubled so the observation text stays inside the SQL literal
            id = Global.ds.Update(DataStoreHelper.DatabaseTable.OBSERVATION.getName(),
                    values, "hDetail = " + hDetail + " AND sObservation = '"
                            + String.valueOf(observation).replace("'", "''") + "'");

            // Success needs exactly one matching row. If two rows of the same detail share the
            // text, or none do, the result is false and the transaction is not marked successful.
            if (id == 1) {
                Global.ds.SetTransactionSuccessful();
            } else {
                id = -1;
            }

        } finally {
            Global.ds.EndTransaction();
        }

        result = (id == 1);

        return result;
    }
}
