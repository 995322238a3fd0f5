package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.bratenex.ikaeasy.handlers.EasyBuilds;
import standin.City;
import standin.CityPart;
import standin.World;

/** The city screen, its constructions and the building dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CityTest extends AppScreens {
	private static final String HOST = "en.game.example", WORLD = "s1.en.game.example";

	/** The row of a building position, as the screen's adapter binds it. */
	private View row(int position) {
		return boundRow(R.id.lv_city_builds, position);
	}

	private void tap(int position, int id) {
		d.click(row(position).findViewById(id));
	}

	/** The Sources table's cost (0 wood ... 4 sulfur) of the level, lowered by the factor. */
	private static String cost(String build, int level, int good, double factor) {
		String[] src = new DataHelper(RuntimeEnvironment.getApplication()).getSourcesBuild(build, level);
		return "" + (int) Math.floor(Integer.parseInt(src[good]) * factor);
	}

	private int sent(String part) {
		int n = 0;
		for (String r : d.server.requests)
			if (r.contains(part))
				n++;
		return n;
	}

	private static int[] storage(String login) {
		return new DataHelper(RuntimeEnvironment.getApplication()).getStorage(HOST, WORLD, login);
	}

	private City city(int index) {
		return d.world().player("Tester").cities.get(index);
	}

	private static Dialog dialog() {
		return AppDriver.dialog();
	}

	private static String title(Dialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void buildingsShowReducedCostsAndCountdown() throws Exception {
		d.login("Tester", "password1");
		// Pulley (2%) is explored; the carpenter (4) lowers wood, the architect (3) marble: each adds to it once.
		assertEquals("Town hall Level 10", text(row(0), R.id.buildName));
		assertEquals(cost("townhall", 11, 0, 0.94), text(row(0), R.id.text_source_wood));
		assertEquals(cost("museum", 6, 0, 0.94), text(row(6), R.id.text_source_wood));
		assertEquals(cost("museum", 6, 2, 0.95), text(row(6), R.id.text_source_marble));
		assertEquals(View.GONE, row(6).findViewById(R.id.text_source_wine).getVisibility());
		// More wood than the 1500 on hand: red, and no upgrade.
		assertEquals(Color.RED, ((TextView) row(6).findViewById(R.id.text_source_wood)).getCurrentTextColor());
		assertEquals(View.GONE, row(6).findViewById(R.id.btn_upgrade).getVisibility());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.btn_upgrade).getVisibility());
		assertEquals("Free building ground", text(row(10), R.id.buildName));
		assertEquals(View.GONE, row(10).findViewById(R.id.need_sources).getVisibility());
		assertEquals(View.GONE, row(10).findViewById(R.id.upgrade_buttons).getVisibility());
		assertEquals(1, sent("view=researchOverview"));
		assertArrayEquals(new int[] {1, 0, 0}, Arrays.copyOf(storage("Tester"), 3));

		// The colony, whose warehouse is being upgraded for two hours.
		changeCity(1, R.id.bg);
		assertEquals("Colonia", d.text(R.id.btn_cityselect));
		assertEquals(15, ((ListView) d.view(R.id.lv_city_builds)).getCount());
		assertEquals(cost("townhall", 5, 0, 0.98), text(row(0), R.id.text_source_wood));
		View site = row(4);
		assertEquals("Warehouse Level 3", text(site, R.id.buildName));
		assertEquals(View.GONE, site.findViewById(R.id.text_source_wood).getVisibility());
		Chronometer countdown = (Chronometer) site.findViewById(R.id.chronometer);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		String left = countdown.getText().toString();
		assertTrue(left, left.matches("Ready in (1h 5\\dm \\d\\ds|2h 00m 00s)"));
		// Each second's first tick takes one second off; another tick in the same second does not.
		int seconds = 3600 * (left.charAt(9) - '0') + 60 * Integer.parseInt(left.substring(12, 14)) + Integer.parseInt(left.substring(16, 18)) - 1;
		d.idleFor(Duration.ofSeconds(1));
		countdown.getOnChronometerTickListener().onChronometerTick(countdown);
		countdown.getOnChronometerTickListener().onChronometerTick(countdown);
		assertEquals(String.format("Ready in 1h %02dm %02ds", seconds / 60 % 60, seconds % 60), countdown.getText().toString());
	}

	@Test
	public void upgradeDemolishAndBuild() throws Exception {
		d.login("Tester", "password1");
		City polis = city(0);
		tap(0, R.id.btn_downgrade);
		assertEquals(d.string(R.string.label_city_downgrade_townhall), AppDriver.toast());

		// Demolishing asks first: No sends nothing, Yes takes the tavern down a level.
		tap(5, R.id.btn_downgrade);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.string(R.string.label_city_confirm_downgrade), shadowOf(confirm).getMessage().toString());
		d.click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, sent("demolishBuilding"));
		tap(5, R.id.btn_downgrade);
		d.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, sent("function=demolishBuilding&level=6&id=" + polis.id + "&position=5"));
		assertEquals(5, polis.buildings[5].level);
		assertEquals("Tavern Level 5", text(row(5), R.id.buildName));

		// Empty ground lists what can be built; the depot needs more crystal than the 400 on hand.
		tap(10, R.id.bg);
		ListView list = (ListView) dialog().findViewById(R.id.listview);
		int depot = -1, wall = -1, temple = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String name = ((String[]) list.getAdapter().getItem(i))[1];
			depot = name.equals("Depot") ? i : depot;
			wall = name.equals("Town wall") ? i : wall;
			temple = name.equals("Temple") ? i : temple;
		}
		assertEquals(d.string(R.string.label_hint_select_build), title(dialog()));
		assertEquals(View.VISIBLE, boundRow(list, depot).findViewById(R.id.text_fail_resources).getVisibility());
		assertEquals(cost("wall", 1, 0, 0.94), text(boundRow(list, wall), R.id.text_source_wood));
		// The depot's view, recycled for the temple: its crystal is affordable, no longer red.
		TextView crystal = list.getAdapter().getView(temple, boundRow(list, depot), list).findViewById(R.id.text_source_crystal);
		assertEquals(d.activity.getResources().getColor(R.color.defaultc), crystal.getCurrentTextColor());
		d.clickItem(list, depot);
		assertEquals(d.string(R.string.label_city_fail_resources), AppDriver.toast());
		assertEquals(0, sent("function=build"));
		d.clickItem(list, wall);
		assertEquals(1, sent("function=build&actionRequest=ar" + polis.owner.id + "&id=" + polis.id + "&position=10&building=8"));
		assertEquals("wall", polis.buildings[10].view);
		assertEquals(View.VISIBLE, row(10).findViewById(R.id.chronometer).getVisibility());

		// While it is built no other ground can be chosen.
		tap(11, R.id.bg);
		assertEquals(d.string(R.string.label_city_fail_build), AppDriver.toast());
		assertEquals(1, sent("view=buildingGround"));

		// Once the wall stands, the town hall goes up a level.
		polis.buildings[10].upgradeEnd = World.now();
		tap(0, R.id.btn_upgrade);
		assertEquals(1, sent("function=upgradeBuilding&id=" + polis.id + "&position=0&level=10"));
		assertTrue(polis.buildings[0].upgradeEnd > 0);
		assertEquals("Town wall Level 1", text(row(10), R.id.buildName));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.chronometer).getVisibility());
	}

	@Test
	public void buildingDialogs() throws Exception {
		d.login("Tester", "password1");
		City polis = city(0);
		CityPart part = d.world().part(CityPart.class);

		// Tavern: level 6, 3 steps of wine served; the mood follows the slider.
		tap(5, R.id.bg);
		Dialog tavern = dialog();
		SeekBar wine = (SeekBar) tavern.findViewById(R.id.seekbar);
		ImageView mood = (ImageView) tavern.findViewById(R.id.iv_image);
		assertEquals(d.string(R.string.label_city_tavern_change), title(tavern));
		assertEquals(6, wine.getMax());
		assertEquals(3, wine.getProgress());
		assertEquals("12 wine per hour", text(tavern.getWindow().getDecorView(), R.id.InfoText));
		assertEquals("+180 satisfied citizens", text(tavern.getWindow().getDecorView(), R.id.text2));
		assertEquals(R.drawable.neutral, shadowOf(mood.getDrawable()).getCreatedFromResId());
		wine.setProgress(6);
		assertEquals("24 wine per hour", text(tavern.getWindow().getDecorView(), R.id.InfoText));
		assertEquals(R.drawable.ecstatic, shadowOf(mood.getDrawable()).getCreatedFromResId());
		d.click(tavern.findViewById(R.id.btn_confirm));
		assertEquals(6, (int) part.wine.get(polis));

		// Academy: up to 8 scientists a level.
		tap(3, R.id.bg);
		Dialog academy = dialog();
		SeekBar scientists = (SeekBar) academy.findViewById(R.id.seekbar);
		assertEquals(64, scientists.getMax());
		assertEquals("Workers: 20", text(academy.getWindow().getDecorView(), R.id.InfoText));
		scientists.setProgress(30);
		assertEquals("Workers: 30", text(academy.getWindow().getDecorView(), R.id.InfoText));
		d.click(academy.findViewById(R.id.btn_confirm));
		assertEquals(30, (int) part.scientists.get(polis));

		// Port: the next ship's price; buying one shows the port again; without the gold no button.
		tap(1, R.id.bg);
		assertEquals("Costs: 2,500", text(dialog().getWindow().getDecorView(), R.id.InfoText));
		assertEquals("5", text(dialog().getWindow().getDecorView(), R.id.InfoText2));
		d.click(dialog().findViewById(R.id.btn_confirm));
		assertEquals("Costs: 3,000", text(dialog().getWindow().getDecorView(), R.id.InfoText));
		assertEquals("6", text(dialog().getWindow().getDecorView(), R.id.InfoText2));
		polis.owner.gold = 100;
		tap(1, R.id.bg);
		assertEquals(View.GONE, dialog().findViewById(R.id.btn_confirm).getVisibility());

		tap(4, R.id.bg);
		assertEquals(d.string(R.string.label_city_warehouse), title(dialog()));
		assertEquals(View.GONE, dialog().findViewById(R.id.text1).getVisibility());
		assertEquals("Safe: 3460", text(dialog().getWindow().getDecorView(), R.id.text2));
		assertEquals("Capacity: 4000", text(dialog().getWindow().getDecorView(), R.id.text3));

		tap(6, R.id.bg);
		assertEquals("Museum", title(dialog()));
		assertEquals("Cultural goods: " + (polis.owner.ally.members.size() - 1) + " / 5", text(dialog().getWindow().getDecorView(), R.id.InfoText));

		// Town hall: its figures, and a new name of 3 to 15 characters, sent as typed.
		tap(0, R.id.bg);
		Dialog hall = dialog();
		View v = hall.getWindow().getDecorView();
		assertEquals("Polis", title(hall));
		assertEquals("Housing space: 684 / 760", text(v, R.id.text1));
		assertEquals("Corruption: 0%", text(v, R.id.text6));
		d.click(hall.findViewById(R.id.btn_rename_show));
		assertEquals(View.VISIBLE, hall.findViewById(R.id.rename_box).getVisibility());
		for (String name : new String[] {"Po", "Sixteen letters!"}) {
			((TextView) hall.findViewById(R.id.new_name)).setText(name);
			d.click(hall.findViewById(R.id.btn_save));
			assertEquals(d.string(R.string.label_new_city_name_error), AppDriver.toast());
		}
		assertEquals(0, sent("function=rename"));
		((TextView) hall.findViewById(R.id.new_name)).setText("Salt & Pepper=1");
		d.click(hall.findViewById(R.id.btn_save));
		assertEquals("Salt & Pepper=1", polis.name);
		assertEquals("Salt & Pepper=1", d.text(R.id.btn_cityselect));

		// Barracks and shipyard open their screen; other buildings are not ready.
		tap(7, R.id.bg);
		assertEquals(body_barracks.class.getName(), d.startedActivityName());
		tap(2, R.id.bg);
		assertEquals(1, sent("view=shipyard&id=" + polis.id + "&position=2"));
		assertEquals(body_barracks.class.getName(), d.startedActivityName());
		tap(8, R.id.bg);
		assertEquals(d.string(R.string.label_func_not_ready), AppDriver.toast());
	}

	@Test
	public void levelMissingFromSourcesShowsNoCosts() throws Exception {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[] {"-1", "-1", "-1", "-1", "-1"}, dh.getSourcesBuild("port", 21));
		assertArrayEquals(new String[] {"-1", "-1", "-1", "-1", "-1"}, dh.getSourcesBuild("nothing", 1));
		// Sources go up to level 20: a port at 20 has no next level to show or upgrade to.
		d.world().player("Helena").cities.get(0).buildings[1].level = 20;
		d.login("Helena", "password1");
		assertEquals("Trading port Level 20", text(row(1), R.id.buildName));
		assertEquals(View.GONE, row(1).findViewById(R.id.need_sources).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.btn_upgrade).getVisibility());
		// The town hall row's view, recycled for the port, keeps no demolish button: the whole bar is gone.
		ListView list = (ListView) d.view(R.id.lv_city_builds);
		assertEquals(View.GONE, list.getAdapter().getView(1, boundRow(list, 0), list).findViewById(R.id.upgrade_buttons).getVisibility());
		assertEquals(cost("townhall", 11, 0, 0.96), text(row(0), R.id.text_source_wood));
	}

	@Test
	public void sciencesAreStoredAndReadBack() throws Exception {
		// First login: the overview is read and the explored Pulley stored.
		body_city screen = d.login("Tester", "password1");
		int[] first = storage("Tester");
		assertArrayEquals(new int[] {1, 0, 0}, Arrays.copyOf(first, 3));
		assertTrue(first[3] > 0);

		// Geometry explored since: the next login stores it in the same row and lowers costs by 6%.
		city(0).owner.research.add(2060);
		d.click(screen.findViewById(R.id.menu_logout));
		d.next(body_auth.class);
		d.login("Tester", "password1");
		assertArrayEquals(new int[] {1, 1, 0, first[3]}, storage("Tester"));
		assertEquals(cost("townhall", 11, 0, 0.90), text(row(0), R.id.text_source_wood));

		// Stored with all three: no overview is read, costs are 14% lower.
		new DataHelper(RuntimeEnvironment.getApplication()).setStorage(HOST, WORLD, "Darius", new int[] {1, 1, 1, 0});
		int overviews = sent("view=researchOverview");
		d.click(R.id.menu_logout);
		d.next(body_auth.class);
		d.login("Darius", "password1");
		assertEquals(overviews, sent("view=researchOverview"));
		assertEquals(cost("townhall", 11, 0, 0.82), text(row(0), R.id.text_source_wood));
	}

	@Test
	public void parsersOnPagesWithoutTheirParts() throws Exception {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		Document error = Jsoup.parse("<html><body id=\"error\"><div id=\"mainview\"><ul class=\"error\"><li>No.</li></ul></div></body></html>");
		assertTrue(EasyBuilds.showTavern(error).isEmpty());
		assertArrayEquals(new String[] {"0", "0"}, EasyBuilds.showAcademy(error));
		assertTrue(EasyBuilds.showBuildingGround(error).isEmpty());
		assertTrue(EasyBuilds.getCityBuilds(error, true, dh).isEmpty());

		// A slider without moods keeps them at 0; a fractional satisfaction is cut; a sixth mood is ignored.
		ArrayList<String[]> tavern = EasyBuilds.showTavern(Jsoup.parse("<body><script>create_slider({ id : 's', maxValue : 4, "
				+ "iniValue : 2, hidden : 'w' });\nvar startSatisfaction = -12.5;\nclassValuePerSatisfaction[5] = 9;</script></body>"));
		assertArrayEquals(new String[] {"4", "2", "-12", "0", "0", "0", "0", "0"}, tavern.get(0));
		assertEquals(1, tavern.size());

		// A location without a level is left out; a construction site has no costs.
		ArrayList<String[]> builds = EasyBuilds.getCityBuilds(Jsoup.parse("<body><ul id=\"locations\">"
				+ "<li><div class=\"buildingimg\"></div><a href=\"?view=palace&amp;id=1&amp;position=0\" title=\"Palace\"></a></li>"
				+ "<li><div class=\"constructionSite\"></div><a href=\"?view=port&amp;id=1&amp;position=1\" title=\"Port Level 2\"></a>"
				+ "<script>getCountdown({enddate: 1000, currentdate: 940, el: \"c\"});</script></li></ul></body>"), true, dh);
		assertEquals(1, builds.size());
		assertArrayEquals(new String[] {"port", "1", "Port Level 2", "2", "constructionsite", "1", "0", "0", "0", "0", "0", "60", "port", "0"}, builds.get(0));
	}
}
