/*
 * Stand-in game server (see GameServer): one world in memory, its accounts and sessions, and the
 * routing of /index.php by its "action" (and "function") or "view" parameter to the parts' routes.
 * Every page carries the header the app's Handler reads (city list, goods, gold, ships, advisors).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one world's players, cities, islands, movements and stationed troops in memory, seeded by
 * the constructor, and answers each request through handle, which finds a route by the most
 * specific key among action/function/view, action/function and action, or by view with city as the
 * default, and gives every caller without a session the logged-out page unless the action is
 * loginAvatar.
 */
public class World {
	static final String SESSION = "sid";
	/** Views of one building of a city, or of its research. */
	static final java.util.Set<String> BUILDINGS = java.util.Set.of("buildingGround", "tavern", "academy", "port",
			"warehouse", "townHall", "museum", "barracks", "shipyard", "researchOverview");
	public final String host;
	public final List<Player> players = new ArrayList<Player>();
	public final List<City> cities = new ArrayList<City>();
	public final Map<Integer, Island> islands = new LinkedHashMap<Integer, Island>();
	public final List<Alliance> alliances = new ArrayList<Alliance>();
	public final List<Movement> movements = new ArrayList<Movement>();
	public final List<Stationed> stationed = new ArrayList<Stationed>();
	public final List<Part> parts = new ArrayList<Part>();
	/** The decimal point every page declares to the client's scripts. */
	public String decimalPoint = ".";
	private final Map<String, Route> views = new HashMap<String, Route>();
	private final Map<String, Route> actions = new HashMap<String, Route>();
	private final Map<String, Player> sessions = new HashMap<String, Player>();
	private int nextId = 100;

	World(String host) {
		this.host = host;
		String[] names = {"Kythira", "Naxos", "Paros", "Milos", "Ios", "Syros", "Tinos", "Andros"};
		int[][] seed = {{50, 50, 1, 1}, {51, 50, 2, 2}, {49, 51, 3, 3}, {52, 49, 4, 4},
				{50, 52, 1, 5}, {47, 48, 2, 6}, {53, 53, 3, 7}, {46, 52, 4, 8}};
		for (int i = 0; i < seed.length; i++)
			islands.put(i + 1, new Island(i + 1, names[i], seed[i][0], seed[i][1], seed[i][2], seed[i][3]));
		islands.get(1).barbarians = true;
		islands.get(1).premium[16] = true;

		Alliance sea = new Alliance(1, "Sea League", "SEA");
		sea.description = "Traders and sailors of the eastern isles.";
		sea.circular = "Meet at the harbour of Agora.";
		alliances.add(sea);
		Player helena = player("Helena", "password1", sea);
		helena.status = "online";
		Player ariadne = player("Ariadne", "password1", sea);
		ariadne.status = "inactive";
		Player darius = player("Darius", "password1", null);
		Player boris = player("Boris", "password1", null);
		boris.vacation = true;
		city("Agora", helena, 1);
		city("Lindos", helena, 2);
		city("Knossos", ariadne, 3);
		city("Persepolis", darius, 1);
		city("Vostok", boris, 2);

		action("loginAvatar/login", World::login);
		action("header/changeCurrentCity", World::changeCurrentCity);
		parts.add(new CityPart());
		parts.add(new IslandPart());
		parts.add(new AdvisorPart());
		parts.add(new MilitaryPart());
		for (Part p : parts)
			p.register(this);
		for (Part p : parts)
			p.seed(this);
	}

	public static long now() { return System.currentTimeMillis() / 1000; }

	public int nextId() { return nextId++; }

	public void view(String name, Route r) { views.put(name, r); }

	/**
	 * An action by its "action" parameter, or "action/function" where it has a function, or
	 * "action/function/view" where one function serves several views (IslandScreen/workerPlan).
	 */
	public void action(String name, Route r) { actions.put(name, r); }

	@SuppressWarnings("unchecked")
	public <T extends Part> T part(Class<T> type) {
		for (Part p : parts)
			if (type.isInstance(p))
				return (T) p;
		return null;
	}

	public Player player(String name) {
		for (Player p : players)
			if (p.name.equalsIgnoreCase(name))
				return p;
		return null;
	}

	public City city(int id) {
		for (City c : cities)
			if (c.id == id)
				return c;
		return null;
	}

	private Player player(String name, String password, Alliance ally) {
		Player p = new Player(nextId(), name, password);
		p.ally = ally;
		if (ally != null)
			ally.members.add(p);
		players.add(p);
		return p;
	}

