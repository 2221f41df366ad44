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

/**
 * Handler class for parsing the "GetOriginalImageResponse" SOAP Reponse
 */
public class GetOriginalImageHandler extends EvremexBaseHandler {
	// Strings to hold parsed inspection media values
	private String mFileExtension;
	/**
	 * Kept from their own tags until the File tag closes, where they are used to write the image.
	 */
	private String mData;
	private String mNotes;

	// Strings holding values needed for resolving file name
	private String mInspectionID;
	private String mDetailID;
	private String mDataNumber;

	/**
	 * Used to assign values to members
	 * @param InspectionID
	 * @param DetailID
	 * @param DataNumber
	 */
	public GetOriginalImageHandler(String InspectionID, String DetailID, String DataNumber) {
        TAG = "evremex.Android.Inspections.XML.GetOriginalImageHandler";
        mInspectionID = InspectionID;
		mDetailID = DetailID;
		mDataNumber = DataNumber;
	}

	/**
	 * Fires when a start element is found
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String rawname, Attributes atts) throws SAXException {
		currentValue = new StringBuilder();
	}

	/**
	 * Fires when an end element is found
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String rawname) throws SAXException {
		if (currentValue == null) {
			currentValue = new StringBuilder("");
		}

		// Unlike the other handlers, this uses trim, so any whitespace-only value counts as blank.
		if ((localName.replace(" ", "").equals("") == false) && currentValue.toString().trim().equals("")) {
			if (localName.equals("ErrorCode") || localName.equals("WipeAction")) {
				currentValue = new StringBuilder("0");
			}
		}

		// Assigns tag values to the members
		if (localName.equals("ErrorCode")) {
			this.ErrorCode = Integer.parseInt(currentValue.toString());
		}
		else if (localName.equals("ErrorMessage")) {
			this.ErrorMessage = currentValue.toString();
		}
		else if (localName.equalsIgnoreCase("WipeAction")) {
			Global.wipeAction = parseWipeAction(currentValue.toString());
		}
		else if (localName.equalsIgnoreCase("ServerVersion")) {
			updateWebServiceVersion();
		}
		else if (localName.equalsIgnoreCase("FileExtension")) {
			this.mFileExtension = currentValue.toString().trim();
		}
		else if (localName.equalsIgnoreCase("Data")) {
			this.mData = currentValue.toString().trim();
		}
		else if (localName.equalsIgnoreCase("sNotes")) {
			this.mNotes = currentValue.toString().trim();
		}
		else if (localName.equalsIgnoreCase("File")) {
			// Saves the decoded image
			FileOutputStream fos = null;
			try {
				// Resolves the file name by concatenating values
				String fileName = Global.picturePath + mInspectionID + "_oi_" + mDetailID + "_" + mDataNumber + "." + mFileExtension; 
				File f1 = new File(fileName);
				// Nothing is written when the resolved name would leave the picture folder, such
				// as a value containing "../".
				if (!isInPictureFolder(f1)) {
					throw new IOException("Invalid file name: " + f1.getName());
				}
				// Escape quotes so the values can be used inside SQL string literals
				String sqlFileName = f1.getName().replace("'", "''");
				String sqlNotes = mNotes == null ? null : mNotes.replace("'", "''");
				// If the file exists, delete it and its media record
				if (f1.exists()) {
					f1.delete();
					Global.ds.Delete(DataStoreHelper.DatabaseTable.MEDIA.getName(), "FileName = '" + sqlFileName + "'");				
				}
				
				// Convert mData from a base64 encoded string to a byte array
				byte[] decodeByteArray = Base64.decode(mData, Base64.DEFAULT);
				// Decode string to bitmap and then
				// Copies the Bitmap from decodeByteArray to another one which is mutable 
				Bitmap bmpMutable = BitmapFactory.decodeByteArray(decodeByteArray, 0, decodeByteArray.length).copy(Bitmap.Config.ARGB_8888, true);
				// Creates output stream
				fos = new FileOutputStream(fileName);
				
				// Writes the output to the device
				bmpMutable.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				
				// Insert Media into media table
				String sql = "INSERT INTO " + DataStoreHelper.DatabaseTable.MEDIA.getName() + "(hInspection " + " , FileName, sNotes) " + "VALUES(" + mInspectionID + ", '" + sqlFileName + "', '" + sqlNotes + "') ";   
				Global.ds.ExecuteNonQuery(sql);

			}
			catch (Exception ce) { throw new SAXException("Error saving image: " + ce.getLocalizedMessage(), ce); }
			// Closes the output stream
			finally {
				try {
					if (fos != null) {
						fos.close();
					}
				}
				catch (IOException ioe) {}
			}
		}

		// Resets currentValue for the next element
		currentValue = null;
	}

	/**
	 * Checks that the file resolves to the picture folder itself
	 */
	private static boolean isInPictureFolder(File file) throws IOException {
		// Compares the file's canonical parent with the folder that picturePath itself resolves
		// to, using the same bare file name.
		File folder = new File(Global.picturePath + file.getName()).getCanonicalFile().getParentFile();
		File parent = file.getCanonicalFile().getParentFile();
		return folder != null && folder.equals(parent);
	}
}
