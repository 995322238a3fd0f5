/*
 * Drives the island screen, the mine dialog, the go-to-island dialog and the world map through
 * Robolectric with the shared driver d, checking both the views shown and the exact requests
 * recorded by d.server. Each test logs in first, then reaches a screen through the slide menu and
 * d.next, and the helpers island, row and goToIsland wrap those steps. The map tests bring the
 * SurfaceView's surface up by hand with map and must stop its drawing thread with close, so they
 * close in a finally block. Two tests call the static parsers Island.getIsland and
 * World.getWorldMap directly on small Jsoup documents.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.bratenex.ikaeasy.handlers.Island;
import ru.bratenex.ikaeasy.handlers.World;
import ru.bratenex.ikaeasy.views.World_view;
import standin.City;
import standin.IslandPart;

/** The island, the mine dialog and the world map. */
@RunWith(RobolectricTestRunner.class)
public class IslandTest extends AppScreens {
	/**
	 * Expected requests are compared as whole strings (method, space, this base, then the query),
	 * so any change in parameter order breaks the assertions.
	 */
	private static final String GAME = "http://s1.en.game.example/index.php";

	/** Helena's island, Kythira, opened from the slide menu of her city Agora. */
	private void island() throws Exception {
		d.login("Helena", "password1");
		d.menu(R.id.menu_island);
		// d.next is given the activity class the menu is expected to start, and the row helpers
		// below read from that activity's list.
		d.next(body_island.class);
	}

	/** Row i of the island list, as the list builds it. */
	private View row(int i) {
		// Indices count every place in the list, build places and towns alike: in the seed, 0 and
		// 1 are mines, 2 to 4 are towns, 5 and 18 are building grounds and 19 is the barbarian
		// village.
		return boundRow(R.id.lv_city_builds, i);
	}

	/** The go-to-island dialog of the slide menu. */
	private Dialog goToIsland() {
		d.menu(R.id.menu_goto_island);
		return AppDriver.dialog();
	}

	@Test
	public void islandListsItsPlacesAndOpensTheirActions() throws Exception {
		// The seeded cities: Agora, Lindos, Knossos, Persepolis, Vostok; a battle at Persepolis.
		City persepolis = d.world().cities.get(3);
		d.world().part(IslandPart.class).fights.add(persepolis);
		island();
		// The island of the current city is requested by its id, 1 here.
		assertEquals("GET " + GAME + "?view=island&id=1", d.lastWorldRequest());
		// 20 rows in all: mines, towns, building grounds and the barbarian village together.
		assertEquals(20, ((ListView) d.view(R.id.lv_city_builds)).getAdapter().getCount());
		assertEquals("Saw mill", text(row(0), R.id.cityName));
		assertEquals("Level 8", text(row(0), R.id.cityLvl));
		assertEquals("Vineyard", text(row(1), R.id.cityName));
		View agora = row(2);
		assertEquals("Agora", text(agora, R.id.cityName));
		assertEquals("Player: Helena (1,000)", text(agora, R.id.player));
		assertEquals("Alliance: SEA (send message)", text(agora, R.id.ally));
		View darius = row(3);
		assertEquals("Player: Darius (1,000)", text(darius, R.id.player));
		// A player without an alliance gets the ally line hidden rather than shown empty.
		assertEquals(View.GONE, darius.findViewById(R.id.ally).getVisibility());
		assertEquals(View.VISIBLE, darius.findViewById(R.id.fight).getVisibility());
		assertEquals(R.drawable.banned, image(darius, R.id.icon_status));
		View susa = row(4);
		// Row 4 carries occupation and blockade icons yet hides the fight marker, which only the
		// city added to fights shows.
		assertEquals(R.drawable.occupier_blue, image(susa, R.id.occupied));
		assertEquals(R.drawable.blockade_blue, image(susa, R.id.seafight));
		assertEquals(View.GONE, susa.findViewById(R.id.fight).getVisibility());
		assertEquals("Free building ground", text(row(5), R.id.cityName));
		assertEquals("Premium building ground", text(row(18), R.id.cityName));
		assertEquals("Barbarian village", text(row(19), R.id.cityName));
		assertEquals("Level 5", text(row(19), R.id.cityLvl));

		// A premium building ground opens nothing; comparing the request count before and after
		// the click proves it.
		int sent = d.server.requests.size();
		d.click(row(18).findViewById(R.id.bg));
		assertEquals(sent, d.server.requests.size());

		// In the actions of a foreign town, an action shown without a click listener (deploy
		// troops) is visible but does nothing, while lv_1 closes the dialog and starts the
		// transport to that town.
		d.click(darius.findViewById(R.id.bg));
		Dialog actions = AppDriver.dialog();
		View a = actions.getWindow().getDecorView();
		assertEquals("Send message", text(a, R.id.text_0));
		assertEquals("Deploy troops", text(a, R.id.text_2));
		assertEquals("Send spy", text(a, R.id.text_7));
		View deploy = a.findViewById(R.id.lv_2);
		assertEquals(View.VISIBLE, deploy.getVisibility());
		assertFalse(deploy.hasOnClickListeners());
		d.click(a.findViewById(R.id.lv_1));
		assertFalse(actions.isShowing());
		// The destination id is that of the city added to fights, which shows that row 3 is that
		// city.
		assertEquals("GET " + GAME + "?view=transport&destinationCityId=" + persepolis.id, d.lastWorldRequest());
		assertEquals(body_transport.class.getName(), d.startedActivityName());

		// The alliance line itself acts as the link to messaging the alliance.
		d.click(agora.findViewById(R.id.ally));
		assertEquals("GET " + GAME + "?view=sendIKMessage&allyId=1", d.lastWorldRequest());
		assertEquals(body_sendMessage.class.getName(), d.startedActivityName());

		// A free building ground opens colonization with the island id and the place's position, 3
		// for row 5.
		d.click(row(5).findViewById(R.id.bg));
		assertEquals("GET " + GAME + "?view=colonize&id=1&position=3", d.lastWorldRequest());
		assertEquals(body_colonize.class.getName(), d.startedActivityName());
	}

