package evremex.Android.Inspections;

import Components.LongInput;
import DataClasses.Inspection;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Screen for editing a pending inspection: ReadInspection loads the saved row into the fields
 * below, and CheckValuesChanged compares the current widgets against a snapshot taken when the
 * screen was filled.
 */
public class NewInspectionFragment extends Fragment
					  implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener,
              TimePickerFragment.OnTimePickedListener {

	/*******************************************************************************************************/
	/** Fields **/
	/*******************************************************************************************************/

	private Date mRequestDate;

	private EditText txtProperty;
	private EditText txtBuilding;
	private EditText txtUnit;
	private EditText txtAsset;
	private EditText txtRoom;

	private EditText txtScheduleField0;
	private EditText txtScheduleField1;
	private EditText txtScheduleField2;
	private EditText txtScheduleField3;
	private EditText txtScheduleField4;
	private TextView txtScheduledDate;
	private TextView txtScheduledTime;
	private LongInput txtDuration;

	private Spinner ddTemplateList;
	private Spinner ddInspType;
	private Spinner ddUDF0;
	private Spinner ddUDF1;
	private Spinner ddUDF2;
	private Spinner ddUDF3;
	private Spinner ddUDF4;

	private String[] mTemplateArray;
	private String[] mInspectionTypes;
	private String[] mUDF0;
	private String[] mUDF1;
	private String[] mUDF2;
	private String[] mUDF3;
	private String[] mUDF4;
	private GregorianCalendar mCalendar;

  /*******************************************************************************************************/
  /** Fields **/
  /*******************************************************************************************************/

	private FragmentActivity mActivity = null;
	/**
	 * Row id in NewInspection that ReadInspection loads. It is concatenated straight into the SQL,
	 * so it must be set before the read runs.
	 */
	private long mInspectionID = 0;
	/**
	 * Picks which join ReadInspection uses. If it matches none of the handled types, no query runs
	 * and every field keeps its default.
	 */
	private Inspection.PointerType mPointerType;

  /**
   * Snapshot of the values as first shown. CheckValuesChanged dereferences it and each key without
   * a null check, so it must be filled before that method is called.
   */
  private ContentValues mInspectionOriginalState = null;

  /** Tenant info- to be displayed in the UI **/
	private String mTenantCode = "";
	private String mPropCode = "";
	private String mBuildingCode = "";
	private String mUnitCode = "";
	private String mAssetCode = "";
	private String mRoomCode = "";
	private String mTenantNameAndStatus = "";

	private String mNotes = "";
	private String mTxtUDF0 = "";
	private String mTxtUDF1 = "";
	private String mTxtUDF2 = "";
	private String mTxtUDF3 = "";
	private String mTxtUDF4 = "";

  /** Indexes- used to show the correct item in the UI **/
	private int mUDF0Index = 0;
	private int mUDF1Index = 0;
	private int mUDF2Index = 0;
	private int mUDF3Index = 0;
	private int mUDF4Index = 0;
	private int mTemplateIndex = 0;
	private int mTypeIndex = 0;
	private long mDuration = 0;

  /*******************************************************************************************************/
  /** Public methods **/
  /*******************************************************************************************************/

  public boolean CheckValuesChanged() {

    boolean ret = false;
    // Any single differing field makes the result true. Text is compared ignoring case, so a
    // change that only alters letter case does not count. The Integer values are unboxed for the
    // != tests, so a missing index key throws rather than reading as changed.
    if (mInspectionOriginalState.getAsString("property").equalsIgnoreCase(txtProperty.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("building").equalsIgnoreCase(txtBuilding.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("unit").equalsIgnoreCase(txtUnit.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("asset").equalsIgnoreCase(txtAsset.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("room").equalsIgnoreCase(txtRoom.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("tenantCode").equalsIgnoreCase(mTenantCode) == false ||
        mInspectionOriginalState.getAsString("notes").equalsIgnoreCase(mNotes) == false ||
        mInspectionOriginalState.getAsInteger("UDF0Index") != ddUDF0.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF1Index") != ddUDF1.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF2Index") != ddUDF2.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF3Index") != ddUDF3.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("UDF4Index") != ddUDF4.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsString("ScheduleField0").equalsIgnoreCase(txtScheduleField0.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField1").equalsIgnoreCase(txtScheduleField1.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField2").equalsIgnoreCase(txtScheduleField2.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField3").equalsIgnoreCase(txtScheduleField3.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("ScheduleField4").equalsIgnoreCase(txtScheduleField4.getText().toString()) == false ||
        mInspectionOriginalState.getAsInteger("templateIndex") != ddTemplateList.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsInteger("typeIndex") != ddInspType.getSelectedItemPosition() ||
        mInspectionOriginalState.getAsString("scheduleDateTime").equalsIgnoreCase(txtScheduledDate.getText().toString() + " " + txtScheduledTime.getText().toString()) == false ||
        mInspectionOriginalState.getAsString("estimatedDuration").equalsIgnoreCase(txtDuration.isValueSet()? String.valueOf(txtDuration.getValue()) : "") == false)
      ret = true;
    return ret;
  }

  /***
   * Read the data needed to display in the new inspection page
   */
  private void ReadInspection() {
    Cursor recordset = null;
    String sql = "";

    try {
      // Each branch selects the same column aliases so the shared reading code below works for
      // every pointer type. Levels that do not apply to a type come back as '' so the code fields
      // end up empty rather than null.
      if (mPointerType == Inspection.PointerType.PROPERTY) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                " FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "WHERE n._id = " + mInspectionID;

        // The INNER JOINs mean a missing template or property row returns no record, and the
        // fields keep their defaults.
        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.BUILDING) {
        sql = "SELECT p.Code PropCode, b.Code BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Building b ON b.hMy = n.hBuilding " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.UNIT) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, '' RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.DDPROPERTY) {
        // The DD types have no tenant join. Tenant is the literal '()', which the empty-tenant
        // check below treats as no tenant.
        sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, '' AssetCode, '' RoomCode, " +
                "'' TenantCode, " +
                "'()' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN DDProperty p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.DDUNIT) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, '' RoomCode, " +
                "'' TenantCode, " +
                "'()' Tenant, " +
                "d.Name TemplateName, " +
                "       n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4," +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN DDUnit u ON u.hMy = n.hUnit " +
                "INNER JOIN DDProperty p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;

        recordset = Global.ds.Read(sql);
      } else if (mPointerType == Inspection.PointerType.ASSET) {
        // Stays 0 if the lookup throws, which routes to the asset-without-unit query.
        long hUnitValue = 0;

        try {
          hUnitValue = Global.ds.getLong("SELECT hUnit FROM NewInspection WHERE _id=?", new String[]{String.valueOf(mInspectionID)});
        } catch (Exception bell) {
          // ignore
        }

        // A nonzero hUnit means the asset sits on a unit, so the unit code and tenant can be
        // joined. Otherwise only the property and asset are shown.
        if (hUnitValue != 0) {
          // asset on a unit
          sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, a.Code AssetCode, '' RoomCode, " +
                  "ifnull(t.TenantCode,'') TenantCode, " +
                  "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                  "d.Name TemplateName, " +
                  "       n.InspectionType InspType, " +
                  "n.RequestDate RequestDate, " +
                  "n.ScheduledDate ScheduledDate, " +
                  "n.ScheduledTime ScheduledTime, " +
                  "n.Duration Duration, " +
                  "n.Notes Notes, " +
                  "n.UserDefined0 UDF0, " +
                  "n.UserDefined1 UDF1, " +
                  "n.UserDefined2 UDF2, " +
                  "n.UserDefined3 UDF3, " +
                  "n.UserDefined4 UDF4," +
                  "n.sContactIds " +
                  "FROM NewInspection n " +
                  "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                  "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                  "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                  "INNER JOIN Asset a ON a.Id = n.hAsset " +
                  "INNER JOIN Property p ON p.hMy = n.hProperty " +
                  "WHERE n._id = " + mInspectionID;

          recordset = Global.ds.Read(sql);
        } else {
                sql = "SELECT p.Code PropCode, '' BuildingCode, '' UnitCode, a.Code AssetCode, '' RoomCode, " +
                        "'' TenantCode, " +
                        "'()' Tenant, " +
                        "d.Name TemplateName, " +
                        "       n.InspectionType InspType, " +
                        "n.RequestDate RequestDate, " +
                        "n.ScheduledDate ScheduledDate, " +
                        "n.ScheduledTime ScheduledTime, " +
                        "n.Duration Duration, " +
                        "n.Notes Notes, " +
                        "n.UserDefined0 UDF0, " +
                        "n.UserDefined1 UDF1, " +
                        "n.UserDefined2 UDF2, " +
                        "n.UserDefined3 UDF3, " +
                        "n.UserDefined4 UDF4, " +
                        "n.sContactIds " +
                        "FROM NewInspection n " +
                        "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                        "INNER JOIN Asset a ON a.Id = n.hAsset " +
                        "INNER JOIN Property p ON p.hMy = n.hProperty " +
                        "WHERE n._id = " + mInspectionID;

          recordset = Global.ds.Read(sql);
        }
      } else if (mPointerType == Inspection.PointerType.ROOM) {
        sql = "SELECT p.Code PropCode, '' BuildingCode, u.Code UnitCode, '' AssetCode, r.Code RoomCode, " +
                "ifnull(t.TenantCode,'') TenantCode, " +
                "ifnull(t.Name,'') || ' (' || ifnull(t.Status,'') || ')' Tenant, " +
                "d.Name TemplateName, " +
                "n.InspectionType InspType, " +
                "n.RequestDate RequestDate, " +
                "n.ScheduledDate ScheduledDate, " +
                "n.ScheduledTime ScheduledTime, " +
                "n.Duration Duration, " +
                "n.Notes Notes, " +
                "n.UserDefined0 UDF0, " +
                "n.UserDefined1 UDF1, " +
                "n.UserDefined2 UDF2, " +
                "n.UserDefined3 UDF3, " +
                "n.UserDefined4 UDF4, " +
                "n.sContactIds " +
                "FROM NewInspection n " +
                "INNER JOIN TemplateDetail d ON d.hMy = n.hTemplate " +
                "INNER JOIN Unit u ON u.hMy = n.hUnit " +
                "INNER JOIN Room r ON r.Id = n.hRoom " +
                "LEFT OUTER JOIN Tenant t ON t.hMyPerson = n.ContactId " +
                "INNER JOIN Property p ON p.hMy = n.hProperty " +
                "WHERE n._id = " + mInspectionID;
        recordset = Global.ds.Read(sql);
      }

      // Only the first row is read. An empty result leaves every field at its earlier value.
      if (recordset != null && recordset.moveToFirst()) {
        mPropCode = recordset.getString(recordset.getColumnIndexOrThrow("PropCode"));
        mBuildingCode = recordset.getString(recordset.getColumnIndexOrThrow("BuildingCode"));
        mUnitCode = recordset.getString(recordset.getColumnIndexOrThrow("UnitCode"));
        mAssetCode = recordset.getString(recordset.getColumnIndexOrThrow("AssetCode"));
        mRoomCode = recordset.getString(recordset.getColumnIndexOrThrow("RoomCode"));
        mTenantCode = recordset.getString(recordset.getColumnIndexOrThrow("TenantCode"));
        mNotes = recordset.getString(recordset.getColumnIndexOrThrow("Notes"));
        // A Tenant built from null name and status reads as " ()", which becomes "()" once spaces
        // are removed. That case is skipped so no empty brackets are shown. This assumes the
        // column is never null.
        if (!recordset.getString(recordset.getColumnIndexOrThrow("Tenant")).replace(" ", "").equals("()"))
          mTenantNameAndStatus = recordset.getString(recordset.getColumnIndexOrThrow("Tenant"));

        // A non-empty sContactIds replaces the single tenant read above. The column must not be
        // null here, or length() throws.
        if (recordset.getString(recordset.getColumnIndexOrThrow("sContactIds")).length() > 0) {
          //get possibly multiple tenants
          String mult = recordset.getString(recordset.getColumnIndexOrThrow("sContactIds"));

          //clear out what we had from before
          mTenantNameAndStatus = "";

          try {
            // "^" separates several contact ids. For example "12^34" becomes '12','34' for the IN
            // lists below, with quotes doubled inside each id.
            if (mult.contains("^")) {
              mTenantCode = "";
              StringBuilder idList = new StringBuilder();
              // The limit of -1 keeps empty pieces, so "12^" yields '12','' rather than dropping
              // the trailing part.
              for (String id : mult.split("\\^", -1)) {
                if (idList.length() > 0)
                  idList.append(',');
                idList.append('\'').append(id.replace("'", "''")).append('\'');
              }
              mult = idList.toString();

              // The two queries run separately and have no ORDER BY, so names and codes are not
              // guaranteed to line up item for item. The replace drops " ()" when Status is empty.
              String[] tenantNameStatusList = Global.ds.getStringArray("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE hMyPerson in (" + mult + ") ");
              String[] tenantCodeList = Global.ds.getStringArray("SELECT TenantCode FROM Tenant WHERE hMyPerson in (" + mult + ") ");

              for (String tenantCode : tenantCodeList) {
                mTenantCode += tenantCode + "^";
              }

              // drop the trailing separator
              if (mTenantCode.contains("^")) {
                // Removes only the last "^": codes A and B build "A^B^", which becomes "A^B".
                mTenantCode = mTenantCode.substring(0, mTenantCode.length() - 1);
              }

              for (String tenantNameStatus : tenantNameStatusList) {
                // Each name ends with the platform line separator, including the last one, for
                // display on several lines.
                mTenantNameAndStatus += tenantNameStatus + System.getProperty("line.separator");
              }
            } else {
              // A single id is passed as a bound parameter instead of being quoted into the SQL.
              mTenantNameAndStatus = Global.ds.getString("SELECT Name || replace(' (' || Status || ')', ' ()', '') FROM Tenant WHERE hMyPerson = ? ", new String[]{mult});
            }
          } catch (Exception ex) {
            // A failed tenant lookup is logged only. mTenantNameAndStatus stays cleared, and in
            // the "^" branch mTenantCode may be partly built.
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
          }

        }

        String s = recordset.getString(recordset.getColumnIndexOrThrow("TemplateName"));
        // These lookups need mTemplateArray, mInspectionTypes and mUDF0 through mUDF4 to be loaded
        // first, or they throw. If there is no match, the index keeps its earlier value (0 at
        // start), so the first item is selected.
        for (int i = 0; i < mTemplateArray.length; i++) {
          if (mTemplateArray[i].equals(s)) {
            mTemplateIndex = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("InspType"));
        for (int i = 0; i < mInspectionTypes.length; i++) {
          if (mInspectionTypes[i].equals(s)) {
            mTypeIndex = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF0"));
        for (int i = 0; i < mUDF0.length; i++) {
          if (mUDF0[i].equals(s)) {
            mUDF0Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF1"));
        for (int i = 0; i < mUDF1.length; i++) {
          if (mUDF1[i].equals(s)) {
            mUDF1Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF2"));
        for (int i = 0; i < mUDF2.length; i++) {
          if (mUDF2[i].equals(s)) {
            mUDF2Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF3"));
        for (int i = 0; i < mUDF3.length; i++) {
          if (mUDF3[i].equals(s)) {
            mUDF3Index = i;
            break;
          }
        }

        s = recordset.getString(recordset.getColumnIndexOrThrow("UDF4"));
        for (int i = 0; i < mUDF4.length; i++) {
          if (mUDF4[i].equals(s)) {
            mUDF4Index = i;
            break;
          }
        }

        // The raw UDF strings are kept too, separate from the spinner indexes, so a value not in
        // the list is still available.
        mTxtUDF0 = recordset.getString(recordset.getColumnIndexOrThrow("UDF0"));
        mTxtUDF1 = recordset.getString(recordset.getColumnIndexOrThrow("UDF1"));
        mTxtUDF2 = recordset.getString(recordset.getColumnIndexOrThrow("UDF2"));
        mTxtUDF3 = recordset.getString(recordset.getColumnIndexOrThrow("UDF3"));
        mTxtUDF4 = recordset.getString(recordset.getColumnIndexOrThrow("UDF4"));

        try {
          sql = recordset.getString(recordset.getColumnIndexOrThrow("RequestDate"));
          // RequestDate must be MM/dd/yyyy. If this parse fails, the scheduled time and duration
          // below are skipped as well.
          mRequestDate = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(sql);

          sql = recordset.getString(recordset.getColumnIndexOrThrow("ScheduledDate")) + " " + recordset.getString(recordset.getColumnIndexOrThrow("ScheduledTime"));
          // ScheduledTime must be 12-hour with AM/PM, for example "03/15/2020" + " " + "02:30 PM".
          // Locale.US keeps the AM/PM markers in English whatever the device locale. mCalendar
          // must already exist.
          SimpleDateFormat moddifiedFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
          Date date = moddifiedFormatter.parse(sql);
          mCalendar.setTime(date);

          mDuration = recordset.getLong(recordset.getColumnIndexOrThrow("Duration"));

        } catch (ParseException ex) {
          // A parse failure is shown to the user, but earlier fields stay loaded and the screen
          // carries on.
          String msg = "Cannot read the inspection: " + ex.getMessage();
          Common.Utils.logException(msg, ex);
          Common.ysiDialog.Alert(mActivity, msg, true);
        }
      }

    } finally {
      // The cursor is closed on every path, including when an exception leaves this method.
      if (recordset != null)
        recordset.close();
    }
  }
}