	/** A new city of the player on the island's first free place that is not premium. */
	public City city(String name, Player owner, int island) {
		Island isl = islands.get(island);
		int place = 0;
		while (isl.places[place] != null || isl.premium[place])
			place++;
		City c = new City(nextId(), name, owner, isl, place);
		c.buildings[0] = new Building("townHall", 1);
		cities.add(c);
		owner.cities.add(c);
		if (owner.current == null)
			owner.current = c;
		return c;
	}

	String handle(Request r) {
		r.player = r.session == null ? null : sessions.get(r.session);
		String action = r.get("action");
		Route route;
		if (!action.isEmpty()) {
			route = actions.get(action + "/" + r.get("function") + "/" + r.get("view"));
			if (route == null)
				route = actions.get(action + "/" + r.get("function"));
			if (route == null)
				route = actions.get(action);
		} else {
			route = views.get(r.get("view").isEmpty() ? "city" : r.get("view"));
		}
		if (r.player == null && !action.equals("loginAvatar"))
			return loggedOut();
		if (route == null)
			return error(r, "This page does not exist.");
		return route.handle(this, r);
	}

	/** The page of another view after an action, with the request's other parameters. */
	public String show(Request r, String view) {
		r.params.put("view", view);
		Route route = views.get(view);
		return route == null ? error(r, "This page does not exist.") : route.handle(this, r);
	}

	private static String login(World w, Request r) {
		String name = r.get("name").trim();
		Player p = w.player(name);
		// Unlike the login of a real game server, a name that matches no player never fails here:
		// it creates an account in the first alliance, with two cities and troops stationed in two
		// seeded cities, and then logs it in.
		if (p == null) {
			p = w.player(name, r.get("password"), w.alliances.get(0));
			w.city("Polis", p, 1);
			w.city("Colonia", p, 2);
			Stationed deployed = new Stationed(p, p.cities.get(0), w.cities.get(0), false);
			Stationed occupying = new Stationed(p, p.cities.get(0), w.cities.get(3), true);
			w.stationed.add(deployed);
			w.stationed.add(occupying);
			for (Part part : w.parts)
				part.newAccount(w, p);
		} else if (!p.password.equals(r.get("password"))) {
			return w.loggedOut();
		} else if (p.vacation) {
			return "<html><head><title>Vacation</title></head><body id=\"no-login-umod\"><div id=\"text\">"
					+ "<p>" + esc(p.name) + " is on vacation.</p><p>The vacation mode lasts at least 48 hours.</p>"
					+ "</div></body></html>";
		}
		p.current = p.cities.get(0);
		r.player = p;
		r.newSession = Long.toHexString(Double.doubleToLongBits(Math.random())) + p.id;
		w.sessions.put(r.newSession, p);
		return w.show(r, "city");
	}

	/** Cities the header lists: the player's own, then those where the player's troops stand. */
	public List<City> headerCities(Player p) {
		List<City> list = new ArrayList<City>(p.cities);
		for (Stationed s : stationed)
			if (s.owner == p && !list.contains(s.at))
				list.add(s.at);
		return list;
	}

	private static String changeCurrentCity(World w, Request r) {
		City c = w.city(r.getInt("cityId", -1));
		if (c == null || !w.headerCities(r.player).contains(c))
			return w.error(r, "You cannot select this city.");
		r.player.current = c;
		String view = r.get("oldView");
		r.params.put("id", "" + (view.equals("island") ? c.island.id : c.id));
		// A building's page belongs to one city: the new city shows its city page instead.
		return w.show(r, !w.views.containsKey(view) || BUILDINGS.contains(view) ? "city" : view);
	}

	String loggedOut() {
		return "<html><head><title>Logged out</title></head><body id=\"logout\"><div id=\"errorLoggedOut\">"
				+ "Your session has ended, or the name or password was wrong.</div></body></html>";
	}

	/** The game's error page: body id "error" with the message in ul.error. */
	public String error(Request r, String message) {
		return page(r, "error", "<div id=\"mainview\"><h1>Error</h1><ul class=\"error\"><li>" + esc(message) + "</li></ul></div>");
	}

