/*
 * Holds one row of per-person integer columns keyed by hMyPerson. It is either loaded from the
 * permanent table by that key or inserted from ContentValues into the permanent or temporary table
 * inside a Global.ds transaction. A static column array supports building SQL.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class TenantPHAInfo {
	private static String[] unitElements = { "hMyPerson",
											 "ChildrenUnder6",
											 "VoucherBedrooms",
											 "Hearing",
											 "Mobility",
											 "Sight" };
	private String TABLENAME = DataStoreHelper.DatabaseTable.TENANT_PHA_INFO
			.getName(false);

	private int hMyPerson;
	private int ChildrenUnder6;
	private int VoucherBedrooms;
	private int Hearing;
	private int Mobility;
	private int Sight;

	public TenantPHAInfo(int hMyPerson) throws Exception {
		// A missing row closes the cursor and throws; a found row is read and the cursor is closed
		// after the if.
		Cursor cur = Global.ds.Read(TABLENAME, null, "hMyPerson = " + hMyPerson,	false, null);
		if (cur != null) {
			if (!cur.moveToFirst()) {
				cur.close();
				throw new Exception("Unable to load Tenant #" + hMyPerson);
			} else {
				this.hMyPerson = cur.getInt(cur.getColumnIndexOrThrow("hMyPerson"));
				this.ChildrenUnder6 = cur.getInt(cur.getColumnIndexOrThrow("ChildrenUnder6"));
				this.VoucherBedrooms = cur.getInt(cur.getColumnIndexOrThrow("VoucherBedrooms"));
				this.Hearing = cur.getInt(cur.getColumnIndexOrThrow("Hearing"));
				this.Mobility = cur.getInt(cur.getColumnIndexOrThrow("Mobility"));
				this.Sight = cur.getInt(cur.getColumnIndexOrThrow("Sight"));
			}
		}
		
		cur.close();

	}

	public TenantPHAInfo(ContentValues vals, boolean isTemp) throws Exception {
		// isTemp selects the table before Insert uses TABLENAME.
		TABLENAME = DataStoreHelper.DatabaseTable.TENANT_PHA_INFO.getName(isTemp);

		Insert(vals);
	}

	private void Insert(ContentValues vals) {
		Global.ds.BeginTransaction();
		try {
			// All six values are unboxed Integers, so each key must be present in vals once the
			// insert returns a positive result.
			if (Global.ds.InsertOrThrow(TABLENAME, vals) > 0) {
				Global.ds.SetTransactionSuccessful();

				hMyPerson = vals.getAsInteger("hMyPerson");
				ChildrenUnder6 = vals.getAsInteger("ChildrenUnder6");
				VoucherBedrooms = vals.getAsInteger("VoucherBedrooms");
				Hearing = vals.getAsInteger("Hearing");
				Mobility = vals.getAsInteger("Mobility");
				Sight = vals.getAsInteger("Sight");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return unitElements;
	}

	/**
	 * Returns the six names joined with ", ", starting with "hMyPerson, ChildrenUnder6".
	 */
	public static String getColNameForSQL() {
		String colStr = "";
		for (int i = 0; i < unitElements.length; i++) {
			colStr += unitElements[i];
			if (i != unitElements.length - 1)
				colStr += ", ";
		}
		return colStr;
	}
	
	//Getters
	public int gethMyPerson() {
		return hMyPerson;
	}
	public int getChildrenUnder6() {
		return ChildrenUnder6;
	}
	public int getVoucherBedrooms() {
		return VoucherBedrooms;
	}
	public int getHearing() {
		return Hearing;
	}
	public int getMobility() {
		return Mobility;
	}
	public int getSight() {
		return Sight;
	}
	
}
