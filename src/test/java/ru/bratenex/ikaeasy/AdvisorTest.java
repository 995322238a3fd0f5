/*
 * Drives the advisor screens through the AppDriver d. Each test logs in, taps a header icon and
 * follows the started activity with d.next. It then reads rows, dialogs and toasts, and checks
 * both the requests the server received and the server's world afterwards. d.next only launches an
 * activity the current one started, so every click that opens a screen must be followed by d.next
 * before that screen's views are read. One test parses a report page directly, without the
 * screens.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bratenex.ikaeasy.adapters.Adapter_ResearchAdvisor;
import ru.bratenex.ikaeasy.handlers.Advisors;

/** The advisor icons, the trade, military and research advisors. */
@RunWith(RobolectricTestRunner.class)
public class AdvisorTest extends AppScreens {
	@Test
	public void headerIconsOpenTheAdvisors() throws Exception {
		d.login("Tester", "password1");
		d.click(R.id.iv_adv_mayor);
		// The click alone has already sent the advisor page request; d.next then launches the
		// screen the app asked for.
		assertTrue(d.lastRequest().startsWith("GET http://s1.en.game.example/index.php?view=tradeAdvisor&oldView="));
		d.next(body_tradeAdvisor.class);
		// Each icon is tapped on the screen just opened, so every advisor screen must carry the
		// header icons.
		d.click(R.id.iv_adv_general);
		d.next(body_militaryAdvisor.class);
		d.click(R.id.iv_adv_scientist);
		d.next(body_researchAdvisor.class);
		d.click(R.id.iv_adv_diplomat);
		d.next(body_diplomacy.class);
	}

	@Test
	public void tradeAdvisorListsMessagesOrNoItems() throws Exception {
		d.login("Tester", "password1");
		d.click(R.id.iv_adv_mayor);
		d.next(body_tradeAdvisor.class);
		assertEquals(View.GONE, d.view(R.id.not_items).getVisibility());
		assertEquals(2, ((ListView) d.view(R.id.lv_city_builds)).getCount());
		View row = row(R.id.lv_city_builds, 0);
		assertEquals("Helena", text(row, R.id.tv_from));
		// The date is matched only by its shape: two digits, a dot, two digits, a dot, four
		// digits, a space and hh:mm.
		assertTrue(text(row, R.id.tv_date).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		// Runs of whitespace, line breaks included, are folded to one space so the subject
		// compares as a single line.
		assertEquals("Goods delivered to Polis: Wood: 300, Wine: 100", text(row, R.id.tv_subject).replaceAll("\\s+", " "));
		assertEquals("Ariadne", text(row(R.id.lv_city_builds, 1), R.id.tv_from));

		// login restarts the launcher because the current activity is no longer the login screen.
		// This player has no trade messages, so only the note shows.
		d.login("Darius", "password1");
		d.click(R.id.iv_adv_mayor);
		d.next(body_tradeAdvisor.class);
		assertEquals(View.VISIBLE, d.view(R.id.not_items).getVisibility());
		assertEquals(View.GONE, d.view(R.id.lv_city_builds).getVisibility());
	}

	@Test
	public void militaryMovementsCountDownAndOpenTheirLinks() throws Exception {
		d.login("Tester", "password1");
		// The time is taken before the page is requested, so it bounds the seconds left from
		// above.
		long opened = standin.World.now();
		d.click(R.id.iv_adv_general);
		d.next(body_militaryAdvisor.class);
		ListView list = (ListView) d.view(R.id.listview);
		assertEquals(4, list.getCount());
		// Soonest first: Helena's transport to Polis, without an action; it counts down from its
		// seconds left when the page came (the chronometer runs only in a visible window, which
		// Robolectric's is not).
		View row = row(R.id.listview, 0);
		long arrival = d.world().movements.stream().filter(m -> m.owner.name.equals("Helena") && m.to.name.equals("Polis"))
				.findFirst().get().arrival;
		// Entry 10 of the row's String[] holds the seconds left as the page reported them.
		long left = Long.parseLong(((String[]) list.getItemAtPosition(0))[10]);
		// Example: arrival 1000, opened 400 and now 410 allow anything from 590 to 600 seconds
		// left.
		assertTrue(left + " s left", left <= arrival - opened && left >= arrival - standin.World.now());
		assertEquals("Transport", text(row, R.id.tv_ships));
		assertEquals("Agora (Helena)", text(row, R.id.tv_from));
		assertEquals("Polis (Tester)", text(row, R.id.tv_to));
		// A row without an action has one child in its grid; the row with the abort link has two.
		assertEquals(1, ((RelativeLayout) row.findViewById(R.id.grid)).getChildCount());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_action).getVisibility());
		assertEquals("Pillage", text(row(R.id.listview, 3), R.id.tv_ships));

