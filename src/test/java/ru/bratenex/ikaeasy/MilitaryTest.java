/*
 * Drives the barracks and shipyard, the transport and colonize forms, the army and fleet move
 * screen and the related-cities screen against the seeded world in d, logged in as Tester. Most
 * tests type into a form or press its buttons and read the fields back to check clamping, then
 * submit and read the posted parameters through sent(). Afterwards they inspect the world state
 * that changed: goods, units, movements, free transporters and cities. islandAction reaches a
 * town's action from the island list, and id, text and click resolve view ids by name so that unit
 * rows numbered by unit type can be addressed.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.City;
import standin.Movement;
import standin.Player;
import standin.Stationed;

/** Barracks and shipyard, transport, colonize, moves of armies and fleets, related cities. */
@RunWith(RobolectricTestRunner.class)
public class MilitaryTest extends AppScreens {
	private Player tester() {
		return d.world().player("Tester");
	}

	private City city(String name) {
		for (City c : d.world().cities)
			if (c.name.equals(name))
				return c;
		// An unknown city fails at the lookup with an AssertionError instead of returning null.
		throw new AssertionError("no city " + name);
	}

	/** The query and form parameters of the last request that carried function=name. */
	private Map<String, String> sent(String function) {
		// The result stays null when no request matches, which the tests use to assert that
		// nothing was sent.
		Map<String, String> m = null;
		for (String r : d.server.requests) {
			if (!r.contains("function=" + function))
				continue;
			m = new HashMap<String, String>();
			// Each recorded request reads 'METHOD URL [BODY]' split on spaces. The URL's query and
			// the body are joined with '&' and parsed together, so a body key overrides the same
			// query key, and a later matching request replaces the whole map. For example, 'POST
			// …?function=a&x=1 y=2' gives {function=a, x=1, y=2}.
			String url = r.split(" ")[1];
			String query = (url.contains("?") ? url.substring(url.indexOf('?') + 1) : "") + "&" + (r.split(" ").length > 2 ? r.split(" ")[2] : "");
			// Empty pairs left by a missing query or body are skipped, a pair without '=' maps to
			// the empty string, and split limit 2 keeps any '=' inside a value.
			for (String pair : query.split("&"))
				if (!pair.isEmpty())
					m.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
							pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	private Movement lastMovement() {
		// Requires at least one movement, since get(-1) would throw.
		return d.world().movements.get(d.world().movements.size() - 1);
	}

	private String text(String name) {
		return d.text(id(name));
	}

	private int id(String name) {
		// getIdentifier returns 0 when no id has that name, so a wrong name does not fail at this
		// point.
		return d.activity.getResources().getIdentifier(name, "id", d.activity.getPackageName());
	}

	private void click(String name) {
		d.click(id(name));
	}

	/** Opens the island of the current city and the action of the named town (or the first build place). */
	private void islandAction(String town, String action) {
		// The island screen is opened only when not already showing, so repeated actions reuse the
		// open list.
		if (!(d.activity instanceof body_island)) {
			d.menu(R.id.menu_island);
			d.next(body_island.class);
		}
		ListAdapter adapter = ((ListView) d.view(R.id.lv_city_builds)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = boundRow(R.id.lv_city_builds, i);
			// Prefix match: 'Free building ground' picks the first such place in list order.
			if (text(v, R.id.cityName).startsWith(town)) {
				d.click(v.findViewById(R.id.bg));
				// With no action given, the row click alone is enough for places that open a
				// screen directly.
				if (action == null)
					return;
				Dialog actions = AppDriver.dialog();
				// Actions are numbered text_0, text_1, … and scanned until an id yields no view;
				// the click goes to the lv_k container of the matching text.
				for (int k = 0; actions.findViewById(id("text_" + k)) != null; k++)
					if (text(actions.getWindow().getDecorView(), id("text_" + k)).equals(action)) {
						d.click(actions.findViewById(id("lv_" + k)));
						return;
					}
				throw new AssertionError("no action " + action);
			}
		}
		throw new AssertionError("no town " + town);
	}

	// ---- barracks and shipyard ----------------------------------------------------------------

	@Test
	public void barracksRecruitsAndAbortsOrders() throws Exception {
		d.login("Tester", "password1");
		City polis = city("Polis");
		// Row 7 of the city's build list opens the barracks.
		d.click(boundRow(R.id.lv_city_builds, 7).findViewById(R.id.bg));
		d.next(body_barracks.class);
		// There are 14 unit rows; a unit whose building level is too low hides its input and shows
		// the requirement instead.
		assertEquals(14, ((ListView) d.view(R.id.listview)).getCount());
		View slinger = boundRow(R.id.listview, 0), hoplite = boundRow(R.id.listview, 2), mortar = boundRow(R.id.listview, 11);
		assertEquals(View.VISIBLE, slinger.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, mortar.findViewById(R.id.edit).getVisibility());
		assertEquals("Needs barracks level 8", text(mortar, R.id.text_not_source));

		// Nothing chosen: nothing is sent.
		d.click(R.id.btn_recruit);
		assertNull(sent("buildUnits"));

		// 1500 wood at 20 a slinger: 75; then the hoplites find no wood left.
		((TextView) slinger.findViewById(R.id.edit)).setText("1000");
		// Typed input is clamped at once to the wood: 1500 / 20 = 75.
		assertEquals("75", text(slinger, R.id.edit));
		d.click(hoplite.findViewById(R.id.btn_max));
		// After 75 slingers, Max on hoplites gives 0 because all the wood is taken.
		assertEquals("0", text(hoplite, R.id.edit));
		// 5 slingers leave wood for 35 hoplites, sulfur for 10.
		((TextView) slinger.findViewById(R.id.edit)).setText("5");
		d.click(hoplite.findViewById(R.id.btn_max));
		assertEquals("10", text(hoplite, R.id.edit));
		d.click(hoplite.findViewById(R.id.btn_min));
		// Min clears the hoplites, and both unit fields are posted, the 0 included.
		d.click(R.id.btn_recruit);
		assertEquals("5", sent("buildUnits").get("301"));
		assertEquals("0", sent("buildUnits").get("303"));
		// 1500 − 5 × 20 = 1400 is taken from the stock as soon as the order is placed.
		assertEquals(1400, polis.goods[0]);

		// The order heads the list with its countdown.
		View first = boundRow(R.id.listview, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.ll_turn).getVisibility());
		Chronometer countdown = (Chronometer) first.findViewById(R.id.chronometer);
		countdown.getOnChronometerTickListener().onChronometerTick(countdown);
		// After one manual tick, 29 or 30 seconds are accepted in case a second passes.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("07m (29|30)s"));
		// A separator row follows the running order.
		assertEquals(View.VISIBLE, boundRow(R.id.listview, 1).findViewById(R.id.bg_separator).getVisibility());

		// A second order waits with the time it will be done; aborting it asks first.
		((TextView) boundRow(R.id.listview, 3).findViewById(R.id.edit)).setText("2");
		d.click(R.id.btn_recruit);
		// Two units from row 3 cost 60 wood: 1400 − 60 = 1340.
		assertEquals(1340, polis.goods[0]);
		View waiting = boundRow(R.id.listview, 1);
		assertEquals(View.GONE, waiting.findViewById(R.id.chronometer).getVisibility());
		// A queued order shows its finishing time as static text instead of a running chronometer.
		assertTrue(text(waiting, R.id.timer), text(waiting, R.id.timer).matches("9m \\d\\ds"));
		assertEquals(View.VISIBLE, boundRow(R.id.listview, 2).findViewById(R.id.bg_separator).getVisibility());
		d.click(waiting.findViewById(R.id.btn_abort));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.string(R.string.label_confirm_abort), shadowOf(confirm).getMessage().toString());
		// Negative keeps the order and sends nothing; positive aborts it and refunds the 60 wood,
		// back to 1400.
		d.click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertNull(sent("abortUnits"));
		d.click(waiting.findViewById(R.id.btn_abort));
		d.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("" + polis.id, sent("abortUnits").get("cityId"));
		assertEquals(1400, polis.goods[0]);
		assertEquals(View.VISIBLE, boundRow(R.id.listview, 1).findViewById(R.id.bg_separator).getVisibility());

		// The shipyard lists the ships.
		d.menu(R.id.menu_city);
		d.next(body_city.class);
		d.click(boundRow(R.id.lv_city_builds, 2).findViewById(R.id.bg));
		d.next(body_barracks.class);
		// The shipyard reuses the barracks screen, here with 7 ship rows.
		assertEquals(7, ((ListView) d.view(R.id.listview)).getCount());
		assertEquals(View.VISIBLE, boundRow(R.id.listview, 0).findViewById(R.id.edit).getVisibility());
		assertEquals("Needs shipyard level 8", text(boundRow(R.id.listview, 4), R.id.text_not_source));
	}

