/*
 * Turns a SAX response holding a caret-separated id list into the public ids list, and records the
 * error code, error message, wipe action and server version along the way. Each element's text is
 * read from currentValue, which is set to a new builder at every start tag and cleared at every
 * end tag.
 */
package XML;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Global;

public class GetOriginalImagesIdsHandler extends EvremexBaseHandler {

	public ArrayList<String> ids;
	
	public GetOriginalImagesIdsHandler() {
		TAG = "evremex.Android.Inspections.XML.GetOriginalImagesIdsHandler";
		ids = new ArrayList<String>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException  {
		currentValue = new StringBuilder();
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(currentValue == null)
        	currentValue = new StringBuilder("");
		// An empty ErrorCode or WipeAction is treated as 0, so the integer parse below gets a
		// number instead of empty text.
		if(!localName.replace(" ", "").equals("") && currentValue.toString().trim().equals("") && (localName.equals("ErrorCode") ||
				localName.equals("WipeAction"))) currentValue = new StringBuilder("0");
		
		if (localName.equals("ErrorCode"))
			ErrorCode = Integer.parseInt(currentValue.toString());
		else if (localName.equals("ErrorMessage"))
			ErrorMessage = currentValue.toString();
		else if (localName.equalsIgnoreCase("WipeAction"))
			Global.wipeAction = parseWipeAction(currentValue
					.toString());
		else if (localName.equalsIgnoreCase("ServerVersion"))
			updateWebServiceVersion();
		else if (localName.equalsIgnoreCase("idList")) {
			// For example "12^15^20" gives the ids 12, 15 and 20, while an empty idList yields one
			// empty string rather than an empty list.
			String[] original_ids = currentValue.toString().trim().split("\\^");
			ids = new ArrayList<String>(Arrays.asList(original_ids));
		}
		currentValue = null;
	}

}
