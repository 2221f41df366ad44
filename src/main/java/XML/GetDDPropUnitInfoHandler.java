/*
 * Parses a paged GetDDPropertyUnitInfo response into property and unit rows. startElement opens a
 * ContentValues for each Property or Unit, and endElement copies each leaf into that record keyed
 * by element name, appends finished records to their lists and reads paging fields such as
 * has_more and total_records. Units are flushed to the database every 1000 records; the rest, plus
 * the properties when storeProperties is set, are written when the response element closes.
 * Setting Global.isExit or Global.isLogout aborts parsing at the next tag.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetDDPropUnitInfoHandler extends EvremexBaseHandler {

    /**
     * Anything but the exact text "0" in has_more sets this true, e.g. "1" or an empty value.
     */
    public boolean hasMore;
    public int totalRecords;
    /**
     * Chosen by the caller; when false the parsed properties are discarded and only units are
     * written.
     */
    private boolean storeProperties;
    private ArrayList<ContentValues> propertyValuesList;
    private ArrayList<ContentValues> unitValuesList;
    private ContentValues currentProperty;
    private ContentValues currentUnit;
    /**
     * True between a Unit's start and end tags; routes leaf values into currentUnit instead of
     * currentProperty.
     */
    private boolean inUnitSection;

    public GetDDPropUnitInfoHandler(boolean storeProps) {
        super();

        storeProperties = storeProps;
        propertyValuesList = new ArrayList<ContentValues>();
        unitValuesList = new ArrayList<ContentValues>();
        currentProperty = null;
        currentUnit = null;
        inUnitSection = false;

        TAG = "evremex.Android.Inspections.XML.GetDDPropUnitInfoHandler";
    }

    @Override
    public void startElement(String namespaceURI,
            String localName, String qName,
            Attributes atts) throws SAXException
    {
    	// StopSAXException propagates out of the parse, so no further elements are handled and
    	// records not yet flushed are not written.
    	if(Global.isExit || Global.isLogout)
    		throw new StopSAXException("GetDDPropUnitInfoHandler startElement");
    	
    	if(localName.equals("Property"))
    		currentProperty = new ContentValues();
    	else if(localName.equals("Unit")) {
    		currentUnit = new ContentValues();
    		inUnitSection = true;
    	}

    	currentValue = new StringBuilder();
    }

    @Override
    public void endElement(String namespaceURI,
            String localName, String qName) throws SAXException
    {
    	if(Global.isExit || Global.isLogout)
    		throw new StopSAXException("GetDDPropUnitInfoHandler endElement");
    	
    	if(localName.equals("GetDDPropertyUnitInfoResponse")) {
    		addDataToDatabase();
    	} else if(localName.equals("has_more")) {
    		if(currentValue.toString().equals("0"))
    			hasMore = false;
    		else
    			hasMore = true;
    	} else if(localName.equals("total_records")) {
            totalRecords = Integer.parseInt(currentValue.toString());
        } else if (localName.equalsIgnoreCase("RequestDate")) {
            Global.service.getDDPropertyUnitInfoRequestDate = currentValue.toString();
        } else if(localName.equals("Address")) {
    		// address wrapper element carries no value of its own
    	} else if(localName.equals("Property")) {
    		propertyValuesList.add(currentProperty);
    		currentProperty = null;
    	} else if(localName.equals("Unit")) {
    		unitValuesList.add(currentUnit);
    		
    		// Flushing every 1000 units in its own transaction bounds memory on large pages; e.g.
    		// 2500 units are written as 1000, 1000 and then 500 at the response end.
    		if(unitValuesList.size() >= 1000)
    			addListToDatabase(unitValuesList);
    		
    		currentUnit = null;
    		inUnitSection = false;
    	} else {
	        if(currentValue == null)
	            currentValue = new StringBuilder("");

	        // Empty id and code fields become "0", so ids are stored as 0 and ErrorCode parsing
	        // does not throw.
	        if(!localName.replace(" ", "").equals("")
	        	&& currentValue.toString().trim().equals("")
	        	&& (localName.equalsIgnoreCase("hMy")
	        		|| localName.equals("Id")
	        		|| localName.equals("hDDProperty")
	        		|| localName.equals("hUnit")
	        		|| localName.equals("ErrorCode")
	        		|| localName.equals("WipeAction"))) {
	            currentValue = new StringBuilder("0");
	        }

	        String currentString = currentValue.toString();

	        if(localName.equals("ErrorCode"))
	        	ErrorCode = Integer.parseInt(currentString);
	        else if(localName.equals("ErrorMessage"))
	        	ErrorMessage = currentString;
	        else if(localName.equalsIgnoreCase("WipeAction"))
                Global.wipeAction = parseWipeAction(currentValue.toString());
	        else if (localName.equalsIgnoreCase("ServerVersion"))
	            updateWebServiceVersion();
	        else if(inUnitSection) {
	        	currentUnit.put(localName, currentString);
	        } else {
	        	currentProperty.put(localName, currentString);
	        }
    	}

    	currentValue = null;
    }
    
    private void addDataToDatabase() {
    	try {
			Global.ds.BeginTransaction();

			if(storeProperties) {
				String tableName = DataStoreHelper.DatabaseTable.DDPROPERTY.getName(true);

    			for(ContentValues i : propertyValuesList)
    				Global.ds.Insert(tableName, i);
    		}

    		// Only units left since the last 1000-record flush remain here.
    		if(unitValuesList.size() > 0)
    			addListToDatabaseHelper(unitValuesList);
			
			Global.ds.SetTransactionSuccessful();
		} finally {
    		Global.ds.EndTransaction();
		}
    }
    
    private void addListToDatabase(ArrayList<ContentValues> list) {
    	try {
			Global.ds.BeginTransaction();
			
			addListToDatabaseHelper(list);
			
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
			
    		// Swapped only after the helper ran, since the helper picks the unit table by
    		// comparing against this same list reference; the fresh list keeps flushed records out
    		// of the final write.
    		if(list == unitValuesList)
    			unitValuesList = new ArrayList<ContentValues>();
		}
    }
    
    private void addListToDatabaseHelper(ArrayList<ContentValues> list) {
    	String tableName = "";

    	// The table is chosen by reference identity, not by contents, so only the current
    	// unitValuesList object goes to the unit table.
    	if(list == unitValuesList)
    		tableName = DataStoreHelper.DatabaseTable.DDUNIT.getName(true);

    	for(ContentValues i : list)
    		Global.ds.Insert(tableName, i);
    }
}
