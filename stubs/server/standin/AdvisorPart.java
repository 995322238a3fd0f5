/*
 * Stand-in game server (see GameServer): the advisors. Trade messages (tradeAdvisor),
 * troop movements with their abort link and the combat reports (militaryAdvisor*), research
 * (researchAdvisor, Advisor/doResearch) and the advisors' states in the header. The diplomacy
 * pages (messages, alliance, sending a message) are in AdvisorPartMessages.
 */
package standin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvisorPart implements Part {
	/** A trade message: who sent it from which city, when, and the lines of its subject. */
	static class TradeMessage {
		final Player from;
		final City fromCity, toCity;
		final long date;
		final String subject;
		final String[] lines;
		boolean read;

		TradeMessage(Player from, City fromCity, City toCity, long date, String subject, String... lines) {
			this.from = from;
			this.fromCity = fromCity;
			this.toCity = toCity;
			this.date = date;
			this.subject = subject;
			this.lines = lines;
		}
	}

	/** A combat report: a battle (units per participant, result, loot) or a plain text report. */
	static class Report {
		final int id;
		final long date;
		final String subject;
		/** "won", "lost", or "" for a report that is no battle. */
		final String result;
		boolean isNew = true;
		/** A plain report's text; null for a battle. */
		String text;
		String attacker, defender, winners, losers;
		/** The unit names of the battle's columns. */
		String[] units;
		/** Per participant: name, "textgreen" (the player's side) or "textred", one count per unit. */
		final List<String[]> rows = new ArrayList<String[]>();
		/** Goods taken: "wood", ... -> amount. */
		final Map<String, Integer> loot = new LinkedHashMap<String, Integer>();

		Report(int id, long date, String subject, String result) {
			this.id = id;
			this.date = date;
			this.subject = subject;
			this.result = result;
		}
	}

	/** A science: its id, name, research points and the science it needs first (0 for none). */
	static class Science {
		final int id, cost, requires;
		final String name;

		Science(int id, String name, int cost, int requires) {
			this.id = id;
			this.name = name;
			this.cost = cost;
			this.requires = requires;
		}
	}

	static final String[] FIELDS = {"seafaring", "economy", "knowledge", "military"};
	/** The sciences of each field of FIELDS, researched in this order. */
	static final Science[][] SCIENCES = {
			{new Science(1010, "Hull Building", 3000, 0), new Science(1020, "Star Charts", 5000, 0),
					new Science(1030, "Harbour Cranes", 9000, 3020)},
			{new Science(2020, "Pulleys", 800, 0), new Science(2060, "Surveying", 1500, 0),
					new Science(2100, "Levelling", 2500, 0)},
			{new Science(3010, "Wells", 1000, 2060), new Science(3020, "Scrolls", 2000, 0),
					new Science(3030, "Libraries", 4000, 0)},
			{new Science(4010, "Drills", 500, 0), new Science(4020, "Fortification", 1200, 0),
					new Science(4030, "Siege Craft", 6000, 1020)}};
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

	final AdvisorPartMessages messages = new AdvisorPartMessages();
	/** The world this part serves (for the header's advisor states). */
	private World world;
	final Map<Player, List<TradeMessage>> trade = new HashMap<Player, List<TradeMessage>>();
	final Map<Player, List<Report>> reports = new HashMap<Player, List<Report>>();
	/** Research points a player had at pointsTime (seconds). */
	final Map<Player, Double> points = new HashMap<Player, Double>();
	final Map<Player, Long> pointsTime = new HashMap<Player, Long>();

	public void register(World w) {
		world = w;
		w.view("tradeAdvisor", this::tradeAdvisor);
		w.view("militaryAdvisorMilitaryMovements", this::movements);
		w.view("militaryAdvisorCombatReports", this::combatReports);
		w.view("militaryAdvisorReportView", this::reportView);
		w.action("transportOperations/abortFleetOperation", this::abortMovement);
		w.view("researchAdvisor", this::researchAdvisor);
		w.action("Advisor/doResearch", this::doResearch);
		messages.register(w);
	}

	public void seed(World w) {
		messages.seed(w);
	}

	/**
	 * A new account: two trade messages, movements going out (a transport, troops) and coming in
	 * (a friendly transport, a pillage), three combat reports and its first inbox messages.
	 */
	public void newAccount(World w, Player p) {
		City polis = p.cities.get(0), colonia = p.cities.get(1);
		City agora = w.player("Helena").cities.get(0), knossos = w.player("Ariadne").cities.get(0);
		City persepolis = w.player("Darius").cities.get(0), vostok = w.player("Boris").cities.get(0);
		long now = World.now();

		List<TradeMessage> t = trades(p);
		t.add(new TradeMessage(agora.owner, agora, polis, now - 1800, "Goods delivered to " + polis.name + ":", "Wood: 300", "Wine: 100"));
		t.add(new TradeMessage(knossos.owner, knossos, colonia, now - 5400, "Goods delivered to " + colonia.name + ":", "Marble: 200"));

		Movement m = new Movement(w.nextId(), p, "transport", polis, agora, now - 120, now + 1080);
		m.cargo.put("wood", 400);
		m.cargo.put("marble", 100);
		w.movements.add(m);
		m = new Movement(w.nextId(), p, "deployarmy", polis, colonia, now - 60, now + 2340);
		m.cargo.put("301", 10);
		m.cargo.put("303", 4);
		w.movements.add(m);
		m = new Movement(w.nextId(), agora.owner, "transport", agora, polis, now - 300, now + 600);
		m.cargo.put("wine", 250);
		w.movements.add(m);
		m = new Movement(w.nextId(), persepolis.owner, "plunder", persepolis, polis, now - 600, now + 3000);
		m.cargo.put("302", 8);
		m.cargo.put("301", 12);
		w.movements.add(m);

		List<Report> list = reports(p);
		Report r = new Report(w.nextId(), now - 900, "Battle for " + persepolis.name, "won");
		r.attacker = p.name + " (" + polis.name + ")";
		r.defender = persepolis.owner.name + " (" + persepolis.name + ")";
		r.units = new String[] {"slinger", "swordsman", "phalanx"};
		r.rows.add(new String[] {p.name, "textgreen", "20 (-3)", "10 (-1)", "-"});
		r.rows.add(new String[] {persepolis.owner.name, "textred", "8 (-8)", "-", "5 (-5)"});
		r.winners = "Winner: " + p.name;
		r.losers = "Loser: " + persepolis.owner.name;
		r.loot.put("wood", 150);
		r.loot.put("wine", 80);
		list.add(r);
		r = new Report(w.nextId(), now - 7200, "Battle for " + polis.name, "lost");
		r.isNew = false;
		r.attacker = persepolis.owner.name + " (" + persepolis.name + "), " + vostok.owner.name + " (" + vostok.name + ")";
		r.defender = p.name + " (" + polis.name + ")";
		r.units = new String[] {"slinger", "phalanx", "archer", "ram"};
		r.rows.add(new String[] {persepolis.owner.name, "textred", "30 (-6)", "10 (-2)", "-", "2 (0)"});
		r.rows.add(new String[] {vostok.owner.name, "textred", "-", "12 (-4)", "15 (-3)", "-"});
		r.rows.add(new String[] {p.name, "textgreen", "15 (-15)", "6 (-6)", "-", "-"});
		r.winners = "Winners: " + persepolis.owner.name + ", " + vostok.owner.name;
		r.losers = "Loser: " + p.name;
		r.loot.put("wood", 100);
		r.loot.put("marble", 40);
		list.add(r);
		r = new Report(w.nextId(), now - 3600, "Troops arrived in " + agora.name, "");
		r.text = "Your troops from " + polis.name + " have arrived in " + agora.name + " and are stationed there.";
		list.add(r);

		messages.newAccount(w, p);
	}

	/**
	 * Sets the states of trade, research and diplomacy in the header (World.advisors): active while
	 * trade messages are unread, a science can be researched, or diplomacy messages are unread.
	 */
	void advisors(Player p, int[] state) {
		for (TradeMessage t : trades(p))
			if (!t.read)
				state[0] = Math.max(state[0], 1);
		for (int f = 0; f < FIELDS.length; f++)
			if (canResearch(p, f) == null)
				state[2] = Math.max(state[2], 1);
		if (messages.unread(p))
			state[3] = Math.max(state[3], 1);
	}

	List<TradeMessage> trades(Player p) {
		return trade.computeIfAbsent(p, k -> new ArrayList<TradeMessage>());
	}

	List<Report> reports(Player p) {
		return reports.computeIfAbsent(p, k -> new ArrayList<Report>());
	}

	static String date(long seconds) {
		return DATE.format(Instant.ofEpochSecond(seconds));
	}

	/** A link to the city's island, as the game's pages write it. */
	static String cityLink(City c) {
		return "<a href=\"?view=island&amp;id=" + c.island.id + "&amp;selectCity=" + c.id + "\">" + World.esc(c.name) + "</a>";
	}

	/** Remaining time as the game writes it: 1h 02m 05s. */
	static String duration(long seconds) {
		if (seconds <= 0)
			return "-";
		long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		return (h > 0 ? h + "h " : "") + (h > 0 || m > 0 ? String.format("%02dm ", m) : "") + String.format("%02ds", s);
	}

	// ---- trade advisor ----

	/** The trade messages, newest first; viewing them marks them read. */
	private String tradeAdvisor(World w, Request r) {
		List<TradeMessage> list = new ArrayList<TradeMessage>(trades(r.player));
		list.sort((a, b) -> Long.compare(b.date, a.date));
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Trade advisor</h1><table id=\"inboxCity\">"
				+ "<thead><tr><th>Town</th><th>Date</th><th>From</th><th>Subject</th></tr></thead><tbody>");
		for (TradeMessage t : list) {
			sb.append("<tr><td class=\"city\">").append(World.esc(t.toCity.name)).append("</td><td class=\"date\">")
					.append(date(t.date)).append("</td><td><a href=\"?view=island&amp;id=").append(t.fromCity.island.id)
					.append("&amp;selectCity=").append(t.fromCity.id).append("\">").append(World.esc(t.from.name))
					.append("</a></td><td class=\"subject\">").append(World.esc(t.subject)).append("<ul>");
			for (String line : t.lines)
				sb.append("<li>").append(World.esc(line)).append("</li>");
			sb.append("</ul></td></tr>");
			t.read = true;
		}
		sb.append("</tbody></table></div>");
		return w.page(r, "tradeAdvisor", sb.toString());
	}

	// ---- military advisor ----

	static final Map<String, String> MISSIONS = new HashMap<String, String>();
	static {
		MISSIONS.put("transport", "Transport");
		MISSIONS.put("deployarmy", "Deploy troops");
		MISSIONS.put("deployfleet", "Deploy fleet");
		MISSIONS.put("plunder", "Pillage");
		MISSIONS.put("occupy", "Occupy town");
		MISSIONS.put("defend", "Defend town");
		MISSIONS.put("blockade", "Blockade port");
		MISSIONS.put("defend_port", "Defend port");
	}

	/** The image of a cargo entry: a good's icon or the unit's picture s<unit id>. */
	static String cargoImage(String key) {
		if (key.equals("crystal"))
			return "icon_glass";
		for (String g : Island.TRADEGOODS)
			if (g.equals(key))
				return "icon_" + key;
		return "s" + key;
	}

	/**
	 * The movements on their way that concern the player: its own and those heading for its
	 * cities, soonest first. Each row: icon, countdown cell (fleetRow<id>), arrival, units and
	 * mission, origin, (no return arrow), mission icon, arrow, target, abort link for its own; the
	 * countdowns are in the last script.
	 */
	private String movements(World w, Request r) {
		Player p = r.player;
		long now = World.now();
		List<Movement> list = new ArrayList<Movement>();
		for (Movement m : w.movements)
			if (m.arrival > now && (m.owner == p || m.to.owner == p || m.from.owner == p))
				list.add(m);
		list.sort((a, b) -> Long.compare(a.arrival, b.arrival));
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Military advisor</h1><div id=\"fleetMovements\"><table>"
				+ "<tr><td>Time</td><td>Units</td><td>Origin</td><td>Mission</td><td>Target</td><td>Action</td></tr>");
		StringBuilder script = new StringBuilder();
		for (Movement m : list) {
			boolean hostile = m.owner != p && m.to.owner == p && !m.mission.equals("transport");
			String mission = MISSIONS.containsKey(m.mission) ? MISSIONS.get(m.mission) : m.mission;
			sb.append("<tr><td><img src=\"/img/").append(hostile ? "bang_soldier" : "icon_time").append(".gif\" alt=\"\"/></td>")
					.append("<td id=\"fleetRow").append(m.id).append("\">").append(duration(m.arrival - now)).append("</td>")
					.append("<td>").append(date(m.arrival)).append("</td><td><div class=\"unitBoxes\">");
			for (Map.Entry<String, Integer> c : m.cargo.entrySet())
				sb.append("<div class=\"unitBox\"><img src=\"/img/").append(cargoImage(c.getKey())).append(".gif\" alt=\"\"/><span class=\"count\">")
						.append(c.getValue()).append("</span></div>");
			sb.append("</div>").append(mission).append("</td>")
					.append("<td>").append(cityLink(m.from)).append(" (").append(World.esc(m.from.owner.name)).append(")</td><td></td>")
					.append("<td><img src=\"/img/mission_").append(m.mission).append(".gif\" title=\"").append(mission).append("\"/></td>")
					.append("<td><img src=\"/img/arrow_right_green.gif\" alt=\"\"/></td>")
					.append("<td>").append(cityLink(m.to)).append(" (").append(World.esc(m.to.owner.name)).append(")</td><td>");
			if (m.owner == p)
				sb.append("<a href=\"?action=transportOperations&amp;function=abortFleetOperation&amp;eventId=").append(m.id)
						.append("&amp;actionRequest=").append(w.actionRequest(p)).append("\"><img src=\"/img/btn_abort.gif\" title=\"Abort\"/></a>");
			sb.append("</td></tr>");
			script.append("getCountdown({el: \"fleetRow").append(m.id).append("\", enddate: ").append(m.arrival)
					.append(", currentdate: ").append(now).append(", interval: 1000});\n");
		}
		sb.append("</table></div></div><script type=\"text/javascript\">").append(script).append("</script>");
		return w.page(r, "militaryAdvisorMilitaryMovements", sb.toString());
	}

	/**
	 * Aborts one of the player's movements on its way: it ends at once and its goods and units are
	 * back in the town it left. The ships it used stay MilitaryPart's to free.
	 */
	private String abortMovement(World w, Request r) {
		int id = r.getInt("eventId", -1);
		Movement m = null;
		for (Movement x : w.movements)
			if (x.id == id)
				m = x;
		if (m == null || m.owner != r.player || m.arrival <= World.now())
			return w.error(r, "This movement cannot be aborted.");
		w.movements.remove(m);
		for (Map.Entry<String, Integer> c : m.cargo.entrySet()) {
			int g = Arrays.asList(Island.TRADEGOODS).indexOf(c.getKey());
			if (g >= 0)
				m.from.goods[g] += c.getValue();
			else if (c.getKey().matches("\\d+"))
				m.from.units.merge(Integer.parseInt(c.getKey()), c.getValue(), Integer::sum);
		}
		return w.show(r, "militaryAdvisorMilitaryMovements");
	}

	/** The player's combat reports, newest first: checkbox combatId[<id>], date, subject (won/lost/new). */
	private String combatReports(World w, Request r) {
		List<Report> list = new ArrayList<Report>(reports(r.player));
		list.sort((a, b) -> Long.compare(b.date, a.date));
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Military advisor</h1><div id=\"troopsOverview\">");
		if (!list.isEmpty()) {
			sb.append("<table><tr><th></th><th>Date</th><th>Subject</th></tr>");
			for (Report rep : list) {
				String cls = (rep.result + (rep.isNew ? " new" : "")).trim();
				sb.append("<tr><td><input type=\"checkbox\" name=\"combatId[").append(rep.id).append("]\" value=\"1\"/></td><td class=\"date\">")
						.append(date(rep.date)).append("</td><td class=\"subject").append(cls.isEmpty() ? "" : " " + cls)
						.append("\"><a href=\"/index.php?view=militaryAdvisorReportView&amp;combatId=").append(rep.id).append("\">")
						.append(World.esc(rep.subject)).append("</a></td></tr>");
			}
			sb.append("</table>");
		} else {
			sb.append("<p>There are no combat reports.</p>");
		}
		sb.append("</div></div>");
		return w.page(r, "militaryAdvisorCombatReports", sb.toString());
	}

	/** One report, which is no longer new: a battle's sides, unit table, result and loot, or its text. */
	private String reportView(World w, Request r) {
		Report rep = null;
		for (Report x : reports(r.player))
			if (x.id == r.getInt("combatId", -1))
				rep = x;
		if (rep == null)
			return w.error(r, "This report does not exist.");
		rep.isNew = false;
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><div id=\"troopsReport\"><h3 class=\"header\">")
				.append(World.esc(rep.subject)).append(" (").append(date(rep.date)).append(")</h3>");
		if (rep.text != null) {
			sb.append("<p>").append(World.esc(rep.text)).append("</p>");
		} else {
			sb.append("<div class=\"attacker\"><label>Attacker:</label> <span>").append(World.esc(rep.attacker)).append("</span></div>")
					.append("<div class=\"defender\"><label>Defender:</label> <span>").append(World.esc(rep.defender)).append("</span></div>")
					.append("<table class=\"overview\"><tr><td class=\"headline\"><div class=\"col1\">Units</div>");
			for (String u : rep.units)
				sb.append("<div class=\"unit ").append(u).append("\">").append(u).append("</div>");
			sb.append("</td></tr>");
			for (String[] row : rep.rows) {
				sb.append("<tr class=\"").append(row[1]).append("\"><td class=\"firstCol\">").append(World.esc(row[0])).append("</td>");
				for (int i = 2; i < row.length; i++)
					sb.append("<td class=\"numbers\">").append(row[i]).append("</td>");
				sb.append("</tr>");
			}
			sb.append("</table><div class=\"result\"><div class=\"winners\">").append(World.esc(rep.winners)).append("</div>")
					.append("<div class=\"losers\">").append(World.esc(rep.losers)).append("</div>");
			if (!rep.loot.isEmpty()) {
				sb.append("<div class=\"booty\"><h5>Loot:</h5><ul class=\"resources\">");
				for (Map.Entry<String, Integer> l : rep.loot.entrySet())
					sb.append("<li class=\"").append(l.getKey()).append("\">").append(Character.toUpperCase(l.getKey().charAt(0)))
							.append(l.getKey().substring(1)).append(": ").append(l.getValue()).append("</li>");
				sb.append("</ul></div>");
			}
			sb.append("</div>");
		}
		sb.append("</div></div>");
		return w.page(r, "militaryAdvisorReportView", sb.toString());
	}

	// ---- research advisor ----

	/** Scientists at work in the player's academies (CityPart), and so its research points per hour. */
	int scientists(Player p) {
		int n = 0;
		for (City c : p.cities)
			n += world.part(CityPart.class).scientists.getOrDefault(c, 0);
		return n;
	}

	/** The player's research points now: 1200 to start with, then its scientists' work. */
	double points(Player p) {
		long now = World.now();
		if (!points.containsKey(p)) {
			points.put(p, 1200.0);
			pointsTime.put(p, now);
		}
		return points.get(p) + scientists(p) * (now - pointsTime.get(p)) / 3600.0;
	}

	/** The next science of the field not researched yet, or null when all are. */
	static Science next(Player p, int field) {
		for (Science s : SCIENCES[field])
			if (!p.research.contains(s.id))
				return s;
		return null;
	}

	static Science science(int id) {
		for (Science[] f : SCIENCES)
			for (Science s : f)
				if (s.id == id)
					return s;
		return null;
	}

	/** Why the field's next science cannot be researched now, or null when it can. */
	String canResearch(Player p, int field) {
		Science s = next(p, field);
		if (s == null)
			return "All sciences of this field are researched.";
		if (s.requires != 0 && !p.research.contains(s.requires))
			return "It needs " + science(s.requires).name + " first.";
		if (points(p) < s.cost)
			return "Not enough research points.";
		return null;
	}

	/**
	 * Scientists, points and points per hour, then the four fields with their next science: one
	 * that can be researched (its points), one that lacks points (points, note and time to wait),
	 * one that needs another science first (a link to it).
	 */
	private String researchAdvisor(World w, Request r) {
		Player p = r.player;
		long have = (long) points(p);
		int perHour = scientists(p);
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Research advisor</h1><ul class=\"researchLeftMenu\">")
				.append("<li class=\"scientists\">Scientists: ").append(perHour).append("</li><li class=\"points\">Research points: ").append(have)
				.append("</li><li class=\"time\">Per hour: ").append(perHour).append("</li></ul><ul class=\"researchTypes\">");
		for (int f = 0; f < FIELDS.length; f++) {
			Science s = next(p, f);
			Science shown = s != null ? s : SCIENCES[f][SCIENCES[f].length - 1];
			sb.append("<li class=\"researchType ").append(FIELDS[f]).append("\"><h4><a href=\"?view=researchDetail&amp;researchId=")
					.append(shown.id).append("\">").append(shown.name).append("</a></h4>");
			if (s == null) {
				sb.append("<ul><li class=\"researchPoints\">0</li></ul><div class=\"researchButton2\">All researched</div>")
						.append("<div class=\"researchTime\">All sciences of this field are researched.</div>");
			} else if (s.requires != 0 && !p.research.contains(s.requires)) {
				Science need = science(s.requires);
				sb.append("<div class=\"researchButton2\">Needs <a href=\"?view=researchDetail&amp;researchId=").append(need.id)
						.append("\">").append(need.name).append("</a></div>");
			} else if (have < s.cost) {
				sb.append("<ul><li class=\"researchPoints\">").append(s.cost).append("</li></ul>")
						.append("<div class=\"researchButton2\">Not enough research points</div><div class=\"researchTime\">")
						.append(perHour > 0 ? "Ready in " + duration((long) Math.ceil((s.cost - have) * 3600.0 / perHour)) : "No scientists at work")
						.append("</div>");
			} else {
				sb.append("<ul><li class=\"researchPoints\">").append(s.cost).append("</li></ul>");
			}
			sb.append("</li>");
		}
		sb.append("</ul></div>");
		return w.page(r, "researchAdvisor", sb.toString());
	}

	/** Researches the next science of the field given by "type" and pays its points. */
	private String doResearch(World w, Request r) {
		Player p = r.player;
		int f = Arrays.asList(FIELDS).indexOf(r.get("type"));
		if (f < 0)
			return w.error(r, "This field of research does not exist.");
		String why = canResearch(p, f);
		if (why != null)
			return w.error(r, why);
		Science s = next(p, f);
		points.put(p, points(p) - s.cost);
		pointsTime.put(p, World.now());
		p.research.add(s.id);
		return w.show(r, "researchAdvisor");
	}
}
