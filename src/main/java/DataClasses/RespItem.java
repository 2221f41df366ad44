/*
 * Loads one response item row by hMy into fields exposed only through getters; unlike the other
 * record types it has no insert constructor. getiOrder looks up the item's position under a
 * response header in the cross-reference table.
 */
package DataClasses;

import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class RespItem {
	
	private long _id;
	/**
	 * getColNameArray returns this array itself, not a copy.
	 */
	private static String[] elements = { "hMy", "sRespValue", "iBaseResp" };
	
	private String TABLENAME = DataStoreHelper.DatabaseTable.RESP_ITEM.getName(false);
	
	// Fields
	private long hMy;
	private String sRespValue;
	private long iBaseResp;
	
	public RespItem(long hMy) throws Exception {
		
		// A missing row throws before any field is set.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
		
		if (loadCursor != null) {
			if(!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load resp item #" + hMy);
			}
			
			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.sRespValue = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sRespValue"));
			this.iBaseResp = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("iBaseResp"));
			
			loadCursor.close();
		}
	}
	
	public static String[] getColNameArray() {
		return elements;
	}
	
	/**
	 * Returns "hMy, sRespValue, iBaseResp".
	 */
	public static String getColNameForSQL() {
		StringBuilder returnValue = new StringBuilder();
		
		for(int i = 0; i < elements.length; i++) {
			returnValue.append(elements[i]);
			
			if(i != RespItem.elements.length - 1) {
				returnValue.append(", ");
			}
		}
		
		return returnValue.toString();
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
	public String getsRespValue() {
		return this.sRespValue;
	}
	public long getiBaseResp() {
		return this.iBaseResp;
	}
	/**
	 * xHeader is matched against hRespHeader; if the lookup throws, the exception is dropped and
	 * -1 is returned.
	 */
	public long getiOrder(long xHeader) {
		String sql = "SELECT iOrder FROM " + DataStoreHelper.DatabaseTable.RESP_XREF.getName() + 
				" WHERE hRespHeader = " + xHeader + " AND hRespItem = " + hMy;
		
		long returnVal = -1;
		try {
			returnVal = Global.ds.getLong(sql, null);
		}
		catch(Exception e) { }
		
		return returnVal;
	}
	
}
