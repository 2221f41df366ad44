/*
 * Maps one asset row to an object, either by loading an existing row by Id or by inserting a row
 * from ContentValues and copying its values into the fields. Loading uses the table name from
 * getName(false), while inserting uses the name for the archived flag passed in. The static column
 * list gives callers the same seven names as an array or as a comma-separated SQL fragment.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Asset {
	
	private static String[] unitElements = {"Id","hProperty","hUnit","Code","Make","Model","Serial"};
	
	private String TABLENAME = DataStoreHelper.DatabaseTable.ASSET.getName(false);
	
	private int Id;
	private int hProperty;
	private int hUnit;
	private String Code;
    private String Make;
    private String Model;
    private String Serial;

	/**
	 * Only the first row matching hAsset is read. When none matches, the cursor is closed and an
	 * Exception naming the Id is thrown.
	 */
	public Asset(int hAsset) throws Exception {
		Cursor c = Global.ds.Read
		(
			TABLENAME,
			null,
			"Id = " + hAsset,
			false,
			null
		);
		if (c != null) {
            //only retrieve one Asset
			if (c.moveToFirst()) {
				Id = c.getInt(c.getColumnIndexOrThrow("Id"));
				hProperty = c.getInt(c.getColumnIndexOrThrow("hProperty"));
				hUnit = c.getInt(c.getColumnIndexOrThrow("hUnit"));
                Code = c.getString(c.getColumnIndexOrThrow("Code"));
                Make = c.getString(c.getColumnIndexOrThrow("Make"));
                Model = c.getString(c.getColumnIndexOrThrow("Model"));
                Serial = c.getString(c.getColumnIndexOrThrow("Serial"));
            } else {
				c.close();
				throw new Exception("Unable to load Asset #" + hAsset);
			}
		}
		c.close();
	}
    //Constructor from ContentValues
	public Asset(ContentValues cv, boolean is_Archived) throws Exception {
		// This must run before Insert, or the row would go to the non-archived table chosen by the
		// field initializer.
		TABLENAME = DataStoreHelper.DatabaseTable.ASSET.getName(is_Archived);	
		Insert(cv);
	}
    //Insert
    private void Insert(ContentValues cv){
		Global.ds.BeginTransaction();
		try {
			// The fields are filled only when the returned row id is positive, and Id is taken
			// from cv rather than from that row id. cv must hold Id, hProperty and hUnit, since a
			// missing one fails when unboxed into an int field.
			long newid = Global.ds.InsertOrThrow(TABLENAME, cv);
			if (newid > 0) {	
				Global.ds.SetTransactionSuccessful();
				Id = cv.getAsInteger("Id");
				hProperty = cv.getAsInteger("hProperty");
				hUnit = cv.getAsInteger("hUnit");
                Code = cv.getAsString("Code");
                Make = cv.getAsString("Make");
                Model = cv.getAsString("Model");
                Serial = cv.getAsString("Serial");
			}
		} finally {
			Global.ds.EndTransaction();
		}
    }

	/**
	 * Joins the names with commas and no trailing comma, giving "Id, hProperty, hUnit, Code, Make,
	 * Model, Serial".
	 */
	public static String getColNameForSQL(){
		String s = "";
		for (int i=0; i<unitElements.length; i++){
			s += unitElements[i];
			if (i != unitElements.length-1) s += ", ";
		}
		return s;
	}
	
	public int getId(){
		return Id;
	}
	
	public int gethProperty(){
		return hProperty;
	}

	public int gethUnit(){
		return hUnit;
	}

	public String getCode(){
		return Code;
	}

	public String getModel() { return Model; }

	public String getMake() { return Make; }

	public String getSerial() { return Serial; }

	public static String[] getColNameArray() { return unitElements; }
	
}
