/*
 * Turns each Tenant element of a tenant-info response into a column map keyed by the child element
 * names. At the closing GetTenantInfoResponse element, all of the maps are inserted into the
 * tenant table's temp name in one transaction. Children are not filtered, so every element other
 * than the control fields and RequestDate becomes a column.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetTenantInfoHandler extends EvremexBaseHandler 
{

	/**
	 * Completed tenant maps waiting for addDataToDatabase.
	 */
	private ArrayList<ContentValues> tenantValuesList;
	/**
	 * Map for the Tenant being read; a new one is created at each Tenant start tag.
	 */
	private ContentValues tenantValues;

	public GetTenantInfoHandler() 
	{
		this.TAG = "evremex.Android.Inspections.XML.GetTenantInfoHandler";

		tenantValues = null;
		tenantValuesList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName,
			java.lang.String name, Attributes atts) throws SAXException {

		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetTenantInfoHandler startElement");
		}

		if(localName.equals("Tenant"))
			tenantValues = new ContentValues();
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name)throws SAXException {

		// Fill in empty elements Integer columns
		if(currentValue == null)
			currentValue = new StringBuilder("");
		if (!localName.replace(" ", "").equals("")) {
			// trim() counts any whitespace-only text as empty, so blank hMyPerson, hProperty,
			// hUnit and hRoom values become "0".
			if(currentValue.toString().trim().equals(""))		
				if (localName.equals("hMyPerson") || localName.equals("hProperty") || localName.equals("hUnit") || localName.equals("hRoom") || localName.equals("ErrorCode")||localName.equals("WipeAction")) {
					currentValue = new StringBuilder("0");
				}
		}

		// The root, section and control names are matched before the catch-all branch, so none of
		// them is stored as a tenant column.
		if(localName.equals("GetTenantInfoResponse"))
		{
			addDataToDatabase();
		}
		else if(localName.equals("Tenant"))
		{
			tenantValuesList.add(tenantValues);
		}			
		else if(localName.equalsIgnoreCase("ErrorCode")) 
		{
			ErrorCode = Integer.parseInt(currentValue.toString());
		}
		else if(localName.equalsIgnoreCase("ErrorMessage")) 
		{
			ErrorMessage = Common.IO.UnEscapeXML(currentValue.toString());	
		}
		else if(localName.equalsIgnoreCase("WipeAction")) 
		{
			Global.wipeAction=parseWipeAction(currentValue.toString());
		}
		else if(localName.equalsIgnoreCase("ServerVersion"))
		{
			updateWebServiceVersion();
		}
		else if(!localName.equalsIgnoreCase("RequestDate"))
		{
			// Any other element name, including hMyPerson and the other key fields, is stored as a
			// column of the open tenant.
			tenantValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
		}

		currentValue = null;
	}

	/**
	 * Every collected tenant is inserted within one transaction, and EndTransaction runs in
	 * finally even when an Insert throws.
	 */
	private void addDataToDatabase()
	{
		try
		{
			Global.ds.BeginTransaction();

			String tableName = DataStoreHelper.DatabaseTable.TENANT.getTempName();
			for(ContentValues tenant : tenantValuesList) {			
				Global.ds.Insert(tableName, tenant);
			}
			Global.ds.SetTransactionSuccessful();
		}
		finally
		{
			Global.ds.EndTransaction();
		}
	}

}
