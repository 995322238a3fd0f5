/*
 * Stand-in game server (see GameServer): the island (its two mines, the cities with their
 * marks and actions, the build places and the barbarian village), the mine pages with the workers
 * and the donations, and the world map with the JSON of its areas.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IslandPart implements Part {
	/** The mine pages by their view (and type): the island's wood mine and its tradegood mine. */
	static final String[] TYPES = {"resource", "tradegood"};
	/** The mine of each good, by Island.TRADEGOODS. */
	static final String[] MINE_NAMES = {"Saw mill", "Vineyard", "Quarry", "Crystal mine", "Sulfur pit"};

	/** One mine of an island. */
	static class Mine {
		/** Wood given towards the next level. */
		int donated;
		/** Each player's donations to the mine, all levels together. */
		final Map<Player, Integer> donors = new LinkedHashMap<Player, Integer>();
		/** While it is being upgraded: when it ends, in seconds; 0 otherwise. */
		long upgradeEnd;
	}

	/** Each island's mines, by TYPES. */
	private final Map<Island, Mine[]> mines = new HashMap<Island, Mine[]>();
	/** Each city's workers in its island's mines, by TYPES. */
	private final Map<City, int[]> workers = new HashMap<City, int[]>();
	/** The level of the barbarian village of each island that has one. */
	private final Map<Island, Integer> barbarians = new HashMap<Island, Integer>();
	/** Cities with a battle on land, and cities with a battle at sea. */
	public final Set<City> fights = new HashSet<City>(), seaFights = new HashSet<City>();
	/** Cities whose port is blockaded, with the players whose ships blockade it. */
	public final Map<City, List<Player>> blockades = new HashMap<City, List<Player>>();
	/** Each player's treaty partners (a treaty holds both ways). */
	private final Map<Player, Set<Player>> treaties = new HashMap<Player, Set<Player>>();
	/** New accounts, under the newcomers' protection, and banned players. */
	private final Set<Player> newcomers = new HashSet<Player>(), banned = new HashSet<Player>();

	public void register(World w) {
		w.view("island", this::island);
		w.view("resource", this::mine);
		w.view("tradegood", this::mine);
		w.view("worldmap_iso", this::worldMap);
		w.action("IslandScreen/workerPlan/resource", this::workerPlan);
		w.action("IslandScreen/workerPlan/tradegood", this::workerPlan);
		w.action("IslandScreen/donate", this::donate);
		w.action("WorldMap/getJSONArea", this::jsonArea);
	}

	/**
	 * Darius gets a second town on Kythira; the mines have donors and Naxos's tradegood mine is
	 * being upgraded; Kythira has its barbarians; a battle on land at Vostok and at sea at Knossos;
	 * Helena occupies and blockades Susa, Boris Lindos, and Darius occupies Knossos and blockades
	 * Vostok; Darius is banned.
	 */
	public void seed(World w) {
		Player helena = w.player("Helena"), boris = w.player("Boris"), darius = w.player("Darius");
		City susa = w.city("Susa", darius, 1);
		Island kythira = w.islands.get(1), naxos = w.islands.get(2);
		donate(mine(kythira, 0), helena, 40000);
		donate(mine(kythira, 0), darius, 23000);
		donate(mine(kythira, 1), helena, 3000);
		donate(mine(naxos, 0), boris, 2500);
		donate(mine(naxos, 0), helena, 4000);
		mine(naxos, 1).upgradeEnd = World.now() + 3600;
		for (Island isl : w.islands.values())
			if (isl.barbarians)
				barbarians.put(isl, 5);
		fights.add(named(w, "Vostok"));
		seaFights.add(named(w, "Knossos"));
		occupy(w, helena, named(w, "Agora"), susa);
		occupy(w, boris, named(w, "Vostok"), named(w, "Lindos"));
		occupy(w, darius, named(w, "Persepolis"), named(w, "Knossos"));
		blockade(helena, susa);
		blockade(boris, named(w, "Lindos"));
		blockade(darius, named(w, "Vostok"));
		banned.add(darius);
	}

	/** A new account is a newcomer, has a treaty with Boris and blockades the town it occupies. */
	public void newAccount(World w, Player p) {
		newcomers.add(p);
		Player boris = w.player("Boris");
		partners(p).add(boris);
		partners(boris).add(p);
		for (Stationed s : w.stationed)
			if (s.owner == p && s.occupying)
				blockade(p, s.at);
	}

	private static City named(World w, String name) {
		for (City c : w.cities)
			if (c.name.equals(name))
				return c;
		return null;
	}

	private static void occupy(World w, Player p, City home, City at) {
		w.stationed.add(new Stationed(p, home, at, true));
	}

	private void blockade(Player p, City c) {
		blockades.computeIfAbsent(c, k -> new ArrayList<Player>()).add(p);
	}

	private Set<Player> partners(Player p) {
		return treaties.computeIfAbsent(p, k -> new HashSet<Player>());
	}

	private static void donate(Mine m, Player p, int wood) {
		m.donated += wood;
		m.donors.merge(p, wood, Integer::sum);
	}

	private static int level(Island isl, int type) {
		return type == 0 ? isl.woodLevel : isl.tradegoodLevel;
	}

	/** Wood a mine needs for its next level. */
	private static int required(int level) {
		return 1000 * level * level;
	}

	/** Workers a town may put in a mine of the level, and the extra ones it may add (overcharge). */
	private static int workplaces(int level) {
		return 20 * level;
	}

	private static int overcharge(int level) {
		return 10 * level;
	}

	/**
	 * The island's mine of the type: an upgrade that has ended raises its level, and enough wood
	 * starts the next one (the wood is used up, the upgrade takes half an hour per level).
	 */
	private Mine mine(Island isl, int type) {
		Mine m = mines.computeIfAbsent(isl, k -> new Mine[] {new Mine(), new Mine()})[type];
		if (m.upgradeEnd > 0 && m.upgradeEnd <= World.now()) {
			m.upgradeEnd = 0;
			if (type == 0)
				isl.woodLevel++;
			else
				isl.tradegoodLevel++;
		}
		int level = level(isl, type);
		if (m.upgradeEnd == 0 && m.donated >= required(level)) {
			m.donated -= required(level);
			m.upgradeEnd = World.now() + 1800L * level;
		}
		return m;
	}

	private int[] workers(City c) {
		return workers.computeIfAbsent(c, k -> new int[] {20, 10});
	}

	private static boolean hasTown(Player p, Island isl) {
		for (City c : p.cities)
			if (c.island == isl)
				return true;
		return false;
	}

	/** 2 the player, 3 an ally, 4 a treaty partner, 5 anyone else (the island marks' order). */
	private int relation(Player v, Player p) {
		if (p == v)
			return 2;
		if (v.ally != null && p.ally == v.ally)
			return 3;
		return treaties.getOrDefault(v, new HashSet<Player>()).contains(p) ? 4 : 5;
	}

	private static String num(int n) {
		return String.format(Locale.ENGLISH, "%,d", n);
	}

	private static String esc(String s) {
		return World.esc(s);
	}

	/** The island by id, or by islandX and islandY, else the current town's island. */
	private static Island findIsland(World w, Request r) {
		if (!r.get("id").isEmpty())
			return w.islands.get(r.getInt("id", -1));
		if (!r.get("islandX").isEmpty()) {
			for (Island isl : w.islands.values())
				if (isl.x == r.getInt("islandX", -1) && isl.y == r.getInt("islandY", -1))
					return isl;
			return null;
		}
		return r.player.current.island;
	}

	/** The island: its mines, then each place (a town or a build place), then the barbarians. */
	private String island(World w, Request r) {
		Island isl = findIsland(w, r);
		if (isl == null)
			return w.error(r, "This island does not exist.");
		Player v = r.player;
		boolean here = hasTown(v, isl);
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><ul id=\"islandfeatures\">");
		for (int t = 0; t < 2; t++) {
			mine(isl, t);
			String name = MINE_NAMES[t == 0 ? 0 : isl.tradegood];
			sb.append("<li class=\"").append(Island.TRADEGOODS[t == 0 ? 0 : isl.tradegood]).append(" level").append(level(isl, t))
					.append("\"><a href=\"").append(here ? "?view=" + TYPES[t] + "&amp;type=" + TYPES[t] + "&amp;id=" + isl.id : "#")
					.append("\" title=\"").append(name).append(" ").append(level(isl, t)).append("\">").append(name).append("</a></li>");
		}
		sb.append("</ul><ul id=\"cities\">");
		for (int i = 0; i < Island.PLACES; i++) {
			City c = isl.places[i];
			if (c != null) {
				city(sb, w, v, c);
			} else {
				String cls = isl.premium[i] ? "premiumBuildPlace" : "buildplace";
				String text = isl.premium[i] ? "Premium building ground" : "Free building ground";
				sb.append("<li id=\"cityLocation").append(i).append("\" class=\"cityLocation ").append(cls).append("\"><a href=\"?view=colonize&amp;id=")
						.append(isl.id).append("&amp;position=").append(i).append("\" title=\"").append(isl.premium[i] ? "Only for premium accounts" : "Found a colony here")
						.append("\">").append(text).append("</a></li>");
			}
		}
		if (barbarians.containsKey(isl))
			sb.append("<li id=\"barbarianVilliage\" class=\"barbarians\"><ul class=\"barbarianInfo\">")
					.append("<li class=\"name\"><span class=\"textLabel\">Name: </span>Barbarian village</li>")
					.append("<li class=\"citylevel\"><span class=\"textLabel\">Level: </span>").append(barbarians.get(isl)).append("</li>")
					.append("<li class=\"name\"><span class=\"textLabel\">Island: </span>").append(esc(isl.name)).append(" [").append(isl.x)
					.append(":").append(isl.y).append("]</li></ul><ul class=\"cityactions\"><li class=\"plundering\"><a href=\"?view=plunder&amp;barbarianVillage=1&amp;islandId=")
					.append(isl.id).append("\">Pillage</a></li></ul></li>");
		sb.append("</ul></div>");
		return w.page(r, "island", sb.toString());
	}

	/** One town of the island as the viewer v sees it. */
	private void city(StringBuilder sb, World w, Player v, City c) {
		Player p = c.owner;
		int rel = relation(v, p);
		String[] img = {"ownCityImg", "allyCityImg", "treatyCityImg", "cityimg"};
		String[] who = {"own", "ally", "treaty", ""};
		sb.append("<li id=\"cityLocation").append(c.place).append("\" class=\"cityLocation city level").append(c.level()).append("\"><div class=\"")
				.append(img[rel - 2]).append("\"></div><a id=\"city_").append(c.id).append("\">").append(esc(c.name)).append("</a>");
		int occupier = 6, blocker = 6;
		for (Stationed s : w.stationed)
			if (s.at == c && s.occupying)
				occupier = Math.min(occupier, relation(v, s.owner));
		for (Player b : blockades.getOrDefault(c, new ArrayList<Player>()))
			blocker = Math.min(blocker, relation(v, b));
		if (fights.contains(c))
			sb.append("<div class=\"fight\"></div>");
		if (occupier < 6)
			sb.append("<div class=\"occupied").append(occupier < 5 ? " " + who[occupier - 2] + "Occupier" : "").append("\"></div>");
		if (seaFights.contains(c))
			sb.append("<div class=\"seafight\"></div>");
		if (blocker < 6)
			sb.append("<div class=\"fleetAction").append(blocker < 5 ? " " + who[blocker - 2] + "Blocker" : "").append("\"></div>");

		String status = p.vacation ? "vacation" : p.status.equals("inactive") ? "inactivity" : newcomers.contains(p) ? "noob" : "";
		sb.append("<table class=\"cityinfo\"><tr class=\"name\"><td>Name:</td><td>").append(esc(c.name)).append(" (").append(c.level())
				.append(")</td></tr><tr class=\"owner\"><td>Player:</td><td").append(status.isEmpty() ? "" : " class=\"" + status + "\"").append(">")
				.append(esc(p.name)).append("</td>");
		if (p != v || banned.contains(p)) {
			sb.append("<td class=\"icons\">");
			if (banned.contains(p))
				sb.append("<span class=\"player_banned_14x14\" title=\"Banned\"></span>");
			if (p != v)
				sb.append("<a href=\"?view=sendIKMessage&amp;receiverId=").append(p.id).append("\" title=\"Send message\">Message</a>");
			sb.append("</td>");
		}
		sb.append("</tr><tr class=\"score\"><td>Score:</td><td>").append(num(p.score)).append("</td></tr><tr class=\"ally\"><td>Alliance:</td><td>");
		if (p.ally != null)
			sb.append("<a href=\"?view=sendIKMessage&amp;allyId=").append(p.ally.id).append("&amp;oldView=island\">").append(esc(p.ally.tag)).append("</a>");
		else
			sb.append("-");
		sb.append("</td></tr></table>");

		// Own towns: moves from the current town (none in the current town itself); allies' and
		// treaty partners' towns: help; anyone else's: attacks; a player on vacation only gets messages.
		if (c != v.current || p != v) {
			String to = "destinationCityId=" + c.id;
			sb.append("<ul class=\"cityactions\">");
			if (rel == 2) {
				action(sb, "transport", "?view=transport&" + to, "Transport goods", true);
				action(sb, "move_army", "?view=deployment&deploymentType=army&" + to, "Move troops", true);
				action(sb, "move_fleet", "?view=deployment&deploymentType=fleet&" + to, "Move fleets", true);
			} else {
				boolean on = !p.vacation, friend = rel < 5;
				action(sb, "diplomacy", "?view=sendIKMessage&receiverId=" + p.id, "Send message", true);
				action(sb, "transport", "?view=transport&" + to, "Transport goods", on);
				action(sb, "deploy_army", "?view=deployment&deploymentType=army&" + to, "Deploy troops", on && friend);
				action(sb, "deploy_fleet", "?view=deployment&deploymentType=fleet&" + to, "Station fleets", on && friend);
				if (friend) {
					action(sb, "defend_city", "?view=defendCity&" + to, "Defend town", on);
					action(sb, "defend_port", "?view=defendPort&" + to, "Defend port", on);
				}
				action(sb, "plundering", "?view=plunder&" + to, "Pillage", on && !friend);
				action(sb, "occupy_city", "?view=occupy&" + to, "Occupy town", on && !friend);
				if (!friend) {
					action(sb, "blockade", "?view=blockade&" + to, "Blockade port", on);
					action(sb, "espionage", "", "Send spy", false);
				}
			}
			sb.append("</ul>");
		}
		sb.append("</li>");
	}

	/** An action of a town: its link, or, when disabled, its name alone. */
	private static void action(StringBuilder sb, String cls, String href, String text, boolean enabled) {
		if (enabled)
			sb.append("<li class=\"").append(cls).append("\"><a href=\"").append(href.replace("&", "&amp;")).append("\">").append(text).append("</a></li>");
		else
			sb.append("<li class=\"").append(cls).append(" disabled\"><span>").append(text).append("</span></li>");
	}

	/**
	 * A mine: its level, then the upgrade countdown or the wood it needs and has, the workers box
	 * and the donation form when the current town is an own town of the island, and the towns of
	 * the island with their owners' donations (an owner's name and donation on the first of its
	 * towns only). The slider script comes last on the page.
	 */
	private String mine(World w, Request r) {
		int t = r.get("view").equals(TYPES[0]) ? 0 : 1;
		// After changeCurrentCity (oldView=resource) the id is the town's: show its island's mine.
		Island isl = r.get("action").equals("header") ? r.player.current.island : w.islands.get(r.getInt("id", -1));
		if (isl == null)
			return w.error(r, "This island does not exist.");
		Mine m = mine(isl, t);
		int level = level(isl, t);
		City c = r.player.current;
		boolean works = c.owner == r.player && c.island == isl;
		String name = MINE_NAMES[t == 0 ? 0 : isl.tradegood];
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div id=\"resUpgrade\"><h3>").append(name).append(" <span>(").append(esc(isl.name))
				.append(")</span></h3><div class=\"buildingLevel\"><span class=\"textLabel\">Level </span>").append(level).append("</div>");
		if (m.upgradeEnd > 0) {
			sb.append("<div class=\"progressBar\"><div class=\"bar\" id=\"upgradeProgress\"></div><script type=\"text/javascript\">getCountdown({enddate: ")
					.append(m.upgradeEnd).append(", currentdate: ").append(World.now()).append(", el: \"upgradeCountdown\"});</script></div>");
		} else {
			sb.append("<h4>Required for level ").append(level + 1).append(":</h4><ul class=\"resources\"><li class=\"wood\"><span class=\"textLabel\">Wood: </span>")
					.append(num(required(level))).append("</li></ul><h4>Donated so far:</h4><ul class=\"resources\"><li class=\"wood\"><span class=\"textLabel\">Wood: </span>")
					.append(num(m.donated)).append("</li></ul>");
			if (works)
				sb.append("<div id=\"setWorkersBox\"></div>")
						.append("<form id=\"donateForm\" action=\"index.php\" method=\"post\"><input type=\"hidden\" name=\"action\" value=\"IslandScreen\"/>")
						.append("<input type=\"hidden\" name=\"function\" value=\"donate\"/><input type=\"hidden\" name=\"id\" value=\"").append(isl.id)
						.append("\"/><input type=\"hidden\" name=\"type\" value=\"").append(TYPES[t]).append("\"/><input type=\"text\" name=\"donation\"/>")
						.append("<input type=\"submit\" value=\"Donate\"/></form>");
		}
		sb.append("</div><div id=\"resourceUsers\"><table>");
		List<Player> owners = new ArrayList<Player>();
		for (City o : isl.places)
			if (o != null && !owners.contains(o.owner))
				owners.add(o.owner);
		for (Player p : owners) {
			boolean first = true;
			for (City o : isl.places)
				if (o != null && o.owner == p) {
					sb.append("<tr><td class=\"ownerName\">").append(first ? esc(p.name) : "&nbsp;").append("</td><td class=\"cityName\">").append(esc(o.name))
							.append("</td><td class=\"ownerDonation\">").append(first ? num(m.donors.getOrDefault(p, 0)) : "").append("</td></tr>");
					first = false;
				}
		}
		sb.append("</table></div></div>");
		if (works && m.upgradeEnd == 0)
			sb.append("<script type=\"text/javascript\">create_slider({ id : \"default\", maxValue : ").append(workplaces(level)).append(", overcharge : ")
					.append(overcharge(level)).append(", iniValue : ").append(workers(c)[t]).append(", dir : \"ltr\" });</script>");
		return w.page(r, TYPES[t], sb.toString());
	}

	/** Sets a town's workers in a mine of its island (rw or tw); answers the mine. */
	private String workerPlan(World w, Request r) {
		int t = r.get("view").equals(TYPES[0]) ? 0 : 1;
		City c = w.city(r.getInt("cityId", -1));
		Island isl = w.islands.get(r.getInt("id", -1));
		if (c == null || isl == null || c.owner != r.player || c.island != isl)
			return w.error(r, "You have no town on this island.");
		int n = r.getInt(t == 0 ? "rw" : "tw", -1);
		int level = level(isl, t);
		if (n < 0 || n > workplaces(level) + overcharge(level))
			return w.error(r, "There are not that many workplaces.");
		workers(c)[t] = n;
		return w.show(r, TYPES[t]);
	}

	/** Gives wood of the current town to a mine of its island; answers the mine. */
	private String donate(World w, Request r) {
		int t = r.get("type").equals(TYPES[0]) ? 0 : r.get("type").equals(TYPES[1]) ? 1 : -1;
		Island isl = w.islands.get(r.getInt("id", -1));
		if (t < 0 || isl == null)
			return w.error(r, "This mine does not exist.");
		City c = r.player.current;
		if (c.owner != r.player || c.island != isl)
			return w.error(r, "You have no town on this island.");
		int wood = r.getInt("donation", -1);
		if (wood <= 0)
			return w.error(r, "Please enter the wood to donate.");
		if (wood > c.goods[0])
			return w.error(r, "You do not have enough wood.");
		Mine m = mine(isl, t);
		if (m.upgradeEnd > 0)
			return w.error(r, "The mine is being upgraded.");
		c.goods[0] -= wood;
		donate(m, r.player, wood);
		return w.show(r, TYPES[t]);
	}

	/**
	 * The world map around the island of islandX/islandY (else the current town's): the marks of
	 * the islands with allies' towns, own towns, occupied towns and the player's military (troops
	 * deployed, ships blockading, troops on their way), each later kind drawn over the earlier,
	 * then the map's centre and the islands 10 fields around it.
	 */
	private String worldMap(World w, Request r) {
		Player v = r.player;
		int x = clamp(r.getInt("islandX", v.current.island.x)), y = clamp(r.getInt("islandY", v.current.island.y));
		Map<String, Set<Island>> marks = new LinkedHashMap<String, Set<Island>>();
		for (String kind : new String[] {"ally", "own", "occupied", "military"})
			marks.put(kind, new HashSet<Island>());
		for (City c : w.cities)
			if (c.owner == v)
				marks.get("own").add(c.island);
			else if (relation(v, c.owner) == 3)
				marks.get("ally").add(c.island);
		for (Stationed s : w.stationed)
			if (s.owner == v)
				marks.get(s.occupying ? "occupied" : "military").add(s.at.island);
		for (Map.Entry<City, List<Player>> b : blockades.entrySet())
			if (b.getValue().contains(v))
				marks.get("military").add(b.getKey().island);
		for (Movement m : w.movements)
			if (m.owner == v && !m.mission.equals("transport") && m.arrival > World.now())
				marks.get("military").add(m.to.island);
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div id=\"worldmap\"></div></div><script type=\"text/javascript\">\n");
		for (Map.Entry<String, Set<Island>> kind : marks.entrySet())
			for (Island isl : kind.getValue())
				sb.append(kind.getKey()).append("IslandJS[").append(isl.x).append("][").append(isl.y).append("] = 1;\n");
		sb.append("var map = new Map(").append(x).append(", ").append(y).append(");\nmap.handleMapData('")
				.append(area(w, clamp(x - 10), clamp(x + 10), clamp(y - 10), clamp(y + 10)).replace("'", "\\u0027"))
				.append("');\nmap.drawMap();\n</script>");
		return w.page(r, "worldmap_iso", sb.toString());
	}

	private static int clamp(int c) {
		return Math.max(1, Math.min(99, c));
	}

	/** The JSON of the islands in the rectangle x_min..x_max, y_min..y_max. */
	private String jsonArea(World w, Request r) {
		int x1 = r.getInt("x_min", -1), x2 = r.getInt("x_max", -1), y1 = r.getInt("y_min", -1), y2 = r.getInt("y_max", -1);
		if (x1 < 0 || y1 < 0 || x2 < x1 || y2 < y1)
			return w.error(r, "This map area does not exist.");
		r.contentType = "application/json";
		return area(w, x1, x2, y1, y2);
	}

	/**
	 * {"request":{x_min,x_max,y_min,y_max},"data":{"x":{"y":[id, name, tradegood, wood level,
	 * tradegood level, type, free places, towns]}}}.
	 */
	private String area(World w, int x1, int x2, int y1, int y2) {
		Map<Integer, Map<Integer, Island>> byX = new TreeMap<Integer, Map<Integer, Island>>();
		for (Island isl : w.islands.values())
			if (isl.x >= x1 && isl.x <= x2 && isl.y >= y1 && isl.y <= y2)
				byX.computeIfAbsent(isl.x, k -> new TreeMap<Integer, Island>()).put(isl.y, isl);
		StringBuilder sb = new StringBuilder("{\"request\":{\"x_min\":").append(x1).append(",\"x_max\":").append(x2).append(",\"y_min\":")
				.append(y1).append(",\"y_max\":").append(y2).append("},\"data\":{");
		String sepX = "";
		for (Map.Entry<Integer, Map<Integer, Island>> col : byX.entrySet()) {
			sb.append(sepX).append("\"").append(col.getKey()).append("\":{");
			sepX = ",";
			String sepY = "";
			for (Island isl : col.getValue().values()) {
				mine(isl, 0);
				mine(isl, 1);
				int towns = 0, free = 0;
				for (int i = 0; i < Island.PLACES; i++)
					if (isl.places[i] != null)
						towns++;
					else if (!isl.premium[i])
						free++;
				sb.append(sepY).append("\"").append(isl.y).append("\":[\"").append(isl.id).append("\",\"")
						.append(isl.name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"").append(isl.tradegood).append("\",\"")
						.append(isl.woodLevel).append("\",\"").append(isl.tradegoodLevel).append("\",\"").append(isl.type).append("\",\"")
						.append(free).append("\",\"").append(towns).append("\"]");
				sepY = ",";
			}
			sb.append("}");
		}
		return sb.append("}}").toString();
	}
}