	@Test
	public void mineDialogSetsWorkersAndTakesDonations() throws Exception {
		island();
		d.click(row(0).findViewById(R.id.bg));
		// Clicking the first mine loads its resource page before the dialog is built.
		assertEquals("GET " + GAME + "?view=resource&type=resource&id=1", d.lastWorldRequest());
		Dialog mine = AppDriver.dialog();
		View v = mine.getWindow().getDecorView();
		assertEquals("Saw mill", shadowOf(mine).getTitle());
		assertEquals("Level 8", text(v, R.id.lvl));
		assertEquals("Required for level 9: 64,000", text(v, R.id.required));
		// The bracket holds donated minus required: 63,000 − 64,000 = −1,000.
		assertEquals("Donated so far: 63,000 (-1,000)", text(v, R.id.available));
		assertEquals("Workers: 20", text(v, R.id.workers));
		SeekBar bar = (SeekBar) v.findViewById(R.id.seekbar);
		// The bar's maximum (240) and the value Max sets (160) differ, so Max does not simply take
		// the bar's end.
		assertEquals(240, bar.getMax());
		d.click(v.findViewById(R.id.btn_max));
		assertEquals(160, bar.getProgress());
		assertEquals("Workers: 160", text(v, R.id.workers));
		// Confirm closes the dialog, posts the worker plan for the current city (cities index 0)
		// and shows the dialog again with the saved value.
		d.click(v.findViewById(R.id.btn_confirm));
		assertFalse(mine.isShowing());
		assertTrue(d.lastWorldRequest().startsWith("POST " + GAME + " "));
		City agora = d.world().cities.get(0);
		assertTrue(d.lastWorldRequest().contains("function=workerPlan") && d.lastWorldRequest().contains("rw=160") && d.lastWorldRequest().contains("cityId=" + agora.id));
		v = AppDriver.dialog().getWindow().getDecorView();
		assertEquals("Workers: 160", text(v, R.id.workers));

		// With the donation field still empty, Donate sends nothing and the dialog stays open.
		int sent = d.server.requests.size();
		d.click(v.findViewById(R.id.btn_donate));
		assertTrue(AppDriver.dialog().isShowing());
		assertEquals(sent, d.server.requests.size());
		// Max fills the field with the whole wood stock, 1500; the stock falling to 0 after
		// donating confirms this.
		d.click(v.findViewById(R.id.btn_max2));
		assertEquals("1500", text(v, R.id.donate));
		d.click(v.findViewById(R.id.btn_donate));
		assertTrue(d.lastWorldRequest().contains("function=donate") && d.lastWorldRequest().contains("donation=1500"));
		assertEquals(0, agora.goods[0]);
		// 64,500 of 64,000 wood: the mine is being upgraded.
		v = AppDriver.dialog().getWindow().getDecorView();
		// Reaching the requirement (63,000 + 1,500 = 64,500) swaps the required line for the
		// upgrading label and hides both the donated line and the worker slider.
		assertEquals("Saw mill (upgrading)", text(v, R.id.required));
		assertEquals(View.GONE, v.findViewById(R.id.available).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.slider).getVisibility());
		// The chronometer does not run in a window Robolectric keeps invisible: tick it as it would.
		Chronometer clock = (Chronometer) v.findViewById(R.id.chronometer);
		assertEquals(View.VISIBLE, clock.getVisibility());
		// One manual tick renders the remaining time, and the pattern accepts 58 or 59 seconds in
		// case a second passes before the tick.
		clock.getOnChronometerTickListener().onChronometerTick(clock);
		assertTrue(clock.getText().toString(), clock.getText().toString().matches("Upgrade ends in 3h 59m 5[89]s"));

