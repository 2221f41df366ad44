/*
 * Holds one unit's PHA details (bedrooms, baths, structure type, year built and three
 * accessibility values) keyed by hMy. Rows come either from inserting a ContentValues into the
 * live or archive table or from loading by hMy from the live table. Setters track unsaved edits in
 * dataChanged. Update writes the editable fields back only when that flag is set, and clears it
 * once exactly one row is updated.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class UnitPHAInfo {
	private int hMy;
	private int NumBedrooms;
	private int Baths;
	private String StructureType;
	private String YearBuilt;
	private int Hearing;
	private int Mobility;
	private int Sight;
	private int isChanged;
	/**
	 * The order here sets getColNameForSQL output; it lists isChanged but not dataChanged, which
	 * exists only in memory.
	 */
	private static String[] unitPHAInfoElements = {"hMy", "NumBedrooms", "Baths", "StructureType", "YearBuilt", "Hearing", "Mobility", "Sight","isChanged"};
	/**
	 * Set by any setter that changes a value; cleared by Insert and by a successful Update.
	 */
	private boolean dataChanged;
	private String TABLENAME = DataStoreHelper.DatabaseTable.UNIT_PHA_INFO.getName(false);
	
	
	/**
	 * values must carry every integer column, since getAsInteger returns a boxed Integer that is
	 * unboxed here; fields are filled only when the insert returns a positive row id.
	 */
	private void Insert(ContentValues values) {
		Global.ds.BeginTransaction();
		try {
			long id = Global.ds.InsertOrThrow(TABLENAME, values);
			
			if (id > 0) {
				Global.ds.SetTransactionSuccessful();
				this.hMy = values.getAsInteger("hMy");
				this.NumBedrooms = values.getAsInteger("NumBedrooms");
				this.Baths = values.getAsInteger("Baths");
				this.StructureType = values.getAsString("StructureType");
				this.YearBuilt = values.getAsString("YearBuilt");
				this.Hearing = values.getAsInteger("Hearing");  
				this.Mobility = values.getAsInteger("Mobility"); 
				this.Sight = values.getAsInteger("Sight"); 
				this.isChanged =  values.getAsInteger("isChanged"); 
				this.dataChanged = false;	
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}
	
	public UnitPHAInfo(ContentValues values, boolean isArchive) throws Exception {
		TABLENAME = DataStoreHelper.DatabaseTable.UNIT_PHA_INFO.getName(isArchive);
		dataChanged = false;
		Insert(values);
	}
	
	
	/**
	 * Reads from the live table only. A missing row throws after closing the cursor; a null cursor
	 * leaves the fields at their defaults.
	 */
	public UnitPHAInfo(int hUnitMy) throws Exception  {
		Cursor cursor = Global.ds.Read(TABLENAME, null, "hMy = " + hUnitMy, false, null);
		if (cursor != null) {
			dataChanged = false;
			if (cursor.moveToFirst()) {
				this.hMy = cursor.getInt(cursor.getColumnIndexOrThrow("hMy"));
				this.NumBedrooms = cursor.getInt(cursor.getColumnIndexOrThrow("NumBedrooms"));
				this.Baths = cursor.getInt(cursor.getColumnIndexOrThrow("Baths"));
				this.StructureType = cursor.getString(cursor.getColumnIndexOrThrow("StructureType"));
				this.YearBuilt = cursor.getString(cursor.getColumnIndexOrThrow("YearBuilt"));
				this.Hearing = cursor.getInt(cursor.getColumnIndexOrThrow("Hearing"));  
				this.Mobility = cursor.getInt(cursor.getColumnIndexOrThrow("Mobility")); 
				this.Sight = cursor.getInt(cursor.getColumnIndexOrThrow("Sight")); 
				this.isChanged =  cursor.getInt(cursor.getColumnIndexOrThrow("isChanged")); 				
			}
			else {
				cursor.close();
				throw new Exception("Unable to load Unit PHA Info #" + hUnitMy);
			}
			 
			cursor.close();
		}
	}
	
	/**
	 * Returns true only when the write changed exactly one row; with no pending edit, results
	 * stays -1 and false is returned.
	 */
	public boolean Update() {
		long results = -1;
		if (dataChanged) {
			ContentValues values = new ContentValues(); 
			// Null strings are stored back as "" in both the field and the row.
			if (this.StructureType == null){
				this.StructureType = "";
			}
			if (this.YearBuilt == null) {
				this.YearBuilt = "";
			}
			values.put("NumBedrooms", this.NumBedrooms);
			values.put("Baths", this.Baths);
			values.put("StructureType", this.StructureType);
			values.put("YearBuilt", this.YearBuilt);
			// Always written as "1", whatever the isChanged field holds; Hearing, Mobility and
			// Sight are never written here.
			values.put("isChanged", "1");
			
			try
			{
				Global.ds.BeginTransaction();
				results = Global.ds.Update(TABLENAME, values, "hMy = " + this.hMy);
				if (results == 1) {
					Global.ds.SetTransactionSuccessful();
					// The flag is cleared only on success, so an update that changes zero rows or
					// more than one leaves the edits pending for another call.
					dataChanged = false;
				} 	
			} finally {
				Global.ds.EndTransaction();
			}
		}
		
		if (results == 1)  {
			return true;
		} else {
			return false;
		}
	}
	public static String[] getColNameArray() {
		return unitPHAInfoElements;
	}
	
                                          
	/**
	 * Joins the columns the same way as Unit.getColNameForSQL, e.g. "hMy, NumBedrooms, Baths,
	 * ...".
	 */
	public static String getColNameForSQL() {
		String out = "";
		for (int ctr = 0; ctr < unitPHAInfoElements.length; ctr++) {
			out = out + unitPHAInfoElements[ctr];
			if (ctr != unitPHAInfoElements.length - 1) {
				out = out + ", ";
			}		
		}
		return out;                                                                              
	}
	
	public int gethMy() {
		return this.hMy;
	}
	public int getNumBedrooms() {
		return this.NumBedrooms;
	}
	/**
	 * Assigning an equal value leaves dataChanged as it was, so a no-op set does not trigger a
	 * write.
	 */
	public void setNumBedrooms(int numBedrooms) {
		if (this.NumBedrooms != numBedrooms) {
			dataChanged = true;
		}
		this.NumBedrooms = numBedrooms;
	}

	public int getBaths() {
		return this.Baths;
	}
	public void setBaths(int baths) {
		if (this.Baths != baths) {
			dataChanged = true;
		}
		this.Baths = baths;
	}
	
	public String getStructureType() {
		return this.StructureType;
	}
	public void setStructureType(String structureType) {
		// The comparison handles null: null to null is no change, while null to "" or "" to null
		// counts as a change.
		if (this.StructureType == null ? structureType != null : !this.StructureType.equals(structureType)) {
			dataChanged = true;
		}
		this.StructureType = structureType;
	}
	
	public String getYearBuilt() {
		return this.YearBuilt;
	}
	public void setYearBuilt(String yearBuilt) {
		if (this.YearBuilt == null ? yearBuilt != null : !this.YearBuilt.equals(yearBuilt)) {
			dataChanged = true;
		}
		this.YearBuilt = yearBuilt;
	}
	
	public int getHearing() {
		return this.Hearing;
	}
	
	public int getMobility() {
		return this.Mobility;
	}
	
	public int getSight() {
		return this.Sight;
	}
	
	public int getIsChanged() {
		return this.isChanged;
	}
	
	/**
	 * Marks a pending edit, but Update writes "1" regardless of the value set here.
	 */
	public void setIsChanged(int isChanged) {
		if (this.isChanged != isChanged) {
			dataChanged = true;
		}
		this.isChanged = isChanged;
	}
	
	
}
