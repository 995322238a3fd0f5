/*
 * Stand-in game server (see GameServer): barracks and shipyard, transports, colonies, the moves of
 * armies and fleets, and the troops standing in other cities (relatedCities).
 *
 * Views: barracks, shipyard, transport, colonize, deployment (deploymentType army or fleet),
 * plunder, occupy, defendCity, blockade, defendPort, relatedCities. Actions: CityScreen/buildUnits,
 * CityScreen/abortUnits, CityScreen/changeHomeCityOfMilitary, and transportOperations/
 * loadTransportersWithFreight, startColonization, deployArmy, deployFleet, plunder, occupy,
 * defendCity, blockade, defendPort, withdrawArmy.
 *
 * Links the island page gives: ?view=transport|deployment|plunder|occupy|defendCity|blockade|
 * defendPort&destinationCityId=<city> (deployment also &deploymentType=army|fleet),
 * ?view=plunder&barbarianVillage=1&islandId=<island> and ?view=colonize&id=<island>&position=<place>.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view and action handler calls update first. update moves finished recruiting orders from
 * each queue into their city's units. It also adds the goods of arrived transports to the target
 * city, capped at its capacity. It gives the cargo ships of each arrived movement, or of one no
 * longer in World.movements, back to the owner's free count, which never exceeds the owner's
 * transporters. Recruiting and colonizing record the citizens they use in citizensTaken, which
 * citizens() subtracts; aborting an order gives back its citizens and goods. Transports and moves
 * find their target through target(), which remembers each player's last one, and they record
 * their ships in shipsUsed so that update can free them later. Stationed armies get an id from
 * armyIds when first needed, and that id is dropped when the army is withdrawn or its last units
 * leave.
 */
public class MilitaryPart implements Part {
	/** A kind of unit: the class name the app draws it by, what it costs, how it travels. */
	static class Unit {
		final int id;
		final String cls, name;
		/** The barracks (or shipyard) level it needs. */
		final int level;
		/** citizens, wood, wine, marble, crystal, sulfur. */
		final int[] costs;
		final int upkeep, time, weight, speed;

		Unit(int id, String cls, String name, int level, int[] costs, int upkeep, int time, int weight, int speed) {
			this.id = id;
			this.cls = cls;
			this.name = name;
			this.level = level;
			this.costs = costs;
			this.upkeep = upkeep;
			this.time = time;
			this.weight = weight;
			this.speed = speed;
		}

		boolean ship() { return id < 300; }
	}

	static final String[] COSTS = {"citizens", "wood", "wine", "marble", "crystal", "sulfur"};
	static final List<Unit> UNITS = new ArrayList<Unit>();
	static {
		unit(301, "slinger", "Slinger", 1, 1, 20, 0, 0, 0, 0, 2, 90, 3, 60);
		unit(315, "spearman", "Spearman", 1, 1, 30, 0, 0, 0, 0, 1, 60, 3, 60);
		unit(303, "phalanx", "Hoplite", 1, 1, 40, 0, 0, 0, 30, 3, 300, 5, 60);
		unit(302, "swordsman", "Swordsman", 2, 1, 30, 0, 0, 0, 30, 4, 180, 3, 60);
		unit(313, "archer", "Archer", 2, 1, 30, 0, 0, 0, 25, 4, 240, 5, 60);
		unit(307, "ram", "Battering Ram", 3, 5, 220, 0, 0, 0, 0, 15, 900, 30, 40);
		unit(304, "marksman", "Carabineer", 4, 4, 50, 0, 0, 0, 150, 3, 600, 5, 60);
		unit(306, "catapult", "Catapult", 5, 5, 260, 0, 0, 0, 300, 25, 1200, 30, 40);
		unit(310, "cook", "Cook", 5, 1, 50, 150, 0, 0, 0, 10, 1200, 20, 60);
		unit(308, "steamgiant", "Steam Giant", 6, 2, 130, 0, 0, 0, 180, 12, 900, 15, 40);
		unit(312, "gyrocopter", "Gyrocopter", 7, 3, 25, 0, 0, 0, 100, 15, 900, 15, 80);
		unit(305, "mortar", "Mortar", 8, 5, 300, 0, 0, 0, 1250, 30, 1800, 30, 40);
		unit(311, "medic", "Doctor", 8, 1, 50, 0, 0, 450, 0, 20, 1200, 10, 60);
		unit(309, "bombardier", "Balloon Bombardier", 10, 5, 40, 0, 0, 0, 250, 45, 1800, 30, 20);
		unit(210, "ship_ram", "Ram Ship", 1, 2, 250, 0, 0, 0, 0, 15, 1200, 0, 40);
		unit(213, "ship_ballista", "Ballista Ship", 3, 5, 180, 0, 0, 0, 160, 20, 3000, 0, 40);
		unit(214, "ship_catapult", "Catapult Ship", 3, 5, 180, 0, 0, 0, 140, 20, 3000, 0, 40);
		unit(211, "ship_flamethrower", "Fire Ship", 4, 4, 80, 0, 0, 0, 230, 25, 1800, 0, 40);
		unit(215, "ship_mortar", "Mortar Ship", 8, 5, 220, 0, 0, 0, 900, 55, 3000, 0, 30);
		unit(212, "ship_submarine", "Diving Boat", 10, 6, 160, 0, 0, 750, 0, 50, 3600, 0, 40);
		unit(216, "ship_steamboat", "Paddle-Wheel Ram", 12, 2, 300, 0, 0, 0, 200, 45, 2400, 0, 60);
	}

