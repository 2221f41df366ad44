/*
 * Collects a FileName and a Base64 Data value from each Attachment element of a
 * template-attachments response. At the closing GetTemplateAttachmentsResponse element, writeFiles
 * decodes each Data value into a file under the template attachment folder and records a row
 * linking the file to the template. The template ID passed to the constructor is used in both the
 * file name prefix and the inserted row. A RequestDate value is copied to the running service when
 * one exists, and the usual control elements update the error fields and globals.
 */
package XML;

import android.content.ContentValues;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import evremex.Android.Inspections.Common;
import evremex.Android.Inspections.DataStoreHelper;
import evremex.Android.Inspections.Global;

public class GetTemplateAttachmentHandler extends EvremexBaseHandler {
	/**
	 * One map per Attachment element, each holding only FileName and Data.
	 */
	private ArrayList<ContentValues> templateAttachmentList;
	/**
	 * Attachment currently being read; it is null between Attachment elements.
	 */
	private ContentValues attachmentValues;

	/**
	 * Template key used as the file name prefix and as the hTemplate value written to the
	 * database.
	 */
	private String mTemplateID;
	private String mFileName;

	public GetTemplateAttachmentHandler(String templateID) {
		mTemplateID = templateID;
		templateAttachmentList = new ArrayList<ContentValues>();
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String name, Attributes atts)
			throws SAXException {

		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetTemplateAttachmentHandler startElement");
		}
		if (localName.equals("Attachment")) {
			attachmentValues = new ContentValues();
		}
		currentValue = new StringBuilder();
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (Global.isExit || Global.isLogout) {
			throw new StopSAXException("GetTemplateAttachmentHandler endElement");
		}
		// RequestDate also falls through to the block below, where no branch matches it, so its
		// only effect is the copy to Global.service.
		if (localName.equalsIgnoreCase("GetTemplateAttachmentsResponse")) {
			writeFiles();
		} else if (localName.equalsIgnoreCase("RequestDate")) {
			if (Global.service != null) {
				Global.service.getInspectionsRequestDate = currentValue.toString();
			}
		}

		// The map is appended and set to null, so the next Attachment start tag must create a new
		// one.
		if (localName.equalsIgnoreCase("Attachment")) {
			templateAttachmentList.add(attachmentValues);
			attachmentValues = null;
		} else {
			if (currentValue == null) {
				currentValue = new StringBuilder("");
			}
			// Empty elements
			if ((!localName.replace(" ", "").equals(""))
					&& ((currentValue.toString().replace(" ", "").equals("")) && (localName.equals("ErrorCode")
							|| localName.equals("WipeAction")))) {
				currentValue = new StringBuilder("0");
			}
			String value = Common.IO.UnEscapeXML(currentValue.toString());

			// Everything else
			if ((localName.equalsIgnoreCase("ErrorCode")))
				ErrorCode = Integer.parseInt(value);
			else if (localName.equalsIgnoreCase("ErrorMessage"))
				ErrorMessage = value;
			else if ((localName.equalsIgnoreCase("WipeAction")))
				Global.wipeAction = Integer.parseInt(value);
			else if ((localName.equalsIgnoreCase("ServerVersion")))
				updateWebServiceVersion();

			else if ((localName.equalsIgnoreCase("FileName")))
				attachmentValues.put("FileName", value);
			else if ((localName.equalsIgnoreCase("Data")))
				attachmentValues.put("Data", value);
		}

		currentValue = null;
	}

	/**
	 * All attachments are written inside one transaction. A failure on any attachment is rethrown
	 * as SAXException, which skips SetTransactionSuccessful; files already written for earlier
	 * attachments stay on disk.
	 */
	private void writeFiles() throws SAXException {
		String fileName = "";
		FileOutputStream fos = null;

		try {
			Global.ds.BeginTransaction();
			for (ContentValues currentTemplateAttachment : templateAttachmentList) {
				try {
					// The path is the folder, then the template ID, then an underscore, then the
					// name, e.g. "/a/att/" with ID "12" and "plan.pdf" gives "/a/att/12_plan.pdf".
					fileName = Global.templateAttachmentPath + mTemplateID + "_"
							+ currentTemplateAttachment.get("FileName");
					File attachFile = new File(fileName);
					// Rejects names that resolve outside the folder, e.g. FileName "x/../../y"
					// gives "/a/att/12_x/../../y", which becomes "/a/y" once canonical.
					if (!isInsideFolder(attachFile, Global.templateAttachmentPath)) {
						throw new IOException("Invalid attachment file name: " + currentTemplateAttachment.get("FileName"));
					}
					// quotes doubled for the SQL string literal
					String sqlFileName = attachFile.getName().replace("'", "''");

					// An existing file is deleted together with its row before the file is written
					// again, so writing the same name twice leaves a single row.
					if (attachFile.exists()) {
						attachFile.delete();
						Global.ds.Delete(DataStoreHelper.DatabaseTable.TEMPLATE_ATTACHMENT.getName(),
								"FileName = '" + sqlFileName + "'");
					}
					// Base64.DEFAULT accepts line breaks in the encoded text.
					byte[] base64Image = Base64.decode(currentTemplateAttachment.getAsString("Data"), Base64.DEFAULT);
					fos = new FileOutputStream(fileName);

					fos.write(base64Image);

					// The template ID is concatenated unquoted, so it is inserted as a numeric SQL
					// literal.
					Global.ds.ExecuteNonQuery("INSERT INTO " + DataStoreHelper.DatabaseTable.TEMPLATE_ATTACHMENT.getName()
							+ "(hTemplate , FileName) VALUES(" + mTemplateID + ", '" + sqlFileName + "') ");
				} catch (Exception ex) {
					throw new SAXException("Error saving template attachment file: " + ex.getLocalizedMessage(), ex);
				} finally {
					// The stream is closed after every attachment, whether the write succeeded or
					// not; an error during close is ignored.
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			}
			Global.ds.SetTransactionSuccessful();
		} finally {
			Global.ds.EndTransaction();
		}
	}

	/**
	 * Appending "x" and taking the parent gives the folder whether or not the prefix ends in a
	 * separator, e.g. "/a/att/" + "x" gives the parent "/a/att".
	 */
	private static boolean isInsideFolder(File file, String folderPrefix) throws IOException {
		File folder = new File((folderPrefix == null ? "" : folderPrefix) + "x").getAbsoluteFile().getParentFile();
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/a/attic/f" from matching "/a/att" as a
		// plain string prefix.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getAbsoluteFile().getCanonicalPath().startsWith(base);
	}
}
