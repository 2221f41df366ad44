/*
 * Represents one property record, loaded from the property table by its hMy key or inserted from
 * ContentValues into either the live or the archive table. Loading and inserting both fill the
 * same fields, which the getters expose unchanged. Two formatters join the address parts into
 * multi-line text. They skip empty parts, so no blank lines or stray separators appear between the
 * parts that are present.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Property {

	private long _id;
	private static String[] propElements = { "hMy", "Code", "Address1", "Address2", "City", "State", 
		"ZipCode", "isPHA", "iTypeCommercial", "dtReceived"  };

	/**
	 * Replaced in the insert constructor, after this initializer has run, when the archive flag
	 * selects a different table.
	 */
	private String TABLENAME = DataStoreHelper.DatabaseTable.PROPERTY.getName(false);
	
	// Fields
	private long hMy;
	private String Code;
	private String Address1;
	private String Address2;
	private String City;
	private String State;
	private String ZipCode;
	private int isPHA;
	private int iTypeCommercial;
	private String dtReceived;
	
	public Property(long hMy) throws Exception {
		
		// The load path sets the hMy field from the matching row, so gethMy returns the loaded id.
		Cursor loadCursor = Global.ds.Read(TABLENAME, null, "hMy = " + hMy, false, null);

		if (loadCursor != null) {
			// An empty result throws with the requested key, so this path never returns a Property
			// with unset fields.
			if (!loadCursor.moveToFirst()) {
				loadCursor.close();
				throw new Exception("Unable to load Property #" + hMy);
			}

			this._id = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("_id"));
			this.hMy = loadCursor.getLong(loadCursor.getColumnIndexOrThrow("hMy"));
			this.Code = loadCursor.getString(loadCursor.getColumnIndexOrThrow("Code")); 
			this.Address1 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("Address1")); 
			this.Address2 = loadCursor.getString(loadCursor.getColumnIndexOrThrow("Address2")); 
			this.City = loadCursor.getString(loadCursor.getColumnIndexOrThrow("City")); 
			this.State = loadCursor.getString(loadCursor.getColumnIndexOrThrow("State")); 
			this.ZipCode = loadCursor.getString(loadCursor.getColumnIndexOrThrow("ZipCode")); 
			this.isPHA = loadCursor.getInt(loadCursor.getColumnIndexOrThrow("isPHA")); 
			this.iTypeCommercial = loadCursor.getInt(loadCursor.getColumnIndexOrThrow("iTypeCommercial")); 
			this.dtReceived = loadCursor.getString(loadCursor.getColumnIndexOrThrow("dtReceived")); 

			loadCursor.close();
		}
	}
	
	public Property(ContentValues cv, boolean isArchFlag) throws Exception {
		//do insert
		this.TABLENAME = DataStoreHelper.DatabaseTable.PROPERTY.getName(isArchFlag);
		Insert(cv);
	}
	
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			// The transaction is marked successful, and the fields are copied, only for a positive
			// row id; the finally block ends the transaction either way, even if the insert
			// throws.
			this._id = Global.ds.Insert(TABLENAME, values);
			if (this._id > 0) {
				Global.ds.SetTransactionSuccessful();
				
				this.hMy = values.getAsLong("hMy");
				this.Code = values.getAsString("Code");
				this.Address1 = values.getAsString("Address1");
				this.Address2 = values.getAsString("Address2");
				this.City = values.getAsString("City");
				this.State = values.getAsString("State");
				this.ZipCode = values.getAsString("ZipCode");
				this.isPHA = values.getAsInteger("isPHA");
				this.iTypeCommercial = values.getAsInteger("iTypeCommercial");
				this.dtReceived = values.getAsString("dtReceived");
			}
		}
		finally {
			Global.ds.EndTransaction();
		}
	}
	
	
	public static String[] getColNameArray() {
		return propElements;
	}
	
	/**
	 * Produces "hMy, Code, Address1, Address2, City, State, ZipCode, isPHA, iTypeCommercial,
	 * dtReceived"; a separator is added after every name but the last.
	 */
	public static String getColNameForSQL() {
		StringBuilder returnValue = new StringBuilder();
		
		for(int i = 0; i < propElements.length; i++) {
			returnValue.append(propElements[i]);
			
			if(i != Property.propElements.length - 1) {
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
	public String getCode() {
		return this.Code;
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
	public int getIsPHA() {
		return this.isPHA;
	}
	public int getiTypeCommercial() {
		return this.iTypeCommercial;
	}
	public String getdtReceived() {
		return this.dtReceived;
	}
	
	/**
	 * Builds a short address from Address2, City and State only; ZipCode is tested when choosing
	 * separators but never appended, and Address1 is not used. Each field tested must be non-null,
	 * since each is read with equals. Example: Address2 "Suite 5", City "Springfield", State "IL"
	 * gives "Suite 5\nSpringfield, IL".
	 */
	public String getPMLAddress() {
		String address = "";
		
		if(!this.Address2.equals("")) {
			address += this.Address2;
			if(!this.City.equals("") || !this.State.equals("") || !this.ZipCode.equals("")) {
			 	address += "\n";
			}
		}
		if(!this.City.equals("")) {
			address += this.City;
			if(!this.State.equals("") || !this.ZipCode.equals("")) {
			 	address += ", ";
			}
		}
		if(!this.State.equals("")) {
			address += this.State;
		}
		return address;
	}
	/**
	 * Each non-empty part is followed by a separator only when a later part is non-empty: a
	 * newline after each street line, a comma after City and a space after State. Example: "12
	 * Main St", "", "Springfield", "IL", "62701" gives "12 Main St\nSpringfield, IL 62701".
	 */
	public String getFullAddress() {
		String address = "";
		
		if(!this.Address1.equals("")) {
			address += this.Address1;
			if(!this.Address2.equals("") || !this.City.equals("") || !this.State.equals("") || !this.ZipCode.equals("")) {
			 	address += "\n";
			}
		}
		if(!this.Address2.equals("")) {
			address += this.Address2;
			if(!this.City.equals("") || !this.State.equals("") || !this.ZipCode.equals("")) {
			 	address += "\n";
			}
		}
		if(!this.City.equals("")) {
			address += this.City;
			if(!this.State.equals("") || !this.ZipCode.equals("")) {
			 	address += ", ";
			}
		}
		if(!this.State.equals("")) {
			address += this.State;
			if(!this.ZipCode.equals(""))	address += " ";
		}
		if(!this.ZipCode.equals("")) {
			address += this.ZipCode;
		}
		return address;
	}
}
