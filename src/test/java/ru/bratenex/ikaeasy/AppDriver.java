package ru.bratenex.ikaeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.World;

/**
 * Runs the app as Android would against the stand-in game server: starts the launcher activity,
 * follows each activity the app starts, and runs the app's requests one after the other (each
 * AsyncTask runs at once on the calling thread, then the main looper delivers its result).
 */
public class AppDriver {
	private static final String WORLD_HOST = "s1.en.game.example";
	public final GameServer server;
	public Activity activity;
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public AppDriver() throws IOException {
		server = GameServer.start(0);
		server.useAsProxy();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public World world() {
		return server.world(WORLD_HOST);
	}

	/** Points the proxy setting at a closed port: every request fails to connect. */
	public static void cutOff() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + s.getLocalPort());
		}
	}

	/** Launches the manifest's MAIN/LAUNCHER activity and waits for its world list. */
	public body_auth start() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		activity = launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		idle();
		return (body_auth) activity;
	}

	/** Logs in with the world the login screen has chosen and follows to the city screen. */
	public body_city login(String name, String password) throws ClassNotFoundException {
		if (!(activity instanceof body_auth))
			start();
		type(R.id.text_login, name);
		type(R.id.text_pass, password);
		click(R.id.btn_login);
		return next(body_city.class);
	}

	/** Logs in as login does and forgets the activities started on the way (the first start's info dialog). */
	public body_city loginAndForgetStarted(String name, String password) throws ClassNotFoundException {
		body_city city = login(name, password);
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		return city;
	}

	/** Runs the main looper until it has nothing left to do now. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main looper's clock. */
	public void idleFor(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Starts the activity the current one asked for last, makes it current and returns it. */
	public <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started from " + activity.getClass().getSimpleName());
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
		activity = launch(type, intent);
		idle();
		return type.cast(activity);
	}

	private Activity launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/** The class name of the activity the current one started last, or null. */
	public String startedActivityName() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Once the current activity has finished, the one below it comes back (pauses and resumes) and is current. */
	public <T extends Activity> T back(T below) {
		if (!activity.isFinishing())
			throw new AssertionError(activity.getClass().getSimpleName() + " has not finished");
		controllers.get(below).pause().resume();
		activity = below;
		idle();
		return below;
	}

	public View view(int id) {
		View v = activity.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		return v;
	}

	public void click(int id) {
		click(view(id));
	}

	public void click(View v) {
		v.performClick();
		idle();
	}

	/** Taps the list's item at the position. */
	public void clickItem(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** Presses and releases the key on the current activity. */
	public void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** Opens the slide menu with the menu key and taps an item. */
	public void menu(int item) {
		key(KeyEvent.KEYCODE_MENU);
		click(item);
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
		idle();
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	public String string(int id) {
		return activity.getString(id);
	}

	/** The last request the stand-in server received. */
	public String lastRequest() {
		return server.requests.get(server.requests.size() - 1);
	}

	/** The last request to the game world (the lobby's, the ad server's and the report server's are left out), or null. */
	public String lastWorldRequest() {
		for (int i = server.requests.size() - 1; i >= 0; i--) {
			String request = server.requests.get(i);
			if (request.substring(request.indexOf(' ') + 1).startsWith("http://" + WORLD_HOST + "/"))
				return request;
		}
		return null;
	}

	public void stop() {
		server.stop();
	}
}
