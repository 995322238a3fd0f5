/*
 * Sends a raw form POST or a GET through HttpURLConnection and returns the body of a 200 response
 * as a string, following redirects by hand. Cookies live in a caller-owned store keyed by host:
 * before each hop the current host's cookies are joined into a Cookie header, and after each
 * response its Set-Cookie headers are written back, so cookies set on a redirect reach the next
 * hop. getCookie returns that store afterwards, and getErrors returns the error code set by
 * failures.
 */
package ru.bratenex.ikaeasy.models;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Connection;
import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.App;

public class jsonConnection {
	private static final String SET_COOKIE = "Set-Cookie";
	private static final String COOKIE_VALUE_DELIMITER = ";";
	private static final String DEFAULT_USER_AGENG = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7";
	private int ERROR_NUM = 0;

	private String _url;
	private Map<String, Map<String, String>> cookies;

	private static HttpURLConnection newConnection(String request) throws IOException {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(request);

			connection = (HttpURLConnection) (url.openConnection());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return connection;
	}

	public String getResponse(String url, String st_post,
			String ref,
			Map<String, Map<String, String>> store) {
		String result = null;
		if (!url.equals("") && url.contains(".")
				&& !(url.indexOf("http") == 0)) {
			url = "http://" + url;
		}

		_url = url;
		cookies = store;
		HttpURLConnection connection = null;
		try {
			// Each pass is one hop. The loop runs again only for a redirect it can follow, and
			// _url then holds the new target, so the cookie domain moves with it.
			while (true) {
				connection = newConnection(_url);
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Accept", "text/html");
				connection.setRequestProperty("Accept-Language", "en-US");
				connection.setRequestProperty("User-Agent", DEFAULT_USER_AGENG);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=utf-8");
				connection.setRequestProperty("Pragma", "no-cache");
				// Redirects are handled in the loop below rather than by the connection, so
				// Set-Cookie headers on 301 and 302 responses are seen and stored.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);

				if (!ref.equals("")) {
					connection.setRequestProperty("Referer", ref);
				}

				String cookieHeader = "";
				for (Map.Entry<String, String> cookie : readCookie()
						.entrySet()) {
					if (cookieHeader.length() > 0) {
						cookieHeader += "; ";
					}
					cookieHeader += cookie.getKey() + "=" + cookie.getValue();
				}

				if (cookieHeader.length() > 0) {
					connection.setRequestProperty("Cookie", cookieHeader);
				}

				// A non-empty body switches the hop to POST and is written out before the response
				// code is read; redirected hops clear the body, so they go out as GET.
				if (!st_post.equals("")) {
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Length",
							Integer.toString(st_post.length()));
					PrintWriter out = new PrintWriter(
							connection.getOutputStream());
					out.write(st_post);
					out.flush();
					out.close();
				} else {
					connection.setRequestMethod("GET");
				}

				int code = connection.getResponseCode();
				// Cookies are stored before the status is checked, so every hop's cookies are
				// kept, whether it redirects or not.
				storeCookies(connection);

				if (code == 200) {
					result = readResponse(connection);
					connection.disconnect();
					break;
				} else if (code == 302 || code == 301) {
					String location = connection.getHeaderField("Location");
					// A "./" path is resolved against the current URL.
					if (location.startsWith("./")) {
						_url = new URL(new URL(_url), location).toString();
						st_post = "";
						connection.disconnect();
						continue;
					}

					if (location.startsWith("http")) {
						_url = location;
						st_post = "";
						connection.disconnect();
						continue;
					}

					// Other Location forms, such as "/path", end the loop with a null result and
					// without setting an error code.
					connection.disconnect();
					break;

				} else {
					// Codes above 302 set ERROR_LOADING; other non-200 codes, such as 204, end
					// with a null result and no error set.
					if (code > 302) {
						result = null;
						ERROR_NUM = App.ERROR_LOADING;
					}
				}
				connection.disconnect();
				break;
			}
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			ERROR_NUM = App.ERROR_TIMEOUT;
		} catch (IOException ex) {
			ex.printStackTrace();
			ERROR_NUM = App.ERROR_LOADING;
		} finally {
			if (connection != null) connection.disconnect();
		}
		return result;
	}

	/**
	 * Reads the stream one byte at a time into a growing buffer and decodes it with the platform
	 * default charset; returns null if reading fails.
	 */
	protected String readResponse(HttpURLConnection connection) {
		String s = null;
		try {
			InputStream iStream = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(iStream);
			ByteArrayBuffer baf = new ByteArrayBuffer(1024);
			int current = 0;

			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			s = new String(baf.toByteArray());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return s;
	}

	/**
	 * Returns the live map for the current host, so later storeCookies calls change what it holds;
	 * a new host gets an empty map inserted into the store.
	 */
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

	public Map<String, Map<String, String>> getCookie() {
		return cookies;
	}

	public void storeCookies(HttpURLConnection conn) {

		String domain = getDomainFromHost();
		if (domain != null) {
			Map<String, String> domainStore;
			if (cookies.containsKey(domain)) {
				domainStore = cookies.get(domain);
			} else {
				domainStore = new HashMap<String, String>();
				cookies.put(domain, domainStore);
			}
			// Header keys start at index 1 because HttpURLConnection gives the status line at
			// index 0 with a null key; the loop ends at the first null key.
			for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {

	            if (conn.getHeaderFieldKey(i).equalsIgnoreCase(SET_COOKIE)) {

	                StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), COOKIE_VALUE_DELIMITER);

	              //first token is the cookie's name and value
	                if (st.hasMoreTokens())
	                {
	                    String token = st.nextToken();
	                    // Only the first "=" splits, so "sid=a=b" stores the name "sid" with the
	                    // value "a=b".
	                    String name = token.substring(0, token.indexOf("="));
	                    String value = token.substring(token.indexOf("=") + 1, token.length());

	                    domainStore.put(name, value);
	                }

	                //remaining name=value attributes are stored too, names lowercased
	                while (st.hasMoreTokens())
	                {
	                    final String token = st.nextToken();
	                    if(token.contains("=")){
	                    // Attribute tokens without "=", such as Secure or HttpOnly, are skipped.
	                    final String name = token.substring(0, token.indexOf("=")).toLowerCase();
	                    final String value = token.substring(token.indexOf("=") + 1);
	                    domainStore.put(name, value);
	                    }
	                }
	            }
	        }
		}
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

	public Document getDocument(Connection.Response res) {
		Document result = null;
		try {
			result = res.parse();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getErrors() {
		return ERROR_NUM;
	}
}
