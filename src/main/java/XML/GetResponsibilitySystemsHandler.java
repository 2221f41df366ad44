/*
 * Reads a responsibility-systems SAX response into header, cross-reference and item records, held
 * as lists of ContentValues until the closing GetResponsibilitySystemsResponse element triggers a
 * single-transaction insert. Each RespHeader, RespXRef or RespItem start tag creates a new map and
 * sets its section flag. The matching end tag appends the map and clears the flag. Between those
 * tags, endElement stores only the listed child names of the open section. The global exit and
 * logout flags abort the parse from either callback through StopSAXException.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetResponsibilitySystemsHandler extends EvremexBaseHandler {
	/**
	 * Record for the RespHeader being read; a new map is created at each start tag, and the list
	 * keeps the reference.
	 */
	private ContentValues mRespHeader;
	/**
	 * Completed header records waiting for addDataToDatabase.
	 */
	private ArrayList<ContentValues> mRespHeaderList;
	/**
	 * Set while inside RespHeader; it takes precedence over the other two flags when endElement
	 * routes a child value.
	 */
	private boolean mInRespHeader;

	private ContentValues mRespXRef;
	private ArrayList<ContentValues> mRespXRefList;
	private boolean mInRespXRef;

	private ContentValues mRespItem;
	private ArrayList<ContentValues> mRespItemList;
	private boolean mInRespItem;

	public GetResponsibilitySystemsHandler() {
		this.TAG = "InspMobile.GetRespSystems";

		mRespHeaderList = new ArrayList<ContentValues>();
		mRespXRefList = new ArrayList<ContentValues>();
		mRespItemList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String name, Attributes atts)
			throws SAXException {
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetResponsibilitySystems startElement");
		}

		// A string switch compares with equals, so the section names must match exactly, including
		// case.
		switch (localName) {
		case "RespHeader":
			mInRespHeader = true;
			mRespHeader = new ContentValues();
			break;
		case "RespXRef":
			mInRespXRef = true;
			mRespXRef = new ContentValues();
			break;
		case "RespItem":
			mInRespItem = true;
			mRespItem = new ContentValues();
			break;
		}

		// Every element, section starts included, begins with an empty text buffer.
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetResponsibilitySystems endElement");
		}

		// The response root is the last end tag, so all three lists are complete when the insert
		// runs.
		if (localName.equals("GetResponsibilitySystemsResponse")) {
			addDataToDatabase();
		} else {
			if (localName.equalsIgnoreCase("RequestDate")) {
				// RequestDate is ignored here
			} else if (localName.equals("RespHeader")) {
				mRespHeaderList.add(mRespHeader);
				mInRespHeader = false;
			} else if (localName.equals("RespXRef")) {
				mRespXRefList.add(mRespXRef);
				mInRespXRef = false;
			} else if (localName.equals("RespItem")) {
				mRespItemList.add(mRespItem);
				mInRespItem = false;
			} else {
				String value;
				if (currentValue == null) {
					currentValue = new StringBuilder();
				}

				// add check for currentValue not existing
				if (!localName.replace(" ", "").equals("")) {
					if (currentValue.toString().replace(" ", "").equals("")
							&& (localName.equalsIgnoreCase("hMy") || localName.equals("hDefaultResp")
									|| localName.equals("bHistorical") || localName.equals("hRespHeader")
									|| localName.equals("hRespItem") || localName.equals("iOrder")
									|| localName.equals("iBaseResp") || localName.equals("ErrorCode")
									|| localName.equals("WipeAction"))) {
						currentValue = new StringBuilder("0");
					}
				}
				value = Common.IO.UnEscapeXML(currentValue.toString());

				// The items section keeps only hMy, sRespValue and iBaseResp; other children are
				// read and discarded.
				if (mInRespHeader) {
					if (localName.equals("hMy") || localName.equals("sName") || localName.equals("sDescription")
							|| localName.equals("hDefaultResp") || localName.equals("bHistorical")) {
						mRespHeader.put(localName, value);
					}
				} else if (mInRespXRef) {
					if (localName.equals("hRespHeader") || localName.equals("hRespItem")
							|| localName.equals("iOrder")) {
						mRespXRef.put(localName, value);
					}
				} else if (mInRespItem) {
					if (localName.equals("hMy") || localName.equals("sRespValue") || localName.equals("iBaseResp")) {
						mRespItem.put(localName, value);
					}
				} else if (localName.equalsIgnoreCase("ErrorCode")) {
					// ErrorCode was defaulted to "0" above when blank; other non-numeric text
					// throws NumberFormatException.
					ErrorCode = Integer.parseInt(value);
				} else if (localName.equalsIgnoreCase("ErrorMessage")) {
					ErrorMessage = value;
				} else if (localName.equalsIgnoreCase("WipeAction")) {
					Global.wipeAction = parseWipeAction(value);
				} else if (localName.equalsIgnoreCase("ServerVersion")) {
					updateWebServiceVersion();
				}
			}
		}
		// Cleared after each end tag, so the null check above supplies an empty buffer when two
		// end tags occur in a row.
		currentValue = null;
	}

	/**
	 * All three tables are written inside one transaction, in header, cross-reference, item order;
	 * an exception from Insert skips SetTransactionSuccessful, and the finally block still ends
	 * the transaction.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();

			// insert each record for each table
			String tableName = DataStoreHelper.DatabaseTable.RESP_HEADER.getName(true);
			for (ContentValues v_Resp : mRespHeaderList) {
				Global.ds.Insert(tableName, v_Resp);
			}

			tableName = DataStoreHelper.DatabaseTable.RESP_XREF.getName(true);
			for (ContentValues v_Resp : mRespXRefList) {
				Global.ds.Insert(tableName, v_Resp);
			}

			tableName = DataStoreHelper.DatabaseTable.RESP_ITEM.getName(true);
			for (ContentValues v_Resp : mRespItemList) {
				Global.ds.Insert(tableName, v_Resp);
			}

			Global.ds.SetTransactionSuccessful();

		} finally {
			Global.ds.EndTransaction();
		}
	}
}
