package XML;

import android.util.Log;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.Global;

/**
 * Shared base for the SAX response handlers: collects element text and holds the server error code
 * and message.
 */
public abstract class EvremexBaseHandler extends DefaultHandler {
    protected String TAG;
    protected int ErrorCode = 0;
    protected String ErrorMessage = "";
    protected StringBuilder currentValue = null;

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        // Text outside a started element is dropped because the buffer is null there; one
        // element's text can arrive in several calls.
        if (currentValue != null) currentValue.append(new String(ch, start, length));
    } // public void characters(final char[] ch, final int start, final int length) throws SAXException {

    @Override
    public void error(final SAXParseException exception) throws SAXException {
        // Parse errors are only logged, never rethrown, so parsing continues.
        Log.e(TAG, "ERROR: Document not valid. See line " + exception.getLineNumber());
    } // public void error(final SAXParseException exception) throws SAXException {

    @Override
    public void fatalError(final SAXParseException exception) throws SAXException {
        Log.e(TAG, "FATAL ERROR: Document not well-formed. See line " + exception.getLineNumber());
    } // public void fatalError(final SAXParseException exception) throws SAXException {

    @Override
    public void warning(final SAXParseException exception) throws SAXException {
        Log.w(TAG, "WARNING: " + exception.getMessage() + ". See line " + exception.getLineNumber());
    } // public void warning(final SAXParseException exception) throws SAXException {

    public int getErrorCode() {
        return ErrorCode;
    } // public int getErrorCode() {

    public String getErrorMessage() {
        return ErrorMessage;
    } // public String getErrorMessage() {

    /**
     * Non-numeric input still throws; only numbers other than 1, 2 or 3 are mapped to 1.
     */
    protected int parseWipeAction(final String actionString) throws NumberFormatException {
        int action = Integer.parseInt(actionString);
        // Unknown actions fall back to 1
        if (action != 1
                && action != 2
                && action != 3) {
            action = 1;
        }
        return action;
    } // protected int parseWipeAction(final String actionString) throws NumberFormatException {

    protected void updateWebServiceVersion() {
        // Reads the buffer directly, so an empty ServerVersion throws NumberFormatException.
        Global.webVersion = Float.valueOf(currentValue.toString());
        // Preferences are written only when the version changes and a service context is
        // available.
        if (Global.config.webServiceVersion != Global.webVersion.floatValue()) {
            Global.config.webServiceVersion = Global.webVersion;
            if (Global.service != null) Common.IO.saveSharedPreferences(Global.service.getBaseContext());
        }
    }
} // public class EvremexBaseHandler extends DefaultHandler {
