/*
 * Wraps one response header row, loaded by hMy or inserted from ContentValues into the live or the
 * archive table, and gathers its response items through the response cross-reference table. The
 * item ids come from a distinct join on this header's hMy, and a count is checked before they are
 * fetched. Each id is then turned into a RespItem by its own load query.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class RespHeader {
	
	private long _id;
	private static String[] elements = { "hMy", "sName", "sDescription", "hDefaultResp", "bHistorical" };
	/**
	 * Default non-archive table name, replaced by the insert constructor before Insert runs.
	 */
	private String TABLENAME = DataStoreHelper.DatabaseTable.RESP_HEADER.getName(false);
	
	// Fields
	private long hMy;
	private String sName;
	private String sDescription;
	private long hDefaultResp;
	private long bHistorical;
	
	public RespHeader(long hMy) throws Exception {
		
		// Throws when the key matches no row.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);
		
		if (loadCursor != null) {
			if(!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load resp header #" + hMy);
			}
			
			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.sName = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sName"));
			this.sDescription = loadCursor.getString(loadCursor.getColumnIndexOrThrow("sDescription"));
			this.hDefaultResp = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hDefaultResp"));
			this.bHistorical = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("bHistorical"));
		}
		
		loadCursor.close();
	}
	
	public RespHeader(ContentValues cv, boolean isArchFlag) throws Exception {
		//do insert
		this.TABLENAME = DataStoreHelper.DatabaseTable.RESP_HEADER.getName(isArchFlag);
		Insert(cv);
	}
	
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			// A non-positive row id leaves the transaction unmarked and the fields at 0 or null;
			// the finally block ends the transaction in every case.
			this._id = Global.ds.Insert(TABLENAME, values);
			if (this._id > 0) {
				Global.ds.SetTransactionSuccessful();
				
				this.hMy = values.getAsLong("hMy");
				this.sName = values.getAsString("sName");
				this.sDescription = values.getAsString("sDescription");
				this.hDefaultResp = values.getAsLong("hDefaultResp");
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
	 * Gives "hMy, sName, sDescription, hDefaultResp, bHistorical".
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
	public long gethDefaultResp() {
		return this.hDefaultResp;
	}
	public long getbHistorical() {
		return this.bHistorical;
	}
	
	public ArrayList<RespItem> getRespItems() throws Exception {
		ArrayList<RespItem> items = new ArrayList<RespItem>();
		
		// The join on hRespItem, filtered on hRespHeader, returns only items linked to this
		// header, and DISTINCT drops repeats.
		String sql = "SELECT DISTINCT hMy FROM " + DataStoreHelper.DatabaseTable.RESP_ITEM.getName() +
				" inner join " + DataStoreHelper.DatabaseTable.RESP_XREF.getName() + 
				" on hMy = hRespItem " + 
				" WHERE hRespHeader = " + this.hMy;
		
		// With a zero count the list comes back empty; otherwise a failed RespItem load throws out
		// of this method.
		if(Global.ds.getLong("select count(*) from (" + sql + ")", null) > 0) {
			Long[] hMys = Global.ds.getLongArray(sql);
			
			for(Long hMy: hMys) {
				items.add(new RespItem(hMy));
			}
		}
		
		return items;
	}
}
