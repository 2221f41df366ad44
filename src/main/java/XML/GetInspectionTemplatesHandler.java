/*
 * Parses a template download response with SAX and turns each Detail element into one row of
 * values for the template detail table. startElement opens a fresh row on a stack when a Detail
 * begins, and starts a fresh text buffer for every element. endElement stores each closing leaf
 * element's text either into the innermost open row or into the handler's error, wipe and
 * request-date state. Closed rows collect in a list that is written in one transaction whenever it
 * reaches 1000 entries, and again when the response element closes. Both callbacks stop parsing
 * once the app is exiting or logging out.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

/**
 * Handler class for parsing the "GetInspectionTemplatesResponse" SOAP Reponse
 */
public class GetInspectionTemplatesHandler extends EvremexBaseHandler {
    /**
     * Finished Detail rows waiting to be inserted. The list is replaced with an empty one after
     * every write, so each row is inserted once.
     */
    private ArrayList<ContentValues> detailValuesList = new ArrayList<>();
    /**
     * Rows still being filled. The top of the stack is the innermost open Detail, and every plain
     * field element is written into it.
     */
    private Stack<ContentValues> detailStack = new Stack<>();

    public GetInspectionTemplatesHandler() {
        TAG = "evremex.Android.Inspections.XML.GetInspectionTemplatesHandler";
    }

    // Code that executes when a start tag is encountered
    @Override
	public void startElement(String namespaceURI, String localName, String rawname, Attributes atts) throws SAXException {
        if (Global.isExit || Global.isLogout) throw new StopSAXException("GetInspectionTemplatesHandler startElement");

        // If this tag represents a <Detail>, push a new ContentValues item
        // onto the detailStack
        if (localName.equals("Detail")) {
            detailStack.push(new ContentValues());
        }

        // Initialize currentValue as a new StringBuilder object
        currentValue = new StringBuilder();
    }

    // Code that executes when and end tag is encountered
    @Override
	public void endElement(String namespaceURI, String localName, String rawname) throws SAXException {
        if (Global.isExit || Global.isLogout) throw new StopSAXException("GetInspectionTemplatesHandler endElement");

        if (localName.equals("GetInspectionTemplatesResponse")) {
            addDataToDatabase();
        }
        else if (localName.equalsIgnoreCase("RequestDate")) {
            Global.service.getInspectionTemplatesRequestDate = currentValue.toString();
        }
        else if (localName.equalsIgnoreCase("InspectionTemplate")) {
            // Do nothing
        }
        else if (localName.equals("Detail")) {
            // A row moves from the stack to the pending list only when its closing tag arrives, so
            // by then it holds all of its fields.
            detailValuesList.add(detailStack.pop());

            // Writing in batches of 1000 limits how many rows are held at once. Any remainder is
            // written when the response element closes.
            if (detailValuesList.size() >= 1000) {
                addDataToDatabase();
            }
        }
        else {
            // This covers consecutive end tags, such as a field closing right before its parent,
            // because the previous end tag set the buffer to null.
            if (currentValue == null) {
                currentValue = new StringBuilder("");
            }

            // A key field whose text is empty or only spaces is stored as "0" so numeric columns
            // and the parseInt below get a number. For example, an empty iTreeOrder becomes "0".
            if ((localName.replace(" ", "").equals("") == false) && currentValue.toString().replace(" ", "").equals("")) {
                if (localName.equalsIgnoreCase("sCode") || localName.equals("hParent") || localName.equals("hTemplate") || localName.equals("hRatingHeader") || localName.equals("hObservationHeader") || localName.equals("hRespHeader") || localName.equals("bRequired") || localName.equals("iTreeOrder") || localName.equals("ErrorCode") || localName.equals("WipeAction")) {
                    currentValue = new StringBuilder("0");
                }
            }

            String value = Common.IO.UnEscapeXML(currentValue.toString());

            if (localName.equalsIgnoreCase("ErrorCode")) {
                ErrorCode = Integer.parseInt(value);
            }
            else if (localName.equalsIgnoreCase("ErrorMessage")) {
                ErrorMessage = value;
            }
            else if (localName.equalsIgnoreCase("WipeAction")) {
                Global.wipeAction = parseWipeAction(value);
            }
            else if (localName.equalsIgnoreCase("ServerVersion")) {
                updateWebServiceVersion();
            }

            else {
                if (localName.equals("Default")) {
                    localName = "DefaultValue";
                }
                else if (localName.equals("sCode")) {
                    localName = "hMy";
                }

                detailStack.peek().put(localName, value);
            }
        }

        currentValue = null;
    }

    private void addDataToDatabase() {
        try {
            Global.ds.BeginTransaction();

            String detailTableName = DataStoreHelper.DatabaseTable.TEMPLATE_DETAIL.getName(true);
            for (ContentValues values : detailValuesList) {
                Global.ds.Insert(detailTableName, values);
            }

            Global.ds.SetTransactionSuccessful();
        }
        finally {
            Global.ds.EndTransaction();
            // The list is reset in finally, even when an insert throws, so a failed batch is not
            // written again by a later call.
            detailValuesList = new ArrayList<>();
        }
    }
}
