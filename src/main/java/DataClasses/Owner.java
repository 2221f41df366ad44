/*
 * Loads one owner row, keyed by hMyPerson rather than hMy, into fields exposed only through
 * getters; there is no insert path. The static column list feeds callers building SQL.
 */
package DataClasses;

import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Owner {
	
	private long _id;
	/**
	 * Column names for SQL, with _id excluded; getColNameArray hands out this same array, so a
	 * change made by any caller affects every later use.
	 */
	private static String[] ownerElements = { "hMyPerson", "hUnit", "Name", "PhoneNumber1", "PhoneNumber2", "Email" };
	private String PhoneNumber1;
	private long hMyPerson;
	private long hUnit;

	private String TABLENAME = DataStoreHelper.DatabaseTable.OWNER.getName(false);
	
	private String Name;
	private String PhoneNumber2;
	private String Email;
	
	public Owner(long myID) throws Exception {
		// A query with no matching row throws before any field is set.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMyPerson = " + myID, false, null);

		if (loadCursor != null) {
			if (!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load Owner for Unit #" + this.hUnit);
			}

			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			// hMyPerson and hUnit are read with getInt and widened into the long fields.
			this.hMyPerson = loadCursor.getInt(loadCursor.getColumnIndexOrThrow("hMyPerson"));
			this.hUnit = loadCursor.getInt(loadCursor.getColumnIndexOrThrow("hUnit")); 
			this.Name = loadCursor.getString(loadCursor.getColumnIndexOrThrow("Name")); 
			this.PhoneNumber1 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("PhoneNumber1"));
			this.PhoneNumber2 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("PhoneNumber2")); 
			this.Email = loadCursor.getString(loadCursor.getColumnIndexOrThrow("Email"));  

			loadCursor.close();
		}
	}

	///////////////////////////////
	// Getters
	//////////////////////////////'

	public static String[] getColNameArray() {
		return ownerElements;
	}

	/**
	 * Builds the comma-separated list "hMyPerson, hUnit, Name, PhoneNumber1, PhoneNumber2, Email",
	 * with no separator after the last name.
	 */
	public static String getColNameForSQL() {
		StringBuilder returnValue = new StringBuilder();

		for (int i = 0; i < ownerElements.length; i++) {
			returnValue.append(ownerElements[i]);

			if (i != Owner.ownerElements.length - 1) {
				returnValue.append(", ");
			}
		}

		return returnValue.toString();
	}

	public long getID() {
		return this._id;
	}

	public long gethMyPerson(){
		return this.hMyPerson;
	}
	
	public long gethUnit() {
		return this.hUnit;
	}

	public String getName() {
		return this.Name;
	}

	public String getPhoneNumber1() {
		return this.PhoneNumber1;
	}

	public String getPhoneNumber2() {
		return this.PhoneNumber2;
	}

	public String getEmail() {
		return this.Email;
	}
}
