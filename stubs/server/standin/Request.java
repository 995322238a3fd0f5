/*
 * Stand-in game server (see GameServer): one request to a world host, with its query and form
 * parameters merged, and the player of its session cookie.
 */
package standin;

import java.util.Map;

public class Request {
	public final String method, host, path;
	public final Map<String, String> params;
	final String session;
	/** The player of the session, or null before login. */
	public Player player;
	/** Set by login: the session cookie to send back. */
	String newSession;
	/** "text/html" unless a route answers something else (the map's JSON). */
	public String contentType = "text/html";

	Request(String method, String host, String path, Map<String, String> params, String session) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.params = params;
		this.session = session;
	}

	public String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	public int getInt(String name, int def) {
		try {
			return Integer.parseInt(get(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