	// ---- transport ----------------------------------------------------------------------------

	@Test
	public void transportLoadsGoodsOnFreeShips() throws Exception {
		d.login("Tester", "password1");
		// Emptying the fifth good hides its row (lv_4) and leaves it out of the request.
		city("Polis").goods[4] = 0;
		// The header's second city becomes the target, and its goods icon opens the transport
		// screen.
		changeCity(1, R.id.img_goods);
		d.next(body_transport.class);
		assertEquals("Colonia", d.text(R.id.tv_target2));
		assertEquals("20m 0s", d.text(R.id.tv_journeytime));
		// The number after the slash is the count of free transporters.
		assertEquals(" / 5", d.text(R.id.tv_ship_1));
		assertEquals(View.GONE, d.view(R.id.lv_4).getVisibility());

		// Stock first (1500 wood), then what the five ships still carry.
		d.type(R.id.edit_0, "3000");
		assertEquals("1500", d.text(R.id.edit_0));
		// Ships follow 500 per ship: 1500 needs 3, and 1500 + 800 + 200 = 2500 fills all 5.
		assertEquals("3", d.text(R.id.tv_ship_0));
		d.click(R.id.btn_1_max);
		assertEquals("800", d.text(R.id.edit_1));
		d.click(R.id.btn_2_max);
		assertEquals("200", d.text(R.id.edit_2));
		assertEquals("5", d.text(R.id.tv_ship_0));

		// Min steps down to the 500 below, then by 500, and from 500 to nothing.
		d.type(R.id.edit_0, "1234");
		d.click(R.id.btn_0_min);
		assertEquals("1000", d.text(R.id.edit_0));
		d.click(R.id.btn_0_min);
		assertEquals("500", d.text(R.id.edit_0));
		d.click(R.id.btn_0_min);
		assertEquals("0", d.text(R.id.edit_0));
		assertEquals("2", d.text(R.id.tv_ship_0));

		// "More": steps of 500 and thousands, clamped the same way.
		d.click(R.id.btn_0_more);
		Dialog more = AppDriver.dialog();
		View v = more.getWindow().getDecorView();
		// The More dialog adds 500 then 1000; 50k is cut back to the stock of 1500, and ok copies
		// the value into the form.
		d.click(more.findViewById(R.id.btn_500_2));
		assertEquals("500", text(v, R.id.edit));
		d.click(more.findViewById(R.id.btn_1k));
		assertEquals("1500", text(v, R.id.edit));
		d.click(more.findViewById(R.id.btn_50k));
		assertEquals("1500", d.text(R.id.edit_0));
		d.click(more.findViewById(R.id.btn_ok));
		assertEquals("5", d.text(R.id.tv_ship_0));

		d.click(R.id.btn_ok);
		assertEquals("5", sent("loadTransportersWithFreight").get("transporters"));
		// tradegood3 is posted as 0, while tradegood4, whose row is hidden, is left out.
		assertEquals("0", sent("loadTransportersWithFreight").get("cargo_tradegood3"));
		assertNull(sent("loadTransportersWithFreight").get("cargo_tradegood4"));
		d.next(body_militaryAdvisor.class);
		Movement m = lastMovement();
		assertEquals("transport", m.mission);
		assertEquals("Colonia", m.to.name);
		assertEquals("{wood=1500, wine=800, marble=200}", m.cargo.toString());
		// All five transporters are now at sea.
		assertEquals(0, tester().freeTransporters);

		// A blocked port shows its error instead of the form.
		islandAction("Susa", "Transport goods");
		d.next(body_transport.class);
		assertEquals(View.GONE, d.view(R.id.all_good).getVisibility());
		assertEquals("The port of Susa is blocked.\n\n" + d.string(R.string.label_error_text_port_blocked), d.text(R.id.tv_error));
	}

