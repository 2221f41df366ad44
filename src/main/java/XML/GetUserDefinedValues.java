package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * Parses several lookup sections, using one flag per section to decide where each leaf element
 * belongs, and writes everything in one transaction when the response closes.
 */
public class GetUserDefinedValues extends EvremexBaseHandler {

	private ContentValues currentContentValues;
	private ContentValues structureTypeContentValues;
	private ContentValues inspectionTypeContentValues;
	private ContentValues settingsContentValues;
	
	// ArrayList containing all Primary Status Values
	private ArrayList<ContentValues> primaryStatusValuesList;
	
	// ArrayList containing all Secondary Status Values
	private ArrayList<ContentValues> secondaryStatusValuesList;
	
	// ArrayList containing all Severity Values
	private ArrayList<ContentValues> severityValuesList;
	
	// ArrayList containing all Scheduling User-defined fields Values
	private ArrayList<ContentValues> schedulingUserDefinedFieldsValuesList;
	
	// ArrayList containing all Results User-defined fields Values
	private ArrayList<ContentValues> resultsUserDefinedFieldsValuesList;
	
	// ArrayList containing all Tenant Agreement Fields Values
	private ArrayList<ContentValues> tenantAgreementValuesList;
	
	/**
	 * These flags route shared leaf names such as Id, Text and NamesList to the right section;
	 * only one is expected to be true at a time.
	 */
	private boolean inPrimarySection;
	private boolean inSecondarySection;
	private boolean inSeveritySection;
	private boolean inSchedulingSection;
	private boolean inStructureSection;
	private boolean inInspectionTypeSection;
	private boolean inResultSection;
	private boolean inSettingsSection;
	private boolean inTenantAgreementSection;
	
	public GetUserDefinedValues(){
		super();	
		
		TAG = "evremex.Android.Inspections.XML.GetUserDefinedValues";
		
		// initialize the lists
		primaryStatusValuesList = new ArrayList<ContentValues>();
		secondaryStatusValuesList = new ArrayList<ContentValues>();
		severityValuesList = new ArrayList<ContentValues>();
		schedulingUserDefinedFieldsValuesList = new ArrayList<ContentValues>();
		resultsUserDefinedFieldsValuesList = new ArrayList<ContentValues>();
		tenantAgreementValuesList = new ArrayList<ContentValues>();
		
		// initialize the bools
		inPrimarySection = false;
		inSecondarySection = false;
		inSeveritySection = false;
		inSchedulingSection = false;
		inStructureSection = false;
		inInspectionTypeSection = false;
		inResultSection = false;
		inSettingsSection = false;
		inTenantAgreementSection = false;
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {	
		
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetUserDefinedValues startElement");
		}
		
		// on opening "PrimaryStatus" tag, initialise the currentContentValues
		if (localName.equals("PrimaryStatus")) {
			inPrimarySection = true;
			currentContentValues = new ContentValues();
		}
		
		// on opening "SecondaryStatus" tag, initialise the currentContentValues
		else if (localName.equals("SecondaryStatus")) {
			inSecondarySection = true;
			currentContentValues = new ContentValues();
		}
		
		// on opening "Severity" tag, initialise the currentContentValues
		else if (localName.equals("Severity")) {
			inSeveritySection = true;
			currentContentValues = new ContentValues();
		}
		
		// on opening "SchedulingUserDefinedField" tag, initialise the contentValues
		else if (localName.equals("SchedulingUserDefinedField")) {
			inSchedulingSection = true;
			currentContentValues = new ContentValues();
		}
		
		// on opening "StructureTypeList" tag, initialise the contentValues
		else if (localName.equals("StructureTypeList")) {
			// Structure types, inspection types and settings are single rows with a fixed Id of 1
			// rather than lists.
			inStructureSection = true;
			structureTypeContentValues = new ContentValues();
			structureTypeContentValues.put("Id", 1);
		}
		
		// on opening "InspectionTypeList" tag, initialise the contentValues
		else if (localName.equals("InspectionTypeList")) {
			inInspectionTypeSection = true;
			inspectionTypeContentValues = new ContentValues();
			inspectionTypeContentValues.put("Id", 1);
		}
		
		// on opening "ResultUserDefinedField" tag, initialise the contentValues
		else if (localName.equals("ResultUserDefinedField")) {
			inResultSection = true;
			currentContentValues = new ContentValues();
		}
		
		// on opening "Settings" tag, initialise the contentValues
		else if (localName.equals("Settings")) {
			inSettingsSection = true;
			settingsContentValues = new ContentValues();
			settingsContentValues.put("Id", 1);
		}
		
		// on opening "TenantAgreement" tag, initialise the contentValues
		else if (localName.equals("TenantAgreement")) {
			inTenantAgreementSection = true;
			currentContentValues = new ContentValues();
		}		
		
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		// Checked on close as well as open so a long response stops promptly after exit or logout.
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetUserDefinedValues endElement");
		}

