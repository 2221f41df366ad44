/*
 * Builds an OpenID Connect implicit-flow authorization URL and later pulls the access token out of
 * the redirect fragment. Each constructor call makes random state and nonce values and records the
 * state in a static field shared by all instances. parseUrlFragment accepts only a fragment whose
 * state matches the most recently constructed instance, so calling it before any construction
 * always yields "".
 */
package DataClasses;

import android.content.Context;
import android.webkit.URLUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import evremex.Android.Inspections.Global;

public class EvremexCloud {
	private String mURL;
	private String mState;
	private String mNonce;
	private static String sPendingState;
	
	public EvremexCloud(String url) {
		mURL = url;
		// A UUID string with its dashes removed gives 32 hex characters.
		mState = UUID.randomUUID().toString().replace("-", "");
		mNonce = UUID.randomUUID().toString().replace("-", "");
		sPendingState = mState;
	}
	
	public String getEvremexCloudUrl() {
		StringBuilder sbURL = new StringBuilder();
		
		// A value that is not already a full URL is placed into the authorize host template as a
		// host label; either way it is also used as the client_id prefix.
		if (URLUtil.isValidUrl(mURL)) {
			sbURL.append(mURL);
		} else {
			sbURL.append(String.format("https://%s.identity.example/yAuth2/identity/connect/authorize", mURL));
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("client_id", String.format("%s_inspection", mURL));
		map.put("response_type", "id_token token");
		map.put("scope", "openid VoyagerAPI");
		map.put("redirect_uri", Global.EvremexOne_URI);
		map.put("response_mode", "fragment");
		map.put("state", mState);
		map.put("nonce", mNonce);
		
		String key;
		StringBuilder sbQS = new StringBuilder();
		// HashMap gives no fixed order, so the parameter order in the query string can vary;
		// URLEncoder turns the space in "id_token token" into "+".
		for (Iterator<String> iter = map.keySet().iterator(); iter.hasNext();) {
			key = iter.next();
			
			sbQS.append(sbQS.length() == 0 ? "?" : "&");
			try {
				sbQS.append(URLEncoder.encode(key, "UTF-8"));
			} catch(Exception e) {}
			sbQS.append("=");
			try {
				sbQS.append(URLEncoder.encode(map.get(key), "UTF-8"));
			} catch(Exception e) {}
		}		
		
		sbURL.append(sbQS.toString());
		return sbURL.toString();
	}
	
	// Returns the decoded access_token from a "key=value&..." fragment, or "" if absent or the state does not match.
	public static String parseUrlFragment(Context context, String urlFragment) {
		Map<String, String> map = new HashMap<String, String>();
		if (urlFragment != null) {
			String[] parts = urlFragment.split("\\&");
		
			for (String part :  parts) {
				// Only parts with exactly one "=" are kept; parts with none or with several are
				// skipped, and a repeated key keeps its last value.
				String[] vals = part.split("\\=");
				if (vals.length == 2) {
					map.put(vals[0], vals[1]);
				}
			}
		}
		
		String access_token = "";
		if (sPendingState == null || !sPendingState.equals(map.get("state"))) {
			return access_token;
		}
		// A missing access_token makes decode fail, and the empty catch turns that into the ""
		// result.
		try {
			access_token = URLDecoder.decode(map.get("access_token"), "UTF-8");
		} catch (Exception e) {
		}
		
		return access_token;
	}
}