	// ---- colonize -----------------------------------------------------------------------------

	@Test
	public void colonizeSendsGoodsWithinItsCaps() throws Exception {
		d.login("Tester", "password1");
		Player p = tester();
		// Ten transporters, all of them free.
		p.transporters = p.freeTransporters = 10;
		city("Polis").goods[1] = 3000;
		// With no action, the click on the free ground opens colonize directly.
		islandAction("Free building ground", null);
		d.next(body_colonize.class);
		assertEquals("A new colony on Kythira costs:", d.text(R.id.tv_need_to_colonize));
		assertEquals("9000 gold", d.text(R.id.tv_need_0));
		assertEquals("40 citizens", d.text(R.id.tv_need_1));
		assertEquals("1250 wood", d.text(R.id.tv_need_2));
		assertEquals(View.GONE, d.view(R.id.tv_error).getVisibility());

		// Wood up to 1250, the rest up to 1500 and the stock, all on the 7 ships the colonists leave free.
		d.type(R.id.edit_0, "2000");
		assertEquals("1250", d.text(R.id.edit_0));
		d.type(R.id.edit_1, "2000");
		assertEquals("1500", d.text(R.id.edit_1));
		// Min from 1500 drops to 1000, the 500 below.
		d.click(R.id.btn_1_min);
		assertEquals("1000", d.text(R.id.edit_1));
		d.type(R.id.edit_1, "2000");
		d.click(R.id.btn_2_max);
		// 1250 + 1500 + 600 leaves 150 of the seven ships' 3500, which is what Max gives the next
		// good.
		assertEquals("600", d.text(R.id.edit_2));
		d.click(R.id.btn_3_max);
		assertEquals("150", d.text(R.id.edit_3));
		assertEquals("7", d.text(R.id.tv_ship_0));

		// Wood is set to 0 before sending, so the colony receives only the 1500, 600 and 150.
		d.type(R.id.edit_0, "0");
		d.click(R.id.btn_ok);
		assertEquals("1500", sent("startColonization").get("cargo_tradegood1"));
		d.next(body_island.class);
		// The colony joins the player's cities, on the same island as Polis.
		assertEquals(3, p.cities.size());
		City colony = p.cities.get(2);
		assertEquals(city("Polis").island, colony.island);
		assertArrayEquals(new int[] {0, 1500, 600, 150, 0}, colony.goods);

		// 3000 gold left: the page's error shows instead of the form.
		islandAction("Free building ground", null);
		d.next(body_colonize.class);
		assertEquals(View.GONE, d.view(R.id.all_good).getVisibility());
		assertEquals("You need 9000 gold. You need 1250 wood in Polis.", d.text(R.id.tv_error));
	}