		// if "GetUserDefinedValuesResponse" tag is closed, then add all the records to the Local Database 
		if (localName.equals("GetUserDefinedValuesResponse")) {
			addDataToDatabase();
		}		
		
		// the request date is ignored
		else if (localName.equalsIgnoreCase("RequestDate")){
			
		}
		
		// A closing "PrimaryStatus" tag ends the current primary status, so add
		// its content values to the list 
		else if (localName.equals("PrimaryStatus")) {	
			// The map is added by reference; the next opening section tag creates a fresh one, so
			// earlier rows stay intact.
			primaryStatusValuesList.add(currentContentValues);
			inPrimarySection = false;
		}
		
		// A closing "SecondaryStatus" tag ends the current secondary status, so add
		// its content values to the list 
		else if (localName.equals("SecondaryStatus")) {	
			secondaryStatusValuesList.add(currentContentValues);
			inSecondarySection = false;
			}
		
		// A closing "Severity" tag ends the current severity, so add
		// its content values to the list 
		else if (localName.equals("Severity")) {	
			severityValuesList.add(currentContentValues);
			inSeveritySection = false;
		}
		
		// A closing "SchedulingUserDefinedField" tag ends the current scheduling field, 
		// so add its content values to the list 
		else if (localName.equals("SchedulingUserDefinedField")) {	
			schedulingUserDefinedFieldsValuesList.add(currentContentValues);
			inSchedulingSection = false;
		}
		
		// A closing "StructureTypeList" tag ends the structure type section 
		else if (localName.equals("StructureTypeList")) {	
			inStructureSection = false;
		}
		
		// A closing "InspectionTypeList" tag ends the inspection type section 
		else if (localName.equals("InspectionTypeList")) {	
			inInspectionTypeSection = false;
		}
		
		// A closing "ResultUserDefinedField" tag ends the current result field, 
		// so add its content values to the list 
		else if (localName.equals("ResultUserDefinedField")) {	
			resultsUserDefinedFieldsValuesList.add(currentContentValues);
			inResultSection = false;
		}
		
		// A closing "Settings" tag ends the settings section 
		else if (localName.equals("Settings")) {	
			inSettingsSection = false;
		}		
		
		// A closing "TenantAgreement" tag ends the current Tenant Agreement, 
		// so add its content values to the list 
		else if (localName.equals("TenantAgreement")) {	
			tenantAgreementValuesList.add(currentContentValues);
			inTenantAgreementSection = false;
		}
		
		// If other fields are encountered in response message, get the
    	// contents and add their names and values to the current content_values 
    	// map 	
		
		else {
			
			if (currentValue == null) {
				currentValue = new StringBuilder();
			}
			
			// if <currentValue></currentValue>
			if(!localName.replace(" ", "").equals("")&&currentValue.toString().replace(" ", "").equals("")){
				if (localName.equalsIgnoreCase("Id") 
						|| localName.equals("bRequirePhotoOnFail") 
						|| localName.equals("bSetPrimaryStatus") 
						|| localName.equals("bCreatePermission") 
						|| localName.equals("bCreateReinspection")
						|| localName.equals("bCreateAutoRateGroup")		
						|| localName.equals("bShowTenantAgreement")
						|| localName.equals("iOrder")
						|| localName.equals("ErrorCode") 
						|| localName.equals("WipeAction")
						|| localName.equals("bViewAttachments")){			
					currentValue = new StringBuilder("0");
				}
			}	
			// Unescaping happens once here, so every section stores the decoded text.
			String currentValueStr = Common.IO.UnEscapeXML(currentValue.toString());
			
			// look for the section and field name and add the field 
			// name and content to the matching content values
			if (inPrimarySection||inSecondarySection||inSeveritySection) {	
				
				// only Id and Text are kept for statuses and severities
				if (localName.equals("Id") || localName.equals("Text")) {
					currentContentValues.put(localName, currentValueStr);
				}
			}
			
			else if (inSchedulingSection) {
				if (localName.equals("Element")){
					// Element is zero based in the response and stored one higher as Id, so
					// Element 0 becomes Id 1.
					currentContentValues.put("Id", Integer.parseInt(currentValueStr) + 1);
				}
				else if (localName.equals("Text")){
					currentContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("List")){
					currentContentValues.put(localName, currentValueStr);
				}
			}
			else if (inStructureSection){
				if (localName.equals("NamesList")){
					structureTypeContentValues.put("NamesList", currentValueStr);
				}
				else if (localName.equals("ValuesList")){
					structureTypeContentValues.put("ValuesList", currentValueStr);
				}
			}
			else if (inInspectionTypeSection){
				if (localName.equals("NamesList")){
					inspectionTypeContentValues.put("NamesList", currentValueStr);
				}
			}			
			else if (inResultSection){
				if (localName.equals("Element")){
					currentContentValues.put("Id", Integer.parseInt(currentValueStr) + 1);
				}
				else if (localName.equals("Text")){
					currentContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("List")){
					currentContentValues.put(localName, currentValueStr);
				}
			}
			else if (inSettingsSection){
				if (localName.equals("bRequirePhotoOnFail")){
					settingsContentValues.put("bRequirePhotoOnFail", currentValueStr);
				}
				else if (localName.equals("bSetPrimaryStatus")){
					settingsContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("bCreatePermission")){
					settingsContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("bCreateReinspection")){
					settingsContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("bCreateAutoRateGroup")){
					settingsContentValues.put(localName, currentValueStr);
				}				
				else if (localName.equals("bShowTenantAgreement")){
					settingsContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("bViewAttachments")){
					settingsContentValues.put(localName, currentValueStr);
					// Any value above zero turns attachment viewing on; "0" or a blank value turns
					// it off.
					Global.bViewAttachments = Integer.parseInt(currentValueStr) > 0 ? true : false; 				
				}
			}
			else if (inTenantAgreementSection){
				if (localName.equals("Id")){
					currentContentValues.put(localName, Integer.parseInt(currentValueStr));
				}
				else if (localName.equals("Text")){
					currentContentValues.put(localName, currentValueStr);
				}
				else if (localName.equals("iOrder")){
					currentContentValues.put(localName, Integer.parseInt(currentValueStr));
				}				
			}
			else if (localName.equalsIgnoreCase("ErrorCode")){
				ErrorCode = Integer.parseInt(currentValueStr);			
			}			
			else if (localName.equalsIgnoreCase("ErrorMessage")) {			
				ErrorMessage = currentValueStr;			
			}
			else if (localName.equalsIgnoreCase("WipeAction")) {			
				Global.wipeAction = parseWipeAction(currentValueStr);
			}
			else if (localName.equalsIgnoreCase("ServerVersion")) {	
				updateWebServiceVersion();
			}	
		}
		