		// The donor list replaces the mine view inside the same dialog.
		d.click(v.findViewById(R.id.btn_showDonate));
		assertEquals(View.GONE, v.findViewById(R.id.mine).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.donatelist).getVisibility());
		ListView donors = (ListView) v.findViewById(R.id.listview);
		assertEquals(2, donors.getAdapter().getCount());
		View helena = boundRow(donors, 0), darius = boundRow(donors, 1);
		// The two donations, 41,500 + 23,000, add up to the 64,500 reached above.
		assertEquals("Helena 41,500 1", text(helena, R.id.text1) + " " + text(helena, R.id.text2) + " " + text(helena, R.id.text3));
		assertEquals("Darius 23,000 2", text(darius, R.id.text1) + " " + text(darius, R.id.text2) + " " + text(darius, R.id.text3));
	}

	/** Lets the map's surface come up as Android would, and returns the map. */
	private World_view map() {
		// Sizes the surface at 480×320, the same size shownCoordinates draws into; format 0 is
		// passed unchanged.
		World_view world = (World_view) d.view(R.id.world);
		shadowOf(world).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 320);
		return world;
	}

	/** Stops the map's drawing thread as Android does when the surface goes. */
	private static void close(World_view world) {
		// Every registered callback gets surfaceDestroyed, as the platform would call it, so the
		// map's drawing thread stops before the test ends.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(world).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceDestroyed(holder);
	}

	private static void touch(View v, int action, int x, int y) {
		// Down time and event time are equal and the meta state is 0; each call is a separate
		// event, so drag sends one down, one move and one up.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void drag(View v, int x1, int y1, int x2, int y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	private static void tap(View v, int x, int y) {
		// A tap is sent as a zero-length drag, still including its move event.
		drag(v, x, y, x, y);
	}

	/** The coordinates the map shows in its corner. */
	private static String shownCoordinates(World_view world) {
		// The bitmap matches the 480×320 surface; the coordinates are taken as the last text
		// drawn, so if the map draws no text the index becomes −1 and the call throws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		world.draw(canvas);
		ShadowCanvas c = shadowOf(canvas);
		return c.getDrawnTextEvent(c.getTextHistoryCount() - 1).text;
	}

	@Test
	public void worldMapSelectsOpensAndLoadsIslands() throws Exception {
		d.login("Helena", "password1");
		d.menu(R.id.menu_world);
		d.next(body_world.class);
		assertEquals("GET " + GAME + "?view=worldmap_iso", d.lastWorldRequest());
		World_view world = map();
		try {
			// 480x320: tiles of 96 px, 7x7 of them from 47:47, the own island 50:50 in the middle.
			assertEquals("[50:50]", shownCoordinates(world));
			// The surface changes again, then goes and comes back: the map is drawn again.
			map();
			// Closing and reopening the surface must restart drawing, or the following check would
			// find no fresh coordinates text.
			close(world);
			map();
			assertEquals("[50:50]", shownCoordinates(world));
			int sent = d.server.requests.size();
			// 336 lies 96 px (one tile) right of the 240 centre, so this first tap only selects
			// the neighbouring island 51:50 and loads nothing.
			tap(world, 336, 144);
			assertEquals("[51:50]", shownCoordinates(world));
			assertEquals(sent, d.server.requests.size());

			// Dragging 150 px left scrolls east; after d.idle, the last request is the load of the
			// newly shown area, a 31 by 31 block with x from 48 to 78 and y from 31 to 61.
			drag(world, 240, 160, 90, 160);
			d.idle();
			assertEquals("GET " + GAME + "?action=WorldMap&function=getJSONArea&x_min=48&x_max=78&y_min=31&y_max=61", d.lastWorldRequest());
			// Back again: the cells ahead were loaded with the page's area, empty ones too.
			sent = d.server.requests.size();
			// Dragging 150 px right returns to the starting view.
			drag(world, 240, 160, 390, 160);
			d.idle();
			assertEquals(sent, d.server.requests.size());

			// The same tap, on the island that is already selected, now opens it by island id 2.
			tap(world, 336, 144);
			d.idle();
			assertEquals("GET " + GAME + "?view=island&id=2", d.lastWorldRequest());
			assertEquals(body_island.class.getName(), d.startedActivityName());
		} finally {
			close(world);
		}
	}

	@Test
	public void worldMapReloadedForAnotherCityOpensAnIslandOnce() throws Exception {
		d.login("Helena", "password1");
		d.menu(R.id.menu_world);
		d.next(body_world.class);
		World_view world = map();
		try {
			// The header's city change reloads this screen's page for Lindos.
			changeCity(1, R.id.bg);
			// After the header switches to city index 1, the reload keeps the world map view in
			// its request.
			assertTrue(d.lastWorldRequest(), d.lastWorldRequest().contains("oldView=worldmap_iso"));
			// Lindos's island, in the middle, is selected: one tap opens it, once.
			assertEquals("[51:50]", shownCoordinates(world));
			// Lindos's island 51:50 is selected, per the preceding check.
			int sent = d.server.requests.size();
			tap(world, 240, 144);
			d.idle();
			// Exactly one more request shows the island page is not loaded twice after the reload.
			assertEquals(sent + 1, d.server.requests.size());
			assertEquals("GET " + GAME + "?view=island&id=2", d.lastWorldRequest());
		} finally {
			close(world);
		}
	}

	@Test
	public void ownTownHasNoActionsAndBarbariansOneAction() throws Exception {
		island();
		// Row 2 is the player's own town, so a toast appears instead of a dialog.
		d.click(row(2).findViewById(R.id.bg));
		assertEquals(d.string(R.string.label_error_not_actions), AppDriver.toast());

		d.click(row(19).findViewById(R.id.bg));
		View a = AppDriver.dialog().getWindow().getDecorView();
		assertEquals("Pillage", text(a, R.id.text_0));
		// lv_1 is hidden, leaving only the first action.
		assertEquals(View.GONE, a.findViewById(R.id.lv_1).getVisibility());
		d.click(a.findViewById(R.id.lv_0));
		// Pillage carries the village number and the island id.
		assertEquals("GET " + GAME + "?view=plunder&barbarianVillage=1&islandId=1", d.lastWorldRequest());
		assertEquals(body_moveArmy.class.getName(), d.startedActivityName());
	}

	/** The slide menu's go-to-island dialog on the Islands seed; then the mine of an island without an own town. */
	@Test
	public void goToIslandClampsAndLooksUpTheCoordinates() throws Exception {
		d.login("Helena", "password1");
		Dialog go = goToIsland();
		EditText x = (EditText) go.findViewById(R.id.coordX), y = (EditText) go.findViewById(R.id.coordY);
		// The fields start at the coordinates of the current city's island.
		assertEquals("50", x.getText().toString());
		assertEquals("50", y.getText().toString());
		x.setText("0");
		y.setText("150");
		// Typed values clamp at once to the range 1 to 99: 0 becomes 1 and 150 becomes 99.
		assertEquals("1", x.getText().toString());
		assertEquals("99", y.getText().toString());
		int sent = d.server.requests.size();
		// 1:99 holds no island, so the dialog shows a toast and sends nothing.
		d.click(go.findViewById(R.id.btn_goto));
		assertEquals(d.string(R.string.label_error_no_island), AppDriver.toast());
		assertEquals(sent, d.server.requests.size());

		x.setText("49");
		y.setText("51");
		d.click(go.findViewById(R.id.btn_goto));
		// 49:51 matches a known island, which is opened by id 3.
		assertEquals("GET " + GAME + "?view=island&id=3", d.lastWorldRequest());
		d.next(body_island.class);
		sent = d.server.requests.size();
		// The mine of an island without an own town refuses with a toast before any request is
		// sent.
		d.click(row(0).findViewById(R.id.bg));
		assertEquals(d.string(R.string.label_island_error_mine), AppDriver.toast());
		assertEquals(sent, d.server.requests.size());
	}

	@Test
	public void mineOfAnotherOwnIslandHasNoWorkers() throws Exception {
		d.login("Helena", "password1");
		Dialog go = goToIsland();
		((EditText) go.findViewById(R.id.coordX)).setText("51");
		// Only x was changed, so the dialog goes to 51:50 with y kept at 50.
		d.click(go.findViewById(R.id.btn_goto));
		d.next(body_island.class);
		d.click(row(0).findViewById(R.id.bg));
		View v = AppDriver.dialog().getWindow().getDecorView();
		// Donations on this island's mine fall 57,500 short, and the worker slider stays hidden.
		assertEquals("Donated so far: 6,500 (-57,500)", text(v, R.id.available));
		assertEquals(View.GONE, v.findViewById(R.id.slider).getVisibility());
	}

	@Test
	public void islandParserRanksMarksAndStatus() {
		String city = "<li class=\"cityLocation city level3\"><div class=\"cityimg\"></div><a id=\"city_7\">Ur</a>"
				+ "<div class=\"fight\"></div><div class=\"occupied allyOccupier\"></div><div class=\"fleetAction treatyBlocker\"></div>"
				+ "<table class=\"cityinfo\"><tr class=\"name\"><td>Name:</td><td>Ur (3)</td></tr><tr class=\"owner\"><td>Player:</td>"
				+ "<td class=\"inactivity\">Eli</td><td class=\"icons\"><span class=\"player_banned_14x14\"></span></td></tr>"
				+ "<tr class=\"score\"><td>Score:</td><td>5</td></tr><tr class=\"ally\"><td>Alliance:</td><td>-</td></tr></table></li>";
		// Each city item of the cities list becomes one string array.
		ArrayList<String[]> rows = Island.getIsland(Jsoup.parse("<ul id=\"cities\">" + city + "</ul>"));
		assertEquals(1, rows.size());
		String[] s = rows.get(0);
		// Fields 1 to 4 are the number from the id city_7, the name, the level from the class
		// level3, and the owner.
		assertEquals("7 Ur 3 Eli", s[1] + " " + s[2] + " " + s[3] + " " + s[4]);
		assertEquals("1", s[11]);
		assertEquals("4", s[12]);
		// Field 7 is the class of the owner cell; fields 6 and 10 come back as empty strings, not
		// null, for this item.
		assertEquals("inactivity", s[7]);
		assertEquals("", s[6]);
		assertEquals("", s[10]);
		// A page without the cities list yields an empty list, not null.
		assertTrue(Island.getIsland(Jsoup.parse("<body id=\"island\"></body>")).isEmpty());
	}

	@Test
	public void worldMapParserMarksIslands() {
		// The script is scanned for the map constructor's arguments, the JSON handed to
		// handleMapData, and the island mark assignments.
		String[] map = World.getWorldMap(Jsoup.parse("<body><script>allyIslandJS[3][7] = 1;\nownIslandJS[3][7] = 1;\n"
				+ "militaryIslandJS[5][5] = 1;\nallyIslandJS[120][4] = 1;\nvar map = new Map(12, 34);\n"
				+ "map.handleMapData('{\"data\":{}}');\nmap.drawMap();</script></body>"));
		assertEquals("12,34", map[0]);
		assertEquals("{\"data\":{}}", map[1]);
		// Marks on one island join into a single x=y=value entry, with entries separated by ';':
		// the ally and own marks on 3:7 give 3, the military mark alone on 5:5 gives 2, and the
		// assignment at 120:4 leaves no entry.
		assertEquals("3=7=3;5=5=2", map[2]);
		map = World.getWorldMap(Jsoup.parse("<body></body>"));
		// Without the script, the position is null while the marks are an empty string.
		assertNull(map[0]);
		assertEquals("", map[2]);
	}
}
