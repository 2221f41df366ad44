/*
 * Handles the reply for one inspection created on the device, swapping its local ids for the
 * server-assigned ones. endElement records the local Id, the server NewId, a DetailsNewIds list of
 * treeOrder:newId pairs and whether a ResultCode was positive, and the closing
 * CreateLocallyCreatedInspectionResponse tag triggers cleanDatabase. That method maps each old
 * detail hMy to its new one by matching iTreeOrder, rewrites the inspection and detail keys in
 * every referencing table within one transaction, and renames the inspection's photo, voice and
 * annotation files, whose names embed those ids.
 */
package XML;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class CreateLocallyCreatedInspectionHandler extends EvremexBaseHandler {

    /**
     * Set true by a positive ResultCode; cleanDatabase does nothing unless it is true.
     */
    private boolean mSuccess;
    /**
     * Local inspection hMy from the Id element; used as the old key in every UPDATE and as the
     * file-name prefix.
     */
    private Long currentID;
    /**
     * Server hMy, normalized through Long, e.g. "0042" becomes "42"; starts as "0" at each Result
     * element.
     */
    private String mNewId;
    /**
     * Caret-separated treeOrder:newId pairs, e.g. "1:500^2:501"; starts empty at each Result
     * element.
     */
    private String mDetailsNewIds;

    public CreateLocallyCreatedInspectionHandler() {
        super();
        TAG = "evremex.Android.Inspections.XML.CreateLocallyCreatedInspectionHandler";
    }

    @Override
    public void startElement(String namespaceURI,
            String localName, String qName,
            Attributes atts) throws SAXException
    {
        currentValue = new StringBuilder();

        // Resetting here means a Result without NewId or DetailsNewIds leaves "0" and no detail
        // pairs rather than values from an earlier Result.
        if (localName.equalsIgnoreCase("Result")) {
            mNewId = "0";
            mDetailsNewIds = "";
        }
    }

    @Override
    public void endElement(String namespaceURI,
            String localName, String qName) throws SAXException
    {
        if(currentValue == null)
            currentValue = new StringBuilder("");

        // NewId is in the default-to-"0" list because it is parsed with Long.valueOf, which throws
        // on an empty string.
        if(!localName.replace(" ", "").equals("")
        	&& currentValue.toString().trim().equals("")
        	&& (localName.equals("ErrorCode")
        		|| localName.equals("WipeAction")
        		|| localName.equals("Id")
                || localName.equals("NewId")
        		|| localName.equals("ResultCode"))) {
            currentValue = new StringBuilder("0");
        }

        if(localName.equals("ErrorCode"))
        	ErrorCode = Integer.parseInt(currentValue.toString());
        else if(localName.equals("ErrorMessage"))
        	ErrorMessage = currentValue.toString();
        else if(localName.equalsIgnoreCase("WipeAction"))
            Global.wipeAction = parseWipeAction(currentValue.toString());
        else if (localName.equalsIgnoreCase("ServerVersion"))
            updateWebServiceVersion();
        else if (localName.equalsIgnoreCase("Id")) {
            currentID = Long.valueOf(currentValue.toString());
        } else if (localName.equalsIgnoreCase("NewId")) {
            mNewId = Long.valueOf(currentValue.toString()).toString();
        } else if (localName.equalsIgnoreCase("DetailsNewIds")) {
            mDetailsNewIds = currentValue.toString();
        } else if (localName.equalsIgnoreCase("ResultCode")) {
            if(Integer.parseInt(currentValue.toString()) > 0)
                mSuccess = true;
        } else if(localName.equalsIgnoreCase("CreateLocallyCreatedInspectionResponse")) {
            cleanDatabase();
        }
        currentValue = null;
    }
    
    private void cleanDatabase() {

        if (mSuccess) {
            // split takes a regex, so the caret is escaped; "1:500^^2:501" yields an empty entry
            // that the loop below skips.
            String[] idArray = mDetailsNewIds.split("\\^");
            // {iTreeOrder, hMy}
            HashMap<String, String> oldDetailsHashMap = new HashMap<String, String>();
            Cursor cursor = null;
            // Read before any update, since the UPDATEs below change hInspection and this query
            // would then find none of these rows.
            String selectDetailIds = "select iTreeOrder, hMy from InspectionDetail where hInspection = " + currentID;
            try {
                cursor = Global.ds.Read(selectDetailIds);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        oldDetailsHashMap.put(cursor.getString(0), cursor.getString(1));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // {iTreeOrder, NewId}
            HashMap<String, String> newDetailsHashMap = new HashMap<String, String>();
            for (String s : idArray) {
                if (s.length() == 0)
                    continue;
                String[] pair = s.split(":");
                // Example: "2:501" maps tree order "2" to "501"; an entry without a colon throws
                // ArrayIndexOutOfBoundsException.
                newDetailsHashMap.put(pair[0], Long.valueOf(pair[1]).toString());
            }
            // {Old hMy, New hMy}
            HashMap<String, String> map = new HashMap<String, String>();
            // Joins the two maps on iTreeOrder: old detail hMy 77 at tree order 2 with the pair
            // "2:501" gives 77 → 501, and a tree order missing from the reply maps to null.
            Set<String> set = oldDetailsHashMap.keySet();
            for (String key : set) {
                map.put(oldDetailsHashMap.get(key), newDetailsHashMap.get(key));
            }

            try {
                Global.ds.BeginTransaction();

                // The inspection row is rekeyed first, then every table pointing at it through
                // hInspection, all inside the one transaction.
                String sqlUpdateInspectonId = "UPDATE " + DataStoreHelper.DatabaseTable.INSPECTION.getName()
                        + " SET hMy = " + mNewId + " WHERE hMy = " + currentID;
                Global.ds.ExecuteNonQuery(sqlUpdateInspectonId);

                String sqlUpdateTimeLogHInspection = "UPDATE " + DataStoreHelper.DatabaseTable.TIME_LOG.getName() + " SET hInspection = "
                        + mNewId + " WHERE hInspection = " + currentID;
                Global.ds.ExecuteNonQuery(sqlUpdateTimeLogHInspection);

                String sqlUpdateDetailHInspection = "UPDATE " + DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName() + " SET hInspection = "
                        + mNewId + " WHERE hInspection = " + currentID;
                Global.ds.ExecuteNonQuery(sqlUpdateDetailHInspection);

                String sqlUpdateObservationHInspection = "UPDATE " + DataStoreHelper.DatabaseTable.OBSERVATION.getName() + " SET hInspection = "
                        + mNewId + " WHERE hInspection = " + currentID;
                Global.ds.ExecuteNonQuery(sqlUpdateObservationHInspection);

                String sqlUpdateMediaHInspection = "UPDATE " + DataStoreHelper.DatabaseTable.MEDIA.getName() + " SET hInspection = "
                        + mNewId + " WHERE hInspection = " + currentID;
                Global.ds.ExecuteNonQuery(sqlUpdateMediaHInspection);

                // For each old detail hMy, the detail row itself, child details pointing at it
                // through hParent, and the observation and contact links are rewritten to the new
                // hMy.
                for (String key: map.keySet()) {
                    String sqlUpdateInspectionDetailHmy = "UPDATE " + DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName()
                            + " SET hMy = " + map.get(key) + " WHERE hMy = " + key;
                    Global.ds.ExecuteNonQuery(sqlUpdateInspectionDetailHmy);

                    String sqlUpdateInspectionDetailHParent = "UPDATE " + DataStoreHelper.DatabaseTable.INSPECTION_DETAIL.getName()
                            + " SET hParent = " + map.get(key) + " WHERE hParent = " + key;
                    Global.ds.ExecuteNonQuery(sqlUpdateInspectionDetailHParent);

                    String sqlUpdateObservationHDetail = "UPDATE " + DataStoreHelper.DatabaseTable.OBSERVATION.getName() + " SET hDetail = "
                            + map.get(key) + " WHERE hDetail = " + key;
                    Global.ds.ExecuteNonQuery(sqlUpdateObservationHDetail);

                    String sqlUpdateDetailXContactHDeatil = "UPDATE " + DataStoreHelper.DatabaseTable.DETAIL_X_CONTACT.getName() + " SET hDetail = "
                            + map.get(key) + " WHERE hDetail = " + key;
                    Global.ds.ExecuteNonQuery(sqlUpdateDetailXContactHDeatil);
                }


                ArrayList<String> listToRename = new ArrayList<String>();
                File fileP = new File(Global.picturePath);
                File fileV = new File(Global.voicePath);
                // Collects names in each directory that begin with the old inspection id and an
                // underscore, e.g. "12_" for currentID 12.
                Collections.addAll(listToRename, fileP.list(new InspectionFilenameFilter(currentID.toString())));
                Collections.addAll(listToRename, fileV.list(new InspectionFilenameFilter(currentID.toString())));

                // rename photos/voice notes that belong to the old inspection ID
                for (String s : listToRename) {
                    // Photo names look like inspection_detail_rest.jpg: "12_77_5.jpg" with mNewId
                    // 900 and 77 → 501 becomes "900_501_5.jpg".
                    if (s.endsWith(".jpg")) {
                        String detailHmy = s.split("_")[1];
                        String newDetailHmy = map.get(detailHmy);
                        String newFileName = mNewId + "_" + newDetailHmy + "_" + s.split("_")[2];
                        // The directory path is concatenated directly, so picturePath and
                        // voicePath must end with a separator.
                        File photoFile = new File(Global.picturePath + s);
                        if (photoFile.exists() && !photoFile.isDirectory()) {
                            photoFile.renameTo(new File(Global.picturePath + newFileName));
                            ContentValues values = new ContentValues();
                            values.put("FileName", newFileName);
                            // Only photos also have their MEDIA row's FileName changed to match
                            // the new name.
                            Global.ds.Update(DataStoreHelper.DatabaseTable.MEDIA.getName(), values, "FileName = '"+ s + "'");
                        }
                    } else if (s.endsWith(".amr")) {
                        // Voice notes are named inspection_detail.amr, so the extension is
                        // stripped first: "12_77.amr" becomes "900_501.amr".
                        String detailHmy = s.split("_")[1].split("\\.")[0];
                        String newDetailHmy = map.get(detailHmy);
                        File audioFile = new File(Global.voicePath + s);
                        if (audioFile.exists() && !audioFile.isDirectory()) {
                            audioFile.renameTo(new File(Global.voicePath + mNewId + "_" + newDetailHmy + ".amr"));
                        }
                    } else if (s.endsWith(".png")) {
                        File annotationFile = new File(Global.picturePath + s);
                        if (annotationFile.exists() && !annotationFile.isDirectory()) {
                            // A two-part annotation such as "12_x.png" keeps its second part and
                            // only takes the new inspection id, giving "900_x.png".
                            String[] array = s.split("_");
                            String newFileName = Global.picturePath + mNewId + "_" + array[1];
                            if (s.split("_").length == 3) //it is detail annotation: 793866_44300_63693125652.png
                                newFileName = Global.picturePath + mNewId + "_" + map.get(array[1]) + "_" + array[2];
                            annotationFile.renameTo(new File(newFileName));
                        }
                    }
                }

                Global.ds.SetTransactionSuccessful();
            } finally {
                Global.ds.EndTransaction();
            }
        }
    }

    public class InspectionFilenameFilter implements FilenameFilter {
        private String mInspectionHMy;

        public InspectionFilenameFilter(String hmy) {
            // Appending the underscore keeps id 12 from also matching files of inspection 123.
            mInspectionHMy = hmy + "_";
        }
        public boolean accept(File dir, String name) {
            if (name.startsWith(mInspectionHMy)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
