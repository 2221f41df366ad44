package evremex.Android.Inspections;

import Components.LongInput;
import DataClasses.Inspection;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Screen for entering a new inspection; it receives the chosen property, dates and times back
 * through the lookup, date and time picker listener callbacks.
 */
public class NewInspectionFragment
  extends Fragment
  implements lookup_PropertyFragment.LookupListener, DatePickerFragment.OnDatePickedListener, TimePickerFragment.OnTimePickedListener
{
  /**
   * Chooses which entity the inspection points at, and therefore which of the property, building,
   * unit, asset and room checks run before saving.
   */
  private Inspection.PointerType mPointerType;
  
  private FragmentActivity mActivity = null;
  /**
   * Holds one tenant code, or several joined with '^'; an empty string skips every tenant lookup.
   */
  private String mTenantCode = "";
  /**
   * Only an exact case-insensitive "Resident" picks the resident wording in the tenant error
   * alert; any other term picks the lease wording.
   */
  private String mTenantTerm = "Resident";
  private Spinner ddInspType;
  private Spinner ddTemplateList;
  private Spinner ddUDF0;
  private Spinner ddUDF1;
  private Spinner ddUDF2;
  private Spinner ddUDF3;
  private Spinner ddUDF4;
  private EditText txtAsset;
  private EditText txtBuilding;
  private LongInput txtDuration;
  private EditText txtNotes;
  private EditText txtProperty;
  private TextView txtRequestDate;
  private EditText txtRoom;
  private EditText txtScheduleField0;
  private EditText txtScheduleField1;
  private EditText txtScheduleField2;
  private EditText txtScheduleField3;
  private EditText txtScheduleField4;
  private TextView txtScheduledDate;
  private TextView txtScheduledTime;
  private EditText txtUnit;
  
  // Checks the entered property, building, unit, asset, room, template and schedule values
  // and, when they are valid, stores them in the given set for saving.
  // Shows an alert for a failed check and returns false in that case.
  private boolean prepareContentValues4Saving(ContentValues values)
  {
    boolean result;
    try
    {
      boolean valid;
      long hProperty;
      long contactId;
      boolean multipleTenants;
      if (this.mPointerType == Inspection.PointerType.PROPERTY)
      {
        // Spaces are removed before the length test, so a code made only of blanks counts as
        // empty.
        if (this.txtProperty.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_property_code), false);
          valid = false;
        }
        else
        {
          valid = true;
        }
        if (valid)
        {
          try
          {
            hProperty = Global.ds.getLong("SELECT hMy FROM Property WHERE Code = ? ", new String[] { this.txtProperty.getText().toString().trim() });
            // A lookup result below 1 means no row matched, and it is treated the same as a query
            // that throws.
            if (hProperty < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hProperty = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_property_code), false);
          }
        }
        else
        {
          hProperty = 0L;
        }
        // In this branch the tenant query is limited by property only; the building and unit
        // branches further down add their own filters.
        Log.d("evremex.Android.Inspections.NewInspectionFragment", "mTenantCode in validate: " + this.mTenantCode);
        contactId = 0L;
        multipleTenants = false;
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            // Several tenant codes are joined with '^'; the first one is validated
            if (this.mTenantCode.contains("^"))
            {
              // Only the first code is checked here, so a list like "t1^t2" passes if t1 exists.
              // All codes are resolved later, just before the values are stored.
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            // The lookup result is kept even when it is below 1; it is only written out when every
            // check has passed.
            contactId = hPerson;
          }
          catch (Exception e)
          {
            Log.d("In Property Validate Exception", "In Property validate exception");
            contactId = 0L;
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        // Non-property pointer types skip the tenant check here; the building and unit branches
        // below can still set contactId and multipleTenants.
        valid = true;
        contactId = 0L;
        multipleTenants = false;
        hProperty = 0L;
      }
      
      if (valid)
      {
        try
        {
          // DDPROPERTY and DDUNIT resolve the code against DDProperty, and every other type
          // against Property. For PROPERTY this repeats the earlier lookup and overwrites
          // hProperty.
          if ((this.mPointerType != Inspection.PointerType.DDPROPERTY) && (this.mPointerType != Inspection.PointerType.DDUNIT)) {
            hProperty = Global.ds.getLong("select hMy from Property where Code = ?", new String[] { this.txtProperty.getText().toString().trim() });
          } else {
            hProperty = Global.ds.getLong("select hMy from DDProperty where Code = ?", new String[] { this.txtProperty.getText().toString().trim() });
          }
          if (hProperty < 1L) {
            valid = false;
          }
        }
        catch (Exception e)
        {
          valid = false;
        }
        if (!valid) {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_property_code), false);
        }
      }
      
      long hBuilding;
      if (valid && this.mPointerType == Inspection.PointerType.BUILDING)
      {
        if (this.txtBuilding.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_building_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            hBuilding = Global.ds.getLong("SELECT hMy FROM Building WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtBuilding.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            if (hBuilding < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hBuilding = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_building_code), false);
          }
        }
        else
        {
          hBuilding = 0L;
        }
        Log.d("evremex.Android.Inspections.NewInspectionFragment", "mTenantCode in validate: " + this.mTenantCode);
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              // This replaces the base query instead of appending to it, so the property filter
              // always comes before the building filter. Without a property code the building
              // filter is appended to the base query directly.
              sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtBuilding.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND u.hBuilding  IN (select hMy from Building where Code IN (?)) ";
              args.add(this.txtBuilding.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            Log.d("In Property Validate Exception", "In Property validate exception");
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        hBuilding = 0L;
      }
      
      // This repeats the building and tenant checks above using the same inputs, so it gives the
      // same result; hBuilding and contactId are set again.
      if (valid && this.mPointerType == Inspection.PointerType.BUILDING)
      {
        if (this.txtBuilding.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_building_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            hBuilding = Global.ds.getLong("SELECT hMy FROM Building WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtBuilding.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            if (hBuilding < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_building_code), false);
          }
        }
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            String sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = "SELECT DISTINCT t.hMyPerson FROM Tenant t INNER JOIN Unit u ON u.hMy = t.hUnit WHERE t.TenantCode = ? AND t.hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtBuilding.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND u.hBuilding  IN (select hMy from Building where Code IN (?)) ";
              args.add(this.txtBuilding.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      
      long hUnit;
      if (valid && ((this.mPointerType == Inspection.PointerType.UNIT) || (this.mPointerType == Inspection.PointerType.DDUNIT)
          || (this.mPointerType == Inspection.PointerType.ROOM) || (this.mPointerType == Inspection.PointerType.ASSET)))
      {
        // ASSET may leave the unit blank; every other type in this group needs a unit code.
        if ((this.txtUnit.getText().toString().replace(" ", "").length() < 1) && (this.mPointerType != Inspection.PointerType.ASSET))
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_unit_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            if (this.mPointerType == Inspection.PointerType.DDUNIT) {
              hUnit = Global.ds.getLong("SELECT hMy FROM DDUnit WHERE Code = ? AND hDDProperty IN(select hMy from DDProperty where Code = ?)", new String[] { this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            } else {
              hUnit = Global.ds.getLong("SELECT hMy FROM Unit WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            }
            // An asset does not need a valid unit
            if ((hUnit < 1L) && (this.mPointerType != Inspection.PointerType.ASSET)) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            // For ASSET a failed unit lookup still lets validation go on, with hUnit set to 0.
            hUnit = 0L;
            if (this.mPointerType != Inspection.PointerType.ASSET) {
              valid = false;
            }
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_unit_code), false);
          }
        }
        else
        {
          hUnit = 0L;
        }
        if (valid && this.mTenantCode.length() != 0)
        {
          try
          {
            // Unlike the building and property branches, this query has no join to Unit; the unit
            // filter goes straight against the Tenant hUnit column.
            String sql = "SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode = ? ";
            ArrayList<String> args = new ArrayList<>();
            if (this.mTenantCode.contains("^"))
            {
              args.add(this.mTenantCode.split("\\^")[0]);
              multipleTenants = true;
            }
            else
            {
              args.add(this.mTenantCode);
            }
            if (this.txtProperty.getText().toString().replace(" ", "").length() > 0)
            {
              sql = "SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode = ? AND hProperty IN (select hMy from Property where Code IN (?)) ";
              args.add(this.txtProperty.getText().toString().trim());
            }
            if (this.txtUnit.getText().toString().replace(" ", "").length() > 0)
            {
              sql = sql + "AND hUnit IN (select hMy from Unit where Code IN (?)) ";
              args.add(this.txtUnit.getText().toString().trim());
            }
            long hPerson = Global.ds.getLong(sql, args.toArray(new String[args.size()]));
            if (hPerson < 1L) {
              valid = false;
            }
            contactId = hPerson;
          }
          catch (Exception e)
          {
            valid = false;
          }
          if (!valid)
          {
            if (this.mTenantTerm.equalsIgnoreCase("Resident")) {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_resident_code), false);
            } else {
              Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_lease_code), false);
            }
          }
        }
      }
      else
      {
        hUnit = 0L;
      }
      
      long hAsset;
      if (valid && this.mPointerType == Inspection.PointerType.ASSET)
      {
        if (this.txtAsset.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_an_asset_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            // With a unit code entered the asset must belong to that unit as well as to the
            // property; without one, only the property is checked.
            if (this.txtUnit.getText().toString().replace(" ", "").length() > 0) {
              hAsset = Global.ds.getLong("SELECT Id FROM Asset WHERE Code = ? AND hUnit IN(SELECT hMy FROM Unit WHERE Code = ?) AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtAsset.getText().toString().trim(), this.txtUnit.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            } else {
              hAsset = Global.ds.getLong("SELECT Id FROM Asset WHERE Code = ? AND hProperty IN(select hMy from Property where Code = ?)", new String[] { this.txtAsset.getText().toString().trim(), this.txtProperty.getText().toString().trim() });
            }
            if (hAsset < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            valid = false;
            hAsset = 0L;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_asset_code), false);
          }
        }
        else
        {
          hAsset = 0L;
        }
      }
      else
      {
        hAsset = 0L;
      }
      
      long hRoom;
      if (valid && this.mPointerType == Inspection.PointerType.ROOM)
      {
        if (this.txtRoom.getText().toString().replace(" ", "").length() < 1)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_enter_a_room_code), false);
          valid = false;
        }
        if (valid)
        {
          try
          {
            String[] args = new String[3];
            args[0] = this.txtRoom.getText().toString().trim();
            args[1] = this.txtUnit.getText().toString().trim();
            args[2] = this.txtProperty.getText().toString().trim();
            // The room is matched on room, unit and property together, so a room under another
            // unit with the same code does not match.
            hRoom = Global.ds.getLong("SELECT Id FROM Room WHERE Code = ? AND hUnit IN(SELECT hMy FROM Unit WHERE Code = ?) AND hProperty IN(select hMy from Property where Code = ?)", args);
            if (hRoom < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            hRoom = 0L;
            valid = false;
          }
          if (!valid) {
            Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_room_code), false);
          }
        }
        else
        {
          hRoom = 0L;
        }
      }
      else
      {
        hRoom = 0L;
      }
      
      long hTemplate;
      if (valid)
      {
        // Long.MIN_VALUE is the id a spinner reports when nothing is selected.
        if ((this.ddTemplateList.getSelectedItemId() == Long.MIN_VALUE) || (this.ddTemplateList.getSelectedItem() == null)) {
          valid = false;
        }
        if (valid)
        {
          try
          {
            // The template name is compared after trimming, and only top-level rows (hParent = 0)
            // count. If several rows share a name, the lowest id wins.
            hTemplate = Global.ds.getLong("SELECT hMy FROM TemplateDetail WHERE TRIM(Name) = ? AND hParent = 0 ORDER BY 1 LIMIT 1", new String[] { this.ddTemplateList.getSelectedItem().toString() });
            if (hTemplate < 1L) {
              valid = false;
            }
          }
          catch (Exception e)
          {
            hTemplate = 0L;
            valid = false;
          }
        }
        else
        {
          hTemplate = 0L;
        }
        if (!valid) {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.invalid_template), false);
        }
      }
      else
      {
        hTemplate = 0L;
      }
      
      // Position 0 of the inspection type list counts as no selection. A missing type is only
      // refused for properties whose isPHA flag is nonzero; a failed flag lookup counts as not
      // PHA.
      if (valid && ((this.ddInspType.getSelectedItemId() == Long.MIN_VALUE) || (this.ddInspType.getSelectedItem() == null) || (this.ddInspType.getSelectedItemPosition() == 0)))
      {
        long isPha;
        try
        {
          isPha = Global.ds.getLong("select isPHA from Property where hMy = ?", new String[] { String.valueOf(hProperty) });
        }
        catch (Exception e)
        {
          isPha = 0L;
        }
        // PHA properties require an inspection type
        if (isPha != 0L)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.please_select_an_inspection_type_), false);
          valid = false;
        }
      }
      
      DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this.mActivity.getApplicationContext());
      // Parsing uses the device's locale date format, the same format the date fields are filled
      // with. Text that does not parse throws and lands in the outer catch.
      Date scheduledDate = dateFormat.parse(this.txtScheduledDate.getText().toString());
      if (valid)
      {
        // Adding one day to the scheduled date, which is at midnight, makes any time today still
        // pass. For example, a date of today at 00:00 becomes tomorrow at 00:00, which is later
        // than now.
        Calendar scheduledDay = new GregorianCalendar();
        scheduledDay.setTime(scheduledDate);
        scheduledDay.add(Calendar.DAY_OF_YEAR, 1);
        Calendar now = new GregorianCalendar();
        now.setTime(new Date());
        if (scheduledDay.compareTo(now) < 0)
        {
          Common.ysiDialog.Alert(this.mActivity, getString(R.string.scheduled_date_must_be_today_or_later_), false);
          valid = false;
        }
      }
      
      if (valid && this.txtDuration.isValueOutOfRange())
      {
        // The limits passed for the message are 0 and 1000000000; the real range check happens
        // inside LongInput.
        Common.ysiDialog.Alert(this.mActivity, getString(R.string.duration_should_be_in_range_1_d_to_2_d_, Integer.valueOf(0), Integer.valueOf(1000000000)), false);
        valid = false;
      }
      
      if (valid)
      {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this.mActivity.getApplicationContext());
        Date requestDate = dateFormat.parse(this.txtRequestDate.getText().toString());
        Date scheduledTime = timeFormat.parse(this.txtScheduledTime.getText().toString());
        // Stored dates and times always use fixed US patterns such as "03/07/2024" and "02:30 PM",
        // whatever the device locale is.
        SimpleDateFormat dateOutFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        SimpleDateFormat timeOutFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
        values.put("hProperty", Long.valueOf(hProperty));
        values.put("hBuilding", Long.valueOf(hBuilding));
        values.put("hUnit", Long.valueOf(hUnit));
        values.put("hAsset", Long.valueOf(hAsset));
        values.put("hRoom", Long.valueOf(hRoom));
        values.put("ContactId", Long.valueOf(contactId));
        values.put("hTemplate", Long.valueOf(hTemplate));
        values.put("InspectionEntity", Integer.valueOf(this.mPointerType.intValue()));
        values.put("InspectionType", this.ddInspType.getSelectedItem().toString());
        values.put("RequestDate", dateOutFormat.format(requestDate));
        values.put("ScheduledDate", dateOutFormat.format(scheduledDate));
        values.put("ScheduledTime", timeOutFormat.format(scheduledTime));
        // An unset duration is stored as the string "0".
        values.put("Duration", this.txtDuration.isValueSet() ? String.valueOf(this.txtDuration.getValue()) : "0");
        values.put("Notes", this.txtNotes.getText().toString().trim());
        if (multipleTenants)
        {
          // Turns "a^b" into "a','b') " so the IN list reads ('a','b'). Single quotes are doubled
          // first so a code cannot close the literal.
          String codeList = this.mTenantCode.replace("'", "''").replace("^", "','") + "') ";
          Long[] personIds = Global.ds.getLongArray("/* Convert Tenant SCodes to hMyPerson*/ SELECT DISTINCT hMyPerson FROM Tenant WHERE TenantCode in ('" + codeList);
          String contactIds = "";
          for (int index = 0; index < personIds.length; index++) {
            contactIds = contactIds + personIds[index] + "^";
          }
          // The loop leaves a trailing '^', which this removes. If the query returns no ids the
          // string is empty and substring(0, -1) throws, which lands in the outer catch.
          values.put("sContactIds", contactIds.substring(0, contactIds.length() - 1));
        }
        // When a user-defined dropdown is left on its empty entry, the matching free-text field is
        // stored instead.
        if ("".equals(this.ddUDF0.getSelectedItem().toString())) {
          values.put("UserDefined0", this.txtScheduleField0.getText().toString());
        } else {
          values.put("UserDefined0", this.ddUDF0.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF1.getSelectedItem().toString())) {
          values.put("UserDefined1", this.txtScheduleField1.getText().toString());
        } else {
          values.put("UserDefined1", this.ddUDF1.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF2.getSelectedItem().toString())) {
          values.put("UserDefined2", this.txtScheduleField2.getText().toString());
        } else {
          values.put("UserDefined2", this.ddUDF2.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF3.getSelectedItem().toString())) {
          values.put("UserDefined3", this.txtScheduleField3.getText().toString());
        } else {
          values.put("UserDefined3", this.ddUDF3.getSelectedItem().toString());
        }
        if ("".equals(this.ddUDF4.getSelectedItem().toString())) {
          values.put("UserDefined4", this.txtScheduleField4.getText().toString());
        } else {
          values.put("UserDefined4", this.ddUDF4.getSelectedItem().toString());
        }
      }
      result = valid;
    }
    catch (Exception e)
    {
      // Any exception that is not caught by a step above, including date parse errors, ends the
      // save with false and shows its message in an alert.
      String message = "Cannot save the inspection: " + e.getMessage();
      Common.Utils.logException(message, e);
      result = false;
      Common.ysiDialog.Alert(this.mActivity, message, false);
    }
    return result;
  }
}