	// ---- moves of armies and fleets -----------------------------------------------------------

	@Test
	public void deploymentOfArmyAndFleet() throws Exception {
		d.login("Tester", "password1");
		City polis = city("Polis");
		// 1000 slingers and 5 of unit 312 are given to Polis before the screen loads.
		polis.units.put(301, 1000);
		polis.units.put(312, 5);
		changeCity(1, R.id.img_army);
		d.next(body_moveArmy.class);
		assertEquals("Colonia", d.text(R.id.tv_target1));
		assertEquals("Choose the units to send from Polis to Colonia.", d.text(R.id.tv_info));
		assertEquals(d.string(R.string.label_move_army), d.text(R.id.btn_ok));
		assertEquals(" / 5", d.text(R.id.tv_ship_1));
		assertEquals("1000", text("tv_count_301"));
		// Units the city lacks are hidden, here unit 304.
		assertEquals(View.GONE, d.view(id("lv_304")).getVisibility());

		d.click(R.id.btn_ok);
		// With nothing chosen, a toast appears and no request is sent.
		assertEquals(d.string(R.string.lable_need_select_min_1_unit), AppDriver.toast());
		assertNull(sent("deployArmy"));

		// -/+ in the unit's steps, not below 0; the cargo ship's journey.
		click("btn_plus_301");
		// Plus adds 30 slingers, needing one ship; the journey shows the cargo ships' 20 minutes
		// and reads '-' once no unit is chosen.
		assertEquals("30", text("edit_301"));
		assertEquals("1", d.text(R.id.tv_ship_0));
		assertEquals("20m 00s", d.text(R.id.tv_journeytime1));
		click("btn_minu_301");
		click("btn_minu_301");
		assertEquals("0", text("edit_301"));
		assertEquals("-", d.text(R.id.tv_journeytime1));

		// All: the slingers take the five ships (2499 of 2500), nothing is left for the others.
		d.click(R.id.btn_all);
		// 833 × 3 = 2499 fits the 5 × 500 = 2500, so each slinger takes 3.
		assertEquals("833", text("edit_301"));
		assertEquals("0", text("edit_315"));
		assertEquals("5", d.text(R.id.tv_ship_0));
		d.click(R.id.btn_none);
		assertEquals("0", text("edit_301"));
		assertEquals("0", d.text(R.id.tv_ship_0));
		// No unit is quicker than the cargo ships: the gyrocopters' 15 minutes become 20.
		click("btn_max_312");
		assertEquals("5", text("edit_312"));
		assertEquals("20m 00s", d.text(R.id.tv_journeytime1));
		// Min clears this unit, as None clears all of them.
		click("btn_min_312");
		assertEquals("0", text("edit_312"));
		// Not more than there are; the slowest unit sets the journey; the rest of the five ships.
		click("btn_plus_307");
		assertEquals("2", text("edit_307"));
		assertEquals("30m 00s", d.text(R.id.tv_journeytime1));
		d.type(id("edit_301"), "1000");
		// The typed 1000 is cut to what fits beside the two 307 units: 813 × 3 = 2439 of the 2500.
		assertEquals("813", text("edit_301"));
		assertEquals("5", d.text(R.id.tv_ship_0));
		d.click(R.id.btn_ok);
		assertEquals("813", sent("deployArmy").get("cargo_army_301"));
		d.next(body_militaryAdvisor.class);
		assertEquals("deployarmy", lastMovement().mission);
		// 1000 − 813 = 187 slingers stay in Polis.
		assertEquals(187, (int) polis.units.get(301));
		assertEquals(0, tester().freeTransporters);

		// The fleet needs no cargo ships.
		changeCity(1, R.id.img_fleet);
		d.next(body_moveArmy.class);
		assertEquals(d.string(R.string.label_move_fleet), d.text(R.id.btn_ok));
		// Fleet mode hides the cargo ship line and the army rows.
		assertEquals(View.GONE, d.view(R.id.ll_ship_1).getVisibility());
		assertEquals(View.GONE, d.view(id("lv_301")).getVisibility());
		// Max takes all 3 of unit 210.
		click("btn_max_210");
		assertEquals("3", text("edit_210"));
		assertEquals("30m 00s", d.text(R.id.tv_journeytime1));
		d.click(R.id.btn_ok);
		assertEquals("3", sent("deployFleet").get("cargo_fleet_210"));
		d.next(body_militaryAdvisor.class);
		assertEquals("deployfleet", lastMovement().mission);
	}

