package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * Collects Owner records and inserts them all into the temporary OWNER table when
 * GetOwnerInfoResponse closes.
 */
public class GetOwnerInfoHandler extends EvremexBaseHandler {
	// Temp Owner Values
	private ContentValues ownerValues = null;
	private ArrayList<ContentValues> ownerValuesList = new ArrayList<ContentValues>();

	public GetOwnerInfoHandler() {
		TAG = "evremex.Android.Inspections.XML.GetOwnerInfoHandler";
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Checked at every element so that exit or logout stops the parse early.
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetOwnerInfoHandler startElement");
		}
		if (localName.equals("Owner")) {
			ownerValues = new ContentValues();
		}
		currentValue = new StringBuilder();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(currentValue == null)
        	currentValue = new StringBuilder("");
		// hMyPerson and hUnit also default to "0" when empty, so those columns are never stored as
		// empty strings.
		if(!localName.replace(" ", "").equals("") && currentValue.toString().trim().equals("") && (localName.equals("hMyPerson") || localName.equals("hUnit") || 
				(localName.equals("ErrorCode") || localName.equals("WipeAction")))) {//if it's empty and one of our required elements, default to 0
			currentValue = new StringBuilder("0");
		}
		
		if (localName.equals("GetOwnerInfoResponse")) {
			addDataToDatabase();
		} else if (localName.equals("Owner")) {
			// Each Owner start creates fresh values, so every closed Owner adds a separate record.
			ownerValuesList.add(ownerValues);
			ownerValues = null;
		} else if (localName.equalsIgnoreCase("ErrorCode")) {
			ErrorCode = Integer.parseInt(currentValue.toString());
		} else if (localName.equalsIgnoreCase("ErrorMessage")) {
			ErrorMessage = Common.IO.UnEscapeXML(currentValue.toString());
		} else if (localName.equalsIgnoreCase("WipeAction")) {
			Global.wipeAction = parseWipeAction(currentValue.toString());
		} else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		} else if(localName.equalsIgnoreCase("RequestDate")) {
			//ignore request date, we don't use this
		} 
		//At this point, all other values are valid data fields so add them to the current owner values
		else {
			// The element name becomes the column name, so response field names must match the
			// table's columns.
			if (ownerValues != null) {
				ownerValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
			}
		}

		// We are done with the current Element so nullify it
		currentValue = null;
	}
	
	/**
	 * Each row is inserted inside one transaction. If any insert throws, EndTransaction runs
	 * without SetTransactionSuccessful and none of the rows are kept.
	 */
	private void addDataToDatabase() {
		try {
			//Add all the owner records into the database
			Global.ds.BeginTransaction();
			String TableName = DataStoreHelper.DatabaseTable.OWNER.getTempName();
			for (ContentValues row : ownerValuesList) {
				Global.ds.Insert(TableName, row);
			}

			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}
	}
}
