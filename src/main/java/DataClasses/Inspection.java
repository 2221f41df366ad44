/*
 * Loads one inspection row from the local database reached through Global.ds, either by reading it
 * by hMy or by inserting it from supplied values, and keeps every column in memory. Most setters
 * mark the object dirty, and Update then writes a fixed subset of columns back by _id inside a
 * transaction that also rewrites the inspection-to-contact link rows. Delete removes the detail
 * rows, the row and the contact links in one transaction. The nested enums turn stored integer
 * codes into what the inspection points at, and turn signature kinds into PNG file names keyed by
 * hMy.
 */
package DataClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;
import evremex.Android.Inspections.Global;

public class Inspection {
  /**
   * Each constant carries the integer code stored in the PointerType column; the codes are not
   * consecutive, so a constant's ordinal is unrelated to its code.
   */
  public static enum PointerType {
    UNKNOWN         (0),
    PROPERTY        (3),
    BUILDING        (239),
    UNIT            (4),
    ASSET           (28),
    ROOM            (567),
    DDPROPERTY      (20015),
    DDUNIT          (20016);
    
    private final int value;
    
    private PointerType(int value) {
      this.value = value;
    }
    
    public int intValue() {
      return value;
    }
    
    /**
     * Compares the argument with each constant's stored code in turn. Any value that matches none
     * of them, including 0 and negatives, yields UNKNOWN. For example, 239 gives BUILDING, while 5
     * gives UNKNOWN.
     */
    public static PointerType int2Entity(int iValue) {
      PointerType pt = PointerType.UNKNOWN;
      if (iValue == PointerType.PROPERTY.intValue()) {
        pt = PointerType.PROPERTY;
      } else if (iValue == PointerType.BUILDING.intValue()) {
        pt = PointerType.BUILDING;
      } else if (iValue == PointerType.UNIT.intValue()) {
        pt = PointerType.UNIT;
      } else if (iValue == PointerType.ASSET.intValue()) {
        pt = PointerType.ASSET;
      } else if (iValue == PointerType.ROOM.intValue()) {
        pt = PointerType.ROOM;
      } else if (iValue == PointerType.DDPROPERTY.intValue()) {
        pt = PointerType.DDPROPERTY;
      } else if (iValue == PointerType.DDUNIT.intValue()) {
        pt = PointerType.DDUNIT;
      }
      return pt;
    }
    
    /**
     * Maps a 1-based position in declaration order after UNKNOWN, not a stored code, so the two
     * lookups disagree. For example, 4 gives ASSET here but UNIT through int2Entity. Values
     * outside 1 to 7 give UNKNOWN.
     */
    public static PointerType entityByIndex(int iValue) {
      PointerType pt = PointerType.UNKNOWN;
      if (iValue == 1) {
        pt = PointerType.PROPERTY;
      } else if (iValue == 2) {
        pt = PointerType.BUILDING;
      } else if (iValue ==3) {
        pt = PointerType.UNIT;
      } else if (iValue ==4) {
        pt = PointerType.ASSET;
      } else if (iValue ==5) {
        pt = PointerType.ROOM;
      } else if (iValue ==6) {
        pt = PointerType.DDPROPERTY;
      } else if (iValue ==7) {
        pt = PointerType.DDUNIT;
      }
      return pt;
    }
  }
  
  /**
   * The ordinals 0 to 2 feed the file-name suffix below, so reordering these constants changes the
   * names produced for existing signatures.
   */
  public static enum SignatureType {
    INSPECTOR,
    OWNER,
    TENANT
  }

  /**
   * The suffix is (ordinal + 1) * 100, which gives 100 for INSPECTOR, 200 for OWNER and 300 for
   * TENANT. For example, hMy 42 with OWNER yields "42_200.png". A null st throws a
   * NullPointerException.
   */
  public static String getSignatureFileName(int hMy, SignatureType st) {
    return hMy + "_" + ((st.ordinal()+1) * 100) + ".png";
  }
  
  /**
   * Always uses the TENANT suffix of 300 and appends the contact handle, so each contact gets its
   * own file. For example, hMy 42 and contact 7 give "42_300_7.png", which is distinct from the
   * single-tenant "42_300.png".
   */
  public static String getMultiSignatureFileName(int hMy, long hContact) {
    return hMy + "_" + ((SignatureType.TENANT.ordinal()+1) * 100) + "_" + hContact + ".png";
  }
  
