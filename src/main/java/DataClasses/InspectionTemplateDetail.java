/*
 * Maps one inspection template detail row between its database table and an object, either loading
 * it by hMy or inserting a new row and mirroring the inserted values into fields. Every
 * constructor fills the same fields, whether from a cursor or from the ContentValues after the
 * insert. The compose methods and getRatingName then use the loaded hRatingHeader and hRespHeader
 * to build "^"-joined lists from the rating and responsibility item tables, ordered by each
 * cross-reference's iOrder. All database access goes through the shared Global.ds store, so that
 * store must be ready before any constructor or method here is called.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class InspectionTemplateDetail {

    /**
     * Column names in a fixed order, returned as-is by getColNameArray and joined by
     * getColNameForSQL. _id is not among them, so it is left to the table.
     */
    private static String[] templateDetailElements =
            new String[]{"hMy", "hParent", "hTemplate", "Name", "Description", "hRatingHeader",
                    "hObservationHeader", "hRespHeader", "sCriteria", "bRequired",
                    "iTreeOrder", "RatingsDataType", "ListValues", "DefaultValue"};


    /**
     * Defaults to the non-National table name. Only the ContentValues constructor replaces it, so
     * each instance reads and writes the one table chosen when it was built.
     */
    private String TABLENAME = DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName(false);


    private long _id;
    private int hMy;
    private int hParent;
    private int hTemplate;
    private String name;
    private String description;
    private long hRatingHeader;
    private long hObservationHeader;
    private long hRespHeader;
    private String sCriteria;
    private int bRequired;
    private int iTreeOrder;
    private String listValues;
    private String ratingsDataType;
    private String defaultValue;

    //constructors

    public InspectionTemplateDetail(int hMy) throws Exception {

        Cursor cursor = null;

        try {

            // The filter is built by concatenating the int key, and only the first matching row is
            // copied, even if several rows share the same hMy.
            cursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    this.hMy = cursor.getInt(cursor.getColumnIndexOrThrow("hMy"));
                    hParent = cursor.getInt(cursor.getColumnIndexOrThrow("hParent"));
                    hTemplate = cursor.getInt(cursor.getColumnIndexOrThrow("hTemplate"));
                    name = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                    hRatingHeader = cursor.getLong(cursor.getColumnIndexOrThrow("hRatingHeader"));
                    hObservationHeader = cursor.getLong(cursor.getColumnIndexOrThrow("hObservationHeader"));
                    hRespHeader = cursor.getLong(cursor.getColumnIndexOrThrow("hRespHeader"));
                    sCriteria = cursor.getString(cursor.getColumnIndexOrThrow("sCriteria"));
                    bRequired = cursor.getInt(cursor.getColumnIndexOrThrow("bRequired"));
                    iTreeOrder = cursor.getInt(cursor.getColumnIndexOrThrow("iTreeOrder"));
                    listValues = cursor.getString(cursor.getColumnIndexOrThrow("ListValues"));
                    // DefaultValue is read here, so getDefaultValue returns the stored value for
                    // objects loaded by hMy.
                    defaultValue = cursor.getString(cursor.getColumnIndexOrThrow("DefaultValue"));
                    ratingsDataType = cursor.getString(cursor.getColumnIndexOrThrow("RatingsDataType"));

                } else {
                    // Thrown when the query returns no row for this hMy, so a constructed object
                    // always holds a loaded row.
                    throw new Exception("Unable to load Inspection Template Detail #" + hMy);
                }
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * ratingsDataType comes before listValues in this parameter list, which matches the order of
     * templateDetailElements. Callers passing positional arguments must keep that order.
     */
    public InspectionTemplateDetail(int hMy, int hParent, int hTemplate, String name, String description
            , long hRatingHeader, long hObservationHeader, long hRespHeader, String sCriteria
            , int bRequired, int iTreeOrder, String ratingsDataType, String listValues
            , String defaultValue) throws Exception {

        ContentValues values = new ContentValues();

        values.put("hMy", hMy);
        values.put("hParent", hParent);
        values.put("hTemplate", hTemplate);
        values.put("Name", name);
        values.put("Description", description);
        values.put("hRatingHeader", hRatingHeader);
        values.put("hObservationHeader", hObservationHeader);
        values.put("hRespHeader", hRespHeader);
        values.put("sCriteria", sCriteria);
        values.put("bRequired", bRequired);
        values.put("iTreeOrder", iTreeOrder);
        values.put("RatingsDataType", ratingsDataType);
        values.put("ListValues", listValues);
        values.put("DefaultValue", defaultValue);

        // Insert writes the row and then fills every field from these same values, including _id.
        Insert(values);

    }


    public InspectionTemplateDetail(ContentValues values, boolean National) throws Exception {

        // National selects which table the row goes to. Here the caller's ContentValues are
        // inserted unchanged, so they must already use the column keys read back in Insert.
        this.TABLENAME = DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName(National);
        Insert(values);

    }

    private void Insert(ContentValues values) throws Exception {
        try {
            Global.ds.BeginTransaction();

            // A result of zero or less is treated as failure, and the exception is thrown before
            // SetTransactionSuccessful, so the transaction is never marked successful.
            _id = Global.ds.Insert(TABLENAME, values);
            if (_id <= 0) {
                throw new Exception("Error creating Inspection Template record.");
            }

            Global.ds.SetTransactionSuccessful();

            // Fields are copied only after the insert succeeds. getAsInteger and getAsLong return
            // null for a missing key, and unboxing that null throws, so values must contain every
            // numeric key listed here.
            hMy = values.getAsInteger("hMy");
            hParent = values.getAsInteger("hParent");
            hTemplate = values.getAsInteger("hTemplate");
            name = values.getAsString("Name");
            description = values.getAsString("Description");
            hRatingHeader = values.getAsLong("hRatingHeader");
            hObservationHeader = values.getAsLong("hObservationHeader");
            hRespHeader = values.getAsLong("hRespHeader");
            sCriteria = values.getAsString("sCriteria");
            bRequired = values.getAsInteger("bRequired");
            iTreeOrder = values.getAsInteger("iTreeOrder");
            listValues = values.getAsString("ListValues");
            ratingsDataType = values.getAsString("RatingsDataType");
            defaultValue = values.getAsString("DefaultValue");

        } finally {
            // Runs on success and on every exception, so each BeginTransaction above is paired
            // with exactly one EndTransaction.
            Global.ds.EndTransaction();
        }

    }

    public static String[] getColNameArray() {
        return templateDetailElements;
    }

    public static String getColNameForSQL() {
        String s = "";
        int i;
        // Appends ", " after every name except the last. For example, {"hMy", "hParent"} becomes
        // "hMy, hParent".
        for (i = 0; i < templateDetailElements.length; i++) {
            s += templateDetailElements[i];
            if (i != (templateDetailElements.length) - 1) {
                s += ", ";
            }
        }
        return s;
    }

    //getters
    public long getID() {
        return _id;
    }

    public String getTABLENAME() {
        return TABLENAME;
    }


    public int gethMy() {
        return hMy;
    }

    public int gethParent() {
        return hParent;
    }

    public int gethTemplate() {
        return hTemplate;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long gethRatingHeader() {
        return hRatingHeader;
    }

    public long gethObservationHeader() {
        return hObservationHeader;
    }

    public long gethRespHeader() {
        return hRespHeader;
    }

    public String getCriteria() {
        return sCriteria;
    }

    public int getRequired() {
        return bRequired;
    }

    public int getTreeOrder() {
        return iTreeOrder;
    }

    public String getRatingsDataType() {
        return ratingsDataType;
    }

    public String getListValues() {
        return listValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getRatingName() {
        String ratingName = "";
        try {
            // Any exception is swallowed, so the result is "" whenever the lookup throws.
            ratingName = Global.ds.getString("select sName from RatingHeader where hMy = ?"
                    , new String[]{String.valueOf(hRatingHeader)});
        } catch (Exception ex) {
        }

        return ratingName;
    }

    public String composeBaseRating() {

        String baseRating = "";

        // Subtracts one from each item's iBaseRating and orders the values by the
        // cross-reference's iOrder. Unlike the other compose methods, this one has no catch, so
        // query failures reach the caller.
        String qry = "select iri.iBaseRating - 1  from " + DataStoreHelper.DatabaseTable.RATING_ITEM.getName() +
                " iri inner join " + DataStoreHelper.DatabaseTable.RATING_XREF.getName() + " irxr on irxr.hRatingItem" +
                " = iri.hMy where irxr.hRatingHeader = " + this.hRatingHeader + " order by irxr.iOrder asc";

        // For example, items with base ratings 1 and 3 in iOrder sequence produce "0^2".
        baseRating = TextUtils.join("^", Global.ds.getLongArray(qry));

        return baseRating;

    }

    public String composeRatingList() {

        String ratings = "";

        try {

            String qry = "select RI.sRatingValue from " + DataStoreHelper.DatabaseTable.RATING_ITEM.getName() +
                    " RI inner join " + DataStoreHelper.DatabaseTable.RATING_XREF.getName() + " rxr on RI.hMy" +
                    " = rxr.hRatingItem where rxr.hRatingHeader = " + hRatingHeader + " order by rxr.iOrder asc";

            // Rating values come out in iOrder sequence, such as "Good^Fair^Poor". On any
            // exception the method returns "".
            ratings = TextUtils.join("^", Global.ds.getStringArray(qry));

        } catch (Exception ex) {
        }
        return ratings;
    }

    public String composeRespList() {

        String responsibilities = "";

        try {

            // Same shape as composeRatingList, but it follows hRespHeader through the
            // responsibility item and cross-reference tables.
            String qry = "select RI.sRespValue from " + DataStoreHelper.DatabaseTable.RESP_ITEM.getName() +
                    " RI inner join " + DataStoreHelper.DatabaseTable.RESP_XREF.getName() + " rxr on RI.hMy" +
                    " = rxr.hRespItem where rxr.hRespHeader = " + hRespHeader + " order by rxr.iOrder asc";

            responsibilities = TextUtils.join("^", Global.ds.getStringArray(qry));

        } catch (Exception ex) {
        }

        return responsibilities;

    }

}
