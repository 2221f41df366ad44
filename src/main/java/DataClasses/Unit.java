/*
 * Holds one unit row: its ids, rental type and address fields. One constructor inserts a
 * ContentValues row into the live or archive unit table inside a transaction and copies the values
 * into fields. The other loads an existing row by hMy from the live table. Static helpers expose
 * the column list for building queries, and two formatters join the address parts into display
 * text.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Unit {
	private long _id;
	private long hMy;
	private long hProperty;
	private long hBuilding;
	private long hTenant;
	private String Code;
	private String RentalType;
	private String Address1;
	private String Address2;
	private String City;
	private String State;
	private String ZipCode;
	private long bExclude;
	/**
	 * The column order here sets the order of getColNameForSQL; the "Exclude" column feeds
	 * bExclude.
	 */
	private static String[] unitElements = {"hMy", "hProperty", "hBuilding", "Code", "RentalType", "Address1", "Address2", "City", "State", "ZipCode","hTenant", "Exclude"};
	/**
	 * Defaults to the live table; only the ContentValues constructor switches it to the archive
	 * table.
	 */
	private String TABLENAME = DataStoreHelper.DatabaseTable.UNIT.getName(false);
	
	public Unit(ContentValues values, boolean isArchive) throws Exception {
		TABLENAME = DataStoreHelper.DatabaseTable.UNIT.getName(isArchive);
		Insert(values);
	}
	
	/**
	 * Always reads from the live table. A missing row throws after closing the cursor; a null
	 * cursor leaves every field at its default without an exception.
	 */
	public Unit(int hUnit) throws Exception  {
		Cursor cursor = Global.ds.Read(TABLENAME, null, "hMy = " + hUnit, false, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				this._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				this.hMy = cursor.getLong(cursor.getColumnIndexOrThrow("hMy"));
				this.hProperty = cursor.getLong(cursor.getColumnIndexOrThrow("hProperty"));
				this.hBuilding = cursor.getLong(cursor.getColumnIndexOrThrow("hBuilding"));
				this.hTenant = cursor.getLong(cursor.getColumnIndexOrThrow("hTenant"));
				this.Code = cursor.getString(cursor.getColumnIndexOrThrow("Code"));
				this.RentalType = cursor.getString(cursor.getColumnIndexOrThrow("RentalType"));
				this.Address1 = cursor.getString(cursor.getColumnIndexOrThrow("Address1"));
				this.Address2 = cursor.getString(cursor.getColumnIndexOrThrow("Address2"));
				this.City = cursor.getString(cursor.getColumnIndexOrThrow("City"));
				this.State = cursor.getString(cursor.getColumnIndexOrThrow("State"));
				this.ZipCode = cursor.getString(cursor.getColumnIndexOrThrow("ZipCode")); 				
				this.bExclude = cursor.getLong(cursor.getColumnIndexOrThrow("Exclude")); 								
			}
			else {
				cursor.close();
				throw new Exception("Unable to load Unit #" + hUnit);
			}
			 
			cursor.close();
		}
	}
	
	/**
	 * Fields are filled only when the insert returns a positive row id. values must carry hMy,
	 * hProperty, hBuilding, hTenant and Exclude, since getAsLong returns a boxed Long that is
	 * unboxed here.
	 */
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			this._id = Global.ds.InsertOrThrow(TABLENAME, values);
			
			if (_id > 0) {
				Global.ds.SetTransactionSuccessful();
				this.hMy = values.getAsLong("hMy");
				this.hProperty = values.getAsLong("hProperty");
				this.hBuilding = values.getAsLong("hBuilding");
				this.Code = values.getAsString("Code");
				this.RentalType = values.getAsString("RentalType");
				this.Address1 = values.getAsString("Address1");
				this.Address2 = values.getAsString("Address2");
				this.City = values.getAsString("City");
				this.State = values.getAsString("State");
				this.ZipCode = values.getAsString("ZipCode");
				this.hTenant = values.getAsLong("hTenant");  
				this.bExclude  = values.getAsLong("Exclude");  								
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}
	
	/**
	 * Returns the shared static array itself, so a caller that changes it also changes later
	 * getColNameForSQL output.
	 */
	public static String[] getColNameArray() {
		return unitElements;
	}
	/**
	 * Joins the columns with ", " and no trailing separator, e.g. "hMy, hProperty, hBuilding,
	 * Code, ...".
	 */
	public static String getColNameForSQL() {
		StringBuilder sb = new StringBuilder();
		for (int ctr = 0; ctr < unitElements.length; ctr++) {
			sb.append(unitElements[ctr]);
			if (ctr != unitElements.length - 1) {
				sb.append(", ");
			}		
		}
		
		return sb.toString();
	}
	/**
	 * The match ignores case; null or any other text gives false.
	 */
	public static boolean isCommercial(String rentalType) {
	    return null != rentalType && rentalType.equalsIgnoreCase("commercial"); 
	}
	
	public boolean isCommercial() {
	    return isCommercial(this.RentalType);
	}
	
	
	public long getID() {
		return this._id;
	}
	public long gethMy() {
		return this.hMy;
	}
	public long gethProperty() {
		return this.hProperty;
	}
	public long gethBuilding() {
		return this.hBuilding;
	}
	public String getCode() {
		return this.Code;
	}
	public String getRentalType() {
		return this.RentalType;
	}
	public String getAddress1() {
		return this.Address1;
	}
	public String getAddress2() {
		return this.Address2;
	}
	public String getCity() {
		return this.City;
	}
	public String getState() {
		return this.State;
	}
	public String getZipCode() {
		return this.ZipCode;
	}
	/**
	 * Every address field must be non-null, as each is compared with equals. Each part adds a
	 * separator only if a later part is present. For example, Address1 "1 Main", Address2 "", City
	 * "Springfield", State "IL" and ZipCode "62701" give "1 Main\nSpringfield, IL 62701".
	 */
	public String getFullAddress() {
		String out = "";
		if (!Address1.equals("")) {
			out = out + Address1;
			if (!Address2.equals("") || !City.equals("") || !State.equals("") || !ZipCode.equals("")) {
				out = out + "\n";
			}
		}
		if (!Address2.equals("")) {
			out = out + Address2;
			if (!City.equals("") || !State.equals("") || !ZipCode.equals("")) {
				out = out + "\n";
			}
		}
		if (!City.equals("")) {
			out = out + City;
			if (!State.equals("") || !ZipCode.equals("")) {
				out = out + ", ";
			}
		}
		if (!State.equals("")) {
			out = out + State;
			if (!ZipCode.equals("")) {
				out = out + " ";
			}
		}
		if (!ZipCode.equals("")) {
			out = out + ZipCode;
		}
		
		return out;
	}
	
	/**
	 * Uses the same joining rules as getFullAddress but leaves out Address2 and ZipCode, so the
	 * example there gives "1 Main\nSpringfield, IL".
	 */
	public String getPMLAddress() { 
		String out = "";
		if (!Address1.equals("")) {
			out = out + Address1;
			if (!City.equals("") || !State.equals("") || !ZipCode.equals("")) {
				out = out + "\n";
			}
		}
		if (!City.equals("")) {
			out = out + City;
			if (!State.equals("") || !ZipCode.equals("")) {
				out = out + ", ";
			}
		}
		if (!State.equals("")) {
			out = out + State;
		}
		return out;
	}
	public long gethTenant() { 
		return this.hTenant;
	}
}
