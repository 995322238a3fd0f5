/*
 * Drives the logged-in app through Robolectric to check navigation: the city chooser dialog, the
 * slide menu opened by the menu key, and how the chooser's adapter draws its rows. Each screen
 * test starts with login(), which leaves the city screen as the current activity. It then uses the
 * shared driver d to press keys, click views, wait for the next activity and read the last request
 * sent to the world. Requests are compared as strings made of the method, a space and the URL, so
 * a change in the world's address or request format shows up here. The adapter test builds its
 * rows directly and needs no login.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.bratenex.ikaeasy.adapters.Adapter_Easy_Transport_list;
import standin.City;
import standin.Player;

/** The city button's city chooser, the menu key's slide menu. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppScreens {
	/**
	 * Every world request asserted below starts with this URL, after the method and a space.
	 */
	private static final String WORLD = "http://s1.en.game.example/index.php";

	/**
	 * Logs in a new account (own Polis and Colonia, troops deployed in Agora and occupying
	 * Persepolis) and forgets the activities started on the way.
	 */
	private Player login() throws Exception {
		// The driver's login also forgets the activities it started, so the first d.next in a test
		// sees only what that test opened.
		d.loginAndForgetStarted("Nikos", "password1");
		return d.world().player("Nikos");
	}

	/**
	 * Binds the chooser list's row at position so its child views can be read or clicked; the
	 * chooser dialog must already be showing.
	 */
	private View row(int position) {
		return boundRow(R.id.listview, position);
	}

	/** Opens the menu and lets its slide-in end. */
	private void menu() {
		d.key(KeyEvent.KEYCODE_MENU);
		// Idling a second lets the slide-in finish before the test reads the menu's visibility or
		// clicks its items.
		d.idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void cityChooserSwitchesCityAndOpensTransportAndMoves() throws Exception {
		Player p = login();
		List<City> cities = d.world().headerCities(p);
		// Header order is Polis and Colonia (own), then Agora (deployed) and Persepolis
		// (occupied), so index 1 is an own city and index 2 a deployed one.
		City colonia = cities.get(1), agora = cities.get(2);
		colonia.units.put(210, 2);
		body_city city = (body_city) d.activity;
		d.click(R.id.btn_cityselect);
		d.next(dialog_change_city.class);
		ListView list = (ListView) d.view(R.id.listview);
		// The chooser lists all four header cities, the deployed and occupied ones included.
		assertEquals(4, list.getAdapter().getCount());
		String[] names = new String[4];
		for (int i = 0; i < 4; i++)
			names[i] = ((TextView) row(i).findViewById(R.id.city_name)).getText().toString();
		assertEquals(Arrays.asList("Polis", "Colonia", "Agora", "Persepolis"), Arrays.asList(names));
		d.click(row(1).findViewById(R.id.bg));
		d.back(city);
		assertEquals("Colonia", d.text(R.id.btn_cityselect));
		String post = d.lastWorldRequest();
		assertTrue(post, post.startsWith("POST " + WORLD + " "));
		// Splitting the request on spaces and '&' lets each key=value pair be checked in any
		// order: the header action, the changeCurrentCity function, the token "ar" plus the player
		// id, and the city id.
		for (String part : new String[] {"action=header", "function=changeCurrentCity", "actionRequest=ar" + p.id,
				"cityId=" + colonia.id})
			assertTrue(post, Arrays.asList(post.split("[ &]")).contains(part));
		// The world's current city must be the very same City object, not only one with the same
		// name.
		assertSame(colonia, p.current);

		// changeCity clicks the given view of a chooser row; from Colonia, Polis's goods icon
		// leads to a transport whose target is Polis.
		changeCity(0, R.id.img_goods);
		d.next(body_transport.class);
		assertEquals("Polis", d.text(R.id.tv_target2));
		// Agora's army icon requests a deployment page with Agora's id as the destination.
		changeCity(2, R.id.img_army);
		d.next(body_moveArmy.class);
		assertEquals("GET " + WORLD + "?view=deployment&deploymentType=army&destinationCityId=" + agora.id, d.lastWorldRequest());
		assertEquals(d.string(R.string.label_move_army), d.text(R.id.btn_ok));
		changeCity(0, R.id.img_fleet);
		assertEquals(d.string(R.string.label_move_fleet), d.text(R.id.btn_ok));
		assertEquals("Polis", d.text(R.id.tv_target1));
	}

	@Test
	public void menuKeyOpensTheSlideMenuAndItsItems() throws Exception {
		login();
		View menu = d.view(R.id.menu_mainform2);
		assertEquals(View.GONE, menu.getVisibility());
		menu();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The login's last dialog is kept so the first BACK can be shown to close only the menu,
		// with no new dialog.
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		d.key(KeyEvent.KEYCODE_BACK);
		d.idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, menu.getVisibility());
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
		// With the menu closed, BACK asks to confirm closing; the negative button leaves the
		// activity running.
		d.key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.string(R.string.label_confirm_close), shadowOf(exit).getMessage().toString());
		d.click(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(exit.isShowing());
		assertFalse(d.activity.isFinishing());

		menu();
		d.click(R.id.menu_option);
		// The options item only shows a not-ready toast, and the menu then slides away.
		assertEquals(d.string(R.string.label_func_not_ready), AppDriver.toast());
		d.idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, menu.getVisibility());

		menu();
		d.click(R.id.menu_world);
		d.next(body_world.class);
		menu();
		d.click(R.id.menu_island);
		d.next(body_island.class);
		assertEquals("GET " + WORLD + "?view=island&id=1", d.lastWorldRequest());
		menu();
		d.click(R.id.menu_city);
		d.next(body_city.class);
		assertEquals("Polis", d.text(R.id.btn_cityselect));
		menu();
		d.click(R.id.menu_logout);
		d.next(body_auth.class);
	}

	@Test
	public void occupiedCityMenuReadsMilitaryAndOpensRelatedCities() throws Exception {
		Player p = login();
		City persepolis = d.world().headerCities(p).get(3);
		// After switching to the occupied Persepolis, the menu's city item reads as military and
		// opens the related-cities page for Persepolis's id.
		changeCity(3, R.id.bg);
		assertEquals("Persepolis", d.text(R.id.btn_cityselect));
		menu();
		assertEquals(d.string(R.string.label_menu_military), d.text(R.id.menu_city_title));
		d.click(R.id.menu_city);
		d.next(body_relatedCities.class);
		assertEquals("GET " + WORLD + "?view=relatedCities&id=" + persepolis.id, d.lastWorldRequest());
	}

	/** Go to island's clamp and look-up are in IslandTest; here an emptied field. */
	@Test
	public void emptyCoordinateFindsNoIsland() throws Exception {
		login();
		menu();
		d.click(R.id.menu_goto_island);
		Dialog go = AppDriver.dialog();
		EditText x = (EditText) go.findViewById(R.id.coordX);
		// the clamp passes an empty field as it is (no number to parse)
		x.setText("");
		assertEquals("", x.getText().toString());
		// With X empty the lookup finds no island, so there is a toast and no new activity.
		d.click(go.findViewById(R.id.btn_goto));
		assertEquals(d.string(R.string.label_error_no_island), AppDriver.toast());
		assertNull(shadowOf(d.activity).getNextStartedActivity());
	}

	@Test
	public void chooserRowsByTypeCurrentCityAndSenator() {
		List<String[]> rows = Arrays.asList(new String[] {"Own", "1", "1", "0"}, new String[] {"Deployed", "2", "0", "1"},
				new String[] {"Occupied", "3", "0", "2"});
		View.OnClickListener click = v -> { };
		// The flag is true and the current city id is "1", so row 0 is the current city: no click
		// listener, a grey name and all three icons disabled.
		Adapter_Easy_Transport_list own = new Adapter_Easy_Transport_list(RuntimeEnvironment.getApplication(), rows, click, true, "1");
		View current = own.getView(0, null, null);
		assertEquals(R.color.bg, background(current));
		assertFalse(current.findViewById(R.id.bg).hasOnClickListeners());
		assertEquals(Color.GRAY, ((TextView) current.findViewById(R.id.city_name)).getCurrentTextColor());
		assertEquals(R.drawable.transport_disabled, image(current, R.id.img_goods));
		assertEquals(R.drawable.move_army_disabled, image(current, R.id.img_army));
		assertEquals(R.drawable.move_fleet_disabled, image(current, R.id.img_fleet));
		assertFalse(current.findViewById(R.id.img_army).hasOnClickListeners());

		// The other rows get type-specific selectors, the dark brown name colour, and clickable,
		// enabled icons.
		View deployed = own.getView(1, null, null), occupied = own.getView(2, null, null);
		assertEquals(R.drawable.lv_selector_depl, background(deployed));
		assertEquals(R.drawable.lv_selector_occup, background(occupied));
		assertEquals(Color.rgb(84, 44, 15), ((TextView) deployed.findViewById(R.id.city_name)).getCurrentTextColor());
		assertTrue(deployed.findViewById(R.id.bg).hasOnClickListeners());
		assertEquals(R.drawable.transport, image(deployed, R.id.img_goods));
		assertEquals(R.drawable.move_army, image(deployed, R.id.img_army));
		assertTrue(deployed.findViewById(R.id.img_goods).hasOnClickListeners());

		// a current city without senators (occupied or deployed) sends no goods anywhere
		Adapter_Easy_Transport_list away = new Adapter_Easy_Transport_list(RuntimeEnvironment.getApplication(), rows, click, false, "3");
		View row = away.getView(0, null, null);
		assertEquals(R.drawable.lv_selector, background(row));
		assertEquals(R.drawable.transport_disabled, image(row, R.id.img_goods));
		assertFalse(row.findViewById(R.id.img_goods).hasOnClickListeners());
		assertEquals(R.drawable.move_fleet, image(row, R.id.img_fleet));
		assertTrue(row.findViewById(R.id.img_fleet).hasOnClickListeners());
		// Here row 2 is the current city, so it gets the plain occupied colour instead of a
		// selector, just as row 0 got R.color.bg above.
		assertEquals(R.color.bg_occupied_cities, background(away.getView(2, null, null)));
	}
}
