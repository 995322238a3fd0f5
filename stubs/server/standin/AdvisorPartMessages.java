/*
 * Stand-in game server (see GameServer): the advisors' diplomacy (see AdvisorPart). The inbox and
 * outbox (diplomacyAdvisor, diplomacyAdvisorOutBox, paged by start=), marking read and deleting
 * (Messages/processUserMessage, Messages/markMessageAsRead), the alliance page
 * (diplomacyAdvisorAlly) and writing a message to a player or an alliance (sendIKMessage,
 * Messages/send).
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvisorPartMessages {
	/** Messages a page of the inbox or outbox shows. */
	static final int PAGE = 5;
	/** msgType of a message to a player, and the subjects of a message to an alliance. */
	static final int TO_PLAYER = 50;
	static final String[][] ALLY_SUBJECTS = {{"51", "Circular message"}, {"52", "Alliance news"}, {"53", "Call for help"}};

	/** A message in one player's inbox or outbox. */
	static class Mail {
		final int id;
		final Player from;
		/** Whom it was sent to, as the outbox shows it: a player's or an alliance's name. */
		final String to;
		final String subject, text;
		final long date;
		boolean read;

		Mail(int id, Player from, String to, String subject, String text, long date) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.subject = subject;
			this.text = text;
			this.date = date;
		}
	}

	/** Each player's inbox and outbox, newest first. */
	final Map<Player, List<Mail>> inbox = new HashMap<Player, List<Mail>>();
	final Map<Player, List<Mail>> outbox = new HashMap<Player, List<Mail>>();

	void register(World w) {
		w.view("diplomacyAdvisor", this::inboxPage);
		w.view("diplomacyAdvisorOutBox", this::outboxPage);
		w.action("Messages/processUserMessage", this::process);
		w.action("Messages/markMessageAsRead", this::markAsRead);
		w.view("diplomacyAdvisorAlly", this::ally);
		w.view("sendIKMessage", this::sendPage);
		w.action("Messages/send", this::send);
	}

	/** Boris, on vacation, is a member of the Sea League too, so its page shows every status. */
	void seed(World w) {
		Player boris = w.player("Boris");
		Alliance sea = w.alliances.get(0);
		boris.ally = sea;
		sea.members.add(boris);
	}

	/** A new account's first messages: more than one page, one of them read. */
	void newAccount(World w, Player p) {
		Player helena = w.player("Helena"), ariadne = w.player("Ariadne"), darius = w.player("Darius");
		long now = World.now();
		Object[][] mails = {
				{helena, "Welcome", "Welcome to the Sea League, " + p.name + "!<br />Ask if you need goods."},
				{ariadne, "Marble", "I can send you marble for your warehouse."},
				{darius, "Your town", "Stay away from Persepolis."},
				{helena, "Meeting", "We meet at the harbour of Agora tonight."},
				{ariadne, "Trade", "Do you have wine to spare?"},
				{helena, "Pirates", "Pirates were seen near Naxos. Keep your ships at home."},
				{darius, "Truce", "I offer a truce for ten days."}};
		for (int i = 0; i < mails.length; i++) {
			Player from = (Player) mails[i][0];
			Mail m = new Mail(w.nextId(), from, p.name, (String) mails[i][1], (String) mails[i][2], now - 600 * (i + 1));
			m.read = i == 3;
			box(inbox, p).add(m);
		}
	}

	List<Mail> box(Map<Player, List<Mail>> boxes, Player p) {
		return boxes.computeIfAbsent(p, k -> new ArrayList<Mail>());
	}

	boolean unread(Player p) {
		for (Mail m : box(inbox, p))
			if (!m.read)
				return true;
		return false;
	}

	/** The paginator row with the "more" button, when the box holds more than this page. */
	private static void paginator(StringBuilder sb, String view, int start, int size, int cols) {
		if (start + PAGE < size)
			sb.append("<tr><td colspan=\"").append(cols).append("\" class=\"paginator\"><a href=\"?view=").append(view)
					.append("&amp;start=").append(start + PAGE).append("\"><img src=\"/img/btn_max.gif\" alt=\"more\"/></a></td></tr>");
	}

	/** The text a message shows; its line breaks stay. */
	private static String text(String text) {
		return World.esc(text).replace("&lt;br /&gt;", "<br />");
	}

	/**
	 * The inbox from start=: per message a row with its id (message<id>), checkbox (value read or
	 * unread), sender, subject, the sender's town and date; a row with its text; a row with the
	 * links reply, delete, mark as read and inbox. One row with a note when there is none.
	 */
	private String inboxPage(World w, Request r) {
		List<Mail> list = box(inbox, r.player);
		int start = Math.max(0, r.getInt("start", 0));
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Inbox</h1><form id=\"deleteMessages\" action=\"index.php\" method=\"post\"><table>");
		if (start >= list.size()) {
			sb.append("<tr><th><p>There are no messages in your inbox.</p></th></tr>");
		} else {
			String ar = w.actionRequest(r.player);
			sb.append("<tr><th></th><th></th><th>From</th><th>Subject</th><th>Town</th><th>Date</th></tr>");
			for (Mail m : list.subList(start, Math.min(list.size(), start + PAGE))) {
				String state = m.read ? "read" : "unread";
				City town = m.from.cities.get(0);
				sb.append("<tr id=\"message").append(m.id).append("\" class=\"entry ").append(state).append("\"><td><input type=\"checkbox\" name=\"deleteId[")
						.append(m.id).append("]\" value=\"").append(state).append("\"/></td><td></td><td>").append(World.esc(m.from.name))
						.append("</td><td>").append(World.esc(m.subject)).append("</td><td>").append(AdvisorPart.cityLink(town))
						.append("</td><td>").append(AdvisorPart.date(m.date)).append("</td></tr>")
						.append("<tr class=\"text\"><td colspan=\"6\" class=\"msgText\"><div>").append(text(m.text)).append("</div></td></tr>")
						.append("<tr><td colspan=\"6\" class=\"reply\"><a href=\"?view=sendIKMessage&amp;receiverId=").append(m.from.id)
						.append("&amp;replyTo=").append(m.id).append("\">Reply</a> <a href=\"?action=Messages&amp;function=processUserMessage&amp;deleteId[")
						.append(m.id).append("]=1&amp;pos=inbox&amp;666=Delete&amp;actionRequest=").append(ar).append("\">Delete</a> ")
						.append("<a href=\"?action=Messages&amp;function=markMessageAsRead&amp;id=").append(m.id).append("\">Mark as read</a> ")
						.append("<a href=\"?view=diplomacyAdvisor\">Inbox</a></td></tr>");
			}
			paginator(sb, "diplomacyAdvisor", start, list.size(), 6);
		}
		sb.append("</table></form></div>");
		return w.page(r, "diplomacyAdvisor", sb.toString());
	}

	/** The outbox from start=: per message a row (checkbox deleteId[<id>], recipient, subject, date) and its text. */
	private String outboxPage(World w, Request r) {
		List<Mail> list = box(outbox, r.player);
		int start = Math.max(0, r.getInt("start", 0));
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Outbox</h1><form id=\"deleteMessages\" action=\"index.php\" method=\"post\"><table>");
		if (start >= list.size()) {
			sb.append("<tr><th><p>There are no messages in your outbox.</p></th></tr>");
		} else {
			sb.append("<tr><th></th><th></th><th>To</th><th>Subject</th><th>Date</th></tr>");
			for (Mail m : list.subList(start, Math.min(list.size(), start + PAGE)))
				sb.append("<tr id=\"message").append(m.id).append("\"><td><input type=\"checkbox\" name=\"deleteId[").append(m.id)
						.append("]\" value=\"1\"/></td><td></td><td>").append(World.esc(m.to)).append("</td><td>").append(World.esc(m.subject))
						.append("</td><td>").append(AdvisorPart.date(m.date)).append("</td></tr>")
						.append("<tr class=\"text\"><td colspan=\"5\" class=\"msgText\"><div>").append(text(m.text)).append("</div></td></tr>");
			paginator(sb, "diplomacyAdvisorOutBox", start, list.size(), 5);
		}
		sb.append("</table></form></div>");
		return w.page(r, "diplomacyAdvisorOutBox", sb.toString());
	}

	/** The messages of the box "pos" (inbox or outbox) named deleteId[<id>]: marked read ("555") or deleted ("666"). */
	private String process(World w, Request r) {
		boolean out = r.get("pos").equals("outbox");
		List<Mail> list = box(out ? outbox : inbox, r.player);
		List<Mail> chosen = new ArrayList<Mail>();
		for (Mail m : list)
			if (r.params.containsKey("deleteId[" + m.id + "]"))
				chosen.add(m);
		if (r.params.containsKey("666"))
			list.removeAll(chosen);
		else if (r.params.containsKey("555"))
			for (Mail m : chosen)
				m.read = true;
		else
			return w.error(r, "Choose what to do with the messages.");
		return w.show(r, out ? "diplomacyAdvisorOutBox" : "diplomacyAdvisor");
	}

	/** Marks one inbox message read; the answer is the inbox. */
	private String markAsRead(World w, Request r) {
		for (Mail m : box(inbox, r.player))
			if (m.id == r.getInt("id", -1))
				m.read = true;
		return w.show(r, "diplomacyAdvisor");
	}

	/**
	 * The player's alliance: its name, description and circular-message link, a row with its
	 * circular, and the members (status, name, towns, rank, score, message link for the others).
	 * Without an alliance the table has its one row of text.
	 */
	private String ally(World w, Request r) {
		Alliance a = r.player.ally;
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>Alliance</h1><div class=\"ally_information\"><table><tbody>");
		if (a == null) {
			sb.append("<tr><td>You are not a member of an alliance.</td></tr></tbody></table></div></div>");
			return w.page(r, "diplomacyAdvisorAlly", sb.toString());
		}
		sb.append("<tr><td>").append(World.esc(a.description)).append("</td><td><b>").append(World.esc(a.name)).append(" (")
				.append(World.esc(a.tag)).append(")</b> <a href=\"?view=sendIKMessage&amp;allyId=").append(a.id)
				.append("\">Write a circular message</a></td></tr><tr><td>Circular:</td><td>").append(World.esc(a.circular))
				.append("</td></tr></tbody></table></div><table id=\"memberList\"><tr><th></th><th>Name</th><th>Towns</th><th>Rank</th><th>Score</th><th></th></tr>");
		for (Player m : a.members) {
			sb.append("<tr><td class=\"").append(m.vacation ? "vacation" : m.status).append("\"></td><td>").append(World.esc(m.name)).append("</td><td><ul>");
			for (City c : m.cities)
				sb.append("<li>").append(World.esc(c.name)).append("</li>");
			sb.append("</ul></td><td>").append(m == a.members.get(0) ? "Founder" : "Member").append("</td><td>").append(m.score).append("</td><td>");
			if (m != r.player)
				sb.append("<a href=\"?view=sendIKMessage&amp;receiverId=").append(m.id).append("\">Message</a>");
			sb.append("</td></tr>");
		}
		sb.append("</table></div>");
		return w.page(r, "diplomacyAdvisorAlly", sb.toString());
	}

	private static Player playerById(World w, int id) {
		for (Player p : w.players)
			if (p.id == id)
				return p;
		return null;
	}

	private static Alliance allyById(World w, int id) {
		for (Alliance a : w.alliances)
			if (a.id == id)
				return a;
		return null;
	}

	/** The subject of a message to a player: "Re: " and the subject of the message it answers, or "Message". */
	private String subject(Player p, int replyTo) {
		for (Mail m : box(inbox, p))
			if (m.id == replyTo)
				return m.subject.startsWith("Re: ") ? m.subject : "Re: " + m.subject;
		return "Message";
	}

	/**
	 * The form to write a message: to a player (receiverId=, replyTo=) with its fixed subject, or
	 * to an alliance (allyId=) with a list of subjects. Its hidden fields are what the app posts.
	 */
	private String sendPage(World w, Request r) {
		Player to = playerById(w, r.getInt("receiverId", -1));
		Alliance ally = allyById(w, r.getInt("allyId", -1));
		if (to == null && ally == null)
			return w.error(r, "There is no such player or alliance.");
		StringBuilder sb = new StringBuilder("<div id=\"mainview\"><h1>New message</h1><div id=\"notice\"><form action=\"index.php\" method=\"post\">")
				.append("<input type=\"hidden\" name=\"action\" value=\"Messages\"/><input type=\"hidden\" name=\"function\" value=\"send\"/>");
		if (to != null) {
			sb.append("<input type=\"hidden\" name=\"receiverId\" value=\"").append(to.id).append("\"/><input type=\"hidden\" name=\"msgType\" value=\"")
					.append(TO_PLAYER).append("\"/>");
			if (r.getInt("replyTo", 0) > 0)
				sb.append("<input type=\"hidden\" name=\"replyTo\" value=\"").append(r.getInt("replyTo", 0)).append("\"/>");
			sb.append("<input type=\"hidden\" name=\"actionRequest\" value=\"").append(w.actionRequest(r.player)).append("\"/>")
					.append("<div>To: <span id=\"mailRecipient\">").append(World.esc(to.name)).append("</span></div>")
					.append("<div>Subject: <span id=\"mailSubject\">").append(World.esc(subject(r.player, r.getInt("replyTo", 0)))).append("</span></div>");
		} else {
			sb.append("<input type=\"hidden\" name=\"allyId\" value=\"").append(ally.id).append("\"/>")
					.append("<input type=\"hidden\" name=\"actionRequest\" value=\"").append(w.actionRequest(r.player)).append("\"/>")
					.append("<div>To: <span id=\"mailRecipient\">").append(World.esc(ally.name)).append(" (").append(World.esc(ally.tag))
					.append(")</span></div><div id=\"mailSubject\">Subject: <select name=\"msgType\">");
			for (int i = 0; i < ALLY_SUBJECTS.length; i++)
				sb.append("<option value=\"").append(ALLY_SUBJECTS[i][0]).append("\"").append(i == 0 ? " selected=\"selected\"" : "")
						.append(">").append(ALLY_SUBJECTS[i][1]).append("</option>");
			sb.append("</select></div>");
		}
		sb.append("<textarea name=\"content\"></textarea><input type=\"submit\" value=\"Send\"/></form></div></div>");
		return w.page(r, "sendIKMessage", sb.toString());
	}

	/**
	 * Sends a message: it lands in the sender's outbox and in the inbox of the player, or of every
	 * member of the alliance; the answer is the outbox.
	 */
	private String send(World w, Request r) {
		Player from = r.player;
		String content = r.get("content").trim();
		if (content.isEmpty())
			return w.error(r, "The message has no text.");
		long now = World.now();
		Player to = playerById(w, r.getInt("receiverId", -1));
		Alliance ally = allyById(w, r.getInt("allyId", -1));
		if (to != null) {
			String subject = subject(from, r.getInt("replyTo", 0));
			box(outbox, from).add(0, new Mail(w.nextId(), from, to.name, subject, content, now));
			box(inbox, to).add(0, new Mail(w.nextId(), from, to.name, subject, content, now));
		} else if (ally != null) {
			String subject = null;
			for (String[] s : ALLY_SUBJECTS)
				if (s[0].equals(r.get("msgType")))
					subject = s[1];
			if (subject == null)
				return w.error(r, "Choose a subject.");
			String name = ally.name + " (" + ally.tag + ")";
			box(outbox, from).add(0, new Mail(w.nextId(), from, name, subject, content, now));
			for (Player m : ally.members)
				box(inbox, m).add(0, new Mail(w.nextId(), from, name, subject, content, now));
		} else {
			return w.error(r, "There is no such player or alliance.");
		}
		return w.show(r, "diplomacyAdvisorOutBox");
	}
}
