/*
 * Wraps one SQLite database file for the inspections app. A DataStoreHelper opens the file, then
 * every expected table that is absent is created, and callers work through thin wrappers for
 * inserts, updates, deletes, queries, raw SQL and transactions. Paired DropAndCreate methods
 * rebuild single tables, with a boolean choosing between a table and its temporary twin. Further
 * helpers read a single long or string, read one column as an array, and store or read the last
 * received date per web-service request and per property. All work goes through the shared
 * mDatabase handle, so Open must run before any other call and Close last, and the request-date
 * methods use Global.ds's handle rather than this instance's.
 */
package evremex.Android.Inspections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;

public class DataStore {
	/**
	 * Fallback returned by the two property date getters when no dtReceived is stored. Its
	 * zero-padded date-and-time layout sorts as text in time order, so min() over text values
	 * stored in the same layout returns the earliest one.
	 */
	public static final String EPOCH_DATE_24 = "1970-01-01 00:00:00";
	/**
	 * Built in Open. UpgradeDatabaseSchema, isUpgrading and isUpgrading1To3 all delegate to it, so
	 * they need Open to have run first.
	 */
	private DataStoreHelper mDatabaseHelper;
	/**
	 * Writable handle from the helper, null until Open. Only isOpen and Close test it for null;
	 * every other method dereferences it directly.
	 */
	private SQLiteDatabase mDatabase;
	private Context mContext;
	/**
	 * Path handed to the helper: the global inspection folder followed directly by the name given
	 * to the constructor.
	 */
	private String mDatabaseName;

	public DataStore(Context context, String databaseName) {
		this.mContext = context;
		// Nothing is opened here. The two strings are joined with no separator inserted, so any
		// separator the path needs must already be part of one of them.
		this.mDatabaseName = Global.InspectionFolderPath + databaseName;
	}

	public void Open() throws SQLException {
		this.mDatabaseHelper = new DataStoreHelper(this.mContext, this.mDatabaseName);
		// Every insert, update, delete and DDL method below writes through this handle, which is
		// why a writable one is requested rather than a read-only one.
		this.mDatabase = this.mDatabaseHelper.getWritableDatabase();
		//create any missing tables (basically in the case of a fresh install)
		createAllMissingTables(mDatabase);
	}

	public void UpgradeDatabaseSchema() {
		// Passes the open handle to the helper to complete a schema upgrade. Because Open has
		// already run the missing-table pass, every table checked there exists by the time this is
		// called.
		mDatabaseHelper.finishUpgradeDatabase(mDatabase);
	}
	
	public void BeginTransaction() {
		// Follows the SQLiteDatabase pattern: BeginTransaction, then the work, then
		// SetTransactionSuccessful, then EndTransaction in a finally block. Ending without the
		// success mark rolls the work back.
		this.mDatabase.beginTransaction();		
	}
	
	public boolean isOpen() {
		// Returns true only between a completed Open and Close. Unlike most wrappers it can be
		// called before Open without throwing.
		return (this.mDatabase != null && this.mDatabase.isOpen());
	}
	
	public void SetTransactionSuccessful() {
		// Only marks the transaction for commit; nothing is committed until EndTransaction.
		// SQLiteDatabase expects no further database work between this call and EndTransaction.
		this.mDatabase.setTransactionSuccessful();
	}
	
	public void EndTransaction() {
		// Commits if SetTransactionSuccessful was called since BeginTransaction and rolls back
		// otherwise. With nested transactions, the outer one commits only if every level was
		// marked successful.
		this.mDatabase.endTransaction();
	}

	public long Insert(String table, ContentValues values) {
		// Returns the new row id, or -1 on failure, because SQLiteDatabase.insert logs errors
		// instead of throwing. With a null nullColumnHack, an empty ContentValues makes the insert
		// fail.
		return this.mDatabase.insert(table, null, values);
	}
	
	public long InsertOrThrow(String table, ContentValues values) {
		// Same as Insert, except that a constraint violation or other failure surfaces as an
		// SQLException, for callers that must not miss a failed row.
		return this.mDatabase.insertOrThrow(table, null, values);
	}

	public long Update(String table, ContentValues values, String whereClause) {
		// No bind arguments are passed, so any value in whereClause must already be written into
		// it as literal SQL. A null whereClause updates every row. The result is the number of
		// changed rows, widened to long.
		return this.mDatabase.update(table, values, whereClause, null);
	}
	
