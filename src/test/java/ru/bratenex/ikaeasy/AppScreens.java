package ru.bratenex.ikaeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;

/** The base of the tests that drive the app's screens: a fresh AppDriver for each test, and the ways they read a screen. */
public abstract class AppScreens {
	protected AppDriver d;

	@Before
	public void setUp() throws Exception {
		d = new AppDriver();
	}

	@After
	public void tearDown() {
		d.stop();
	}

	/** The row at the position of a list, scrolled into view and laid out as the list shows it. */
	protected static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected View row(int listId, int position) {
		return row((ListView) d.view(listId), position);
	}

	/** The row at the position of a list, as its adapter binds it (a view of its own, outside the list). */
	protected static View boundRow(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected View boundRow(int listId, int position) {
		return boundRow((ListView) d.view(listId), position);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The resource an image view's picture was made from. */
	protected static int image(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The resource the background of a row's bg view was made from. */
	protected static int background(View row) {
		return shadowOf(row.findViewById(R.id.bg).getBackground()).getCreatedFromResId();
	}

	/** Opens the header's change-city dialog and taps the view of a city's row, then returns to the screen. */
	protected void changeCity(int position, int view) {
		Activity below = d.activity;
		d.click(R.id.btn_cityselect);
		d.next(dialog_change_city.class);
		d.click(boundRow(R.id.listview, position).findViewById(view));
		d.back(below);
	}
}