  /**
   * _id is the local row key that Update and Delete use to target the row, while hMy is the handle
   * that links detail and contact rows to this inspection.
   */
  private long _id;
  private int hMy;
  private String PropertyCode;
  private String ScheduledDate;  
  private String InspectedDate;
  private String ScheduledTime;
  private int TemplateHmy;
  private String RequestedDate;
  /**
   * Holds the raw stored code; getPointerType converts it through int2Entity on every call.
   */
  private int mPointerType;
  private int mPointerId;
  private String InspectionType;
  private String TemplateType;
  private int EstimatedDuration;  
  /**
   * The status and severity ids are declared long, but the load constructor reads them with
   * getInt, so only int-range values survive a reload.
   */
  private long PrimaryStatusId;
  private long SecondaryStatusId;
  private long SeverityId;
  private String Reinspection;
  private String SchedulingNotes;
  private String Notes;
  private String UserDefined0;
  private String UserDefined1;
  private String UserDefined2;
  private String UserDefined3;
  private String UserDefined4;
  /**
   * Completed and iCompleted are separate columns with separate accessors. Insert always sets
   * Completed to 0 in memory, whatever the supplied values say.
   */
  private int Completed;  
  private int ContactId;
  private int iCompleted;
  private int  bIsPHA;
  private int SleepingRooms;
  private String ResultField0;
  private String ResultField1;
  private String ResultField2;
  private String ResultField3;
  private String ResultField4;
  private long hTenantAgreement;
  private String ActionDate;
  private String DueDate;  
  private int     Bedrooms;
  private String  StructureType;
  private String  YearBuilt;
  private int     Baths;
  private int     MobilityAccess;
  private int     HearingAccess;
  private int     VisualAccess;
  
  private int OriginalId;
  private String OriginalName;
  private String OriginalInspectedDate;
  private String OriginalPrimaryResult;
  private String OriginalSecondaryResult;
  private String OriginalNote;

  /**
   * These are boxed Booleans that Update unboxes, so passing null to one of their setters makes a
   * later Update throw a NullPointerException.
   */
  private Boolean bCopyObservations;
  private Boolean bCopyRatings;
  private Boolean bCopyResp;

  /**
   * Lists the inspection columns in a fixed order for callers that build queries from it. It does
   * not include _id or the three copy flags, and it spells the template column "Templatehmy".
   */
  private static String inspElements[] = {
    "hMy",
    "ScheduledDate", 
    "ScheduledTime",
    "PropertyCode",
    "Templatehmy",
    "RequestedDate",
    "PointerType",
    "PointerId",  
    "InspectionType", 
    "TemplateType", 
    "EstimatedDuration", 
    "InspectedDate", 
    "PrimaryStatusId", 
    "SecondaryStatusId", 
    "SeverityId", 
    "Reinspection", 
    "SchedulingNotes", 
    "Notes",
    "UserDefined0",
    "UserDefined1",
    "UserDefined2",
    "UserDefined3",
    "UserDefined4",
    "Completed",    
    "ContactId", 
    "iCompleted", 
    "bIsPHA",   
    "SleepingRooms", 
    "ResultField0",
    "ResultField1",
    "ResultField2",
    "ResultField3",
    "ResultField4",
    "hTenantAgreement", 
    "ActionDate", 
    "DueDate",   
    "Bedrooms",     
    "StructureType", 
    "YearBuilt",      
    "Baths", 
    "MobilityAccess",     
    "HearingAccess", 
    "VisualAccess", 
        
    "OriginalId",
    "OriginalName",
    "OriginalInspectedDate",
    "OriginalPrimaryResult",
    "OriginalSecondaryResult",
    "OriginalNote"    
  };
  
  /**
   * Returns the shared static array itself, so a caller writing into it also changes what
   * getColNameForSQL builds.
   */
  public static String[] getColNameArray() { return inspElements; }
  /**
   * Adds the separator after every name except the last. For example, names a, b and c give "a, b,
   * c", and an empty array would give "".
   */
  public static String getColNameForSQL() {
    String result = "";
    for (int i = 0; i < inspElements.length; i++) {
      result += inspElements[i];
      if (i != inspElements.length-1) result += ", ";
    }
    return result;
  }
  
  /**
   * A value of 0 means the root has not been found yet; GetRootNodeID fills this in and then
   * reuses it.
   */
  private int rootNodeId; // this is retrieved from the DB via GetRootNodeID         
  /**
   * This default table name is kept by the load constructor; the values constructor may replace it
   * with the alternate table.
   */
  private String TABLENAME=DatabaseTable.INSPECTION.getName(false);
  /**
   * Built lazily by Tenants and cached after the first successful build.
   */
  private Tenant[] myTenants = null;
  /**
   * Loaded from the link table when the row is read and written back by saveContactIds. It is null
   * when the inspection has no contact links.
   */
  private Long[] contactIds;
  /**
   * Update writes only while this is true. The setters that mark changes set it; construction
   * clears it.
   */
  private boolean dataChanged;

