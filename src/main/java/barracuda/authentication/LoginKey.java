/*
 * Keeps one static, per-host table of key values and puts them into request URLs. createCon passes
 * each URL through createURL before opening it, so a key already known for the host is sent in the
 * query. updateKey reads the key parameter from a connection's URL and stores it for that host.
 * The table is static, so every caller shares it.
 */
package barracuda.authentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.regex.Pattern;

/// Keeps a login key per host and adds it to the query of request URLs.
public class LoginKey {
	
	/**
	 * Splitting on both '&' and '=' places parameter names at even indexes and their values at odd
	 * ones.
	 */
	private static final Pattern _queryPattern = Pattern.compile("[&=]");
	private static final Pattern _splitUrlAtQueryPattern = Pattern.compile("\\?");
	private static final String _cookieId = "z9ZAqJtI";
	/**
	 * Maps a host name to the last key seen for it.
	 */
	private static Hashtable _hostTable = new Hashtable();
	
	public static HttpURLConnection createCon(URL url, String requestMethod, Proxy proxy) throws IOException {
		url = createURL(url);
		HttpURLConnection con;
		if(proxy == null) {
			con = (HttpURLConnection)url.openConnection();
		}
		else {
			con = (HttpURLConnection)url.openConnection(proxy);
		}
			
		con.setRequestMethod(requestMethod);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestProperty("SetUrlCookie", "");
		return con;
	}

	/** @param url "http://127.0.0.1:8002/?x=a&y=b" */
	public static HttpURLConnection createCon(String url, String requestMethod, Proxy proxy) throws IOException {
		return createCon(new URL(url), requestMethod, proxy);
	}

	/** Prepends the stored key for the URL's host to its query, if a key is known. */
	public static URL  createURL(URL url) throws IOException {
		String cookie = (String)_hostTable.get(url.getHost());
		if(cookie != null) {
			String[] urlParts = _splitUrlAtQueryPattern.split(url.toExternalForm());
			String newUrl = urlParts[0] + "?" + 
						(urlParts.length == 1 
						? _cookieId+"="+cookie
						: _cookieId+"="+cookie + "&" + urlParts[1]);
			url = new URL(newUrl);
		}
		return url; 
	}
			
	public static void updateKey(HttpURLConnection con) {
		URL url = con.getURL();
		
		// add key
		String query = url.getQuery();
		if(query != null) {
			String[] nameValue = _queryPattern.split(query);
			// Example: "a=1&b=2" gives [a,1,b,2]. Stepping by two visits only the names, and a
			// later match overwrites an earlier one.
			for(int idx = 0; idx < nameValue.length; idx+=2) {
				if(nameValue[idx].equals(_cookieId)) {
					_hostTable.put(url.getHost(), nameValue[idx+1]);
				}
			}
		}
		
	}	
	
}
