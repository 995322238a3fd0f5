package ru.bratenex.ikaeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;

/**
 * The app's start here, with Robolectric as the Android host (README: `mvn -q test -Dtest=Start`):
 * starts the stand-in game server from stubs/, points the JVM's proxy setting at it, launches the
 * manifest's launcher activity as Android would, runs the main looper until the login screen has
 * loaded its world list, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start(0);
		server.useAsProxy();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		String loading = screen.getString(R.string.label_hint_loading_worlds);
		TextView world = (TextView) screen.findViewById(R.id.btn_worldselect);
		for (long end = System.currentTimeMillis() + 30000; world.getText().toString().equals(loading) && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " (started by " + launch.getComponent().getShortClassName() + ")");
		Intent info = shadowOf(screen).peekNextStartedActivity();
		if (info != null)
			System.out.println("first start: opened " + info.getComponent().getShortClassName());
		for (int id : new int[] {R.id.InfoText, R.id.translate_by, R.id.btn_hostselect, R.id.btn_worldselect, R.id.text_login, R.id.text_pass, R.id.check_remember, R.id.btn_login}) {
			TextView v = (TextView) screen.findViewById(id);
			if (v.isShown())
				System.out.println(screen.getResources().getResourceEntryName(id) + ": " + (v.getText().length() > 0 ? v.getText() : "(" + v.getHint() + ")"));
		}
		screen.findViewById(R.id.btn_worldselect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView worlds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		System.out.println("worlds of " + ((TextView) screen.findViewById(R.id.btn_hostselect)).getText() + ":");
		for (int i = 0; i < worlds.getAdapter().getCount(); i++)
			System.out.println("  " + ((Map<?, ?>) worlds.getAdapter().getItem(i)).get("name"));
		server.stop();
	}
}