  /**
   * Copies the first row whose hMy matches into the fields. getColumnIndexOrThrow throws if the
   * table lacks any named column, and if no row matches, an exception is thrown instead.
   */
  public Inspection(int hMy) throws Exception {
    // The handle is an int concatenated into the where clause, so it needs no quoting.
    String sql = "hMy = " + hMy;
    Cursor csr = null;

    try {  
      csr = Global.ds.Read(TABLENAME, null ,sql, false, null);
  
      if (csr != null) {
        dataChanged = false;
        // If several rows share the handle, only the first is used.
        if (csr.moveToFirst()) {
          _id = csr.getLong(csr.getColumnIndexOrThrow("_id"));
          this.hMy = csr.getInt(csr.getColumnIndexOrThrow("hMy"));
          ScheduledDate = csr.getString(csr.getColumnIndexOrThrow("ScheduledDate"));
          ScheduledTime = csr.getString(csr.getColumnIndexOrThrow("ScheduledTime"));
          TemplateHmy = csr.getInt(csr.getColumnIndexOrThrow("TemplateHmy"));
          RequestedDate = csr.getString(csr.getColumnIndexOrThrow("RequestedDate"));    
          this.mPointerType = csr.getInt(csr.getColumnIndexOrThrow("PointerType"));
          this.mPointerId = csr.getInt(csr.getColumnIndexOrThrow("PointerId"));
          InspectionType = csr.getString(csr.getColumnIndexOrThrow("InspectionType"));
          TemplateType = csr.getString(csr.getColumnIndexOrThrow("TemplateType"));    
          EstimatedDuration = csr.getInt(csr.getColumnIndexOrThrow("EstimatedDuration"));    
          InspectedDate = csr.getString(csr.getColumnIndexOrThrow("InspectedDate"));
          PrimaryStatusId = csr.getInt(csr.getColumnIndexOrThrow("PrimaryStatusId"));
          SecondaryStatusId = csr.getInt(csr.getColumnIndexOrThrow("SecondaryStatusId"));
          SeverityId = csr.getInt(csr.getColumnIndexOrThrow("SeverityId"));
          Reinspection = csr.getString(csr.getColumnIndexOrThrow("Reinspection"));
          SchedulingNotes = csr.getString(csr.getColumnIndexOrThrow("SchedulingNotes"));
          Notes = csr.getString(csr.getColumnIndexOrThrow("Notes"));
          UserDefined0 = csr.getString(csr.getColumnIndexOrThrow("UserDefined0"));
          UserDefined1 = csr.getString(csr.getColumnIndexOrThrow("UserDefined1"));
          UserDefined2 = csr.getString(csr.getColumnIndexOrThrow("UserDefined2"));
          UserDefined3 = csr.getString(csr.getColumnIndexOrThrow("UserDefined3"));
          UserDefined4 = csr.getString(csr.getColumnIndexOrThrow("UserDefined4"));
          Completed = csr.getInt(csr.getColumnIndexOrThrow("Completed"));
          PropertyCode = csr.getString(csr.getColumnIndexOrThrow("PropertyCode"));
          ContactId = csr.getInt(csr.getColumnIndexOrThrow("ContactId"));
          iCompleted = csr.getInt(csr.getColumnIndexOrThrow("iCompleted"));
          bIsPHA = csr.getInt(csr.getColumnIndexOrThrow("bIsPHA"));
          SleepingRooms = csr.getInt(csr.getColumnIndexOrThrow("SleepingRooms"));
          ResultField0 = csr.getString(csr.getColumnIndexOrThrow("ResultField0"));
          ResultField1 = csr.getString(csr.getColumnIndexOrThrow("ResultField1"));
          ResultField2 = csr.getString(csr.getColumnIndexOrThrow("ResultField2"));
          ResultField3 = csr.getString(csr.getColumnIndexOrThrow("ResultField3"));
          ResultField4 = csr.getString(csr.getColumnIndexOrThrow("ResultField4"));
          hTenantAgreement = csr.getLong(csr.getColumnIndexOrThrow("hTenantAgreement"));    
          ActionDate = csr.getString(csr.getColumnIndexOrThrow("ActionDate"));    
          DueDate = csr.getString(csr.getColumnIndexOrThrow("DueDate"));    
          Bedrooms =  csr.getInt(csr.getColumnIndexOrThrow("Bedrooms"));
          StructureType = csr.getString(csr.getColumnIndexOrThrow("StructureType"));;
          YearBuilt = csr.getString(csr.getColumnIndexOrThrow("YearBuilt"));
          Baths =  csr.getInt(csr.getColumnIndexOrThrow("Baths"));
          MobilityAccess =  csr.getInt(csr.getColumnIndexOrThrow("MobilityAccess"));    
          HearingAccess =  csr.getInt(csr.getColumnIndexOrThrow("HearingAccess"));    
          VisualAccess =  csr.getInt(csr.getColumnIndexOrThrow("VisualAccess"));    

          OriginalId = csr.getInt(csr.getColumnIndexOrThrow("OriginalId"));
          OriginalName = csr.getString(csr.getColumnIndexOrThrow("OriginalName"));    
          OriginalInspectedDate = csr.getString(csr.getColumnIndexOrThrow("OriginalInspectedDate"));;
          OriginalPrimaryResult = csr.getString(csr.getColumnIndexOrThrow("OriginalPrimaryResult"));    
          OriginalSecondaryResult = csr.getString(csr.getColumnIndexOrThrow("OriginalSecondaryResult"));    
          OriginalNote = csr.getString(csr.getColumnIndexOrThrow("OriginalNote"));
          // The copy flags are stored as integers; any nonzero value reads as true.
          bCopyObservations = csr.getInt(csr.getColumnIndexOrThrow("bCopyObservations")) == 0 ? false : true;
          bCopyRatings = csr.getInt(csr.getColumnIndexOrThrow("bCopyRatings")) == 0 ? false : true;
          bCopyResp = csr.getInt(csr.getColumnIndexOrThrow("bCopyResp")) == 0 ? false : true;
          // Runs after the row fields are read; the result is null when there are no links or the
          // lookup fails.
          contactIds = getContactIds(this.hMy);
         }
        else {
          if (this.hMy > 0) {
            throw new Exception("Unable to load Inspection #" + this.hMy);
          } else {
            throw new Exception("Unable to load Inspection. The Inspection " +
                "may no longer be assigned to you.");
          }
        }
      }
    }
    finally {
      // The finally block closes the cursor on both the success path and the path that throws for
      // a missing row.
      csr.close();
    }
  }
  