	private static void unit(int id, String cls, String name, int level, int citizens, int wood, int wine, int marble,
			int crystal, int sulfur, int upkeep, int time, int weight, int speed) {
		UNITS.add(new Unit(id, cls, name, level, new int[] {citizens, wood, wine, marble, crystal, sulfur}, upkeep, time, weight, speed));
	}

	static Unit unit(int id) {
		for (Unit u : UNITS)
			if (u.id == id)
				return u;
		return null;
	}

	/** A recruiting order of one barracks or shipyard. */
	static class Order {
		final int id;
		final Map<Unit, Integer> units = new LinkedHashMap<Unit, Integer>();
		long duration;

		Order(int id) { this.id = id; }
	}

	/** The orders of one building, run one after the other; the first began at headStart. */
	static class Queue {
		final City city;
		final List<Order> orders = new ArrayList<Order>();
		long headStart;

		Queue(City city) { this.city = city; }
	}

	static final int COLONY_GOLD = 9000, COLONY_WOOD = 1250, COLONY_CITIZENS = 40, COLONY_SHIPS = 3;
	static final String[] CARGO = {"cargo_resource", "cargo_tradegood1", "cargo_tradegood2", "cargo_tradegood3", "cargo_tradegood4"};

	/** "cityId:barracks" or "cityId:shipyard" -> its orders. */
	private final Map<String, Queue> queues = new HashMap<String, Queue>();
	/** The citizens each city has given up: recruited, or sent out as colonists. */
	private final Map<City, Integer> citizensTaken = new HashMap<City, Integer>();
	/** The barbarian village of an island as a target of moves; it is none of the island's places. */
	private final Map<Island, City> villages = new HashMap<Island, City>();
	/**
	 * Each player's last target of a transport or move, and last colony place {island, place}: the
	 * page shown again after a change of city (World.changeCurrentCity) comes without them.
	 */
	private final Map<Player, City> lastTarget = new HashMap<Player, City>();
	private final Map<Player, int[]> lastPlace = new HashMap<Player, int[]>();
	/** The movements this part started -> the cargo ships they keep busy until they arrive. */
	private final Map<Movement, Integer> shipsUsed = new LinkedHashMap<Movement, Integer>();
	/** The ids of the armies in World.stationed, as the relatedCities forms name them. */
	private final Map<Stationed, Integer> armyIds = new HashMap<Stationed, Integer>();

	public void register(World w) {
		w.view("barracks", this::barracks);
		w.view("shipyard", this::barracks);
		w.action("CityScreen/buildUnits", this::buildUnits);
		w.action("CityScreen/abortUnits", this::abortUnits);
		w.view("transport", this::transport);
		w.action("transportOperations/loadTransportersWithFreight", this::loadTransporters);
		w.view("colonize", this::colonize);
		w.action("transportOperations/startColonization", this::startColonization);
		for (String view : new String[] {"deployment", "plunder", "occupy", "defendCity", "blockade", "defendPort"})
			w.view(view, this::moveView);
		for (String function : new String[] {"deployArmy", "deployFleet", "plunder", "occupy", "defendCity", "blockade", "defendPort"})
			w.action("transportOperations/" + function, this::move);
		w.view("relatedCities", this::relatedCities);
		w.action("transportOperations/withdrawArmy", this::withdrawArmy);
		w.action("CityScreen/changeHomeCityOfMilitary", this::changeHomeCity);
	}

	public void seed(World w) {
		for (City c : w.cities)
			units(c, 301, 20, 303, 10, 313, 6, 210, 2);
		for (Stationed s : w.stationed)
			if (s.units.isEmpty())
				stationedUnits(s, new int[] {301, 15, 303, 5});
	}

	public void newAccount(World w, Player p) {
		units(p.cities.get(0), 301, 40, 315, 20, 303, 15, 302, 10, 313, 10, 307, 2, 306, 2, 210, 3, 211, 2, 213, 1);
		units(p.cities.get(1), 301, 10, 303, 5);
		for (Stationed s : w.stationed)
			if (s.owner == p)
				stationedUnits(s, s.occupying ? new int[] {301, 20, 307, 2} : new int[] {302, 10, 303, 5});
		Player helena = w.player("Helena");
		Stationed guest = new Stationed(helena, helena.cities.get(0), p.cities.get(0), false);
		stationedUnits(guest, new int[] {303, 8, 313, 6});
		w.stationed.add(guest);
	}

	private static void units(City c, int... idCount) {
		for (int i = 0; i < idCount.length; i += 2)
			c.units.put(idCount[i], idCount[i + 1]);
	}

	private static void stationedUnits(Stationed s, int[] idCount) {
		for (int i = 0; i < idCount.length; i += 2)
			s.units.put(idCount[i], idCount[i + 1]);
	}

	/** Whether another player's ships block the city's port (IslandPart keeps the blockades). */
	private static boolean portBlocked(World w, Player p, City c) {
		for (Player b : w.part(IslandPart.class).blockades.getOrDefault(c, new ArrayList<Player>()))
			if (b != p)
				return true;
		return false;
	}