	@Test
	public void moveScreenOfAnotherCityClampsToItsOwnUnits() throws Exception {
		d.login("Tester", "password1");
		// Polis has 5 slingers and Colonia has 100; the screen starts for the current city, Polis.
		city("Polis").units.put(301, 5);
		city("Colonia").units.put(301, 100);
		islandAction("Agora", "Defend town");
		d.next(body_moveArmy.class);
		assertEquals("5", text("tv_count_301"));
		// The header's city change reloads this screen for the troops of Colonia.
		changeCity(1, R.id.bg);
		assertEquals("100", text("tv_count_301"));
		d.type(id("edit_301"), "50");
		// 50 stays because the limit is now Colonia's 100, not 5.
		assertEquals("50", text("edit_301"));
	}

	@Test
	public void plunderOccupyDefendAndBlockade() throws Exception {
		d.login("Tester", "password1");
		city("Polis").units.put(301, 200);

		// Plunder: extra cargo ships, cut to those the troops leave free.
		islandAction("Persepolis", "Pillage");
		d.next(body_moveArmy.class);
		assertEquals(View.GONE, d.view(R.id.ll_deployment).getVisibility());
		assertEquals("Persepolis", d.text(R.id.tv_target2));
		assertEquals(d.string(R.string.label_pillage_town), d.text(R.id.btn_ok));
		click("btn_max_303");
		// '1 + ' is the one ship the troops need; extra ships go into et_ship_2.
		assertEquals("1 + ", d.text(R.id.tv_ship_2));
		d.click(R.id.btn_ship_2_max);
		// The extras max out at 4, the 5 free ships minus the troop ship.
		assertEquals("4", d.text(R.id.et_ship_2));
		click("btn_max_301");
		assertEquals("2 + ", d.text(R.id.tv_ship_2));
		// The 200 slingers raise the troop ships to 2, cutting the extras to 3, and Plus cannot
		// pass that.
		assertEquals("3", d.text(R.id.et_ship_2));
		d.click(R.id.btn_ship_2_plus);
		assertEquals("3", d.text(R.id.et_ship_2));
		d.click(R.id.btn_ship_2_min);
		d.click(R.id.btn_ship_2_min);
		// Two Mins leave 1 extra ship, so 5 − 2 − 1 = 2 transporters stay free.
		d.click(R.id.btn_ok);
		assertEquals("1", sent("plunder").get("transporter"));
		d.next(body_militaryAdvisor.class);
		assertEquals("plunder", lastMovement().mission);
		assertEquals(2, tester().freeTransporters);

		// Occupy: no extra ships.
		islandAction("Persepolis", "Occupy town");
		d.next(body_moveArmy.class);
		assertEquals(View.GONE, d.view(R.id.ll_ship_2).getVisibility());
		assertEquals(d.string(R.string.label_occupy_town), d.text(R.id.btn_ok));
		click("btn_max_315");
		d.click(R.id.btn_ok);
		d.next(body_militaryAdvisor.class);
		assertEquals("occupy", lastMovement().mission);

		// Defend town, defend port and blockade for (position + 1) hours.
		islandAction("Agora", "Defend town");
		d.next(body_moveArmy.class);
		assertEquals(d.string(R.string.label_defend_town), d.text(R.id.btn_ok));
		// There are eight durations; the default first entry sends 3600 s, one hour.
		assertEquals(8, ((Spinner) d.view(R.id.spinner)).getCount());
		click("btn_max_313");
		d.click(R.id.btn_ok);
		assertEquals("3600", sent("defendCity").get("defendDuration"));
		d.next(body_militaryAdvisor.class);

		islandAction("Agora", "Defend port");
		d.next(body_moveArmy.class);
		assertEquals(d.string(R.string.label_defend_port), d.text(R.id.btn_ok));
		((Spinner) d.view(R.id.spinner)).setSelection(7);
		click("btn_max_211");
		d.click(R.id.btn_ok);
		// Entry 7 is 8 hours (28800 s); entry 2, used for the blockade below, is 3 hours (10800
		// s).
		assertEquals("28800", sent("defendPort").get("defendDuration"));
		assertEquals("2", sent("defendPort").get("cargo_fleet_211"));
		d.next(body_militaryAdvisor.class);

		islandAction("Persepolis", "Blockade port");
		d.next(body_moveArmy.class);
		assertEquals(d.string(R.string.label_block_harbour), d.text(R.id.btn_ok));
		((Spinner) d.view(R.id.spinner)).setSelection(2);
		d.click(R.id.btn_all);
		d.click(R.id.btn_ok);
		assertEquals("10800", sent("blockade").get("blockadeDuration"));
		d.next(body_militaryAdvisor.class);
		assertEquals("blockade", lastMovement().mission);

		// No ships left: the page's error shows instead of the table.
		islandAction("Agora", "Defend port");
		d.next(body_moveArmy.class);
		// The earlier moves took every ship, so the page's error replaces the table.
		assertEquals(View.GONE, d.view(R.id.scrollview).getVisibility());
		assertEquals("There are no ships in Polis.", d.text(R.id.tv_error));
	}