	public long Delete(String table, String whereClause) {
		// A null whereClause deletes all rows. The result is the number of rows removed.
		return this.mDatabase.delete(table, whereClause, null);
	}

	public long Delete(String table, String whereClause, String[] whereArgs) {
		// Bound variant: each ? in whereClause takes the next element of whereArgs, in order.
		return this.mDatabase.delete(table, whereClause, whereArgs);
	}
	
	public Cursor Read(String table, String[] columns, String whereClause, boolean distinct, String limit) {
		// Builds a SELECT from parts with no grouping, having or ordering. distinct adds DISTINCT,
		// and limit is an SQL limit string such as "1", or null for all rows. The caller owns the
		// returned cursor and must close it.
		return this.mDatabase.query(distinct, table, columns, whereClause, null, null, null, null, limit);
	}
	
	public Cursor Read(String table, String[] columns, String whereClause, String[] args, boolean distinct, String limit) {
		// Same as the previous overload, except that args are bound to the ? placeholders of
		// whereClause.
		return this.mDatabase.query(distinct, table, columns, whereClause, args, null, null, null, limit);
	}

	public Cursor Read(String table, String[] columns, String whereClause, boolean distinct, String orderBy, String limit) {
		// Adds an ORDER BY text such as "Code ASC". There are no bind arguments, so the where
		// values must be literal.
		return this.mDatabase.query(distinct, table, columns, whereClause, null, null, null, orderBy, limit);
	}

	public void ExecuteNonQuery(String sql) {
		// Runs one statement that returns no rows, such as DDL or UPDATE. Queries belong in the
		// Read overloads, which return a cursor.
		this.mDatabase.execSQL(sql);
	}

	public Cursor Read(String sql) {
		// Raw query with no bind arguments. The caller must close the returned cursor.
		return this.mDatabase.rawQuery(sql, null);
	}

	public Cursor Read(String sql, String[] selectionArgs) {
		// Each ? in sql takes the next element of selectionArgs. A null array means no arguments,
		// which getPropertyWSRequestDate passes when it has no codes.
		return this.mDatabase.rawQuery(sql, selectionArgs);
	}
	
	public void Close() {
		// The context and path are cleared first, so a later Open on this instance would build the
		// helper with a null name. The handle is closed before its helper, and each step is
		// skipped when Open never ran.
		this.mContext = null;
		this.mDatabaseName = null;
		if (mDatabase != null)
			this.mDatabase.close();
		if (mDatabaseHelper != null)
			this.mDatabaseHelper.close();
	}
	