		// Clearing the buffer means text arriving after a close tag is not appended to the next
		// field.
		currentValue = null;
	}	
	
	/**
	 * Writes every collected section in one transaction so the lookup tables are never left partly
	 * filled.
	 */
	private void addDataToDatabase() {
		String tableName;
		
		try {
			Global.ds.BeginTransaction();						
			
			// Add the primaryStatusValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.PRIMARY_STATUS.getName(true);			
			for (ContentValues primaryCV : primaryStatusValuesList) {
				Global.ds.Insert(tableName, primaryCV);
			}						
			
			// Add the secondaryStatusValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.SECONDARY_STATUS.getName(true);
			for (ContentValues secondaryCV : secondaryStatusValuesList) {
				Global.ds.Insert(tableName, secondaryCV);
			}								
			
			// Add the severityValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.SEVERITY.getName(true);			
			for (ContentValues severityCV : severityValuesList) {
				Global.ds.Insert(tableName, severityCV);
			}				
						
			// Add the schedulingUserDefinedFieldsValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.SCHEDULING_USER_DEFINED_FIELDS.getName(true);			
			for (ContentValues schedulingCV : schedulingUserDefinedFieldsValuesList) {
				Global.ds.Insert(tableName, schedulingCV);		
			}
			
			// Add the structureTypeContentValues to Local Database
			if (structureTypeContentValues != null) {
				Global.ds.Insert(DataStoreHelper.DatabaseTable.STRUCTURE_TYPE.getName(true), structureTypeContentValues);
			}
			
			// Add the inspectionTypeContentValues to Local Database
			if (inspectionTypeContentValues != null) {
				Global.ds.Insert(DataStoreHelper.DatabaseTable.INSPECTION_TYPE.getName(true), inspectionTypeContentValues);
			}
			
			// Add the resultsUserDefinedFieldsValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.RESULTS_USER_DEFINED_FIELDS.getName(true);			
			for (ContentValues resultsCV : resultsUserDefinedFieldsValuesList) {
				Global.ds.Insert(tableName, resultsCV);		
			}	
			
			// Add the settingsContentValues to Local Database
			if (settingsContentValues != null) {
				Global.ds.Insert(DataStoreHelper.DatabaseTable.SETTINGS.getName(true), settingsContentValues);
			}
			
			// Add the tenantAgreementValuesList to Local Database
			tableName = DataStoreHelper.DatabaseTable.TENANT_AGREEMENT.getName(true);			
			for (ContentValues tenantCV : tenantAgreementValuesList) {
				Global.ds.Insert(tableName, tenantCV);
			}			
			
	
			Global.ds.SetTransactionSuccessful();
		}
		finally {
			// Always ends the transaction; any exception before SetTransactionSuccessful rolls all
			// inserts back.
			Global.ds.EndTransaction();
		}
	}
}
