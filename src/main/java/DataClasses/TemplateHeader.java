/*
 * Maps one template header row to a Java object. It can load a row by hMy, insert a row built from
 * individual arguments or from a ContentValues set, and list the headers that apply to the
 * property list. Inserts run inside a Global.ds transaction and fill the fields from the same
 * values only after the store reports a positive result; otherwise an exception is thrown. The
 * static column array keeps SQL column lists in step with the fields.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class TemplateHeader {
	private static String[] columnsNames = new String[] { "hMy", "hRootDetail",
		"sName", "sDescription", "hTemplateType", "iMaxLevel", "hPropList",
		"iRequireTenantSignature", "iRequireInspectorSignature",
		"iRequireWONotes" };
	private String TABLENAME = DataStoreHelper.DatabaseTable.TEMPLATE_HEADER
			.getName(false);

	private long hMy;
	private long hRootDetail;
	private String sName;
	private String sDescription;
	private long hTemplateType;
	private long iMaxLevel;
	private long hPropList;
	private int iRequireTenantSignature;
	private int iRequireInspectorSignature;
	private int iRequireWONotes;

	public TemplateHeader(long hMyTemplateHeader) throws Exception {
		Cursor cur = null;
		try {
			// The finally block closes the cursor both after a normal load and after the no-row
			// exception.
			cur = Global.ds.Read(TABLENAME, null, "hMy = " + hMyTemplateHeader,
					false, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					throw new Exception("Unable to load Template Header #"
							+ hMyTemplateHeader);
				}

				hMy = cur.getLong(cur.getColumnIndexOrThrow("hMy"));
				hRootDetail = cur.getLong(cur.getColumnIndexOrThrow("hRootDetail"));
				sName = cur.getString(cur.getColumnIndexOrThrow("sName"));
				sDescription = cur.getString(cur.getColumnIndexOrThrow("sDescription"));
				hTemplateType = cur.getLong(cur.getColumnIndexOrThrow("hTemplateType"));
				iMaxLevel = cur.getLong(cur.getColumnIndexOrThrow("iMaxLevel"));
				hPropList = cur.getLong(cur.getColumnIndexOrThrow("hPropList"));
				iRequireTenantSignature = cur.getInt(cur.getColumnIndexOrThrow("iRequireTenantSignature"));
				iRequireInspectorSignature = cur.getInt(cur.getColumnIndexOrThrow("iRequireInspectorSignature"));
				iRequireWONotes = cur.getInt(cur.getColumnIndexOrThrow("iRequireWONotes"));
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Packs the arguments under their column names and inserts into the non-temporary table, since
	 * TABLENAME keeps its field initializer here.
	 */
	public TemplateHeader(long hMyTemplateHeader, long hRootDetail,
			String sName, String sDescription, long hTemplateType,
			long iMaxLevel, long hPropList, int iRequireTenantSignature,
			int iRequireInspectorSignature, int iRequireWONotes) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("hMy", hMyTemplateHeader);
		cv.put("hRootDetail", hRootDetail);
		cv.put("sName", sName);
		cv.put("sDescription", sDescription);
		cv.put("hTemplateType", hTemplateType);
		cv.put("iMaxLevel", iMaxLevel);
		cv.put("hPropList", hPropList);
		cv.put("iRequireTenantSignature", iRequireTenantSignature);
		cv.put("iRequireInspectorSignature", iRequireInspectorSignature);
		cv.put("iRequireWONotes", iRequireWONotes);

		Insert(cv);
	}

	public TemplateHeader(ContentValues vals, boolean isTemp) throws Exception {
		// TABLENAME is set before Insert so the row goes to the temporary or permanent table
		// chosen by isTemp.
		TABLENAME = DataStoreHelper.DatabaseTable.TEMPLATE_HEADER
				.getName(isTemp);
		Insert(vals);
	}

	private void Insert(ContentValues cv) throws Exception {
		Global.ds.BeginTransaction();
		try {
			// A result of zero or less is treated as an error. Each long and integer key in cv
			// must be present, because getAsLong and getAsInteger return null for missing keys and
			// unboxing null throws NullPointerException.
			if (Global.ds.Insert(TABLENAME, cv) > 0) {
				Global.ds.SetTransactionSuccessful();

				hMy = cv.getAsLong("hMy");
				hRootDetail = cv.getAsLong("hRootDetail");
				sName = cv.getAsString("sName");
				sDescription = cv.getAsString("sDescription");
				hTemplateType = cv.getAsLong("hTemplateType");
				iMaxLevel = cv.getAsLong("iMaxLevel");
				hPropList = cv.getAsLong("hPropList");
				iRequireTenantSignature = cv.getAsInteger("iRequireTenantSignature");
				iRequireInspectorSignature = cv.getAsInteger("iRequireInspectorSignature");
				iRequireWONotes = cv.getAsInteger("iRequireWONotes");
			} else {
				throw new Exception("Error creating Template Header.");
			}
		} finally {
			Global.ds.EndTransaction();
		}
	}

	public static String[] getColNameArray() {
		return columnsNames;
	}

	/**
	 * Joins the column names with a comma and a space, giving "hMy, hRootDetail, ...,
	 * iRequireWONotes" with no trailing separator.
	 */
	public static String getColNameForSQL() {
		String colStr = "";
		for (int i = 0; i < columnsNames.length; i++) {
			colStr += columnsNames[i];
			if (i != columnsNames.length - 1)
				colStr += ", ";
		}
		return colStr;
	}
	
	//Getters
	public long gethMy() {
		return hMy;
	}

	public long gethRootDetail() {
		return hRootDetail;
	}

	public String getsName() {
		return sName;
	}

	public String getsDescription() {
		return sDescription;
	}

	public long gethTemplateType() {
		return hTemplateType;
	}

	public long getiMaxLevel() {
		return iMaxLevel;
	}

	public int getiRequireTenantSignature() {
		return iRequireTenantSignature;
	}

	public int getiRequireInspectorSignature() {
		return iRequireInspectorSignature;
	}

	public int getiRequireWONotes() {
		return iRequireWONotes;
	}

	public long gethPropList() {
		return hPropList;
	}

	// Templates whose property list matches listprop2, or that have no property list
	public static ArrayList<TemplateHeader> getTemplateHeaders() {
		String sql = "from " + DataStoreHelper.DatabaseTable.TEMPLATE_HEADER.getName() + " th ";
		
		// DISTINCT removes repeats when several listprop2 rows match one header, IFNULL makes a
		// null hPropList count the same as zero, and ORDER BY 1 sorts the ids ascending.
		Long[] hMyTemplateHeader = Global.ds
				.getLongArray("SELECT DISTINCT th.hMy "+
					sql+
					"inner join listprop2 lp2 on (lp2.hPropList = th.hPropList OR IFNULL(th.hPropList, 0) = 0)"
				+ "ORDER BY 1 ");
		ArrayList<TemplateHeader> templateHeaders = new ArrayList<TemplateHeader>();

		// Each id is reloaded through the by-id constructor; a header that fails to load is
		// silently left out, so the list can be shorter than the id array.
		for (Long hMyTi : hMyTemplateHeader) {
			try {
				templateHeaders.add(new TemplateHeader(hMyTi.longValue()));
			} catch (Exception e) {

			}
		}

		return templateHeaders;
	}
}