	public void DropAndCreateInspectionTable(boolean temp) {
		// DROP with IF EXISTS lets this run whether or not the table is present. temp picks the
		// table or its temporary twin through getName(temp), and the same flag goes to the create
		// call, so both statements act on one name. All rows in that table are lost.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION.getName(temp));
		DataStoreHelper.createInspectionTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateInspDetailTable(boolean temp) {
		// Same drop-then-create sequence. It runs as two separate statements, so a caller that
		// needs it atomic with other refreshes wraps it in BeginTransaction and EndTransaction.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_DETAIL.getName(temp));
		DataStoreHelper.createInspectionDetailTable(this.mDatabase, temp);
	}
	
	public void DropAndCreatePropTable(boolean temp) {
		// If the create step fails outside a transaction, the main or temp property table stays
		// missing until the next Open, whose missing-table pass recreates it empty.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.PROPERTY.getName(temp));
		DataStoreHelper.createPropertyTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateBuildingTable(boolean temp) {
		// Drops and rebuilds the building table, or its twin when temp is true.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.BUILDING.getName(temp));
		DataStoreHelper.createBuildingTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateUnitTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.UNIT.getName(temp));
		DataStoreHelper.createUnitTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateAssetTable(boolean temp) {
		// The asset table and its twin are both also checked on Open, so either one rebuilt here
		// is again present after the next Open even if this call fails part way.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.ASSET.getName(temp));
		DataStoreHelper.createAssetTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateRoomTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.ROOM.getName(temp));
		DataStoreHelper.createRoomTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateTemplateDetailTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TEMPLATE_DETAIL.getName(temp));
		DataStoreHelper.createTemplateDetailTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateObservationTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.OBSERVATION.getName(temp));
		DataStoreHelper.createObservationTable(this.mDatabase, temp);
	}
	
	public void ClearUnassignedInspectionTableExcept(Long exceptValue) {
		// Deletes from the main (not temp) unassigned-inspection table every row whose hMy differs
		// from exceptValue. The value is concatenated as text, so 42 gives "hMy <> 42". Rows with
		// a NULL hMy survive because the comparison yields NULL. A null exceptValue gives "hMy <>
		// null", which is never true, so nothing is deleted.
		this.mDatabase.execSQL("DELETE FROM " + DatabaseTable.UNASSIGNED_INSPECTION.getName(false)
				+ " WHERE hMy <> " + exceptValue
		);
	}

	public void DropAndCreateUnassignedInspectionTable(boolean temp) {
		// Rebuilds the unassigned-inspection table. Unlike ClearUnassignedInspectionTableExcept,
		// no rows are kept.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.UNASSIGNED_INSPECTION.getName(temp));
		DataStoreHelper.createUnassignedInspectionTable(this.mDatabase, temp);
	}

	public void DropAndCreatePrimaryStatusTable(boolean temp) {
		// The status, severity and type lookup tables below follow the same drop-then-create
		// pattern, each chosen by temp.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.PRIMARY_STATUS.getName(temp));
		DataStoreHelper.createPrimaryStatusTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateSecondaryStatusTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SECONDARY_STATUS.getName(temp));
		DataStoreHelper.createSecondaryStatusTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateSeverityTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SEVERITY.getName(temp));
		DataStoreHelper.createSeverityTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateSchedulingUserDefinedFieldsTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(temp));
		DataStoreHelper.createSchedulingUserDefinedFieldsTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateTenantTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TENANT.getName(temp));
		DataStoreHelper.createTenantTable(this.mDatabase, temp);
	}
	
	public void DropAndCreatePropSecurityTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.PROP_SECURITY.getName(temp));
		DataStoreHelper.createPropSecurityTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateUnitPHAInfoTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.UNIT_PHA_INFO.getName(temp));
		DataStoreHelper.createUnitPHAInfoTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateTenantPHAInfoTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TENANT_PHA_INFO.getName(temp));
		DataStoreHelper.createTenantPHAInfoTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateStructureTypeTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.STRUCTURE_TYPE.getName(temp));
		DataStoreHelper.createStructureTypeTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateInspectionTypeTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_TYPE.getName(temp));
		DataStoreHelper.createInspectionTypeTable(this.mDatabase, temp);
	}

	public void DropAndCreateOwnerTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.OWNER.getName(temp));
		DataStoreHelper.createOwnerTable(this.mDatabase, temp);
	}

	public void DropAndCreateDDPropTable(boolean temp) {
		// Rebuilds the DD property table, whose dtReceived column is read and written by the DD
		// date helpers further down.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.DDPROPERTY.getName(temp));
		DataStoreHelper.createDDPropertyTable(this.mDatabase, temp);
	}

	public void DropAndCreateDDUnitTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.DDUNIT.getName(temp));
		DataStoreHelper.createDDUnitTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateResultsUserDefinedFieldsTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getName(temp));
		DataStoreHelper.createResultsUserDefinedFieldsTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateSettingsTable(boolean temp) {
		// The settings table has a temp twin like the others, so temp=true leaves the main
		// settings untouched.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SETTINGS.getName(temp));
		DataStoreHelper.createSettingsTable(this.mDatabase, temp);
	}

	public void DropAndCreateTemplateHeaderTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TEMPLATE_HEADER.getName(temp));
		DataStoreHelper.createTemplateHeaderTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateListProp2Table(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.LISTPROP2.getName(temp));
		DataStoreHelper.createListProp2Table(this.mDatabase, temp);
	}

	public void DropAndCreateTenantAgreementTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.TENANT_AGREEMENT.getName(temp));
		DataStoreHelper.createTenantAgreementTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateRatingHeaderTable(boolean temp) {
		// Rating, response and observation tables come as header, xref and item triples. Each can
		// be rebuilt alone here; their cache tables have no DropAndCreate method in this class.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RATING_HEADER.getName(temp));
		DataStoreHelper.createRatingHeaderTable(this.mDatabase, temp);
	}

	public void DropAndCreateRatingXRefTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RATING_XREF.getName(temp));
		DataStoreHelper.createRatingXRefTable(this.mDatabase, temp);
	}

	public void DropAndCreateRatingItemTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RATING_ITEM.getName(temp));
		DataStoreHelper.createRatingItemTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateRespHeaderTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RESP_HEADER.getName(temp));
		DataStoreHelper.createRespHeaderTable(this.mDatabase, temp);
	}

	public void DropAndCreateRespXRefTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RESP_XREF.getName(temp));
		DataStoreHelper.createRespXRefTable(this.mDatabase, temp);
	}

	public void DropAndCreateRespItemTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.RESP_ITEM.getName(temp));
		DataStoreHelper.createRespItemTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateObservationHeaderTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.OBSERVATION_HEADER.getName(temp));
		DataStoreHelper.createObservationHeaderTable(this.mDatabase, temp);
	}

	public void DropAndCreateObservationXRefTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.OBSERVATION_XREF.getName(temp));
		DataStoreHelper.createObservationXRefTable(this.mDatabase, temp);
	}

	public void DropAndCreateObservationItemTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.OBSERVATION_ITEM.getName(temp));
		DataStoreHelper.createObservationItemTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateSavedPropertyCodeListTable(boolean temp) {
		// Drops and rebuilds the saved property code list. Only its main name is ever checked on
		// Open.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.SAVED_PROPERTY_CODE_LIST.getName(temp));
		DataStoreHelper.createSavedPropertyCodeList(this.mDatabase, temp);
	}
	
	public void DropAndCreateInspectionXContactTable(boolean temp) {
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.INSPECTION_X_CONTACT.getName(temp));
		DataStoreHelper.createInspectionXContactTable(this.mDatabase, temp);
	}
	
	public void DropAndCreateDetailXContactTable(boolean temp) {
		// Last rebuild method. The contact cross-reference tables likewise exist under both a main
		// and a temp name.
		this.mDatabase.execSQL("DROP TABLE IF EXISTS " + DatabaseTable.DETAIL_X_CONTACT.getName(temp));
		DataStoreHelper.createDetailXContactTable(this.mDatabase, temp);
	}

	/** retrieves single integer value returned in result set  */
	public long getLong(String sqlStatement, String[] args) throws Exception
	{
		// Treats an empty result as an error by default.
		return getLong(sqlStatement, args, true);
	}

	/** retrieves single integer value returned in result set  */
	public long getLong(String sqlStatement, String[] args, Boolean throwExceptionOnNull) throws Exception
	{
		// Stays 0 when the query returns no row and throwExceptionOnNull is false, so in that mode
		// a missing row cannot be told apart from a stored 0.
		long returnValue = 0;
		// Declared outside try so the finally block can close it even when one of the checks
		// throws.
		Cursor cursor = null;
		try
		{
			cursor = this.mDatabase.rawQuery(sqlStatement, args);
			// A result with two or more rows is rejected before any value is read. Only column 0
			// of the single row is used.
			if (cursor.getCount() > 1)
				throw new Exception("More than one result was returned.");
			// moveToFirst is false only for an empty result. The Boolean flag is then unboxed, so
			// passing null in that case throws NullPointerException.
			if (cursor.moveToFirst())
				returnValue = cursor.getLong(0);
			else if(throwExceptionOnNull)
				throw new Exception("No results found.");
		}
		finally { if (cursor != null) cursor.close();}
		return returnValue;
	}

	/** retrieves single string value returned in result set  */
	public String getString(String sqlStatement, String[] args) throws Exception
	{
		// Unlike getLong there is no option for an empty result: no row always throws. If the
		// single row holds SQL NULL in its first column, the cursor returns null rather than
		// throwing.
		String returnValue;
		Cursor cursor = null;
		try
		{
			cursor = this.mDatabase.rawQuery(sqlStatement, args);
			if (cursor.getCount() > 1)
				throw new Exception("More than one result was returned.");
			if (cursor.moveToFirst())
				returnValue = cursor.getString(0);
			else
				throw new Exception("No results found.");
		}
		finally { if (cursor != null) cursor.close();}
		return returnValue;
	}
	
	/** retrieves array of values from a single column in resut set  */
	public String[] getStringArray(String sqlStatement) throws Exception
	{
		List<String> returnValues = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = this.mDatabase.rawQuery(sqlStatement, null);
			// The cursor starts before the first row, so moveToNext visits each row once and keeps
			// column 0 of each, in result order.
			while (cursor.moveToNext())
			{
				returnValues.add(cursor.getString(0));
			}
			// After the loop, this is false only when there were no rows, so an empty result
			// throws instead of returning an empty array.
			if (!cursor.moveToFirst())
				throw new Exception("Error reading StringArray value.");
		}
		finally { if (cursor != null) cursor.close();}
		return returnValues.toArray(new String[returnValues.size()]);
	}

	/** retrieves array of values from a single column in resut set  */
	public Long[] getLongArray(String sqlStatement)
	{
		// Unlike getStringArray, an empty result returns an empty array, and no exception is
		// declared.
		List<Long> returnValues = new ArrayList<Long>();
		Cursor cursor = null;
		try
		{
			cursor = this.mDatabase.rawQuery(sqlStatement, null);
			if(cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Column 0 of each row is read as a long and boxed into the list.
					returnValues.add(cursor.getLong(0));
				}
			}
		}
		finally { if (cursor != null) cursor.close();}
		return returnValues.toArray(new Long[returnValues.size()]);
	}

	/** updates the WSRequestDate appropriately after a request has been completed */
	public void updateWSRequestDate(String servicesRequest, String mostRecentDateTime)
	{
		// Uses Global.ds's handle rather than this instance's, so Global.ds must be open. The date
		// and the request name are bound in placeholder order. A request that has no row is left
		// absent, because UPDATE never adds rows.
		Global.ds.mDatabase.execSQL(
				"UPDATE " + DatabaseTable.WS_REQUEST.getName() + " SET dtReceived = ? " +
						"WHERE Request = ? ",
				new Object[] {mostRecentDateTime, servicesRequest});
	}

	/** retrieves the date for the most recent request */
	public String getWSRequestDate(String servicesRequest) throws Exception
	{
		// Goes through getString, so it throws when the request has no row or more than one, and
		// returns null when dtReceived is NULL.
		String mostRecentDateTime = Global.ds.getString(
				"SELECT dtReceived FROM " + DatabaseTable.WS_REQUEST.getName() + " " +
						"WHERE Request = ? ",
				new String[] {servicesRequest});
		return mostRecentDateTime;
	}

	/** sets the provided WSRequestDate to be the WSRequestDate for all properties */
	public void updatePropertyWSRequestDate(String lastRequestDate, String whereCodes)
	{
		Log.d("DataStore", "updatePropertyWSRequestDate: wsRequestDate: " + lastRequestDate
				+ " properties: " + whereCodes
				+ " wsRequestDate: " + lastRequestDate);
		List<Object> bindArgs = new ArrayList<Object>();
		// The date is the first bind value, filling the SET placeholder. Any codes follow in the
		// same order as their placeholders in the WHERE clause.
		bindArgs.add(lastRequestDate);
		String execSQL ="UPDATE " + DatabaseTable.PROPERTY.getName() + " SET dtReceived = ?";
		// A null whereCodes omits the WHERE clause, so every property row gets the date.
		if(whereCodes != null) {
			String[] codes;
			// Codes arrive as one caret-separated string, e.g. "A^B^C" becomes three codes. The
			// caret is escaped because split takes a regex, in which ^ is an anchor. Trailing
			// empty pieces are dropped, so "A^B^" gives two codes.
			if (whereCodes.contains("^"))
				codes = whereCodes.split("\\^");
			else
				codes = new String[]{whereCodes};
			// inClause receives the code count, and the loop below adds exactly that many bind
			// values, so placeholders and arguments line up: for "A^B^C", bindArgs becomes date,
			// A, B, C.
			execSQL += " WHERE " + Common.IO.inClause("Code", codes.length);
			for (String code : codes)
				bindArgs.add(code);
		}
		// Runs on Global.ds's handle. execSQL binds the Object[] values in order.
		Global.ds.mDatabase.execSQL(execSQL, bindArgs.toArray());
	}

	/** retrieves the earliest WSRequestDate from our properties (ideally they should all be set to the same value) */
	public String getPropertyWSRequestDate(String properties) throws Exception {
		// Returned unchanged when no matching property holds a date, for example when the table is
		// empty or the codes match nothing.
		String lastRequestDate = EPOCH_DATE_24;
		//put them in a String[] found as any and all parameters within the where clause.
		String[] params = null;
		// A null properties string means no WHERE clause and null bind arguments, so the minimum
		// covers every property row.
		if(properties != null) {

			if (properties.contains("^"))
				params = properties.split("\\^");
			else
				params = new String[]{properties};
		}

		//prepare our where clause, if params is null then no where clause is needed.
		String execSQL = "SELECT min(dtReceived) as dtReceived FROM " + DatabaseTable.PROPERTY.getName();
		if(params != null)
			execSQL += " WHERE " + Common.IO.inClause("Code", params.length);
		// min() is an aggregate, so the cursor holds exactly one row even when no property
		// matches; in that case the value is NULL.
		Cursor cursor = Global.ds.Read(execSQL, params);
		if(cursor != null)
			if(cursor.moveToFirst()) {
				// The alias in the SELECT lets the column be found by the name dtReceived.
				String returnedResult = cursor.getString(cursor.getColumnIndexOrThrow("dtReceived"));
				// A NULL minimum means no matching row held a date, so the epoch fallback is kept.
				if(returnedResult != null) {
					Log.d("DataStore", "getPropertyWSRequestDate:  properties: " + properties
							+ " lastRequestDate: " + returnedResult);
					lastRequestDate = returnedResult;
				}
			}
		//close out the cursor
		if(cursor != null)
			cursor.close();
		return lastRequestDate;
	}

	/** sets the provided WSRequestDate to be the WSRequestDate for all properties */
	public void updateDDPropertyWSRequestDate(String lastRequestDate)
	{
		Log.d("DataStore", "updateDDPropertyWSRequestDate: wsRequestDate: " + lastRequestDate
				+ " wsRequestDate: " + lastRequestDate);
		// No WHERE clause: every DD property row gets the same date, unlike
		// updatePropertyWSRequestDate, which can restrict by code.
		String execSQL ="UPDATE " + DatabaseTable.DDPROPERTY.getName() + " SET dtReceived = ?";
		Global.ds.mDatabase.execSQL(execSQL, new Object[] {lastRequestDate});
	}

	/** retrieves the earliest WSRequestDate from our properties (ideally they should all be set to the same value) */
	public String getDDPropertyWSRequestDate() throws Exception {
		String lastRequestDate = EPOCH_DATE_24;
		// Same min() pattern as getPropertyWSRequestDate, but over all rows. EPOCH_DATE_24 remains
		// the result for an empty table or all-NULL dates.
		String execSQL = "SELECT min(dtReceived) as dtReceived FROM " + DatabaseTable.DDPROPERTY.getName();
		Cursor cursor = Global.ds.Read(execSQL);
		if(cursor != null)
			if(cursor.moveToFirst()) {
				String returnedResult = cursor.getString(cursor.getColumnIndexOrThrow("dtReceived"));
				if(returnedResult != null) {
					Log.d("DataStore", "getDDPropertyWSRequestDate:  lastRequestDate: " + returnedResult);
					lastRequestDate = returnedResult;
				}
			}
		//close out the cursor
		if(cursor != null)
			cursor.close();
		return lastRequestDate;
	}

	public boolean isUpgrading1To3() {
		// Answered by the helper built in Open, so calling this before Open throws
		// NullPointerException.
		return mDatabaseHelper.isUpgrading1To3();
	}

	public boolean isUpgrading() {
		// Also delegated to the helper, with the same need for Open to have run first.
		return mDatabaseHelper.isUpgrading();
	}

	private void createAllMissingTables(SQLiteDatabase db) {
		// Runs on every Open. Each table is looked up in sqlite_master and created only if absent,
		// so existing data stays, and a table already present in an older layout is not altered
		// here. temp=false selects a main name and !temp its twin.
		Boolean temp = false;
		// Each check is a separate COUNT query against sqlite_master, run before the create call
		// it guards.
		if (!isTableExists(DatabaseTable.ASSET.getName()))
			DataStoreHelper.createAssetTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.ASSET.getTempName()))
			DataStoreHelper.createAssetTable(this.mDatabase, !temp);
		// Some tables, such as this one and the media, new inspection, time log, WS request and
		// cache tables, are created only under their main name.
		if (!isTableExists(DatabaseTable.EXCEPTION.getName()))
			DataStoreHelper.createExceptionTable(mDatabase, temp);
		if (!isTableExists(DatabaseTable.INSPECTION.getName()))
			DataStoreHelper.createInspectionTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.INSPECTION.getTempName()))
			DataStoreHelper.createInspectionTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.INSPECTION_DETAIL.getName()))
			DataStoreHelper.createInspectionDetailTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.INSPECTION_DETAIL.getTempName()))
			DataStoreHelper.createInspectionDetailTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.INSPECTION_TYPE.getName()))
			DataStoreHelper.createInspectionTypeTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.INSPECTION_TYPE.getTempName()))
			DataStoreHelper.createInspectionTypeTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.MEDIA.getName()))
			DataStoreHelper.createMediaTable(mDatabase, temp);
		if (!isTableExists(DatabaseTable.NEW_INSPECTION.getName()))
			DataStoreHelper.createNewInspectionTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION.getName()))
			DataStoreHelper.createObservationTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION.getTempName()))
			DataStoreHelper.createObservationTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.PRIMARY_STATUS.getName()))
			DataStoreHelper.createPrimaryStatusTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.PRIMARY_STATUS.getTempName()))
			DataStoreHelper.createPrimaryStatusTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.PROPERTY.getName()))
			DataStoreHelper.createPropertyTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.PROPERTY.getTempName()))
			DataStoreHelper.createPropertyTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.ROOM.getName()))
			DataStoreHelper.createRoomTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.ROOM.getTempName()))
			DataStoreHelper.createRoomTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName()))
			DataStoreHelper.createSchedulingUserDefinedFieldsTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getTempName()))
			DataStoreHelper.createSchedulingUserDefinedFieldsTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.SECONDARY_STATUS.getName()))
			DataStoreHelper.createSecondaryStatusTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.SECONDARY_STATUS.getTempName()))
			DataStoreHelper.createSecondaryStatusTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.SEVERITY.getName()))
			DataStoreHelper.createSeverityTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.SEVERITY.getTempName()))
			DataStoreHelper.createSeverityTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.STRUCTURE_TYPE.getName()))
			DataStoreHelper.createStructureTypeTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.STRUCTURE_TYPE.getTempName()))
			DataStoreHelper.createStructureTypeTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_DETAIL.getName()))
			DataStoreHelper.createTemplateDetailTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_DETAIL.getTempName()))
			DataStoreHelper.createTemplateDetailTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TENANT.getName()))
			DataStoreHelper.createTenantTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TENANT.getTempName()))
			DataStoreHelper.createTenantTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TENANT_PHA_INFO.getName()))
			DataStoreHelper.createTenantPHAInfoTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TENANT_PHA_INFO.getTempName()))
			DataStoreHelper.createTenantPHAInfoTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TIME_LOG.getName()))
			DataStoreHelper.createTimeLogTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.UNIT.getName()))
			DataStoreHelper.createUnitTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.UNIT.getTempName()))
			DataStoreHelper.createUnitTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.UNIT_PHA_INFO.getName()))
			DataStoreHelper.createUnitPHAInfoTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.UNIT_PHA_INFO.getTempName()))
			DataStoreHelper.createUnitPHAInfoTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.WS_REQUEST.getName()))
			DataStoreHelper.createWSRequestTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OWNER.getName()))
			DataStoreHelper.createOwnerTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OWNER.getTempName()))
			DataStoreHelper.createOwnerTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.DDPROPERTY.getName()))
			DataStoreHelper.createDDPropertyTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.DDPROPERTY.getTempName()))
			DataStoreHelper.createDDPropertyTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.DDUNIT.getName()))
			DataStoreHelper.createDDUnitTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.DDUNIT.getTempName()))
			DataStoreHelper.createDDUnitTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getName()))
			DataStoreHelper.createResultsUserDefinedFieldsTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getTempName()))
			DataStoreHelper.createResultsUserDefinedFieldsTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.SETTINGS.getName()))
			DataStoreHelper.createSettingsTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.SETTINGS.getTempName()))
			DataStoreHelper.createSettingsTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_HEADER.getName()))
			DataStoreHelper.createTemplateHeaderTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_HEADER.getTempName()))
			DataStoreHelper.createTemplateHeaderTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.LISTPROP2.getName()))
			DataStoreHelper.createListProp2Table(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.LISTPROP2.getTempName()))
			DataStoreHelper.createListProp2Table(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.BUILDING.getName()))
			DataStoreHelper.createBuildingTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.BUILDING.getTempName()))
			DataStoreHelper.createBuildingTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.TENANT_AGREEMENT.getName()))
			DataStoreHelper.createTenantAgreementTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TENANT_AGREEMENT.getTempName()))
			DataStoreHelper.createTenantAgreementTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RATING_HEADER.getName()))
			DataStoreHelper.createRatingHeaderTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_HEADER.getTempName()))
			DataStoreHelper.createRatingHeaderTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RATING_ITEM.getName()))
			DataStoreHelper.createRatingItemTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_ITEM.getTempName()))
			DataStoreHelper.createRatingItemTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RATING_XREF.getName()))
			DataStoreHelper.createRatingXRefTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_XREF.getTempName()))
			DataStoreHelper.createRatingXRefTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RESP_HEADER.getName()))
			DataStoreHelper.createRespHeaderTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_HEADER.getTempName()))
			DataStoreHelper.createRespHeaderTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RESP_ITEM.getName()))
			DataStoreHelper.createRespItemTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_ITEM.getTempName()))
			DataStoreHelper.createRespItemTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.RESP_XREF.getName()))
			DataStoreHelper.createRespXRefTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_XREF.getTempName()))
			DataStoreHelper.createRespXRefTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_HEADER.getName()))
			DataStoreHelper.createObservationHeaderTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_HEADER.getTempName()))
			DataStoreHelper.createObservationHeaderTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_ITEM.getName()))
			DataStoreHelper.createObservationItemTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_ITEM.getTempName()))
			DataStoreHelper.createObservationItemTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_XREF.getName()))
			DataStoreHelper.createObservationXRefTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_XREF.getTempName()))
			DataStoreHelper.createObservationXRefTable(this.mDatabase, !temp);
		// Cache tables get no temp twin, and this class only ever creates them, never dropping or
		// rebuilding them.
		if (!isTableExists(DatabaseTable.TEMPLATE_XREF_CACHE.getName()))
			DataStoreHelper.createTemplateXRefCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_HEADER_CACHE.getName()))
			DataStoreHelper.createTemplateHeaderCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.TEMPLATE_DETAIL_CACHE.getName()))
			DataStoreHelper.createTemplateDetailCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_HEADER_CACHE.getName()))
			DataStoreHelper.createRatingHeaderCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_ITEM_CACHE.getName()))
			DataStoreHelper.createRatingItemCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RATING_XREF_CACHE.getName()))
			DataStoreHelper.createRatingXRefCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_HEADER_CACHE.getName()))
			DataStoreHelper.createRespHeaderCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_ITEM_CACHE.getName()))
			DataStoreHelper.createRespItemCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.RESP_XREF_CACHE.getName()))
			DataStoreHelper.createRespXRefCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_HEADER_CACHE.getName()))
			DataStoreHelper.createObservationHeaderCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_ITEM_CACHE.getName()))
			DataStoreHelper.createObservationItemCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.OBSERVATION_XREF_CACHE.getName()))
			DataStoreHelper.createObservationXRefCacheTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.SAVED_PROPERTY_CODE_LIST.getName()))
			DataStoreHelper.createSavedPropertyCodeList(this.mDatabase, temp);
		// The unassigned-inspection table is checked under both names, matching
		// DropAndCreateUnassignedInspectionTable, which accepts either.
		if (!isTableExists(DatabaseTable.UNASSIGNED_INSPECTION.getName()))
			DataStoreHelper.createUnassignedInspectionTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.UNASSIGNED_INSPECTION.getTempName()))
			DataStoreHelper.createUnassignedInspectionTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.INSPECTION_X_CONTACT.getName()))
			DataStoreHelper.createInspectionXContactTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.INSPECTION_X_CONTACT.getTempName()))
			DataStoreHelper.createInspectionXContactTable(this.mDatabase, !temp);
		if (!isTableExists(DatabaseTable.DETAIL_X_CONTACT.getName()))
			DataStoreHelper.createDetailXContactTable(this.mDatabase, temp);
		if (!isTableExists(DatabaseTable.DETAIL_X_CONTACT.getTempName()))
			DataStoreHelper.createDetailXContactTable(this.mDatabase, !temp);
	}

	private boolean isTableExists(String tableName) {
		// Starts false, so a table counts as present only when the query reports a positive count.
		boolean returnValue = false;
		Cursor cursor = null;
		try
		{
			// Counts entries in sqlite_master of type 'table' whose name equals the bound
			// argument. Views and indexes with that name are not counted.
			cursor = this.mDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName} );
			// COUNT(*) always yields one row, so moveToFirst succeeds and the count alone decides
			// the result.
			if (cursor.moveToFirst())
				if(cursor.getInt(0) > 0)
					returnValue = true;
		}
		finally { if (cursor != null) cursor.close();}
		return returnValue;
	}
}
