package evremex.Android.Inspections;
import DataClasses.InspDetail;
import DataClasses.InspectionTemplateDetail;
import DataClasses.ObservationHeader;
import DataClasses.ObservationItem;
import DataClasses.RatingHeader;
import DataClasses.RatingItem;
import DataClasses.RespHeader;
import DataClasses.RespItem;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import java.util.HashMap;
import java.util.Iterator;
import evremex.Android.Inspections.DataStoreHelper.DatabaseTable;

public class NewInspectionFragment extends Fragment implements
        lookup_PropertyFragment.LookupListener,
        DatePickerFragment.OnDatePickedListener,
        TimePickerFragment.OnTimePickedListener {
    private FragmentActivity mActivity = null;
    private HashMap<Long, Long> cachedRatingSystems, cachedRespSystems;
    private long mInspectionID = 0L;

    private boolean SaveInspection(ContentValues cv) {
        boolean bSuccess = true;
        try {
            try {
                Global.ds.BeginTransaction();
                // A non-positive id means no row exists yet. A successful insert stores the new
                // id, so later saves from this fragment update that row instead of inserting
                // another.
                if (mInspectionID <= 0) {
                    mInspectionID = Global.ds.InsertOrThrow("NewInspection", cv);
                    if (mInspectionID <= 0) {
                        throw new Exception("Unable to create a new inspection");
                    }
                } else {
                    long l = Global.ds.Update("NewInspection", cv, "_id = " + mInspectionID);
                    // Exactly one row has to change; zero rows means the stored id no longer
                    // matches a row.
                    if (l != 1) {
                        bSuccess = false;
                    }
                    if (!bSuccess) {
                        throw new Exception("No updates made to the inspection");
                    }
                }
            } catch (Exception e) {
                bSuccess = false;
                // Rethrowing skips SetTransactionSuccessful, so EndTransaction in the finally
                // block rolls back whatever part was written.
                throw e;
            }
            Global.ds.SetTransactionSuccessful();
        } catch (Exception e) {
            String err = "Cannot save the inspection: " + e.getMessage();
            Common.Utils.logException(err, e);
            Common.ysiDialog.Alert(mActivity, err, false);
        } finally {
            // This always runs, so the transaction opened above is closed on success and on
            // failure alike.
            Global.ds.EndTransaction();
        }
        // On failure the error has already been logged and shown to the user, so callers only need
        // to check the returned flag.
        return bSuccess;
    }

    private boolean addDetails(long hInspection, InspectionTemplateDetail detail, long hParent) {
        long l;
        try {
            l = Global.ds.getLong("select min(hMy) from " + DatabaseTable.INSPECTION_DETAIL.getName(), null);
        } catch (Exception e) {
            l = 0;
        }
        // New local detail ids are negative and count downward from the smallest existing one, so
        // they never collide with positive ids. If the table is empty or the minimum is still -1
        // or above, the first id is -1; if the minimum is -7, the next id is -8.
        long hMy = l > -1 ? -1 : l - 1;

        ContentValues c = new ContentValues();
        c.put("hMy", hMy);
        c.put("hParent", hParent);
        c.put("hInspection", hInspection);
        c.put("Required", detail.getRequired());
        c.put("Name", detail.getName());
        c.put("RatingName", detail.getRatingName());
        c.put("sListValues", detail.composeRatingList());
        c.put("BaseRatings", detail.composeBaseRating());
        String ratingValue = "";
        // Tally ratings start with one zero counter per list value, joined by '^'. With list
        // values "A^B^C" the initial value is "0^0^0"; every other rating type starts with an
        // empty string.
        if (InspDetail.RatingType.string2RatingType(detail.getRatingsDataType()) == InspDetail.RatingType.TALLY) {
            String[] vals = detail.getListValues().split("\\^");
            int NumberOfItems = vals.length;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < NumberOfItems; i++) {
                sb.append("0^");
            }
            ratingValue = sb.toString();
            // The loop leaves a trailing '^', which is cut here. An empty list value still splits
            // into one element, so the result is "0".
            if (ratingValue.endsWith("^")) {
                ratingValue = sb.substring(0, sb.length() - 1);
            }
        }
        c.put("sValue", ratingValue);
        c.put("sRatingDataType", detail.getRatingsDataType());
        c.put("Criteria", detail.getCriteria());
        c.put("sResponsibility", "");
        c.put("sRespListValues", detail.composeRespList());
        c.put("sNote", "");
        c.put("iTreeOrder", detail.getTreeOrder());
        c.put("RespHeaderId", detail.gethRespHeader());
        long l1 = Global.ds.Insert(DatabaseTable.INSPECTION_DETAIL.getName(), c);
        if (l1 == -1) {
            return false;
        }
        try {
            boolean bSuccess = true;
            /* Add all corresponding Observation items */
            if (detail.gethObservationHeader() != 0) {
                ObservationHeader observationHeader = new ObservationHeader(detail.gethObservationHeader());
                String tableName = DatabaseTable.OBSERVATION.getName();
                Iterator<ObservationItem> it = observationHeader.getObservationItems().iterator();
                while (it.hasNext()) {
                    ObservationItem observationItem = it.next();
                    c = new ContentValues();
                    c.put("hInspection", hInspection);
                    // Observations point at the new negative detail id, not at the template detail
                    // id, so they follow the inspection copy.
                    c.put("hDetail", hMy);
                    c.put("sObservation", observationItem.getsObservationValue());
                    c.put("dChargeAmount", observationItem.getdChargeAmount());
                    c.put("bVariableCharge", observationItem.getbVariableCharge());
                    c.put("bRequirePhoto", observationItem.getbRequirePhoto());
                    c.put("hWorkOrderTemplate", observationItem.gethWorkOrderTemplate());
                    if (observationItem.getbRequirePhoto() != 0) {
                        Log.d("evremex.Android.Inspections.NewInspectionFragment", "photo: 1");
                    }
                    else {
                        Log.d("evremex.Android.Inspections.NewInspectionFragment", "photo: 0");
                    }
                    c.put("iSelected", 0);
                    long l4 = Global.ds.Insert(tableName, c);
                    if (l4 == -1) {
                        bSuccess = false;
                        break;
                    }
                }
            }
            Long hMyRef = 0L;
            // Children are visited in ascending hMy order. Each one is inserted with this detail's
            // new id as its parent, so the recursion copies the whole template subtree.
            String query = "SELECT hMy FROM " + DatabaseTable.TEMPLATE_DETAIL.getName() + " WHERE hParent = " + detail.gethMy() + " ORDER BY hMy ";
            Long[] ids = Global.ds.getLongArray(query);
            for (Long id : ids) {
                hMyRef = id;
                // A single failed child stops the copy and returns false, leaving any rows already
                // inserted to be handled by the caller.
                if (!addDetails(hInspection, new InspectionTemplateDetail(hMyRef.intValue()), hMy)) {
                    return false;
                }
            }
            // A failed observation insert only breaks out of its loop, but child details are still
            // added before false is returned.
            return bSuccess;
        } catch (Exception e) {
            String err = "Cannot assign the inspection: " + e.getMessage();
            Common.Utils.logException(err, e);
            Common.ysiDialog.Alert(mActivity, err, false);
        }
        return false;
    }

    /**
     * Copies the template header and its details into the cache and links the cached template
     * to the inspection.
     */
    private boolean saveTemplateInCache(long hInspection, long hRootDetail) throws Exception {
        boolean bSuccess = false;
        /* Add the Template Header */
        ContentValues cvTemplateHeader = readTemplate(hRootDetail);
        // readTemplate fills all ten fields or none, so any other size means no header row matched
        // hRootDetail.
        if (cvTemplateHeader.size() != 10) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("hMy", cvTemplateHeader.getAsLong("hMy"));
        cv.put("hRootDetail", cvTemplateHeader.getAsLong("hRootDetail"));
        cv.put("sName", cvTemplateHeader.getAsString("sName"));
        cv.put("sDescription", cvTemplateHeader.getAsString("sDescription"));
        cv.put("hTemplateType", cvTemplateHeader.getAsLong("hTemplateType"));
        cv.put("iMaxLevel", cvTemplateHeader.getAsLong("iMaxLevel"));
        cv.put("hPropList", cvTemplateHeader.getAsLong("hPropList"));
        cv.put("iRequireTenantSignature", cvTemplateHeader.getAsLong("iRequireTenantSignature"));
        cv.put("iRequireInspectorSignature", cvTemplateHeader.getAsLong("iRequireInspectorSignature"));
        cv.put("iRequireWONotes", cvTemplateHeader.getAsLong("iRequireWONotes"));
        long l = Global.ds.Insert(DatabaseTable.TEMPLATE_HEADER_CACHE.getName(), cv);
        if (l != -1) {
            // The details are linked to the id of the newly inserted cache header row, not to the
            // template's own hMy.
            bSuccess = saveTemplateDetailInCache(l, hRootDetail, 0);
            if (bSuccess) {
                /* Now create a cross reference */
                cv = new ContentValues();
                cv.put("hInspection", hInspection);
                cv.put("TemplateId", l);
                // The cross reference is written only after the whole detail tree was cached, so
                // an inspection is never linked to a partly copied template.
                l = Global.ds.Insert(DatabaseTable.TEMPLATE_XREF_CACHE.getName(), cv);
                if (l == -1) {
                    bSuccess = false;
                }
            }
        }
        return bSuccess;
    }

    private ContentValues readTemplate(long rootDetail) {
        ContentValues cvTemplateHeader = new ContentValues();
        // Only the first matching header row is read; any further rows with the same root detail
        // are ignored.
        Cursor c = Global.ds.Read(DatabaseTable.TEMPLATE_HEADER.getName(), null, "hRootDetail = " + rootDetail, false, null);

        if (c != null && c.moveToFirst()) {
            cvTemplateHeader.put("hMy", c.getLong(c.getColumnIndexOrThrow("hMy")));
            cvTemplateHeader.put("hRootDetail", c.getLong(c.getColumnIndexOrThrow("hRootDetail")));
            cvTemplateHeader.put("sName", c.getString(c.getColumnIndexOrThrow("sName")));
            cvTemplateHeader.put("sDescription", c.getString(c.getColumnIndexOrThrow("sDescription")));
            cvTemplateHeader.put("hTemplateType", c.getLong(c.getColumnIndexOrThrow("hTemplateType")));
            cvTemplateHeader.put("iMaxLevel", c.getLong(c.getColumnIndexOrThrow("iMaxLevel")));
            cvTemplateHeader.put("hPropList", c.getLong(c.getColumnIndexOrThrow("hPropList")));
            cvTemplateHeader.put("iRequireTenantSignature", c.getLong(c.getColumnIndexOrThrow("iRequireTenantSignature")));
            cvTemplateHeader.put("iRequireInspectorSignature", c.getLong(c.getColumnIndexOrThrow("iRequireInspectorSignature")));
            cvTemplateHeader.put("iRequireWONotes", c.getLong(c.getColumnIndexOrThrow("iRequireWONotes")));
        }
        if (c != null) {
            c.close();
        }
        return cvTemplateHeader;
    }

    private boolean saveTemplateDetailInCache(long hTemplate, long hDetail, long hParent) throws Exception {
        boolean bSuccess = false;
        InspectionTemplateDetail templateDetail = new InspectionTemplateDetail((int) hDetail);

        /* Add the Rating System. */
        long lRatingSystem = cacheRatingSystem(templateDetail.gethRatingHeader());
        // The lookup returns 0 when the detail has no rating header and -1 on failure, so only
        // negative values abort the copy. The same rule applies to the responsibility and
        // observation lookups below.
        if (lRatingSystem < 0) {
            return bSuccess;
        }

        /* Add the Responsibility System. */
        long lRespSystem = cacheRespSystem(templateDetail.gethRespHeader());
        if (lRespSystem < 0) {
            return bSuccess;
        }

        /* Add the Observation System. */
        long lObservationSystem = cacheObservationSystem(templateDetail.gethObservationHeader());
        if (lObservationSystem < 0) {
            return bSuccess;
        }

        /* Create the detail cache items. */
        ContentValues cv = new ContentValues();
        // ParentId holds the cache row id of the parent detail, with 0 for the root, while hParent
        // keeps the template's own parent id.
        cv.put("ParentId", hParent);
        cv.put("TemplateId", hTemplate);
        cv.put("RatingHeaderId", lRatingSystem);
        cv.put("RespHeaderId", lRespSystem);
        cv.put("ObservationHeaderId", lObservationSystem);
        cv.put("hMy", templateDetail.gethMy());
        cv.put("hParent", templateDetail.gethParent());
        cv.put("hTemplate", templateDetail.gethTemplate());
        cv.put("Name", templateDetail.getName());
        cv.put("Description", templateDetail.getDescription());
        cv.put("RatingsDataType", templateDetail.getRatingsDataType());
        cv.put("ListValues", templateDetail.getListValues());
        cv.put("DefaultValue", templateDetail.getDefaultValue());
        cv.put("hRatingHeader", templateDetail.gethRatingHeader());
        cv.put("hObservationHeader", templateDetail.gethObservationHeader());
        cv.put("hRespHeader", templateDetail.gethRespHeader());
        cv.put("sCriteria", templateDetail.getCriteria());
        cv.put("bRequired", templateDetail.getRequired());
        cv.put("iTreeOrder", templateDetail.getTreeOrder());
        long l = Global.ds.Insert(DatabaseTable.TEMPLATE_DETAIL_CACHE.getName(), cv);
        if (l != -1) {
            //need to save child items in Cache
            Long[] ids;
            long hDetailRef = 0;
            String query = "SELECT hMy FROM " + DatabaseTable.TEMPLATE_DETAIL.getName() +
                    " WHERE hParent = " + templateDetail.gethMy() + " ORDER BY hMy ";

            ids = Global.ds.getLongArray(query);
            // A detail with no children counts as a success once its own row is in.
            bSuccess = true;
            for (Long id : ids) {
                hDetailRef = id;
                // Children are cached under the same template header, with this detail's cache row
                // id as their parent.
                bSuccess = saveTemplateDetailInCache(hTemplate, hDetailRef, l);
                if (!bSuccess) {
                    break;
                }
            }

        }

        return bSuccess;
    }

    /**
     * Checks if the cache item already exists, or else adds it.
     */
    private long cacheRatingSystem(long ratingHeaderHMy) throws Exception {
        long resultHeaderId = 0;
        if (ratingHeaderHMy != 0) {
            // Rating systems shared by several details are written to the cache only once. The map
            // keys the template header id to its cache row id, so the field has to be set up
            // before this runs.
            Long ratingHeader = cachedRatingSystems.get(ratingHeaderHMy);
            if (ratingHeader == null) {
                /* The RatingHeader does not exist, so cache it. */
                RatingHeader rh = new RatingHeader(ratingHeaderHMy);
                ContentValues cv = new ContentValues();
                cv.put("hMy", rh.gethMy());
                cv.put("sName", rh.getsName());
                cv.put("sDescription", rh.getsDescription());
                cv.put("iRatingType", rh.getiRatingType());
                cv.put("bHistorical", rh.getbHistorical());
                resultHeaderId = Global.ds.Insert(DatabaseTable.RATING_HEADER_CACHE.getName(), cv);
                if (resultHeaderId != -1) {
                    Long ratingItems = (long) 0;
                    String sql = "SELECT DISTINCT hMy FROM " + DatabaseTable.RATING_ITEM.getName() +
                            " inner join " + DatabaseTable.RATING_XREF.getName() + " on hMy = hRatingItem " +
                            " WHERE hRatingHeader = " + rh.gethMy();
                    // A header with no items is still cached and recorded in the map; only its
                    // item and cross reference rows are skipped.
                    String existence = "select count(*) from (" + sql + ")";
                    long ratingItemCount = Global.ds.getLong(existence, null);
                    if (ratingItemCount > 0) {
                        Long[] ratingItemKeys = Global.ds.getLongArray(sql);
                        for (Long key : ratingItemKeys) {
                            ratingItems = key;
                            RatingItem ratingItem = new RatingItem(ratingItems);
                            cv = new ContentValues();
                            cv.put("hMy", ratingItem.gethMy());
                            cv.put("sRatingValue", ratingItem.getsRatingValue());
                            cv.put("iBaseRating", ratingItem.getiBaseRating());
                            cv.put("sBaseRangeMin", ratingItem.getBaseRangeMin());
                            cv.put("sBaseRangeMax", ratingItem.getBaseRangeMax());
                            long ratingItemId = Global.ds.Insert(DatabaseTable.RATING_ITEM_CACHE.getName(), cv);
                            if (ratingItemId == -1) {
                                /* Cannot add the RatingItem */
                                return -1;
                            } else {
                                cv = new ContentValues();
                                cv.put("hRatingHeader", resultHeaderId);
                                cv.put("hRatingItem", ratingItemId);
                                // The order is taken for this particular header, because one item
                                // can belong to several rating systems in different positions.
                                cv.put("iOrder", ratingItem.getiOrder(rh.gethMy()));
                                long x = Global.ds.Insert(DatabaseTable.RATING_XREF_CACHE.getName(), cv);
                                if (x == -1) {
                                    /* Cannot add the x-ref */
                                    return -1;
                                }
                            }
                        }
                    }
                    /* Keep track of the cached rating systems. */
                    cachedRatingSystems.put(ratingHeaderHMy, resultHeaderId);
                } else {
                    /* Cannot add the RatingHeader */
                    return -1;
                }
            } else {
                /* The RatingHeader already exists, so get the existing one. */
                resultHeaderId = ratingHeader;
            }
        }
        return resultHeaderId;
    }

    /**
     * Checks if the cache item already exists, or else adds it.
     */
    private long cacheRespSystem(long respHeaderId) throws Exception {
        long resultHeaderId = 0;
        if (respHeaderId != 0) {
            // This works the same way as the rating cache, through the cachedRespSystems map.
            Long respHeader = cachedRespSystems.get(respHeaderId);
            if (respHeader == null) {
                /* The RespHeader does not exist, so cache it. */
                RespHeader rh = new RespHeader(respHeaderId);
                ContentValues cv = new ContentValues();
                cv.put("hMy", rh.gethMy());
                cv.put("sName", rh.getsName());
                cv.put("sDescription", rh.getsDescription());
                cv.put("hDefaultResp", rh.gethDefaultResp());
                cv.put("bHistorical", rh.getbHistorical());
                resultHeaderId = Global.ds.Insert(DatabaseTable.RESP_HEADER_CACHE.getName(), cv);
                if (resultHeaderId != -1) {
                    Long respItems = (long) 0;
                    String sql = "SELECT DISTINCT hMy FROM " + DatabaseTable.RESP_ITEM.getName() +
                            " inner join " + DatabaseTable.RESP_XREF.getName() + " on hMy = hRespItem " +
                            " WHERE hRespHeader = " + rh.gethMy();
                    String existence = "select count(*) from (" + sql + ")";
                    long respItemCount = Global.ds.getLong(existence, null);
                    if (respItemCount > 0) {
                        Long[] respItemKeys = Global.ds.getLongArray(sql);
                        for (Long key : respItemKeys) {
                            respItems = key;
                            RespItem respItem = new RespItem(respItems);
                            cv = new ContentValues();
                            cv.put("hMy", respItem.gethMy());
                            cv.put("sRespValue", respItem.getsRespValue());
                            cv.put("iBaseResp", respItem.getiBaseResp());
                            long respItemId = Global.ds.Insert(DatabaseTable.RESP_ITEM_CACHE.getName(), cv);
                            if (respItemId == -1) {
                                /* Cannot add the RespItem */
                                return -1;
                            } else {
                                cv = new ContentValues();
                                cv.put("hRespHeader", resultHeaderId);
                                cv.put("hRespItem", respItemId);
                                // The position is looked up per responsibility header, the same
                                // way as the rating item order.
                                cv.put("iOrder", respItem.getiOrder(rh.gethMy()));
                                long x = Global.ds.Insert(DatabaseTable.RESP_XREF_CACHE.getName(), cv);
                                if (x == -1) {
                                    /* Cannot add the x-ref */
                                    return -1;
                                }
                            }
                        }
                    }
                    /* Keep track of the cached responsibility systems. */
                    cachedRespSystems.put(respHeaderId, resultHeaderId);
                } else {
                    /* Cannot add the RespHeader */
                    return -1;
                }
            } else {
                /* The RespHeader already exists, so get the existing one. */
                resultHeaderId = respHeader;
            }
        }
        return resultHeaderId;
    }
}
