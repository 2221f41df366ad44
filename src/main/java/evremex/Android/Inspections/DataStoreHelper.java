/*
 * Creates and migrates the app's local SQLite schema as an Android SQLiteOpenHelper. A new
 * database gets the current layout from onCreate through createTables. An older one goes through
 * onUpgrade, which falls through the per-version steps from its stored version up to
 * DATABASE_VERSION. Starting from version 1 or 2, onUpgrade2to3 copies completed inspection data
 * into InspectionOLD and InspectionDetailOLD and empties the main tables, and
 * finishUpgradeDatabase is the later call that merges those saved values into whatever rows the
 * main tables hold by then. The DatabaseTable enum supplies each table's name and its TEMP twin,
 * and the static create methods build either form with CREATE TABLE IF NOT EXISTS.
 */
package evremex.Android.Inspections;

import DataClasses.InspDetail;
import DataClasses.Inspection;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * One instance carries the upgrade state below from onUpgrade to finishUpgradeDatabase, so both
 * calls must go to the same instance. Every method works only on the SQLiteDatabase handed to it
 * and opens nothing itself.
 */
public class DataStoreHelper extends SQLiteOpenHelper {

    /**
     * The version handed to SQLiteOpenHelper; when the file's stored version is lower, onUpgrade
     * runs with the old value. Raising it means adding a case to the switch in onUpgrade, a
     * matching onUpgradeNto(N+1) step, and the same columns in the create methods, so that new and
     * upgraded databases end up with the same layout.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Appended by getTempName to name each table's staging twin, so INSPECTION maps to
     * "Inspection" and "InspectionTEMP".
     */
    private static final String TEMPORARY_TABLE_NAME_SUFFIX = "TEMP";
    
    /**
     * Starts at DATABASE_VERSION so that, when no upgrade ran, finishUpgradeDatabase sees neither
     * 1 nor 2 and skips the merge. onUpgrade overwrites it with the stored version, and
     * finishUpgradeDatabase sets it back.
     */
    private int oldDatabaseSchemaVersion = DATABASE_VERSION;
    /**
     * Both flags are read through the getters below and set back to false by
     * finishUpgradeDatabase.
     */
    private boolean isUpgrading1To3 = false;
    private boolean isUpgrading = false;

