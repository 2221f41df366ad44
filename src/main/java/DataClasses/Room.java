/*
 * Loads one row of the room table by Id, or inserts a new row from supplied column values, then
 * exposes its five columns through read-only getters. Both paths go through the shared Global.ds
 * data store. The static column list lets callers build SQL whose columns match the fields.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Room {
	private static String[] unitElements = { "Id", "hProperty", "hUnit",
			"Code", "hTenant" };
	private String TABLENAME = DataStoreHelper.DatabaseTable.ROOM
			.getName(false);

	private int Id;
	private int hProperty;
	private int hUnit;
	private String Code;
	private int hTenant;

	public Room(int id) throws Exception {
		// The id is concatenated into the where clause; if no row is found, the cursor is closed
		// and an exception is thrown.
		Cursor cur = Global.ds.Read(TABLENAME, null, "Id = " + id, false, null);
		if (cur != null) {
			if (!cur.moveToFirst()) {
				cur.close();
				throw new Exception("Unable to load Room #" + id);
			} else {
			Id = cur.getInt(cur.getColumnIndexOrThrow("Id"));
			hProperty = cur.getInt(cur.getColumnIndexOrThrow("hProperty"));
			hUnit = cur.getInt(cur.getColumnIndexOrThrow("hUnit"));
			Code = cur.getString(cur.getColumnIndexOrThrow("Code"));
			hTenant = cur.getInt(cur.getColumnIndexOrThrow("hTenant"));

			}
		}
		cur.close();

	}

	public Room(ContentValues vals, boolean isTemp) throws Exception {
		// TABLENAME must be reassigned before Insert, because Insert writes to whatever table it
		// names; isTemp picks the temporary table variant.
		TABLENAME = DataStoreHelper.DatabaseTable.ROOM.getName(isTemp);

		Insert(vals);
	}

	private void Insert(ContentValues vals) {
		Global.ds.BeginTransaction();
		try {
			// Fields are copied from vals only after a positive insert result, so each of the four
			// integer keys must be present in vals, or unboxing a null Integer throws.
			if (Global.ds.InsertOrThrow(TABLENAME, vals) > 0) {
				Global.ds.SetTransactionSuccessful();

				Id = vals.getAsInteger("Id");
				hProperty = vals.getAsInteger("hProperty");
				hUnit = vals.getAsInteger("hUnit");
				Code = vals.getAsString("Code");
				hTenant = vals.getAsInteger("hTenant");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return unitElements;
	}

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
	public int getId() {
		return Id;
	}

	public int gethProperty() {
		return hProperty;
	}

	public int gethUnit() {
		return hUnit;
	}

	public String getCode() {
		return Code;
	}

	public int gethTenant() {
		return hTenant;
	}
}
