/*
 * Parses the reply to a create-inspections request, remembering each Id whose following ResultCode
 * is positive. On the closing CreateInspectionsResponse tag, cleanDatabase deletes those rows from
 * the new-inspection table by _id inside one transaction, while error, wipe and server-version
 * tags update the base handler's fields and Global state like the other response handlers.
 */
package XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class CreateInspectionsHandler extends EvremexBaseHandler {

    private ArrayList<Integer> successfulIDs;
    /**
     * Holds the most recent Id; the ResultCode that follows it decides whether that Id is kept.
     */
    private int currentID;

    public CreateInspectionsHandler() {
        super();

        TAG = "evremex.Android.Inspections.XML.CreateInspectionHandler";
        successfulIDs = new ArrayList<Integer>();
    }

    @Override
    public void startElement(String namespaceURI,
            String localName, String qName,
            Attributes atts) throws SAXException
    {
        currentValue = new StringBuilder();
    }

    @Override
    public void endElement(String namespaceURI,
            String localName, String qName) throws SAXException
    {
        if(currentValue == null)
            currentValue = new StringBuilder("");

        // Missing numbers default to "0": an empty Id becomes 0 and an empty ResultCode is treated
        // as not created.
        if(!localName.replace(" ", "").equals("")
        	&& currentValue.toString().trim().equals("")
        	&& (localName.equals("ErrorCode")
        		|| localName.equals("WipeAction")
        		|| localName.equals("Id")
        		|| localName.equals("ResultCode"))) {
            currentValue = new StringBuilder("0");
        }

        if(localName.equals("ErrorCode"))
        	ErrorCode = Integer.parseInt(currentValue.toString());
        else if(localName.equals("ErrorMessage"))
        	ErrorMessage = currentValue.toString();
        else if(localName.equalsIgnoreCase("WipeAction"))
            Global.wipeAction = parseWipeAction(currentValue.toString());
        else if (localName.equalsIgnoreCase("ServerVersion"))
            updateWebServiceVersion();
        else if(localName.equalsIgnoreCase("Id")) {
            currentID = Integer.parseInt(currentValue.toString());
        } else if(localName.equalsIgnoreCase("ResultCode")) {
            // Example: Id 12 then ResultCode 1 adds 12, while Id 13 then ResultCode 0 adds
            // nothing.
            if(Integer.parseInt(currentValue.toString()) > 0)
                successfulIDs.add(currentID);
        } else if(localName.equalsIgnoreCase("CreateInspectionsResponse")) {
            cleanDatabase();
        }

        // Reset so the next closing parent element finds no leftover text and falls back to an
        // empty value.
        currentValue = null;
    }
    
    //clean/delete it from database
    private void cleanDatabase() {
        try {
            Global.ds.BeginTransaction();

            String tableName = DataStoreHelper.DatabaseTable.NEW_INSPECTION.getName(false);

            for(Integer i : successfulIDs) {
                // Rows here are matched on the local _id column, whereas the assign handler
                // deletes by hMy.
                Global.ds.Delete(tableName, "_id = " + i.toString());
            }

            Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
        }
    }
}
