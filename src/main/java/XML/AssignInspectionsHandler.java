/*
 * Parses the reply to an assign-inspections request. endElement reads each numeric leaf, pairs
 * every Id with the ResultCode that follows it, and collects the Ids whose code is positive. When
 * the closing AssignInspectionsResponse tag arrives, cleanDatabase counts those Ids, publishes
 * them through Global.asyncHelper and deletes their rows from the unassigned-inspection table in
 * one transaction. Error, wipe and server-version tags update the base handler's fields and Global
 * state.
 */
package XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class AssignInspectionsHandler extends EvremexBaseHandler {

    /**
     * Ids whose ResultCode was positive, in response order; read only when the response element
     * closes.
     */
    private ArrayList<Integer> successfulIDs;
    /**
     * Last Id seen; a ResultCode applies to whichever Id preceded it, so each Id must arrive
     * before its ResultCode.
     */
    private int currentID;

    public AssignInspectionsHandler() {
        super();

        TAG = "evremex.Android.Inspections.XML.AssignInspectionsHandler";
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

        // Empty numeric values become "0" so parseInt below does not throw on them, which also
        // means an empty ResultCode counts as not assigned.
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
            if(Integer.parseInt(currentValue.toString()) > 0)
                successfulIDs.add(currentID);
        } else if(localName.equalsIgnoreCase("AssignInspectionsResponse")) {
            cleanDatabase();
        }

        // Cleared so that a closing parent element, which ends right after its last child ended,
        // sees an empty value instead of that child's text.
        currentValue = null;
    }
    
    //delete successfully assigned inspections from unassigned_inspection
    private void cleanDatabase() {

        try {
            // Added before the transaction opens, so the count grows by every collected Id even if
            // a delete later fails.
            Global.service.numInspectionsAssigned += successfulIDs.size();
        	
            Global.ds.BeginTransaction();

            String tableName = DataStoreHelper.DatabaseTable.UNASSIGNED_INSPECTION.getName(false);

            if(Global.asyncHelper.containsKey("InspectionsToAssign"))
                Global.asyncHelper.get("InspectionsToAssign").clear();

            // Replaces any previous "AssignInspections" list, so it holds only this response's
            // successful Ids, e.g. Ids 5 and 9 give [5, 9].
            Global.asyncHelper.put("AssignInspections", new ArrayList<>());

            //delete it from unassigned_inspection
            for(Integer i : successfulIDs) {
                Global.asyncHelper.get("AssignInspections").add(i);
                Global.ds.Delete(tableName, "hMy = " + i.toString());
            }

            Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
        }
    }
}
