/*
 * Parses a response carrying one media file as Base64 text, writes it into the voice or picture
 * folder, and records it in the MEDIA table through Global.ds. The constructor fixes the values
 * that name the file. FileExtension, Data and sNotes are kept in fields as their end tags arrive,
 * and the File end tag uses them, so those elements must come before it.
 */
package XML;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetOriginalMediaHandler extends EvremexBaseHandler {

	private String mInspectionID;
	private String mDetailID;
	private String mDataNumber;
	private String mMediaType;
	
	private String mData;
	private String mFileExtension;
	private String mNotes;
	
	public GetOriginalMediaHandler(String InspectionID, String DetailID, String DataNumber, String MediaType) {
		TAG = "evremex.Android.Inspections.XML.GetOriginalMediaHandler";
		mInspectionID = InspectionID;
		mDetailID = DetailID;
		mDataNumber = DataNumber;
		mMediaType = MediaType;
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(currentValue == null)
        	currentValue = new StringBuilder("");
		if(!localName.replace(" ", "").equals("") && currentValue.toString().trim().equals("") && (localName.equals("ErrorCode") ||
				localName.equals("WipeAction"))) currentValue = new StringBuilder("0");
		
		if (localName.equals("ErrorCode")) { 
			ErrorCode = Integer.parseInt(currentValue.toString());
		} else if (localName.equals("ErrorMessage"))
			ErrorMessage = currentValue.toString();
		else if (localName.equalsIgnoreCase("WipeAction"))
			Global.wipeAction = parseWipeAction(currentValue
					.toString());
		else if (localName.equalsIgnoreCase("ServerVersion"))
			updateWebServiceVersion();
		else if (localName.equalsIgnoreCase("FileExtension")) {
			mFileExtension = currentValue.toString().trim();
		} else if(localName.equalsIgnoreCase("Data")) {
			mData = currentValue.toString().trim();
		} else if(localName.equalsIgnoreCase("sNotes")) {
			mNotes = currentValue.toString().trim();
		} else if(localName.equalsIgnoreCase("File")) {
			// Media type 0 is audio; for inspection 12, detail 3, data number 1 and extension amr
			// the path is voicePath + "12_oi_3_1.amr".
			if(mMediaType == "0") {//audio
				FileOutputStream fos = null;
				try {
					String filename = Global.voicePath + mInspectionID + "_oi_" + mDetailID + "_" + mDataNumber + "." + mFileExtension;
					File mFile = new File(filename);
					// Rejects a name whose canonical parent is not the voice folder, such as an
					// extension containing ../, before anything is deleted or written.
					if (!isInFolder(Global.voicePath, mFile))
						throw new IOException("Invalid file extension: " + mFileExtension);
					// An existing file of that name is deleted along with its MEDIA row, so the
					// insert below replaces the earlier copy rather than adding a second row.
					if (mFile.exists()) {
						mFile.delete();	//remove file to prevent duplicates!
						Global.ds.Delete(DataStoreHelper.DatabaseTable.MEDIA.getName(), "FileName = '" + mFile.getName().replace("'", "''") + "'");
					}
					
					byte[] decodedData = Base64.decode(mData, Base64.DEFAULT);
					fos = new FileOutputStream(mFile);
					// Only an amr extension, in any letter case, gets the decoded bytes written
					// and a MEDIA row inserted.
					if(".amr".equalsIgnoreCase("."+mFileExtension)) {
						fos.write(decodedData);
						Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName() + "(hInspection , FileName, sNotes) VALUES(" + mInspectionID + ", '" + mFile.getName().replace("'", "''") + "', '" + String.valueOf(mNotes).replace("'", "''") + "') ");
					}
					
				} catch (Exception e) {
					// Any failure, such as bad Base64 text or a database error, is rethrown as a
					// SAXException, which ends the parse.
					throw new SAXException("Error saving audio: " + e.getLocalizedMessage(), e);
				} finally {
					// If audio streams closing errors, do nothing
					try {
						if (fos != null)
							fos.close();
					} catch (IOException ioe) {}
				}
			} else if(mMediaType == "1") {//images
				FileOutputStream fos = null;
				try {
					String mPath = Global.picturePath + mInspectionID + "_oi_" + mDetailID + "_" + mDataNumber + "." + mFileExtension;
					File mFile = new File(mPath);
					if (!isInFolder(Global.picturePath, mFile))
						throw new IOException("Invalid file extension: " + mFileExtension);
					if (mFile.exists()) {
						mFile.delete();	//remove file to prevent duplicates!
						Global.ds.Delete(DataStoreHelper.DatabaseTable.MEDIA.getName(), "FileName = '" + mFile.getName().replace("'", "''") + "'");
					}
				
					byte[] decodedData = Base64.decode(mData, Base64.DEFAULT);
					// If the bytes are not a decodable image, decodeByteArray returns null and the
					// copy call throws; the catch then turns this into a SAXException.
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length).copy(Bitmap.Config.ARGB_8888, true);
					fos = new FileOutputStream(mPath);
					// Images are re-encoded as JPEG at quality 100 whatever the received extension
					// says.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName() + "(hInspection , FileName, sNotes) VALUES(" + mInspectionID + ", '" + mFile.getName().replace("'", "''") + "', '" + String.valueOf(mNotes).replace("'", "''") + "') ");
				} catch (Exception e) {
					throw new SAXException("Error saving image: " + e.getLocalizedMessage(), e);
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException ioe) {
						// If photo streams closing errors, do nothing
					}
				}
			}
		}
		currentValue = null;		
	}

	/**
	 * Appending x builds a child path of folder, so its canonical parent is the folder itself.
	 * Canonical forms resolve .. and symlinks, and a null parent on both sides counts as a match.
	 */
	private static boolean isInFolder(String folder, File file) throws IOException {
		File expected = new File(folder + "x").getCanonicalFile().getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return expected == null ? parent == null : expected.equals(parent);
	}

}
