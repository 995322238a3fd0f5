/*
 * Performs one jsoup request with cookies kept per host in a caller-owned store. getResponse
 * records the URL and the store, sends that host's cookies, and posts form data when any is given.
 * getCookie must then be called on the same instance with the response to merge its cookies back
 * into the store. getErrors reports the error code from the last getResponse, and getDocument
 * parses a response.
 */
package ru.bratenex.ikaeasy.models;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.App;

public class httpConnection {
	private static final String DEFAULT_USER_AGENG = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7";
	private int ERROR_NUM = 0;

	private String _url;
	private Map<String, Map<String, String>> cookies;

	public Connection.Response getResponse(String url, Map<String, String> st_post,
			String ref,
			Map<String, Map<String, String>> store) {
		Connection.Response result = null;
		ERROR_NUM = 0;
		if (!url.equals("") && url.contains(".")
				&& !(url.indexOf("http") == 0)) {
			url = "http://" + url;
		}

		_url = url;
		cookies = store;
		Connection conn = Jsoup.connect(url).userAgent(DEFAULT_USER_AGENG)
				.timeout(30000).referrer(ref);

		// Sending uses the map held in the store, and readCookie creates an empty entry for a new
		// host as a side effect.
		for (Map.Entry<String, String> cookie : readCookie().entrySet()) {
			conn.cookie(cookie.getKey(), cookie.getValue());
		}

		if (st_post.size() > 0) {			
			conn.data(st_post);
			conn.method(Connection.Method.POST);
		}

		try {
			result = conn.execute();
			// Statuses above 200 other than 301 and 302 give a null result with ERROR_LOADING;
			// 200, 301 and 302 responses are returned.
			if (result.statusCode() > 200 && result.statusCode() != 302 && result.statusCode() != 301) {
				result = null;
				ERROR_NUM = App.ERROR_LOADING;
			}						
		} catch (IOException e) {
			e.printStackTrace();
			ERROR_NUM = App.ERROR_TIMEOUT;
		} catch (Exception e){
			e.printStackTrace();
			ERROR_NUM = App.ERROR_LOADING;
		}
		return result;
	}
	
	protected Map<String, String> readCookie() {
	   String domain = getDomainFromHost();
	   Map<String, String> domainStore;
	   if (domain == null) {
	      return new HashMap<String, String>();
	   } else if (cookies.containsKey(domain)) {
	      return cookies.get(domain);
	   } else {
	      domainStore = new HashMap<String, String>();
	      cookies.put(domain, domainStore);
	      return domainStore;
	   }
	}
	
	public Map<String, Map<String, String>> getCookie(Connection.Response res){
		String domain = getDomainFromHost();
		   // Without an http or https host there is no key, so the response cookies are not
		   // stored.
		   if (domain == null) {
		      return cookies;
		   } else {
		      Map<String, String> domainStore;
			if (cookies.containsKey(domain)) {
			      domainStore = cookies.get(domain);
			   } else {
			      domainStore = new HashMap<String, String>();
			      cookies.put(domain, domainStore);
			   }
			domainStore.putAll(res.cookies());
		   }
		return cookies;
	}
	
    private String getDomainFromHost() {
        Pattern p = Pattern.compile("^(http|https)://([^/]+)");
        Matcher m = p.matcher(_url);
		while (m.find()) {
			String s;
		    try {
		        s = m.group(2);
		    } catch (Exception e) {
		        e.printStackTrace();
		        continue;
		    }
		    return s;
		}
		return null;
    }	
	
	public Document getDocument(Connection.Response res){
		Document result = null;
		try {
			result = res.parse();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	public int getErrors(){
		return ERROR_NUM;
	}
}
