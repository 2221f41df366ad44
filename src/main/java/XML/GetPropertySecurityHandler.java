/*
 * Collects property security rows from a SAX-parsed response and inserts them when the response
 * element closes. Each PropertySecurityID start tag opens a new ContentValues record, which takes
 * the unescaped text of the elements closed inside it. The record's end tag moves it into a list.
 * Error, wipe-action and server-version elements update handler or global state instead.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetPropertySecurityHandler extends EvremexBaseHandler {

	private ContentValues propIDValues;
	private ArrayList<ContentValues> propIDValuesList;
	
	public GetPropertySecurityHandler() {
		this.TAG = "evremex.Android.Inspections.XML.GetPropertySecurity";
		this.propIDValues = null;
		this.propIDValuesList = new ArrayList<ContentValues>();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    	// An exit or logout aborts parsing by throwing, so no rows are inserted.
    	if (Global.isExit || Global.isLogout) throw new StopSAXException("GetPropertySecurity startElement");
		if (localName.equals("PropertySecurityID")) {
			this.propIDValues = new ContentValues();
		}
		
		this.currentValue = new StringBuilder();
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (this.currentValue == null) this.currentValue = new StringBuilder("");
		// Blank hMy, ErrorCode or WipeAction text is replaced with "0", so an empty <ErrorCode/>
		// parses to 0.
		if (!localName.replace(" ", "").equals("")) {
			if (this.currentValue.toString().trim().equals("")) {
				if (localName.equals("hMy")
					|| localName.equals("ErrorCode")
					|| localName.equals("WipeAction")) {
					this.currentValue = new StringBuilder("0");
				}
			}
		}

		do {
			if (localName.equals("GetPropertySecurityResponse")) {
				this.addDataToDatabase();
				break;
			}
			
			// The record is cleared once added, so elements closing after this point are not
			// stored into the row already added to the list.
			if (localName.equals("PropertySecurityID")) {
				this.propIDValuesList.add(this.propIDValues);
				this.propIDValues = null;
				break;
			}
			
			if (localName.equalsIgnoreCase("ErrorCode")) {
				this.ErrorCode = Integer.parseInt(this.currentValue.toString());
				break;
			}
			
			if (localName.equalsIgnoreCase("ErrorMessage")) {
				this.ErrorMessage = Common.IO.UnEscapeXML(this.currentValue.toString());
				break;
			}
			
			if (localName.equalsIgnoreCase("WipeAction")) {
				Global.wipeAction = this.parseWipeAction(this.currentValue.toString());
				break;
			}
            if (localName.equalsIgnoreCase("ServerVersion")) {
                this.updateWebServiceVersion();
                break;
            }
			if (localName.equalsIgnoreCase("RequestDate")) {
				// no-op
				break;
			}

			// Every other element inside an open PropertySecurityID is stored as a column of the
			// current record after XML unescaping. Elements outside a record are ignored.
			String currentValue = this.currentValue.toString();
			currentValue = Common.IO.UnEscapeXML(currentValue);
			if (this.propIDValues != null) this.propIDValues.put(localName, currentValue);
			break;
		} while (false);
	}
	
	/**
	 * All rows stay buffered for the whole parse and are inserted in one transaction. Success is
	 * marked only after every insert returns, and EndTransaction always runs.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();
			String tableName = DataStoreHelper.DatabaseTable.PROP_SECURITY.getName(false);
			for (ContentValues v : this.propIDValuesList) {
				Global.ds.Insert(tableName, v);
			}
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}
	}

}
