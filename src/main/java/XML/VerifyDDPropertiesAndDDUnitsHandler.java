/*
 * Handles a SAX response that lists DDProperty and DDUnit ids to delete, and removes the matching
 * rows by hMy, one transaction per list. Other elements update the shared error fields, the wipe
 * action and the stored web-service version.
 */
package XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class VerifyDDPropertiesAndDDUnitsHandler extends EvremexBaseHandler {

    public VerifyDDPropertiesAndDDUnitsHandler() {
        TAG = "evremex.Android.Inspections.XML.VerifyDDPropertiesAndDDUnitsHandler";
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
                if (localName.equals("ErrorCode")
                        || localName.equals("WipeAction")) currentValue = new StringBuilder("0");
            }
        }

        // Each id list is acted on as soon as its element closes, so deletions happen during the
        // parse, not at the end of the document.
        if (localName.equals("ErrorCode")) {
            ErrorCode = Integer.parseInt(currentValue.toString());
        } else if (localName.equals("ErrorMessage")) {
            ErrorMessage = currentValue.toString();
        } else if (localName.equalsIgnoreCase("WipeAction")) {
            Global.wipeAction = parseWipeAction(currentValue.toString());
        } else if (localName.equalsIgnoreCase("ServerVersion")) {
            updateWebServiceVersion();
        } else if (localName.equalsIgnoreCase("ddPropertiesIdsToDelete")) {
            deleteRecords(DataStoreHelper.DatabaseTable.DDPROPERTY.getName(), currentValue.toString());
        } else if (localName.equalsIgnoreCase("ddUnitsIdsToDelete")) {
            deleteRecords(DataStoreHelper.DatabaseTable.DDUNIT.getName(), currentValue.toString());
        }

        // Cleared so that characters() ignores text until the next start tag.
        currentValue = null;
    } // public void endElement(final String uri, final String localName, final String qName) throws SAXException {

    /**
     * Turns the raw list into a checked id string and deletes the rows whose hMy is in it. No
     * transaction is started when no id is left.
     */
    private void deleteRecords(final String tableName, final String idsToDeleteString) {
        String idsString = toIdList(Common.Utils.caret2CommaString(idsToDeleteString));

        if (idsString.length() > 0) {
            try {
                Global.ds.BeginTransaction();
                // The IN clause is built only from toIdList output, which holds parsed longs
                // joined by commas.
                Global.ds.Delete(tableName, " hMy IN (" + idsString + ") ");
                Global.ds.SetTransactionSuccessful();
            } finally {
                Global.ds.EndTransaction();
            }
        }
    } // private void deleteRecords(final String tableName, final String idsToDeleteString) {

    /**
     * Parses each comma-separated entry as a long and rejoins the valid ones. For example, "5,
     * 9,abc" yields "5,9", and an empty input yields an empty string because its single empty
     * entry fails to parse.
     */
    private static String toIdList(final String commaSeparatedIds) {
        StringBuilder ids = new StringBuilder();
        for (String id : commaSeparatedIds.split(",")) {
            try {
                long value = Long.parseLong(id.trim());
                // The comma is written before every value except the first, so skipped entries
                // never leave a leading or trailing comma.
                if (ids.length() > 0) ids.append(",");
                ids.append(value);
            } catch (NumberFormatException e) {
                // entries that are not numbers are skipped
            }
        }
        return ids.toString();
    } // private static String toIdList(final String commaSeparatedIds) {

} // public class VerifyDDPropertiesAndDDUnitsHandler extends EvremexBaseHandler {
