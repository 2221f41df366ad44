/*
 * Reads an upload-exceptions response with SAX. It collects the Id of each entry whose ResultCode
 * is positive, then deletes those rows from the Exception table in one transaction when the
 * UploadExceptionsResponse element closes. ErrorCode, ErrorMessage, WipeAction and ServerVersion
 * go to the fields and helpers shared from the base class.
 */
package XML;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class UploadExceptionsHandler extends EvremexBaseHandler {

    /**
     * Ids the response reports with a positive ResultCode. They are filled during parsing and read
     * only by cleanDatabase.
     */
    private ArrayList<Integer> successfulIDs;
    /**
     * Last Id seen. A ResultCode is paired with whichever Id came before it, so within each entry
     * Id must precede ResultCode.
     */
    private int currentID;

    public UploadExceptionsHandler() {
        TAG = "evremex.Android.Inspections.XML.UploadExceptionsHandler";

        successfulIDs = new ArrayList<Integer>();
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        currentValue = new StringBuilder();
    } // public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (currentValue == null) currentValue = new StringBuilder("");
        if (!localName.replace(" ", "").equals("")) {
            if (currentValue.toString().trim().equals("")) {
                // Empty numeric fields become "0" so the parseInt calls below do not throw. An
                // empty Id therefore records 0.
                if (localName.equals("ErrorCode")
                        || localName.equals("WipeAction")
                        || localName.equals("Id")
                        || localName.equals("ResultCode")) currentValue = new StringBuilder("0");
            }
        }

        if (localName.equals("ErrorCode")) {
            ErrorCode = Integer.parseInt(currentValue.toString());
        } else if (localName.equals("ErrorMessage")) {
            ErrorMessage = currentValue.toString();
        } else if (localName.equalsIgnoreCase("WipeAction")) {
            Global.wipeAction = parseWipeAction(currentValue.toString());
        } else if (localName.equalsIgnoreCase("ServerVersion")) {
            updateWebServiceVersion();
        } else if (localName.equalsIgnoreCase("Id")) {
            currentID = Integer.parseInt(currentValue.toString());
        } else if (localName.equalsIgnoreCase("ResultCode")) {
            // Only a positive code counts. A 0, which includes an empty ResultCode, leaves the id
            // out.
            if (Integer.parseInt(currentValue.toString()) > 0) {
                successfulIDs.add(currentID);
            }
        } else if (localName.equalsIgnoreCase("UploadExceptionsResponse")) {
            // Runs when the root element closes, after every entry has been read.
            cleanDatabase();
        }

        currentValue = null;
    } // public void endElement(final String uri, final String localName, final String qName) throws SAXException {

    private void cleanDatabase() {
        try {
            // All deletes share one transaction. EndTransaction in finally runs even if a Delete
            // throws, and in that case SetTransactionSuccessful is skipped.
            Global.ds.BeginTransaction();

            String value;
            for (Integer id: successfulIDs) {
                value = id.toString();
                Global.ds.Delete("Exception", "_id = " + value);
            }

            Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
        }
    } // private void cleanDatabase() {

} // public class UploadExceptionsHandler extends EvremexBaseHandler {
