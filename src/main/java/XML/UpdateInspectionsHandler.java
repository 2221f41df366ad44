/*
 * Parses an inspections-update response. Inside each Result the Id is remembered, and a positive
 * ResultCode adds that Id to the success list, so Id must come before ResultCode. A Result's
 * ErrorMessage becomes one line of an errors report, while an ErrorMessage outside a Result goes
 * to the shared ErrorMessage. When UpdateInspectionsResponse closes, successful inspections get
 * Completed = 4 in one transaction and any report is appended to the global update report.
 */
package XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class UpdateInspectionsHandler extends EvremexBaseHandler {
	
	/**
	 * Ids with a positive ResultCode, in document order; a repeated Id is added again.
	 */
	private ArrayList<Integer> successfulIDs;
    private int currentID;
    private boolean isResult;
    private String inspectionUpdateMessage;
    /**
     * Holds one " * id: message" line per Result that carried a message; isErrorsReport records
     * whether any line was added.
     */
    private StringBuilder errorsReport;
    private boolean isErrorsReport;

	public UpdateInspectionsHandler() {
		super();
		
		TAG = "evremex.Android.Inspections.XML.UpdateInspectionsHandler";
		successfulIDs = new ArrayList<Integer>();
		this.errorsReport = new StringBuilder();
		this.isErrorsReport = false;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {			
		
		currentValue = new StringBuilder();	
		// Clears the message at each new Result so the previous Result's text is not reported
		// again.
		if (localName.equalsIgnoreCase("Result")) {
			
			isResult = true;
            this.inspectionUpdateMessage = "";
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is kept only while currentValue exists; after a closing tag sets it to null, text
		// before the next start tag is dropped.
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
		
		if(!localName.replace(" ", "").equals("")&&(currentValue.toString().trim().equals(""))){
			if (localName.equals("ErrorCode") || localName.equals("WipeAction") || localName.equals("Id") || localName.equals("ResultCode")){
				currentValue = new StringBuilder("0");
			}
		}
		
		if (localName.equals("ErrorCode")) {			
			ErrorCode = Integer.parseInt(currentValue.toString());			
		}
		
		else if (localName.equalsIgnoreCase("ErrorMessage")) {	

			// if the isResult flag is true, it means that its just an error message related to an individual result
            if (isResult) {
                this.inspectionUpdateMessage = currentValue.toString();
            } else {
                ErrorMessage = currentValue.toString();
            }			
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
		
		// find out if the inspection has successfully been updated
		else if (localName.equalsIgnoreCase("ResultCode")) {			
			 // Example: Id 12 then ResultCode 1 adds 12; a ResultCode of 0 or below leaves it out.
			 if (Integer.parseInt(currentValue.toString()) > 0) {
                 successfulIDs.add(currentID);  
             }
		}
		
		// a closing "Result" tag adds its error message, if any, to the errors report
		else if (localName.equalsIgnoreCase("Result")) {			
			isResult = false;
            // Example: Id 7 with message "Missing photo" appends " * 7: Missing photo\n"; a
            // message already ending in a newline gets no second one.
            if (this.inspectionUpdateMessage.length() > 0) {
                this.isErrorsReport = true;
            	this.errorsReport.append(" * ").append(currentID).append(": ").append(inspectionUpdateMessage)
                  .append(inspectionUpdateMessage.endsWith("\n") ? "" : "\n");
            }
		}
		
		else if (localName.equalsIgnoreCase("UpdateInspectionsResponse")) {		
			updateDatabase();
			if (isErrorsReport) {
				// The report is appended to what is already in the global report, never replacing
				// it.
				Global.updateInspectionsReport = Global.updateInspectionsReport + this.errorsReport.toString();				
			}
		}			
		
		currentValue = null;
	}	
	
	private void updateDatabase() {
        try {
        	// The finalized count grows by the number of collected ids before any database update
        	// runs.
        	Global.service.numInspectionsFinalized += successfulIDs.size();
        	
        	Global.ds.BeginTransaction();
        	
            for (Integer inspection_id : successfulIDs) {
            	// EndTransaction in finally runs even if a statement throws; the updates commit
            	// only when SetTransactionSuccessful was reached.
            	Global.ds.ExecuteNonQuery("UPDATE Inspection set Completed = 4 where hMy = " + inspection_id.toString());        
        	}
            Global.ds.SetTransactionSuccessful();            
        }
        finally {
        	Global.ds.EndTransaction();
        }
	}	
	
}
