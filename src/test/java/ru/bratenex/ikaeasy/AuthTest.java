/*
 * Drives the login screen through AppDriver d. d.start launches the launcher activity anew, so
 * settings saved by one start are read by the next within a test. The tests cover the first-start
 * info screen, loading the world list from the chosen host, and recovery when that load fails.
 * They also cover saving the chosen host and a remembered login, and the form's checks before the
 * server's answer.
 */
package ru.bratenex.ikaeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppScreens {
	/**
	 * Taps an entry in the list of the latest dialog, so it must follow the click that opened the
	 * host or world chooser.
	 */
	private void pick(int index) {
		ListView list = (ListView) AppDriver.dialog().findViewById(R.id.listview);
		d.clickItem(list, index);
	}

	@Test
	public void firstStartShowsInfoOnceAndLoadsWorlds() throws Exception {
		d.start();
		assertEquals(dialog_activity.class.getName(), d.startedActivityName());
		assertEquals("Alpha", d.text(R.id.btn_worldselect));
		// The very first request is the host's page listing the worlds.
		assertEquals("GET http://en.game.example", d.server.requests.get(0));
		// The second start opens no info screen, so it is shown only once.
		d.start();
		assertNull(shadowOf(d.activity).getNextStartedActivity());
	}

	@Test
	public void failedWorldLoadOffersReload() throws Exception {
		// Requests now fail, so the world list cannot load and a prompt offers a reload. Its
		// negative button leaves the world button with its no-worlds hint.
		AppDriver.cutOff();
		d.start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		d.click(prompt.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(d.string(R.string.label_hint_no_worlds), d.text(R.id.btn_worldselect));
		d.click(R.id.btn_worldselect);
		assertEquals(d.string(R.string.label_hint_error_worlds), AppDriver.toast());
		// The proxy is restored before the host is picked, so choosing host 1 loads its worlds.
		d.server.useAsProxy();
		d.click(R.id.btn_hostselect);
		pick(1);
		assertEquals("Welt 1", d.text(R.id.btn_worldselect));

		AppDriver.cutOff();
		d.start();
		d.server.useAsProxy();
		// The prompt's positive button fetches the worlds again now that the proxy works, and the
		// host saved earlier is still chosen.
		d.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Welt 1", d.text(R.id.btn_worldselect));
	}

	@Test
	public void hostWithoutWorldsShowsNoWorldsOnce() throws Exception {
		d.start();
		d.server.lobbies.put("de.game.example", new String[0][]);
		d.click(R.id.btn_hostselect);
		ListView list = (ListView) AppDriver.dialog().findViewById(R.id.listview);
		shadowOf(list).performItemClick(1);
		// The tap is not followed by idle. Ten single main-looper tasks are run, after which the
		// host's page must have been requested exactly once.
		for (int i = 0; i < 10; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(1, Collections.frequency(d.server.requests, "GET http://de.game.example"));
		assertEquals(d.string(R.string.label_hint_no_worlds), d.text(R.id.btn_worldselect));
		d.click(R.id.btn_worldselect);
		assertEquals(d.string(R.string.label_hint_error_worlds), AppDriver.toast());
	}

	@Test
	public void chosenHostIsSavedAndUsedAtNextStart() throws Exception {
		d.start();
		d.click(R.id.btn_hostselect);
		pick(1);
		assertEquals("Deutsch", d.text(R.id.btn_hostselect));
		assertEquals("Welt 1", d.text(R.id.btn_worldselect));
		// The host is stored under last_host. The next start both shows it and requests its page
		// for worlds.
		assertEquals("de.game.example", new DataHelper(d.activity).getSettings("last_host")[0]);
		d.start();
		assertEquals("Deutsch", d.text(R.id.btn_hostselect));
		assertEquals("GET http://de.game.example", d.lastRequest());
	}

	@Test
	public void rememberedLoginFillsTheForm() throws Exception {
		d.start();
		d.click(R.id.btn_worldselect);
		pick(1);
		assertEquals("Beta", d.text(R.id.btn_worldselect));
		((CheckBox) d.view(R.id.check_remember)).setChecked(true);
		d.login("Tester", "password1");

		// Remember was checked, so the next start refills the world, login, password and the box.
		d.start();
		assertEquals("Beta", d.text(R.id.btn_worldselect));
		assertEquals("Tester", d.text(R.id.text_login));
		assertEquals("password1", d.text(R.id.text_pass));
		assertTrue(((CheckBox) d.view(R.id.check_remember)).isChecked());
		d.click(R.id.btn_worldselect);
		// Choosing another world clears the remembered form.
		pick(0);
		assertEquals("", d.text(R.id.text_login));
		assertFalse(((CheckBox) d.view(R.id.check_remember)).isChecked());

		d.click(R.id.btn_worldselect);
		pick(1);
		((CheckBox) d.view(R.id.check_remember)).setChecked(false);
		// Logging in with the box unchecked forgets the login: the next start falls back to the
		// first world and an empty form.
		d.login("Tester", "password1");
		d.start();
		assertEquals("Alpha", d.text(R.id.btn_worldselect));
		assertEquals("", d.text(R.id.text_login));
	}

	@Test
	public void loginChecksTheFormThenTheServersAnswer() throws Exception {
		d.start();
		// Consumes the first-start info activity, so the later null check sees only what a login
		// would start.
		shadowOf(d.activity).getNextStartedActivity();
		d.click(R.id.btn_login);
		assertEquals(d.string(R.string.label_hint_error_login_lost), AppDriver.toast());
		d.type(R.id.text_login, "Tester");
		d.click(R.id.btn_login);
		assertEquals(d.string(R.string.label_hint_error_pass_lost), AppDriver.toast());
		d.type(R.id.text_login, "Te");
		d.type(R.id.text_pass, "password1");
		d.click(R.id.btn_login);
		// A two-letter login is rejected for its length.
		assertEquals(d.string(R.string.label_hint_error_login_length), AppDriver.toast());

		d.type(R.id.text_login, "Helena");
		d.type(R.id.text_pass, "wrongpass");
		d.click(R.id.btn_login);
		assertEquals(d.string(R.string.label_hint_error_wrong_pass), AppDriver.toast());
		assertNull(shadowOf(d.activity).getNextStartedActivity());

		d.type(R.id.text_login, "Boris");
		d.type(R.id.text_pass, "password1");
		d.click(R.id.btn_login);
		TextView text = (TextView) AppDriver.dialog().findViewById(R.id.text);
		// A vacationing player gets a dialog whose text begins with the vacation notice.
		assertTrue(text.getText().toString().startsWith("Boris is on vacation."));

		body_city city = d.login("Helena", "password1");
		assertNotNull(city);
		assertEquals("Agora", d.text(R.id.btn_cityselect));
	}

	@Test
	public void loginTakesTheDecimalPointOfTheWorldsPage() throws Exception {
		d.world().decimalPoint = ",";
		d.login("Helena", "password1");
		// The world page's decimal point is kept in App.DecimalPoint and used when numbers are
		// formatted for the screen, so 12.546 shows as 12,546.
		assertEquals(",", App.DecimalPoint);
		assertEquals("12,546", App.updateIntForScreen("12.546"));
	}
}
