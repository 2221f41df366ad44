/*
 * Parses a rating-systems SAX response into three in-memory lists of column maps (headers,
 * cross-references and items) and writes them to the database only when the closing
 * GetRatingSystemsResponse element arrives. startElement opens a fresh ContentValues and raises a
 * section flag for each RatingHeader, RatingXRef or RatingItem. endElement fills the open record
 * from the currentValue text buffer and appends the record to its list when the section closes.
 * Elements outside any section set the inherited error fields, the global wipe action or the
 * service version.
 */
package XML;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetRatingSystemsHandler extends EvremexBaseHandler {
	/**
	 * Record for the RatingHeader being read; startElement replaces it with a new object each
	 * time, so every list entry is a distinct map.
	 */
	private ContentValues mRatingHeader;
	/**
	 * Completed headers, held in memory until addDataToDatabase runs at the end of the response.
	 */
	private ArrayList<ContentValues> mRatingHeaderList;
	/**
	 * True between a RatingHeader start and end tag; endElement uses it to route child values into
	 * mRatingHeader.
	 */
	private boolean mInRatingHeader;

	private ContentValues mRatingXRef;
	private ArrayList<ContentValues> mRatingXRefList;
	private boolean mInRatingXRef;

	private ContentValues mRatingItem;
	private ArrayList<ContentValues> mRatingItemList;
	private boolean mInRatingItem;

	public GetRatingSystemsHandler() {
		this.TAG = "evremex.Android.Inspections.XML.GetRatingSystems";

		mRatingHeaderList = new ArrayList<ContentValues>();
		mRatingXRefList = new ArrayList<ContentValues>();
		mRatingItemList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, Attributes atts)
			throws SAXException {
		// Checked on every start tag, so setting either global flag stops a long response at the
		// next element.
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetRatingSystems startElement");
		}

		if (localName.equals("RatingHeader")) {
			mInRatingHeader = true;
			mRatingHeader = new ContentValues();
		} else if (localName.equals("RatingXRef")) {
			mInRatingXRef = true;
			mRatingXRef = new ContentValues();
		} else if (localName.equals("RatingItem")) {
			mInRatingItem = true;
			mRatingItem = new ContentValues();
		}

		// The buffer restarts at every start tag, so at an end tag it holds only text read since
		// the most recent start tag.
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetRatingSystems endElement");
		}

		// The root closes after all of its children, so by now every record has been added to its
		// list.
		if (localName.equals("GetRatingSystemsResponse")) {
			addDataToDatabase();
		} else {
			if (localName.equalsIgnoreCase("RequestDate")) {
				// RequestDate is ignored here
			} else if (localName.equals("RatingHeader")) {
				mRatingHeaderList.add(mRatingHeader);
				mInRatingHeader = false;
			} else if (localName.equals("RatingXRef")) {
				mRatingXRefList.add(mRatingXRef);
				mInRatingXRef = false;
			} else if (localName.equals("RatingItem")) {
				mRatingItemList.add(mRatingItem);
				mInRatingItem = false;
			} else {
				String value;
				if (currentValue == null) {
					currentValue = new StringBuilder();
				}
				// Space-only text in numeric fields becomes "0", e.g. "<iOrder> </iOrder>" is
				// stored as "0", so integer columns and Integer.parseInt get a number; text fields
				// such as sName keep their empty value.
				if (!localName.replace(" ", "").equals("")) {
					if (currentValue.toString().replace(" ", "").equals("")
							&& (localName.equalsIgnoreCase("hMy") || localName.equals("iRatingType")
									|| localName.equals("bHistorical") || localName.equals("hRatingHeader")
									|| localName.equals("hRatingItem") || localName.equals("iOrder")
									|| localName.equals("iBaseRating") || localName.equals("ErrorCode")
									|| localName.equals("WipeAction"))) {
						currentValue = new StringBuilder("0");
					}
				}
				value = Common.IO.UnEscapeXML(currentValue.toString());

				// Flags are tested in this order, and only the listed child names are stored, so
				// any other child of a section is dropped; hMy lands in whichever section is open.
				if (mInRatingHeader) {
					if (localName.equals("hMy") || localName.equals("sName") || localName.equals("sDescription")
							|| localName.equals("iRatingType") || localName.equals("bHistorical")) {
						mRatingHeader.put(localName, value);
					}
				} else if (mInRatingXRef) {
					if (localName.equals("hRatingHeader") || localName.equals("hRatingItem")
							|| localName.equals("iOrder")) {
						mRatingXRef.put(localName, value);
					}
				} else if (mInRatingItem) {
					if (localName.equals("hMy") || localName.equals("sRatingValue") || localName.equals("iBaseRating")
							|| localName.equals("sBaseRangeMin") || localName.equals("sBaseRangeMax")) {
						mRatingItem.put(localName, value);
					}
				} else if (localName.equalsIgnoreCase("ErrorCode")) {
					// A value that is not a number makes Integer.parseInt throw
					// NumberFormatException, which ends the parse.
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
		// Cleared after each end tag; the null check above rebuilds the buffer when a parent's end
		// tag directly follows a child's end tag.
		currentValue = null;
	}

	/**
	 * Inserts headers, then cross-references, then items inside one transaction;
	 * SetTransactionSuccessful is reached only if every Insert returns without throwing, while
	 * EndTransaction runs in the finally block in every case.
	 */
	private void addDataToDatabase() {
		try {
			Global.ds.BeginTransaction();

			// insert each record for each table
			String tableName = DataStoreHelper.DatabaseTable.RATING_HEADER.getName(true);
			for (ContentValues v_Rating : mRatingHeaderList) {
				Global.ds.Insert(tableName, v_Rating);
			}

			tableName = DataStoreHelper.DatabaseTable.RATING_XREF.getName(true);
			for (ContentValues v_Rating : mRatingXRefList) {
				Global.ds.Insert(tableName, v_Rating);
			}

			tableName = DataStoreHelper.DatabaseTable.RATING_ITEM.getName(true);
			for (ContentValues v_Rating : mRatingItemList) {
				Global.ds.Insert(tableName, v_Rating);
			}

			Global.ds.SetTransactionSuccessful();

		} finally {
			Global.ds.EndTransaction();
		}
	}
}
