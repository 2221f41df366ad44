/*
 * Turns a property and unit information response into database rows while a SAX parser reports it.
 * Start tags for Property, Building, Unit, Asset, Room and Tenant open a fresh ContentValues
 * record and set a section flag. The end tag of each leaf element becomes a column of the
 * innermost open record, and a container's end tag moves its record into a per-table buffer. Below
 * server version 4.01 the handler copies parent ids into child records, and below 3.3 it splits
 * PHA columns into separate rows. A buffer that reaches 1000 rows is written in its own
 * transaction, and the rest are written together when the response element closes.
 */
package XML;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetPropUnitInfoHandler extends EvremexBaseHandler {

	/**
	 * Rows waiting to be inserted, one buffer per target table. Every buffer except the property
	 * one is written and replaced once it holds 1000 rows; the remaining rows are written by
	 * addDataToDatabase.
	 */
	private ArrayList<ContentValues> propertyValuesList;
	private ArrayList<ContentValues> buildingValuesList;
	private ArrayList<ContentValues> unitValuesList;
	private ArrayList<ContentValues> unitPHAInfoValuesList;
	private ArrayList<ContentValues> assetValuesList;
	private ArrayList<ContentValues> roomValuesList;
	private ArrayList<ContentValues> tenantValuesList;
	private ArrayList<ContentValues> tenantPHAInfoValuesList;
	/**
	 * The record being filled for the open element of each kind, or null once that element has
	 * closed and its record was buffered.
	 */
	private ContentValues currentProperty;
	private ContentValues currentBuilding;
	private ContentValues currentUnit;
	private ContentValues currentUnitPHAInfo;
	private ContentValues currentAsset;
	private ContentValues currentRoom;
	private ContentValues currentTenant;
	private ContentValues currentTenantPHAInfo;
	/**
	 * When false, collected property rows are never inserted; building, unit and other rows are
	 * inserted either way.
	 */
	private boolean storeProperties;
	/**
	 * Section flags decide which record receives each leaf value in endElement. A Tenant sets the
	 * room-tenant flag if it opens inside a Room, otherwise the unit-tenant flag.
	 */
	private boolean inBuildingSection;
	private boolean inUnitSection;
	private boolean inAssetSection;
	private boolean inRoomSection;
	private boolean inUnitTenantSection;
	private boolean inRoomTenantSection;
	/**
	 * Set from the has_more and total_records elements for the caller to read after parsing.
	 */
	public boolean hasMore;
	public int totalRecords;
	/**
	 * Raised when a PHA column was stored for the open unit or tenant, so that element's end tag
	 * also buffers the PHA info row; cleared at that end tag.
	 */
	private boolean isUnitPHA;
	private boolean isTenantPHA;
	/**
	 * Ids read lazily from the open records by the updateCurrent*Id helpers; 0 means not read yet.
	 * Each is reset when its element opens.
	 */
	private int currentPropertyId;
	private int currentTenantId;
	private int currentUnitId;
	private int currentRoomId;
	/**
	 * Columns that, below server version 3.3, go to a PHA info row instead of the unit or tenant
	 * row. Hearing, Mobility and Sight are in both lists, and the open section decides which list
	 * applies.
	 */
	private ArrayList<String> UnitColumnsPHA;
	private ArrayList<String> TenantColumnsPHA;

	public GetPropUnitInfoHandler(boolean storeProperties) {
		this.storeProperties = storeProperties;
		this.propertyValuesList = new ArrayList<ContentValues>();
		this.buildingValuesList = new ArrayList<ContentValues>();
		this.unitValuesList = new ArrayList<ContentValues>();
		this.unitPHAInfoValuesList = new ArrayList<ContentValues>();
		this.assetValuesList = new ArrayList<ContentValues>();
		this.roomValuesList = new ArrayList<ContentValues>();
		this.tenantValuesList = new ArrayList<ContentValues>();
		this.tenantPHAInfoValuesList = new ArrayList<ContentValues>();
		this.currentProperty = null;
		this.currentBuilding = null;
		this.currentUnit = null;
		this.currentUnitPHAInfo = null;
		this.currentAsset = null;
		this.currentRoom = null;
		this.currentTenant = null;
		this.currentTenantPHAInfo = null;
		this.inBuildingSection = false;
		this.inUnitSection = false;
		this.inAssetSection = false;
		this.inRoomSection = false;
		this.inUnitTenantSection = false;
		this.inRoomTenantSection = false;
		this.isUnitPHA = false;
		this.isTenantPHA = false;
		this.currentPropertyId = 0;
		this.currentTenantId = 0;
		this.currentUnitId = 0;
		this.currentRoomId = 0;
		
		this.UnitColumnsPHA = new ArrayList<String>();
		String[] UnitColArray = {
			"NumBedrooms",
			"StructureType",
			"YearBuilt",
			"Hearing",
			"Mobility",
			"Sight",
			"hTenant"
		};
		for (int i = 0; i < UnitColArray.length; i++)
			UnitColumnsPHA.add(UnitColArray[i]);

		this.TenantColumnsPHA = new ArrayList<String>();
		String[] TenantColArray = {
			"ChildrenUnder6",
			"VoucherBedrooms",
			"Hearing",
			"Mobility",
			"Sight"
		};
		for (int i = 0; i < TenantColArray.length; i++)
			TenantColumnsPHA.add(TenantColArray[i]);
		
		this.TAG = "evremex.Android.Inspections.XML.GetPropUnitInfoHandler";
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Checked on every tag, so an exit or logout stops the parse by throwing, and rows still
		// buffered are not inserted by this handler.
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetPropUnitInfoHandler startElement");
		if (localName.equals("Property")) {
		    // Resetting the cached id makes the first lookup inside this record read its own hMy
		    // instead of the previous sibling's.
		    this.currentPropertyId = 0;
			this.currentProperty = new ContentValues();
		} else if (localName.equals("Building")) {
			this.currentBuilding = new ContentValues();
			this.inBuildingSection = true;
		} else if (localName.equals("Unit")) {
            this.currentUnitId = 0;
			this.currentUnit = new ContentValues();
			this.inUnitSection = true;
		} else if (localName.equals("Asset")) {
			this.currentAsset = new ContentValues();
			this.inAssetSection = true;
		} else if (localName.equals("Room")) {
            this.currentRoomId = 0;
			this.currentRoom = new ContentValues();
			this.inRoomSection = true;
		} else if (localName.equals("Tenant")) {
			this.currentTenantId = 0;
			this.currentTenant = new ContentValues();
			// Whether a Room is open decides which record receives this tenant's id at its end
			// tag.
			if (this.inRoomSection) {
				
				this.inRoomTenantSection = true;
			} else {
				this.inUnitTenantSection = true;
			}
		}
		// A fresh text buffer for each start tag means an end tag sees only the text that follows
		// the latest start tag.
		this.currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetPropUnitInfoHandler endElement");
		do {
			// Closing the response element triggers the final write of all remaining buffered
			// rows.
			if (localName.equals("GetPropertyUnitInfoResponse")) {
				this.addDataToDatabase();
				break;
			}
			
			if (localName.equals("has_more")) {
				String hasMore = this.currentValue.toString();
				// Only the exact text "0" means no more data; any other value, including empty
				// text, sets hasMore.
				if (hasMore.equals("0")) {
					this.hasMore = false;	
				} else {
					this.hasMore = true;
				}
				break;
			}
			
			if (localName.equals("total_records")) {
				String total = this.currentValue.toString();
				this.totalRecords = Integer.parseInt(total);
				break;
			}
			
			if (localName.equalsIgnoreCase("RequestDate")) {
				Global.service.getPropertyUnitInfoRequestDate = this.currentValue.toString();
				break;
			}
			
			// Address elements are not stored.
			if (localName.equals("Address")) {
				break;
			}
			
			if (localName.equals("Property")) {
				// Property rows are never flushed early; they wait for addDataToDatabase.
				this.propertyValuesList.add(this.currentProperty);
				this.currentProperty = null;
				break;
			}
			
			if (localName.equals("Building")) {
				this.buildingValuesList.add(this.currentBuilding);
				// At 1000 rows addListToDatabase inserts this buffer in its own transaction and
				// swaps in a new list.
				if (this.buildingValuesList.size() >= 1000) {
					this.addListToDatabase(this.buildingValuesList);
				}
				this.currentBuilding = null;
				this.inBuildingSection = false;
				break;
			}

			if (localName.equals("Unit")) {
			    // Below server version 4.01, parent ids are filled in here from the enclosing
			    // records; from 4.01 on the record is buffered as received.
			    if(Global.webVersion < 4.01) {
    				if (this.isUnitPHA) {
    					// Links the PHA info row to its unit through the unit's hMy, which is read
    					// from currentUnit.
    					this.updateCurrentUnitId();
    					this.currentUnitPHAInfo.put("hMy", this.currentUnitId);
    					this.unitPHAInfoValuesList.add(this.currentUnitPHAInfo);
    					if (this.unitPHAInfoValuesList.size() >= 1000) {
    						this.addListToDatabase(this.unitPHAInfoValuesList);
    					}
    					this.currentUnitPHAInfo = null;
				    }
    				this.updateCurrentPropertyId();
    				this.currentUnit.put("hProperty", this.currentPropertyId);
			    }
				// The unit is added only now, after any nested Tenant end tag has written hTenant
				// into it.
				this.unitValuesList.add(this.currentUnit);
				if (this.unitValuesList.size() >= 1000) {
					this.addListToDatabase(this.unitValuesList);
				}
				this.currentUnit = null;
				this.inUnitSection = false;
				// Clearing isUnitPHA keeps the next unit from buffering a PHA row it does not
				// have.
				this.isUnitPHA = false;
				break;
			}
			
			if (localName.equals("Asset")) {
			    if(Global.webVersion < 4.01) {
    				this.updateCurrentPropertyId();
    				this.currentAsset.put("hProperty", this.currentPropertyId);
    				// Assets outside a Unit get hUnit 0.
    				if (this.inUnitSection) {
    					this.updateCurrentUnitId();
    					this.currentAsset.put("hUnit", this.currentUnitId);
    				} else {
    					this.currentAsset.put("hUnit", 0);
    				}
			    }
				this.assetValuesList.add(this.currentAsset);
				if (this.assetValuesList.size() >= 1000) {
					this.addListToDatabase(this.assetValuesList);
				}
				this.currentAsset = null;
				this.inAssetSection = false;
				break;
			}
			
			if (localName.equals("Room")) {
			    if(Global.webVersion < 4.01) {
    				this.updateCurrentPropertyId();
    				this.currentRoom.put("hProperty", this.currentPropertyId);
    				this.updateCurrentUnitId();
    				this.currentRoom.put("hUnit", this.currentUnitId);
			    }
				this.roomValuesList.add(this.currentRoom);
				if (this.roomValuesList.size() >= 1000) {
					this.addListToDatabase(this.roomValuesList);
				}
				this.currentRoom = null;
				this.inRoomSection = false;
				break;
			}
			
			if (localName.equals("Tenant")) {
				// The tenant's own id comes from hMyPerson; an empty hMyPerson element was stored
				// as "0", which gives id 0.
				this.updateCurrentTenantId();
				// Set the Tenant Id for the Room or Unit.

                if(Global.webVersion < 4.01) {
    				if (this.isTenantPHA) {
    					// PHA info is kept only for tenants with a positive id; otherwise it is
    					// discarded along with the tenant.
    					if (this.currentTenantId > 0) {
    						this.currentTenantPHAInfo.put("hMyPerson", this.currentTenantId);
    						this.tenantPHAInfoValuesList.add(this.currentTenantPHAInfo);
    						if (this.tenantPHAInfoValuesList.size() >= 1000) {
    							this.addListToDatabase(this.tenantPHAInfoValuesList);
    						}
    					}
    					this.currentTenantPHAInfo = null;
    				}
    				
    				this.updateCurrentPropertyId();
    				this.currentTenant.put("hProperty", this.currentPropertyId);
    				this.updateCurrentUnitId();
    				this.currentTenant.put("hUnit", this.currentUnitId);
    				// The tenant id is written back into the open room or unit, and hRoom is the
    				// room's Id, or 0 for a tenant directly under a unit. For example, tenant
    				// hMyPerson 42 inside Room Id 7 gives the room hTenant 42 and the tenant hRoom
    				// 7.
    				if (this.inRoomSection) {
    					this.currentRoom.put("hTenant", this.currentTenantId);
    					this.updateCurrentRoomId();
    					this.currentTenant.put("hRoom", this.currentRoomId);
    					this.inRoomTenantSection = false;
    				} else {
    					this.currentUnit.put("hTenant", this.currentTenantId);
    					this.currentTenant.put("hRoom", 0);
    					this.inUnitTenantSection = false;
    				}
                } else {
                    // From 4.01 on, only the section flags are closed and no ids are copied.
                    this.inRoomTenantSection = false;
                    this.inUnitTenantSection = false;
                }
                
			    // Tenants whose id resolved to 0 are never buffered.
			    if (this.currentTenantId > 0) {
			        this.tenantValuesList.add(this.currentTenant);
			        if (this.tenantValuesList.size() >= 1000) {
			            this.addListToDatabase(this.tenantValuesList);
			        }
			    }
				this.currentTenant = null;
				this.isTenantPHA = false;
				break;
			}
			
			// The previous end tag sets currentValue to null, so a container that closes right
			// after its last child arrives here with no buffer.
			if (this.currentValue == null) this.currentValue = new StringBuilder("");
			if (!localName.replace(" ", "").equals("")) {
				// Blank text for these id, count and flag elements is stored as "0", so later
				// integer reads and the ErrorCode parse get a number; an empty <Hearing/> becomes
				// "0".
				if (this.currentValue.toString().trim().equals("")) {
					if (localName.equalsIgnoreCase("hMy")
						|| localName.equals("Id")
						|| localName.equals("IsPHA")
						|| localName.equals("iTypeCommercial")
						|| localName.equals("hMyPerson")
						|| localName.equals("hProperty")
						|| localName.equals("hBuilding")
						|| localName.equals("hUnit")
						|| localName.equals("ChildrenUnder6")
						|| localName.equals("VoucherBedrooms")
						|| localName.equals("NumBedrooms")
						|| localName.equals("Hearing")
						|| localName.equals("Mobility")
						|| localName.equals("Sight")
						|| localName.equals("ErrorCode")
						|| localName.equals("WipeAction")
						|| localName.equals("Exclude")) {
						this.currentValue = new StringBuilder("0");
					}
				}
			}

			String currentValueString = this.currentValue.toString();
			if (localName.equals("ErrorCode")) {
				this.ErrorCode = Integer.parseInt(currentValueString);
				break;
			}

			if (localName.equals("ErrorMessage")) {
				this.ErrorMessage = currentValueString;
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
			
			// Leaf values go to the first open section in this order: tenant, asset, room,
			// building, unit, and otherwise property. Below server version 3.3, tenant PHA columns
			// go to a separate PHA row, which is created on first use.
			if (this.inUnitTenantSection || this.inRoomTenantSection) {
			    if (Global.webVersion < 3.3 && TenantColumnsPHA.contains(localName)) {
					if (this.currentTenantPHAInfo == null) this.currentTenantPHAInfo = new ContentValues();
					this.currentTenantPHAInfo.put(localName, currentValueString);
					this.isTenantPHA = true;
					break;
				} else {
					this.currentTenant.put(localName, currentValueString);
					break;
				}
			}
			
			if (this.inAssetSection) {
				this.currentAsset.put(localName, currentValueString);
				break;
			} 
			
			if (this.inRoomSection) {
				this.currentRoom.put(localName, currentValueString);
				break;
			}
			
			if (this.inBuildingSection) {
				this.currentBuilding.put(localName, currentValueString);
				break;
			}
			
			if (this.inUnitSection) {
				// The same PHA split, for units, using the unit column list.
				if (Global.webVersion < 3.3 && UnitColumnsPHA.contains(localName)) {
					if (this.currentUnitPHAInfo == null) this.currentUnitPHAInfo = new ContentValues();
					this.currentUnitPHAInfo.put(localName, currentValueString);
					this.isUnitPHA = true;
					break;
				} else {
					this.currentUnit.put(localName, currentValueString);
					break;
				}
			}

			// Anything not inside another open section becomes a property column.
			this.currentProperty.put(localName, currentValueString);
			break;
		} while (false);
		// Cleared after every end tag; the next start tag creates a new buffer.
		this.currentValue = null;
	}
	
	/**
	 * Each updateCurrent*Id helper reads from the open record only while its cached value is 0, so
	 * repeated lookups inside one record return the same id. A record whose id column holds "0" is
	 * read again on each call.
	 */
	private void updateCurrentPropertyId() {
		if (this.currentPropertyId == 0) {
			this.currentPropertyId = this.currentProperty.getAsInteger("hMy");
		}
	}
	
	private void updateCurrentUnitId() {
		if (this.currentUnitId == 0) {
			this.currentUnitId = this.currentUnit.getAsInteger("hMy");
		}
	}
	
	/**
	 * Tenants are keyed by hMyPerson rather than hMy.
	 */
	private void updateCurrentTenantId() {
		if (this.currentTenantId == 0) {
			this.currentTenantId = this.currentTenant.getAsInteger("hMyPerson");
		}
	}
	
	/**
	 * Rooms are keyed by Id rather than hMy.
	 */
	private void updateCurrentRoomId() {
		if (this.currentRoomId == 0) {
			this.currentRoomId = this.currentRoom.getAsInteger("Id");
		}
	}
	
	/**
	 * Order inside the single transaction: properties (only when storeProperties), buildings,
	 * units, duplicate-unit cleanup, unit PHA info, assets, rooms, tenants and tenant PHA info.
	 * SetTransactionSuccessful is reached only if every step returns, and EndTransaction runs in
	 * the finally block either way.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();

			// Add properties, buildings, units, rooms and tenants to the database.

			if (this.storeProperties) {
				String tableName = DataStoreHelper.DatabaseTable.PROPERTY.getName(true);
				for (ContentValues v : this.propertyValuesList) {
					Global.ds.Insert(tableName, v);
				}
			}
			if (this.buildingValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.buildingValuesList);
			}
			if (this.unitValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.unitValuesList);
			}

			// Runs after the last unit rows are inserted, so it also sees units written by earlier
			// 1000-row flushes and rows already in the table.
			this.deleteDuplicateUnits();

			if (this.unitPHAInfoValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.unitPHAInfoValuesList);
			}
			if (this.assetValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.assetValuesList);
			}
			if (this.roomValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.roomValuesList);
			}
			if (this.tenantValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.tenantValuesList);
			}
			if (this.tenantPHAInfoValuesList.size() > 0) {
				this.addListToDatabaseHelper(this.tenantPHAInfoValuesList);
			}
			
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}
	}
	
	// Keeps one row per duplicated hMy, preferring the first row that has a tenant.
	private void deleteDuplicateUnits() {
		final String tableName = DataStoreHelper.DatabaseTable.UNIT.getName(true);
		// hMy values found on more than one unit row.
		ArrayList<Integer> hMyIds = new ArrayList<Integer>();

		Cursor cursor = null;
		try {
			cursor = Global.ds.Read("SELECT hMy FROM " + tableName + " GROUP BY hMy HAVING COUNT(*) > 1 ");
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					hMyIds.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		String ids = "";
		
		for (int i = 0; i < hMyIds.size(); i++) {
			try {
				// Rows for one duplicated hMy are walked in query order, and the _id of each row
				// to drop is appended to a comma-separated list.
				cursor = Global.ds.Read("SELECT _id, hTenant FROM " + tableName + " WHERE hMy = "  + hMyIds.get(i));
				if (cursor.moveToFirst()) {
					int currentId = 0;
					boolean usedTenant = false;
					while (!cursor.isAfterLast()) {
						int checkId = cursor.getInt(0);
						int checkHTenant = cursor.getInt(1);
						
						// Trace for rows (_id 5, hTenant 0), (_id 8, hTenant 12), (_id 9, hTenant
						// 30): 5 is kept first without a tenant; 8 has a tenant, so 5 is queued
						// and 8 kept; 9 is queued because a tenant row is already kept. Rows 5 and
						// 9 are deleted.
						if (currentId == 0) {
							currentId = checkId;
							if (checkHTenant != 0) {
								usedTenant = true;
							}
						} else {
							if (!usedTenant && checkHTenant != 0) {
								ids = ids + currentId + ",";
								currentId = checkId;
								usedTenant = true;
							} else {
								ids = ids + checkId + ",";								
							}
						}
						
						cursor.moveToNext();
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		
		// Dropping the trailing comma lets the list fit inside IN (...).
		if (ids.endsWith(",")) ids = ids.substring(0, ids.length() - 1);
		
		Global.ds.ExecuteNonQuery("DELETE FROM " + tableName + " WHERE _id IN (" + ids + ")");
	}
	
	/**
	 * Writes one full buffer partway through the parse, in its own transaction.
	 */
	private void addListToDatabase(ArrayList<ContentValues> values) {
		try {	
			Global.ds.BeginTransaction();
			this.addListToDatabaseHelper(values);
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
			// The buffer field, matched by identity, is replaced with an empty list in finally, so
			// its rows are not inserted again at the end even if this insert threw.
			if (values == this.buildingValuesList) this.buildingValuesList = new ArrayList<ContentValues>();
			else if (values == this.unitValuesList) this.unitValuesList = new ArrayList<ContentValues>();
			else if (values == this.unitPHAInfoValuesList) this.unitPHAInfoValuesList = new ArrayList<ContentValues>();
			else if (values == this.assetValuesList) this.assetValuesList = new ArrayList<ContentValues>();
			else if (values == this.roomValuesList) this.roomValuesList = new ArrayList<ContentValues>();
			else if (values == this.tenantValuesList) this.tenantValuesList = new ArrayList<ContentValues>();
			else if (values == this.tenantPHAInfoValuesList) this.tenantPHAInfoValuesList = new ArrayList<ContentValues>();
		}
	}
	
	/**
	 * The target table is chosen by comparing the argument's identity with the buffer fields, so
	 * callers must pass the field itself. The property buffer is not among them, because
	 * addDataToDatabase inserts properties directly.
	 */
	private void addListToDatabaseHelper(ArrayList<ContentValues> values) {
		String tableName = "";
		if (values == this.buildingValuesList) {
			tableName = DataStoreHelper.DatabaseTable.BUILDING.getName(true);
		} else if (values == this.unitValuesList) {
			tableName = DataStoreHelper.DatabaseTable.UNIT.getName(true);
		} else if (values == this.unitPHAInfoValuesList) {
			tableName = DataStoreHelper.DatabaseTable.UNIT_PHA_INFO.getName(true);
		} else if (values == this.assetValuesList) {
			tableName = DataStoreHelper.DatabaseTable.ASSET.getName(true);
		} else if (values == this.roomValuesList) {
			tableName = DataStoreHelper.DatabaseTable.ROOM.getName(true);
		} else if (values == this.tenantValuesList) {
			tableName = DataStoreHelper.DatabaseTable.TENANT.getName(true);
		} else if (values == this.tenantPHAInfoValuesList) {
			tableName = DataStoreHelper.DatabaseTable.TENANT_PHA_INFO.getName(true);
		}
		
		for (ContentValues v : values) {
			Global.ds.Insert(tableName, v);			
		}
	}
}