  /**
   * Builds the insert values from the arguments and forces result state to empty: InspectedDate
   * "", the status ids 0, Reinspection 0 and Completed 0. The copy flags are not supplied, so
   * Insert falls back to true for all three.
   */
  public Inspection(int hMy, String PropertyCode, String ScheduledDate, String ScheduledTime, int Templatehmy,
                    String RequestedDate, int PointerType, int PointerId,
                    String InspectionType, String TemplateType, int EstimatedDuration, 
                    String SchedulingNotes, String Notes, 
                    String UserDefined0, String UserDefined1, String UserDefined2, String UserDefined3, String UserDefined4,
                    int hProperty, int ContactId, int iCompleted, int bIsPHA, int SleepingRooms,
                    String ResultField0, String ResultField1, String ResultField2, String ResultField3, String ResultField4,
                    String ActionDate, String DueDate, long hTenantAgreement) throws Exception {
 
    ContentValues cv = new ContentValues();
    // Resets the table name to the same default the field initializer already gives.
    TABLENAME = DatabaseTable.INSPECTION.getName(false);
    myTenants = null;

    dataChanged = false;
    cv.put("hMy", hMy);
    cv.put("PropertyCode", PropertyCode);
    cv.put("ScheduledDate", ScheduledDate);
    cv.put("ScheduledTime", ScheduledTime);
    cv.put("TemplateHmy", Templatehmy);
    cv.put("RequestedDate", RequestedDate);
    cv.put("PointerType", PointerType);
    cv.put("PointerId", PointerId);
    cv.put("InspectionType", InspectionType);
    cv.put("TemplateType", TemplateType);    
    cv.put("EstimatedDuration", EstimatedDuration);
    // Stored as an empty string, so getInspectedDate returns "" until a date is set.
    cv.put("InspectedDate", "");
    cv.put("PrimaryStatusId", 0);
    cv.put("SecondaryStatusId", 0);
    cv.put("SeverityId", 0);        
    cv.put("Reinspection", 0);    
    cv.put("SchedulingNotes", SchedulingNotes);
    cv.put("Notes", Notes);
    cv.put("UserDefined0", UserDefined0);
    cv.put("UserDefined1", UserDefined1);
    cv.put("UserDefined2", UserDefined2);
    cv.put("UserDefined3", UserDefined3);
    cv.put("UserDefined4", UserDefined4);
    cv.put("Completed", 0);
    cv.put("ContactId", ContactId);    
    cv.put("iCompleted", iCompleted);    
    cv.put("bIsPHA", bIsPHA);     
    cv.put("SleepingRooms", SleepingRooms);     
    cv.put("ResultField0", ResultField0);    
    cv.put("ResultField1", ResultField1);    
    cv.put("ResultField2", ResultField2);    
    cv.put("ResultField3", ResultField3);    
    cv.put("ResultField4", ResultField4);
    cv.put("hTenantAgreement", hTenantAgreement);    
    cv.put("ActionDate", ActionDate);    
    cv.put("DueDate", DueDate);     

    // Insert copies the values back into the fields and throws if no row is created.
    Insert(cv);
    
  }
  
  /**
   * Inserts caller-supplied values into the default table or into the alternate table chosen by
   * bAlternateTable. Insert unboxes several keys into int or long fields, so values lacking one of
   * those keys throw a NullPointerException.
   */
  public Inspection(ContentValues inspinfo, boolean bAlternateTable) throws Exception {
    
    // Overwritten two lines below by the table name chosen through bAlternateTable.
    TABLENAME=DatabaseTable.INSPECTION.getName(false);
    myTenants = null;
    
    TABLENAME=DatabaseTable.INSPECTION.getName(bAlternateTable);
    dataChanged = false;
    Insert(inspinfo);
    
   }  
  
