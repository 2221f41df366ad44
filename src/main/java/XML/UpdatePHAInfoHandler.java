/*
 * Parses a PHA-info update response. Each Id is remembered, and when a following ResultCode is
 * positive that Id is kept as a success. ErrorCode, ErrorMessage, WipeAction and ServerVersion go
 * to the shared handler fields and globals. On the closing UpdatePHAInfoResponse tag, every kept
 * UnitPHAInfo row has isChanged set to 0 inside one transaction.
 */
package XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class UpdatePHAInfoHandler extends EvremexBaseHandler {
	
	/**
	 * Ids with a positive ResultCode, in document order; duplicates are kept and updated twice.
	 */
	private ArrayList<Integer> successfulIDs;
    /**
     * Last Id read; a ResultCode with no earlier Id uses 0.
     */
    private int currentID;

	public UpdatePHAInfoHandler() {
		super();
		
		TAG = "evremex.Android.Inspections.XML.UpdatePHAInfoHandler";
		successfulIDs = new ArrayList<Integer>();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {			
		
		currentValue = new StringBuilder();	
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentValue != null) {
			currentValue.append(new String(ch, start, length));
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (currentValue == null) {
			currentValue = new StringBuilder("");
		}
		
		// Blank ErrorCode, WipeAction, Id or ResultCode become "0", so the integer parses below
		// read 0 instead of throwing.
		if(!localName.replace(" ", "").equals("")&&(currentValue.toString().trim().equals(""))){
			if (localName.equals("ErrorCode") || localName.equals("WipeAction") || localName.equals("Id") || localName.equals("ResultCode")){
				currentValue = new StringBuilder("0");
			}
		}
		
		if (localName.equals("ErrorCode")) {			
			ErrorCode = Integer.parseInt(currentValue.toString());			
		}
		
		else if (localName.equalsIgnoreCase("ErrorMessage")) {			
			ErrorMessage = currentValue.toString();			
		}
		else if (localName.equalsIgnoreCase("WipeAction")) {			
			Global.wipeAction = parseWipeAction(currentValue.toString());
		}		
		else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		}		
		else if (localName.equalsIgnoreCase("Id")) {
            currentID = Integer.parseInt(currentValue.toString());
		}
		
		// find out if the PHA info record has successfully been updated
		else if (localName.equalsIgnoreCase("ResultCode")) {			
			 // Example: Id 5 then ResultCode 2 keeps 5; ResultCode 0 drops it.
			 if (Integer.parseInt(currentValue.toString()) > 0) {
                 successfulIDs.add(currentID);  
             }
		}		
		else if (localName.equalsIgnoreCase("UpdatePHAInfoResponse")) {		
			updateDatabase();
		}			
		
		// Reset after each close; characters then ignores text until the next start tag.
		currentValue = null;
	}	
	
	private void updateDatabase() {
        try {        	        	
        	Global.ds.BeginTransaction();
        	
            for (Integer id : successfulIDs) {
            	// Each kept record is marked unchanged; EndTransaction in finally runs either way,
            	// and the updates commit only once SetTransactionSuccessful is reached.
            	Global.ds.ExecuteNonQuery("UPDATE UnitPHAInfo set isChanged = 0 where hMy = " + id.toString());        
        	}
            Global.ds.SetTransactionSuccessful();            
        }
        finally {
        	Global.ds.EndTransaction();
        }
	}
	
}
