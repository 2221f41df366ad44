package XML;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

/**
 * Parses an upload reply; each positive ResultCode deletes the local files for the most recent
 * DetailId and DataNumber seen before it.
 */
public class UploadDataHandler extends EvremexBaseHandler {

    private int detailId = 0;
    private int dataNumber = 0;

    public UploadDataHandler() {
        TAG = "evremex.Android.Inspections.XML.UploadDataHandler";
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        currentValue = new StringBuilder();
    } // public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

    /**
     * Picks the folder by dataNumber: 0 to ImageCount-1 deletes matching pictures, ImageCount or
     * more only matches files, and a negative number deletes voice files.
     */
    private void deleteLocalData(int detailID, int dataNumber) {
        // Match must not be followed by a digit, so detail 12 number 3 ("_12_3") hits
        // "x_12_3.png" but not "_12_30".
        if (dataNumber >= 0 && dataNumber < Global.ImageCount) {
            // list() returns null if the folder is missing, which would make the loop throw.
            String[] filenames = new File(Global.picturePath).list();
            for (String tmpFilename : filenames) {
                if (tmpFilename.matches(".*_" + String.valueOf(detailID) + "_" + String.valueOf(dataNumber) + "(\\D.*)?")) {
                    new File(Global.picturePath + tmpFilename).delete();
                }
            }
        } else if (dataNumber >= Global.ImageCount) {
            // Files of this kind are matched but kept
            String[] filenames = new File(Global.picturePath).list();
            for (String tmpFilename : filenames) {
                if (tmpFilename.equalsIgnoreCase(String.valueOf(detailID) + "_" + String.valueOf(dataNumber) + ".png")) {
                } else if (tmpFilename.contains(String.valueOf(detailID) + "_" + String.valueOf(dataNumber))) {
                }
            }
        } else {
            String[] filenames = new File(Global.voicePath).list();
            for (String tmpFilename : filenames) {
                // Only the detail id is matched here, so every voice file containing "_<id>" goes,
                // unless a digit follows it.
                if (tmpFilename.matches(".*_" + String.valueOf(detailID) + "(\\D.*)?")) {
                    new File(Global.voicePath + tmpFilename).delete();
                }
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        // endElement can run without a fresh buffer because it is nulled after each element.
        if (currentValue == null) currentValue = new StringBuilder("");
        if (!localName.replace(" ", "").equals("")) {
            if (currentValue.toString().trim().equals("")) {
                // Empty numeric elements become "0" so Integer.parseInt below does not throw.
                if (localName.equals("ErrorCode")
                        || localName.equals("WipeAction")
                        || localName.equals("DetailId")
                        || localName.equals("DataNumber")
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
        } else if (localName.equalsIgnoreCase("DetailId")) {
            detailId = Integer.parseInt(currentValue.toString());
        } else if (localName.equalsIgnoreCase("DataNumber")) {
            dataNumber = Integer.parseInt(currentValue.toString());
        } else if (localName.equalsIgnoreCase("ResultCode")) {
            // Relies on DetailId and DataNumber arriving before ResultCode; otherwise the previous
            // row's values are used.
            if (Integer.parseInt(currentValue.toString()) > 0) {
                deleteLocalData(detailId, dataNumber);
            }
        }

        currentValue = null;
    } // public void endElement(final String uri, final String localName, final String qName) throws SAXException {

} // public class UploadDataHandler extends EvremexBaseHandler {
