/*
 * Part of the stand-in game server (see GameServer): the city and its buildings. The city page
 * (buildings with levels, a construction site with its countdown, empty building grounds), the
 * building ground with the buildings that fit on it, the pages of tavern, academy, port, warehouse,
 * town hall and museum, the research overview, and the actions that upgrade, demolish and build,
 * serve wine, set the scientists, buy trade ships and rename a city.
 */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CityPart implements Part {
	/**
	 * The building types: the game's type id, view, name and the cost of level 1 (wood, wine,
	 * marble, crystal, sulfur); each further level costs a quarter more, as in the app's Sources table.
	 */
	static final Object[][] TYPES = {
		{0, "townHall", "Town hall", 158, 0, 0, 0, 0}, {3, "port", "Trading port", 60, 0, 0, 0, 0},
		{4, "academy", "Academy", 64, 0, 0, 0, 0}, {5, "shipyard", "Shipyard", 105, 0, 0, 0, 0},
		{6, "barracks", "Barracks", 49, 0, 0, 0, 0}, {7, "warehouse", "Warehouse", 160, 0, 0, 0, 0},
		{8, "wall", "Town wall", 114, 0, 0, 0, 0}, {9, "tavern", "Tavern", 101, 0, 0, 0, 0},
		{10, "museum", "Museum", 560, 0, 280, 0, 0}, {11, "palace", "Palace", 712, 0, 0, 0, 0},
		{12, "embassy", "Embassy", 242, 0, 155, 0, 0}, {13, "branchOffice", "Trading post", 48, 0, 0, 0, 0},
		{15, "workshop", "Workshop", 206, 0, 154, 0, 0}, {16, "safehouse", "Hideout", 113, 0, 0, 0, 0},
		{17, "palaceColony", "Governor's residence", 712, 0, 0, 0, 0}, {18, "forester", "Forester's house", 250, 0, 0, 0, 0},
		{19, "stonemason", "Stonemason", 274, 0, 0, 0, 0}, {20, "glassblowing", "Glassblower", 274, 0, 0, 0, 0},
		{21, "winegrower", "Winegrower", 274, 0, 0, 0, 0}, {22, "alchemist", "Alchemist's tower", 274, 0, 0, 0, 0},
		{23, "carpentering", "Carpenter", 63, 0, 0, 0, 0}, {24, "architect", "Architect's office", 185, 0, 106, 0, 0},
		{25, "optician", "Optician", 119, 0, 0, 0, 0}, {26, "vineyard", "Wine press", 339, 0, 123, 0, 0},
		{27, "fireworker", "Firework test area", 273, 0, 135, 0, 0}, {28, "temple", "Temple", 216, 0, 0, 172, 0},
		{29, "dump", "Depot", 640, 0, 497, 701, 384}
	};
	/** The buildings that lower one cost each by their level in percent: wood, wine, marble, crystal, sulfur. */
	static final String[] REDUCERS = {"carpentering", "vineyard", "architect", "optician", "fireworker"};
	/** The sciences that lower every cost by 2, 4 and 8 percent, and their names. */
	static final int[] SCIENCES = {2020, 2060, 2100};
	static final String[] SCIENCE_NAMES = {"Pulley", "Geometry", "Spirit Level"};
	/** Seconds a construction takes for each level the building reaches. */
	static final int SECONDS_PER_LEVEL = 60;
	/** Wine served per hour for each step of the tavern's slider. */
	static final int WINE_PER_STEP = 4;
	/** Scientists the academy holds per level. */
	static final int SCIENTISTS_PER_LEVEL = 8;
	/** The satisfaction from which each mood shows: ecstatic, happy, neutral, sad, outraged. */
	static final int[] MOODS = {200, 100, 0, -100, -1000};

	/** {position, view, level} of a capital, a colony and a small city. */
	static final Object[][] CAPITAL = {{0, "townHall", 10}, {1, "port", 6}, {2, "shipyard", 4}, {3, "academy", 8},
			{4, "warehouse", 7}, {5, "tavern", 6}, {6, "museum", 5}, {7, "barracks", 5}, {8, "carpentering", 4},
			{9, "architect", 3}, {12, "optician", 2}};
	static final Object[][] COLONY = {{0, "townHall", 4}, {1, "port", 2}, {3, "academy", 2}, {4, "warehouse", 3}, {5, "tavern", 2}};
	static final Object[][] SMALL = {{0, "townHall", 6}, {1, "port", 3}, {3, "academy", 3}, {4, "warehouse", 4},
			{5, "tavern", 4}, {7, "barracks", 3}};

	/** Per city: the tavern's slider step (wine served) and the academy's scientists. */
	public final Map<City, Integer> wine = new HashMap<City, Integer>();
	public final Map<City, Integer> scientists = new HashMap<City, Integer>();

	public void register(World w) {
		w.view("city", this::city);
		w.view("buildingGround", this::buildingGround);
		w.view("tavern", building("tavern", this::tavern));
		w.view("academy", building("academy", this::academy));
		w.view("port", building("port", this::port));
		w.view("warehouse", building("warehouse", this::warehouse));
		w.view("townHall", building("townHall", this::townHall));
		w.view("museum", building("museum", this::museum));
		w.view("researchOverview", this::researchOverview);
		w.action("CityScreen/upgradeBuilding", this::upgradeBuilding);
		w.action("CityScreen/demolishBuilding", this::demolishBuilding);
		w.action("CityScreen/build", this::build);
		w.action("CityScreen/assignWinePerTick", this::assignWinePerTick);
		w.action("IslandScreen/workerPlan/academy", this::workerPlan);
		w.action("CityScreen/increaseTransporter", this::increaseTransporter);
		w.action("CityScreen/rename", this::rename);
	}

	/** The seeded players: their first city is built up like a capital, the others are smaller. */
	public void seed(World w) {
		for (City c : w.cities)
			layout(c, c == c.owner.cities.get(0) ? CAPITAL : SMALL, 3, 12);
	}

	/** A new account: a built-up capital, a smaller colony whose warehouse is being upgraded, and one science. */
	public void newAccount(World w, Player p) {
		layout(p.cities.get(0), CAPITAL, 3, 20);
		City colony = p.cities.get(1);
		layout(colony, COLONY, 1, 4);
		colony.buildings[4].upgradeEnd = World.now() + 2 * 3600;
		p.research.add(2020);
	}

	private void layout(City c, Object[][] plan, int wineStep, int scientistCount) {
		for (Object[] b : plan)
			c.buildings[(Integer) b[0]] = new Building((String) b[1], (Integer) b[2]);
		wine.put(c, wineStep);
		scientists.put(c, scientistCount);
	}

	/** Ends the constructions whose time is up: each building reaches its next level. */
	public static void settle(City c) {
		for (Building b : c.buildings)
			if (b != null && b.upgradeEnd > 0 && b.upgradeEnd <= World.now()) {
				b.level++;
				b.upgradeEnd = 0;
			}
	}

	static boolean constructing(City c) {
		for (Building b : c.buildings)
			if (b != null && b.upgradeEnd > 0)
				return true;
		return false;
	}

	static Object[] type(String view) {
		for (Object[] t : TYPES)
			if (t[1].equals(view))
				return t;
		return null;
	}

	static String name(String view) {
		Object[] t = type(view);
		return t == null ? view : (String) t[2];
	}

	/**
	 * A level's cost in the city, lowered as the app lowers what it shows (body_city.getRecalcBuild):
	 * by the city's reduction building of each good and by the owner's sciences.
	 */
	static int[] cost(City c, String view, int level) {
		Object[] t = type(view);
		double[] own = {1, 1, 1, 1, 1};
		for (Building b : c.buildings)
			for (int i = 0; i < 5; i++)
				if (b != null && b.view.equals(REDUCERS[i]))
					own[i] = (double) (100 - b.level) / 100;
		double all = 0;
		for (int i = 0; i < 3; i++)
			if (c.owner.research.contains(SCIENCES[i]))
				all += 2 << i;
		all = (100 - all) / 100;
		double k = 1;
		for (int l = 1; l < level; l++)
			k *= 1.25;
		int[] cost = new int[5];
		for (int i = 0; i < 5; i++) {
			long base = Math.round((Integer) t[3 + i] * k);
			cost[i] = base == 0 ? 0 : (int) Math.floor(base * (all + own[i] - 1));
		}
		return cost;
	}

	/** Takes the cost from the city's goods; false (and nothing taken) when they are short. */
	static boolean pay(City c, int[] cost) {
		for (int i = 0; i < 5; i++)
			if (c.goods[i] < cost[i])
				return false;
		for (int i = 0; i < 5; i++)
			c.goods[i] -= cost[i];
		return true;
	}

	/** Gold the next trade ship costs. */
	static int shipCost(Player p) {
		return 500 * p.transporters;
	}

	/** A city's satisfaction before wine: tavern and museum please, a big town hall's crowd does not. */
	static int satisfaction(City c) {
		int s = -30 * c.level();
		for (Building b : c.buildings)
			if (b != null && b.view.equals("tavern"))
				s += 12 * b.level;
			else if (b != null && b.view.equals("museum"))
				s += 20 * b.level;
		return s;
	}

	static String time(int seconds) {
		return (seconds >= 3600 ? seconds / 3600 + "h " : "") + String.format("%02dm %02ds", seconds / 60 % 60, seconds % 60);
	}

	/** The city a request names by the parameter, if it is the player's own. */
	private static City ownCity(World w, Request r, String param) {
		City c = w.city(r.getInt(param, -1));
		return c != null && c.owner == r.player ? c : null;
	}

	/** The position of the city's first building of this view; -1 if it has none. */
	static int find(City c, String view) {
		for (int i = 0; i < City.POSITIONS; i++)
			if (c.buildings[i] != null && c.buildings[i].view.equals(view))
				return i;
		return -1;
	}

	/** The position of the building of this view the request names, else the city's first one; -1 if none. */
	static int position(City c, Request r, String view) {
		int pos = r.getInt("position", -1);
		if (c.building(pos) != null && c.building(pos).view.equals(view))
			return pos;
		return find(c, view);
	}

	/** The content of a building's page in one of the player's cities. */
	private interface BuildingPage {
		String content(World w, Request r, City c, Building b);
	}

	/** A building's view: the page of the building of the player's city named by "id" (else the current city). */
	private static Route building(String view, BuildingPage page) {
		return (w, r) -> {
			City c = w.city(r.getInt("id", r.player.current.id));
			if (c == null || c.owner != r.player)
				return w.error(r, "You cannot enter the buildings of this city.");
			settle(c);
			int pos = position(c, r, view);
			if (pos < 0)
				return w.error(r, "This city has no " + name(view).toLowerCase() + ".");
			return w.page(r, view, page.content(w, r, c, c.buildings[pos]));
		};
	}

	/** The city: every position in order, a building, a construction site with its countdown, or empty ground. */
	private String city(World w, Request r) {
		Player p = r.player;
		City c = w.city(r.getInt("id", p.current.id));
		if (c == null)
			return w.error(r, "This city does not exist.");
		if (w.headerCities(p).contains(c))
			p.current = c;
		settle(c);
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><ul id=\"locations\">");
		for (int i = 0; i < City.POSITIONS; i++) {
			Building b = c.buildings[i];
			String view = b == null ? "buildingGround" : b.view;
			sb.append("<li id=\"position").append(i).append("\" class=\"").append(view).append("\">");
			sb.append("<div class=\"").append(b == null ? "flag" : b.upgradeEnd > 0 ? "constructionSite" : "buildingimg").append("\"></div>");
			sb.append("<a href=\"?view=").append(view).append("&amp;id=").append(c.id).append("&amp;position=").append(i)
					.append("\" title=\"").append(b == null ? "Free building ground" : World.esc(name(b.view)) + " Level " + b.level).append("\"></a>");
			if (b != null && b.upgradeEnd > 0)
				sb.append("<script type=\"text/javascript\">getCountdown({enddate: ").append(b.upgradeEnd).append(", currentdate: ")
						.append(World.now()).append(", el: \"cityCountdown\"});</script>");
			sb.append("</li>");
		}
		return w.page(r, "city", sb.append("</ul></div>").toString());
	}

	/** An empty ground of the player's city: the buildings the city has not got yet, with costs and time. */
	private String buildingGround(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null)
			return w.error(r, "You cannot build in this city.");
		settle(c);
		int pos = r.getInt("position", -1);
		if (pos < 0 || pos >= City.POSITIONS || c.buildings[pos] != null)
			return w.error(r, "This building ground is not free.");
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Free building ground</h1><ul id=\"buildings\">");
		for (Object[] t : TYPES) {
			if (find(c, (String) t[1]) >= 0)
				continue;
			int[] cost = cost(c, (String) t[1], 1);
			sb.append("<li class=\"building ").append(t[1]).append("\"><h4><a href=\"?view=buildingDetail&amp;buildingId=").append(t[0])
					.append("\">").append(World.esc((String) t[2])).append("</a></h4><ul class=\"resources\">");
			String[] classes = {"wood", "wine", "marble", "glass", "sulfur"};
			for (int i = 0; i < 5; i++)
				if (cost[i] > 0)
					sb.append("<li class=\"").append(classes[i]).append("\"><span class=\"textLabel\">").append(Island.TRADEGOODS[i])
							.append(": </span>").append(cost[i]).append("</li>");
			sb.append("<li class=\"time\"><span class=\"textLabel\">time: </span>").append(time(SECONDS_PER_LEVEL)).append("</li></ul></li>");
		}
		return w.page(r, "buildingGround", sb.append("</ul></div>").toString());
	}

	/** The tavern: the wine slider's script, its options and the moods' thresholds. */
	private String tavern(World w, Request r, City c, Building b) {
		int served = Math.min(wine.getOrDefault(c, 0), b.level);
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div class=\"buildingDescription\"><h1>Tavern</h1></div>"
				+ "<form action=\"index.php\" method=\"post\"><select id=\"wineAmount\" name=\"amount\">");
		for (int i = 0; i <= b.level; i++)
			sb.append("<option value=\"").append(i).append("\"").append(i == served ? " selected=\"selected\"" : "").append(">")
					.append(i * WINE_PER_STEP).append(" wine per hour</option>");
		sb.append("</select></form><script type=\"text/javascript\">create_slider({ id : 'sliderWine', maxValue : ").append(b.level)
				.append(", iniValue : ").append(served).append(", hidden : 'wineAmount' });\nvar startSatisfaction = ").append(satisfaction(c)).append(";\n");
		for (int i = 0; i < MOODS.length; i++)
			sb.append("classValuePerSatisfaction[").append(i).append("] = ").append(MOODS[i]).append(";\n");
		return sb.append("</script></div>").toString();
	}

	/** The academy: the scientists slider's script. */
	private String academy(World w, Request r, City c, Building b) {
		return "<div id=\"mainview\"><div class=\"buildingDescription\"><h1>Academy</h1></div><script type=\"text/javascript\">"
				+ "create_slider({ id : 'sliderScientists', maxValue : " + b.level * SCIENTISTS_PER_LEVEL + ", iniValue : "
				+ scientists.getOrDefault(c, 0) + ", hidden : 'scientists' });</script></div>";
	}

	/** The port: the next trade ship's price, the ships, and the link to buy one while the gold suffices. */
	private String port(World w, Request r, City c, Building b) {
		Player p = r.player;
		int cost = shipCost(p);
		String buy = p.gold < cost ? "" : "<a href=\"?action=CityScreen&amp;function=increaseTransporter&amp;id=" + c.id
				+ "&amp;position=" + position(c, r, "port") + "&amp;actionRequest=" + w.actionRequest(p) + "\">Buy a trade ship</a>";
		return "<div id=\"mainview\"><div class=\"buildingDescription\"><h1>Trading port</h1></div>"
				+ "<table class=\"leftmenuTable\"><tr><th>Trade ships</th><td class=\"sum right\">" + p.transporters + "</td></tr></table>"
				+ "<div id=\"buildingUpgrade\"><span class=\"textLabel\">Next trade ship: </span><span id=\"value_gold\">" + cost
				+ "</span>" + buy + "</div></div>";
	}

	/** The warehouse: the goods kept safe and the capacity. */
	private String warehouse(World w, Request r, City c, Building b) {
		return "<div id=\"mainview\"><div class=\"buildingDescription\"><h1>Warehouse</h1></div><table>"
				+ "<tr><th>Safe</th><th>Goods</th><th>In stock</th><th>Capacity</th></tr>"
				+ "<tr><td class=\"sicher\"><span class=\"secure\">" + (100 + 480 * b.level) + "</span></td><td>wood</td><td>" + c.goods[0]
				+ "</td><td class=\"capacity\"><table><tr><td>wood</td><td>" + c.capacity + "</td></tr></table></td></tr></table></div>";
	}

	/** The town hall: the city's name and its figures, worked out from its buildings. */
	private String townHall(World w, Request r, City c, Building b) {
		int space = 60 + 70 * b.level, citizens = space * 9 / 10, scientistCount = scientists.getOrDefault(c, 0);
		int mood = satisfaction(c) + wine.getOrDefault(c, 0) * 60;
		String[][] stats = {{"space", "Housing space", citizens + " / " + space},
				{"growth", "Growth", (mood >= 0 ? "+" : "") + String.format(Locale.ROOT, "%.2f", mood / 100.0) + " per hour"},
				{"actions", "Action points", (3 + b.level / 4) + " / " + (3 + b.level / 4)},
				{"incomegold", "Net gold", (3 * (citizens - scientistCount) - 9 * scientistCount) + ""},
				{"garrisonLimit", "Garrison limit", (250 + 50 * b.level) + ""},
				{"corruption", "Corruption", (c == c.owner.cities.get(0) ? 0 : 10) + "%"}};
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div id=\"CityOverview\"><h3>").append(World.esc(c.name)).append("</h3><ul class=\"stats\">");
		for (String[] s : stats)
			sb.append("<li class=\"").append(s[0]).append("\"><span class=\"textLabel\">").append(s[1]).append(": </span>").append(s[2]).append("</li>");
		return sb.append("</ul></div></div>").toString();
	}

	/** The museum: its cultural goods, one slot a level, filled by the other members of the owner's alliance. */
	private String museum(World w, Request r, City c, Building b) {
		int partners = c.owner.ally == null ? 0 : c.owner.ally.members.size() - 1;
		return "<div id=\"mainview\"><div class=\"buildingDescription\"><h1>Museum</h1></div><div class=\"goods\">"
				+ "<span class=\"textLabel\">Cultural goods:</span>" + Math.min(partners, b.level) + " / " + b.level + "</div></div>";
	}

	/** The research overview: the three sciences that lower building costs, explored or not. */
	private String researchOverview(World w, Request r) {
		Player p = r.player;
		City c = w.city(r.getInt("id", p.current.id));
		if (c == null || c.owner != p)
			c = p.cities.get(0);
		for (int i = 0; find(c, "academy") < 0 && i < p.cities.size(); i++)
			c = p.cities.get(i);
		int pos = find(c, "academy");
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Research overview</h1><ul class=\"research\">");
		for (int i = 0; i < 3; i++)
			sb.append("<li class=\"").append(p.research.contains(SCIENCES[i]) ? "explored" : "unexplored").append("\">Economy: ")
					.append("<a href=\"?view=researchDetail&amp;id=").append(c.id).append("&amp;position=").append(Math.max(pos, 0))
					.append("&amp;researchId=").append(SCIENCES[i]).append("\">").append(SCIENCE_NAMES[i]).append("</a></li>");
		return w.page(r, "researchOverview", sb.append("</ul></div>").toString());
	}

	/** Starts the next level of a building: the cost leaves the store, the countdown runs. */
	private String upgradeBuilding(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null)
			return w.error(r, "You cannot build in this city.");
		settle(c);
		int pos = r.getInt("position", -1);
		Building b = c.building(pos);
		if (b == null)
			return w.error(r, "There is no building at this position.");
		if (constructing(c))
			return w.error(r, "Another building is under construction in this city.");
		if (!pay(c, cost(c, b.view, b.level + 1)))
			return w.error(r, "Not enough resources.");
		b.upgradeEnd = World.now() + SECONDS_PER_LEVEL * (b.level + 1);
		return w.show(r, "city");
	}

	/** Takes a building down one level; at level 0 its ground is free again. */
	private String demolishBuilding(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null)
			return w.error(r, "You cannot demolish in this city.");
		settle(c);
		int pos = r.getInt("position", -1);
		Building b = c.building(pos);
		if (b == null)
			return w.error(r, "There is no building at this position.");
		if (pos == 0)
			return w.error(r, "The town hall cannot be demolished.");
		if (b.upgradeEnd > 0)
			return w.error(r, "A building under construction cannot be demolished.");
		if (--b.level <= 0)
			c.buildings[pos] = null;
		return w.show(r, "city");
	}

	/** Puts a new building on free ground: the cost leaves the store, it is under construction to level 1. */
	private String build(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null)
			return w.error(r, "You cannot build in this city.");
		settle(c);
		int pos = r.getInt("position", -1);
		if (pos < 0 || pos >= City.POSITIONS || c.buildings[pos] != null)
			return w.error(r, "This building ground is not free.");
		Object[] t = null;
		for (Object[] type : TYPES)
			if ((Integer) type[0] == r.getInt("building", -1))
				t = type;
		if (t == null)
			return w.error(r, "This building does not exist.");
		if (constructing(c))
			return w.error(r, "Another building is under construction in this city.");
		if (!pay(c, cost(c, (String) t[1], 1)))
			return w.error(r, "Not enough resources.");
		Building b = new Building((String) t[1], 0);
		b.upgradeEnd = World.now() + SECONDS_PER_LEVEL;
		c.buildings[pos] = b;
		return w.show(r, "city");
	}

	/** Sets the wine the tavern serves. */
	private String assignWinePerTick(World w, Request r) {
		City c = ownCity(w, r, "id");
		int pos = c == null ? -1 : position(c, r, "tavern");
		if (pos < 0)
			return w.error(r, "This city has no tavern of yours.");
		int amount = r.getInt("amount", -1);
		if (amount < 0 || amount > c.buildings[pos].level)
			return w.error(r, "The tavern cannot serve this amount.");
		wine.put(c, amount);
		return w.show(r, "city");
	}

	/** Sets the academy's scientists. */
	private String workerPlan(World w, Request r) {
		City c = ownCity(w, r, "cityId");
		int pos = c == null ? -1 : position(c, r, "academy");
		if (pos < 0)
			return w.error(r, "This city has no academy of yours.");
		int s = r.getInt("s", -1);
		if (s < 0 || s > c.buildings[pos].level * SCIENTISTS_PER_LEVEL)
			return w.error(r, "The academy has no room for so many scientists.");
		scientists.put(c, s);
		r.params.put("id", "" + c.id);
		return w.show(r, "city");
	}

	/** Buys a trade ship for gold; the port's page shows the new count. */
	private String increaseTransporter(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null || position(c, r, "port") < 0)
			return w.error(r, "This city has no port of yours.");
		Player p = r.player;
		int cost = shipCost(p);
		if (p.gold < cost)
			return w.error(r, "Not enough gold.");
		p.gold -= cost;
		p.transporters++;
		p.freeTransporters++;
		return w.show(r, "port");
	}

	/** Gives the city a new name. */
	private String rename(World w, Request r) {
		City c = ownCity(w, r, "id");
		if (c == null)
			return w.error(r, "You cannot rename this city.");
		String name = r.get("name").trim();
		if (name.isEmpty())
			return w.error(r, "Please enter a name.");
		c.name = name;
		return w.show(r, "city");
	}
}