		// Tester's own transport carries the abort link: the movement ends and its goods are back.
		row = row(R.id.listview, 1);
		assertEquals("Abort", text(row, R.id.tv_action));
		assertEquals(2, ((RelativeLayout) row.findViewById(R.id.grid)).getChildCount());
		// Aborting sends the request, removes the movement from the list and returns the goods to
		// the first city.
		d.click(row.findViewById(R.id.tv_action));
		assertTrue(d.lastRequest().contains("action=transportOperations&function=abortFleetOperation&eventId="));
		assertEquals(3, list.getCount());
		assertEquals(1900, d.world().player("Tester").cities.get(0).goods[0]);

		// Tapping the origin city of the new first row opens that island's view with the city
		// selected.
		d.click(row(R.id.listview, 0).findViewById(R.id.tv_from));
		assertTrue(d.lastRequest(), d.lastRequest().startsWith("GET http://s1.en.game.example/index.php?view=island&id=1&selectCity="));
		d.next(body_island.class);
	}

	@Test
	public void militaryReportsOpenAsTableOrText() throws Exception {
		d.login("Tester", "password1");
		d.click(R.id.iv_adv_general);
		d.next(body_militaryAdvisor.class);
		d.click(R.id.tv_reports);
		assertEquals(3, ((ListView) d.view(R.id.listview)).getCount());
		// The three subjects are styled by outcome: the won battle bold green, the other report
		// bold brown, and the lost battle normal red.
		TextView won = row(R.id.listview, 0).findViewById(R.id.tv_subject);
		TextView plain = row(R.id.listview, 1).findViewById(R.id.tv_subject);
		TextView lost = row(R.id.listview, 2).findViewById(R.id.tv_subject);
		assertEquals("Battle for Persepolis", won.getText().toString());
		assertEquals(Color.rgb(14, 170, 3), won.getCurrentTextColor());
		assertSame(Typeface.DEFAULT_BOLD, won.getTypeface());
		assertEquals(Color.rgb(84, 44, 15), plain.getCurrentTextColor());
		assertSame(Typeface.DEFAULT_BOLD, plain.getTypeface());
		assertEquals(Color.rgb(170, 3, 3), lost.getCurrentTextColor());
		assertSame(Typeface.DEFAULT, lost.getTypeface());

		// Two players: a column each, the third hidden; result and loot in the web view.
		d.click(row(R.id.listview, 0).findViewById(R.id.bg));
		// AppDriver.dialog gives the latest dialog shown, so it is fetched again after each report
		// is opened.
		Dialog report = AppDriver.dialog();
		assertEquals("Attacker: Tester (Polis)", text(report, R.id.attacker));
		assertEquals("Defender: Darius (Persepolis)", text(report, R.id.defender));
		assertEquals("Tester", text(report, R.id.text_1));
		assertEquals("Darius", text(report, R.id.text_2));
		assertEquals(View.GONE, report.findViewById(R.id.text_3).getVisibility());
		ListView units = report.findViewById(R.id.listview);
		assertEquals(3, units.getCount());
		// Each unit row gives a count with a figure in parentheses, or '-' where a player had none
		// of that unit.
		View unit = row(units, 2);
		assertEquals("phalanx", text(unit, R.id.text1));
		assertEquals("-", text(unit, R.id.text2));
		assertEquals("5 (-5)", text(unit, R.id.text3));
		// Adapter_MilitaryAdvisor_Reports_View hides each column beyond the row's length, so a
		// two-player row leaves text4 gone.
		assertEquals(View.GONE, unit.findViewById(R.id.text4).getVisibility());
		// The web view's last loaded markup carries the winner line and the loot.
		String html = shadowOf((android.webkit.WebView) report.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<strong>Winner: Tester</strong>") && html.contains("Wood: 150") && html.contains("Wine: 80"));

		// Three players: the third column shows.
		d.click(row(R.id.listview, 2).findViewById(R.id.bg));
		report = AppDriver.dialog();
		assertEquals("Attacker: Darius (Persepolis), Boris (Vostok)", text(report, R.id.attacker));
		assertEquals("Boris", text(report, R.id.text_2));
		assertEquals("Tester", text(report, R.id.text_3));
		// The cast picks the row overload that takes a ListView.
		unit = row((ListView) report.findViewById(R.id.listview), 0);
		assertEquals("slinger", text(unit, R.id.text1));
		assertEquals("30 (-6)", text(unit, R.id.text2));
		assertEquals("-", text(unit, R.id.text3));
		// With three players each unit row fills all four columns.
		assertEquals("15 (-15)", text(unit, R.id.text4));

		// A report that is no battle: a plain text dialog.
		d.click(row(R.id.listview, 1).findViewById(R.id.bg));
		report = AppDriver.dialog();
		assertTrue(shadowOf(report).getTitle().toString().startsWith("Troops arrived in Agora ("));
		assertEquals("Your troops from Polis have arrived in Agora and are stationed there.", text(report, R.id.text));
	}

	@Test
	public void researchAdvisorResearchesOrExplains() throws Exception {
		d.login("Tester", "password1");
		d.click(R.id.iv_adv_scientist);
		d.next(body_researchAdvisor.class);
		assertEquals("Scientists: 24", d.text(R.id.tv_scientists));
		assertEquals("Research points: 1200", d.text(R.id.tv_points));
		assertEquals("Per hour: 24", d.text(R.id.tv_per_hour));
		ListView list = (ListView) d.view(R.id.listview);
		assertEquals(4, list.getCount());
		View row = row(R.id.listview, 0);
		assertEquals("Hull Building", text(row, R.id.name));
		assertEquals(View.GONE, row.findViewById(R.id.status).getVisibility());
		// Example: 3,000 needed with 1,200 held leaves 1,800; at 24 per hour that is 1,800 / 24 =
		// 75 hours.
		assertEquals(d.string(R.string.label_need_points) + " 3,000\nReady in 75h 00m 00s", text(row, R.id.points));
		assertEquals(d.string(R.string.label_need_research) + " Surveying", text(row(R.id.listview, 2), R.id.points));
		row = row(R.id.listview, 3);
		assertEquals("Drills", text(row, R.id.name));
		assertEquals(d.string(R.string.label_can_research), text(row, R.id.status));
		// A field with neither points nor button text, bound to a recycled view, keeps none of its points.
		Adapter_ResearchAdvisor fields = new Adapter_ResearchAdvisor(d.activity, Arrays.asList(new String[] {"Hull Building", "", "3000", "", ""},
				new String[] {"Drills", "", "", "", ""}), null);
		assertEquals("", text(fields.getView(1, fields.getView(0, null, list), list), R.id.points));

		// The request count taken before the taps shows that unaffordable or locked fields only
		// toast and send nothing.
		int sent = d.server.requests.size();
		d.clickItem(list, 0);
		assertEquals("Not enough research points", AppDriver.toast());
		d.clickItem(list, 2);
		assertEquals(d.string(R.string.label_need_research) + " Surveying", AppDriver.toast());
		assertEquals(sent, d.server.requests.size());

		// A researchable field sends doResearch. The world gains research 4010, points drop from
		// 1200 to 700, and the row moves on to the next field.
		d.clickItem(list, 3);
		assertTrue(d.lastRequest().contains("action=Advisor&function=doResearch&type=military&actionRequest="));
		assertTrue(d.world().player("Tester").research.contains(4010));
		assertEquals("Research points: 700", d.text(R.id.tv_points));
		assertEquals("Fortification", text(row(R.id.listview, 3), R.id.name));
	}

	/** Without movements or reports each tab shows its note instead of the list. */
	@Test
	public void emptyMilitaryTabsShowTheirNote() throws Exception {
		d.login("Darius", "password1");
		d.click(R.id.iv_adv_general);
		d.next(body_militaryAdvisor.class);
		assertEquals(View.VISIBLE, d.view(R.id.not_items).getVisibility());
		assertEquals(View.GONE, d.view(R.id.listview).getVisibility());
		// The reports tab switches within the same screen, so no d.next is needed.
		d.click(R.id.tv_reports);
		assertEquals(View.VISIBLE, d.view(R.id.not_items).getVisibility());
		assertEquals(View.GONE, d.view(R.id.listview).getVisibility());
	}

	/** A battle with one named side gets an "enemies" side with no units, so the table has two columns. */
	@Test
	public void reportWithOneSideAddsTheEnemies() {
		String page = "<div id=\"troopsReport\"><h3 class=\"header\">Battle for Naxos</h3>"
				+ "<div class=\"attacker\"><label>Attacker:</label> <span>Tester</span></div>"
				+ "<div class=\"defender\"><label>Defender:</label> <span>Barbarians</span></div>"
				+ "<table class=\"overview\"><tr><td class=\"headline\"><div class=\"col1\">Units</div><div class=\"unit slinger\">s</div>"
				+ "<div class=\"unit ram\">r</div></td></tr><tr class=\"textgreen\"><td class=\"firstCol\">Tester</td>"
				+ "<td class=\"numbers\">5 (-1)</td><td class=\"numbers\">2 (0)</td></tr></table>"
				+ "<div class=\"result\"><div class=\"losers\">Loser: Tester</div></div></div>";
		// Only one side has a row in the table, so the parser adds a side named by
		// R.string.label_enemies, with '-' for each of the two units.
		ArrayList<String[]> items = Advisors.getMilitaryAdvisor_ReportView(Jsoup.parse(page), RuntimeEnvironment.getApplication());
		// Entry 0 holds TRUE for this page. Entry 3 holds the side names, entry 4 one ';'-joined
		// unit column per side, and entry 5 the result.
		assertEquals("TRUE", items.get(0)[0]);
		String enemies = RuntimeEnvironment.getApplication().getString(R.string.label_enemies);
		assertEquals("Tester;" + enemies, String.join(";", items.get(3)));
		assertEquals("5 (-1);2 (0)", items.get(4)[0]);
		assertEquals("-;-", items.get(4)[1]);
		assertEquals("Loser: Tester", items.get(5)[0]);
	}
}
