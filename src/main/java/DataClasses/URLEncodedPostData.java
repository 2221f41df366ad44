/*
 * Builds an application/x-www-form-urlencoded string one pair at a time, encoding each value as
 * UTF-8.
 */
package DataClasses;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLEncodedPostData {
	private String params = "";
	private String encodingType = "UTF-8";

	public URLEncodedPostData(String paramsEncoding) {
		/* the encoding argument is ignored */
	}

	public void append(String key, String value) throws UnsupportedEncodingException {
		if (!this.params.equals(""))
			this.params += "&";

		// Keys are not encoded but values are, so "a b" becomes "a+b"; "&" separates pairs.
		this.params += key + "=" + URLEncoder.encode(value, this.encodingType);
	}

	public void clear() {
		this.params = "";
	}

	public String getURLParameters() {
		return this.params;
	}

	public byte[] getBytes() {
		return this.params.getBytes();
	}
}