  /**
   * Inside one transaction, inserts the row, rewrites the contact links and commits only when the
   * returned row id is positive. It then mirrors the supplied values into the fields.
   */
  private void Insert(ContentValues inspinfo) throws Exception {
    Global.ds.BeginTransaction();
    try {
      _id = Global.ds.Insert(TABLENAME, inspinfo);
      saveContactIds();
      if (_id > 0) {
        Global.ds.SetTransactionSuccessful();
        
        hMy = inspinfo.getAsInteger("hMy");
        PropertyCode = inspinfo.getAsString("PropertyCode");
        ScheduledDate = inspinfo.getAsString("ScheduledDate");
        ScheduledTime = inspinfo.getAsString("ScheduledTime");
        // The values may spell the template key either way. ContentValues.getAsInteger returns
        // null for the absent spelling, and unboxing that null throws, so the catch retries with
        // the other spelling. For example, the arguments constructor uses "TemplateHmy", while the
        // column list uses "Templatehmy".
        try {
          TemplateHmy = inspinfo.getAsInteger("TemplateHmy");
        } catch (Exception ce) {
          TemplateHmy = inspinfo.getAsInteger("Templatehmy");
        }
        RequestedDate = inspinfo.getAsString("RequestedDate");
        mPointerType = inspinfo.getAsInteger("PointerType");
        mPointerId = inspinfo.getAsInteger("PointerId");
        InspectionType = inspinfo.getAsString("InspectionType");
        TemplateType = inspinfo.getAsString("TemplateType");
        EstimatedDuration = inspinfo.getAsInteger("EstimatedDuration");
        InspectedDate = inspinfo.getAsString("InspectedDate");
        PrimaryStatusId = inspinfo.getAsInteger("PrimaryStatusId");
        SecondaryStatusId = inspinfo.getAsInteger("SecondaryStatusId");
        SeverityId = inspinfo.getAsInteger("SeverityId");
        // getAsString turns a stored integer into text, so the 0 put by the arguments constructor
        // reads back as "0".
        Reinspection = inspinfo.getAsString("Reinspection");
        SchedulingNotes = inspinfo.getAsString("SchedulingNotes");
        Notes = inspinfo.getAsString("Notes");
        UserDefined0 = inspinfo.getAsString("UserDefined0");
        UserDefined1 = inspinfo.getAsString("UserDefined1");
        UserDefined2 = inspinfo.getAsString("UserDefined2");
        UserDefined3 = inspinfo.getAsString("UserDefined3");
        UserDefined4 = inspinfo.getAsString("UserDefined4");
        Completed = 0;
        ContactId = inspinfo.getAsInteger("ContactId");
        iCompleted = inspinfo.getAsInteger("iCompleted");
        bIsPHA = inspinfo.getAsInteger("bIsPHA");       
        SleepingRooms = inspinfo.getAsInteger("SleepingRooms");
        ResultField0 = inspinfo.getAsString("ResultField0");    
        ResultField1 = inspinfo.getAsString("ResultField1");    
        ResultField2 = inspinfo.getAsString("ResultField2");    
        ResultField3 = inspinfo.getAsString("ResultField3");    
        ResultField4 = inspinfo.getAsString("ResultField4");
        hTenantAgreement = inspinfo.getAsLong("hTenantAgreement");
        ActionDate = inspinfo.getAsString("ActionDate");
        DueDate = inspinfo.getAsString("DueDate");
        // A missing flag key returns null, and unboxing it throws, which lands in the catch. The
        // catch resets all three flags to true, so one absent key overrides any flags already
        // read.
        try {
          bCopyRatings = inspinfo.getAsInteger("bCopyRatings") == 0 ? false : true;
          bCopyObservations = inspinfo.getAsInteger("bCopyObservations") == 0 ? false : true;
          bCopyResp = inspinfo.getAsInteger("bCopyResp") == 0 ? false : true;
        } catch (Exception ce) {
          ce.printStackTrace(System.err);
          // default them to true if they do not exist
          bCopyRatings = true;
          bCopyObservations = true;
          bCopyResp = true;
        }
      } else {
        // With no row created, the transaction is ended without being marked successful, so
        // EndTransaction rolls it back.
        throw new Exception("Error creating Inspection.");
      }
    }    
     finally {
      Global.ds.EndTransaction();
    }
  } 

  /**
   * Returns false without touching the database unless a marking setter ran. Only the listed
   * result and detail columns are written; identity columns such as hMy, PropertyCode, the
   * template and the pointer are never updated here.
   */
  public boolean Update() {
    long rowsAffected = -1;
    if (dataChanged) {
      ContentValues cv = new ContentValues();

      // Null date and notes are replaced by empty strings, in memory as well as in the stored row.
      if (InspectedDate==null)
        InspectedDate="";
      
      if (Notes==null)
        Notes="";
      
      cv.put("InspectedDate", InspectedDate);
      cv.put("PrimaryStatusId", PrimaryStatusId);
      cv.put("SecondaryStatusId", SecondaryStatusId);    
      cv.put("SeverityId", SeverityId);
      cv.put("Reinspection", Reinspection);
      cv.put("Notes", Notes);    
      cv.put("Completed", Completed);
      cv.put("ScheduledDate", ScheduledDate);
      cv.put("ScheduledTime", ScheduledTime);        
      cv.put("iCompleted", iCompleted);      
      cv.put("SleepingRooms", SleepingRooms);        
      cv.put("ResultField0", ResultField0);    
      cv.put("ResultField1", ResultField1);    
      cv.put("ResultField2", ResultField2);    
      cv.put("ResultField3", ResultField3);    
      cv.put("ResultField4", ResultField4);    
      cv.put("hTenantAgreement", hTenantAgreement);   
      cv.put("ActionDate", ActionDate);    
      cv.put("DueDate", DueDate);   

      cv.put("YearBuilt", YearBuilt);
      cv.put("StructureType", StructureType);
      cv.put("Bedrooms", Bedrooms);
      cv.put("Baths", Baths);
      cv.put("HearingAccess", HearingAccess);    
      cv.put("MobilityAccess", MobilityAccess);
      cv.put("VisualAccess", VisualAccess);    

      cv.put("OriginalId", OriginalId);
      cv.put("OriginalName", OriginalName);    
      cv.put("OriginalInspectedDate", OriginalInspectedDate);
      cv.put("OriginalPrimaryResult", OriginalPrimaryResult);    
      cv.put("OriginalSecondaryResult", OriginalSecondaryResult);
      cv.put("OriginalNote", OriginalNote);
      cv.put("bCopyObservations", bCopyObservations ? 1 : 0);
      cv.put("bCopyRatings", bCopyRatings ? 1 : 0);
      cv.put("bCopyResp", bCopyResp? 1 : 0);
      try {
        Global.ds.BeginTransaction();
        // saveContactIds runs before ContactId is added to the values because, with exactly one
        // linked contact, it overwrites ContactId with that contact's id.
        saveContactIds();
        cv.put("ContactId", ContactId);
        rowsAffected = Global.ds.Update(TABLENAME, cv, "_id = " + _id);
        // Any count other than one, including 0 when the row no longer exists, leaves the
        // transaction unmarked. The link rewrite is then rolled back and the method returns false.
        if (rowsAffected == 1) {
          Global.ds.SetTransactionSuccessful();
        } else {
          rowsAffected = -1;
        }
      }
      finally {
        Global.ds.EndTransaction();
      }
    }
    return rowsAffected == 1;
  }