	/** The city's citizens as the town hall counts them (CityPart), less those recruited or sent out. */
	int citizens(City c) {
		return (60 + 70 * c.level()) * 9 / 10 - citizensTaken.getOrDefault(c, 0);
	}

	private void takeCitizens(City c, int n) {
		citizensTaken.merge(c, n, Integer::sum);
	}

	// ---- time passing -------------------------------------------------------------------------

	/**
	 * Finished orders join their city's units; arrived transports unload, and the ships of arrived
	 * or aborted movements (AdvisorPart takes those off World.movements) come free.
	 */
	private void update(World w) {
		long now = World.now();
		for (Queue q : queues.values())
			while (!q.orders.isEmpty() && q.headStart + q.orders.get(0).duration <= now) {
				Order o = q.orders.remove(0);
				for (Map.Entry<Unit, Integer> e : o.units.entrySet())
					q.city.units.merge(e.getKey().id, e.getValue(), Integer::sum);
				q.headStart += o.duration;
			}
		for (Iterator<Map.Entry<Movement, Integer>> it = shipsUsed.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Movement, Integer> e = it.next();
			Movement m = e.getKey();
			boolean aborted = !w.movements.contains(m);
			if (m.arrival > now && !aborted)
				continue;
			if (m.mission.equals("transport") && !aborted)
				for (int i = 0; i < 5; i++) {
					Integer n = m.cargo.get(Island.TRADEGOODS[i]);
					if (n != null)
						m.to.goods[i] = Math.min(m.to.capacity, m.to.goods[i] + n);
				}
			m.owner.freeTransporters = Math.min(m.owner.transporters, m.owner.freeTransporters + e.getValue());
			it.remove();
		}
	}

	/** The journey in seconds between two cities at a unit's speed (60 is a cargo ship's). */
	static long journey(City from, City to, int speed) {
		double dist = Math.hypot(from.island.x - to.island.x, from.island.y - to.island.y);
		return Math.max(600, Math.round(1200 * dist)) * 60 / speed;
	}

	static String time(long s) {
		if (s >= 3600)
			return s / 3600 + "h " + s % 3600 / 60 + "m";
		if (s >= 60)
			return s / 60 + "m " + s % 60 + "s";
		return s + "s";
	}

	private static City cityParam(World w, Request r, String name) {
		return w.city(r.getInt(name, -1));
	}

	private static String hidden(String name, Object value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + World.esc(String.valueOf(value)) + "\"/>";
	}

	/** A page of the view that shows, instead of its form, the game's error list. */
	private static String pageError(World w, Request r, String bodyId, String message) {
		return w.page(r, bodyId, "<div id=\"mainview\"><ul class=\"error\"><li>" + World.esc(message) + "</li></ul></div>");
	}

	// ---- barracks and shipyard ----------------------------------------------------------------

	private Queue queue(City c, String view) {
		return queues.computeIfAbsent(c.id + ":" + view, k -> new Queue(c));
	}

	private String barracks(World w, Request r) {
		update(w);
		String view = r.get("view");
		City c = w.city(r.getInt("id", r.getInt("cityId", -1)));
		if (c == null)
			c = r.player.current;
		if (c.owner != r.player)
			return w.error(r, "This city is not yours.");
		int pos = CityPart.position(c, r, view);
		if (pos < 0)
			return w.error(r, c.name + " has no " + view + ".");
		boolean ships = view.equals("shipyard");
		int level = c.buildings[pos].level;
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div class=\"buildingDescription\"><h1>")
				.append(ships ? "Shipyard" : "Barracks").append("</h1></div><form id=\"buildForm\" action=\"index.php\" method=\"post\">")
				.append(hidden("action", "CityScreen")).append(hidden("function", "buildUnits"))
				.append(hidden("actionRequest", w.actionRequest(r.player))).append(hidden("cityId", c.id)).append(hidden("position", pos))
				.append("<ul id=\"units\">");
		StringBuilder sliders = new StringBuilder();
		for (Unit u : UNITS) {
			if (u.ship() != ships)
				continue;
			sb.append("<li class=\"unit ").append(u.cls).append("\"><div class=\"unitinfo\"><h4>").append(u.name)
					.append("</h4></div><div class=\"forminput\">");
			if (u.level <= level) {
				sb.append("<input type=\"text\" class=\"textinput\" id=\"textfield_").append(u.cls).append("\" name=\"").append(u.id)
						.append("\" value=\"0\"/>");
				StringBuilder costs = new StringBuilder();
				for (int i = 0; i < COSTS.length; i++)
					if (u.costs[i] > 0)
						costs.append(COSTS[i]).append(':').append(u.costs[i]).append(',');
				costs.append("upkeep:").append(u.upkeep).append(",completiontime:").append(u.time);
				sliders.append("cCC.registerInput(sliders['slider_").append(u.cls).append("'],{").append(costs).append("},'")
						.append(u.id).append("','slider_").append(u.cls).append("','textfield_").append(u.cls).append("');\n");
			} else {
				sb.append(ships ? "Needs shipyard level " : "Needs barracks level ").append(u.level);
			}
			sb.append("</div></li>");
		}
		sb.append("</ul></form>");

