/*
 * Maps one property row, including its dtReceived text, to an object, either by loading it by hMy
 * or by inserting it from ContentValues. It also formats the address fields as text. Loading uses
 * the table name from getName(false), while inserting uses the name for the archived flag passed
 * in. After an insert, the returned row id becomes _id, and the other fields are copied from the
 * same ContentValues.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class DDProperty {
	
	private static String[] propElements = {"hMy","Code","Address1","Address2","City","State","ZipCode","dtReceived"};
	
	private String TABLENAME = DataStoreHelper.DatabaseTable.DDPROPERTY.getName(false);
	
	private long _id;
	private int hMy;
	private String Code;
	private String Address1;
	private String Address2;
	private String City;
	private String State;
	private String ZipCode;
	private String dtReceived;
	
	/**
	 * Only the first row matching hMy is read. When none matches, the cursor is closed and an
	 * Exception naming hMy is thrown.
	 */
	public DDProperty(int hMy) throws Exception {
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
				Code = c.getString(c.getColumnIndexOrThrow("Code"));
				Address1 = c.getString(c.getColumnIndexOrThrow("Address1"));
				Address2 = c.getString(c.getColumnIndexOrThrow("Address2"));
				City = c.getString(c.getColumnIndexOrThrow("City"));
				State = c.getString(c.getColumnIndexOrThrow("State"));
				ZipCode = c.getString(c.getColumnIndexOrThrow("ZipCode"));
				dtReceived = c.getString(c.getColumnIndexOrThrow("dtReceived"));
			} else {
				c.close();
				throw new Exception("Unable to load Property #" + hMy);
			}
		}
		c.close();
	}
	
	public DDProperty(ContentValues cv, boolean is_Archived) throws Exception {
		// Set before Insert so the row goes to the table for the requested archived flag.
		TABLENAME = DataStoreHelper.DatabaseTable.DDPROPERTY.getName(is_Archived);
		Insert(cv);
	}
	
	private void Insert(ContentValues cv){
		Global.ds.BeginTransaction();
		try {
			// _id is whatever Insert returns. The fields are copied and the transaction marked
			// successful only when it is positive, and EndTransaction runs in finally either way.
			_id = Global.ds.Insert(TABLENAME, cv);
			if (_id > 0) {	
				Global.ds.SetTransactionSuccessful();
				hMy = cv.getAsInteger("hMy");
				Code = cv.getAsString("Code");
				Address1 = cv.getAsString("Address1");
				Address2 = cv.getAsString("Address2");
				City = cv.getAsString("City");
				State = cv.getAsString("State");
				ZipCode = cv.getAsString("ZipCode");
				dtReceived = cv.getAsString("dtReceived");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return propElements;
	}

	/**
	 * Produces "hMy, Code, Address1, Address2, City, State, ZipCode, dtReceived".
	 */
	public static String getColNameForSQL(){
		String s = "";
		for (int i=0; i<propElements.length; i++){
			s += propElements[i];
			if (i != propElements.length-1) s += ", ";
		}
		return s;
	}
	
	public long getID(){
		return _id;
	}
	
	public int gethMy(){
		return hMy;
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
	 * Builds Address2, then City and State, skipping empty parts. ZipCode is never appended but
	 * still decides the separators, so "B", "C", "S", "Z" give "B\nC, S". Every field read here
	 * must be non-null.
	 */
	public String getPMLAddress() {
		String s = "";

		if (!Address2.equals("")) {
			s += Address2;
			if (!City.equals("") || !State.equals("") || !ZipCode.equals(""))
				s += "\n";
		}
		if (!City.equals("")) {
			s += City;
			if (!State.equals("") || !ZipCode.equals(""))
				s += ", ";
		}
		if (!State.equals(""))
			s += State;

		return s;
	}
	public String getdtReceived(){
		return dtReceived;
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

}
