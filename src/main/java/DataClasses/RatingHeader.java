/*
 * Wraps one rating header row, loaded by hMy or inserted from ContentValues into the live or the
 * archive table. It reaches its rating items through the rating cross-reference table.
 * getRatingItems joins the items to the cross-reference on the header's hMy and builds a
 * RatingItem for each id, so every linked item row must load or the whole call throws.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class RatingHeader {
	
	private long _id;
	private static String[] elements = { "hMy", "sName", "sDescription", "iRatingType", 
									"bHistorical" };
	/**
	 * Set to the non-archive table first; the insert constructor overrides it before calling
	 * Insert.
	 */
	private String TABLENAME = DataStoreHelper.DatabaseTable.RATING_HEADER.getName(false);
	
	// Fields
	private long hMy;
	private String sName;
	private String sDescription;
	private long iRatingType;
	private long bHistorical;
	
	public RatingHeader(long hMy) throws Exception {
		
		// No matching row raises an exception naming the requested key.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
		
		if (loadCursor != null) {
			if(!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load rating header #" + hMy);
			}
			
			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.sName = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sName"));
			this.sDescription = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sDescription"));
			this.iRatingType = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("iRatingType"));
			this.bHistorical = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("bHistorical"));
		}
		
		loadCursor.close();
	}
	
	public RatingHeader(ContentValues cv, boolean isArchFlag) throws Exception {
		//do insert
		this.TABLENAME = DataStoreHelper.DatabaseTable.RATING_HEADER.getName(isArchFlag);
		Insert(cv);
	}
	
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			// A positive row id is the only success signal: it marks the transaction successful
			// and fills the fields, and otherwise they stay 0 or null.
			this._id = Global.ds.Insert(TABLENAME, values);
			if (this._id > 0) {
				Global.ds.SetTransactionSuccessful();
				
				this.hMy = values.getAsLong("hMy");
				this.sName = values.getAsString("sName");
				this.sDescription = values.getAsString("sDescription");
				this.iRatingType = values.getAsLong("iRatingType");
				this.bHistorical = values.getAsLong("bHistorical");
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
	 * Yields "hMy, sName, sDescription, iRatingType, bHistorical".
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
	public String getsName() {
		return this.sName;
	}
	public String getsDescription() {
		return this.sDescription;
	}
	public long getiRatingType() {
		return this.iRatingType;
	}
	public long getbHistorical() {
		return this.bHistorical;
	}
	
	public ArrayList<RatingItem> getRatingItems() throws Exception {
		ArrayList<RatingItem> items = new ArrayList<RatingItem>();
		
		// DISTINCT keeps each item once, even when several cross-reference rows link it to this
		// header.
		String sql = "SELECT DISTINCT hMy FROM " + DataStoreHelper.DatabaseTable.RATING_ITEM.getName() +
				" inner join " + DataStoreHelper.DatabaseTable.RATING_XREF.getName() + 
				" on hMy = hRatingItem " + 
				" WHERE hRatingHeader = " + this.hMy;
		
		// The count query wraps the same SQL as a subquery; when the count is 0 the id array is
		// never fetched and an empty list is returned.
		if(Global.ds.getLong("select count(*) from (" + sql + ")", null) > 0) {
			Long[] hMys = Global.ds.getLongArray(sql);
			
			for(Long hMy: hMys) {
				// Each id is loaded by its own query; if a RatingItem constructor throws, the
				// exception propagates and the partly built list is discarded.
				items.add(new RatingItem(hMy));
			}
		}
		
		return items;
	}
}
