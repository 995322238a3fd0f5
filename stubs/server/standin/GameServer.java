/*
 * Stand-in for the game's servers, which are not rebuilt and cannot be reached here. One plain HTTP
 * server answers, by the request's host, for everything the app calls:
 *   - the lobby hosts of R.array.hosts_list (en.game.example, de.game.example): the world list;
 *   - each world host the lobby lists: the game pages and actions (World);
 *   - reports.example/savereport.php: the crash reports, kept and logged;
 *   - ads.example: the ad server that the ad SDK replacement (stubs/soma) asks (AdServer).
 * The app reaches it through the JVM's proxy setting (http.proxyHost / http.proxyPort), so every
 * request arrives with its full URL and Host header. Start it in-process with start(0) or on its own
 * with main([port]).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
	/** Lobby host -> its worlds, each {name, world host}. */
	static final Map<String, String[][]> LOBBIES = new LinkedHashMap<String, String[][]>();
	static {
		LOBBIES.put("en.game.example", new String[][] {{"Alpha", "s1.en.game.example"}, {"Beta", "s2.en.game.example"}});
		LOBBIES.put("de.game.example", new String[][] {{"Welt 1", "s1.de.game.example"}});
	}

	/** This server's lobbies, LOBBIES unless changed. */
	public final Map<String, String[][]> lobbies = new LinkedHashMap<String, String[][]>(LOBBIES);
	private final ServerSocket socket;
	private final Map<String, World> worlds = new LinkedHashMap<String, World>();
	/** Every request as "METHOD http://host/path?query" followed by its form body, if any. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The bodies of the crash reports received. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	public final AdServer ads = new AdServer();

	private GameServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		for (String[][] list : LOBBIES.values())
			for (String[] w : list)
				worlds.put(w[1], new World(w[1]));
	}

	public static GameServer start(int port) throws IOException {
		GameServer s = new GameServer(port);
		Thread accept = new Thread(() -> {
			while (!s.socket.isClosed()) {
				try {
					Socket c = s.socket.accept();
					new Thread(() -> s.connection(c)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stand-in game server");
		accept.setDaemon(true);
		accept.start();
		return s;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in game server on 127.0.0.1:" + s.port() + " (use it as the HTTP proxy)");
		Thread.currentThread().join();
	}

	public int port() { return socket.getLocalPort(); }

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public World world(String host) { return worlds.get(host); }

	/** Points this JVM's HTTP clients at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port());
	}

	/** One request per connection: HTTP/1.1 with a Content-Length body, answered with Connection: close. */
	private void connection(Socket c) {
		try (Socket sock = c) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String h; !(h = readLine(in)).isEmpty(); )
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			serve(line[0], URI.create(line[1]), headers, new String(body, StandardCharsets.UTF_8), sock.getOutputStream());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private void serve(String method, URI uri, Map<String, String> headers, String body, OutputStream out) throws IOException {
		try {
			String host = uri.getHost() != null ? uri.getHost() : headers.get("host");
			if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
			requests.add(method + " http://" + host + uri.getRawPath()
					+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + (body.isEmpty() ? "" : " " + body));
			Map<String, String> params = parse(uri.getRawQuery());
			params.putAll(parse(body));

			if (lobbies.containsKey(host)) {
				send(out, 200, "text/html", lobby(host).getBytes(StandardCharsets.UTF_8), null);
			} else if (host.equals("reports.example") && uri.getPath().equals("/savereport.php")) {
				reports.add(body);
				System.out.println("stand-in: crash report received: " + body);
				send(out, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8), null);
			} else if (host.equals(AdServer.HOST)) {
				AdServer.Answer a = ads.answer(uri.getPath(), params);
				send(out, a.status, a.type, a.body, null);
			} else if (worlds.containsKey(host)) {
				Request r = new Request(method, host, uri.getPath(), params, cookie(headers.get("cookie"), World.SESSION));
				String page;
				synchronized (this) {
					page = worlds.get(host).handle(r);
				}
				send(out, 200, r.contentType, page.getBytes(StandardCharsets.UTF_8), r.newSession);
			} else {
				send(out, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8), null);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(out, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) != -1 && b != '\n'; )
			if (b != '\r')
				sb.append((char) b);
		return sb.toString();
	}

	private String lobby(String host) {
		StringBuilder sb = new StringBuilder("<html><head><title>Lobby</title></head><body id=\"index\">"
				+ "<form id=\"loginForm\" method=\"post\"><select id=\"logServer\" name=\"uni_url\">");
		for (String[] w : lobbies.get(host))
			sb.append("<option value=\"").append(w[1]).append("\">").append(w[0]).append("</option>");
		return sb.append("</select></form></body></html>").toString();
	}

	private static String cookie(String header, String name) {
		if (header != null)
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name))
					return kv[1];
			}
		return null;
	}

	static Map<String, String> parse(String query) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return m;
	}

	private static void send(OutputStream out, int status, String type, byte[] body, String session) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
		h.append("Content-Type: ").append(type).append(type.startsWith("text") || type.contains("json") ? "; charset=utf-8" : "").append("\r\n");
		if (session != null)
			h.append("Set-Cookie: ").append(World.SESSION).append("=").append(session).append("; Path=/\r\n");
		h.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