		Queue q = queue(c, view);
		String countdown = "";
		if (!q.orders.isEmpty()) {
			long now = World.now(), end = q.headStart;
			sb.append("<div id=\"unitConstructionList\">");
			for (int i = 0; i < q.orders.size(); i++) {
				Order o = q.orders.get(i);
				end += o.duration;
				if (i == 0)
					countdown = "<script type=\"text/javascript\">getCountdown({enddate: " + end + ", currentdate: " + now
							+ ", el: 'queueCountdown'});</script>";
				sb.append("<div class=\"constructionBlock\"><h4>").append(i == 0 ? "In training" : "Waiting").append("</h4><div class=\"army_wrapper\">");
				for (Map.Entry<Unit, Integer> e : o.units.entrySet())
					sb.append("<div class=\"army").append(ships ? " ship" : "").append(" s").append(e.getKey().id)
							.append("\">\n<span class=\"textLabel\">").append(e.getKey().name).append("</span> ").append(e.getValue())
							.append("\n<div class=\"unitcounttextlabel\">").append(e.getValue()).append("</div></div>");
				sb.append("</div><div class=\"time\"").append(i == 0 ? " id=\"queueCountdown\"" : "").append(">").append(time(end - now))
						.append("</div><div class=\"buttonAbort\"><a href=\"javascript:abortUnits('?action=CityScreen&amp;function=abortUnits&amp;cityId=")
						.append(c.id).append("&amp;position=").append(pos).append("&amp;orderId=").append(o.id).append("&amp;actionRequest=")
						.append(w.actionRequest(r.player)).append("')\">Abort</a></div></div>");
			}
			sb.append("</div>");
		}
		sb.append("</div>").append(countdown).append("<script type=\"text/javascript\">var availableResourcesAtCity = {'citizens':")
				.append(citizens(c));
		for (int i = 0; i < 5; i++)
			sb.append(",'").append(Island.TRADEGOODS[i]).append("':").append(c.goods[i]);
		sb.append("};\n").append(sliders).append("</script>");
		return w.page(r, view, sb.toString());
	}

	/** The barracks or shipyard at the request's position; null if the position holds neither. */
	private static Building yard(City c, Request r) {
		Building b = c.building(r.getInt("position", -1));
		return b != null && (b.view.equals("barracks") || b.view.equals("shipyard")) ? b : null;
	}

	private String buildUnits(World w, Request r) {
		update(w);
		City c = cityParam(w, r, "cityId");
		if (c == null || c.owner != r.player)
			return w.error(r, "This city is not yours.");
		Building b = yard(c, r);
		if (b == null)
			return w.error(r, "There is no barracks or shipyard at this place.");
		boolean ships = b.view.equals("shipyard");
		Order o = new Order(w.nextId());
		int[] total = new int[COSTS.length];
		for (Unit u : UNITS) {
			int n = r.getInt("" + u.id, 0);
			if (n <= 0 || u.ship() != ships)
				continue;
			if (u.level > b.level)
				return w.error(r, u.name + " needs a higher level of the " + b.view + ".");
			o.units.put(u, n);
			o.duration += (long) n * u.time;
			for (int i = 0; i < COSTS.length; i++)
				total[i] += n * u.costs[i];
		}
		if (o.units.isEmpty())
			return w.error(r, "Choose at least one unit.");
		if (total[0] > citizens(c))
			return w.error(r, "There are not enough citizens in " + c.name + ".");
		for (int i = 0; i < 5; i++)
			if (total[i + 1] > c.goods[i])
				return w.error(r, "There is not enough " + Island.TRADEGOODS[i] + " in " + c.name + ".");
		takeCitizens(c, total[0]);
		for (int i = 0; i < 5; i++)
			c.goods[i] -= total[i + 1];
		Queue q = queue(c, b.view);
		if (q.orders.isEmpty())
			q.headStart = World.now();
		q.orders.add(o);
		r.params.put("id", "" + c.id);
		return w.show(r, b.view);
	}

	private String abortUnits(World w, Request r) {
		update(w);
		City c = cityParam(w, r, "cityId");
		if (c == null || c.owner != r.player)
			return w.error(r, "This city is not yours.");
		Building b = yard(c, r);
		if (b == null)
			return w.error(r, "There is no barracks or shipyard at this place.");
		Queue q = queue(c, b.view);
		int orderId = r.getInt("orderId", -1);
		for (int i = 0; i < q.orders.size(); i++) {
			Order o = q.orders.get(i);
			if (o.id != orderId)
				continue;
			q.orders.remove(i);
			if (i == 0)
				q.headStart = World.now();
			for (Map.Entry<Unit, Integer> e : o.units.entrySet()) {
				takeCitizens(c, -e.getValue() * e.getKey().costs[0]);
				for (int k = 0; k < 5; k++)
					c.goods[k] += e.getValue() * e.getKey().costs[k + 1];
			}
			r.params.put("id", "" + c.id);
			return w.show(r, b.view);
		}
		return w.error(r, "This order does not exist any more.");
	}

	// ---- transport ----------------------------------------------------------------------------

	/** Why goods cannot go from the player's current city to the target, or null. */
	private static String transportError(World w, Player p, City target) {
		City from = p.current;
		if (from.owner != p)
			return "Goods can only be sent from your own cities.";
		if (target == from)
			return "The goods are in " + target.name + " already.";
		if (target.owner.vacation)
			return target.owner.name + " is on vacation.";
		if (portBlocked(w, p, target))
			return "The port of " + target.name + " is blocked.";
		return null;
	}

	private String transport(World w, Request r) {
		update(w);
		City target = target(w, r);
		if (target == null)
			return w.error(r, "This city does not exist.");
		String error = transportError(w, r.player, target);
		if (error != null)
			return pageError(w, r, "transport", error);
		return w.page(r, "transport", "<div id=\"mainview\"><h1>Transport</h1><div id=\"missionSummary\"><ul>"
				+ "<li class=\"journeyTarget\"><span class=\"textLabel\">Target: </span>" + World.esc(target.name) + "</li>"
				+ "<li class=\"journeyTime\"><span class=\"textLabel\">Journey time: </span><span>" + time(journey(r.player.current, target, 60))
				+ "</span></li></ul></div><form id=\"transport\" action=\"index.php\" method=\"post\">"
				+ hidden("action", "transportOperations") + hidden("function", "loadTransportersWithFreight")
				+ hidden("actionRequest", w.actionRequest(r.player)) + hidden("id", target.island.id) + hidden("destinationCityId", target.id)
				+ "<input type=\"submit\" class=\"button\" value=\"Send goods\"/></form></div>");
	}

	private String loadTransporters(World w, Request r) {
		update(w);
		Player p = r.player;
		City target = target(w, r);
		if (target == null)
			return w.error(r, "This city does not exist.");
		String error = transportError(w, p, target);
		if (error != null)
			return w.error(r, error);
		City from = p.current;
		int[] cargo = new int[5];
		int total = 0;
		for (int i = 0; i < 5; i++) {
			cargo[i] = Math.max(0, r.getInt(CARGO[i], 0));
			if (cargo[i] > from.goods[i])
				return w.error(r, "There is not enough " + Island.TRADEGOODS[i] + " in " + from.name + ".");
			total += cargo[i];
		}
		if (total == 0)
			return w.error(r, "Choose the goods to send.");
		int ships = (total + 499) / 500;
		if (ships > p.freeTransporters)
			return w.error(r, "There are not enough free cargo ships.");
		long now = World.now();
		Movement m = new Movement(w.nextId(), p, "transport", from, target, now, now + journey(from, target, 60));
		for (int i = 0; i < 5; i++)
			if (cargo[i] > 0) {
				from.goods[i] -= cargo[i];
				m.cargo.put(Island.TRADEGOODS[i], cargo[i]);
			}
		p.freeTransporters -= ships;
		w.movements.add(m);
		shipsUsed.put(m, ships);
		return w.show(r, "militaryAdvisorMilitaryMovements");
	}

	// ---- colonize -----------------------------------------------------------------------------

	/** What keeps the player from founding a colony from the current city (empty when nothing). */
	private List<String> colonizeErrors(Player p, int wood, int ships) {
		List<String> errors = new ArrayList<String>();
		City from = p.current;
		if (from.owner != p) {
			errors.add("Colonists can only leave from your own cities.");
			return errors;
		}
		if (p.gold < COLONY_GOLD)
			errors.add("You need " + COLONY_GOLD + " gold.");
		if (from.goods[0] < COLONY_WOOD + wood)
			errors.add("You need " + (COLONY_WOOD + wood) + " wood in " + from.name + ".");
		if (citizens(from) < COLONY_CITIZENS)
			errors.add("You need " + COLONY_CITIZENS + " citizens in " + from.name + ".");
		if (p.freeTransporters < COLONY_SHIPS + ships)
			errors.add("You need " + (COLONY_SHIPS + ships) + " free cargo ships.");
		return errors;
	}

	/** The island if its place is free, or null after putting the error page in page[0]. */
	private static Island colonizePlace(World w, Request r, int island, int place, String[] page) {
		Island isl = w.islands.get(island);
		if (isl == null || place < 0 || place >= Island.PLACES)
			page[0] = w.error(r, "This place does not exist.");
		else if (isl.places[place] != null)
			page[0] = w.error(r, "Someone lives on this place already.");
		else if (isl.premium[place])
			page[0] = w.error(r, "This place can only be taken with a premium account.");
		else
			return isl;
		return null;
	}

	private String colonize(World w, Request r) {
		update(w);
		int[] at = r.get("position").isEmpty() ? lastPlace.get(r.player) : new int[] {r.getInt("id", -1), r.getInt("position", -1)};
		if (at == null)
			return w.error(r, "This place does not exist.");
		lastPlace.put(r.player, at);
		int place = at[1];
		String[] page = new String[1];
		Island isl = colonizePlace(w, r, at[0], place, page);
		if (isl == null)
			return page[0];
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div id=\"createColony\"><h1>Found a colony</h1><div class=\"costs\"><p>")
				.append("A new colony on ").append(World.esc(isl.name)).append(" costs:</p><ul class=\"resources\">")
				.append("<li class=\"gold\"><span class=\"textLabel\">Gold: </span>").append(COLONY_GOLD).append(" gold</li>")
				.append("<li class=\"citizens\"><span class=\"textLabel\">Citizens: </span>").append(COLONY_CITIZENS).append(" citizens</li>")
				.append("<li class=\"wood\"><span class=\"textLabel\">Wood: </span>").append(COLONY_WOOD).append(" wood</li></ul></div>");
		List<String> errors = colonizeErrors(r.player, 0, 0);
		if (!errors.isEmpty()) {
			sb.append("<div class=\"errors\"><ul>");
			for (String e : errors)
				sb.append("<li>").append(World.esc(e)).append("</li>");
			sb.append("</ul></div></div>");
		} else {
			sb.append("</div><form id=\"transport\" action=\"index.php\" method=\"post\">").append(hidden("action", "transportOperations"))
					.append(hidden("function", "startColonization")).append(hidden("actionRequest", w.actionRequest(r.player)))
					.append(hidden("islandId", isl.id)).append(hidden("desiredPosition", place)).append(hidden("capacity", 5))
					.append(hidden("max_capacity", 5)).append("<input type=\"submit\" class=\"button\" value=\"Found colony\"/></form>");
		}
		return w.page(r, "colonize", sb.append("</div>").toString());
	}

	private String startColonization(World w, Request r) {
		update(w);
		Player p = r.player;
		int place = r.getInt("desiredPosition", -1);
		String[] page = new String[1];
		Island isl = colonizePlace(w, r, r.getInt("islandId", -1), place, page);
		if (isl == null)
			return page[0];
		City from = p.current;
		int[] cargo = new int[5];
		int total = 0;
		for (int i = 0; i < 5; i++) {
			cargo[i] = Math.max(0, r.getInt(CARGO[i], 0));
			total += cargo[i];
		}
		List<String> errors = colonizeErrors(p, cargo[0], (total + 499) / 500);
		for (int i = 1; i < 5 && errors.isEmpty(); i++)
			if (cargo[i] > from.goods[i])
				errors.add("There is not enough " + Island.TRADEGOODS[i] + " in " + from.name + ".");
		if (!errors.isEmpty())
			return w.error(r, errors.get(0));
		p.gold -= COLONY_GOLD;
		takeCitizens(from, COLONY_CITIZENS);
		City colony = new City(w.nextId(), "Colony " + (p.cities.size() + 1), p, isl, place);
		colony.buildings[0] = new Building("townHall", 1);
		for (int i = 0; i < 5; i++) {
			from.goods[i] -= cargo[i] + (i == 0 ? COLONY_WOOD : 0);
			colony.goods[i] = cargo[i];
		}
		w.cities.add(colony);
		p.cities.add(colony);
		r.params.put("id", "" + isl.id);
		return w.show(r, "island");
	}

	// ---- moves of armies and fleets -----------------------------------------------------------

	/** view or function -> the mission a Movement records. */
	private static final Map<String, String> MISSIONS = new HashMap<String, String>();
	static {
		MISSIONS.put("deployArmy", "deployarmy");
		MISSIONS.put("deployFleet", "deployfleet");
		MISSIONS.put("plunder", "plunder");
		MISSIONS.put("occupy", "occupy");
		MISSIONS.put("defendCity", "defend");
		MISSIONS.put("blockade", "blockade");
		MISSIONS.put("defendPort", "defend_port");
	}

	/** The units the player has on hand in a city: its own units, or the troops standing there. */
	private static Map<Integer, Integer> onHand(World w, Player p, City c) {
		if (c.owner == p)
			return c.units;
		Map<Integer, Integer> units = new LinkedHashMap<Integer, Integer>();
		for (Stationed s : w.stationed)
			if (s.owner == p && s.at == c)
				for (Map.Entry<Integer, Integer> e : s.units.entrySet())
					units.merge(e.getKey(), e.getValue(), Integer::sum);
		return units;
	}

	/** Takes units from what the player has on hand in the city. */
	private void take(World w, Player p, City c, int id, int n) {
		if (c.owner == p) {
			if (c.units.get(id) == n)
				c.units.remove(id);
			else
				c.units.put(id, c.units.get(id) - n);
			return;
		}
		for (Iterator<Stationed> it = w.stationed.iterator(); it.hasNext() && n > 0; ) {
			Stationed s = it.next();
			if (s.owner != p || s.at != c || !s.units.containsKey(id))
				continue;
			int k = Math.min(n, s.units.get(id));
			s.units.put(id, s.units.get(id) - k);
			n -= k;
			if (s.units.get(id) == 0)
				s.units.remove(id);
			if (s.units.isEmpty()) {
				it.remove();
				armyIds.remove(s);
				if (!w.headerCities(p).contains(p.current))
					p.current = s.home;
			}
		}
	}

	/** Why the move may not go to the target, or null. */
	private static String moveError(World w, Player p, City target, String function, boolean fleet) {
		City from = p.current;
		if (target == from)
			return "The " + (fleet ? "ships are" : "troops are") + " in " + target.name + " already.";
		if (target.owner.vacation)
			return target.owner.name + " is on vacation.";
		boolean hostile = function.equals("plunder") || function.equals("occupy") || function.equals("blockade");
		if (hostile && target.owner == p)
			return "You cannot attack your own city.";
		if (hostile && p.ally != null && target.owner.ally == p.ally)
			return "You cannot attack a city of your own alliance.";
		boolean any = false;
		for (Map.Entry<Integer, Integer> e : onHand(w, p, from).entrySet())
			if (e.getValue() > 0 && e.getKey() < 300 == fleet)
				any = true;
		if (!any)
			return fleet ? "There are no ships in " + from.name + "." : "There are no troops in " + from.name + ".";
		return null;
	}

	/**
	 * The target of a transport or move: destinationCityId, or with barbarianVillage=1 the
	 * barbarian village of islandId (a city of its own that stands on none of the island's
	 * places); without either, the player's last target.
	 */
	private City target(World w, Request r) {
		City target;
		if (r.get("barbarianVillage").equals("1")) {
			Island isl = w.islands.get(r.getInt("islandId", -1));
			if (isl == null || !isl.barbarians)
				return null;
			target = villages.computeIfAbsent(isl, k -> {
				City keep = isl.places[0];
				City village = new City(w.nextId(), "Barbarian village", new Player(w.nextId(), "Barbarians", ""), isl, 0);
				isl.places[0] = keep;
				return village;
			});
		} else if (!r.get("destinationCityId").isEmpty()) {
			target = cityParam(w, r, "destinationCityId");
		} else {
			target = lastTarget.get(r.player);
		}
		if (target != null)
			lastTarget.put(r.player, target);
		return target;
	}

	private static String function(String view, boolean fleet) {
		return view.equals("deployment") ? (fleet ? "deployFleet" : "deployArmy") : view;
	}

	private static boolean fleet(String function) {
		return function.equals("deployFleet") || function.equals("blockade") || function.equals("defendPort");
	}

	private String moveView(World w, Request r) {
		update(w);
		String view = r.get("view");
		String function = function(view, r.get("deploymentType").equals("fleet"));
		boolean fleet = fleet(function);
		City target = target(w, r);
		if (target == null)
			return w.error(r, "This city does not exist.");
		String error = moveError(w, r.player, target, function, fleet);
		if (error != null)
			return pageError(w, r, view, error);
		City from = r.player.current;
		String what = fleet ? "ships" : "units";
		String title;
		switch (function) {
			case "deployArmy": title = "Deploy troops"; break;
			case "deployFleet": title = "Deploy fleet"; break;
			case "plunder": title = "Pillage"; break;
			case "occupy": title = "Occupy town"; break;
			case "defendCity": title = "Defend town"; break;
			case "blockade": title = "Blockade port"; break;
			default: title = "Defend port";
		}
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>").append(title).append("</h1><div id=\"selectArmy\"><div class=\"content\"><p>")
				.append("Choose the ").append(what).append(" to send from ").append(World.esc(from.name)).append(" to ")
				.append(World.esc(target.name)).append(".</p></div></div><form action=\"index.php\" method=\"post\">")
				.append(hidden("action", "transportOperations")).append(hidden("function", function))
				.append(hidden("actionRequest", w.actionRequest(r.player))).append(hidden("islandId", target.island.id))
				.append(hidden("destinationCityId", target.id))
				.append(villages.containsValue(target) ? hidden("barbarianVillage", 1) : "")
				.append("<div class=\"targetName\"><span class=\"textLabel\">Target: </span>").append(World.esc(target.name))
				.append("</div><ul class=\"assignUnits\">");
		StringBuilder times = new StringBuilder();
		for (Unit u : UNITS) {
			Integer n = onHand(w, r.player, from).get(u.id);
			if (n == null || n <= 0 || u.ship() != fleet)
				continue;
			long t = journey(from, target, u.speed);
			sb.append("<li class=\"").append(u.cls).append("\"><div class=\"amount\"><span class=\"textLabel\">").append(u.name)
					.append(": </span>").append(n).append("</div><input type=\"text\" class=\"textfield\" name=\"cargo_")
					.append(fleet ? "fleet_" : "army_").append(u.id).append("\" value=\"0\"/>");
			// Armies carry each unit's time and weight in a script of its own; fleets register
			// their times with one controller at the end of the page.
			if (!fleet)
				sb.append("<script type=\"text/javascript\">var s = sliders['slider_").append(u.id).append("']; s.unitJourneyTime=")
						.append(t).append("; s.weight=").append(u.weight).append(";</script>");
			else
				times.append("jDC.registerInput(i").append(u.id).append(", ").append(t).append(");\n");
			sb.append("</li>");
		}
		sb.append("</ul></form></div>");
		if (!fleet)
			sb.append("<script type=\"text/javascript\">var transporterDisplay = document.getElementById('transporters');\n")
					.append("var atc = new armyTransportController(").append(r.player.freeTransporters).append(", ")
					.append(r.player.transporters).append(", 500, 0, transporterDisplay, 0, ").append(journey(from, target, 60))
					.append(");</script>");
		else
			sb.append("<script type=\"text/javascript\">var jDC = new journeyDurationController('journeyTime');\n").append(times)
					.append("</script>");
		return w.page(r, view, sb.toString());
	}

	private String move(World w, Request r) {
		update(w);
		Player p = r.player;
		String function = r.get("function");
		boolean fleet = fleet(function);
		City target = target(w, r);
		if (target == null)
			return w.error(r, "This city does not exist.");
		String error = moveError(w, p, target, function, fleet);
		if (error != null)
			return w.error(r, error);
		City from = p.current;
		Map<Integer, Integer> hand = onHand(w, p, from);
		Map<Unit, Integer> chosen = new LinkedHashMap<Unit, Integer>();
		int weight = 0;
		long duration = fleet ? 0 : journey(from, target, 60);
		for (Unit u : UNITS) {
			int n = r.getInt("cargo_" + (fleet ? "fleet_" : "army_") + u.id, 0);
			if (n <= 0 || u.ship() != fleet)
				continue;
			Integer has = hand.get(u.id);
			if (has == null || has < n)
				return w.error(r, "There are not so many " + u.name + " units in " + from.name + ".");
			chosen.put(u, n);
			weight += n * u.weight;
			duration = Math.max(duration, journey(from, target, u.speed));
		}
		if (chosen.isEmpty())
			return w.error(r, "Choose at least one unit.");
		int ships = fleet ? 0 : (weight + 499) / 500 + (function.equals("plunder") ? Math.max(0, r.getInt("transporter", 0)) : 0);
		if (ships > p.freeTransporters)
			return w.error(r, "There are not enough free cargo ships.");
		long now = World.now();
		Movement m = new Movement(w.nextId(), p, MISSIONS.get(function), from, target, now, now + duration);
		for (Map.Entry<Unit, Integer> e : chosen.entrySet()) {
			take(w, p, from, e.getKey().id, e.getValue());
			m.cargo.put("" + e.getKey().id, e.getValue());
		}
		p.freeTransporters -= ships;
		w.movements.add(m);
		shipsUsed.put(m, ships);
		return w.show(r, "militaryAdvisorMilitaryMovements");
	}

	// ---- troops in other cities ---------------------------------------------------------------

	private int armyId(World w, Stationed s) {
		return armyIds.computeIfAbsent(s, k -> w.nextId());
	}

	private Stationed army(World w, Request r) {
		int id = r.getInt("armyId", r.getInt("fleetId", -1));
		for (Stationed s : w.stationed)
			if (s.owner == r.player && armyId(w, s) == id)
				return s;
		return null;
	}

	private static boolean isFleet(Stationed s) {
		for (int id : s.units.keySet())
			if (id >= 300)
				return false;
		return true;
	}

	private static void troops(StringBuilder sb, Stationed s) {
		sb.append("<td class=\"troops\">");
		for (Map.Entry<Integer, Integer> e : s.units.entrySet())
			sb.append("<div class=\"unit ").append(unit(e.getKey()).cls).append("\">").append(e.getValue()).append("</div>");
		sb.append("</td>");
	}

	private String relatedCities(World w, Request r) {
		update(w);
		Player p = r.player;
		City c = w.city(r.getInt("id", -1));
		if (c == null)
			c = p.current;
		if (!w.headerCities(p).contains(c))
			return w.error(r, "You have no troops in this city.");
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Troops in ").append(World.esc(c.name))
				.append("</h1><table class=\"table01\"><tr><th>Army</th><th>Units</th><th>Action</th></tr>");
		for (Stationed s : w.stationed) {
			if (s.owner != p || (s.at != c && s.home != c) || s.units.isEmpty())
				continue;
			int id = armyId(w, s);
			int weight = 0;
			for (Map.Entry<Integer, Integer> e : s.units.entrySet())
				weight += e.getValue() * unit(e.getKey()).weight;
			sb.append("<tr><td><div class=\"dropper\">").append(s.occupying ? "Occupying " : "Stationed in ").append(World.esc(s.at.name))
					.append("</div><form action=\"index.php\" method=\"post\">")
					.append(hidden(isFleet(s) ? "fleetId" : "armyId", id)).append("<select name=\"newHomeCity\">");
			for (City home : p.cities)
				sb.append("<option value=\"").append(home.id).append("\"").append(home == s.home ? " selected=\"selected\"" : "").append(">")
						.append(World.esc(home.name)).append("</option>");
			sb.append("</select></form></td>");
			troops(sb, s);
			sb.append("<td class=\"rowAction\"><a href=\"?action=transportOperations&amp;function=withdrawArmy&amp;")
					.append(isFleet(s) ? "fleetId=" : "armyId=").append(id).append("&amp;id=").append(c.id).append("&amp;actionRequest=")
					.append(w.actionRequest(p)).append("\">Retreat</a><span class=\"neededTransporters\">").append((weight + 499) / 500)
					.append("</span></td></tr>");
		}
		for (Stationed s : w.stationed) {
			if (s.owner == p || s.at != c || s.units.isEmpty())
				continue;
			sb.append("<tr><td><div class=\"general\">").append(World.esc(s.owner.name)).append("</div><div class=\"city\">")
					.append(World.esc(s.home.name)).append("</div></td>");
			troops(sb, s);
			sb.append("<td></td></tr>");
		}
		return w.page(r, "relatedCities", sb.append("</table></div>").toString());
	}

	/** The troops go home at once: their units join the home city's. */
	private String withdrawArmy(World w, Request r) {
		update(w);
		Player p = r.player;
		Stationed s = army(w, r);
		if (s == null)
			return w.error(r, "This army does not exist.");
		for (Map.Entry<Integer, Integer> e : s.units.entrySet())
			s.home.units.merge(e.getKey(), e.getValue(), Integer::sum);
		w.stationed.remove(s);
		armyIds.remove(s);
		if (!w.headerCities(p).contains(p.current))
			p.current = s.home;
		City shown = w.city(r.getInt("id", -1));
		if (shown == null || !w.headerCities(p).contains(shown))
			r.params.put("id", "" + p.current.id);
		return w.show(r, "relatedCities");
	}

	private String changeHomeCity(World w, Request r) {
		update(w);
		Stationed s = army(w, r);
		City home = cityParam(w, r, "newHomeCity");
		if (s == null)
			return w.error(r, "This army does not exist.");
		if (home == null || home.owner != r.player)
			return w.error(r, "Only one of your own cities can be the home of your troops.");
		s.home = home;
		return w.show(r, "relatedCities");
	}
}
