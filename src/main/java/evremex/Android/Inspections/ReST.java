package evremex.Android.Inspections;

import DataClasses.URLEncodedPostData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends one web-service operation and hands back the XML reply for the SAX handlers. The request
 * is a form POST that names the operation and carries its two parameters and the configuration
 * of Global.config.
 */
public class ReST {

	public static InputStream getXMLInputStream(HttpURLConnection conn, String operation, String param1, String param2) throws Exception {
		URLEncodedPostData postData = new URLEncodedPostData("UTF-8");
		appendIfSet(postData, "Operation", operation);
		appendIfSet(postData, "Param1", param1);
		appendIfSet(postData, "Param2", param2);
		appendIfSet(postData, "Username", Global.config.username);
		appendIfSet(postData, "Password", Global.config.password);
		appendIfSet(postData, "ServerAlias", Global.config.serverAlias);
		appendIfSet(postData, "ServerName", Global.config.serverName);
		appendIfSet(postData, "Database", Global.config.database);
		appendIfSet(postData, "Platform", Global.config.platform == null ? null : Global.config.platform.toString());
		appendIfSet(postData, "DeviceId", Global.config.deviceId);
		appendIfSet(postData, "AuthenticationToken", Global.config.authenticationToken);
		appendIfSet(postData, "WebServiceVersion", Float.toString(Global.config.webServiceVersion));
		byte[] body = postData.getBytes();

		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		if (Global.config.Pref_Use_YARDICLOUD) {
			conn.setRequestProperty("Authorization", "Bearer " + Global.config.authenticationToken);
		}
		conn.setFixedLengthStreamingMode(body.length);

		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}

		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("The web service answered " + operation + " with HTTP status " + status);
		}
		return conn.getInputStream();
	}

	// A null value is left out of the body, so the server can tell it from an empty one.
	private static void appendIfSet(URLEncodedPostData postData, String key, String value) throws Exception {
		if (value != null) {
			postData.append(key, value);
		}
	}
}
