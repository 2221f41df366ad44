/*
 * Maps one unit row, linked to a property through hDDProperty, to an object, either by loading it
 * by hMy or by inserting it from ContentValues. It also formats its address as multi-line text.
 * Loading uses the table name from getName(false), while inserting uses the name for the archived
 * flag passed in. A static helper tests a type string for the commercial kind.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class DDUnit {
	
	private static String[] unitElements = {"hMy","hDDProperty","Code","Address1","Address2","City","State","ZipCode"};
	
	private String TABLENAME = DataStoreHelper.DatabaseTable.DDUNIT.getName(false);
	
	private long _id;
	private int hMy;
	private int hDDProperty;
	private String Code;
	private String Address1;
	private String Address2;
	private String City;
	private String State;
	private String ZipCode;
	
	/**
	 * Only the first row matching hMy is read. When none matches, the cursor is closed and an
	 * Exception naming hMy is thrown.
	 */
	public DDUnit(int hMy) throws Exception {
		Cursor c = Global.ds.Read
		(
			TABLENAME,
			null,
			"hMy = " + hMy,
			false,
			null
		);
		if (c != null) {
			if (c.moveToFirst()) {
				_id = c.getLong(c.getColumnIndexOrThrow("_id"));
				this.hMy = c.getInt(c.getColumnIndexOrThrow("hMy"));
				hDDProperty = c.getInt(c.getColumnIndexOrThrow("hDDProperty"));
				Code = c.getString(c.getColumnIndexOrThrow("Code"));
				Address1 = c.getString(c.getColumnIndexOrThrow("Address1"));
				Address2 = c.getString(c.getColumnIndexOrThrow("Address2"));
				City = c.getString(c.getColumnIndexOrThrow("City"));
				State = c.getString(c.getColumnIndexOrThrow("State"));
				ZipCode = c.getString(c.getColumnIndexOrThrow("ZipCode"));
			} else {
				c.close();
				throw new Exception("Unable to load DD Unit #" + hMy);
			}
		}
		c.close();
	}
	
	public DDUnit(ContentValues cv, boolean is_Archived) throws Exception {
		// Set before Insert so the row goes to the table for the requested archived flag.
		TABLENAME = DataStoreHelper.DatabaseTable.DDUNIT.getName(is_Archived);
		Insert(cv);
	}
	
	private void Insert(ContentValues cv){
		Global.ds.BeginTransaction();
		try {
			// Fields are copied only for a positive id, and EndTransaction runs in finally even
			// when the insert throws. cv must hold hMy and hDDProperty, since a missing one fails
			// when unboxed into an int field.
			_id = Global.ds.InsertOrThrow(TABLENAME, cv);
			if (_id > 0) {	
				Global.ds.SetTransactionSuccessful();
				hMy = cv.getAsInteger("hMy");
				hDDProperty = cv.getAsInteger("hDDProperty");
				Code = cv.getAsString("Code");
				Address1 = cv.getAsString("Address1");
				Address2 = cv.getAsString("Address2");
				City = cv.getAsString("City");
				State = cv.getAsString("State");
				ZipCode = cv.getAsString("ZipCode");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return unitElements;
	}

	/**
	 * Produces "hMy, hDDProperty, Code, Address1, Address2, City, State, ZipCode".
	 */
	public static String getColNameForSQL(){
		String s = "";
		for (int i=0; i<unitElements.length; i++){
			s += unitElements[i];
			if (i != unitElements.length-1) s += ", ";
		}
		return s;
	}
	
	public long getID(){
		return _id;
	}
	
	public int gethMy(){
		return hMy;
	}
	
	public int gethDDProperty(){
		return hDDProperty;
	}
	
	public String getCode(){
		return Code;
	}
	
	public String getAddress1(){
		return Address1;
	}
	
	public String getAddress2(){
		return Address2;
	}
	
	public String getCity(){
		return City;
	}
	
	public String getState(){
		return State;
	}
	
	public String getZipCode(){
		return ZipCode;
	}
	
	/**
	 * A part gets a separator only if a later part is non-empty. So Address1 "A", Address2 "",
	 * City "C", State "S" and ZipCode "Z" give "A\nC, S Z". Every field must be non-null.
	 */
	public String getFullAddress(){
		String s = "";
		
		if (!Address1.equals("")) {
			s += Address1;
			if (!Address2.equals("") || !City.equals("") || !State.equals("") || !ZipCode.equals("")) s += "\n";
		}
		if (!Address2.equals("")) {
			s += Address2;
			if (!City.equals("") || !State.equals("") || !ZipCode.equals("")) s += "\n";
		}
		if (!City.equals("")) {
			s += City;
			if (!State.equals("") || !ZipCode.equals("")) s += ", ";
		}
		if (!State.equals("")) {
			s += State;
			if (!ZipCode.equals("")) s += " ";
		}
		if (!ZipCode.equals("")) s += ZipCode;
		
		return s;
	}
	
	/**
	 * The match ignores case, so "COMMERCIAL" gives true, while null or any other text gives
	 * false.
	 */
	public static boolean isCommercial(String type){
		if (type != null && type.equalsIgnoreCase("commercial")) return true;
		else return false;
	}

}