	/** A whole game page: the header of the player's current city, then the content. */
	public String page(Request r, String bodyId, String content) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head><title>").append(bodyId).append("</title><script type=\"text/javascript\">")
				.append("LocalizationStrings['decimalPoint'] = '").append(decimalPoint).append("';</script></head><body id=\"").append(bodyId).append("\">");
		if (r.player != null)
			header(sb, r.player);
		return sb.append(content).append("</body></html>").toString();
	}

	private void header(StringBuilder sb, Player p) {
		City c = p.current;
		boolean own = c.owner == p;
		sb.append("<div id=\"cityNav\"><form action=\"index.php\" method=\"post\">")
				.append("<input type=\"hidden\" name=\"action\" value=\"header\"/>")
				.append("<input type=\"hidden\" name=\"function\" value=\"changeCurrentCity\"/>")
				.append("<input type=\"hidden\" name=\"actionRequest\" value=\"").append(actionRequest(p)).append("\"/>")
				.append("<select id=\"citySelect\" name=\"cityId\">");
		for (City h : headerCities(p)) {
			String cls = "";
			for (Stationed s : stationed)
				if (s.owner == p && s.at == h && h.owner != p)
					cls = s.occupying ? " class=\"occupiedCities\"" : " class=\"deployedCities\"";
			sb.append("<option value=\"").append(h.id).append("\"").append(cls).append(h == c ? " selected=\"selected\"" : "")
					.append(">").append(esc(h.name)).append("</option>");
		}
		sb.append("</select><ul><li class=\"viewWorldmap\"><a href=\"?view=worldmap_iso&amp;islandX=").append(c.island.x)
				.append("&amp;islandY=").append(c.island.y).append("\">World</a></li><li class=\"viewIsland\"><a href=\"?view=island&amp;id=")
				.append(c.island.id).append("\">Island</a></li><li class=\"viewCity\"><a href=\"?view=city&amp;id=").append(c.id)
				.append("\">City</a></li></ul></form></div>");
		sb.append("<div id=\"breadcrumbs\"><a href=\"?view=island&amp;islandX=").append(c.island.x).append("&amp;islandY=")
				.append(c.island.y).append("\">").append(esc(c.island.name)).append("</a> &gt; <span>").append(esc(c.name)).append("</span></div>");
		sb.append("<ul id=\"cityResources\">");
		if (own) {
			for (int i = 0; i < 5; i++)
				sb.append("<li class=\"").append(Island.TRADEGOODS[i]).append("\"><span id=\"value_").append(Island.TRADEGOODS[i])
						.append("\">").append(c.goods[i]).append("</span></li>");
			sb.append("</ul><script type=\"text/javascript\">var dataSetForView = { resources : { ");
			for (int i = 0; i < 5; i++)
				sb.append(i > 0 ? ", " : "").append(Island.TRADEGOODS[i]).append(": ").append(c.goods[i]);
			sb.append(" }, maxCapacity : { ");
			for (int i = 0; i < 5; i++)
				sb.append(i > 0 ? ", " : "").append(Island.TRADEGOODS[i]).append(": ").append(c.capacity);
			sb.append(" } };</script>");
		} else {
			sb.append("</ul>");
		}
		sb.append("<ul id=\"globalResources\"><li class=\"transporters\"><span id=\"accountTransporter\">").append(p.freeTransporters)
				.append(" (").append(p.transporters).append(")</span></li><li class=\"gold\" title=\"").append(String.format("%,d", p.gold))
				.append(" Gold\"><span id=\"value_gold\">").append(String.format("%,d", p.gold)).append("</span></li></ul>");
		String[] ids = {"advCities", "advMilitary", "advResearch", "advDiplomacy"};
		String[] views = {"tradeAdvisor", "militaryAdvisorMilitaryMovements", "researchAdvisor", "diplomacyAdvisor"};
		int[] state = advisors(p);
		sb.append("<div id=\"advisors\"><ul>");
		for (int i = 0; i < 4; i++)
			sb.append("<li id=\"").append(ids[i]).append("\"><a class=\"").append(state[i] == 2 ? "normalalert" : state[i] == 1 ? "normalactive" : "normal")
					.append("\" href=\"?view=").append(views[i]).append("\">").append(views[i]).append("</a></li>");
		sb.append("</ul></div>");
	}

	/** The token each of the player's forms carries; the stand-in does not check it. */
	public String actionRequest(Player p) {
		return "ar" + p.id;
	}

	/**
	 * The advisors' states (0 nothing new, 1 active, 2 alert) for trade, military, research and
	 * diplomacy: military is active while the player's troops or goods move and alert while
	 * someone else's troops head for one of the player's cities.
	 */
	int[] advisors(Player p) {
		int[] state = new int[4];
		for (Movement m : movements) {
			if (m.arrival <= now())
				continue;
			if (m.owner == p && state[1] == 0)
				state[1] = 1;
			if (m.owner != p && m.to.owner == p && !m.mission.equals("transport"))
				state[1] = 2;
		}
		AdvisorPart advisor = part(AdvisorPart.class);
		if (advisor != null)
			advisor.advisors(p, state);
		return state;
	}

	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
