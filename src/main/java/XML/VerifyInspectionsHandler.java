/*
 * Handles a SAX response whose hMysToDelete element lists inspection ids joined by "^". For each
 * numeric id it deletes the InspectionDetail rows and then the Inspection row, all in one
 * transaction. It then deletes voice and picture files whose names start with an id followed by an
 * underscore. Other elements update the shared error fields, the wipe action and the web-service
 * version.
 */
package XML;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class VerifyInspectionsHandler extends EvremexBaseHandler {

    public VerifyInspectionsHandler() {
        TAG = "evremex.Android.Inspections.XML.VerifyInspectionsHandler";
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
                // An empty ErrorCode or WipeAction becomes "0" so the integer parsing below does
                // not throw.
                if (localName.equals("ErrorCode")
                        || localName.equals("WipeAction")) currentValue = new StringBuilder("0");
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
        } else if (localName.equalsIgnoreCase("hMysToDelete")) {
            deleteRecords(currentValue.toString());
        }

        currentValue = null;
    } // public void endElement(final String uri, final String localName, final String qName) throws SAXException {

    /**
     * Gathers file names from both folders, then deletes each file whose name begins with one of
     * the ids followed by "_". For example, id 42 matches "42_3.png" but not "142_3.png" or
     * "420_1.png".
     */
    private void deleteDataFiles(final String[] hMysToDeleteArray) {
        ArrayList<String> filenames = new ArrayList<String>();

        // list() returns null for a missing folder, so such a folder adds no names.
        String[] voiceFiles = new File(Global.voicePath).list();
        if (voiceFiles != null) Collections.addAll(filenames, voiceFiles);
        String[] pictureFiles = new File(Global.picturePath).list();
        if (pictureFiles != null) Collections.addAll(filenames, pictureFiles);

        for (String tmpFilename : filenames) {
            for (int i = 0; i < hMysToDeleteArray.length; i++) {
                // The trailing underscore stops id 4 from matching the files of id 42.
                if (tmpFilename.startsWith(hMysToDeleteArray[i] + "_")) {
                    // The folder is chosen by extension. Names ending in .amr are resolved against
                    // the voice folder and all others against the picture folder.
                    String tmpFilepath = tmpFilename.endsWith(".amr")
                            ? Global.voicePath + File.separator + tmpFilename
                            : Global.picturePath + File.separator + tmpFilename;
                    new File(tmpFilepath).delete();
                    // Each file is deleted at most once, even if several ids match it.
                    break;
                }
            }
        }
    } // private void deleteDataFiles(final String[] hMysToDeleteArray) {

    private void deleteRecords(final String idsToDeleteString) {
        try {
            // Splits on a literal caret. For example, "10^^11" gives "10", "" and "11", and the
            // empty entry is skipped below.
            String[] idsToDeleteStringArray = idsToDeleteString.split("\\^");
            Global.ds.BeginTransaction();

            for (String strCurrID : idsToDeleteStringArray) {
                if (strCurrID.length() > 0) {
                    long id;
                    try {
                        // Parsing to a long keeps non-numeric text out of the WHERE clause, and
                        // such entries are skipped.
                        id = Long.parseLong(strCurrID.trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Detail rows are deleted first, keyed by hInspection, and then the parent
                    // Inspection row by hMy.
                    Global.ds.Delete("InspectionDetail", "hInspection = " + id);
                    Global.ds.Delete("Inspection", "hMy = " + id);
                }
            }

            Global.ds.SetTransactionSuccessful();
            // Files are removed after the transaction is marked successful but before it ends. The
            // split entries are passed as they are, not the parsed longs.
            deleteDataFiles(idsToDeleteStringArray);
        } finally {
            Global.ds.EndTransaction();
        }
    } // private void deleteRecords(final String idsToDeleteString) {

} // public class VerifyInspectionsHandler extends EvremexBaseHandler {