	// ---- troops in other cities ---------------------------------------------------------------

	@Test
	public void relatedCitiesRetreatAndChangeHome() throws Exception {
		d.login("Tester", "password1");
		City polis = city("Polis"), persepolis = city("Persepolis"), colonia = city("Colonia");
		// The header switches to Persepolis, where Polis keeps troops.
		changeCity(3, R.id.bg);
		assertEquals("Persepolis", d.text(R.id.btn_cityselect));
		d.menu(R.id.menu_city);
		d.next(body_relatedCities.class);
		assertEquals("GET http://s1.en.game.example/index.php?view=relatedCities&id=" + persepolis.id, d.lastWorldRequest());
		// One row: the player's own army stationed here, with Polis as its home and two unit cells
		// in its grid.
		assertEquals(1, ((ListView) d.view(R.id.lv_city_builds)).getCount());
		View army = boundRow(R.id.lv_city_builds, 0);
		assertEquals(View.VISIBLE, army.findViewById(R.id.army_my).getVisibility());
		assertEquals("Polis", text(army, R.id.spinner));
		assertEquals(2, ((RelativeLayout) army.findViewById(R.id.grid)).getChildCount());

		// Retreat: the troops go home to Polis, whose page lists its army in Agora and Helena's army.
		d.click(army.findViewById(R.id.btn_retreat));
		// Retreat brings the 307 units home to Polis (4 of them) and switches the screen to the
		// related cities of Polis.
		assertEquals(4, (int) polis.units.get(307));
		assertEquals("Polis", d.text(R.id.btn_cityselect));
		assertEquals(2, ((ListView) d.view(R.id.lv_city_builds)).getCount());
		View guest = boundRow(R.id.lv_city_builds, 1);
		assertEquals(View.VISIBLE, guest.findViewById(R.id.army_not_my).getVisibility());
		assertEquals("Helena", text(guest, R.id.name));
		assertEquals("Agora", text(guest, R.id.city));

		// Home city: the current one sends nothing, another one is sent.
		d.click(boundRow(R.id.lv_city_builds, 0).findViewById(R.id.spinner));
		ListView homes = (ListView) AppDriver.dialog().findViewById(R.id.listview);
		assertEquals(2, homes.getCount());
		// Item 0 is the current home, so choosing it sends no request.
		d.clickItem(homes, 0);
		assertNull(sent("changeHomeCityOfMilitary"));
		d.click(boundRow(R.id.lv_city_builds, 0).findViewById(R.id.spinner));
		d.clickItem((ListView) AppDriver.dialog().findViewById(R.id.listview), 1);
		// Choosing Colonia posts its id and moves the stationed army's home in the world.
		assertEquals("" + colonia.id, sent("changeHomeCityOfMilitary").get("newHomeCity"));
		Stationed inAgora = null;
		// Keeps the last stationed entry whose owner is Tester, compared by identity.
		for (Stationed s : d.world().stationed)
			if (s.owner == tester())
				inAgora = s;
		assertEquals(colonia, inAgora.home);
		// The list is reloaded with one row after the change.
		assertEquals(1, ((ListView) d.view(R.id.lv_city_builds)).getCount());
	}
}
