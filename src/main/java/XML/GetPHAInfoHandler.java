package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * Collects PHATenant and PHAUnit records and inserts both kinds into their temporary tables when
 * GetPHAInfoResponse closes.
 */
public class GetPHAInfoHandler extends EvremexBaseHandler {

	private ContentValues tenantValues = null; // Temp Tenant Values
	private ArrayList<ContentValues> tenantValuesList;
	private ContentValues unitValues = null; // Temp Unit Values
	private ArrayList<ContentValues> unitValuesList;
	/**
	 * These flags tell which record the current field belongs to. Fields outside both records are
	 * dropped.
	 */
	private Boolean inTenant = false;
	private Boolean inUnit = false;

	public GetPHAInfoHandler() {
		TAG = "evremex.Android.Inspections.XML.GetPHAInfoHandler";
		tenantValuesList = new ArrayList<ContentValues>();
		unitValuesList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetPHAInfoHandler startElement");
		}
		if (localName.equals("PHATenant")) {
			tenantValues = new ContentValues();
			inTenant = true;
		} else if (localName.equals("PHAUnit")) {
			unitValues = new ContentValues();
			inUnit = true;
		}
		currentValue = new StringBuilder();

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(currentValue == null)
        	currentValue = new StringBuilder("");
		// Required numeric fields default to "0" when empty, so Id always parses as a number in
		// getAsLong later.
		if(!localName.replace(" ", "").equals("") && currentValue.toString().trim().equals("") && (localName.equals("Id") || localName.equals("ChildrenUnder6") || 
				localName.equals("VoucherBedrooms") || localName.equals("NumBedrooms") || localName.equals("Hearing") || localName.equals("Mobility") ||
				localName.equals("Sight") || (localName.equals("ErrorCode") || localName.equals("WipeAction")))) {//if it's empty and one of our required elements, default to 0
			currentValue = new StringBuilder("0");
		}
		
		if (localName.equals("GetPHAInfoResponse")) {
			addDataToDatabase();
		} else if (localName.equals("PHATenant")) {
			tenantValuesList.add(tenantValues);
			inTenant = false;
		} else if (localName.equals("PHAUnit")) {
			unitValuesList.add(unitValues);
			inUnit = false;
		} else if (localName.equalsIgnoreCase("ErrorCode")) {
			ErrorCode = Integer.parseInt(currentValue.toString());
		} else if (localName.equalsIgnoreCase("ErrorMessage")) {
			ErrorMessage = Common.IO.UnEscapeXML(currentValue.toString());
		} else if (localName.equalsIgnoreCase("WipeAction")) {
			Global.wipeAction = parseWipeAction(currentValue.toString());
		} else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		} else if (localName.equalsIgnoreCase("RequestDate")) { 
			//do nothing, we don't need this date returned
		}
		//At this point, all other values are valid data fields so add them to the current tenant or unit values
		else {//we don't want to add data if it's not between the correct elements
			// Unit is checked first, so a field seen while both flags are set goes to the unit.
			if(inUnit) //if it's a unit, use the unit content values
				unitValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
			else if(inTenant) //if it's a tenant use the tenant content values
				tenantValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
		}

		// We are done with the current Element so nullify it
		currentValue = null;
		
	}
	
	private void addDataToDatabase() {
		try {
			//Add all the tenant records into the database
			Global.ds.BeginTransaction();
			String TableName = DataStoreHelper.DatabaseTable.TENANT_PHA_INFO.getTempName();
			Long hMyPerson;
			for (ContentValues row : tenantValuesList) {
				// Tenant Id is stored under the hMyPerson column, and unit Id under hMy.
				hMyPerson = row.getAsLong("Id"); //the tenant's id is actually hMyPerson
				row.remove("Id");
				row.put("hMyPerson", hMyPerson);

				Global.ds.Insert(TableName, row);
			}
			
			//Add all the unit records into the database
			TableName = DataStoreHelper.DatabaseTable.UNIT_PHA_INFO.getTempName();
			Long hMy;
			for (ContentValues row : unitValuesList) {
				hMy = row.getAsLong("Id"); //the unit's id is actually hMy
				row.remove("Id");
				row.put("hMy", hMy);

				Global.ds.Insert(TableName, row);
			}

			// Tenants and units are committed together. A failure in either list rolls back both.
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}
	}
}
