/*
 * Synchronizes the local database with a remote XML service through static methods that share
 * state only via Global.config, Global.ds and Global.service. Nearly every method returns early
 * when the configured username is empty. Each method may reset some local tables, then chooses a
 * URL. In cloud mode that is a per-operation path under EvremexCloudURL plus the loginalias query;
 * otherwise it is the single webServiceURL. It passes an operation name and up to two string
 * parameters to ReST.getXMLInputStream and feeds the returned stream to a SAX handler. Once the
 * stream and connection are closed, a positive handler error code becomes an Exception carrying
 * the handler's message. Several downloads then copy rows from ...TEMP tables into the live tables
 * inside one Global.ds transaction, and the property downloads page through results by offset and
 * page size until the handler reports no more rows.
 */
package XML;

import DataClasses.InspectionTemplateDetail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import evremex.Android.Inspections.Global;
import evremex.Android.Inspections.R;
import evremex.Android.Inspections.ReST;
import evremex.Android.Inspections.SyncService;

/**
 * Has no fields of its own, so one call affects another only through the shared Global objects;
 * two methods that reset the same table, such as Tenant, wipe each other's rows.
 */
public class SAX
{
    /**
     * Downloads the user-defined values and swaps the nine tables reset below into their live form
     * in one transaction. Primary status and severity rows with an Id of zero or below survive the
     * swap. A negative row whose Text matches a server row is merged into that server row:
     * inspections are repointed to the server Id and the negative row is deleted.
     */
    public static void GetUserDefinedValues() throws Exception
    {
        InputStream inputStream = null;
        HttpURLConnection conn = null;

        // A null or empty username returns before any table is touched, so local data stays as it
        // was.
        if(Global.config.username == null || Global.config.username.equals("")){
        	return;
        }

        // These resets run before the request is sent, so a failed request or parse still leaves
        // the tables recreated; each call passes true.
        Global.ds.DropAndCreatePrimaryStatusTable(true);
        Global.ds.DropAndCreateSecondaryStatusTable(true);
        Global.ds.DropAndCreateSeverityTable(true);
        Global.ds.DropAndCreateSchedulingUserDefinedFieldsTable(true);
        Global.ds.DropAndCreateStructureTypeTable(true);
        Global.ds.DropAndCreateInspectionTypeTable(true);
        Global.ds.DropAndCreateResultsUserDefinedFieldsTable(true);
        Global.ds.DropAndCreateSettingsTable(true);
        Global.ds.DropAndCreateTenantAgreementTable(true);

        // A fresh parser is built per call. The handler instance is the only place the parse
        // result lands for the error check after the finally block.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        // The handler type shares the method's name; the compiler tells them apart because one is
        // a type and the other a method.
        GetUserDefinedValues handler = new GetUserDefinedValues();

        try
        {
            URL url;
            // In cloud mode the operation is chosen by URL path and the alias goes in the query.
            // Otherwise one webServiceURL serves every operation, and only the name given to
            // getXMLInputStream tells them apart.
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "userdefined/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // getXMLInputStream receives the connection already opened above and returns the
            // stream the parser consumes. This operation sends both parameters as null.
            inputStream = ReST.getXMLInputStream(conn, "GetUserDefinedValues", null, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // Only a positive code counts as failure, so zero or a negative code lets the copy
        // proceed. The check runs after the finally block, so the connection is already closed
        // when it throws.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

        try
        {
            // Every delete-and-copy step runs inside this transaction. SetTransactionSuccessful is
            // reached only if all of them complete, and EndTransaction in the finally block runs
            // on every path.
            Global.ds.BeginTransaction();

            // Only positive ids are cleared. Example: local rows 3 and -2 with TEMP rows 3 and 5
            // end as 3 and 5 from the server, plus -2, which is kept for the remap below.
            Global.ds.Delete("PrimaryStatus" , "Id>0");
            // This method writes nothing into PrimaryStatusTEMP itself. The copy takes whatever
            // that table holds once the parse has finished.
            Global.ds.ExecuteNonQuery("INSERT INTO PrimaryStatus(Id, Text) SELECT Id, Text FROM PrimaryStatusTEMP" );

            Cursor primaryStatusAddedNow = null;
            try{
            	// Pairs each surviving negative row with the server row of equal Text. For local
            	// -2 "Pending" and server 5 "Pending", inspections move from -2 to 5 and row -2 is
            	// deleted. A negative row with no matching Text stays as it is.
            	primaryStatusAddedNow = Global.ds.Read("SELECT p.Id oldId, pt.Id newId FROM PrimaryStatus p join PrimaryStatusTEMP pt ON p.Text=pt.Text WHERE p.Id < 0");
            	while(primaryStatusAddedNow.moveToNext())
            	{
            		// Columns are found by the aliases oldId and newId set in the query, so
            		// renaming an alias means changing these lookups as well.
            		long oldId = primaryStatusAddedNow.getLong(primaryStatusAddedNow.getColumnIndex("oldId"));
            		long newId = primaryStatusAddedNow.getLong( primaryStatusAddedNow.getColumnIndex("newId"));
                       	
            		// A new ContentValues for each row carries only the foreign key, so Update
            		// changes no other column of the inspection.
            		ContentValues cv = new ContentValues();

            		cv.put("PrimaryStatusId", newId);                       	
            		// If TEMP holds two rows with the same Text, the join gives two pairs for one
            		// oldId. Only the first pair processed moves any inspections, because after it
            		// no row still has oldId.
            		Global.ds.Update("Inspection", cv, "PrimaryStatusId = "+oldId);
            		// When isUpgrading1To3 reports an upgrade in progress, InspectionOLD also
            		// holds PrimaryStatusId values. It is remapped with the same pair so both
            		// tables point at the server Id.
            		if(Global.ds.isUpgrading1To3()){
            			Global.ds.Update("InspectionOLD", cv, "PrimaryStatusId = "+oldId);
            		}
                    
            		// The old status row is removed only after both updates, so no inspection is
            		// left pointing at a deleted Id.
            		Global.ds.Delete("PrimaryStatus", "Id = " + oldId);
                }
            }finally{
            	if(primaryStatusAddedNow != null){
            		primaryStatusAddedNow.close();
            	}
            }
                
            // A null where clause removes every row. Unlike primary status and severity, no local
            // row survives here or in any table copied after severity.
            Global.ds.Delete("SecondaryStatus" , null);
            Global.ds.ExecuteNonQuery("INSERT INTO SecondaryStatus(Id, Text) SELECT Id, Text FROM SecondaryStatusTEMP " );

            // Same rule as for primary status: ids of zero or below are kept so the remap below
            // can match them by Text.
            Global.ds.Delete("Severity" , "Id > 0");
            Global.ds.ExecuteNonQuery("INSERT INTO Severity(Id, Text) SELECT Id, Text FROM SeverityTEMP " );

            Cursor severityAddedNow = null;
            try{
            	// Mirrors the primary status merge using SeverityId. Example: local -1 "High" and
            	// server 4 "High" move Inspection rows from -1 to 4, then row -1 is removed.
            	severityAddedNow = Global.ds.Read("SELECT s.Id oldId, st.Id newId FROM Severity s join SeverityTEMP st ON s.Text=st.Text WHERE s.Id < 0");
            	while(severityAddedNow.moveToNext())
            	{
            		long oldId = severityAddedNow.getLong(severityAddedNow.getColumnIndex("oldId"));
            		long newId = severityAddedNow.getLong( severityAddedNow.getColumnIndex("newId"));
                        	
            		ContentValues cv = new ContentValues();
                    cv.put("SeverityId", newId);                       	
                    Global.ds.Update("Inspection", cv, "SeverityId = "+oldId);
                    if(Global.ds.isUpgrading1To3()){
                    	Global.ds.Update("InspectionOLD", cv, "SeverityId = "+oldId);
                    }

                    Global.ds.Delete("Severity", "Id = " + oldId);
                }
            }finally{
            	if(severityAddedNow != null){
            		severityAddedNow.close();
            	}
            }

            Global.ds.Delete("SchedulingUserDefinedFields" , null);
            // Both sides name the same columns. A TEMP column missing from the list is ignored,
            // and a listed column absent from either table makes the statement fail before
            // SetTransactionSuccessful.
            Global.ds.ExecuteNonQuery("INSERT INTO SchedulingUserDefinedFields(Id, Text, List) SELECT Id, Text, List FROM SchedulingUserDefinedFieldsTEMP " );

            Global.ds.Delete("StructureType" , null);
            // StructureType carries two list columns, copied unchanged from the staging table.
            Global.ds.ExecuteNonQuery("INSERT INTO StructureType(Id, NamesList, ValuesList) SELECT Id, NamesList, ValuesList FROM StructureTypeTEMP " );

            Global.ds.Delete("InspectionType"  , null);
            // Only Id and NamesList are copied for inspection types.
            Global.ds.ExecuteNonQuery("INSERT INTO InspectionType(Id, NamesList) SELECT Id, NamesList FROM InspectionTypeTEMP " );

            Global.ds.Delete("ResultsUserDefinedFields" , null);
            // Results fields use the same three-column layout as the scheduling fields copied
            // above.
            Global.ds.ExecuteNonQuery("INSERT INTO ResultsUserDefinedFields(Id, Text, List) SELECT Id, Text, List FROM ResultsUserDefinedFieldsTEMP " );

            Global.ds.Delete("Settings" , null);
            // Settings is replaced wholesale, so any local edits to these columns are lost at each
            // sync.
            Global.ds.ExecuteNonQuery("INSERT INTO Settings(Id, bRequirePhotoOnFail, bSetPrimaryStatus) SELECT Id, bRequirePhotoOnFail, bSetPrimaryStatus FROM SettingsTEMP " );

            Global.ds.Delete("TenantAgreement" , null);
            // TenantAgreement keeps its iOrder column from the server, so the order the server
            // sent survives the copy.
            Global.ds.ExecuteNonQuery("INSERT INTO TenantAgreement(Id, Text, iOrder) SELECT Id, Text, iOrder FROM TenantAgreementTEMP " );

            // Marked only after the last copy, so an exception from any earlier statement leaves
            // the transaction unmarked when EndTransaction runs.
            Global.ds.SetTransactionSuccessful();
        }
        finally
        {
            // Runs on success and on failure; whether the copies persist depends only on whether
            // the line above was reached.
            Global.ds.EndTransaction();
        }
    }

    /**
     * Resets five inspection-related tables and requests inspections for basePropCode, sending the
     * date stored for this request type. No staging copy follows, so apart from the resets the
     * effect on local data comes from the parse alone.
     */
    public static void GetInspections(String basePropCode) throws Exception 
    {
        // An empty username skips everything, including the table resets.
        if(!Global.config.username.equals("")){

            // The resets come before the stored date is read and before the request, so a failed
            // download leaves these five tables recreated.
            Global.ds.DropAndCreateInspDetailTable(true);
            Global.ds.DropAndCreateInspectionTable(true);
            Global.ds.DropAndCreateObservationTable(true);
            Global.ds.DropAndCreateInspectionXContactTable(true);
            Global.ds.DropAndCreateDetailXContactTable(true);

            // The date is looked up by the GET_INSPECTIONS type string and sent as the second
            // request parameter next to basePropCode.
            String requestDate = Global.ds.getWSRequestDate(SyncService.DatedWSRequestType.GET_INSPECTIONS.stringValue());

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            GetInspectionsHandler handler = new GetInspectionsHandler();

            InputStream inputStream = null;
            HttpURLConnection conn = null;
            try
            {
                URL url;
                if(Global.config.Pref_Use_YARDICLOUD) {
                	url = new URL(Global.config.EvremexCloudURL + "inspection/get?loginalias=" + Global.config.serverAlias);
                }
                else {
                	url = new URL(Global.config.webServiceURL);
                }
                
                conn = (HttpURLConnection) url.openConnection();
                // Operation name, property code and date are the three inputs that shape this
                // request.
                inputStream = ReST.getXMLInputStream(conn, "GetInspections", basePropCode, requestDate);
                sp.parse(inputStream, handler);
            }
            finally{
            	if(inputStream != null){
            		inputStream.close();
            	}
            	if(conn != null){
            		conn.disconnect();
            	}
            }

            // The failure surfaces only after the connection is closed, and the tables reset above
            // stay reset.
            if (handler.getErrorCode() > 0){
                throw new Exception(handler.getErrorMessage());
            }
        }
    }
    
    /**
     * Refreshes the unassigned inspection list while keeping the local record identified by
     * inspId. Downloaded rows are added only where their hMy is not already present, so the kept
     * record is never overwritten. Example: with 42 kept and the server returning 42 and 43, only
     * 43 is inserted.
     */
    public static void GetUnassignedInspections(String basePropCode, Long inspId) throws Exception 
    {
        if(!Global.config.username.equals("")){

            // Clearing all rows except inspId runs before the reset call on the next line; the two
            // must stay in this order.
            Global.ds.ClearUnassignedInspectionTableExcept(inspId);
            // true is passed here, as in most resets in this class.
            Global.ds.DropAndCreateUnassignedInspectionTable(true);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            GetUnassignedInspectionsHandler handler = new GetUnassignedInspectionsHandler();

            InputStream inputStream = null;
            HttpURLConnection conn = null;
            try
            {
                URL url;
                if(Global.config.Pref_Use_YARDICLOUD) {
                	url = new URL(Global.config.EvremexCloudURL + "inspection/getunassigned?loginalias=" + Global.config.serverAlias);
                }
                else {
                	url = new URL(Global.config.webServiceURL);
                }
                
                conn = (HttpURLConnection) url.openConnection();
                // No date is sent here, unlike in GetInspections, so the request carries only the
                // property code.
                inputStream = ReST.getXMLInputStream(conn, "GetUnassignedInspections", basePropCode, null);

                sp.parse(inputStream, handler);
            }
            finally{
            	if(inputStream != null){
            		inputStream.close();
            	}
            	if(conn != null){
            		conn.disconnect();
            	}
            }

            // On a positive error code the method throws before the transaction, so nothing from
            // UnassignedInspectionTEMP is copied.
            if (handler.getErrorCode() > 0){
                throw new Exception(handler.getErrorMessage());
            }
            
            // A single statement is wrapped, so a failure part-way inserts none of the rows.
            try
            {
                Global.ds.BeginTransaction();                

                // No target columns are named, so the SELECT list must match
                // UnassignedInspection's column count and order exactly; a new table column has to
                // be added here in the same position. HMY and hMy refer to the same column because
                // unquoted SQL identifiers ignore case.
                Global.ds.ExecuteNonQuery("INSERT INTO UnassignedInspection "+
                						  "SELECT hMy, bAssigned, PropertyCode, BuildingCode, UnitCode, " +
                						  "AssetCode, RoomCode, TenantCode, TemplateCode, InspectionEntity, " +
                						  "InspectionType, RequestDate, ScheduledDate, ScheduledTime, Notes, " +
                						  "UserDefined0, UserDefined1, UserDefined2, UserDefined3,  " +
                						  "UserDefined4, PrimaryPhone, Email, Address1, Address2, City, State, ZipCode,  " +
                						  "Duration " +
                						  "FROM UnassignedInspectionTEMP " +
                						  "WHERE HMY NOT IN (SELECT HMY FROM UnassignedInspection)" );                              
                
                Global.ds.SetTransactionSuccessful();
            }
            finally
            {
                Global.ds.EndTransaction();
            }
            
        }
    }
    
    /**
     * Loads property, unit, asset, room, tenant and PHA data for each code in the ^-separated
     * basePropCode. Each property's units are paged with the size from
     * numberOfUnits2LoadPerRequest. A progress message goes to Global.service before every
     * request.
     */
    public static void GetPropUnitInfo(Context context, String basePropCode) throws Exception 
    {
        if(!Global.config.username.equals("")){

            // The seven resets happen once, before any request, and not again for each property.
            Global.ds.DropAndCreatePropTable(true);
            Global.ds.DropAndCreateUnitTable(true);
            Global.ds.DropAndCreateAssetTable(true);
            Global.ds.DropAndCreateRoomTable(true);
            Global.ds.DropAndCreateTenantTable(true);
            Global.ds.DropAndCreateUnitPHAInfoTable(true);
            Global.ds.DropAndCreateTenantPHAInfoTable(true);

            // The date is read once for the whole code string, so every property in the list is
            // requested with the same date.
            String requestDate = Global.ds.getPropertyWSRequestDate(basePropCode);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            String[] propCodes;
            // "" would split into one empty element and send a request without a property code.
            // Zero elements skip the loop, though the tables are already reset. "A^B^" splits into
            // A and B because trailing empty strings are dropped, while "A^^B" keeps an empty
            // middle code.
            if(basePropCode.length()>0){
            	propCodes = basePropCode.split("\\^");
            }
            else{
            	propCodes = new String[0]; //just for the loop
            }

            // Used only in progress text: "A^B" is shown as "A, B".
            String _propCodes = basePropCode.replace("^", ", ");
            
            InputStream inputStream = null;
            HttpURLConnection conn = null;
            
            // fromValue is the offset of the next page and toValue the page size. toValue never
            // changes, so with a size of 100 one property is requested at offsets 0, 100, 200 and
            // so on.
            int fromValue = 0;
            int toValue = Global.config.numberOfUnits2LoadPerRequest;

            
            // The handler is declared inside this loop, so it is null on each property's first
            // page and the first-page message is chosen.
            for(String propCode : propCodes){
	            GetPropUnitInfoHandler handler=null;
	            String requestParams = "" ;
	            String progressMessage = "";
	            
	            // Reset for each property so its paging starts at offset 0.
	            fromValue = 0;
	            
	            // Exits only by the break when a page reports hasMore false, or by an exception;
	            // the loop sets no page limit of its own.
	            while(true){
	            
		            // Default text naming the property, overwritten below when the server version
		            // supports paged messages.
		            progressMessage = context.getString(R.string.receiving_data_for_property_, propCode, _propCodes);
	            		 
		            // Paged text is used only from webVersion 3.3 upward. If webVersion holds the
		            // float 3.3f, that value widened to double is slightly below 3.3 and fails the
		            // first test, so the equality test catches it.
		            if(Global.webVersion > 3.3 || Global.webVersion == 3.3f){
		            	// The range end is clamped to totalRecords: offset 200, size 100 and 250
		            	// records display 200, 250, 250 rather than 300 as the end.
		            	if(handler!=null){
		            		if(handler.hasMore)
		            			progressMessage = context.getString(R.string.receiving_data_for_property_units_more_, propCode, _propCodes, fromValue, fromValue+toValue>handler.totalRecords?handler.totalRecords:fromValue+toValue, handler.totalRecords);
		            		else
		            			progressMessage = context.getString(R.string.receiving_data_for_property_units_first_, propCode, _propCodes, 1, toValue);
		            	}
		            	else{
		            		// The first page always shows 1 to the page size, because the total is
		            		// not known before the first response.
		            		progressMessage = context.getString(R.string.receiving_data_for_property_units_first_, propCode, _propCodes, 1, toValue);
		            		
		            	}
		            }
	            
		            // Global.service can be null, so progress is posted only when it is set.
		            if(Global.service != null)
		            	Global.service.setSyncPropgressMessage(progressMessage); 
	            
	                // The constructor flag is true only at offset 0, so the handler is told
	                // whether this page is a property's first.
	                handler = new GetPropUnitInfoHandler(fromValue==0);
	
		            try
		            {
		                URL url;
		                if(Global.config.Pref_Use_YARDICLOUD) {
		                	url = new URL(Global.config.EvremexCloudURL + "entity/propertyunitinfo/get?loginalias=" + Global.config.serverAlias);
		                }
		                else {
		                	url = new URL(Global.config.webServiceURL);
		                }
		                
		                conn = (HttpURLConnection) url.openConnection();
		
		    			// Offset, page size and property joined by ^: offset 100, size 50 and
		    			// property "P1" give "100^50^P1".
		    			requestParams = fromValue + "^" + toValue + "^" + propCode;
		                inputStream = ReST.getXMLInputStream(conn, "GetPropertyUnitInfo", requestParams, requestDate);
		                // The same parser instance is reused for every page and property, with a
		                // new handler each time.
		                sp.parse(inputStream, handler);
		            }
		            finally{
		            	if(inputStream != null){
		            		inputStream.close();
		            	}
		            	if(conn != null){
		            		conn.disconnect();
		            	}
		            }
		            
		            // An error on any page ends the method, so later pages and later properties in
		            // the list are not requested.
		            if (handler.getErrorCode() > 0){
		                throw new Exception(handler.getErrorMessage());
		            }
		            
		            // The offset moves by one page only when more remain. Example: size 100,
		            // hasMore true at offset 0, so the next request starts at 100.
		            if(handler.hasMore)
		            	fromValue += toValue;
		            
		            // A page with hasMore false ends this property and moves on to the next code.
		            if(!handler.hasMore) break;
				
	            }
	
            }
        }
    }
        

    /**
     * Same paging as GetPropUnitInfo, but with one series of requests for all properties and no
     * property code. It also resets Building. The progress text is a fixed properties message with
     * the unit range appended.
     */
    public static void GetPropertiesInfo(Context context) throws Exception
    {
    	
    	if(!Global.config.username.equals("")){

	    	// Building is reset here but not in GetPropUnitInfo; the other seven resets match that
	    	// method.
	    	Global.ds.DropAndCreatePropTable(true);
	        Global.ds.DropAndCreateBuildingTable(true);
	        Global.ds.DropAndCreateUnitTable(true);
	        Global.ds.DropAndCreateAssetTable(true);
	        Global.ds.DropAndCreateRoomTable(true);
	        Global.ds.DropAndCreateTenantTable(true);
	        Global.ds.DropAndCreateUnitPHAInfoTable(true);
	        Global.ds.DropAndCreateTenantPHAInfoTable(true);
	        
	        // null is passed where GetPropUnitInfo passes its code list.
	        String requestDate = Global.ds.getPropertyWSRequestDate(null);
	
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        // Declared outside the loop so the previous page's hasMore and totalRecords shape the
	        // next message.
	        GetPropUnitInfoHandler handler=null;
	            
	        InputStream inputStream = null;
	        HttpURLConnection conn = null;
	        
	        String requestParams = "" ;
	        String progressMessage = "";
	        
	        int fromValue = 0;
	        // The page size comes from configuration and stays fixed for the whole download.
	        int toValue = Global.config.numberOfUnits2LoadPerRequest;
	        
	        
	        // Ends only when a page reports hasMore false or an error is thrown.
	        while(true){
	        	
	        	progressMessage = context.getString(R.string.receiving_data_for_properties);
            		 
	            // Example: after a page with hasMore true, offset 100, size 100 and 150 records
	            // append the range 100, 150, 150.
	            if(handler!=null){
	            	if(handler.hasMore)
	            		progressMessage += context.getString(R.string.receiving_data_for_units_more_, fromValue, fromValue+toValue>handler.totalRecords?handler.totalRecords:fromValue+toValue, handler.totalRecords);
	            	else
	            		progressMessage += context.getString(R.string.receiving_data_for_units_first_, 1, toValue);
	            }
	            else{
	            	progressMessage += context.getString(R.string.receiving_data_for_units_first_, 1, toValue);
	            }
	            
	            if(Global.service != null)
	            	Global.service.setSyncPropgressMessage(progressMessage); 
	        
	            // A new handler per page, told whether it is the first page by the offset being 0.
	            handler = new GetPropUnitInfoHandler(fromValue==0);
	
	            try
	            {
	                URL url;
	                if(Global.config.Pref_Use_YARDICLOUD) {
	                	url = new URL(Global.config.EvremexCloudURL + "entity/propertyunitinfo/get?loginalias=" + Global.config.serverAlias);
	                }
	                else {
	                	url = new URL(Global.config.webServiceURL);
	                }
	                
	                conn = (HttpURLConnection) url.openConnection();
	
	            	// The trailing separator leaves the third field empty where GetPropUnitInfo
	            	// sends a code: offset 0 and size 100 give "0^100^".
	            	requestParams = fromValue + "^" + toValue + "^";
	                inputStream = ReST.getXMLInputStream(conn, "GetPropertyUnitInfo", requestParams, requestDate);
	                sp.parse(inputStream, handler);
	            }
	            finally{
	            	if(inputStream != null){
	            		inputStream.close();
	            	}
	            	if(conn != null){
	            		conn.disconnect();
	            	}
	            }
	            
	            // No transaction wraps this method, so a failing page ends the download without
	            // undoing earlier pages or the resets.
	            if (handler.getErrorCode() > 0)
	            {
	                throw new Exception(handler.getErrorMessage());
	            }
	            // Advances by exactly one page size, keeping offsets at multiples of toValue.
	            if(handler.hasMore)
	            	fromValue += toValue;
	            
	            // The loop stops on the first page that reports no more data.
	            if(!handler.hasMore) break;

			
	        }
    	}
    }

    

    /**
     * Refreshes template headers and ListProp2 for basePropCode. The two TEMP tables are copied
     * into the live tables in one transaction after a successful parse.
     */
    public static void VerifyInspectionTemplates(String basePropCode)
            throws Exception {
    	
    	// Null or empty username: returns before resetting anything.
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        // Both resets run before the request, so they take effect even if the request or parse
        // fails.
        Global.ds.DropAndCreateTemplateHeaderTable(true);

        Global.ds.DropAndCreateListProp2Table(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        VerifyInspectionTemplatesHandler handler = new VerifyInspectionTemplatesHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/verify?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // Only the property code is sent; no date is involved in verifying templates.
            inputStream = ReST.getXMLInputStream(conn, "VerifyInspectionTemplates", basePropCode, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // On a positive code the live TemplateHeader and ListProp2 rows are left untouched,
        // because the copy below never starts.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

        try
        {
            // Both table swaps commit or fail together.
            Global.ds.BeginTransaction();
            
            Global.ds.Delete("TemplateHeader" , null);
            // The column list is repeated on both sides, so a new TemplateHeader column must be
            // added to both lists to be copied.
            Global.ds.ExecuteNonQuery("INSERT INTO TemplateHeader(hMy, hRootDetail, sName, sDescription, hTemplateType, iMaxLevel, hPropList, iRequireTenantSignature, iRequireInspectorSignature, iRequireWONotes) SELECT hMy, hRootDetail, sName, sDescription, hTemplateType, iMaxLevel, hPropList, iRequireTenantSignature, iRequireInspectorSignature, iRequireWONotes FROM TemplateHeaderTEMP " );

            Global.ds.Delete("ListProp2" , null);
            // ListProp2 is replaced in full, with four columns copied by name.
            Global.ds.ExecuteNonQuery("INSERT INTO ListProp2(hProperty, hPropList, iLevel, iType) SELECT hProperty, hPropList, iLevel, iType FROM ListProp2TEMP " );

            Global.ds.SetTransactionSuccessful();
        }
        finally
        {
            Global.ds.EndTransaction();
        }
        
    }

    /**
     * Downloads template details since the stored date and merges them into TemplateDetail. How
     * much is replaced depends on webVersion, and the count of synced templates is stored on
     * Global.service.
     */
    public static void GetInspectionTemplates(String basePropCode)
            throws Exception
    {
    	
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        Global.ds.DropAndCreateTemplateDetailTable(true);
        
        // The date is keyed by the GET_INSPECTION_TEMPLATES type string, separate from the one
        // GetInspections uses.
        String requestDate = Global.ds.getWSRequestDate(SyncService.DatedWSRequestType.GET_INSPECTION_TEMPLATES.stringValue());

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetInspectionTemplatesHandler handler = new GetInspectionTemplatesHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // Property code and date are sent together, as in GetInspections.
            inputStream = ReST.getXMLInputStream(conn, "GetInspectionTemplates", basePropCode, requestDate);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // On failure the live TemplateDetail rows stay untouched, since the transaction below
        // never starts.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

        try
        {
            // The delete, the copy and the count run inside one transaction.
            Global.ds.BeginTransaction();
            
            // Older servers replace all template details; newer ones only the received templates
            if(Global.webVersion < 4.01){
            	// Below 4.01 the whole table is cleared, so templates missing from this download
            	// disappear locally.
            	Global.ds.Delete("TemplateDetail" , null);
            }
            else{
            	// From 4.01 on only the templates present in this download are replaced. If TEMP
            	// holds details for templates 7 and 9, the details of template 3 stay.
            	Global.ds.Delete("TemplateDetail" , "hTemplate IN (SELECT DISTINCT hTemplate FROM TemplateDetailTEMP)");
            }
            
            // Both column lists come from the same getColNameForSQL call, so their order matches
            // on both sides of the copy.
            Global.ds.ExecuteNonQuery("INSERT INTO TemplateDetail(" + InspectionTemplateDetail.getColNameForSQL() + ") SELECT " + InspectionTemplateDetail.getColNameForSQL() + " FROM TemplateDetailTEMP " );

            Global.ds.SetTransactionSuccessful();
            // Before 4.01 the count is of distinct names of root rows (hParent = 0) across the
            // whole TemplateDetail table after the copy.
            if(Global.webVersion < 4.01){
            	Global.service.numTemplatesSynced = (int)Global.ds.getLong("SELECT COUNT(DISTINCT Name) FROM TemplateDetail WHERE hParent = 0 ORDER BY 1 ", null);
            }
            else{
            	// From 4.01 on only templates in this download are counted, so templates kept from
            	// earlier syncs are excluded.
            	Global.service.numTemplatesSynced = (int)Global.ds.getLong("SELECT COUNT(DISTINCT hTemplate) FROM TemplateDetailTEMP", null);
            }
        }
        finally
        {
            // The count queries run after SetTransactionSuccessful, so if one of them throws, the
            // copy has already been marked successful when this runs.
            Global.ds.EndTransaction();
        }
    }
    
	/***
	 * Sends the login request; connection and parse errors are printed and not rethrown.
	 * @throws Exception When the response reports an error
	 * @return The login response value
	 */    
    public static String LoginRequest() throws Exception
    {
    	// Without a username only non-cloud mode returns early; in cloud mode the request is sent
    	// even with an empty username.
    	if((Global.config.username == null || Global.config.username.equals("")) && !Global.config.Pref_Use_YARDICLOUD){	
    		return "";
    	}

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        // The handler supplies responseValue as well as the error code and message.
        LoginHandler handler = new LoginHandler();
        
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	
                //server alias encoding
               	String _serverAlias = URLEncoder.encode(Global.config.serverAlias, "utf-8");
            	// URLEncoder with UTF-8 turns spaces into + and reserved characters such as & into
            	// percent escapes, so the alias stays a single query value.
            	url = new URL(Global.config.EvremexCloudURL + "login?loginalias=" + _serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // Both request parameters are null, as for GetUserDefinedValues.
            inputStream = ReST.getXMLInputStream(conn, "Login", null, null);
            sp.parse(inputStream, handler);
        } catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // This is the only way a failure reaches the caller; it depends on the handler having
        // recorded a positive code.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

        // Returned exactly as the handler set it; there is no null or empty check here.
        return handler.responseValue;
    }

    /**
     * Sends the given inspection XML to the update operation as its first parameter. No local
     * table is touched; the only result is a possible exception from the handler's error code.
     */
    public static void UpdateInspections(String InspectionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        UpdateInspectionsHandler handler = new UpdateInspectionsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "inspection/update?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // The whole XML string travels as a request parameter through getXMLInputStream.
            inputStream = ReST.getXMLInputStream(conn, "UpdateInspections", InspectionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // A positive code means the server-side update failed; the caller gets the handler's
        // message.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Uploads media XML to the media create operation. It changes nothing locally and reports
     * failure only through the handler's error code.
     */
    public static void UploadData(String MediaXML) throws Exception
    {    	
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        UploadDataHandler handler = new UploadDataHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "media/create?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // MediaXML is passed through unchanged, with no date.
            inputStream = ReST.getXMLInputStream(conn, "UploadData", MediaXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }

    /**
     * Uploads exception XML to the exception create operation in the same single-request form.
     */
    public static void UploadExceptions(String ExceptionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        UploadExceptionsHandler handler = new UploadExceptionsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "exception/create?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // ExceptionXML is sent as is; this method does not build or check it.
            inputStream = ReST.getXMLInputStream(conn, "UploadExceptions", ExceptionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }

    /**
     * Submits inspection XML to the create operation. Any result beyond the error code lives in
     * the handler, which is not returned.
     */
    public static void CreateInspections(String InspectionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        CreateInspectionsHandler handler = new CreateInspectionsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "inspection/create?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // The parameter order matches the other upload methods: operation, XML, then null.
            inputStream = ReST.getXMLInputStream(conn, "CreateInspections", InspectionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }

    /**
     * Submits inspection XML to the assign operation, failing only on the handler's error code.
     */
    public static void AssignInspections(String InspectionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        AssignInspectionsHandler handler = new AssignInspectionsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "inspection/assign?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // No date is sent for assignment.
            inputStream = ReST.getXMLInputStream(conn, "AssignInspections", InspectionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }
    
    /**
     * Submits locally created inspections to the createlocal path. Like the other uploads, it is
     * one request with no local table changes here.
     */
    public static void CreateLocallyCreatedInspection(String InspectionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        CreateLocallyCreatedInspectionHandler handler = new CreateLocallyCreatedInspectionHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "inspection/createlocal?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // The operation name differs from CreateInspections, which is what selects the action
            // in non-cloud mode.
            inputStream = ReST.getXMLInputStream(conn, "CreateLocallyCreatedInspection", InspectionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }
    
    /**
     * Sends inspection XML to the verify operation. Only a positive error code is reported back.
     */
    public static void VerifyInspections(String InspectionXML) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        VerifyInspectionsHandler handler = new VerifyInspectionsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "inspection/verify?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // The XML is the first parameter and the second is null.
            inputStream = ReST.getXMLInputStream(conn, "VerifyInspections", InspectionXML, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }

    /**
     * Resets the Tenant table and then requests tenant data for propUnitCode. No copy step
     * follows.
     */
    public static void GetTenantInfo(String propUnitCode) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        // The reset comes first, so a failed request leaves Tenant recreated.
        Global.ds.DropAndCreateTenantTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetTenantInfoHandler handler = new GetTenantInfoHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/tenant/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // propUnitCode is sent unchanged as the first parameter.
            inputStream = ReST.getXMLInputStream(conn, "GetTenantInfo", propUnitCode, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Requests property security with no parameters after resetting the PropSecurity table.
     */
    public static void GetPropertySecurity() throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        // The only reset in this class called with false rather than true.
        Global.ds.DropAndCreatePropSecurityTable(false);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetPropertySecurityHandler handler = new GetPropertySecurityHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/propertysecurity/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // Both request parameters are null, so the request depends only on the login state and
            // URL.
            inputStream = ReST.getXMLInputStream(conn, "GetPropertySecurity", null, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Resets both PHA tables, the same two that GetPropUnitInfo and GetPropertiesInfo reset, then
     * requests PHA data for phaBasePropCode.
     */
    public static void GetPHAInfo(String phaBasePropCode) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        Global.ds.DropAndCreateUnitPHAInfoTable(true);
        Global.ds.DropAndCreateTenantPHAInfoTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetPHAInfoHandler handler = new GetPHAInfoHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/pha/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // The property code argument is sent as is, without splitting on ^.
            inputStream = ReST.getXMLInputStream(conn, "GetPHAInfo", phaBasePropCode, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Resets Tenant and requests the tenants of the units under basePropCode.
     */
    public static void GetUnitTenants(String basePropCode) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        Global.ds.DropAndCreateTenantTable(true);


        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetUnitTenantsHandler handler = new GetUnitTenantsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/unittenants/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // This overload sends the property code alone; the two-argument overload appends a
            // unit code.
            inputStream = ReST.getXMLInputStream(conn, "GetUnitTenants", basePropCode, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Requests the tenants of one unit. The property codes and the unit code travel as one
     * ^-joined string.
     */
    public static void GetUnitTenants(String propertyCodes, String unitCode) throws Exception
    {
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        // The same reset as the one-argument overload, so either call replaces all Tenant rows.
        Global.ds.DropAndCreateTenantTable(true);


        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetUnitTenantsHandler handler = new GetUnitTenantsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/unittenants/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // ("P1^P2", "U5") gives "P1^P2^U5", so the unit code is always the last field.
            inputStream = ReST.getXMLInputStream(conn, "GetUnitTenants", propertyCodes + "^" + unitCode, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }

    }

    /**
     * Uploads PHA XML to the PHA update operation; no local tables change here.
     */
    public static void UpdatePHAInfo(String PHAXMLData) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        UpdatePHAInfoHandler handler = new UpdatePHAInfoHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/pha/update?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // PHAXMLData is passed through unchanged as the first parameter.
            inputStream = ReST.getXMLInputStream(conn, "UpdatePHAInfo", PHAXMLData, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }
        
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }

    /**
     * Resets the Owner table and then requests owner data with the given input string.
     */
    public static void GetOwnerInfo(String getPropertyOwnerInfoInput) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        Global.ds.DropAndCreateOwnerTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetOwnerInfoHandler handler = new GetOwnerInfoHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/owner/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            conn = (HttpURLConnection) url.openConnection();
            // The input string is forwarded unchanged.
            inputStream = ReST.getXMLInputStream(conn, "GetOwnerInfo", getPropertyOwnerInfoInput, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
    }


	/**
	 * Returns the ids of the original media for one entity. The result is an empty list when no
	 * username is set; otherwise it is the list held by the handler after the parse.
	 */
	public static List<String> GetOriginalMediaIds(String entityType, String entityId, boolean sectionSV, String supportingDocType) throws Exception{
		List<String> ids = new ArrayList<String>();
		
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return ids;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetOriginalMediaIdsHandler handler = new GetOriginalMediaIdsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "media/originalmediaids/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
    		// Because entityType is a String, each + is concatenation and the char '^' is added as
    		// text. sectionSV prints as true or false: ("Unit", "12", true, "PDF") gives
    		// "Unit^12^true^PDF", and a null argument appears as "null".
    		String requestParams = entityType + '^' + entityId + '^' + sectionSV + '^' + supportingDocType;
            
            conn = (HttpURLConnection) url.openConnection();
            inputStream = ReST.getXMLInputStream(conn, "GetOriginalMediaIds", requestParams, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // A failure throws before the ids are returned, so the caller never sees a partial list.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
        
        // Returns the handler's own list; the list built at the top is used only by the early
        // return.
        return handler.ids;
	}

	/**
	 * Fetches one original media item. requestParams is sent unchanged, and the four identifiers
	 * go only to the handler's constructor, so handling the received media is left to the handler.
	 */
	public static void GetOriginalMedia(String requestParams, String mediaId, String docType, String code, String mediaKey) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetOriginalMediaHandler handler = new GetOriginalMediaHandler(mediaId, docType, code, mediaKey);

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "media/originalmedia/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // The caller builds requestParams in full; this method does not check its format.
            inputStream = ReST.getXMLInputStream(conn, "GetOriginalMedia", requestParams, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // Nothing is returned on success; the outcome lives in whatever the handler did during the
        // parse.
        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
	}
	
	/**
	 * The image version of GetOriginalMediaIds: the same return rules, without the supporting
	 * document type.
	 */
	public static List<String> GetOriginalImagesIds(String entityType, String entityId, boolean sectionSV) throws Exception{
		List<String> ids = new ArrayList<String>();
		
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return ids;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetOriginalImagesIdsHandler handler = new GetOriginalImagesIdsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "media/originalimageids/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
    		// ("Room", "8", false) gives "Room^8^false".
    		String requestParams = entityType + '^' + entityId + '^' + sectionSV;
            
            conn = (HttpURLConnection) url.openConnection();
            inputStream = ReST.getXMLInputStream(conn, "GetOriginalImagesIds", requestParams, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
        
        return handler.ids;
	}
	
	/**
	 * Fetches one original image with a caller-built requestParams, giving the handler imageId,
	 * code and containerType.
	 */
	public static void GetOriginalImage(String requestParams, String imageId, String code, String containerType) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetOriginalImageHandler handler = new GetOriginalImageHandler(imageId, code, containerType);

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "media/originalimage/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // Parameters are forwarded exactly as given, with no date.
            inputStream = ReST.getXMLInputStream(conn, "GetOriginalImage", requestParams, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
	}
	
	/**
	 * Downloads template attachments for the ^-style list hTemplates. supportingDocType is given
	 * only to the handler and is not sent in the request.
	 */
	public static void GetTemplateAttachments(String supportingDocType, String hTemplates) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetTemplateAttachmentHandler handler = new GetTemplateAttachmentHandler(supportingDocType);

        // Fixed English text rather than a string resource, posted only when Global.service is
        // set.
        if(Global.service!=null)
            Global.service.setSyncPropgressMessage("Loading template attachments");


        InputStream inputStream = null;
        HttpURLConnection conn = null;

        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/attachments/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
            conn = (HttpURLConnection) url.openConnection();
            // hTemplates is the only request parameter.
            inputStream = ReST.getXMLInputStream(conn, "GetTemplateAttachments", hTemplates, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0)
        {
            throw new Exception(handler.getErrorMessage());
        }
	}
	
    /**
     * The due-diligence version of the paged property download. It resets the DD property and unit
     * tables and sends only offset and page size, with a dedicated request date.
     */
    public static void GetDDPropertiesInfo(Context context) throws Exception 
    {
        if(!Global.config.username.equals("")){

            Global.ds.DropAndCreateDDPropTable(true);
            Global.ds.DropAndCreateDDUnitTable(true);

            // The date comes from its own lookup, separate from the one the regular property
            // download uses.
            String requestDate = Global.ds.getDDPropertyWSRequestDate();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            GetDDPropUnitInfoHandler handler=null;

                      
            InputStream inputStream = null;
            HttpURLConnection conn = null;
            
            int fromValue = 0;
            int toValue = Global.config.numberOfUnits2LoadPerRequest;

            // Ends only when a page reports hasMore false or an error is thrown.
            while(true){
            	String requestParams = "" ;
            	String progressMessage = "";
            
            
	            // The base text differs from GetPropertiesInfo; the unit range suffix is built the
	            // same way.
	            progressMessage = context.getString(R.string.receiving_data_for_due_diligence_properties);
            		 
	            if(handler!=null){
	            	if(handler.hasMore)
	            		progressMessage += context.getString(R.string.receiving_data_for_units_more_, fromValue, fromValue+toValue>handler.totalRecords?handler.totalRecords:fromValue+toValue, handler.totalRecords);
	            	else
	            		progressMessage += context.getString(R.string.receiving_data_for_units_first_, 1, toValue);
	            }
	            else{
	            	progressMessage += context.getString(R.string.receiving_data_for_units_first_, 1, toValue);
	            }
	            
	            if(Global.service != null)
	            	Global.service.setSyncPropgressMessage(progressMessage); 
	            
	                // Told whether this is the first page by the offset being 0, as in the other
	                // paged downloads.
	                handler = new GetDDPropUnitInfoHandler(fromValue==0);
	    
		            try
		            {
		                URL url;
		                if(Global.config.Pref_Use_YARDICLOUD) {
		                	url = new URL(Global.config.EvremexCloudURL + "entity/ddpropertyunitinfo/get?loginalias=" + Global.config.serverAlias);
		                }
		                else {
		                	url = new URL(Global.config.webServiceURL);
		                }
		                
		                conn = (HttpURLConnection) url.openConnection();
		
		    			// Two fields only: offset 0 and size 100 give "0^100".
		    			requestParams = fromValue + "^" + toValue;
		                inputStream = ReST.getXMLInputStream(conn, "GetDDPropertyUnitInfo", requestParams, requestDate);
		                sp.parse(inputStream, handler);
		            }
		            finally{
		            	if(inputStream != null){
		            		inputStream.close();
		            	}
		            	if(conn != null){
		            		conn.disconnect();
		            	}
		            }
		            
		            // A failing page ends the download; there is no transaction to undo earlier
		            // pages.
		            if (handler.getErrorCode() > 0){
		                throw new Exception(handler.getErrorMessage());
		            }

		            // The offset moves forward by one page size only while more pages remain.
		            if(handler.hasMore)
		            	fromValue += toValue;
		            
		            if(!handler.hasMore) break;
				}
			}
        
    }
    
    /**
     * Sends the property and unit lists for verification. It resets no tables and copies nothing.
     */
    public static void VerifyDDPropertiesAndDDUnits(String propertyList, String unitList) throws Exception
    {
    	
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}
    	
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    SAXParser sp = spf.newSAXParser();
	    VerifyDDPropertiesAndDDUnitsHandler handler = new VerifyDDPropertiesAndDDUnitsHandler();
	        
	    InputStream inputStream = null;
	    HttpURLConnection conn = null;
	        
	    try
	    {
	        URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "entity/ddpropertyunitinfo/verify?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
	
	        conn = (HttpURLConnection) url.openConnection();
	        // The two lists are joined with a semicolon rather than ^: "A" and "B" give "A;B".
	        inputStream = ReST.getXMLInputStream(conn, "VerifyDDPropertiesAndDDUnits", propertyList + ";" + unitList, null);
	        sp.parse(inputStream, handler);
	    }
	    finally{
	    	if(inputStream != null){
	    		inputStream.close();
	    	}
	    	if(conn != null){
	    		conn.disconnect();
	    	}
	    }
	        
	    if (handler.getErrorCode() > 0)
	    {
	        throw new Exception(handler.getErrorMessage());
	    }
	    
    }
    
    /**
     * Downloads rating systems for the filter, resets the three rating tables, and after a
     * successful parse replaces the live header, cross-reference and item tables from their TEMP
     * versions in one transaction.
     */
    public static void GetRatingSystems(String filter) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        // The three resets happen before the request and are not undone if it fails.
        Global.ds.DropAndCreateRatingHeaderTable(true);
        Global.ds.DropAndCreateRatingXRefTable(true);
        Global.ds.DropAndCreateRatingItemTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetRatingSystemsHandler handler = new GetRatingSystemsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/rating/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
			conn = (HttpURLConnection) url.openConnection();
            inputStream = ReST.getXMLInputStream(conn, "GetRatingSystems", filter, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        // A positive code stops the method before the transaction, so the live rating tables keep
        // their previous rows.
        if (handler.getErrorCode() > 0){
            throw new Exception(handler.getErrorMessage());
        }
        
        try
        {
            // All three table swaps commit or fail together.
            Global.ds.BeginTransaction();

            Global.ds.Delete("RatingHeader" , null);
            // SELECT * with no column list copies by position, so RatingHeaderTEMP must have the
            // same columns in the same order as RatingHeader.
            Global.ds.ExecuteNonQuery("INSERT INTO RatingHeader SELECT * FROM RatingHeaderTEMP " );
            
            Global.ds.Delete("RatingXRef" , null);
            // The same positional rule applies to RatingXRef and RatingXRefTEMP.
            Global.ds.ExecuteNonQuery("INSERT INTO RatingXRef SELECT * FROM RatingXRefTEMP " );

            Global.ds.Delete("RatingItem" , null);
            // The same positional rule applies to RatingItem and its TEMP table.
            Global.ds.ExecuteNonQuery("INSERT INTO RatingItem SELECT * FROM RatingItemTEMP " );

            Global.ds.SetTransactionSuccessful();
        }
        finally
        {
            Global.ds.EndTransaction();
        }

    }
    
    /**
     * The responsibility version of GetRatingSystems, with the same reset, request and copy order
     * applied to the Resp tables.
     */
    public static void GetResponsibilitySystems(String filter) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        Global.ds.DropAndCreateRespHeaderTable(true);
        Global.ds.DropAndCreateRespXRefTable(true);
        Global.ds.DropAndCreateRespItemTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetResponsibilitySystemsHandler handler = new GetResponsibilitySystemsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/responsibility/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
 			conn = (HttpURLConnection) url.openConnection();
            inputStream = ReST.getXMLInputStream(conn, "GetResponsibilitySystems", filter, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0){
            throw new Exception(handler.getErrorMessage());
        }
        
        try
        {
            Global.ds.BeginTransaction();

            Global.ds.Delete("RespHeader" , null);
            // A positional copy: RespHeaderTEMP must match RespHeader column for column.
            Global.ds.ExecuteNonQuery("INSERT INTO RespHeader SELECT * FROM RespHeaderTEMP " );
            
            Global.ds.Delete("RespXRef" , null);
            Global.ds.ExecuteNonQuery("INSERT INTO RespXRef SELECT * FROM RespXRefTEMP " );

            Global.ds.Delete("RespItem" , null);
            Global.ds.ExecuteNonQuery("INSERT INTO RespItem SELECT * FROM RespItemTEMP " );

            Global.ds.SetTransactionSuccessful();
        }
        finally
        {
            Global.ds.EndTransaction();
        }

    }
    
    /**
     * The observation version of the same pattern, applied to the Observation header,
     * cross-reference and item tables.
     */
    public static void GetObservationSystems(String filter) throws Exception{
    	if(Global.config.username == null || Global.config.username.equals("")){
    		return;
    	}

        // Only the three tables named here are reset. The Observation table that GetInspections
        // resets is a different table.
        Global.ds.DropAndCreateObservationHeaderTable(true);
        Global.ds.DropAndCreateObservationXRefTable(true);
        Global.ds.DropAndCreateObservationItemTable(true);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        GetObservationSystemsHandler handler = new GetObservationSystemsHandler();

        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try
        {
            URL url;
            if(Global.config.Pref_Use_YARDICLOUD) {
            	url = new URL(Global.config.EvremexCloudURL + "template/observation/get?loginalias=" + Global.config.serverAlias);
            }
            else {
            	url = new URL(Global.config.webServiceURL);
            }
            
 			conn = (HttpURLConnection) url.openConnection();
            inputStream = ReST.getXMLInputStream(conn, "GetObservationSystems", filter, null);
            sp.parse(inputStream, handler);
        }
        finally{
        	if(inputStream != null){
        		inputStream.close();
        	}
        	if(conn != null){
        		conn.disconnect();
        	}
        }

        if (handler.getErrorCode() > 0){
            throw new Exception(handler.getErrorMessage());
        }
        
        try
        {
            Global.ds.BeginTransaction();

            Global.ds.Delete("ObservationHeader" , null);
            // A positional copy again: each Observation TEMP table has to mirror its live table's
            // column order.
            Global.ds.ExecuteNonQuery("INSERT INTO ObservationHeader SELECT * FROM ObservationHeaderTEMP " );
            
            Global.ds.Delete("ObservationXRef" , null);
            Global.ds.ExecuteNonQuery("INSERT INTO ObservationXRef SELECT * FROM ObservationXRefTEMP " );

            Global.ds.Delete("ObservationItem" , null);
            Global.ds.ExecuteNonQuery("INSERT INTO ObservationItem SELECT * FROM ObservationItemTEMP " );

            Global.ds.SetTransactionSuccessful();
        }
        finally
        {
            Global.ds.EndTransaction();
        }

    }
}
