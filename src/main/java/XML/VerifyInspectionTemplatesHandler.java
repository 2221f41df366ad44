/*
 * Parses a template-verification response with SAX, copying each TemplateHeader and XRef element's
 * child fields into ContentValues rows. startElement opens a row and sets a flag when one of those
 * elements begins, and endElement fills the open row's columns while its flag is set. Rows are
 * inserted in batches of 1000 and once more when VerifyInspectionTemplatesResponse closes, while
 * hMysToDelete removes template records. Both callbacks first check Global.isExit and
 * Global.isLogout and throw StopSAXException to halt the parse.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class VerifyInspectionTemplatesHandler extends EvremexBaseHandler {

    /**
     * True between the start and end of a TemplateHeader. endElement stores field values into
     * templateHeader only while this is set.
     */
    private boolean inTemplateHeader = false;
    private boolean inXRef = false;

    // Instance Variables for TemplateHeader
    private ContentValues templateHeader;
    /**
     * Rows waiting to be inserted. The list is replaced after each save, so its size counts the
     * rows since the last flush.
     */
    private ArrayList<ContentValues> templatesHeadersList;
    /**
     * Only child elements whose local name is in this list become columns. Any other name inside a
     * TemplateHeader is dropped.
     */
    private List<String> templateHeaderTableColumnsNames;

    // Instance Variables for XRef
    private ContentValues propertyXRef;
    private ArrayList<ContentValues> propertyXRefsList;
    private List<String> listProp2ColumnsNames;

    public VerifyInspectionTemplatesHandler() {
        TAG = "evremex.Android.Inspections.XML.VerifyInspectionTemplatesHandler";

        //Create array list of templatesHeaders, to store all table rows in memory and speed up process
        templatesHeadersList = new ArrayList<ContentValues>();
        //Create a List from String Array elements
        templateHeaderTableColumnsNames = Arrays.asList(new String[]{"hMy",
                "hRootDetail",
                "sName",
                "sDescription",
                "hTemplateType",
                "iMaxLevel",
                "hPropList",
                "iRequireTenantSignature",
                "iRequireInspectorSignature",
                "iRequireWONotes"});

        //Create array list of propertyXRefs, to store all table rows in memory and speed up process
        propertyXRefsList = new ArrayList<ContentValues>();
        //Create a List from String Array elements
        listProp2ColumnsNames = Arrays.asList(new String[]{
                "hProperty",
                "hPropList",
                "iLevel",
                "iType"});
    } // public VerifyInspectionTemplatesHandler() {

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Checked before any work so a parse can be abandoned mid-document. Rows still buffered in
        // the lists are not saved in that case.
        if (Global.isExit || Global.isLogout) {
            throw new StopSAXException("VerifyInspectionTemplatesHandler startElement");
        }

        // A fresh ContentValues for each element, so a row already added to the list is not
        // changed by the next one.
        if (localName.equals("TemplateHeader")) {
            templateHeader = new ContentValues();
            inTemplateHeader = true;
        } else if (localName.equals("XRef")) {
            propertyXRef = new ContentValues();
            inXRef = true;
        }

        currentValue = new StringBuilder();
    } // public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (Global.isExit || Global.isLogout) {
            throw new StopSAXException("VerifyInspectionTemplatesHandler endElement");
        }

        // After a child element closes, currentValue is null. A parent's closing tag, such as
        // TemplateHeader, therefore arrives here with no text and gets an empty buffer.
        if (currentValue == null) currentValue = new StringBuilder("");
        if (!localName.replace(" ", "").equals("")) {
            if (currentValue.toString().trim().equals("")) {
                // Numeric fields that arrive empty become "0". This keeps parseInt from throwing
                // on ErrorCode or WipeAction, and the stored row holds 0 rather than an empty
                // string.
                if (localName.equals("hMy")
                        || localName.equals("hRootDetail")
                        || localName.equals("hTemplateType")
                        || localName.equals("iMaxLevel")
                        || localName.equals("hPropList")

                        || localName.equals("hProperty")
                        || localName.equals("iLevel")
                        || localName.equals("iType")

                        || localName.equals("ErrorCode")

                        || localName.equals("iRequireTenantSignature")
                        || localName.equals("iRequireInspectorSignature")
                        || localName.equals("iRequireWONotes")

                        || localName.equals("WipeAction")) currentValue = new StringBuilder("0");
            }
        }

        // Branch order matters. The response-level names are tested before the inTemplateHeader
        // and inXRef cases, so a field with one of those names is never stored as a column.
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
        } else if (localName.equalsIgnoreCase("TemplateHeader")) {
            inTemplateHeader = false;
            templatesHeadersList.add(templateHeader);
            // Flushing at 1000 rows bounds memory on large responses. For example, 2500 headers
            // are inserted as 1000, 1000, and then 500 when the response's closing tag arrives.
            if (templatesHeadersList.size() >= 1000) saveTemplateHeadersList();
        } else if (localName.equalsIgnoreCase("XRef")) {
            inXRef = false;
            propertyXRefsList.add(propertyXRef);
            if (propertyXRefsList.size() >= 1000) savePropertyXRefsList();
        } else if (localName.equalsIgnoreCase("VerifyInspectionTemplatesResponse")) {
            // Final flush for the rows left below the batch size. An empty list still opens and
            // closes a transaction.
            saveTemplateHeadersList();
            savePropertyXRefsList();
        } else if (inTemplateHeader) {
            // Values pass through UnEscapeXML and are stored as strings under the element's own
            // name.
            if (templateHeaderTableColumnsNames.contains(localName))
                templateHeader.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
        } else if (inXRef) {
            if (listProp2ColumnsNames.contains(localName))
                propertyXRef.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
        }

        // Cleared so that stray text between closing tags is not appended by characters() until
        // the next start tag.
        currentValue = null;
    } // public void endElement(final String uri, final String localName, final String qName) throws SAXException {

    private void deleteRecords(final String idsToDeleteString) {
        // toIdList splits the result of caret2CommaString on commas and keeps only the numeric
        // entries.
        String idsString = toIdList(Common.Utils.caret2CommaString(idsToDeleteString));

        // Nothing is deleted when no id survives parsing, for example when hMysToDelete is empty.
        if (idsString.length() > 0) {
            try {
                Global.ds.BeginTransaction();
                // The same ids are matched against TemplateDetail.hTemplate and
                // TemplateHeader.hRootDetail, and both deletes share one transaction.
                Global.ds.Delete("TemplateDetail", " hTemplate IN (" + idsString + ") ");
                Global.ds.Delete("TemplateHeader", " hRootDetail IN (" + idsString + ") ");
                Global.ds.SetTransactionSuccessful();
            } finally {
                Global.ds.EndTransaction();
            }
        }
    } // private void deleteRecords(final String idsToDeleteString) {

    /**
     * Rebuilds the list from parsed longs, so only digits, signs and commas reach the SQL IN
     * clause. For example, " 12,x, 7" gives "12,7", and "" gives "".
     */
    private static String toIdList(final String commaSeparatedIds) {
        StringBuilder ids = new StringBuilder();
        for (String id : commaSeparatedIds.split(",")) {
            try {
                long value = Long.parseLong(id.trim());
                if (ids.length() > 0) ids.append(",");
                ids.append(value);
            } catch (NumberFormatException e) {
                // entries that are not numbers are skipped
            }
        }
        return ids.toString();
    } // private static String toIdList(final String commaSeparatedIds) {

    /**
     * Inserts every buffered header inside one transaction. SetTransactionSuccessful is reached
     * only if every Insert returns normally.
     */
    private void saveTemplateHeadersList() {
        try {
            Global.ds.BeginTransaction();

            String tableName = DataStoreHelper.DatabaseTable.TEMPLATE_HEADER.getName(true);

            for (ContentValues tmptemplateHeader : templatesHeadersList) {
                Global.ds.Insert(tableName, tmptemplateHeader);
            }

            Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
            // The list is replaced in finally, so a batch is discarded even when an insert throws,
            // and it is not retried on the next flush.
            templatesHeadersList = new ArrayList<ContentValues>();
        }
    } // private void saveTemplateHeadersList() {

    private void savePropertyXRefsList() {
        try {
            Global.ds.BeginTransaction();

            String tableName = DataStoreHelper.DatabaseTable.LISTPROP2.getName(true);

            for (ContentValues tmpPropertyXRef : propertyXRefsList) {
                Global.ds.Insert(tableName, tmpPropertyXRef);
            }

            Global.ds.SetTransactionSuccessful();
        } finally {
            Global.ds.EndTransaction();
            // Same rule as for headers: the buffer is replaced whether or not the inserts
            // finished.
            propertyXRefsList = new ArrayList<ContentValues>();
        }
    } // private void savePropertyXRefsList() {

} // public class VerifyInspectionTemplatesHandler extends EvremexBaseHandler {
