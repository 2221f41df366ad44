/*
 * Maps one row of the observation item table to an object, either by loading it by its hMy key or
 * by inserting a new row from ContentValues. Both paths go through the shared Global.ds store, and
 * the insert constructor may target the archive table instead of the default one. The static
 * column list serves callers building SQL. getiOrder looks up the item's position under a given
 * observation header in the cross-reference table.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class ObservationItem {

	private long _id;
	/**
	 * Column names in the order both getColNameArray and getColNameForSQL expose them; _id is not
	 * part of the list.
	 */
	private static String[] elements = { "hMy", "sObservationValue", "hWorkOrderTemplate", 
									"hChargeCode", "dChargeAmount", "bVariableCharge", 
									"bRequirePhoto" };
	
	/**
	 * Defaults to the non-archive table; the insert constructor overwrites it after this
	 * initializer has run, so Insert sees the chosen table.
	 */
	private String TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION_ITEM.getName(false);
	
	// Fields
	private long hMy;
	private String sObservationValue;
	private long hWorkOrderTemplate;
	private long hChargeCode;
	private String dChargeAmount;
	private long bVariableCharge;
	private long bRequirePhoto;
	
	public ObservationItem(long hMy) throws Exception {
		// The key is concatenated into the where clause; when no row matches, moveToFirst fails
		// and the constructor throws before any field is set.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
		
		if (loadCursor != null) {
			if(!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load observation item #" + hMy);
			}
			
			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.sObservationValue = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sObservationValue"));
			this.hWorkOrderTemplate = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hWorkOrderTemplate"));
			this.hChargeCode = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hChargeCode"));
			this.dChargeAmount = loadCursor.getString(loadCursor.getColumnIndexOrThrow("dChargeAmount"));
			this.bVariableCharge = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("bVariableCharge"));
			this.bRequirePhoto = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("bRequirePhoto"));
		}
		
		loadCursor.close();
	}
	
	public ObservationItem(ContentValues cv, boolean isArchFlag) throws Exception {
		//do insert
		this.TABLENAME = DataStoreHelper.DatabaseTable.OBSERVATION_ITEM.getName(isArchFlag);
		Insert(cv);
	}
	
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			// Fields are copied from values only when the returned row id is positive, and only
			// then is the transaction marked successful; otherwise EndTransaction closes it
			// unmarked and every field keeps its default of 0 or null.
			this._id = Global.ds.Insert(TABLENAME, values);
			if (this._id > 0) {
				Global.ds.SetTransactionSuccessful();
				
				this.hMy = values.getAsLong("hMy");
				this.sObservationValue = values.getAsString("sObservationValue");
				this.hWorkOrderTemplate = values.getAsLong("hWorkOrderTemplate");
				this.hChargeCode = values.getAsLong("hChargeCode");
				this.dChargeAmount = values.getAsString("dChargeAmount");
				this.bVariableCharge = values.getAsLong("bVariableCharge");
				this.bRequirePhoto = values.getAsLong("bRequirePhoto");
			}
		}
		finally {
			Global.ds.EndTransaction();
		}
	}
	
	public static String[] getColNameArray() {
		return elements;
	}
	
	/**
	 * Joins the names with a comma and space and no trailing separator, e.g. "hMy,
	 * sObservationValue, hWorkOrderTemplate, hChargeCode, dChargeAmount, bVariableCharge,
	 * bRequirePhoto".
	 */
	public static String getColNameForSQL() {
		String returnValue = "";
		
		for(int i = 0; i < elements.length; i++) {
			returnValue += elements[i];
			
			if(i != elements.length - 1) {
				returnValue += ", ";
			}
		}
		
		return returnValue;
	}
	
	///////////////////////////////
	// Getters
	//////////////////////////////'
	
	public long getID() {
		return this._id;
	}
	public long gethMy() {
		return this.hMy;
	}
	public String getsObservationValue() {
		return this.sObservationValue;
	}
	public long gethWorkOrderTemplate() {
		return this.hWorkOrderTemplate;
	}
	public long gethChargeCode() {
		return this.hChargeCode;
	}
	public String getdChargeAmount() {
		return this.dChargeAmount;
	}
	public long getbVariableCharge() {
		return this.bVariableCharge;
	}
	public long getbRequirePhoto() {
		return this.bRequirePhoto;
	}

	/**
	 * Matches on hMy, not _id; any exception from the lookup is swallowed, leaving -1 as the
	 * result.
	 */
	public long getiOrder(long xHeader) {
		String sql = "SELECT iOrder FROM " + DataStoreHelper.DatabaseTable.OBSERVATION_XREF.getName() + 
				" WHERE hObservationHeader = " + xHeader + " AND hObservationItem = " + hMy;
		
		long returnVal = -1;
		try {
			returnVal = Global.ds.getLong(sql, null);
		}
		catch(Exception e) { }
		
		return returnVal;
	}
}
