/*
 * Parses an inspections download response and stores the inspections, their contact links, their
 * details and the observations packed into each detail. An Inspection element opens one value set.
 * Detail elements inside it open rows on a stack, each tagged with that inspection's hMy. Closing
 * leaf elements go either to the open detail or, after renaming or conversion, to the inspection.
 * Details are flushed in their own transaction every 1000 rows, and when the response element
 * closes, the inspections, contact links and remaining details go in one transaction. Each
 * detail's caret-separated observation columns are expanded into separate observation rows as that
 * detail is written.
 */
package XML;

import DataClasses.Inspection;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetInspectionsHandler extends EvremexBaseHandler {
    /**
     * Details being filled. The top of the stack is the innermost open Detail.
     */
    private Stack<ContentValues> detailStack = new Stack<>();
    /**
     * The inspection being filled. It is null between Inspection elements.
     */
    private ContentValues inspectionValues = null;
	/**
	 * Set at the first Detail and cleared only when the Inspection closes. Any inspection field
	 * that comes after a Detail is therefore routed to the detail instead.
	 */
	private boolean inDetailsSection;
	private ArrayList<ContentValues> inspectionValuesList;
	private ArrayList<ContentValues> detailValuesList;
    /**
     * Link rows from an inspection to each of its positive contact IDs. They are written only when
     * the response closes.
     */
    private ArrayList<ContentValues> inspectionXContactList;
    /**
     * Known inspection column names. Fields outside details that are not in this list, and not
     * handled by name, are dropped.
     */
    private ArrayList<String> columnNames;

	/**
	 * Initializes the record lists and the known inspection column names
	 */
	public GetInspectionsHandler() {
        TAG = "InspMobile.GetInspectionsHandler";
		inDetailsSection = false;
		inspectionValuesList = new ArrayList<>();
		detailValuesList = new ArrayList<>();
        inspectionXContactList = new ArrayList<>();
        columnNames = new ArrayList<>();
        Collections.addAll(columnNames, Inspection.getColNameArray());
    }
	
	/**
	 * Fires when a start element is found
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String rawname, Attributes atts) throws SAXException {
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetInspectionsHandler startElement");
        
		if (localName.equals("Inspection")) {
			inspectionValues = new ContentValues();
			// Each inspection starts with Completed set to 0.
			inspectionValues.put("Completed", 0);
		}
		else if (localName.equals("Detail")) {
			detailStack.push(new ContentValues());
			// The inspection's hMy must already have been read for the detail to carry it.
			// getAsInteger converts the text stored for hMy and gives null when that key is
			// absent.
			detailStack.peek().put("hInspection", inspectionValues.getAsInteger("hMy"));
			inDetailsSection = true;
		}

		currentValue = new StringBuilder();
	}
	
	/**
	 * Fires when an end element is found
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawname) throws SAXException {
		if (Global.isExit || Global.isLogout) throw new StopSAXException("GetInspectionsHandler endElement");

        if (localName.equalsIgnoreCase("GetInspectionsResponse")) {
			// Clears the pending "AssignInspections" entries in Global.asyncHelper
			if (Global.asyncHelper.containsKey("AssignInspections")) {
				Global.asyncHelper.get("AssignInspections").clear();
			}
			
			addDataToDatabase();
		}
		else if (localName.equalsIgnoreCase("RequestDate")) {
			if (Global.service != null) {
				Global.service.getInspectionsRequestDate = currentValue.toString();
			}
		}
        else if (localName.equalsIgnoreCase("InspectionList") || localName.equalsIgnoreCase("Tenant") || localName.equalsIgnoreCase("Address")) {
			// Do nothing
		}
		else if (localName.equalsIgnoreCase("Inspection")) {
			// The inspection is only queued here. Inspections reach the database only when the
			// whole response closes.
			inspectionValuesList.add(inspectionValues);

			inspectionValues = null;

			inDetailsSection = false;
		}
		else if (localName.equalsIgnoreCase("Detail")) {
			detailValuesList.add(detailStack.pop());
			
			// Only details are flushed early. Inspections and contact links stay in memory until
			// the end.
			if (detailValuesList.size() >= 1000) {
				addDetailsToDatabase();
			}
		}
		else {
			if (currentValue == null) {
				currentValue = new StringBuilder("");
			}

			// Matching on the lowercased name makes these keys case-insensitive. An empty key
			// field becomes "0"; for example, an empty ContactId yields "0" and so creates no
			// contact link.
			if ((localName.replace(" ", "").equals("") == false) && currentValue.toString().replace(" ", "").equals("")) {
				switch (localName.toLowerCase()) {
                    case "hmy":
                    case "templatehmy":
                    case "pointertype":
                    case "pointerid":
                    case "estimatedduration":
                    case "hmyperson":
                    case "contactid":
                    case "icompleted":
                    case "bispha":
                    case "sleepingrooms":
                    case "hparent":
                    case "required":
                    case "errorcode":
                    case "wipeaction":
                        currentValue = new StringBuilder("0");
                        break;
                    default:
                        break;
                }
			}

			String value = Common.IO.UnEscapeXML(currentValue.toString());
			
			if (localName.equalsIgnoreCase("ErrorCode")) {
				ErrorCode = Integer.parseInt(value);
			}
			else if (localName.equalsIgnoreCase("ErrorMessage")) {
				ErrorMessage = value;
			}
			else if (localName.equalsIgnoreCase("WipeAction")) {
				Global.wipeAction = Integer.parseInt(value);
			}
			else if (localName.equalsIgnoreCase("ServerVersion")) {
				updateWebServiceVersion();
			}
			else if (inDetailsSection) {
				// iCompleted is not stored on the detail
				if (localName.equalsIgnoreCase("iCompleted") == false) {
					detailStack.peek().put(localName, value);
				}
			}
			// Some response fields are stored under a different column name
			// or converted before being stored
			else if (localName.equalsIgnoreCase("Notes")) {
				inspectionValues.put("SchedulingNotes", value);
			}
			else if (localName.equalsIgnoreCase("VisualAccess")) {
                // Any casing of "True" stores 1. Anything else, including an empty value, stores
                // 0.
                if (value.equalsIgnoreCase("True")) {
				    inspectionValues.put("VisualAccess", 1);
                }
                else {
                    inspectionValues.put("VisualAccess", 0);
                }
            }
			else if (localName.equalsIgnoreCase("MobilityAccess")) {
                if (value.equalsIgnoreCase("True")) {
				    inspectionValues.put("MobilityAccess", 1);
                }
                else {
                    inspectionValues.put("MobilityAccess", 0);
                }
            }
            else if (localName.equalsIgnoreCase("HearingAccess")) {
                if (value.equalsIgnoreCase("True")) {
                    inspectionValues.put("HearingAccess", 1);
                }
                else {
                    inspectionValues.put("HearingAccess", 0);
                }
            }
            else if (localName.equalsIgnoreCase("ContactId")) {
                // This uses the hMy read earlier in the same Inspection, so hMy has to come before
                // ContactId.
                Integer hInspection = inspectionValues.getAsInteger("hMy");
                String[] contactValues;
                // A caret list such as "12^0^34" gives link rows for 12 and 34 only, because 0
                // fails the positive check. Only a single ID is also stored in the inspection's
                // own ContactId column.
                if (value.contains("^")) {
                    contactValues = value.split("\\^");
                }
                else {
                    contactValues = new String[] { value };
                    inspectionValues.put(localName, value);
                }

                for (String contactValue : contactValues) {
                    // Integer.valueOf throws NumberFormatException for a part that is not a
                    // number, which ends the parse.
                    Integer hContact = Integer.valueOf(contactValue);

                    if (hContact > 0) {
                        ContentValues inspectionXContact = new ContentValues();
                        inspectionXContact.put("hInspection", hInspection);
                        inspectionXContact.put("hContact", hContact);
                        inspectionXContactList.add(inspectionXContact);
                    }
                }
            }
			else if (columnNames.contains(localName)) {
				inspectionValues.put(localName, value);
			}
		}
		
		currentValue = null;
	}

	/**
	 * Runs once, when the response closes. Inspections go first, then contact links, then any
	 * details left after the batched flushes, all in one transaction.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();

            String tableName = DataStoreHelper.DatabaseTable.INSPECTION.getName(true);

			for (ContentValues values : inspectionValuesList) {
				Global.ds.Insert(tableName, values);
			}

			for (ContentValues values : inspectionXContactList) {
                tableName = DataStoreHelper.DatabaseTable.INSPECTION_X_CONTACT.getName(true);
				Global.ds.Insert(tableName, values);
			}
			
			// This adds the remaining details inside the same transaction, so they commit or fail
			// together with the inspections.
			addDetailsToDatabaseHelper();
			
			Global.ds.SetTransactionSuccessful();
		}
		finally {
			Global.ds.EndTransaction();
		}
	}
	
	private void addDetailsToDatabase() {
		try {
			Global.ds.BeginTransaction();
			addDetailsToDatabaseHelper();
			Global.ds.SetTransactionSuccessful();
		}
		finally {
			Global.ds.EndTransaction();
			// The list is reset in finally, even when an insert throws, so the end-of-response
			// write does not repeat these rows.
			detailValuesList = new ArrayList<>();
		}
	}
	
	/**
	 * Opens no transaction of its own; both callers wrap it in one. Each detail's observation rows
	 * are inserted before the detail row itself.
	 */
	private void addDetailsToDatabaseHelper() {
		String observationTableName = DataStoreHelper.DatabaseTable.OBSERVATION.getName(true);
		String detailTableName = DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName(true);
		for (ContentValues values : detailValuesList) {
			// These six columns hold caret-separated lists that line up by position with
			// ObservationList.
			String observationList = (String) values.get("ObservationList");
			String selectedObservations = (String) values.get("SelectedObservations");
			String observationAmounts = (String) values.get("ObservationAmounts");
			String observationVariables = (String) values.get("ObservationVariables");
			String observationPhotos = (String) values.get("ObservationRequirePhoto");
			String workOrderTemplates = (String) values.get("ObservationWorkOrderTemplates");
			
			if (observationList != null && observationList.length() > 0) {
				// Trace: ObservationList "A^B^C", SelectedObservations "B" and ObservationAmounts
				// "5^10" give rows A (iSelected 0, amount 5), B (1, 10) and C (0, "0").
				String[] observationArray = observationList.split("\\^");
				String[] amountArray = new String[0];
				String[] workOrderArray = new String[0];
				String[] variableArray = new String[0];
				String[] photoArray = new String[0];
				ArrayList<String> selectedObservationArray = new ArrayList<>();
				
				if (observationAmounts != null && observationAmounts.length() > 0) {
					amountArray = observationAmounts.split("\\^");
				}
				
				if (workOrderTemplates != null && workOrderTemplates.length() > 0) {
					workOrderArray = workOrderTemplates.split("\\^");
				}
				
				if (observationVariables != null && observationVariables.length() > 0) {
					variableArray = observationVariables.split("\\^");
				}
				
				if (observationPhotos != null && observationPhotos.length() > 0) {
					photoArray = observationPhotos.split("\\^");
				}
				
				if (selectedObservations != null && selectedObservations.length() > 0) {
					Collections.addAll(selectedObservationArray, selectedObservations.split("\\^"));
				}
				
				for (int i = 0; i < observationArray.length; i++) {
					ContentValues observationValues = new ContentValues();
					observationValues.put("hInspection", (Integer)values.get("hInspection"));
					// The detail's hMy was stored as element text, so it is converted here.
					// hInspection was stored as an Integer in startElement.
					observationValues.put("hDetail", Integer.valueOf((String)values.get("hMy")));
					observationValues.put("sObservation", observationArray[i]);
					
					if (selectedObservationArray.size() == 0) {
						observationValues.put("iSelected", 0);
					}
					else {
						// Selection is an exact string match, so every entry with the same name as
						// a selected one is marked 1.
						observationValues.put("iSelected", selectedObservationArray.contains(observationArray[i]) ? 1 : 0);
					}
					
					// Positions past the end of a list default to "0". String.split drops trailing
					// empty entries, so "5^^" yields one entry while "5^^7" keeps an empty middle
					// entry.
					if (i < amountArray.length) {
						observationValues.put("dChargeAmount", amountArray[i]);
					}
					else {
						observationValues.put("dChargeAmount", "0");
					}
					
					if (i < variableArray.length) {
						observationValues.put("bVariableCharge", variableArray[i]);
					}
					else {
						observationValues.put("bVariableCharge", "0");
					}
					
					if (i < photoArray.length) {
						observationValues.put("bRequirePhoto", photoArray[i]);
					}
					else {
						observationValues.put("bRequirePhoto", "0");
					}
					
					if (i < workOrderArray.length) {
						observationValues.put("hWorkOrderTemplate", workOrderArray[i]);
					}
					else {
						observationValues.put("hWorkOrderTemplate", "0");
					}
					
					Global.ds.Insert(observationTableName, observationValues);
				}
			}
			
			// The packed columns are removed before the insert, so the detail row keeps only its
			// own columns.
			values.remove("ObservationList");
			values.remove("SelectedObservations");
			values.remove("ObservationAmounts");
			values.remove("ObservationVariables");
			values.remove("ObservationRequirePhoto");
			values.remove("ObservationWorkOrderTemplates");
			Global.ds.Insert(detailTableName, values);
		}
	}
}
