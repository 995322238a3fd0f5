/*
 * Checks the header shared by the game screens and the app's handling of server errors, failed
 * requests and crashes. Some tests use the driver d and the fake server's world: they log in,
 * change world state, reopen a screen and read the goods, ships, gold, city name and advisor
 * icons, the ad banner, dialogs, toasts and reload prompts. Other tests call the static helpers of
 * Handler and App on hand-written Jsoup documents. Tests that set static App fields restore the
 * earlier values in finally blocks, so later tests start from the same state.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.bratenex.ad.Banner;
import ru.bratenex.ikaeasy.handlers.Handler;
import ru.bratenex.ikaeasy.models.Report;
import standin.CityPart;
import standin.Player;

/** The header of every game screen, server errors and failed requests, the crash report. */
@RunWith(RobolectricTestRunner.class)
public class HeaderTest extends AppScreens {
	/** Clicks the row of the city's building list that opens the given building view. */
	private void clickBuilding(String view) {
		// Rows come from the adapter, so rows that are not laid out on screen are found too; each
		// row's bg tag starts with the view name and a semicolon.
		ListView list = (ListView) d.view(R.id.lv_city_builds);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View bg = adapter.getView(i, null, list).findViewById(R.id.bg);
			if (((String) bg.getTag()).startsWith(view + ";")) {
				d.click(bg);
				return;
			}
		}
		throw new AssertionError("no " + view + " in the city");
	}

	private void tap(View v, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// Down at x1 and up at x2, 100 ms apart and at the same height; the banner test shows that
		// a move from 10 to 14 counts as a tap and one from 10 to 30 does not.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, 10, 0));
		d.idle();
	}

	private int image(int id) {
		// Gives the drawable resource the ImageView was created from, for comparing with
		// R.drawable values.
		return shadowOf(((ImageView) d.view(id)).getDrawable()).getCreatedFromResId();
	}

	private void assertStore(boolean full, int id) {
		TextView tv = (TextView) d.view(id);
		// A full store is red and bold; otherwise the color is rgb(84, 44, 15) and the typeface is
		// not DEFAULT_BOLD.
		assertEquals(full ? Color.RED : Color.rgb(84, 44, 15), tv.getCurrentTextColor());
		assertEquals(full, tv.getTypeface() == Typeface.DEFAULT_BOLD);
	}

	@Test
	public void headerShowsGoodsShipsGoldCityAndAdvisors() throws Exception {
		d.loginAndForgetStarted("Tester", "password1");
		Player p = d.world().player("Tester");
		// Amounts are grouped with commas, so 1500 shows as 1,500.
		assertEquals("1,500", d.text(R.id.text_source_wood));
		assertEquals("800", d.text(R.id.text_source_wine));
		assertEquals("300", d.text(R.id.text_source_sulfur));
		// Ships show the free transporters, then the total in brackets.
		assertEquals(p.freeTransporters + " (" + p.transporters + ")", d.text(R.id.btn_ship));
		assertEquals(String.format("%,d", p.gold), d.text(R.id.btn_gold));
		assertEquals("Polis", d.text(R.id.btn_cityselect));
		// a new account has unread trade messages and a plunder heading for its capital
		assertEquals(R.drawable.mayor_active, image(R.id.iv_adv_mayor));
		assertEquals(R.drawable.general_alert, image(R.id.iv_adv_general));
		assertStore(false, R.id.text_source_wine);

		// Filling goods[1] to the city's capacity and reopening the city turns only the wine field
		// red and bold, showing 4,000.
		p.cities.get(0).goods[1] = p.cities.get(0).capacity;
		d.menu(R.id.menu_city);
		assertEquals("4,000", d.text(R.id.text_source_wine));
		assertStore(true, R.id.text_source_wine);
		assertStore(false, R.id.text_source_wood);
	}

	@Test
	public void bannerShowsTheAdUntilItsTimeoutOrATap() throws Exception {
		d.loginAndForgetStarted("Helena", "password1");
		Banner banner = (Banner) d.view(R.id.bannerView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Logging in requests an ad from the ad server.
		assertTrue(d.server.requests.contains("GET http://ads.example/request?pub=923833710&adspace=65737463"));
		// The banner is still up at 9 s and gone by 11 s, so it hides in between.
		d.idleFor(Duration.ofSeconds(9));
		assertEquals(View.VISIBLE, banner.getVisibility());
		d.idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, banner.getVisibility());

		d.click(R.id.iv_adv_mayor);
		d.next(body_tradeAdvisor.class);
		banner = (Banner) d.view(R.id.bannerView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// A drag from x 10 to 30 is not a tap: the banner stays and no activity starts.
		tap(banner, 10, 30);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNull(shadowOf(d.activity).getNextStartedActivity());
		tap(banner, 10, 14);
		assertEquals(View.GONE, banner.getVisibility());
		// A tap hides the banner and opens its landing URL with ACTION_VIEW, and the banner does
		// not come back within 11 s.
		Intent landing = shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals("http://ads.example/landing?pub=923833710&adspace=65737463", landing.getDataString());
		d.idleFor(Duration.ofSeconds(11));
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void withoutAdServerTheBannerStaysHidden() throws Exception {
		d.start();
		d.type(R.id.text_login, "Helena");
		d.type(R.id.text_pass, "password1");
		d.click(R.id.btn_login);
		// With the connection cut after the login click, the banner stays hidden while the city
		// screen still opens.
		AppDriver.cutOff();
		d.next(body_city.class);
		assertEquals(View.GONE, d.view(R.id.bannerView).getVisibility());
		assertEquals("Agora", d.text(R.id.btn_cityselect));
	}

	@Test
	public void serverErrorPageShowsItsFirstItem() throws Exception {
		d.loginAndForgetStarted("Helena", "password1");
		// Removing an island from the world makes the server answer the island view with its error
		// page.
		d.world().islands.remove(1);
		d.menu(R.id.menu_island);
		Dialog dialog = AppDriver.dialog();
		assertTrue(dialog.isShowing());
		assertEquals("This island does not exist.", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		assertNull(shadowOf(d.activity).getNextStartedActivity());
	}

	@Test
	public void failedPostShowsToastAndFailedGetOffersReload() throws Exception {
		d.loginAndForgetStarted("Helena", "password1");
		clickBuilding("tavern");
		// The connection is cut after the tavern dialog opens, so its confirm post fails.
		AppDriver.cutOff();
		d.click(AppDriver.dialog().findViewById(R.id.btn_confirm));
		assertEquals(d.string(R.string.label_hint_error_fail_connect), AppDriver.toast());
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// A failed post leaves only a toast: no alert dialog other than a possible progress dialog
		// remains.
		assertTrue(latest == null || latest instanceof ProgressDialog);

		d.click(R.id.iv_adv_mayor);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.string(R.string.label_hint_inet_error_reload_timeout), shadowOf(prompt).getMessage().toString());
		// Answers come back before the positive button retries the GET.
		d.server.useAsProxy();
		d.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
		d.next(body_tradeAdvisor.class);
		// The retry loads tradeAdvisor once, and the failed tavern post is not sent again.
		assertEquals(1, d.server.requests.stream().filter(r -> r.contains("view=tradeAdvisor")).count());
		assertFalse(d.server.requests.toString().contains("assignWinePerTick"));
	}

	@Test
	public void handledCrashSavesReportAndNextScreenSendsIt() throws Exception {
		d.loginAndForgetStarted("Helena", "password1");
		// a tavern serving less than nothing: its slider's start points before its options
		d.world().part(CityPart.class).wine.put(d.world().player("Helena").cities.get(0), -2);
		clickBuilding("tavern");
		// After the handled crash the app moves on to the island view, and the crash dialog
		// follows.
		d.next(body_island.class);
		assertTrue(d.server.requests.contains("GET http://s1.en.game.example/index.php?view=island&id=1"));
		d.next(dialog_error_crash.class);
		d.click(R.id.btn_sendreport);
		// Sending finishes the activity and posts exactly one report.
		assertTrue(d.activity.isFinishing());
		assertEquals(1, d.server.reports.size());
		String report = d.server.reports.get(0);
		// The report starts with the version and server and ends with the body's class and the
		// failing function.
		assertTrue(report, report.startsWith("version=0.56&server="));
		assertTrue(report, report.contains("&body=tavern&"));
		assertTrue(report, report.endsWith("&class=body_city&function=showBuildTavern"));
	}

	@Test
	public void advisorStatesFromTheirLinks() {
		// Each case fixes the four-entry result for one set of advisor links; a page without the
		// advisors block gives all zeros.
		assertArrayEquals(new int[] {0, 2, 0, 0}, Handler.checkAdv(Jsoup.parse(
				"<div id=advisors><ul><li id=advCities><a class=normal></a></li><li id=advDiplomacy><a class=normalalert></a></li></ul></div>")));
		assertArrayEquals(new int[] {1, 1, 1, 0}, Handler.checkAdv(Jsoup.parse(
				"<div id=advisors><ul><li id=advResearch><a class=premiumalert></a></li><li id=advMilitary><a class=normalactive></a></li>"
						+ "<li id=advCities><a class=premiumactive></a></li><li id=advResearch><a class=normalactive></a></li></ul></div>")));
		assertArrayEquals(new int[] {0, 0, 0, 0}, Handler.checkAdv(Jsoup.parse("<body id=error></body>")));
	}

	@Test
	public void pageWithoutCityNavGivesNoCitiesAndDefaultCoordinates() {
		App app = (App) RuntimeEnvironment.getApplication();
		// A logged-out page gives no cities, and getCityInfo falls back to nulls, "0" and "50;50".
		ArrayList<String[]> cities = Handler.getCitiesList(app, Jsoup.parse("<body id=logout><div id=errorLoggedOut>Bye</div></body>"));
		assertTrue(cities.isEmpty());
		assertArrayEquals(new String[] {null, null, null, null, "0", "50;50"}, app.getCityInfo());
		// islandX and islandY in the breadcrumb link become "7;93", and the cityResources list
		// sets element 4 to "1".
		Handler.getCitiesList(app, Jsoup.parse("<div id=breadcrumbs><a href=\"?view=island&amp;islandX=7&amp;islandY=93\">I</a></div>"
				+ "<ul id=cityResources><li class=wood>1</li></ul>"));
		assertEquals("1", app.getCityInfo()[4]);
		assertEquals("7;93", app.getCityInfo()[5]);
	}

	@Test
	public void sourcesKeepRawValueAndScreenForm() {
		Document doc = Jsoup.parse("<script>var x = { resources : { wood: 4000, wine: 12546213, marble: 999 }, "
				+ "maxCapacity : { wood: 4000, wine: 20000000, marble: 4000 } };</script>");
		Map<String, String[]> s = Handler.getSources(doc);
		// Goods get the raw number and a screen form, capacities only the raw one; 12546213 shows
		// as 12,546k while 4000 stays 4,000.
		assertArrayEquals(new String[] {"4000", "4,000"}, s.get("wood"));
		assertArrayEquals(new String[] {"4000"}, s.get("max_wood"));
		assertArrayEquals(new String[] {"12546213", "12,546k"}, s.get("wine"));
		assertArrayEquals(new String[] {"999", "999"}, s.get("marble"));
		// Keys absent from the script stay absent from the map.
		assertNull(s.get("gold"));
		assertNull(s.get("ship"));

		// Grouping commas and spaces are dropped, and by default the dot is kept as the decimal
		// point.
		assertEquals("12546213", App.deleteSeparate("12,546 213"));
		assertEquals("1.5", App.deleteSeparate("1.5"));
		String point = App.DecimalPoint;
		// DecimalPoint is static, so it is restored in finally; with a comma as the decimal point,
		// the dot becomes the separator that is removed.
		try {
			App.DecimalPoint = ",";
			assertEquals("1000,5", App.deleteSeparate("1.000,5"));
		} finally {
			App.DecimalPoint = point;
		}
	}

	@Test
	public void errorTextIsTheFirstItemOrNothing() {
		// Only items of ul.error count: the first one is returned, and otherwise the empty string.
		assertEquals("First", Handler.getTextError(Jsoup.parse("<body id=error><ul class=error><li>First</li><li>Second</li></ul></body>")));
		assertEquals("", Handler.getTextError(Jsoup.parse("<body id=error><ul class=other><li>Not an error</li></ul></body>")));
	}

	@Test
	public void reportIsAFormWithClassAndFunctionHandedOutOnce() {
		String body = App.LAST_BODY, host = App.HOST_URL;
		try {
			App.LAST_BODY = "city";
			App.HOST_URL = "en.game.example";
			// Class and function are form-encoded: the space becomes + and the ampersand becomes
			// %26.
			App.saveReport("body city", "show&go");
			String report = App.getReport();
			assertTrue(report, report.startsWith("version=0.56&server=en.game.example&body=city&date="));
			assertTrue(report, report.contains("&locale=") && report.contains("&model=") && report.contains("&release="));
			assertTrue(report, report.endsWith("&class=body+city&function=show%26go"));
			// A saved report is handed out once; the next call gives null.
			assertNull(App.getReport());
			// Without LAST_BODY no report is kept: Report.getReport gives null, and saveReport
			// then stores none.
			App.LAST_BODY = null;
			assertNull(Report.getReport());
			App.saveReport("body_city", "showOurCity");
			assertNull(App.getReport());
		} finally {
			App.LAST_BODY = body;
			App.HOST_URL = host;
		}
	}
}