  /**
   * Removes the detail rows and contact links by hMy and the row itself by _id in one transaction.
   * The link deletion count is ignored. Success needs exactly one inspection row deleted and at
   * least one detail row, so an inspection with no detail rows is rolled back and reported as a
   * failure.
   */
  public boolean Delete() {
    long rowsAffected1 = 0, rowsAffected2 = 0;
    
    try {
      Global.ds.BeginTransaction();
      rowsAffected1 = Global.ds.Delete(DatabaseTable.INSPECTION_DETAIL.getName(false), "hInspection = " + hMy);
      rowsAffected2 = Global.ds.Delete(TABLENAME, "_id = " + _id);
      Global.ds.Delete(DatabaseTable.INSPECTION_X_CONTACT.getName(false), "hInspection = " + hMy);
      if (rowsAffected2 == 1 && rowsAffected1 > 0) {
        Global.ds.SetTransactionSuccessful();
      } else {
        rowsAffected2 = -1;
      }
    } 
    finally {
      Global.ds.EndTransaction();
    }
    return rowsAffected2 == 1 && rowsAffected1 > 0;
  }  

  /**
   * Finds the detail row for this inspection whose hParent is 0 and caches its hMy. If there is
   * none, the result stays 0 and the query runs again on the next call.
   */
  public int GetRootNodeID() {
    Cursor csr;
    String sql;

    if (rootNodeId == 0) {
      sql = "SELECT hMy FROM " + DatabaseTable.INSPECTION_DETAIL.getName() +
            " WHERE hParent = 0 AND hInspection = " + hMy;
      csr = Global.ds.Read(sql);
      if (csr.moveToFirst()) {
        rootNodeId = csr.getInt(0);
      }
      csr.close();
    }
    return(rootNodeId);
  }
  
