/*
 * Parses an observation systems response into three kinds of records: observation headers,
 * cross-references and items, and writes each kind to its table. A start tag for one of those
 * elements creates its value set and sets a flag naming the open section. Closing leaf elements
 * are stored into the record whose flag is set, limited to that section's known fields. Elements
 * outside any section set the error, wipe and version state instead. Closed records collect in
 * three lists that are inserted in one transaction when the response element closes.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetObservationSystemsHandler extends EvremexBaseHandler {
    /**
     * Each flag is set at its section's start tag and cleared at its end tag. endElement checks
     * them in the order header, cross-reference, item.
     */
    private boolean mInObservationHeader;
    private boolean mInObservationXRef;
    private boolean mInObservationItem;

    private ContentValues mObservationHeader;
    private ContentValues mObservationXRef;
    private ContentValues mObservationItem;

    /**
     * Records are held in memory until the response closes. None is written earlier.
     */
    private ArrayList<ContentValues> mObservationHeaderList;
    private ArrayList<ContentValues> mObservationXRefList;
    private ArrayList<ContentValues> mObservationItemList;

	/**
	 * Initializes the empty record lists
	 */
	public GetObservationSystemsHandler() {
        TAG = "evremex.Android.Inspections.XML.GetObservationSystems";
        mObservationHeaderList = new ArrayList<>();
        mObservationXRefList = new ArrayList<>();
        mObservationItemList = new ArrayList<>();
    }

	/**
	 * Fires when a start element is found
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String rawname, Attributes atts) throws SAXException {
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetObservationSystems startElement");
        
		if (localName.equals("ObservationHeader")) {
            mInObservationHeader = true;
            mObservationHeader = new ContentValues();
        }
		else if (localName.equals("ObservationXRef")) {
            mInObservationXRef = true;
            mObservationXRef = new ContentValues();
        }
        else if (localName.equals("ObservationItem")) {
            mInObservationItem = true;
            mObservationItem = new ContentValues();
        }

		currentValue = new StringBuilder();
	}
	
	/**
	 * Fires when an end element is found
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawname) throws SAXException {
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetObservationSystems endElement");

        // This is the only point where data is written, so a response that never reaches this end
        // tag leaves the tables unchanged.
        if (localName.equals("GetObservationSystemsResponse")) {
            addDataToDatabase();
		}
		else if (localName.equalsIgnoreCase("RequestDate")) {
			// Do nothing
		}
		else if (localName.equals("ObservationHeader")) {
            mObservationHeaderList.add(mObservationHeader);
            mInObservationHeader = false;
        }
        else if (localName.equals("ObservationXRef")) {
            mObservationXRefList.add(mObservationXRef);
            mInObservationXRef = false;
        }
        else if (localName.equals("ObservationItem")) {
            mObservationItemList.add(mObservationItem);
            mInObservationItem = false;
        }
		else {
			// This covers consecutive end tags, because the previous end tag set the buffer to
			// null.
			if (currentValue == null) {
				currentValue = new StringBuilder();
			}

            if ((localName.replace(" ", "").equals("") == false) && currentValue.toString().replace(" ", "").equals("")) {
				// A listed field whose text is empty or only spaces becomes "0". For example, an
				// empty dChargeAmount is stored as "0".
				if (localName.equalsIgnoreCase("hMy") || localName.equals("bHistorical") || localName.equals("hObservationHeader") || localName.equals("hObservationItem") || localName.equals("iOrder") || localName.equals("hWorkOrderTemplate") || localName.equals("hChargeCode") || localName.equals("dChargeAmount") || localName.equals("ErrorCode") || localName.equals("WipeAction")) {
					currentValue = new StringBuilder("0");
				}
			}

			String value = Common.IO.UnEscapeXML(currentValue.toString());
			
			// Both headers and items carry hMy, so the open-section flag alone decides which
			// record receives it.
			if (mInObservationHeader) {
                // hMy
                // sName
                // sDescription
                // bHistorical
                if (localName.equals("hMy") || localName.equals("sName") || localName.equals("sDescription") || localName.equals("bHistorical")) {
                    mObservationHeader.put(localName, value);
                }
            }
            else if (mInObservationXRef) {
                // hObservationHeader
                // hObservationItem
                // iOrder
                if (localName.equals("hObservationHeader") || localName.equals("hObservationItem") || localName.equals("iOrder")) {
                    mObservationXRef.put(localName, value);
                }
            }
            else if (mInObservationItem) {
                // hMy
                // sObservationValue
                // hWorkOrderTemplate
                // hChargeCode
                // dChargeAmount
                // bVariableCharge
                // bRequirePhoto
                if (localName.equals("hMy") || localName.equals("sObservationValue") || localName.equals("hWorkOrderTemplate") || localName.equals("hChargeCode") || localName.equals("dChargeAmount") || localName.equals("bVariableCharge") || localName.equals("bRequirePhoto")) {
                    mObservationItem.put(localName, value);
                }
            }
            else if (localName.equalsIgnoreCase("ErrorCode")) {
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
		}
		
		currentValue = null;
	}

	/**
	 * Adds all records to the local SQLite database
	 */
	private void addDataToDatabase() {
		// One transaction covers all three tables, written in the order headers, cross-references,
		// items.
		try {
			Global.ds.BeginTransaction();

            String tableName;

            // ObservationHeader
            tableName = DataStoreHelper.DatabaseTable.OBSERVATION_HEADER.getName(true);
            for (ContentValues values : mObservationHeaderList) {
                Global.ds.Insert(tableName, values);
            }

            // ObservationXRef
            tableName = DataStoreHelper.DatabaseTable.OBSERVATION_XREF.getName(true);
            for (ContentValues values : mObservationXRefList) {
                Global.ds.Insert(tableName, values);
            }

            // ObservationItem
            tableName = DataStoreHelper.DatabaseTable.OBSERVATION_ITEM.getName(true);
			for (ContentValues values : mObservationItemList) {
				Global.ds.Insert(tableName, values);
			}

			// Reached only if every insert returned without throwing. The finally block ends the
			// transaction either way.
			Global.ds.SetTransactionSuccessful();
		}
		finally {
			Global.ds.EndTransaction();
		}
	}
}
