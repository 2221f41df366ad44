/*
 * Holds one rating item row, with its base rating and min and max range strings, loaded by hMy or
 * inserted from ContentValues into the live or the archive table. The range values are the only
 * fields with setters, and these change the object alone without writing anything back. getiOrder
 * reads the item's position under a given rating header from the cross-reference table.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class RatingItem {
	private long _id;
	/**
	 * This order sets the column order of getColNameForSQL; the load constructor reads columns by
	 * name, so the order of its reads does not matter.
	 */
	private static String[] elements = { "hMy", "sRatingValue", "iBaseRating", "sBaseRangeMin", "sBaseRangeMax" };
	private String TABLENAME = DataStoreHelper.DatabaseTable.RATING_ITEM.getName(false);
	
	// Fields
	private long hMy;
	private String sRatingValue;
	private long iBaseRating;
	private String sBaseRangeMin;
	private String sBaseRangeMax;
	
	public RatingItem(long hMy) throws Exception {
		
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
		
		if (loadCursor != null) {
			if(!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load rating item #" + hMy);
			}
			
			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.sRatingValue = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sRatingValue"));
			this.iBaseRating = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("iBaseRating"));
			this.sBaseRangeMax = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sBaseRangeMax"));
			this.sBaseRangeMin = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sBaseRangeMin"));
		}
		
		loadCursor.close();
	}
	
	public RatingItem(ContentValues cv, boolean isArchFlag) throws Exception {
		//do insert
		this.TABLENAME = DataStoreHelper.DatabaseTable.RATING_ITEM.getName(isArchFlag);
		Insert(cv);
	}
	
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			this._id = Global.ds.Insert(TABLENAME, values);
			// As in the other record types, the fields are filled only after a positive row id.
			if (this._id > 0) {
				Global.ds.SetTransactionSuccessful();
				
				this.hMy = values.getAsLong("hMy");
				this.sRatingValue = values.getAsString("sRatingValue");
				this.iBaseRating = values.getAsLong("iBaseRating");
				this.sBaseRangeMin = values.getAsString("sBaseRangeMin");
				this.sBaseRangeMax = values.getAsString("sBaseRangeMax");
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
	 * Returns "hMy, sRatingValue, iBaseRating, sBaseRangeMin, sBaseRangeMax".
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
	public String getsRatingValue() {
		return this.sRatingValue;
	}
	public long getiBaseRating() {
		return this.iBaseRating;
	}
	/**
	 * xHeader is matched against hRatingHeader and this item's hMy against hRatingItem; any
	 * exception from the lookup yields -1.
	 */
	public long getiOrder(long xHeader) {
		String sql = "SELECT iOrder FROM " + DataStoreHelper.DatabaseTable.RATING_XREF.getName() + 
				" WHERE hRatingHeader = " + xHeader + " AND hRatingItem = " + hMy;
		
		long returnVal = -1;
		try {
			returnVal = Global.ds.getLong(sql, null);
		}
		catch(Exception e) { }
		
		return returnVal;
	}
	public String getBaseRangeMin() {
		return this.sBaseRangeMin;
	}
	public String getBaseRangeMax() {
		return this.sBaseRangeMax;
	}
	/**
	 * Updates only this in-memory object; nothing here writes the value to the table.
	 */
	public void setBaseRangeMin(String value) {
		this.sBaseRangeMin = value;
	}
	public void setBaseRangeMax(String value) {
		this.sBaseRangeMax = value;
	}
	
}