    /**
     * The null factory makes SQLite use its default cursors. SQLiteOpenHelper opens or creates the
     * named file when a database is first requested, and onCreate or onUpgrade run at that point,
     * not in this constructor.
     */
    public DataStoreHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDB) {
        // Runs only for a file with no schema yet, so it builds the version-19 layout directly and
        // none of the upgrade steps run.
        createTables(sqliteDB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDB, int oldVersion, int newVersion) {

        // Stored before any step runs because onUpgrade3to4, onUpgrade4to5 and onUpgrade17to18
        // branch on it, and finishUpgradeDatabase reads it after onUpgrade has returned.
        oldDatabaseSchemaVersion = oldVersion;
        // Each step falls through to the next so that all later upgrades are applied
        switch (oldVersion) {
            // Entry is chosen by the stored version. Example: a database at version 5 enters at
            // case 5 and runs onUpgrade5to6 through onUpgrade18to19, fourteen steps in order. A
            // database at 18 runs only onUpgrade18to19.
            case 1:
                onUpgrade1to2(sqliteDB);
            case 2:
                onUpgrade2to3(sqliteDB);
            case 3:
                onUpgrade3to4(sqliteDB);
            case 4:
                onUpgrade4to5(sqliteDB);
            case 5:
                onUpgrade5to6(sqliteDB);
            case 6:
                onUpgrade6to7(sqliteDB);
            case 7:
                onUpgrade7to8(sqliteDB);
            case 8:
                onUpgrade8to9(sqliteDB);
            case 9:
                onUpgrade9to10(sqliteDB);
            case 10:
                onUpgrade10to11(sqliteDB);
            case 11:
                onUpgrade11to12(sqliteDB);
            case 12:
                onUpgrade12to13(sqliteDB);
            case 13:
                onUpgrade13to14(sqliteDB);
            case 14:
                onUpgrade14to15(sqliteDB);
            case 15:
                onUpgrade15to16(sqliteDB);
            case 16:
                onUpgrade16to17(sqliteDB);
            case 17:
                onUpgrade17to18(sqliteDB);
            case 18:
                onUpgrade18to19(sqliteDB);
                // Ends the chain after the last step; a value outside 1 to 18 reaches default and
                // changes nothing.
                break;
            default:
                break;
        }
    }

    public boolean isUpgrading1To3() {
        return isUpgrading1To3;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    /**
     * Builds the current layout for a brand-new database. The order carries no dependency, because
     * each call is a standalone CREATE TABLE IF NOT EXISTS with no foreign keys. Settings is the
     * one table that also gets its TEMP twin here, through the second createSettingsTable call.
     */
    private void createTables(SQLiteDatabase sqliteDB) {

        createInspectionTable(sqliteDB, false);
        createInspectionDetailTable(sqliteDB, false);
        createPropertyTable(sqliteDB, false);
        createBuildingTable(sqliteDB, false);
        createUnitTable(sqliteDB, false);
        createAssetTable(sqliteDB, false);
        createRoomTable(sqliteDB, false);
        createTemplateDetailTable(sqliteDB, false);
        createNewInspectionTable(sqliteDB, false);
        createTimeLogTable(sqliteDB, false);
        createObservationTable(sqliteDB, false);
        createExceptionTable(sqliteDB, false);
        createPrimaryStatusTable(sqliteDB, false);
        createSecondaryStatusTable(sqliteDB, false);
        createSeverityTable(sqliteDB, false);
        createSchedulingUserDefinedFieldsTable(sqliteDB, false);
        createTenantTable(sqliteDB, false);
        createUnitPHAInfoTable(sqliteDB, false);
        createTenantPHAInfoTable(sqliteDB, false);
        createStructureTypeTable(sqliteDB, false);
        createInspectionTypeTable(sqliteDB, false);
        createMediaTable(sqliteDB, false);
        createWSRequestTable(sqliteDB, false);
        createOwnerTable(sqliteDB, false);
        createDDPropertyTable(sqliteDB, false);
        createDDUnitTable(sqliteDB, false);
        createResultsUserDefinedFieldsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, true);
        createTemplateHeaderTable(sqliteDB, false);
        createListProp2Table(sqliteDB, false);
        createTenantAgreementTable(sqliteDB, false);
        
        createRatingHeaderTable(sqliteDB, false);
        createRatingXRefTable(sqliteDB, false);
        createRatingItemTable(sqliteDB, false);
        createRespHeaderTable(sqliteDB, false);
        createRespXRefTable(sqliteDB, false);
        createRespItemTable(sqliteDB, false);
        createObservationHeaderTable(sqliteDB, false);
        createObservationXRefTable(sqliteDB, false);
        createObservationItemTable(sqliteDB, false);
        createTemplateXRefCacheTable(sqliteDB, false);
        createTemplateHeaderCacheTable(sqliteDB, false);
        createTemplateDetailCacheTable(sqliteDB, false);
        createRatingHeaderCacheTable(sqliteDB, false);
        createRatingXRefCacheTable(sqliteDB, false);
        createRatingItemCacheTable(sqliteDB, false);
        createRespHeaderCacheTable(sqliteDB, false);
        createRespXRefCacheTable(sqliteDB, false);
        createRespItemCacheTable(sqliteDB, false);
        createObservationHeaderCacheTable(sqliteDB, false);
        createObservationXRefCacheTable(sqliteDB, false);
        createObservationItemCacheTable(sqliteDB, false);
        createSavedPropertyCodeList(sqliteDB, false);
        createPropSecurityTable(sqliteDB, false);
        createUnassignedInspectionTable(sqliteDB, false);
        createTemplateAttachmentTable(sqliteDB, false);
        createDetailXContactTable(sqliteDB, false);
        createInspectionXContactTable(sqliteDB, false);
    }

    /**
     * Merge for databases that started at version 1 or 2. For Inspection and then
     * InspectionDetail, it fills the TEMP twin from the current table. Rows whose hMy matches a
     * saved OLD row take the listed user-entered columns from that saved row and every other
     * column from the current row. Rows with no saved match are copied unchanged. The main table
     * is then replaced with the TEMP contents. The OLD tables must exist, so this works once after
     * onUpgrade2to3; a missing OLD table makes the join insert throw an SQLiteException.
     */
    private void finishUpgradeFromVersion2To3(SQLiteDatabase sqliteDB) {

        String inspectionTableName = DatabaseTable.INSPECTION.getName();
        String inspectionTableTempName = DatabaseTable.INSPECTION.getTempName();

        // Dropped first because createInspectionTable uses IF NOT EXISTS and would otherwise keep
        // an earlier InspectionTEMP, such as the one onUpgrade1to2 leaves in its version-2 layout,
        // whose columns would not match colNames.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionTableTempName);
        createInspectionTable(sqliteDB, true);
        
        // The Inspection data class's column list sets the insert order and decides which columns
        // are carried through the rebuild. Any column it does not name comes back at its default
        // or NULL.
        String[] colArray = Inspection.getColNameArray();
        StringBuffer colNames = new StringBuffer();
        StringBuffer colNamesForQuery = new StringBuffer();

        // Builds two parallel comma lists in one pass so their positions line up. Example: for
        // columns hMy, PropertyCode and Notes, colNames becomes "hMy, PropertyCode, Notes" and
        // colNamesForQuery becomes "oi.hMy, ni.PropertyCode, oi.Notes". The separator is added
        // only while c is still below the length, so neither list ends with a comma.
        int c = 0;
        while (c < colArray.length) {
            // These names must stay a subset of the InspectionOLD columns created in
            // onUpgrade2to3, because each name prefixed with oi. is read from that table. Matching
            // ignores case, so the spelling in the data class may differ in case.
            if (colArray[c].equalsIgnoreCase("hMy")
                    || colArray[c].equalsIgnoreCase("InspectedDate")
                    || colArray[c].equalsIgnoreCase("PrimaryStatusId")
                    || colArray[c].equalsIgnoreCase("SecondaryStatusId")
                    || colArray[c].equalsIgnoreCase("SeverityId")
                    || colArray[c].equalsIgnoreCase("Reinspection")
                    || colArray[c].equalsIgnoreCase("Notes")
                    || colArray[c].equalsIgnoreCase("Completed")) {
                colNamesForQuery.append("oi." + colArray[c]);
            } else {
                colNamesForQuery.append("ni." + colArray[c]);
            }
            colNames.append(colArray[c]);
            c++;
            if (c < colArray.length) {
                colNames.append(", ");
                colNamesForQuery.append(", ");
            }
        }
        
        // Inner join: only inspections present both in the current table and in InspectionOLD
        // receive the saved values, including the saved Completed code.
        sqliteDB.execSQL("INSERT INTO " + inspectionTableTempName + "("
                + colNames + ") SELECT " + colNamesForQuery + " FROM " + inspectionTableName + " ni"
                + " INNER JOIN " + DatabaseTable.INSPECTION.getName() + "OLD oi ON ni.hMy = oi.hMy ");

        // The remaining rows are copied as they are. InspectionOLD.hMy is an INTEGER PRIMARY KEY
        // and so holds no NULL, which keeps NOT IN a plain exclusion, and no current row is copied
        // by both inserts.
        sqliteDB.execSQL("INSERT INTO " + inspectionTableTempName + "("
                + colNames + ") SELECT " + colNames + " FROM " + inspectionTableName + " WHERE hMy NOT IN (select hMy from "
                + DatabaseTable.INSPECTION.getName() + "OLD) ");

        // The main table is dropped and rebuilt with createInspectionTable's layout, then refilled
        // from the TEMP copy; InspectionTEMP itself stays in place.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionTableName);
        createInspectionTable(sqliteDB, false);

        sqliteDB.execSQL("INSERT INTO " + inspectionTableName + "("
                + colNames + ") SELECT " + colNames + " FROM " + inspectionTableTempName + " ");
        
        // Same three-stage rebuild for detail rows, matched on each detail's own hMy.
        String inspectionDetailTableName = DatabaseTable.INSPECTION_DETAIL.getName();
        String inspectionDetailTableTempName = DatabaseTable.INSPECTION_DETAIL.getTempName();

        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionDetailTableTempName);
        createInspectionDetailTable(sqliteDB, true);

        // InspDetail's column list plays the same role here that Inspection's list played above.
        colArray = InspDetail.getColNameArray();
        colNames = new StringBuffer();
        colNamesForQuery = new StringBuffer();

        c = 0;
        while (c < colArray.length) {
            // These are the five columns onUpgrade2to3 saved in InspectionDetailOLD; a name added
            // here without a matching column there breaks the join below.
            if (colArray[c].equalsIgnoreCase("hMy")
                    || colArray[c].equalsIgnoreCase("iCompleted")
                    || colArray[c].equalsIgnoreCase("sValue")
                    || colArray[c].equalsIgnoreCase("sResponsibility")
                    || colArray[c].equalsIgnoreCase("sNote")) {
                colNamesForQuery.append("oi." + colArray[c]);
            } else {
                colNamesForQuery.append("ni." + colArray[c]);
            }
            colNames.append(colArray[c]);
            c++;
            if (c < colArray.length) {
                colNames.append(", ");
                colNamesForQuery.append(", ");
            }
        }
        
        // Only details with a saved row take the saved values. onUpgrade2to3 kept those details
        // because something had been entered in them.
        sqliteDB.execSQL("INSERT INTO " + inspectionDetailTableTempName + "("
                + colNames + ") SELECT " + colNamesForQuery + " FROM " + inspectionDetailTableName + " ni"
                + " INNER JOIN " + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD oi ON ni.hMy = oi.hMy ");

        sqliteDB.execSQL("INSERT INTO " + inspectionDetailTableTempName + "("
                + colNames + ") SELECT " + colNames + " FROM " + inspectionDetailTableName + " WHERE hMy NOT IN (select hMy from "
                + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD) ");

        // Same drop, recreate and copy back as for Inspection, so the detail table ends with
        // createInspectionDetailTable's current layout.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionDetailTableName);
        createInspectionDetailTable(sqliteDB, false);

        // Detail rows must be back in place before the Completed fix-up below, which reads
        // Required and sValue from this table. Example: an inspection saved with Completed -3 that
        // has a Required detail whose sValue is NULL or '' becomes 1. One whose required details
        // all hold a value stays at -3 until the next update turns it into 3.
        sqliteDB.execSQL("INSERT INTO " + inspectionDetailTableName + "("
                + colNames + ") SELECT " + colNames + " FROM " + inspectionDetailTableTempName + " ");

        // Set Completed = 1 on completed inspections that have required checklist items without a value
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Completed = 1 WHERE hMy"
                + " IN(select distinct hInspection from " + inspectionDetailTableName
                + " where Required <> 0 and length(ifnull(sValue, '')) = 0) AND Completed = -3 ");

        // Turn the negative marker back into 3 after the data has been copied into the updated tables
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Completed = 3 WHERE Completed = -3 ");

        // The saved tables are dropped only after both merges and both updates. Once they are
        // gone, a repeated merge would fail on the join insert.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION.getName() + "OLD");
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD");
    }

    /**
     * Second half of an upgrade, called after onUpgrade on the same instance. Start versions 1 and
     * 2 both run the merge. Any other value, including the initial one when no upgrade happened,
     * only resets the state. Setting oldDatabaseSchemaVersion to DATABASE_VERSION sends a repeated
     * call to the last branch. For example, after an upgrade from 2, the first call merges and a
     * second call does nothing.
     */
    public void finishUpgradeDatabase(SQLiteDatabase sqliteDB) {

        if (oldDatabaseSchemaVersion == 1) {
            finishUpgradeFromVersion2To3(sqliteDB);
            oldDatabaseSchemaVersion = DATABASE_VERSION;

        } else if (oldDatabaseSchemaVersion == 2) {
            finishUpgradeFromVersion2To3(sqliteDB);
            oldDatabaseSchemaVersion = DATABASE_VERSION;

        } else {
            oldDatabaseSchemaVersion = DATABASE_VERSION;
        }
        isUpgrading1To3 = false;
        isUpgrading = false;
    }

    /**
     * Moves a version-1 database to the version-2 layout. It adds seven tables, rebuilds
     * Inspection so the text Status and Severity become numeric PrimaryStatusId and SeverityId,
     * and adds five text columns to InspectionDetail. PrimaryStatus and Severity must exist first
     * because the rebuild inserts into them and joins against them.
     */
    private void onUpgrade1to2(SQLiteDatabase sqliteDB) {

        createNewInspectionTable(sqliteDB, false);
        createTimeLogTable(sqliteDB, false);
        createObservationTable(sqliteDB, false);
        createExceptionTable(sqliteDB, false);
        createPrimaryStatusTable(sqliteDB, false);
        createSecondaryStatusTable(sqliteDB, false);
        createSeverityTable(sqliteDB, false);
        
        String inspectionTableName = DatabaseTable.INSPECTION.getName();
        String inspectionTableTempName = DatabaseTable.INSPECTION.getTempName();

        // Populate *.Id fields
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionTableTempName);
        // InspectionTEMP gets the fixed version-2 column set written out in this statement rather
        // than createInspectionTable's current layout; getName(true) yields InspectionTEMP.
        sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseTable.INSPECTION.getName(true) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, PropertyCode TEXT COLLATE NOCASE, UnitCode TEXT COLLATE NOCASE, ScheduledDate TEXT, ScheduledTime TEXT, TemplateHmy INTEGER, RequestedDate TEXT, InspectionType TEXT COLLATE NOCASE, EstimatedDuration INTEGER, InspectedDate TEXT, PrimaryStatusId INTEGER DEFAULT 0, SecondaryStatusId INTEGER DEFAULT 0, SeverityId INTEGER DEFAULT 0, Reinspection INTEGER DEFAULT 0, Notes TEXT COLLATE NOCASE, TenantNameStatus TEXT COLLATE NOCASE, hMyPerson INTEGER, PhoneNumber1 TEXT, PhoneNumber2 TEXT, sCode TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT, Completed INTEGER)");

        // Full column list of the new layout, used on both sides of the final copy back.
        String fieldNamesStringIP = "hMy, PropertyCode, UnitCode, TemplateHmy, ScheduledDate, ScheduledTime, RequestedDate, InspectionType, EstimatedDuration, InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId, Reinspection, Notes, TenantNameStatus, hMyPerson, PhoneNumber1, PhoneNumber2, sCode, Address1, Address2, City, State, ZipCode, Completed";
        // Removes four names to get the columns read straight from the old table. PrimaryStatusId
        // and SeverityId come from the joins below, while SecondaryStatusId and Reinspection fall
        // back to DEFAULT 0. Each removed name is followed by ", " in the list, which the patterns
        // rely on. Example: "InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId,
        // Reinspection, Notes" shrinks to "InspectedDate, Notes".
        String fieldNamesStringI = fieldNamesStringIP.replaceAll("PrimaryStatusId, ", "").replaceAll("SecondaryStatusId, ", "").replaceAll("SeverityId, ", "").replaceAll("Reinspection, ", "");

        // The scratch table's AUTOINCREMENT key numbers the distinct status texts 1, 2, 3 in
        // insertion order.
        sqliteDB.execSQL("CREATE TABLE " + DatabaseTable.PRIMARY_STATUS.getName() + "_tmp(Id INTEGER PRIMARY KEY AUTOINCREMENT, Text TEXT COLLATE NOCASE)");
        // NULL and empty texts are left out, so those inspections find no match in the join later
        // and get 0.
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.PRIMARY_STATUS.getName() + "_tmp(Text) SELECT DISTINCT Status FROM " + inspectionTableName + " WHERE length(ifnull(Status,'')) > 0");
        // Populate PrimaryStatus table with the existing values, using negated IDs
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.PRIMARY_STATUS.getName() + "(Id, Text) SELECT -Id, Text FROM " + DatabaseTable.PRIMARY_STATUS.getName() + "_tmp");
        // The scratch table is dropped once its numbered texts have been copied, leaving only the
        // negated ids in PrimaryStatus.
        sqliteDB.execSQL("DROP TABLE " + DatabaseTable.PRIMARY_STATUS.getName() + "_tmp");

        // Same numbering for severity texts, later stored negated in Severity.
        sqliteDB.execSQL("CREATE TABLE " + DatabaseTable.SEVERITY.getName() + "_tmp(Id INTEGER PRIMARY KEY AUTOINCREMENT, Text TEXT COLLATE NOCASE)");
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.SEVERITY.getName() + "_tmp(Text) SELECT DISTINCT Severity FROM " + inspectionTableName + " WHERE length(ifnull(Severity,'')) > 0");
        // Populate Severity table with the existing values, using negated IDs
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.SEVERITY.getName() + "(Id, Text) SELECT -Id, Text FROM " + DatabaseTable.SEVERITY.getName() + "_tmp");
        sqliteDB.execSQL("DROP TABLE " + DatabaseTable.SEVERITY.getName() + "_tmp");

        // Left outer joins keep every inspection, and ifnull turns a missing match into 0.
        // Example: if the distinct statuses came out as A then B, PrimaryStatus holds -1 for A and
        // -2 for B. An inspection with Status B then gets PrimaryStatusId -2, and one with an
        // empty Status gets 0.
        sqliteDB.execSQL("INSERT INTO " + inspectionTableTempName + "(" + fieldNamesStringI + ", PrimaryStatusId, SeverityId) SELECT " + fieldNamesStringI + ", ifnull(p.Id,0), ifnull(s.Id,0) FROM " + inspectionTableName + " i LEFT OUTER JOIN " + DatabaseTable.PRIMARY_STATUS.getName() + " p ON i.Status=p.Text LEFT OUTER JOIN " + DatabaseTable.SEVERITY.getName() + " s ON i.Severity=s.Text");
        // The old table is dropped and recreated with the same layout as InspectionTEMP, then
        // refilled through the full column list. InspectionTEMP stays behind and is dropped again
        // before its next use.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionTableName);
        sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS " + DatabaseTable.INSPECTION.getName(false) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, PropertyCode TEXT COLLATE NOCASE, UnitCode TEXT COLLATE NOCASE, ScheduledDate TEXT, ScheduledTime TEXT, TemplateHmy INTEGER, RequestedDate TEXT, InspectionType TEXT COLLATE NOCASE, EstimatedDuration INTEGER, InspectedDate TEXT, PrimaryStatusId INTEGER DEFAULT 0, SecondaryStatusId INTEGER DEFAULT 0, SeverityId INTEGER DEFAULT 0, Reinspection INTEGER DEFAULT 0, Notes TEXT COLLATE NOCASE, TenantNameStatus TEXT COLLATE NOCASE, hMyPerson INTEGER, PhoneNumber1 TEXT, PhoneNumber2 TEXT, sCode TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT, Completed INTEGER)");
        sqliteDB.execSQL("INSERT INTO " + inspectionTableName + "(" + fieldNamesStringIP + ") SELECT " + fieldNamesStringIP + " FROM " + inspectionTableTempName);

        // Add new columns to InspectionDetail
        String inspectionDetailTableName = DatabaseTable.INSPECTION_DETAIL.getName();
        // ADD gives every existing detail row the DEFAULT '' value, so old details read as empty
        // strings rather than NULL in these five columns.
        sqliteDB.execSQL("ALTER TABLE " + inspectionDetailTableName + " ADD RatingName TEXT COLLATE NOCASE DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + inspectionDetailTableName + " ADD BaseRatings TEXT COLLATE NOCASE DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + inspectionDetailTableName + " ADD Criteria TEXT COLLATE NOCASE DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + inspectionDetailTableName + " ADD sResponsibility TEXT COLLATE NOCASE DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + inspectionDetailTableName + " ADD sRespListValues TEXT COLLATE NOCASE DEFAULT ''");
    }

    /**
     * Moves to the version-3 layout in stages. It re-codes Completed, renames rating data types,
     * extends NewInspection, and saves completed inspections and their filled-in details into the
     * OLD tables. It then drops and recreates Inspection, InspectionDetail and Unit, clears
     * Property, and moves the saved inspections' media files. The saved data return to the main
     * tables only through finishUpgradeFromVersion2To3.
     */
    private void onUpgrade2to3(SQLiteDatabase sqliteDB) {

        // The three Completed updates below must keep their order: the first two turn 3 into 1,
        // and only rows still at 3 are then marked -3. Example: Completed 3 with PrimaryStatusId 0
        // ends at 1. Completed 3 with PrimaryStatusId 5 and Reinspection 1 ends at 1. Completed 3
        // with PrimaryStatusId 5 and Reinspection 0 ends at -3.
        String inspectionTableName = DatabaseTable.INSPECTION.getName();

        // Set Completed = 1 on completed inspections without a primary status
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Completed = 1 WHERE PrimaryStatusId = 0 AND Completed = 3");

        // Set Completed = 1 on completed inspections with a reinspection set
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Completed = 1 WHERE Reinspection <> 0 AND Completed = 3");

        // Mark the remaining completed inspections with a negative number
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Completed = -3 WHERE Completed = 3");

        String inspectionDetailTableName = DatabaseTable.INSPECTION_DETAIL.getName();

        // Changing sRatingDataType entries in InspectionDetail from "Money" to "Currency".
		sqliteDB.execSQL("UPDATE " + inspectionDetailTableName + " SET sRatingDataType = 'Currency' WHERE sRatingDataType = 'Money' ");

		// Changing sRatingDataType entries in InspectionDetail from "Integer" to "IntegerValue".
		sqliteDB.execSQL("UPDATE " + inspectionDetailTableName + " SET sRatingDataType = 'IntegerValue' WHERE sRatingDataType = 'Integer' ");
		
		// Changing sRatingDataType entries in InspectionDetail from "Date" to "DateValue".
		sqliteDB.execSQL("UPDATE " + inspectionDetailTableName + " SET sRatingDataType = 'DateValue' WHERE sRatingDataType = 'Date' ");

        // Add new columns to NewInspection
        String newInspectionTableName = DatabaseTable.NEW_INSPECTION.getName();
        // The four new columns have no DEFAULT, so existing rows hold NULL until the updates below
        // fill them.
        sqliteDB.execSQL("ALTER TABLE " + newInspectionTableName + " ADD hProperty INTEGER");
        sqliteDB.execSQL("ALTER TABLE " + newInspectionTableName + " ADD hAsset INTEGER");
        sqliteDB.execSQL("ALTER TABLE " + newInspectionTableName + " ADD hRoom INTEGER");
        sqliteDB.execSQL("ALTER TABLE " + newInspectionTableName + " ADD InspectionEntity INTEGER");

        // Copy the hMy of the parent property of the selected unit and set it as hProperty
        String query = "SELECT p.hMy AS hProperty, u.hMy AS hUnit FROM " + newInspectionTableName + " i INNER JOIN " + DatabaseTable.UNIT.getName() + " u ON i.hUnit = u.hMy INNER JOIN " + DatabaseTable.PROPERTY.getName() + " p ON u.hProperty = p.hMy";
		// Returns one row per NewInspection row whose unit exists and whose unit's property
		// exists. Rows without such a match keep hProperty NULL.
		Cursor c = sqliteDB.rawQuery(query, null);

		if (c != null) {
			while (c.moveToNext()) {
				int hProperty = c.getInt(c.getColumnIndexOrThrow("hProperty"));
				int hUnit = c.getInt(c.getColumnIndexOrThrow("hUnit"));

				// The ints are concatenated straight into the statement. Every NewInspection row
				// on that unit is set at once, and a repeated hUnit in the results only writes the
				// same value again.
				sqliteDB.execSQL("UPDATE " + newInspectionTableName + " SET hProperty = " + hProperty + " WHERE hUnit = " + hUnit);
			}
			// Closed after the loop has read every row, before later statements run.
			c.close();
		}

		// Set the value of hAsset and hRoom to 0
		sqliteDB.execSQL("UPDATE " + newInspectionTableName + " SET hAsset = 0 ");
		sqliteDB.execSQL("UPDATE " + newInspectionTableName + " SET hRoom = 0 ");

		// Set inspectionEntity to unit
		sqliteDB.execSQL("UPDATE " + newInspectionTableName + " SET InspectionEntity = " + Inspection.PointerType.UNIT.intValue());
        
		// Save info from outdated Inspections and InspectionDetails tables with new column names
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION.getName() + "OLD");
        // The OLD tables are dropped first so leftovers from an earlier run cannot clash with the
        // primary keys inserted below.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD");
        // hMy is the INTEGER PRIMARY KEY, so each inspection can be saved only once. Reinspection
        // becomes TEXT here, unlike the INTEGER column of the version-2 table.
        sqliteDB.execSQL("CREATE TABLE " + DatabaseTable.INSPECTION.getName() + "OLD(hMy INTEGER PRIMARY KEY, InspectedDate TEXT, PrimaryStatusId INTEGER, SecondaryStatusId INTEGER, SeverityId INTEGER, Reinspection TEXT COLLATE NOCASE, Notes TEXT COLLATE NOCASE, Completed INTEGER)");
        sqliteDB.execSQL("CREATE TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD(hMy INTEGER PRIMARY KEY, iCompleted INTEGER, sValue TEXT COLLATE NOCASE, sResponsibility TEXT COLLATE NOCASE, sNote TEXT COLLATE NOCASE)");
        // Completed inspections that still carry a reinspection flag are saved first. Those are
        // the ones demoted to 1 above, plus any already at 1. Their Reinspection is replaced by
        // SQLite's DATE(), the current date as YYYY-MM-DD text.
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.INSPECTION.getName() + "OLD(hMy, InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId, Reinspection, Notes, Completed) SELECT hMy, InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId, DATE(), Notes, Completed FROM Inspection WHERE Completed = 1 AND Reinspection <> 0 ");
        // Every other inspection with a nonzero Completed, including the -3 ones, is saved with an
        // empty Reinspection. NOT IN keeps rows from the previous insert from being added twice,
        // which the primary key would reject.
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.INSPECTION.getName() + "OLD(hMy, InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId, Reinspection, Notes, Completed) SELECT hMy, InspectedDate, PrimaryStatusId, SecondaryStatusId, SeverityId, '', Notes, Completed FROM Inspection WHERE Completed <> 0 AND hMy NOT IN(select hMy from " + DatabaseTable.INSPECTION.getName() + "OLD) ");
        // Details are saved only for saved inspections, and only when something was entered.
        // Example: a detail with iCompleted 0, sValue NULL, sResponsibility '' and sNote NULL is
        // skipped. The same detail with sNote 'x' is saved.
        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.INSPECTION_DETAIL.getName() + "OLD(hMy, iCompleted, sValue, sResponsibility, sNote) SELECT hMy, iCompleted, sValue, sResponsibility, sNote FROM " + DatabaseTable.INSPECTION_DETAIL.getName() + " WHERE hInspection IN (select hMy from " + DatabaseTable.INSPECTION.getName() + "OLD) AND (iCompleted <> 0 OR LENGTH(IFNULL(sValue, '')) <> 0 OR LENGTH(IFNULL(sResponsibility, '')) <> 0 OR LENGTH(IFNULL(sNote, '')) <> 0) ");

        // Add new tables
        createAssetTable(sqliteDB, false);
        // Created before the drops below; IF NOT EXISTS makes each call a no-op where the table
        // already exists.
        createRoomTable(sqliteDB, false);
        createSchedulingUserDefinedFieldsTable(sqliteDB, false);
        createTenantTable(sqliteDB, false);

        // The important data are now backed up. Drop and recreate existing tables.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + inspectionTableName);
        // Recreated empty with the current layout, which already includes ContactId. That is why
        // onUpgrade3to4 adds that column only when starting at version 3 or later.
        createInspectionTable(sqliteDB, false);
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getName());
        createInspectionDetailTable(sqliteDB, false);
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.UNIT.getName());
        createUnitTable(sqliteDB, false);
        // Property keeps its layout and loses only its rows.
        sqliteDB.execSQL("DELETE FROM Property ");

        // Move the media files of the backed-up inspections to the new folders
        Cursor cFiles = null;
        // try/finally closes the cursor even when listing or renaming throws.
        try {
            // These are flat folders under Global.folderPath. list() returns null when a folder is
            // missing, and the null checks below turn that into an empty list.
            File folderPictures = new File(Global.folderPath + "myPictures/");
            File folderVoicenotes = new File(Global.folderPath + "myVoicenotes/");

            // IDs come from InspectionOLD because the main Inspection table was emptied just
            // above; getString returns the integer hMy as decimal text.
            cFiles = sqliteDB.rawQuery("SELECT hMy FROM Inspection" + "OLD", null);
            ArrayList<String> alIDs = new ArrayList<String>();
            while (cFiles.moveToNext()) {
                alIDs.add(cFiles.getString(cFiles.getColumnIndex("hMy")));
            }

            String filename;
            ArrayList<String> photoNames = new ArrayList<String>();
            String[] pictureFiles = folderPictures.list();
            if (pictureFiles != null)
                Collections.addAll(photoNames, pictureFiles);
            String[] voiceFiles = folderVoicenotes.list();
            if (voiceFiles != null)
                Collections.addAll(photoNames, voiceFiles);
            // Both folders are scanned into one name list, and a file moves when its name starts
            // with a saved hMy followed by '_'. The underscore keeps ids apart: with id 4,
            // '4_front.jpg' moves but '42_front.jpg' does not. Names ending in .jpg or .png move
            // from myPictures to Global.picturePath. Any other matching name is moved from
            // myVoicenotes to Global.voicePath.
            for (String fileName : photoNames) {
                Iterator<String> it = alIDs.iterator();
                while (it.hasNext()) {
                    String id = it.next();
                    filename = fileName;
                    if (filename.startsWith(id + "_")) {
                        if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
                            new File(folderPictures.getAbsolutePath() + File.separator + fileName).renameTo(new File(Global.picturePath + fileName));
                        } else {
                            new File(folderVoicenotes.getAbsolutePath() + File.separator + fileName).renameTo(new File(Global.voicePath + fileName));
                        }
                    }
                }
            }
        } finally {
            if (cFiles != null)
                cFiles.close();
        }
    }

    /**
     * Adds ContactId where needed and removes duplicate Unit rows. Only when starting at version
     * 3, it also moves media out of the per-database, per-user folders.
     */
    private void onUpgrade3to4(SQLiteDatabase sqliteDB) {

        // Add new column to Inspection table
        String inspectionTableName = DatabaseTable.INSPECTION.getName();
        // Starting at 1 or 2, onUpgrade2to3 has already recreated Inspection with ContactId, and
        // adding the column a second time would raise a duplicate column error.
        if (oldDatabaseSchemaVersion >= 3)
            sqliteDB.execSQL("ALTER TABLE " + inspectionTableName + " ADD ContactId INTEGER DEFAULT 0 ");
        
        String unitTableName = DatabaseTable.UNIT.getName();

        // Delete partially and fully duplicated unit records (one having a tenant and one with no tenant)
        String query = "delete from " + unitTableName + " where _id in (select u1._id from "
            + unitTableName + " u1 join "
            + unitTableName + " u2 on u1.hMy=u2.hMy where u1._id<>u2._id and u1.hTenant=0 and u2.hTenant<>0)";
        // The first delete removes tenantless rows when another row with the same hMy has a
        // tenant; the second then keeps only the lowest _id per hMy. Example: rows _id 1 (hMy 7,
        // hTenant 0), _id 2 (hMy 7, hTenant 15) and _id 3 (hMy 7, hTenant 20) lose _id 1 in the
        // first pass and _id 3 in the second. Without the first pass, the tenantless _id 1 would
        // be the one kept.
        sqliteDB.execSQL(query);
        query = "DELETE FROM " + unitTableName + " WHERE _id NOT IN (SELECT MIN(_id) FROM " + unitTableName + " GROUP BY hMy)";
        sqliteDB.execSQL(query);

        // When upgrading from 3, move files out of the database/user folders into the shared media folders
        if (oldDatabaseSchemaVersion == 3) {
            Cursor cFiles = null;
            try {
                // Folders are built from Global.config's database and username, unlike the flat
                // folders onUpgrade2to3 reads.
                File folderPictures = new File(Global.folderPath + Global.config.database + "/" + Global.config.username + "/myPictures/");
                File folderVoicenotes = new File(Global.folderPath + Global.config.database + "/" + Global.config.username + "/myVoicenotes/");

                // IDs come from the live Inspection table here, because a version-3 database kept
                // its inspections in place. Files are matched with the same '<hMy>_' prefix rule
                // and extension split as in onUpgrade2to3.
                cFiles = sqliteDB.rawQuery("SELECT hMy FROM " + inspectionTableName, null);
                ArrayList<String> alIDs = new ArrayList<String>();
                while (cFiles.moveToNext()) {
                    alIDs.add(cFiles.getString(cFiles.getColumnIndex("hMy")));
                }

                String filename;
                ArrayList<String> photoNames = new ArrayList<String>();
                String[] pictureFiles = folderPictures.list();
                if (pictureFiles != null)
                    Collections.addAll(photoNames, pictureFiles);
                String[] voiceFiles = folderVoicenotes.list();
                if (voiceFiles != null)
                    Collections.addAll(photoNames, voiceFiles);
                for (String fileName : photoNames) {
                    Iterator<String> it = alIDs.iterator();
                    while (it.hasNext()) {
                        String id = it.next();
                        filename = fileName;
                        if (filename.startsWith(id + "_")) {
                            if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
                                new File(folderPictures.getAbsolutePath() + File.separator + fileName).renameTo(new File(Global.picturePath + fileName));
                            } else {
                                new File(folderVoicenotes.getAbsolutePath() + File.separator + fileName).renameTo(new File(Global.voicePath + fileName));
                            }
                        }
                    }
                }
            } finally {
                if (cFiles != null)
                    cFiles.close();
            }
        }
    }

    /**
     * Adds lookup and media tables and appends a time to reinspection values. It clears Property,
     * recreates Unit and Tenant empty along with their PHA side tables, rebuilds InspectionDetail
     * through its TEMP twin, and adds columns to NewInspection, Inspection and Property.
     */
    private void onUpgrade4to5(SQLiteDatabase sqliteDB) {

        // Before version 3 the inspection data still live in the backup table
        String inspectionTableName = DatabaseTable.INSPECTION.getName();
        if (oldDatabaseSchemaVersion < 3)
            inspectionTableName += "OLD";

        // Add new tables
        createStructureTypeTable(sqliteDB, false);
        createInspectionTypeTable(sqliteDB, false);
        createMediaTable(sqliteDB, false);

        // Only non-empty values change, each gaining the text ' 12:00am'. When the database began
        // below 3, this runs on InspectionOLD: rows saved there with DATE() gain the suffix, rows
        // saved with '' stay empty, and the merge later carries the result into Inspection.
        sqliteDB.execSQL("UPDATE " + inspectionTableName + " SET Reinspection = Reinspection || ' 12:00am' WHERE length(ifnull(Reinspection,'')) <> 0");

        // Only rows are removed here; Property gains isPHA at the end of this step.
        sqliteDB.execSQL("DELETE FROM " + DatabaseTable.PROPERTY.getName());

        // Dropped before creation so that createUnitTable's IF NOT EXISTS builds the current
        // layout instead of keeping the old table. Tenant below is handled the same way.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.UNIT.getName());
        createUnitTable(sqliteDB, false);

        createUnitPHAInfoTable(sqliteDB, false);

        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TENANT.getName());
        createTenantTable(sqliteDB, false);
        
        createTenantPHAInfoTable(sqliteDB, false);

        // Rebuild InspectionDetail through its temp table
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getTempName());
        createInspectionDetailTable(sqliteDB, true);

        // Only the columns named by InspDetail.getColNameForSQL() are carried over. Each of them
        // must exist in the current InspectionDetail, or the first insert fails. Columns that only
        // the new layout has start at their defaults.
        String inspDetTableColNames = InspDetail.getColNameForSQL();

        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.INSPECTION_DETAIL.getTempName() + " (" + inspDetTableColNames + ")  SELECT " + inspDetTableColNames + " FROM " + DatabaseTable.INSPECTION_DETAIL.getName());

        // The real table is recreated with createInspectionDetailTable's layout and refilled from
        // the TEMP copy, which stays behind.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getName());
        createInspectionDetailTable(sqliteDB, false);

        sqliteDB.execSQL("INSERT INTO " + DatabaseTable.INSPECTION_DETAIL.getName() + " (" + inspDetTableColNames + ")  SELECT " + inspDetTableColNames + " FROM " + DatabaseTable.INSPECTION_DETAIL.getTempName());

        // Add new columns
        sqliteDB.execSQL("ALTER TABLE NewInspection ADD ContactId INTEGER DEFAULT 0 ");
        // Literal table names; existing inspections and properties read 0 in the new columns
        // through DEFAULT 0.
        sqliteDB.execSQL("ALTER TABLE Inspection ADD iCompleted INTEGER DEFAULT 0 ");
        sqliteDB.execSQL("ALTER TABLE Inspection ADD bIsPHA INTEGER DEFAULT 0 ");
        sqliteDB.execSQL("ALTER TABLE Property ADD isPHA INTEGER DEFAULT 0 ");
    }
    
    /**
     * Existing Property rows read dtReceived '1970-01-01 00:00:00', the same epoch text the seeded
     * WSRequest rows start with. TemplateDetail loses its rows when it is recreated with the
     * current layout.
     */
    private void onUpgrade5to6(SQLiteDatabase sqliteDB) {
    	
    	// Add WSRequest table to DB
        createWSRequestTable(sqliteDB, false);
        
        // Add property received date to properties
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.PROPERTY.getName() + " ADD dtReceived TEXT DEFAULT '1970-01-01 00:00:00' COLLATE NOCASE");

        // Drop and re-create TemplateDetail
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TEMPLATE_DETAIL.getName());
        createTemplateDetailTable(sqliteDB, false);
    }
    
    /**
     * Existing inspections read SleepingRooms -1 from the DEFAULT. The stamp update finds the
     * request row by the GET_INSPECTIONS string, the same value createWSRequestTable seeds.
     */
    private void onUpgrade6to7(SQLiteDatabase sqliteDB) {
    	
        // Add SleepingRooms field to Inspections
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD SleepingRooms INTEGER DEFAULT -1");
        
        // Reset sync stamp to retrieve all existing inspections
        sqliteDB.execSQL("UPDATE " + DatabaseTable.WS_REQUEST.getName() + " SET dtReceived = '1970-01-01 00:00:00' WHERE Request = '" + SyncService.DatedWSRequestType.GET_INSPECTIONS.stringValue() + "' ");
    }
    
    /**
     * Owner gets both its main table and its TEMP twin; existing Media rows read '' in the new
     * sNotes column.
     */
    private void onUpgrade7to8(SQLiteDatabase sqliteDB) {
    	
        // Add new tables
        createOwnerTable(sqliteDB, false);
        createOwnerTable(sqliteDB, true);
        
        // Add new notes field to media
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.MEDIA.getName() + " ADD sNotes TEXT DEFAULT '' COLLATE NOCASE");
    }
    
    /**
     * Each DD table is created together with its TEMP twin, matching the pairs used by the later
     * steps.
     */
    private void onUpgrade8to9(SQLiteDatabase sqliteDB) {
    	
    	// Adding table
        createDDPropertyTable(sqliteDB, false);
        
        // Adding temp table
        createDDPropertyTable(sqliteDB, true);
        
        // Adding table
        createDDUnitTable(sqliteDB, false);
        
        // Adding temp table
        createDDUnitTable(sqliteDB, true);
    }
    
    /**
     * Adds result columns to Inspection, location columns to TimeLog, charge columns to
     * Observation and building links to Unit and NewInspection. It creates the template, rating,
     * response and observation tables with their TEMP twins, and the cache tables without twins.
     */
    private void onUpgrade9to10(SQLiteDatabase sqliteDB) {
    	
    	// Add result fields to inspections
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ResultField0 TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ResultField1 TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ResultField2 TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ResultField3 TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ResultField4 TEXT DEFAULT '' COLLATE NOCASE");
        
        createResultsUserDefinedFieldsTable(sqliteDB, false);
        createResultsUserDefinedFieldsTable(sqliteDB, true);

        createSettingsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, true);
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TIME_LOG.getName() + " ADD StartLatitude TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TIME_LOG.getName() + " ADD StartLongitude TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TIME_LOG.getName() + " ADD StopLatitude TEXT DEFAULT '' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TIME_LOG.getName() + " ADD StopLongitude TEXT DEFAULT '' COLLATE NOCASE");
        
        createTemplateHeaderTable(sqliteDB, false);
        createTemplateHeaderTable(sqliteDB, true);
        
        createListProp2Table(sqliteDB, false);
        createListProp2Table(sqliteDB, true);
        
        // Every property's stamp goes back to the epoch text, as does the GET_INSPECTION_TEMPLATES
        // request row below.
        sqliteDB.execSQL("UPDATE " + DatabaseTable.PROPERTY.getName() + " SET dtReceived = '1970-01-01 00:00:00'");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.PROPERTY.getName() + " ADD iTypeCommercial INTEGER DEFAULT 0");
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.UNIT.getName() + " ADD hBuilding INTEGER DEFAULT 0");
        
        createBuildingTable(sqliteDB, false);
        createBuildingTable(sqliteDB, true);
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD hBuilding INTEGER");
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.OBSERVATION.getName() + " ADD dChargeAmount TEXT DEFAULT '0' COLLATE NOCASE");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.OBSERVATION.getName() + " ADD bVariableCharge INTEGER DEFAULT 0");
        
        createTenantAgreementTable(sqliteDB, false);
        createTenantAgreementTable(sqliteDB, true);
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD hTenantAgreement INTEGER DEFAULT 0");
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD iTreeOrder INTEGER DEFAULT 0");
        
        // Both forms are dropped before recreation, because IF NOT EXISTS alone would keep the
        // older TemplateDetail layout and its rows.
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TEMPLATE_DETAIL.getName(false));
        sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TEMPLATE_DETAIL.getName(true));
        createTemplateDetailTable(sqliteDB, false);
        createTemplateDetailTable(sqliteDB, true);
        
        sqliteDB.execSQL("UPDATE " + DatabaseTable.WS_REQUEST.getName() + " SET dtReceived = '1970-01-01 00:00:00' WHERE Request = '" + SyncService.DatedWSRequestType.GET_INSPECTION_TEMPLATES.stringValue() + "' ");
        
        createRatingHeaderTable(sqliteDB, false);
        createRatingHeaderTable(sqliteDB, true);
        
        createRatingXRefTable(sqliteDB, false);
        createRatingXRefTable(sqliteDB, true);
        
        createRatingItemTable(sqliteDB, false);
        createRatingItemTable(sqliteDB, true);
        
        createRespHeaderTable(sqliteDB, false);
        createRespHeaderTable(sqliteDB, true);
        
        createRespXRefTable(sqliteDB, false);
        createRespXRefTable(sqliteDB, true);
        
        createRespItemTable(sqliteDB, false);
        createRespItemTable(sqliteDB, true);
        
        createObservationHeaderTable(sqliteDB, false);
        createObservationHeaderTable(sqliteDB, true);
        
        createObservationXRefTable(sqliteDB, false);
        createObservationXRefTable(sqliteDB, true);
        
        createObservationItemTable(sqliteDB, false);
        createObservationItemTable(sqliteDB, true);
        
        // Cache tables are created only in their main form, here and in createTables alike.
        createTemplateXRefCacheTable(sqliteDB, false);
        createTemplateHeaderCacheTable(sqliteDB, false);
        createTemplateDetailCacheTable(sqliteDB, false);
        createRatingHeaderCacheTable(sqliteDB, false);
        createRatingXRefCacheTable(sqliteDB, false);
        createRatingItemCacheTable(sqliteDB, false);
        createRespHeaderCacheTable(sqliteDB, false);
        createRespXRefCacheTable(sqliteDB, false);
        createRespItemCacheTable(sqliteDB, false);
        createObservationHeaderCacheTable(sqliteDB, false);
        createObservationXRefCacheTable(sqliteDB, false);
        createObservationItemCacheTable(sqliteDB, false);
        	
    }
    
    /**
     * NewInspection gains notes and five user-defined text columns, all reading '' for existing
     * rows. Inspection gains ActionDate and DueDate with no default, so existing rows hold NULL.
     */
    private void onUpgrade10to11(SQLiteDatabase sqliteDB) {
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD Notes TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD UserDefined0 TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD UserDefined1 TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD UserDefined2 TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD UserDefined3 TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD UserDefined4 TEXT DEFAULT '' COLLATE NOCASE");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName() + " ADD List TEXT DEFAULT '' COLLATE NOCASE");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD ActionDate TEXT");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD DueDate TEXT");
    }

    /**
     * Runs after onUpgrade10to11 has added DueDate, so the NULLs it left are set to '0001-01-01'.
     * Rows that already had a DueDate keep it.
     */
    private void onUpgrade11to12(SQLiteDatabase sqliteDB) {
    	sqliteDB.execSQL("UPDATE " + DatabaseTable.WS_REQUEST.getName() + " SET dtReceived = '1970-01-01 00:00:00' WHERE Request = '" + SyncService.DatedWSRequestType.GET_INSPECTIONS.stringValue() + "' ");
    	sqliteDB.execSQL("UPDATE " + DatabaseTable.INSPECTION.getName() + " set DueDate = '0001-01-01' where DueDate is NULL");
    }

    /**
     * Settings and its TEMP twin are dropped and recreated, which discards their rows and applies
     * createSettingsTable's current columns. onUpgrade14to15 and onUpgrade16to17 repeat the same
     * reset.
     */
    private void onUpgrade12to13(SQLiteDatabase sqliteDB) {
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getTempName());
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getName());
        createSettingsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, true);

        // Bedrooms has no default and reads NULL on existing rows; the other six new columns read
        // '' or 0.
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD Bedrooms INTEGER");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD StructureType TEXT DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD YearBuilt TEXT DEFAULT ''");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD Baths INTEGER DEFAULT 0");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD MobilityAccess INTEGER DEFAULT 0");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD HearingAccess INTEGER DEFAULT 0");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD VisualAccess INTEGER DEFAULT 0");

        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.UNIT_PHA_INFO.getName() + " ADD Baths INTEGER DEFAULT 0");

    	// Created only in its main form, as in createTables.
    	createSavedPropertyCodeList(sqliteDB, false);
    }

    /**
     * bHasAccess is added with DEFAULT 1 to five tables, so every existing property, building,
     * unit, asset and room reads 1.
     */
    private void onUpgrade13to14(SQLiteDatabase sqliteDB) {
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.PROPERTY.getName() + " ADD bHasAccess INTEGER DEFAULT 1");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.BUILDING.getName() + " ADD bHasAccess INTEGER DEFAULT 1");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.UNIT.getName() + " ADD bHasAccess INTEGER DEFAULT 1");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.ASSET.getName() + " ADD bHasAccess INTEGER DEFAULT 1");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.ROOM.getName() + " ADD bHasAccess INTEGER DEFAULT 1");
    	createPropSecurityTable(sqliteDB, false);
    }

    /**
     * Settings gets the same reset as in onUpgrade12to13. Observation and ObservationItem gain
     * bRequirePhoto, reading 0 on existing rows.
     */
    private void onUpgrade14to15(SQLiteDatabase sqliteDB) {
    	
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getTempName());
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getName());
        createSettingsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, true);
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.OBSERVATION.getName() + " ADD bRequirePhoto INTEGER DEFAULT 0");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.OBSERVATION_ITEM.getName() + " ADD bRequirePhoto INTEGER DEFAULT 0");
    }

    /**
     * Inspection and InspectionDetail gain columns that read 0 or '' on existing rows.
     * TemplateHeader and TemplateHeaderCache both gain the two signature flags at 0; both tables
     * date from onUpgrade9to10.
     */
    private void onUpgrade15to16(SQLiteDatabase sqliteDB) {
    	// Add fields for the original inspection
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD originalInspectionId INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD originalDetailId INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD originalInspectionValues TEXT DEFAULT '' COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalId INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalName TEXT DEFAULT ''");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalInspectedDate TEXT DEFAULT ''");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalPrimaryResult TEXT DEFAULT ''");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalSecondaryResult TEXT DEFAULT ''");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD OriginalNote TEXT DEFAULT ''");

    	// Tenant and Inspector Signature Required
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER.getName() + " ADD iRequireTenantSignature INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER_CACHE.getName() + " ADD iRequireTenantSignature INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER.getName() + " ADD iRequireInspectorSignature INTEGER DEFAULT 0");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER_CACHE.getName() + " ADD iRequireInspectorSignature INTEGER DEFAULT 0");
    }

    /**
     * Settings is reset again. createSettingsTable now includes bViewAttachments, which is why
     * onUpgrade17to18 adds that column only when starting at 17.
     */
    private void onUpgrade16to17(SQLiteDatabase sqliteDB) {
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getTempName());
    	sqliteDB.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getName());
        createSettingsTable(sqliteDB, false);
        createSettingsTable(sqliteDB, true);
        
    	createUnassignedInspectionTable(sqliteDB, false);
    	createUnassignedInspectionTable(sqliteDB, true);
    }
    
    /**
     * TemplateHeader and its cache gain iRequireWONotes together, so the two layouts stay column
     * for column alike.
     */
    private void onUpgrade17to18(SQLiteDatabase sqliteDB) {
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER.getName() + " ADD iRequireWONotes INTEGER DEFAULT 0");
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TEMPLATE_HEADER_CACHE.getName() + " ADD iRequireWONotes INTEGER DEFAULT 0");
        
        sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.OBSERVATION.getName() + " ADD hWorkOrderTemplate INTEGER DEFAULT 0");
        
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD RespHeaderId INTEGER DEFAULT 0");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.NEW_INSPECTION.getName() + " ADD sContactIds TEXT DEFAULT '' COLLATE NOCASE");
    	
    	// Starting below 17, onUpgrade16to17 has just rebuilt Settings from createSettingsTable,
    	// which already has bViewAttachments, so adding it again would raise a duplicate column
    	// error.
    	if (oldDatabaseSchemaVersion >= 17)
    		sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.SETTINGS.getName() + " ADD bViewAttachments INTEGER DEFAULT 0");

    	// These three tables are new in this step and are created only in their main form.
    	createTemplateAttachmentTable(sqliteDB, false);
    	createInspectionXContactTable(sqliteDB, false);
    	createDetailXContactTable(sqliteDB, false);
    	
    }

    /**
     * Inspection gains three copy flags that read 1 on existing rows, and Unit's Exclude reads 0.
     * The range columns on RatingItem and RatingItemCache, and the room and bed codes on Tenant,
     * have no default and read NULL.
     */
    private void onUpgrade18to19(SQLiteDatabase sqliteDB) {
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD bCopyObservations INTEGER DEFAULT 1 ");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD bCopyRatings INTEGER DEFAULT 1 ");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION.getName() + " ADD bCopyResp INTEGER DEFAULT 1 ");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.UNIT.getName() + " ADD Exclude INTEGER DEFAULT 0 ");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.RATING_ITEM.getName() + " ADD sBaseRangeMax TEXT COLLATE NOCASE ");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.RATING_ITEM.getName() + " ADD sBaseRangeMin TEXT COLLATE NOCASE ");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.RATING_ITEM_CACHE.getName() + " ADD sBaseRangeMax TEXT COLLATE NOCASE ");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.RATING_ITEM_CACHE.getName() + " ADD sBaseRangeMin TEXT COLLATE NOCASE ");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.INSPECTION_DETAIL.getName() + " ADD bAutoRated INTEGER DEFAULT 0");
    	
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TENANT.getName() + " ADD sRoomCode TEXT COLLATE NOCASE");
    	sqliteDB.execSQL("ALTER TABLE " + DatabaseTable.TENANT.getName() + " ADD sBedCode TEXT COLLATE NOCASE");
    }

    /**
     * Single source of table names. SQL in this class is built by string concatenation from
     * getName or getTempName, so renaming a table here changes new statements but not the tables
     * already stored in a database file.
     */
    public static enum DatabaseTable {
        INSPECTION,
        INSPECTION_DETAIL,
        PROPERTY,
        UNIT,
        ASSET,
        ROOM,
        TEMPLATE_DETAIL,
        NEW_INSPECTION,
        TIME_LOG,
        OBSERVATION,
        EXCEPTION,
        PRIMARY_STATUS,
        SECONDARY_STATUS,
        SEVERITY,
        SCHEDULING_USER_DEFINED_FIELDS,
        TENANT,
        UNIT_PHA_INFO,
        TENANT_PHA_INFO,
        STRUCTURE_TYPE,
        INSPECTION_TYPE,
        MEDIA,
        WS_REQUEST,
        OWNER,
        DDPROPERTY,
        DDUNIT,
        RESULTS_USER_DEFINED_FIELDS,
        SETTINGS,
        TEMPLATE_HEADER,
        LISTPROP2,
        BUILDING,
        TENANT_AGREEMENT,
        RATING_HEADER,
        RATING_XREF,
        RATING_ITEM,
        RESP_HEADER,
        RESP_XREF,
        RESP_ITEM,
        OBSERVATION_HEADER,
        OBSERVATION_XREF,
        OBSERVATION_ITEM,
        TEMPLATE_XREF_CACHE,
        TEMPLATE_HEADER_CACHE,
        TEMPLATE_DETAIL_CACHE,
        RATING_HEADER_CACHE,
        RATING_XREF_CACHE,
        RATING_ITEM_CACHE,
        RESP_HEADER_CACHE,
        RESP_XREF_CACHE,
        RESP_ITEM_CACHE,
        OBSERVATION_HEADER_CACHE,
        OBSERVATION_XREF_CACHE,
        OBSERVATION_ITEM_CACHE,
        SAVED_PROPERTY_CODE_LIST,
        PROP_SECURITY,
        UNASSIGNED_INSPECTION,
        TEMPLATE_ATTACHMENT,
        DETAIL_X_CONTACT,
        INSPECTION_X_CONTACT;

        public String getName() {
            return stringValue();
        }

        public String getTempName() {
            return stringValue() + TEMPORARY_TABLE_NAME_SUFFIX;
        }

        /**
         * Lets each create method build either form. For INSPECTION, getName(true) yields
         * "InspectionTEMP" and getName(false) yields "Inspection".
         */
        public String getName(boolean temp) {
            if (temp)
                return getTempName();
            return getName();
        }
        
        /**
         * Each constant has a case. A constant added without one maps to "", which would make
         * every statement built from it invalid SQL, so a new constant needs a case here and a
         * create method.
         */
        private String stringValue() {
            String strVal = "";
            switch (this) {
                case INSPECTION:
                    strVal = "Inspection";
                    break;
                case INSPECTION_DETAIL:
                    strVal = "InspectionDetail";
                    break;  
                case PROPERTY:
                    strVal = "Property";
                    break;
                case UNIT:
                    strVal = "Unit";
                    break;
                case ASSET:
                    strVal = "Asset";
                    break;
                case ROOM:
                    strVal = "Room";
                    break;
                case TEMPLATE_DETAIL:
                    strVal = "TemplateDetail";
                    break;
                case NEW_INSPECTION:
                    strVal = "NewInspection";
                    break;
                case TIME_LOG:
                    strVal = "TimeLog";
                    break;
                case OBSERVATION:
                    strVal = "Observation";
                    break;
                case EXCEPTION:
                    strVal = "Exception";
                    break;
                case PRIMARY_STATUS:
                    strVal = "PrimaryStatus";
                    break;
                case SECONDARY_STATUS:
                    strVal = "SecondaryStatus";
                    break;
                case SEVERITY:
                    strVal = "Severity";
                    break;
                case SCHEDULING_USER_DEFINED_FIELDS:
                    strVal = "SchedulingUserDefinedFields";
                    break;
                case TENANT:
                    strVal = "Tenant";
                    break;
                case UNIT_PHA_INFO:
                    strVal = "UnitPHAInfo";
                    break;
                case TENANT_PHA_INFO:
                    strVal = "TenantPHAInfo";
                    break;
                case STRUCTURE_TYPE:
                    strVal = "StructureType";
                    break;
                case INSPECTION_TYPE:
                    strVal = "InspectionType";
                    break;
                case MEDIA:
                    strVal = "Media";
                    break;
                case WS_REQUEST:
                    strVal = "WSRequest";
                    break;
                case OWNER:
                    strVal = "Owner";
                    break;
                case DDPROPERTY:
                    strVal = "DDProperty";
                    break;
                case DDUNIT:
                    strVal = "DDUnit";
                    break;
                case RESULTS_USER_DEFINED_FIELDS:
                    strVal = "ResultsUserDefinedFields";
                	break;
                case SETTINGS:
                    strVal = "Settings";
                    break;
                case TEMPLATE_HEADER:
                    strVal = "TemplateHeader";
                    break;
                case LISTPROP2:
                    strVal = "ListProp2";
                	break;
                case BUILDING:
                    strVal = "Building";
                    break;
                case TENANT_AGREEMENT:
                    strVal = "TenantAgreement";
                    break;
                case RATING_HEADER:
                    strVal = "RatingHeader";
                    break;
                case RATING_XREF:
                    strVal = "RatingXRef";
                    break;
                case RATING_ITEM:
                    strVal = "RatingItem";
                    break;
                case RESP_HEADER:
                    strVal = "RespHeader";
                	break;
                case RESP_XREF:
                    strVal = "RespXRef";
                    break;
                case RESP_ITEM:
                    strVal = "RespItem";
                    break;
                case OBSERVATION_HEADER:
                    strVal = "ObservationHeader";
                	break;
                case OBSERVATION_XREF:
                    strVal = "ObservationXRef";
                    break;
                case OBSERVATION_ITEM:
                    strVal = "ObservationItem";
                    break;
                case TEMPLATE_XREF_CACHE:
                	strVal = "TemplateXRefCache";
                    break;
                case TEMPLATE_HEADER_CACHE:
                	strVal = "TemplateHeaderCache";
                    break;
                case TEMPLATE_DETAIL_CACHE:
                    strVal = "TemplateDetailCache";
                    break;
                case RATING_HEADER_CACHE:
                	strVal = "RatingHeaderCache";
                    break;
                case RATING_XREF_CACHE:
                    strVal = "RatingXRefCache";
                    break;
                case RATING_ITEM_CACHE:
                	strVal = "RatingItemCache";
                    break;
                case RESP_HEADER_CACHE:
                    strVal = "RespHeaderCache";
                	break;
                case RESP_XREF_CACHE:
                    strVal = "RespXRefCache";
                    break;
                case RESP_ITEM_CACHE:
                    strVal = "RespItemCache";
                    break;
                case OBSERVATION_HEADER_CACHE:
                    strVal = "ObservationHeaderCache";
                	break;
                case OBSERVATION_XREF_CACHE:
                    strVal = "ObservationXRefCache";
                    break;
                case OBSERVATION_ITEM_CACHE:
                    strVal = "ObservationItemCache";
                    break;
                case SAVED_PROPERTY_CODE_LIST:
                	strVal = "SavedPropertyCodeList";
                    break;
                case PROP_SECURITY:
                	strVal = "PropSecurity";
                	break;
                case UNASSIGNED_INSPECTION:
                	strVal = "UnassignedInspection";
                	break;
                case TEMPLATE_ATTACHMENT:
                	strVal = "TemplateAttachment";
                	break;
                case DETAIL_X_CONTACT:
                	strVal = "DetailXContact";
                	break;
                case INSPECTION_X_CONTACT:
                	strVal = "InspectionXContact";
                	break;
            }

            return strVal;
        }
    }

    /**
     * New databases get this layout directly, upgraded ones reach it through the onUpgrade steps,
     * and onUpgrade2to3 and finishUpgradeFromVersion2To3 also call it mid-upgrade. A new column
     * therefore belongs both here and in a new ALTER step. IF NOT EXISTS makes a call on an
     * existing table a no-op, which is why callers drop first when the layout must change.
     */
    public static void createInspectionTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.INSPECTION.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, PropertyCode TEXT COLLATE NOCASE, ScheduledDate TEXT, ScheduledTime TEXT, TemplateHmy INTEGER, RequestedDate TEXT, PointerType INTEGER, PointerId INTEGER, InspectionType TEXT COLLATE NOCASE, TemplateType TEXT DEFAULT '' COLLATE NOCASE, EstimatedDuration INTEGER, InspectedDate TEXT, PrimaryStatusId INTEGER DEFAULT 0, SecondaryStatusId INTEGER DEFAULT 0, SeverityId INTEGER DEFAULT 0, Reinspection TEXT DEFAULT '' COLLATE NOCASE, SchedulingNotes TEXT DEFAULT '' COLLATE NOCASE, Notes TEXT DEFAULT '' COLLATE NOCASE, UserDefined0 TEXT DEFAULT '', UserDefined1 TEXT DEFAULT '', UserDefined2 TEXT DEFAULT '', UserDefined3 TEXT DEFAULT '', UserDefined4 TEXT DEFAULT '', Completed INTEGER, ContactId INTEGER, iCompleted INTEGER DEFAULT 0, bIsPHA INTEGER DEFAULT 0, SleepingRooms INTEGER DEFAULT -1, ResultField0 TEXT DEFAULT '' COLLATE NOCASE, ResultField1 TEXT DEFAULT '' COLLATE NOCASE, ResultField2 TEXT DEFAULT '' COLLATE NOCASE, ResultField3 TEXT DEFAULT '' COLLATE NOCASE, ResultField4 TEXT DEFAULT '' COLLATE NOCASE, ActionDate TEXT, DueDate TEXT, hTenantAgreement INTEGER DEFAULT 0, Bedrooms INTEGER, StructureType TEXT DEFAULT '', YearBuilt TEXT DEFAULT '', Baths INTEGER DEFAULT 0, MobilityAccess INTEGER DEFAULT 0, HearingAccess INTEGER DEFAULT 0, VisualAccess INTEGER DEFAULT 0,OriginalId INTEGER DEFAULT 0, OriginalName TEXT DEFAULT '', OriginalInspectedDate TEXT DEFAULT '',OriginalPrimaryResult TEXT DEFAULT '', OriginalSecondaryResult TEXT DEFAULT '', OriginalNote TEXT DEFAULT '', bCopyObservations INTEGER DEFAULT 1, bCopyRatings INTEGER DEFAULT 1, bCopyResp INTEGER DEFAULT 1) ";

        myDB.execSQL(query);
    }

    /**
     * hInspection is the column onUpgrade2to3 and finishUpgradeFromVersion2To3 compare with
     * Inspection.hMy. The TEMP form is the staging table for the rebuilds in onUpgrade4to5 and
     * finishUpgradeFromVersion2To3.
     */
    public static void createInspectionDetailTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.INSPECTION_DETAIL.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hParent INTEGER, hInspection INTEGER, Required INTEGER, Name TEXT COLLATE NOCASE, RatingName TEXT COLLATE NOCASE, sListValues TEXT COLLATE NOCASE, BaseRatings TEXT COLLATE NOCASE, isUpdated TEXT DEFAULT '' COLLATE NOCASE, sValue TEXT COLLATE NOCASE, sRatingDataType TEXT COLLATE NOCASE, Criteria TEXT COLLATE NOCASE, sResponsibility TEXT COLLATE NOCASE, sRespListValues TEXT COLLATE NOCASE, sNote TEXT COLLATE NOCASE, iTreeOrder INTEGER DEFAULT 0, originalInspectionId INTEGER DEFAULT 0, originalDetailId INTEGER DEFAULT 0, originalInspectionValues TEXT DEFAULT '' COLLATE NOCASE,RespHeaderId INTEGER DEFAULT 0,  bAutoRated INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    /**
     * New rows start with isPHA 0, iTypeCommercial 0, bHasAccess 1 and dtReceived at the epoch
     * text.
     */
    public static void createPropertyTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.PROPERTY.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, Code TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT, isPHA INTEGER DEFAULT 0, iTypeCommercial INTEGER DEFAULT 0, bHasAccess INTEGER DEFAULT 1, dtReceived TEXT DEFAULT '1970-01-01 00:00:00' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * Same address columns as Property plus hProperty; bHasAccess starts at 1.
     */
    public static void createBuildingTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.BUILDING.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hProperty INTEGER,Code TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, bHasAccess INTEGER DEFAULT 1, ZipCode TEXT) ";

        myDB.execSQL(query);
    }

    /**
     * hTenant defaults to 0, the value onUpgrade3to4's cleanup compares against when removing
     * tenantless duplicates; Exclude starts at 0.
     */
    public static void createUnitTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.UNIT.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hProperty INTEGER,hBuilding INTEGER DEFAULT 0,Code TEXT COLLATE NOCASE, RentalType TEXT COLLATE NOCASE DEFAULT '',Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT, bHasAccess INTEGER DEFAULT 1, hTenant INTEGER DEFAULT 0, Exclude INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    /**
     * ON CONFLICT IGNORE on the key makes SQLite skip an insert whose Id already exists, without
     * an error. Room, Tenant, UnitPHAInfo and TenantPHAInfo use the same rule on their keys.
     */
    public static void createAssetTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.ASSET.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY ON CONFLICT IGNORE, hProperty INTEGER,hUnit INTEGER,Code TEXT COLLATE NOCASE, Make TEXT, Model TEXT, bHasAccess INTEGER DEFAULT 1, Serial TEXT)";

        myDB.execSQL(query);
    }

    public static void createRoomTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.ROOM.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY ON CONFLICT IGNORE, hProperty INTEGER,hUnit INTEGER,Code TEXT COLLATE NOCASE, bHasAccess INTEGER DEFAULT 1, hTenant INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    /**
     * TemplateDetailCache repeats these columns after its own ParentId, TemplateId and header id
     * columns. The three header ids and bRequired default to 0.
     */
    public static void createTemplateDetailTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TEMPLATE_DETAIL.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hParent INTEGER, hTemplate INTEGER DEFAULT 0,Name TEXT COLLATE NOCASE, Description TEXT COLLATE NOCASE, RatingsDataType TEXT COLLATE NOCASE, ListValues TEXT COLLATE NOCASE, DefaultValue TEXT COLLATE NOCASE, hRatingHeader INTEGER DEFAULT 0,hObservationHeader INTEGER DEFAULT 0,hRespHeader INTEGER DEFAULT 0,sCriteria TEXT DEFAULT '' COLLATE NOCASE, bRequired INTEGER DEFAULT 0, iTreeOrder INTEGER DEFAULT 0)";

        myDB.execSQL(query);
    }

    /**
     * ContactId defaults to 0 and sContactIds to ''. The link columns hProperty through hRoom have
     * no default and read NULL unless set.
     */
    public static void createNewInspectionTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.NEW_INSPECTION.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hProperty INTEGER, hBuilding INTEGER, hUnit INTEGER, hAsset INTEGER, hRoom INTEGER, ContactId INTEGER DEFAULT 0, hTemplate INTEGER, InspectionEntity INTEGER, InspectionType TEXT COLLATE NOCASE, RequestDate TEXT, ScheduledDate TEXT, ScheduledTime TEXT, Notes TEXT, UserDefined0 TEXT, UserDefined1 TEXT, UserDefined2 TEXT, UserDefined3 TEXT, UserDefined4 TEXT, Duration INTEGER, sContactIds TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * No primary key, so hMy may repeat; bAssigned starts at 0.
     */
    public static void createUnassignedInspectionTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.UNASSIGNED_INSPECTION.getName(temporaryTable)
                + "(hMy INTEGER, bAssigned INTEGER DEFAULT 0, PropertyCode TEXT COLLATE NOCASE, BuildingCode TEXT COLLATE NOCASE, UnitCode TEXT COLLATE NOCASE, AssetCode TEXT COLLATE NOCASE, RoomCode TEXT COLLATE NOCASE, TenantCode TEXT COLLATE NOCASE, TemplateCode TEXT COLLATE NOCASE, InspectionEntity INTEGER, InspectionType TEXT COLLATE NOCASE, RequestDate TEXT, ScheduledDate TEXT, ScheduledTime TEXT, Notes TEXT, UserDefined0 TEXT, UserDefined1 TEXT, UserDefined2 TEXT, UserDefined3 TEXT, UserDefined4 TEXT, PrimaryPhone TEXT, Email TEXT, Address1 TEXT, Address2 TEXT, City TEXT, State TEXT, ZipCode TEXT, Duration INTEGER)";

        myDB.execSQL(query);
    }

    /**
     * The four location columns default to '', so a log row inserted without them reads empty text
     * rather than NULL.
     */
    public static void createTimeLogTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TIME_LOG.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hInspection INTEGER, dtStart TEXT, dtStop TEXT, StartLatitude TEXT DEFAULT '' COLLATE NOCASE, StartLongitude TEXT DEFAULT '' COLLATE NOCASE, StopLatitude TEXT DEFAULT '' COLLATE NOCASE, StopLongitude TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * dChargeAmount is stored as text with default '0', and the three flags default to 0.
     */
    public static void createObservationTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hInspection INTEGER, hDetail INTEGER, sObservation TEXT COLLATE NOCASE, iSelected INTEGER, dChargeAmount TEXT DEFAULT '0' COLLATE NOCASE, bVariableCharge INTEGER DEFAULT 0, bRequirePhoto INTEGER DEFAULT 0, hWorkOrderTemplate INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createExceptionTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.EXCEPTION.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, Time TEXT, Message TEXT COLLATE NOCASE, StackTrace TEXT COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * A plain INTEGER PRIMARY KEY accepts explicit ids, including the negative ones onUpgrade1to2
     * writes. SecondaryStatus and Severity share this layout.
     */
    public static void createPrimaryStatusTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.PRIMARY_STATUS.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    public static void createSecondaryStatusTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.SECONDARY_STATUS.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    public static void createSeverityTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.SEVERITY.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT COLLATE NOCASE)";

        myDB.execSQL(query);
    }
	
	/**
	 * Id is assigned by AUTOINCREMENT, and hMy may repeat.
	 */
	public static void createPropSecurityTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS " 
                + DatabaseTable.PROP_SECURITY.getName(temporaryTable) 
                + "(Id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER)";

        myDB.execSQL(query);
    }

    public static void createSchedulingUserDefinedFieldsTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT DEFAULT '' COLLATE NOCASE, List TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * hMyPerson is the key with ON CONFLICT IGNORE, so a second insert for the same person keeps
     * the first row.
     */
    public static void createTenantTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TENANT.getName(temporaryTable)
                + "(hMyPerson INTEGER PRIMARY KEY ON CONFLICT IGNORE, hProperty INTEGER DEFAULT 0, hUnit INTEGER DEFAULT 0, hRoom INTEGER DEFAULT 0, TenantCode TEXT COLLATE NOCASE, Name TEXT COLLATE NOCASE, Status TEXT COLLATE NOCASE, PhoneNumber1 TEXT, PhoneNumber2 TEXT,sRoomCode TEXT COLLATE NOCASE,sBedCode TEXT COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    public static void createUnitPHAInfoTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.UNIT_PHA_INFO.getName(temporaryTable)
                + "(hMy INTEGER PRIMARY KEY ON CONFLICT IGNORE, NumBedrooms INTEGER DEFAULT 0, Baths INTEGER DEFAULT 0, StructureType TEXT DEFAULT '', YearBuilt TEXT DEFAULT '', Hearing INTEGER DEFAULT 0, Mobility INTEGER DEFAULT 0, Sight INTEGER DEFAULT 0, isChanged INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createTenantPHAInfoTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TENANT_PHA_INFO.getName(temporaryTable)
                + "(hMyPerson INTEGER PRIMARY KEY ON CONFLICT IGNORE, ChildrenUnder6 INTEGER DEFAULT 0, VoucherBedrooms INTEGER DEFAULT 0, Hearing INTEGER DEFAULT 0, Mobility INTEGER DEFAULT 0, Sight INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createMediaTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.MEDIA.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hInspection INTEGER, FileName TEXT DEFAULT '' COLLATE NOCASE, Latitude TEXT DEFAULT '' COLLATE NOCASE, Longitude TEXT DEFAULT '' COLLATE NOCASE, DateMediaCreated TEXT DEFAULT '' COLLATE NOCASE, sNotes TEXT DEFAULT '' COLLATE NOCASE) ";

        myDB.execSQL(query);
    }

    public static void createStructureTypeTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.STRUCTURE_TYPE.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, NamesList TEXT DEFAULT '' COLLATE NOCASE, ValuesList TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    public static void createInspectionTypeTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.INSPECTION_TYPE.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, NamesList TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * New rows take dtReceived '1970-01-01 00:00:00' from the default. The seed INSERT adds rows
     * for the two dated request types, so the stamp resets in onUpgrade6to7, onUpgrade9to10 and
     * onUpgrade11to12 find rows to change. UNION merges equal values, so two identical strings
     * would yield one row.
     */
    public static void createWSRequestTable(SQLiteDatabase myDB, boolean temporaryTable) {
    	
        String query = "CREATE TABLE IF NOT EXISTS "
            + DatabaseTable.WS_REQUEST.getName(temporaryTable)
            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, Request TEXT DEFAULT '' COLLATE NOCASE, dtReceived TEXT DEFAULT '1970-01-01 00:00:00' COLLATE NOCASE) ";

        myDB.execSQL(query);
        
        query = "INSERT INTO "
            + DatabaseTable.WS_REQUEST.getName(temporaryTable)
            + " (Request) "
            + " SELECT '" + SyncService.DatedWSRequestType.GET_INSPECTIONS.stringValue() + "' "
            + " UNION "
            + " SELECT '" + SyncService.DatedWSRequestType.GET_INSPECTION_TEMPLATES.stringValue() + "' ";

        myDB.execSQL(query);
        
    }
    public static void createOwnerTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OWNER.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMyPerson INTEGER DEFAULT 0, hUnit INTEGER DEFAULT 0, Name TEXT DEFAULT ''  COLLATE NOCASE, PhoneNumber1 TEXT DEFAULT '', PhoneNumber2 TEXT DEFAULT '', Email TEXT DEFAULT '') ";

        myDB.execSQL(query);
    }
    
    public static void createDDPropertyTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.DDPROPERTY.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, Code TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT, dtReceived TEXT DEFAULT '1970-01-01 00:00:00' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    public static void createDDUnitTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.DDUNIT.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hDDProperty INTEGER,Code TEXT COLLATE NOCASE, Address1 TEXT COLLATE NOCASE, Address2 TEXT COLLATE NOCASE, City TEXT COLLATE NOCASE, State TEXT COLLATE NOCASE, ZipCode TEXT) ";

        myDB.execSQL(query);
    }

    public static void createResultsUserDefinedFieldsTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT DEFAULT '' COLLATE NOCASE, List TEXT DEFAULT '' COLLATE NOCASE)";

        myDB.execSQL(query);
    }

    /**
     * Single-row style table keyed by Id. The flags default to 1, except bRequirePhotoOnFail and
     * bViewAttachments, which default to 0.
     */
    public static void createSettingsTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.SETTINGS.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, bRequirePhotoOnFail INTEGER DEFAULT 0, bCreatePermission INTEGER DEFAULT 1, bCreateReinspection INTEGER DEFAULT 1, bCreateAutoRateGroup INTEGER DEFAULT 1, bSetPrimaryStatus INTEGER DEFAULT 1, bShowTenantAgreement INTEGER DEFAULT 1,bViewAttachments INTEGER DEFAULT 0)";

        myDB.execSQL(query);
    }

    /**
     * hMy is the INTEGER PRIMARY KEY here, so a second row with the same hMy fails.
     * TemplateHeaderCache instead keys on _id and lets hMy repeat.
     */
    public static void createTemplateHeaderTable(SQLiteDatabase myDB, boolean temporaryTable) {

    	String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TEMPLATE_HEADER.getName(temporaryTable)
                + "(hMy INTEGER PRIMARY KEY, hRootDetail INTEGER DEFAULT 0,sName TEXT DEFAULT '', sDescription TEXT DEFAULT '', hTemplateType INTEGER DEFAULT 0,iMaxLevel INTEGER DEFAULT 0,hPropList INTEGER DEFAULT 0,iRequireTenantSignature INTEGER DEFAULT 0,iRequireInspectorSignature INTEGER DEFAULT 0,iRequireWONotes INTEGER DEFAULT 0)";
    	
        myDB.execSQL(query);
    }
    	
    /**
     * Rows get an AUTOINCREMENT _id, and the four integer columns default to 0.
     */
    public static void createListProp2Table(SQLiteDatabase myDB, boolean temporaryTable) {

    	String query = "CREATE TABLE IF NOT EXISTS " 
                + DatabaseTable.LISTPROP2.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hProperty INTEGER DEFAULT 0, hPropList INTEGER DEFAULT 0,iLevel INTEGER DEFAULT 0,iType INTEGER DEFAULT 0)";
    	
        myDB.execSQL(query);
    }
    
    /**
     * iOrder defaults to 0, so rows inserted without it share that value.
     */
    public static void createTenantAgreementTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TENANT_AGREEMENT.getName(temporaryTable)
                + "(Id INTEGER PRIMARY KEY, Text TEXT DEFAULT '' COLLATE NOCASE, iOrder INTEGER DEFAULT 0)";

        myDB.execSQL(query);
    }
    
    /**
     * The rating, response and observation groups each use a header table, an item table and a
     * link table. The link table holds a header id, an item id and iOrder.
     */
    public static void createRatingHeaderTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_HEADER.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, iRatingType INTEGER DEFAULT 0, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    /**
     * No key, so the same header and item pair may appear more than once; iOrder defaults to 0.
     */
    public static void createRatingXRefTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_XREF.getName(temporaryTable)
                + "(hRatingHeader INTEGER, hRatingItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    /**
     * sBaseRangeMax and sBaseRangeMin have no default, matching the columns onUpgrade18to19 adds.
     */
    public static void createRatingItemTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_ITEM.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sRatingValue TEXT DEFAULT '' COLLATE NOCASE, iBaseRating INTEGER DEFAULT 0, sBaseRangeMax TEXT COLLATE NOCASE, sBaseRangeMin TEXT COLLATE NOCASE) ";

        myDB.execSQL(query);
    }
    
    public static void createRespHeaderTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_HEADER.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, hDefaultResp INTEGER DEFAULT 0, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createRespXRefTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_XREF.getName(temporaryTable)
                + "(hRespHeader INTEGER, hRespItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createRespItemTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_ITEM.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sRespValue TEXT DEFAULT '' COLLATE NOCASE, iBaseResp INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createObservationHeaderTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_HEADER.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createObservationXRefTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_XREF.getName(temporaryTable)
                + "(hObservationHeader INTEGER, hObservationItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createObservationItemTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_ITEM.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sObservationValue TEXT DEFAULT '' COLLATE NOCASE, hWorkOrderTemplate INTEGER DEFAULT 0, hChargeCode INTEGER DEFAULT 0, dChargeAmount TEXT DEFAULT '0.00', bVariableCharge INTEGER DEFAULT 0, bRequirePhoto INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    /**
     * No key; both columns are plain text with no default.
     */
    public static void createSavedPropertyCodeList(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.SAVED_PROPERTY_CODE_LIST.getName(temporaryTable)
                + "(InspDate TEXT, sPropCodeList TEXT) ";

        myDB.execSQL(query);
    }

    /**
     * Two integer columns defaulting to 0, with no key, so pairs may repeat.
     */
    public static void createTemplateXRefCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TEMPLATE_XREF_CACHE.getName(temporaryTable)
                + "(hInspection INTEGER DEFAULT 0, TemplateId INTEGER DEFAULT 0)";

        myDB.execSQL(query);
    }
    
    /**
     * Same columns as TemplateHeader, but keyed on _id so one hMy can appear several times.
     */
    public static void createTemplateHeaderCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
    	String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TEMPLATE_HEADER_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, hRootDetail INTEGER DEFAULT 0,sName TEXT DEFAULT '', sDescription TEXT DEFAULT '', hTemplateType INTEGER DEFAULT 0,iMaxLevel INTEGER DEFAULT 0,hPropList INTEGER DEFAULT 0,iRequireTenantSignature INTEGER DEFAULT 0,iRequireInspectorSignature INTEGER DEFAULT 0,iRequireWONotes INTEGER DEFAULT 0)";
    	
        myDB.execSQL(query);
    }
    
    public static void createTemplateDetailCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {

        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.TEMPLATE_DETAIL_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ParentId INTEGER, TemplateId INTEGER DEFAULT 0,RatingHeaderId INTEGER DEFAULT 0,RespHeaderId INTEGER DEFAULT 0,ObservationHeaderId INTEGER DEFAULT 0,hMy INTEGER, hParent INTEGER, hTemplate INTEGER DEFAULT 0,Name TEXT COLLATE NOCASE, Description TEXT COLLATE NOCASE, RatingsDataType TEXT COLLATE NOCASE, ListValues TEXT COLLATE NOCASE, DefaultValue TEXT COLLATE NOCASE, hRatingHeader INTEGER DEFAULT 0,hObservationHeader INTEGER DEFAULT 0,hRespHeader INTEGER DEFAULT 0,sCriteria TEXT DEFAULT '' COLLATE NOCASE, bRequired INTEGER DEFAULT 0, iTreeOrder INTEGER DEFAULT 0)";

        myDB.execSQL(query);
    }
    
    /**
     * Each rating, response and observation cache table has the same columns as its main table. An
     * ALTER on one side, as in onUpgrade18to19 for RatingItem, is repeated on the other.
     */
    public static void createRatingHeaderCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_HEADER_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, iRatingType INTEGER DEFAULT 0, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createRatingXRefCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_XREF_CACHE.getName(temporaryTable)
                + "(hRatingHeader INTEGER, hRatingItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createRatingItemCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RATING_ITEM_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sRatingValue TEXT DEFAULT '' COLLATE NOCASE, iBaseRating INTEGER DEFAULT 0, sBaseRangeMax TEXT COLLATE NOCASE, sBaseRangeMin TEXT COLLATE NOCASE) ";

        myDB.execSQL(query);
    }

    public static void createRespHeaderCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_HEADER_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, hDefaultResp INTEGER DEFAULT 0, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createRespXRefCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_XREF_CACHE.getName(temporaryTable)
                + "(hRespHeader INTEGER, hRespItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }

    public static void createRespItemCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.RESP_ITEM_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sRespValue TEXT DEFAULT '' COLLATE NOCASE, iBaseResp INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }


    public static void createObservationHeaderCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_HEADER_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sName TEXT DEFAULT '' COLLATE NOCASE, sDescription TEXT DEFAULT '' COLLATE NOCASE, bHistorical INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createObservationXRefCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_XREF_CACHE.getName(temporaryTable)
                + "(hObservationHeader INTEGER, hObservationItem INTEGER, iOrder INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    public static void createObservationItemCacheTable(SQLiteDatabase myDB, boolean temporaryTable) {
        String query = "CREATE TABLE IF NOT EXISTS "
                + DatabaseTable.OBSERVATION_ITEM_CACHE.getName(temporaryTable)
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hMy INTEGER, sObservationValue TEXT DEFAULT '' COLLATE NOCASE, hWorkOrderTemplate INTEGER DEFAULT 0, hChargeCode INTEGER DEFAULT 0, dChargeAmount TEXT DEFAULT '0.00', bVariableCharge INTEGER DEFAULT 0, bRequirePhoto INTEGER DEFAULT 0) ";

        myDB.execSQL(query);
    }
    
    /**
     * Rows get an AUTOINCREMENT _id; FileName defaults to ''.
     */
    public static void createTemplateAttachmentTable(SQLiteDatabase myDB, boolean temporaryTable) {
      String query = "CREATE TABLE IF NOT EXISTS " 
				+ DatabaseTable.TEMPLATE_ATTACHMENT.getName(temporaryTable)
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hTemplate INTEGER, FileName TEXT DEFAULT '' COLLATE NOCASE) ";
      
      myDB.execSQL(query);
    }

    
    /**
     * Plain link table of hTenant and hDetail with an AUTOINCREMENT _id and no uniqueness, so a
     * pair may repeat.
     */
    public static void createDetailXContactTable(SQLiteDatabase myDB, boolean temporaryTable) {
    	String query = "CREATE TABLE IF NOT EXISTS " 
        	+ DatabaseTable.DETAIL_X_CONTACT.getName(temporaryTable)
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hTenant INTEGER, hDetail INTEGER)";
      
      myDB.execSQL(query);
    }
	
	/**
	 * Same shape as DetailXContact, linking hInspection to hContact.
	 */
	public static void createInspectionXContactTable(SQLiteDatabase myDB, boolean temporaryTable) {
		String query = "CREATE TABLE IF NOT EXISTS " 
			+ DatabaseTable.INSPECTION_X_CONTACT.getName(temporaryTable)
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, hInspection INTEGER, hContact INTEGER)";
		
		myDB.execSQL(query);
	}
}
