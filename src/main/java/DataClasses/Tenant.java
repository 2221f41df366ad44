/*
 * Represents one tenant row. The by-id constructor reads it through Global.ds, and the
 * ContentValues constructor inserts it into the permanent or temporary tenant table. Getters
 * expose the eleven columns plus two display strings built from name, status, room and bed codes.
 * The static column array gives the matching column order for SQL.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class Tenant {
	private static String[] tenantElements = { "hMyPerson", "hProperty",
			"hUnit", "hRoom", "TenantCode", "Name", "Status", "PhoneNumber1",
			"PhoneNumber2", "sRoomCode", "sBedCode" };
	private String TABLENAME = DataStoreHelper.DatabaseTable.TENANT
			.getName(false);

	private int hMyPerson;
	private int hProperty;
	private int hUnit;
	private int hRoom;
	private String TenantCode;
	private String Name;
	private String Status;
	private String PhoneNumber1;
	private String PhoneNumber2;
	private String sRoomCode;
	private String sBedCode;

	public Tenant(long hMyPerson) throws Exception {
		// The long id is placed straight into the where clause, while the loaded hMyPerson is read
		// back with getInt into an int field.
		Cursor cur = Global.ds.Read(TABLENAME, null, "hMyPerson = " + hMyPerson,
				false, null);
		if (cur != null) {
			if (!cur.moveToFirst()) {
				cur.close();
				throw new Exception("Unable to load Tenant #" + hMyPerson);
			} else {
				this.hMyPerson = cur.getInt(cur.getColumnIndexOrThrow("hMyPerson"));
				this.hProperty = cur.getInt(cur.getColumnIndexOrThrow("hProperty"));
				this.hUnit = cur.getInt(cur.getColumnIndexOrThrow("hUnit"));
				this.hRoom = cur.getInt(cur.getColumnIndexOrThrow("hRoom"));
				this.TenantCode = cur.getString(cur.getColumnIndexOrThrow("TenantCode"));
				this.Name = cur.getString(cur.getColumnIndexOrThrow("Name"));
				this.Status = cur.getString(cur.getColumnIndexOrThrow("Status"));
				this.PhoneNumber1 = cur.getString(cur.getColumnIndexOrThrow("PhoneNumber1"));
				this.PhoneNumber2 = cur.getString(cur.getColumnIndexOrThrow("PhoneNumber2"));
				this.sRoomCode = cur.getString(cur.getColumnIndexOrThrow("sRoomCode"));
				this.sBedCode = cur.getString(cur.getColumnIndexOrThrow("sBedCode"));
				cur.close();
			}
		}

	}

	public Tenant(ContentValues vals, boolean isTemp) throws Exception {
		// The table must be chosen before Insert, which writes to TABLENAME.
		TABLENAME = DataStoreHelper.DatabaseTable.TENANT.getName(isTemp);

		Insert(vals);
	}

	private void Insert(ContentValues vals) {
		Global.ds.BeginTransaction();
		try {
			// Fields are set only when the insert returns a positive value; the four integer keys
			// must be in vals, or unboxing a null Integer throws.
			if (Global.ds.InsertOrThrow(TABLENAME, vals) > 0) {
				Global.ds.SetTransactionSuccessful();

				hMyPerson = vals.getAsInteger("hMyPerson");
				hProperty = vals.getAsInteger("hProperty");
				hUnit = vals.getAsInteger("hUnit");
				hRoom = vals.getAsInteger("hRoom");
				TenantCode = vals.getAsString("TenantCode");
				Name = vals.getAsString("Name");
				Status = vals.getAsString("Status");
				PhoneNumber1 = vals.getAsString("PhoneNumber1");
				PhoneNumber2 = vals.getAsString("PhoneNumber2");
				sRoomCode = vals.getAsString("sRoomCode");
				sBedCode = vals.getAsString("sBedCode");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return tenantElements;
	}

	/**
	 * Produces "hMyPerson, hProperty, ..., sBedCode", with separators only between names.
	 */
	public static String getColNameForSQL() {
		String colStr = "";
		for (int i = 0; i < tenantElements.length; i++) {
			colStr += tenantElements[i];
			if (i != tenantElements.length - 1)
				colStr += ", ";
		}
		return colStr;
	}
	
	// Getters
	public int gethMyPerson() {
		return hMyPerson;
	}

	public int gethProperty() {
		return hProperty;
	}

	public int gethUnit() {
		return hUnit;
	}

	public int gethRoom() {
		return hRoom;
	}

	public String getTenantCode() {
		return TenantCode;
	}

	public String getTenantName() {
		return Name;
	}

	public String getTenantStatus() {
		return Status;
	}

	/**
	 * Name N and Status S give "N (S)"; a null Name or Status appears as the text null.
	 */
	public String getTenantNameStatus() {
		return Name + " (" + Status + ")";
	}

	public String getTenantNameStatusRoomBed() {
		// Each code defaults to a single space and otherwise gets one leading space, so Name N,
		// Status S, room R and no bed give "N (S) R " with a trailing space.
		String roomCode = " ";
		String bedCode = " ";
		if (sRoomCode != null) {
			roomCode = " " + sRoomCode;
		}
		if (sBedCode != null) {
			bedCode = " " + sBedCode;
		}
		return getTenantNameStatus() + roomCode + bedCode;
	}

	public String getPhoneNumber1() {
		return PhoneNumber1;
	}

	public String getPhoneNumber2() {
		return PhoneNumber2;
	}

	public String getRoomCode() {
		return sRoomCode;
	}

	public String getBedCode() {
		return sBedCode;
	}
}
