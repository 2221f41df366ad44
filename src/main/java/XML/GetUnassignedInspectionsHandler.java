/*
 * Gathers each UnassignedInspection element of an unassigned-inspections response into a map of
 * child name to unescaped text. At the closing GetUnassignedInspectionsResponse element, all of
 * the maps are inserted into the unassigned inspection table in one transaction. A separate
 * routine removes rows that share an hMy value, keeping one row per value.
 */
package XML;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetUnassignedInspectionsHandler extends EvremexBaseHandler 
{
	/**
	 * Completed inspection maps, inserted in the order they arrived.
	 */
	private ArrayList<ContentValues> unassignedInspectionValuesList;
	/**
	 * Map for the UnassignedInspection being read.
	 */
	private ContentValues unassignedInspectionValues;

	public GetUnassignedInspectionsHandler() {
		this.TAG = "evremex.Android.Inspections.XML.GetUnassignedInspectionsHandler";

		unassignedInspectionValues = null;
		unassignedInspectionValuesList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName,
			java.lang.String name, Attributes atts) throws SAXException {

		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetUnassignedInspectionsHandler startElement");
		}

		if(localName.equals("UnassignedInspection"))
			unassignedInspectionValues = new ContentValues();
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		// Fill in empty elements Integer columns
		if(currentValue == null)
			currentValue = new StringBuilder("");
		// Only ErrorCode and WipeAction are defaulted to "0"; other blank children are stored as
		// empty strings.
		if (!localName.replace(" ", "").equals("")) {
			if(currentValue.toString().trim().equals(""))		
				if (localName.equals("ErrorCode")||localName.equals("WipeAction")) {
					currentValue = new StringBuilder("0");
				}
		}

		if(localName.equals("GetUnassignedInspectionsResponse"))
		{
			addDataToDatabase();
		}
		else if(localName.equals("UnassignedInspection"))
		{
			unassignedInspectionValuesList.add(unassignedInspectionValues);
		}			
		else if(localName.equalsIgnoreCase("ErrorCode")) 
		{
			ErrorCode = Integer.parseInt(currentValue.toString());
		}
		else if(localName.equalsIgnoreCase("ErrorMessage")) 
		{
			ErrorMessage = Common.IO.UnEscapeXML(currentValue.toString());	
		}
		else if(localName.equalsIgnoreCase("WipeAction")) 
		{
			Global.wipeAction=parseWipeAction(currentValue.toString());
		}
		else if(localName.equalsIgnoreCase("ServerVersion"))
		{
			updateWebServiceVersion();
		}
		else if(!localName.equalsIgnoreCase("RequestDate"))
		{
			// Every other child name becomes a column of the open inspection, with its text
			// unescaped.
			unassignedInspectionValues.put(localName, Common.IO.UnEscapeXML(currentValue.toString()));
		}

		currentValue = null;
	}

	/**
	 * All of the maps are inserted within one transaction, which is committed only when every
	 * Insert returns normally.
	 */
	private void addDataToDatabase()
	{
		try
		{
			Global.ds.BeginTransaction();

			String tableName = DataStoreHelper.DatabaseTable.UNASSIGNED_INSPECTION.getName(true);
			for(ContentValues inspection : unassignedInspectionValuesList) {	
					Global.ds.Insert(tableName, inspection);	
			}
			Global.ds.SetTransactionSuccessful();
		}
		finally
		{
			Global.ds.EndTransaction();
		}
	}
	
	/**
	 * Searches for inspections with the same mykey and deletes all but one.
	 */
	private void deleteDuplicateInspections()
	{
		Cursor c = null;		
		String tableName = DataStoreHelper.DatabaseTable.UNASSIGNED_INSPECTION.getName(false);	
		ArrayList<Integer> dupeHmyList = new ArrayList<Integer>();
		
		try
		{
			// The first query lists each hMy value that appears on more than one row.
			c = Global.ds.Read("SELECT hmy FROM " + tableName + " GROUP BY hMy HAVING COUNT(*) > 1 ");
			if(c.moveToFirst())
				while(!c.isAfterLast())
				{
					dupeHmyList.add(c.getInt(0));
					c.moveToNext();
				}
		}
		finally
		{
			if(c != null)
				c.close();
		}
		
		// Comma-separated _id values to delete, built across all duplicated hMy values.
		String itemList = "";
		for(int i = 0; i < dupeHmyList.size(); i++)
		{
			try
			{
				c = Global.ds.Read("SELECT _id FROM " + tableName + " WHERE hMy = "  + dupeHmyList.get(i));
				if(c.moveToFirst())
				{
					// The first _id the cursor returns is kept and the rest are queued, e.g. ids
					// 5, 9 and 12 for one hMy keep 5 and add "9,12,".
					int keeper = 0;
					while(!c.isAfterLast())
					{						
						int id = c.getInt(0);
						if (keeper == 0)
						{
							keeper = id;
			
						}
						else
							itemList = itemList + id + ",";														
						c.moveToNext();							
					}					
				}
			}
			finally
			{
				if(c != null)
					c.close();
			}			
		}
		
		// The trailing comma is dropped, so "9,12," becomes "9,12".
		if (itemList.endsWith(","))
			itemList = itemList.substring(0, itemList.length()-1);
	
	    // All duplicates are removed by one statement; with no duplicates the list is empty and
	    // the statement is built as "IN ()".
	    Global.ds.ExecuteNonQuery("DELETE FROM " + tableName + " WHERE _id IN (" + itemList + ")");
	}

}