  /**
   * Rethrows any failure as a plain Exception that keeps only the message. When no root exists, 0
   * is passed on.
   */
  public InspDetail getRootInspDetail() throws Exception {
    try {
      return new InspDetail(GetRootNodeID());
    } catch (Exception ex) {
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Counts the distinct linked contacts first and fetches the array only when the count is above
   * 0. Duplicate link rows collapse through DISTINCT, and any exception yields null.
   */
  private Long[] getContactIds(int hInspection) throws Exception {
    try {
      String sql = "SELECT DISTINCT hContact FROM " + DatabaseTable.INSPECTION_X_CONTACT.getName() +
          " WHERE hInspection = " + hInspection;
      if (Global.ds.getLong("select count(*) from (" + sql + ")", null) > 0) {
        return Global.ds.getLongArray(sql);
      }
    } catch (Exception ex) {}
    return null;
  }

  /**
   * Deletes every link row for hMy and then inserts one row per id, so a null array simply clears
   * the links. Duplicate ids in the array produce duplicate rows. With exactly one id, ContactId
   * is set to it, narrowed to int, and the object is marked changed.
   */
  private void saveContactIds() {
    Global.ds.Delete(DatabaseTable.INSPECTION_X_CONTACT.getName(), "hInspection = " + hMy);
    if (contactIds != null) {
      for (Long id: contactIds) {
        ContentValues cv = new ContentValues();
        cv.put("hInspection", hMy);
        cv.put("hContact", id);
        Global.ds.Insert(DatabaseTable.INSPECTION_X_CONTACT.getName(), cv);
      }
      if (contactIds != null && contactIds.length == 1) {
        setContactId(contactIds[0].intValue());
      }
    }
  }
  
  public Boolean getbCopyRatings() {
    return this.bCopyRatings;
  }

  /**
   * The copy-flag setters do not mark the object changed, so a flag change is written only when
   * some other marking setter runs before Update.
   */
  public void setbCopyRatings(Boolean bCopyRatings) {
    this.bCopyRatings = bCopyRatings;
  }

  public Boolean getbCopyObservations() {
    return this.bCopyObservations;
  }

  public void setbCopyObservations(Boolean bCopyTenAgg) {
    this.bCopyObservations = bCopyTenAgg;
  }

  public Boolean getbCopyResp() {
    return this.bCopyResp;
  }

  public void setbCopyResp(Boolean bCopyResp) {
    this.bCopyResp = bCopyResp;
  }

  /**
   * Returns the local row key, not the inspection handle hMy.
   */
  public long getID() {
    return(_id);
  }  
  
  public int gethMy() {
    return(hMy);
  }  
  
  public String getPropertyCode() {
    return(PropertyCode);
  }
  
  public String getScheduledDate() {
    return(ScheduledDate);
  }
  
  public String getActionDate() {
    return(ActionDate);
  }
  
  public String getDueDate() {
    return(DueDate);
  }
  
  /**
   * Like the other marking setters, it sets dataChanged so the next Update writes the row.
   */
  public void setScheduledDate(String ScheduledDate) {
    this.ScheduledDate = ScheduledDate;
    dataChanged = true;
  } 
  
  public void setActionDate(String ActionDate) {
    this.ActionDate = ActionDate;
    dataChanged = true;
  }   
  
  public void setDueDate(String DueDate) {
    this.DueDate = DueDate;
    dataChanged = true;
  }   
  
  public String getScheduledTime() {
    return(ScheduledTime);
  }

  public void setScheduledTime(String ScheduledTime) {
    this.ScheduledTime = ScheduledTime;
    dataChanged = true;
  }
  
  public int getTemplateHmy() {
    return(TemplateHmy);
  }  
  
  public String getRequestedDate() {
    return(RequestedDate);
  }
  
  public PointerType getPointerType() {
    return PointerType.int2Entity(this.mPointerType);
  }
  
  public int getPointerId() {
    return mPointerId;
  }
  
  /**
   * Loads the entity named by the pointer id for the pointer type and returns its code. UNKNOWN
   * and ROOM have no branch, and any exception is swallowed, so both cases return null.
   */
  public String getPointerCode() {
    String pointerCode = null;
    
    try {
      if (getPointerType() == PointerType.UNIT) {
        pointerCode = new Unit(mPointerId).getCode();
      } else if (getPointerType() == PointerType.ASSET) {
        pointerCode = new Asset(mPointerId).getCode();
      } else if (getPointerType() == PointerType.PROPERTY) {
        pointerCode = new Property(mPointerId).getCode();
      } else if (getPointerType() == PointerType.BUILDING) {
        pointerCode = new Building(mPointerId).getCode();
      } else if (getPointerType() == PointerType.DDPROPERTY) {
        pointerCode = new DDProperty(mPointerId).getCode();
      } else if (getPointerType() == PointerType.DDUNIT) {
        pointerCode = new DDUnit(mPointerId).getCode();
      }
    } catch (Exception ex) {}
    return pointerCode;
  }
  
  public String getInspectionType() {
    return(InspectionType);
  }    
  
  public String getTemplateType() {
    return(TemplateType);
  }  
  
  public int getEstimatedDuration() {
    return(EstimatedDuration);
  }  
  
  public String getUserDefined0() {
    return(UserDefined0);
  }
  public String getUserDefined1() {
    return(UserDefined1);
  }
  public String getUserDefined2() {
    return(UserDefined2);
  }  
  public String getUserDefined3() {
    return(UserDefined3);
  }
  public String getUserDefined4() {
    return(UserDefined4);
  }  
  
  public String getInspectedDate() {
    // Returns the first 10 characters of the stored date time; a null or shorter value, including
    // the empty string the insert constructor stores, is returned as it is.
    if (InspectedDate == null || InspectedDate.length() < 10)
      return(InspectedDate);
    return(InspectedDate.substring(0,10));
  }

  /**
   * Returns the full stored value, unlike getInspectedDate, which cuts it to 10 characters.
   */
  public String getInspectedDateTime() {
    return(InspectedDate);
  }

  public void setInspectedDate(String InspectedDate) {
    this.InspectedDate = InspectedDate;
    dataChanged = true;
  }

  public long getPrimaryStatusId() {
    return(PrimaryStatusId);
  }
  
  public void setPrimaryStatusId(long PrimaryStatusId) {
    this.PrimaryStatusId = PrimaryStatusId;
    dataChanged = true;
  }  

  public long getSecondaryStatusId() {
    return(SecondaryStatusId);
  }  

  public void setSecondaryStatusId(long SecondaryStatusId) {
    this.SecondaryStatusId = SecondaryStatusId;
    dataChanged = true;
  }  
  
  public long getSeverityId() {
    return(SeverityId);
  }   

  /**
   * The setter name differs from getSeverityId, but it sets the same field.
   */
  public void setSeverity(long SeverityId) {
    this.SeverityId = SeverityId;
    dataChanged = true;
  }    
  
  public String getReinspection() {
    return(Reinspection);
  } 

  public void setReinspection(String Reinspection) {
    this.Reinspection = Reinspection;
    dataChanged = true;
  }    
  
  public String getSchedulingNotes() {
    return(SchedulingNotes);
  }     
  
  public String getNotes() {
    return(Notes);
  }      

  public void setNotes(String Notes) {
    this.Notes = Notes;
    dataChanged = true;
  }    

  public int getCompleted() {
    return(Completed);
  }

  public void setCompleted(int Completed) {
    this.Completed = Completed;
    dataChanged = true;
  }

  public int getContactId() {
    return(ContactId);
  }

  public void setContactId(int ContactId) {
    this.ContactId = ContactId;
    dataChanged = true;
  }
  
  public int getCompletedStatus() {
    return(iCompleted);
  }  

  public void setCompletedStatus(int iCompleted) {
    this.iCompleted = iCompleted;
    dataChanged = true;
  }  
  
  /**
   * Any nonzero stored value counts as true.
   */
  public boolean isPHA() {
    return bIsPHA == 0 ? false : true;
  }
        
  public int getNumberOfSleepingRooms() {
    return(SleepingRooms);
  }    

  public void setNumberOfSleepingRooms(int SleepingRooms) {
    this.SleepingRooms = SleepingRooms;
    dataChanged = true;
  }        
  
  public String getResultField0() {
    return(ResultField0);
  }   

  /**
   * None of the result-field setters mark the object changed, so these values reach the database
   * only if another marking setter runs before Update.
   */
  public void setResultField0(String ResultField0) {
    this.ResultField0 = ResultField0;
  }      
  
  public String getResultField1() {
    return(ResultField1);
  } 
  
  public void setResultField1(String ResultField1) {
    this.ResultField1 = ResultField1;
  }   
  
  public String getResultField2() {
    return(ResultField2);
  }    

  public void setResultField2(String ResultField2) {
    this.ResultField2 = ResultField2;
  }     
  
  public String getResultField3() {
    return(ResultField3);
  } 
  
  public void setResultField3(String ResultField3) {
    this.ResultField3 = ResultField3;
  }  
  
  public String getResultField4() {
    return(ResultField4);
  }   

  public void setResultField4(String ResultField4) {
    this.ResultField4 = ResultField4;
  }    

  public long gethTenantAgreement() {
    return(hTenantAgreement);
  }   

  public void sethTenantAgreement(long hTenantAgreement) {
    this.hTenantAgreement = hTenantAgreement;
    dataChanged = true;
  }   

  public int getBedrooms() {
    return(Bedrooms);
  }    

  public void setBedrooms(int Bedrooms) {
    this.Bedrooms = Bedrooms;
    dataChanged = true;
  }        
  
  public int getBaths() {
    return(Baths);
  }    

  public void setBaths(int Baths) {
    this.Baths = Baths;
    dataChanged = true;
  }        

  public String getStructureType() {
    return(StructureType);
  }

  public void setStructureType(String StructureType) {
    this.StructureType = StructureType;
    dataChanged = true;
  }        

  public String getYearBuilt() {
    return(YearBuilt);
  }        

  public void setYearBuilt(String YearBuilt) {
    this.YearBuilt = YearBuilt;
    dataChanged = true;
  }        

  public int getHearingAccess() {
    return(HearingAccess);
  }        

  public void setHearingAccess(int HearingAccess) {
    this.HearingAccess = HearingAccess;
    dataChanged = true;
  }        

  public int getMobilityAccess() {
    return(MobilityAccess);
  }        

  public void setMobilityAccess(int MobilityAccess) {
    this.MobilityAccess = MobilityAccess;
    dataChanged = true;
  }        

  public int getVisualAccess() {
    return(VisualAccess);
  }        

  public void setVisualAccess(int VisualAccess) {
    this.VisualAccess = VisualAccess;
    dataChanged = true;
  }        

  /**
   * The Original fields have no setters; Update writes them back exactly as they were loaded.
   */
  public int getOriginalId() {
    return(OriginalId);
  }        

  public String getOriginalName() {
    return(OriginalName);
  }        

  public String getOriginalInspectedDate() {
    return(OriginalInspectedDate);
  }        

  public String getOriginalPrimaryResult() {
    return(OriginalPrimaryResult);
  }        

  public String getOriginalSecondaryResult() {
    return(OriginalSecondaryResult);
  }        

  public String getOriginalNote() {
    return(OriginalNote);
  }  

  /**
   * Returns the internal array itself, or null when the inspection has no contact links.
   */
  public Long[] getContactIds() {
    return contactIds;
  }
  
  /**
   * Builds one Tenant per linked contact id on the first call and caches the array. A tenant that
   * fails to load is logged and leaves a null slot. The method returns null when there are no
   * contacts, so the build is retried on later calls.
   */
  public Tenant[] Tenants() {
    if (myTenants == null) {
      if (contactIds != null && contactIds.length > 0) {
        myTenants = new Tenant[contactIds.length];
        for (int i = 0; i < contactIds.length; i++) {
          try {
            myTenants[i] = new Tenant(contactIds[i].longValue());
          } catch (Exception ex) {
            Log.d(Global.DEBUG_TAG, ex.getMessage());
          }
        }
      }
    }
    return myTenants;
  }
  
}
