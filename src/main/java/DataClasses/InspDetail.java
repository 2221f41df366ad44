/*
 * Wraps one inspection detail row. It either loads the row by hMy or inserts a new one, keeps its
 * columns in fields, and writes back only the value, note, responsibility and update flag once a
 * setter has marked the object changed. Responsible tenants live in a separate link table and are
 * replaced wholesale on each Update: every link for this hMy is deleted, then one row is inserted
 * per listed tenant. Rating codes are derived on demand from the value, either by its position in
 * caret-separated list and base-rating strings or by a range lookup in the rating tables.
 * AutoRateChildren walks the detail tree below this row, fills blank child values from the
 * parent's rating, stores them directly and returns the changes as three parallel lists.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class InspDetail {
    /**
     * Keys of the map returned by AutoRateChildren; the lists under IDS, RATING_CODES and VALUES
     * share positions, so index i in each describes the same child.
     */
    public static final String AUTORATE_RESULT_IDS = "ids";
    public static final String AUTORATE_RESULT_RATING_CODES = "rating_codes";
    public static final String AUTORATE_RESULT_VALUES = "values";

    public static final String AUTORATE_RESULT_RTENANTS = "responsible_tenants";

    /**
     * Tenant ids linked to this detail; filled from the link table only by the hMy constructor,
     * otherwise it starts empty, and it is written back by updateResponsibleTenants.
     */
    public ArrayList<Long> ResponsibleTenants = new ArrayList<>();

    /**
     * Data type of a detail's rating; stringValue gives the stored text and string2RatingType
     * parses that text back.
     */
    public enum RatingType {
        LIST,
        DATE,
        INTEGER,
        CURRENCY,
        TALLY,
        DECIMAL,
        TEXT,
        DATETIME,
        UNKNOWN;

        /**
         * Gives the text stored in sRatingDataType, e.g. DATE gives "datevalue" and INTEGER gives
         * "integervalue"; these are the only spellings string2RatingType accepts.
         */
        public String stringValue() {
            String tmpStr = "";

            switch (this) {
                case LIST:
                    tmpStr = "list";
                    break;
                case CURRENCY:
                    tmpStr = "currency";
                    break;
                case DATE:
                    tmpStr = "datevalue";
                    break;
                case DATETIME:
                    tmpStr = "datetime";
                    break;
                case TALLY:
                    tmpStr = "tally";
                    break;
                case TEXT:
                    tmpStr = "text";
                    break;
                case INTEGER:
                    tmpStr = "integervalue";
                    break;
                case DECIMAL:
                    tmpStr = "decimal";
                    break;
                case UNKNOWN:
                    tmpStr = "undefined";
                default:
                    break;
            }

            return tmpStr;
        }

        // Returns UNKNOWN when value is null or not recognized
        public static RatingType string2RatingType(String value) {
            RatingType tmpRatingType = RatingType.UNKNOWN;

            // Matching is case-insensitive against stringValue, so "DateValue" gives DATE while
            // "date" gives UNKNOWN, as does "undefined".
            if (value != null) {
                if (value.equalsIgnoreCase(RatingType.LIST.stringValue())) {
                    tmpRatingType = RatingType.LIST;
                } else if (value.equalsIgnoreCase(RatingType.DATE.stringValue())) {
                    tmpRatingType = RatingType.DATE;
                } else if (value.equalsIgnoreCase(RatingType.INTEGER.stringValue())) {
                    tmpRatingType = RatingType.INTEGER;
                } else if (value.equalsIgnoreCase(RatingType.CURRENCY.stringValue())) {
                    tmpRatingType = RatingType.CURRENCY;
                } else if (value.equalsIgnoreCase(RatingType.TALLY.stringValue())) {
                    tmpRatingType = RatingType.TALLY;
                } else if (value.equalsIgnoreCase(RatingType.TEXT.stringValue())) {
                    tmpRatingType = RatingType.TEXT;
                } else if (value.equalsIgnoreCase(RatingType.DATETIME.stringValue())) {
                    tmpRatingType = RatingType.DATETIME;
                } else if (value.equalsIgnoreCase(RatingType.DECIMAL.stringValue())) {
                    tmpRatingType = RatingType.DECIMAL;
                }
            }

            return tmpRatingType;
        }
    }

    /**
     * Outcome of rating a detail; the int is what BaseRatings holds and, plus one, what the rating
     * tables hold as iBaseRating.
     */
    public enum RatingCode {
        UNDEFINED(-1),
        PASS(0),
        FAIL(1),
        INCONCLUSIVE(2),
        UNCOMPLETED(3);

        private final int value;

        RatingCode(int value) {
            // Numbers outside -1..3 fall back to -1, the UNDEFINED value.
            if (value < -1 || value > 3)
                this.value = -1;
            else
                this.value = value;
        }

        public int intValue() {
            return value;
        }

        public String stringValue() {
            return stringValue(value);
        }

        // Returns UNDEFINED when value is not equal to PASS, FAIL, INCONCLUSIVE, or UNCOMPLETED
        public static RatingCode int2RatingCode(int value) {
            RatingCode tmpRatingCode = RatingCode.UNDEFINED;

            if (value == RatingCode.PASS.intValue())
                tmpRatingCode = RatingCode.PASS;
            else if (value == RatingCode.FAIL.intValue())
                tmpRatingCode = RatingCode.FAIL;
            else if (value == RatingCode.INCONCLUSIVE.intValue())
                tmpRatingCode = RatingCode.INCONCLUSIVE;
            else if (value == RatingCode.UNCOMPLETED.intValue())
                tmpRatingCode = RatingCode.UNCOMPLETED;

            return tmpRatingCode;
        }

        /**
         * Display text for a code number; -1 and any number outside 0..3 give an empty string.
         */
        public static String stringValue(int value) {
            String tmpStr = "";

            switch (value) {
                case 0:
                    tmpStr = "Pass";
                    break;
                case 1:
                    tmpStr = "Fail";
                    break;
                case 2:
                    tmpStr = "Inconclusive";
                    break;
                case 3:
                    tmpStr = "Uncompleted";
                    break;
                default:
                    break;
            }

            return tmpStr;
        }
    }

    /**
     * Column names in table order, joined by getColNameForSQL; the constructors and Insert use the
     * same names as ContentValues keys.
     */
    private static String[] detailElements = {
            "hParent", "hMy", "hInspection",
            "Required", "Name", "RatingName",
            "sListValues", "BaseRatings", "IsUpdated",
            "sValue", "sRatingDataType", "Criteria",
            "sResponsibility", "sRespListValues", "sNote",
            "iTreeOrder", "originalInspectionId", "originalDetailId",
            "originalInspectionValues", "RespHeaderId"
    }; // bAutoRated is not part of this list
    /**
     * Results of the last AutoRateChildren call, appended to step by step by the recursive walk:
     * child hMy, new rating code number and new value.
     */
    private ArrayList<String> mAutoratedDetailsIds;
    private ArrayList<String> mAutoratedDetailsRatings;
    private ArrayList<String> mAutoratedDetailsValues;
    /**
     * Table for this detail's own read, insert and Update; the temp constructor may switch it, but
     * the autorate writes always use the non-temp table.
     */
    private String TABLENAME = DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(false);
    private long _id;
    private int hParent;
    private int hMy;
    private int hInspection;
    private int Required;
    private String Name;
    private String ratingName;
    private String sListValues;
    private String BaseRatings;
    private String isUpdated;
    private String sValue;
    private String sRatingDataType;
    private String Criteria;
    private String sResponsibility;
    private String sRespListValues;
    private String sNote;
    private int iTreeOrder;
    private int hOriginalInspectionId;
    private int hOriginalDetailId;
    private String sOriginalInspectionValues;
    private long respHeaderId;
    private boolean bAutoRated;

    private RatingType ratingType;

    /**
     * Set to true only by setUpdated, setValue, setResponsibility and setNote; Update writes the
     * row only while it is true.
     */
    private boolean dataChanged;

    /**
     * Loads the row whose hMy matches, plus its tenant links. A null cursor leaves every field at
     * its default without an error, and a missing row throws after the cursor is closed.
     */
    public InspDetail(int hMy) throws Exception {
        Cursor c = null;

        try {
            c = Global.ds.Read(TABLENAME, null, ("hMy = " + hMy), false, null);

            ResponsibleTenants = new ArrayList<>();

            if (c != null) {
                dataChanged = false;

                if (c.moveToFirst()) {
                    this._id = c.getLong(
                            c.getColumnIndexOrThrow("_id"));
                    this.hMy = c.getInt(
                            c.getColumnIndexOrThrow("hMy"));
                    // Must follow the hMy assignment, because loadResponsibleTenants queries by
                    // this.hMy.
                    ResponsibleTenants = loadResponsibleTenants();
                    this.hParent = c.getInt(
                            c.getColumnIndexOrThrow("hParent"));
                    this.hInspection = c.getInt(
                            c.getColumnIndexOrThrow("hInspection"));
                    this.Required = c.getInt(
                            c.getColumnIndexOrThrow("Required"));
                    this.Name = c.getString(
                            c.getColumnIndexOrThrow("Name"));
                    this.ratingName = c.getString(
                            c.getColumnIndexOrThrow("RatingName"));
                    this.sListValues = c.getString(
                            c.getColumnIndexOrThrow("sListValues"));
                    this.BaseRatings = c.getString(
                            c.getColumnIndexOrThrow("BaseRatings"));
                    this.isUpdated = c.getString(
                            c.getColumnIndexOrThrow("isUpdated"));
                    this.sValue = c.getString(
                            c.getColumnIndexOrThrow("sValue"));
                    this.sRatingDataType = c.getString(
                            c.getColumnIndexOrThrow("sRatingDataType"));
                    this.Criteria = c.getString(
                            c.getColumnIndexOrThrow("Criteria"));
                    this.sResponsibility = c.getString(
                            c.getColumnIndexOrThrow("sResponsibility"));
                    this.sRespListValues = c.getString(
                            c.getColumnIndexOrThrow("sRespListValues"));
                    this.sNote = c.getString(
                            c.getColumnIndexOrThrow("sNote"));
                    this.iTreeOrder = c.getInt(
                            c.getColumnIndexOrThrow("iTreeOrder"));
                    this.hOriginalInspectionId = c.getInt(
                            c.getColumnIndexOrThrow("originalInspectionId"));
                    this.hOriginalDetailId = c.getInt(
                            c.getColumnIndexOrThrow("originalDetailId"));
                    this.sOriginalInspectionValues = c.getString(
                            c.getColumnIndexOrThrow("originalInspectionValues"));
                    c.getLong(c.getColumnIndex("RespHeaderId"));
                    this.respHeaderId = c.getInt(
                            c.getColumnIndexOrThrow("RespHeaderId"));
                    // Any non-zero stored integer counts as true.
                    this.bAutoRated = c.getInt(
                            c.getColumnIndexOrThrow("bAutoRated")) == 0 ? false : true;

                    // Derives ratingType from the text just read, so getRatingDataType matches
                    // sRatingDataType.
                    setRatingDataType();
                } else {
                    c.close();
                    if (this.hMy > 0)
                        throw new Exception("Unable to load Inspection Detail #" + this.hMy);
                    else
                        throw new Exception("Unable to load Inspection Detail. The Inspection may no longer be assigned to you.");
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Inserts a new row from the given column values into the non-temp table; bAutoRated is not
     * among the values, so the field becomes false.
     */
    public InspDetail(int inspDetailHMy, int inspDetailHParent,
                      int inspDetailHInspection, int inspDetailRequired, String inspDetailName,
                      String inspDetailRatingName, String inspDetailSListValues,
                      String inspDetailBaseRatings, String inspDetailIsUpdated,
                      String inspDetailSValue, String inspDetailSRatingDataType,
                      String inspDetailCriteria, String inspDetailSResponsibility,
                      String inspDetailSRespListValues, String inspDetailSNote,
                      int inspDetailITreeOrder, int inspDetailOriginalInspectionId, int inspDetailOriginalDetailId, String inspDetailOriginalInspectionValues, long inspDetailRespHeaderId) throws Exception {
        ContentValues values = new ContentValues();

        //dataChanged initial state
        dataChanged = false;

        values.put("hMy", inspDetailHMy);
        values.put("hParent", inspDetailHParent);
        values.put("hInspection", inspDetailHInspection);
        values.put("Required", inspDetailRequired);
        values.put("Name", inspDetailName);
        values.put("RatingName", inspDetailRatingName);
        values.put("sListValues", inspDetailSListValues);
        values.put("BaseRatings", inspDetailBaseRatings);
        values.put("isUpdated", inspDetailIsUpdated);
        values.put("sValue", inspDetailSValue);
        values.put("sRatingDataType", inspDetailSRatingDataType);
        values.put("Criteria", inspDetailCriteria);
        values.put("sResponsibility", inspDetailSResponsibility);
        values.put("sRespListValues", inspDetailSRespListValues);
        values.put("sNote", inspDetailSNote);
        values.put("iTreeOrder", inspDetailITreeOrder);
        values.put("originalInspectionId", inspDetailOriginalInspectionId);
        values.put("originalDetailId", inspDetailOriginalDetailId);
        values.put("originalInspectionValues", inspDetailOriginalInspectionValues);
        values.put("RespHeaderId", inspDetailRespHeaderId);

        Insert(values);
    }

    /**
     * Inserts a row built by the caller; temp chooses the table name that Insert and Update then
     * use.
     */
    public InspDetail(ContentValues values, boolean temp) throws Exception {
        TABLENAME = DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(false);
        // Only this assignment takes effect; it overrides both the default and the line above.
        TABLENAME = DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(temp);
        //Set dataChanged to initial state.
        dataChanged = false;

        Insert(values);
    }

    /**
     * Ignores duplicates and ids of zero or less and keeps insertion order; nothing is stored
     * until updateResponsibleTenants or Update runs.
     */
    public void addResponsibleTenant(Long rValue) {
        if (!ResponsibleTenants.contains(rValue) && rValue > 0) {
            ResponsibleTenants.add(rValue);
        }
        Log.d("InspDetail:", " Tenants length:" + ResponsibleTenants.size());
    }

    public void removeResponsibleTenant(Long rValue) {
        if (ResponsibleTenants.contains(rValue)) {
            // Removes only the first matching entry, by its index.
            ResponsibleTenants.remove(ResponsibleTenants.indexOf(rValue));
        }
        Log.d("InspDetail:", " Tenants length:" + ResponsibleTenants.size());
    }

    /**
     * Inserts the row, then copies the values into fields only after the insert succeeded. The
     * integer keys hMy, hParent, hInspection, Required, iTreeOrder, originalInspectionId and
     * originalDetailId must be present, since unboxing a missing one throws.
     */
    private void Insert(ContentValues values) throws Exception {
        try {
            Global.ds.BeginTransaction();
            this._id = Global.ds.InsertOrThrow(TABLENAME, values);

            // A non-positive row id throws before the transaction is marked successful, so
            // EndTransaction ends it without the success mark.
            if (_id <= 0) {
                throw new Exception("Error creating Inspection details.");
            }

            Global.ds.SetTransactionSuccessful();

            this.hMy = values.getAsInteger("hMy");
            this.hParent = values.getAsInteger("hParent");
            this.hInspection = values.getAsInteger("hInspection");
            this.Required = values.getAsInteger("Required");
            this.Name = values.getAsString("Name");
            this.ratingName = values.getAsString("RatingName");
            this.sListValues = values.getAsString("sListValues");
            this.BaseRatings = values.getAsString("BaseRatings");
            this.isUpdated = values.getAsString("isUpdated");
            this.sValue = values.getAsString("sValue");
            this.sRatingDataType = values.getAsString("sRatingDataType");
            this.Criteria = values.getAsString("Criteria");
            this.sResponsibility = values.getAsString("sResponsibility");
            this.sRespListValues = values.getAsString("sRespListValues");
            this.sNote = values.getAsString("sNote");
            this.iTreeOrder = values.getAsInteger("iTreeOrder");
            this.hOriginalInspectionId = values.getAsInteger("originalInspectionId");
            this.hOriginalDetailId = values.getAsInteger("originalDetailId");
            this.sOriginalInspectionValues = values.getAsString("originalInspectionValues");
            // bAutoRated may be absent from the values
            Boolean autoRated = values.getAsBoolean("bAutoRated");
            // A missing value and a false value both give false.
            this.bAutoRated = autoRated != null && autoRated;

            setRatingDataType();

        } finally {
            Global.ds.EndTransaction();
        }
    }

    /**
     * Joins tenant ids with commas by appending a comma after each and cutting off the last, e.g.
     * [5, 12] gives "5,12".
     */
    private String responsibleTenantsToSQL() {
        String str = "";
        for (long t : ResponsibleTenants) {
            str = str + t + ",";
        }
        str = str.substring(0, str.length() - 1);
        return str;
    }

    public ArrayList<Long> loadResponsibleTenants() {
        return loadResponsibleTenants(hMy);
    }

    /**
     * Reads hTenant for every link row of the given detail and parses each one as a Long. Failures
     * are logged and swallowed, so the result is never null but may be empty or hold only the ids
     * parsed before a bad one.
     */
    public static ArrayList<Long> loadResponsibleTenants(long hMy) {
        ArrayList<Long> tenants = new ArrayList<>();
        try {
            String query = "SELECT hTenant FROM " + DataStoreHelper.DatabaseTable.DETAIL_X_CONTACT.getName() + " where hDetail=" + hMy + ";";
            Log.d("InspDetail: ", query);
            try {
                String[] qans = Global.ds.getStringArray(query);
                if (qans != null && qans.length > 0) {
                    for (String s : qans) {
                        Log.d("InspDetail: ", s);
                        tenants.add(Long.valueOf(s));
                    }
                }
            } catch (Exception e) {
                Log.d("InspDetail: no results", e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.d("InspDetail: ", e.getMessage());
            e.printStackTrace();
        }

        return tenants;
    }

    /**
     * Inserts one link row per tenant in a single transaction. Any failing statement skips the
     * success mark and returns false, while an empty list inserts nothing and returns true.
     */
    private boolean tryInsertResponsibleTenants() {
        boolean worked = false;
        try {
            String q = "";
            Global.ds.BeginTransaction();
            for (Long tenant : ResponsibleTenants) {
                String query = "INSERT into " + DataStoreHelper.DatabaseTable.DETAIL_X_CONTACT.getName() + " (hTenant, hDetail) VALUES ";
                String values = "(" + tenant + ", " + hMy + "); ";
                q = query + values;
                Log.d("InspDetail:", q);
                Global.ds.ExecuteNonQuery(q);
            }
            Global.ds.SetTransactionSuccessful();
            worked = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Global.ds.EndTransaction();
        }
        return worked;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list are what
     * updateResponsibleTenants writes.
     */
    public void setResponsibleTenants(ArrayList l) {
        ResponsibleTenants = l;
    }

    /**
     * Removes every link row for this hMy in one transaction; returns false, with the transaction
     * left unmarked, if the statement throws.
     */
    private boolean tryDeleteResponsibleTenants() {
        boolean worked = false;
        try {
            Global.ds.BeginTransaction();

            String query = "DELETE from " + DataStoreHelper.DatabaseTable.DETAIL_X_CONTACT.getName() + " where hDetail=" + hMy + ";";
            Log.d("InspDetail: ", query);
            Global.ds.ExecuteNonQuery(query);
            Global.ds.SetTransactionSuccessful();
            worked = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Global.ds.EndTransaction();
        }
        return worked;
    }

    /**
     * When the list is empty it only deletes the existing links and returns the delete result.
     * Otherwise it deletes and then re-inserts in two separate transactions, and the
     * result reflects only the insert.
     */
    public boolean updateResponsibleTenants() {
        boolean worked = false;
        if (ResponsibleTenants.size() == 0) {
            return tryDeleteResponsibleTenants();
        }
        if (ResponsibleTenants.size() > 0) {
            try {
                // The delete result is only logged; a failed delete still goes on to the insert.
                boolean delResult = tryDeleteResponsibleTenants();

                Log.d("InspDetail: ", "Checking if deletion happened: " + String.valueOf(delResult));

                boolean insResult = tryInsertResponsibleTenants();
                Log.d("InspDetail: ", "Checking if insertion happened: " + String.valueOf(insResult));
                worked = insResult;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return worked;
    }

    /**
     * Syncs tenant links first, whatever dataChanged is, and ignores their outcome; then it writes
     * the four editable columns. Returns true only when that row write changed exactly one row,
     * and false when nothing was marked changed.
     */
    public boolean Update() {
        boolean success = false;

        try
        {
            Log.d("InspDetail: ","Trying to update!");
            updateResponsibleTenants();
        }catch (Exception e)
        {
            Log.d("InspDetail: ",e.getMessage());
            e.printStackTrace();
        }

        if (dataChanged == true) {
            long result = -1;
            ContentValues values = new ContentValues();

            // Nulls become empty strings in both the fields and the stored row.
            if (this.isUpdated == null) {
                this.isUpdated = "";
            }
            if (this.sValue == null) {
                this.sValue = "";
            }
            if (this.sResponsibility == null) {
                this.sResponsibility = "";
            }
            if (this.sNote == null) {
                this.sNote = "";
            }

            values.put("isUpdated", this.isUpdated);
            values.put("sValue", this.sValue);
            values.put("sResponsibility", this.sResponsibility);
            values.put("sNote", this.sNote);

            try {
                Global.ds.BeginTransaction();

                // Matches by the local _id, not hMy; the transaction is committed only when
                // exactly one row was changed.
                result = Global.ds.Update(TABLENAME, values, ("_id = " + this._id));

                if (result == 1) {
                    Global.ds.SetTransactionSuccessful();
                }
            } finally {
                Global.ds.EndTransaction();
            }

            if (result == 1) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Returns a new list of the ids as decimal strings on each call.
     */
    public ArrayList<String> getResponsibleTenants() {
        ArrayList<String> s = new ArrayList<>();
        for (long i : ResponsibleTenants) {
            s.add(String.valueOf(i));
        }
        return s;
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it also changes what
     * getColNameForSQL returns.
     */
    public static String[] getColNameArray() {
        return detailElements;
    }

    /**
     * Joins the column names with ", ", giving "hParent, hMy, hInspection, ..., RespHeaderId" with
     * no trailing separator.
     */
    public static String getColNameForSQL() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < detailElements.length; ++i) {
            sb.append(detailElements[i]);

            if (i != detailElements.length - 1)
                sb.append(", ");
        }

        return sb.toString();
    }

    public long getID() {
        return this._id;
    }

    public int gethMy() {
        return this.hMy;
    }

    public int gethParent() {
        return this.hParent;
    }

    public int gethInspection() {
        return this.hInspection;
    }

    public int getRequired() {
        return this.Required;
    }

    public String getName() {
        return this.Name;
    }

    public String getRatingName() {
        return this.ratingName;
    }

    public String getListValues() {
        return this.sListValues;
    }

    public String getBaseRatings() {
        return this.BaseRatings;
    }

    //This function is just a transformation based on inspection values
    public static RatingCode ratingCodeFromValues(int required, String sValue, String sRatingDataType, String sListValues, String BaseRatings, String ratingName) {
        // Starts as UNDEFINED; sRatingDataType must not be null, since it is compared directly
        // below.
        RatingCode ret = RatingCode.UNDEFINED;
        ArrayList<String> ratings = new ArrayList<>();
        // Types rated by numeric range; they are upper-cased so the check below is
        // case-insensitive.
        ratings.add(RatingType.CURRENCY.stringValue().toUpperCase());
        ratings.add(RatingType.DECIMAL.stringValue().toUpperCase());
        ratings.add(RatingType.INTEGER.stringValue().toUpperCase());

        // A required detail with a blank value is UNCOMPLETED. This holds unless a later branch
        // finds a rating; a list value that is only whitespace can still be matched. A null
        // sValue counts as blank.
        if (required != 0 && (sValue == null || sValue.trim().length() == 0)) {
            ret = RatingCode.UNCOMPLETED;
        }

        // For LIST, the value's position among the caret-separated sListValues picks the base
        // rating at the same position. With "Good^Poor^N/A", "0^1^2" and value "poor", the match
        // is index 1 and br[1] is 1, so the result is FAIL.
        if (sRatingDataType.equalsIgnoreCase(RatingType.LIST.stringValue())) {
            if (sValue != null && sValue.length() > 0) {
                String[] ls = sListValues.split("\\^");
                int rindex = 0;

                // Stops at the first case-insensitive match; with no match, rindex ends at
                // ls.length and ret keeps the value set above.
                while (rindex < ls.length && !ls[rindex].equalsIgnoreCase(sValue)) {
                    rindex++;
                }

                if (ls.length > 0 && rindex < ls.length) {
                    String[] br = BaseRatings.split("\\^");

                    if (rindex < br.length) {
                        try {
                            // A non-numeric base rating throws here and leaves ret unchanged; a
                            // number with no RatingCode also leaves it unchanged.
                            int codeVal = Integer.parseInt(br[rindex]);
                            RatingCode[] ratingCodes = RatingCode.values();
                            int length = ratingCodes.length;

                            for (int i = 0; i < length; i++) {
                                RatingCode tmpRatingCode = ratingCodes[i];
                                if (tmpRatingCode.intValue() == codeVal) {
                                    ret = tmpRatingCode;
                                    //Stop after we are done setting ret
                                    break;
                                }
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
        }
        else if (ratings.contains(sRatingDataType.toUpperCase())) {
            // A null value returns UNDEFINED even for a required detail, while a blank one returns
            // the UNCOMPLETED or UNDEFINED chosen above.
            if (sValue == null) {
                return RatingCode.UNDEFINED;
            }
            if (sValue.trim().length() == 0) {
                return ret;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Select iBaseRating from RatingItem ri ");
            sb.append(" Left JOIN RatingXRef rx on rx.hRatingItem = ri.hmy ");
            sb.append(" LEFT JOIN RatingHeader rh on rx.hRatingHeader = rh.hmy ");
            sb.append(" where rh.sName='" + escapeSqlLiteral(ratingName) + "'");
            // Finds rating items of the named header whose min..max range holds the value,
            // treating an empty bound as -1000000000 or 1000000000; the value is bound twice, once
            // per placeholder.
            sb.append(" AND CAST(IFNULL(NULLIF(ri.sBaseRangeMin,''),-1000000000) as DECIMAL(18,5)) <= CAST(? as DECIMAL(18,5)) ");
            sb.append(" AND CAST(IFNULL(NULLIF(ri.sBaseRangeMax,''),1000000000) as DECIMAL(18,5)) >= CAST(? as DECIMAL(18,5)) ");

            Cursor c = null;
            try {
                c = Global.ds.Read(sb.toString(), new String[]{sValue, sValue});
                if (c.moveToFirst()) {
                    String exp = c.getString(0);
                    RatingCode[] ratingCodes = RatingCode.values();
                    int length = ratingCodes.length;
                    for (int i = 0; i < length; i++) {
                        RatingCode tmpRatingCode = ratingCodes[i];
                        // iBaseRating is one above the code number: 1 gives PASS, 2 FAIL, 3
                        // INCONCLUSIVE and 4 UNCOMPLETED; the first row the query returns wins.
                        if (tmpRatingCode.intValue() == (Integer.parseInt(exp) - 1)) {
                            ret = tmpRatingCode;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed query or a non-numeric iBaseRating is printed and leaves ret as it was.
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }


        }

        // DATE, DATETIME, TALLY, TEXT and any other type text get only the
        // UNCOMPLETED-or-UNDEFINED result from the first check.
        return ret;
    }

    /**
     * Computed from the current in-memory fields on each call, so a value set with setValue counts
     * before it is saved.
     */
    public RatingCode getRatingCode() {
        return ratingCodeFromValues(Required, sValue, sRatingDataType, sListValues, BaseRatings, ratingName);
    }

    /**
     * Null or unrecognised text gives UNKNOWN.
     */
    private void setRatingDataType() {
        this.ratingType = RatingType.string2RatingType(sRatingDataType);
    }

    public RatingType getRatingDataType() {
        return this.ratingType;
    }

    public String getRespListValues() {
        return sRespListValues;
    }

    public String getOriginalInspectionValues() {
        return sOriginalInspectionValues;
    }

    public int getOriginalInspectionIds() {
        return hOriginalInspectionId;
    }

    public int getOriginalDetailId() {
        return hOriginalDetailId;
    }

    public String getCriteria() {
        return this.Criteria;
    }

    public String getUpdated() {
        return this.isUpdated;
    }

    public void setUpdated(String sUpdated) {
        this.isUpdated = sUpdated;
        dataChanged = true;
    }

    public String getValue() {
        return this.sValue;
    }

    public void setValue(String sValue) {
        this.sValue = sValue;
        dataChanged = true;
    }

    public String getResponsibility() {
        return this.sResponsibility;
    }

    public void setResponsibility(String sResponsibility) {
        this.sResponsibility = sResponsibility;
        dataChanged = true;
    }

    public String getNote() {
        return this.sNote;
    }

    public void setNote(String sNote) {
        this.sNote = sNote;
        dataChanged = true;
    }

    public int getTreeOrder() {
        return this.iTreeOrder;
    }

    public long getRespHeaderId() {
        return this.respHeaderId;
    }

    public Boolean isAutoRated() {
        return bAutoRated;
    }

    public void setAutoRated(boolean auto) {
        this.bAutoRated = auto;
    }

    /**
     * Clears the result lists, then walks down from this detail using its in-memory name, value,
     * type and code; the children's new values are already stored when this returns.
     */
    public HashMap<String, ArrayList<String>> AutoRateChildren() throws Exception {
        mAutoratedDetailsIds = new ArrayList<>();
        mAutoratedDetailsRatings = new ArrayList<>();
        mAutoratedDetailsValues = new ArrayList<>();

        // Start recursive method from identifier
        autorateChildrenRecursively(
                hMy, hInspection, ratingName, sValue, getRatingDataType(), getRatingCode());

        HashMap<String, ArrayList<String>> autoratedDetails = new HashMap<>();

        autoratedDetails.put(AUTORATE_RESULT_IDS, mAutoratedDetailsIds);
        autoratedDetails.put(AUTORATE_RESULT_RATING_CODES, mAutoratedDetailsRatings);
        autoratedDetails.put(AUTORATE_RESULT_VALUES, mAutoratedDetailsValues);

        return autoratedDetails;
    }

    /**
     * Returns a representative value for the rating item of the named header with the given
     * iBaseRating: its non-empty max, else its non-empty min, else 0. No row, or an error, gives
     * "0"; rating must be non-null, since it is read before the try.
     */
    public String GetDefaultValueForRange(Integer rating, String ratingName) {
        String ret="0";
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT CASE ");
        sb.append(" WHEN NULLIF(sBaseRangeMax,'') Not null Then sBaseRangeMax ");
        sb.append(" When NULLIF(sBaseRangeMax,'') IS NULL And NULLIF(sBaseRangeMin,'') IS NOT NULL Then sBaseRangeMin ");
        sb.append(" Else 0 End As Value ");
        sb.append(" from RatingItem ri ");
        sb.append(" Left JOIN RatingXRef rx on rx.hRatingItem = ri.hmy ");
        sb.append(" LEFT JOIN RatingHeader rh on rx.hRatingHeader = rh.hmy ");
        sb.append(" where rh.sName='" + escapeSqlLiteral(ratingName) + "' AND ri.iBaseRating=" + rating.toString() + " ");

        Cursor cursor = null;
        try {
            cursor = Global.ds.Read(sb.toString());
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
            ret = "0";
        }

        return ret;
    }

    /**
     * Depth-first over the children of identifier in the same inspection. Each level keeps its
     * cursor open while the subtrees of its children are processed, and a child that gets
     * autorated passes its new value and code on to its own children.
     */
    private void autorateChildrenRecursively(
            long identifier,
            long hInspection,
            String currentRatingName,
            String currentValue,
            RatingType core_type,
            RatingCode parentRatingCode)
            throws Exception {
        Cursor cursor = null;

        try {
            cursor = Global.ds.Read("SELECT hMy, RatingName, sValue, sRatingDataType, sListValues, BaseRatings " +
                    " FROM InspectionDetail WHERE hParent = ? AND hInspection = ? ",
                    new String[]{Long.toString(identifier), Long.toString(hInspection)});
            // moveToFirst handles the empty case; after that the loop runs once per row until
            // moveToNext fails.
            if (cursor.moveToFirst())
                while (true) {
                    long childHMy = cursor.getLong(0);
                    String childRatingName = cursor.getString(1);
                    String childValue = cursor.getString(2);
                    RatingType ratingType = RatingType.string2RatingType(cursor.getString(3));

                    // Implement the following rules:
                    // - Do not apply to TEXT, DATETIME, TALLY, or DATE
                    // - Apply to LIST, INTEGER, DECIMAL, and CURRENCY children that have no value yet
                    //    - If a child_rating_name is the same as the current rating_name assign the current value
                    // Children that are skipped pass the current rating on to their own children
                    if (ratingType == RatingType.DATE || ratingType == RatingType.DATETIME
                            || ratingType == RatingType.TEXT || ratingType == RatingType.TALLY
                            || currentRatingName == null || currentRatingName.length() <= 0
                            || childRatingName == null || childRatingName.length() <= 0
                            || currentValue == null || currentValue.length() <= 0
                            || (childValue != null && childValue.trim().length() != 0)) {
                        // Skipped children pass on the current name, value and code, so their
                        // descendants are compared with this ancestor instead.
                        autorateChildrenRecursively(childHMy, hInspection, currentRatingName, currentValue, core_type, parentRatingCode);
                    } else {
                        String sListValues = cursor.getString(4);
                        String baseRatings = cursor.getString(5);

                        // required is 0 and the child's value is blank here, so this normally
                        // gives UNDEFINED; when the parent's code is also UNDEFINED, nothing is
                        // written.
                        RatingCode childRatingCode = ratingCodeFromValues(0, childValue, ratingType.stringValue(), sListValues, baseRatings, childRatingName);
                        String newValue;

                        // Apply rule when parent_rating_code is not the same as child current_rating_code
                        if (parentRatingCode != childRatingCode) {
                            // Same rating name: the parent's value is copied as is and the child's
                            // code is recomputed from it.
                            if (currentRatingName.equalsIgnoreCase(childRatingName) == true) {
                                childRatingCode = ratingCodeFromValues(0, currentValue, ratingType.stringValue(), sListValues, baseRatings, childRatingName);
                                // Record and store the autorated child value
                                mAutoratedDetailsIds.add(String.valueOf(childHMy));
                                mAutoratedDetailsRatings.add(String.valueOf(childRatingCode.intValue()));
                                mAutoratedDetailsValues.add(currentValue);

                                // These writes go straight to the non-temp table, matched by hMy,
                                // each in its own transaction.
                                updateValue(childHMy, currentValue);
                                markAutoRated(childHMy, true);
                                childValue = currentValue;
                            } else {
                                if (ratingType != RatingType.LIST) {
                                    // Different name: a numeric child takes the range value for
                                    // the parent's code plus one, e.g. FAIL (1) looks up
                                    // iBaseRating 2. That lookup always gives non-empty text, at
                                    // least "0", so a numeric child always gets a value here.
                                    newValue = GetDefaultValueForRange(parentRatingCode.intValue() + 1, childRatingName);
                                } else {
                                    // A list child takes the list entry whose base rating equals
                                    // the parent's code; that entry is empty for UNCOMPLETED or
                                    // UNDEFINED, and then nothing is written and the child keeps
                                    // its blank value.
                                    newValue = ratingValueFromRatingCode(parentRatingCode, ratingType, sListValues, baseRatings);
                                }

                                if (newValue.length() > 0) {
                                    childRatingCode = ratingCodeFromValues(0, newValue, ratingType.stringValue(), sListValues, baseRatings, childRatingName);
                                    // Record and store the autorated child value
                                    mAutoratedDetailsIds.add(String.valueOf(childHMy));
                                    mAutoratedDetailsRatings.add(String.valueOf(childRatingCode.intValue()));
                                    mAutoratedDetailsValues.add(newValue);

                                    updateValue(childHMy, newValue);
                                    markAutoRated(childHMy, true);
                                    childValue = newValue;
                                }
                            }
                        }
                        // When nothing was written, childValue is still blank, so no descendant
                        // below this child is autorated.
                        autorateChildrenRecursively(childHMy, hInspection, childRatingName, childValue, ratingType, childRatingCode);
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reverse of the LIST branch of ratingCodeFromValues: finds the first base rating equal to the
     * code and returns the list entry at that position. FAIL with "0^1^2" and "Good^Poor^N/A"
     * gives "Poor"; non-list types, UNCOMPLETED and UNDEFINED give an empty string.
     */
    private static String ratingValueFromRatingCode(RatingCode ratingCode, RatingType ratingDataType, String sListValues, String baseRatings) {
        String ret = "";
        if (ratingCode != RatingCode.UNCOMPLETED && ratingCode != RatingCode.UNDEFINED && ratingDataType == RatingType.LIST) {
            int codeVal = ratingCode.intValue();
            String[] br = baseRatings.split("\\^");
            int rindex = 0;

            try {
                for (; rindex < br.length && codeVal != Integer.parseInt(br[rindex]); rindex++)
                    ;
            } catch (NumberFormatException nfe) {
            }

            if (rindex < br.length) {
                ret = sListValues.split("\\^")[rindex];
            }
        }

        return ret;
    }

    /**
     * Sets bAutoRated on the non-temp row with this hMy; it commits and returns true only when
     * exactly one row changed.
     */
    private boolean markAutoRated(long identifier, boolean autoRated) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        long result = -1;
        values.put("bAutoRated", autoRated);

        try {
            Global.ds.BeginTransaction();
            result = Global.ds.Update(DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(false),
                    values,
                    "hMy = " + identifier);

            if (result == 1)
                Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
        }

        if (result == 1)
            ret = true;

        return ret;
    }

    /**
     * Stores value in sValue of the non-temp row with this hMy, with null stored as an empty
     * string; returns true only when exactly one row changed.
     */
    private boolean updateValue(long identifier, String value) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        long result = -1;

        if (value == null)
            value = "";

        values.put("sValue", value);

        try {
            Global.ds.BeginTransaction();
            result = Global.ds.Update(DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(false),
                    values, "hMy = " + identifier);

            if (result == 1)
                Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
        }

        if (result == 1)
            ret = true;

        return ret;
    }

    /**
     * Skips ids of zero or less, e.g. [5, 0, 12] gives "5,12"; an empty result stays empty and is
     * not trimmed.
     */
    public String getResponsibleTenantsAsCommaSeperatedString() {
        String str = "";

        for (long t : ResponsibleTenants) {
            if (t > 0)
                str = str + t + ",";
        }
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example, it's becomes it''s; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
