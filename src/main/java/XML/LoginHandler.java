/*
 * Reads a login response with SAX. On each closing tag, ErrorCode, ErrorMessage, WipeAction,
 * ServerVersion and Response are sent to the shared error fields, the global wipe action, the
 * web-service version update or responseValue.
 */
package XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class LoginHandler extends EvremexBaseHandler {
	
	/**
	 * Text of the Response element; stays empty until a Response tag closes.
	 */
	public String responseValue;

	public LoginHandler() {
		super();
		TAG = "evremex.Android.Inspections.XML.LoginHandler";
		responseValue = "";
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (currentValue == null) {
			currentValue = new StringBuilder("");
		}
		
		// A named element with blank text gets "0" if it is ErrorCode, WipeAction or
		// ServerVersion, so an empty ErrorCode parses as 0 instead of throwing.
		if(!localName.replace(" ", "").equals("")&&(currentValue.toString().trim().equals(""))){
			if (localName.equals("ErrorCode") || localName.equals("WipeAction") || localName.equals("ServerVersion") ){
				currentValue = new StringBuilder("0");
			}
		}
		
		if (localName.equals("ErrorCode")) {
			ErrorCode = Integer.parseInt(currentValue.toString());
		} else if (localName.equals("ErrorMessage")) {
			ErrorMessage = currentValue.toString();
		}
		
		else if (localName.equalsIgnoreCase("WipeAction")) {			
			Global.wipeAction = parseWipeAction(currentValue.toString());
		}
		
		else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		}
		
		else if (localName.equalsIgnoreCase("Response")) {
			responseValue = currentValue.toString();
		}
		
		// Cleared after each close, so a parent element that closes next sees null and is reset to
		// empty above.
		currentValue = null;
	}	
}
