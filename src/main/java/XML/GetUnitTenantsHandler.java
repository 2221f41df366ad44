package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * Collects each Tenant element into a ContentValues row and inserts all rows into the temporary
 * tenant table only when the response element closes.
 */
public class GetUnitTenantsHandler extends EvremexBaseHandler {

	private ContentValues currentContentValues;
	private ArrayList<ContentValues> tenantValuesList;
	
	public GetUnitTenantsHandler() {
		super();
			
		TAG = "evremex.Android.Inspections.XML.GetUnitTenantsHandler";
		this.currentContentValues = null;	
		tenantValuesList = new ArrayList<ContentValues>();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetUnitTenantsHandler startElement");
		}
		
		// A new map per Tenant keeps fields of one tenant from leaking into the next row.
		if (localName.equals("Tenant")) {
			currentContentValues = new ContentValues();
		}	
		
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (currentValue == null) {
			currentValue = new StringBuilder("");
		}
		
		// Empty numeric fields become "0" so later parsing and inserts get a number instead of an
		// empty string.
		if(!localName.replace(" ", "").equals("")&&(currentValue.toString().trim().equals(""))){
			if (localName.equals("hMyPerson") || localName.equals("hProperty") || localName.equals("hUnit") || localName.equals("hRoom") || localName.equals("ErrorCode") || localName.equals("WipeAction")){
				currentValue = new StringBuilder("0");
			}
		}
		
		// if "GetUnitTenantsResponse" tag is closed, then add all the records to the Local Database 
		if (localName.equals("GetUnitTenantsResponse")) {
			addDataToDatabase();
		}
		
		// A closing "Tenant" tag ends the current tenant, so add its
		// content values to the list 
		else if (localName.equals("Tenant")) {	
			// The same map object is stored, so it must not be reused after this point;
			// startElement replaces it for the next tenant.
			tenantValuesList.add(currentContentValues);
		}

		// if an "ErrorCode" tag is closed, get the error code from the service.
		else if (localName.equalsIgnoreCase("ErrorCode")){
			ErrorCode = Integer.parseInt(currentValue.toString());	
		}
		
		else if (localName.equalsIgnoreCase("ErrorMessage")) {			
			ErrorMessage = Common.IO.UnEscapeXML(currentValue.toString());
		}
		
		else if (localName.equalsIgnoreCase("WipeAction")) {			
			Global.wipeAction = parseWipeAction(currentValue.toString());
		}
		
		else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		}
		
		// the request date is ignored
		else if (localName.equalsIgnoreCase("RequestDate")){
				
		}		
		
		// If other fields are encountered in response message, get the
    	// contents and add their names and values to the current content_values 
    	// map 	
		
		else {
			// Any unrecognised element becomes a column named after the tag; an element outside a
			// Tenant would reach here with a null map.
			currentContentValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));	
		}
	}
	
	/**
	 * All rows go in one transaction, so either every tenant is written or none is.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();
			
			String tableName = DataStoreHelper.DatabaseTable.TENANT.getTempName();
			
			for (ContentValues cv : tenantValuesList) {
				Global.ds.Insert(tableName, cv);
			}
	
			Global.ds.SetTransactionSuccessful();
		}
		finally {
			// Always ends the transaction; without SetTransactionSuccessful having run, the
			// inserts are rolled back.
			Global.ds.EndTransaction();
		}	
	}
}
