/*
 * Shows an island screen as a list built from the last loaded page, and opens action dialogs and a
 * mine dialog from it. showIsland parses App.LastDocument into the island field, whose rows the
 * list adapter renders. List clicks come back through executeOnClick with a tag naming a row, and
 * lead to a game URL, a toast or an action dialog built in showActionButtons. When a page finishes
 * loading, AsyncTaskIsFishished uses App.LAST_BODY to choose between redrawing the island and
 * opening the mine dialog, where worker counts and donations are sent as POST requests.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.adapters.Adapter_Island;
import ru.bratenex.ikaeasy.adapters.Adapter_Island_Donate_list;
import ru.bratenex.ikaeasy.handlers.Island;
import ru.bratenex.ikaeasy.models.Storage;

public class body_island extends CommonClass {

	/**
	 * Parsed island rows in list order; executeOnClick reads them by the index in a view's tag, so
	 * they must match what the adapter shows.
	 */
	private ArrayList<String[]> island;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.body_city);
		// Must run before showIsland, which draws the headers and list for this screen.
		initVars("island");
		showIsland();
	}

	@Override
	public void executeOnClick(View v) {
		try {
			// Tag format is "<kind>;<row index>": kind "item" acts on the row itself, and any
			// other kind opens a message to the alliance id in entry[9].
			String[] parts = ((String) v.getTag()).split(";");
			int index = Integer.parseInt(parts[1]);
			String[] entry = island.get(index);
			if (parts[0].equals("item")) {
				if (entry[0].equals("mine")) {
					// A mine link of "#" marks a mine that can't be opened, so a toast is shown
					// and no request is made.
					if (entry[2].equals("#")) {
						showToast(R.string.label_island_error_mine);
					} else {
						openURL(App.WORLD_URL + "/index.php" + entry[2]);
					}
				} else if (entry[0].equals("buildplace")
						|| entry[0].equals("premiumBuildPlace")) {
					// Both build-place kinds fall into this branch, but only a plain "buildplace"
					// opens its link; a "premiumBuildPlace" click does nothing.
					if (entry[0].equals("buildplace"))
						openURL(App.WORLD_URL + "/index.php" + entry[1]);
				} else {
					// Any other row type, such as a city or a barbarian village, gets an action
					// dialog.
					showActionButtons(entry);
				}
			} else {
				openURL(App.WORLD_URL + "/index.php?view=sendIKMessage&allyId="
						+ entry[9]);
			}

		} catch (Exception e) {
			App.saveReport("body_island", "executeOnClick");
			ExecuteError(e);
		}
	}

	/**
	 * Each action is a "/"-separated triple of icon name, link and label. A link of "#" marks a
	 * disabled action: it is drawn with the "_disabled" icon and gets no click handler. Barbarian
	 * villages carry one action in str[4]; other rows carry a "%"-separated list in str[10].
	 */
	private void showActionButtons(String[] str) {
		if (!str[0].equals("barbarianVilliage")) {
			try {
				// A str[10] with no "%" is taken to have no actions, so the dialog is never
				// opened.
				if (!str[10].contains("%")) {
					showToast(R.string.label_error_not_actions);
					return;
				}
				final Dialog dialog = new Dialog(this);
				dialog.setTitle(R.string.label_island_select_action);
				dialog.setContentView(R.layout.actions_button_city);
				String[] actions = str[10].split("%");
				for (int i = 0; i < actions.length; i++) {
					String[] act = actions[i].split("/");
					// Rows are looked up by name, lv_0, image_0, text_0 and so on, so the dialog
					// layout needs at least as many numbered rows as there are actions.
					int lv_id = context.getResources().getIdentifier(
							"lv_" + i, "id", context.getPackageName());
					final LinearLayout lv = (LinearLayout) dialog
							.findViewById(lv_id);
					lv.setVisibility(View.VISIBLE);
					// Unavailable actions use the "_disabled" variant of the icon
					String iconName;
					if (act[1].equals("#")) {
						// The disabled icon name is built from the text before the first space of
						// act[0], so a disabled entry's act[0] must contain a space.
						iconName = act[0].substring(0, act[0].indexOf(" "))
								+ "_disabled";
					} else {
						iconName = act[0];
					}
					int img_id = context.getResources().getIdentifier(
							"image_" + i, "id", context.getPackageName());
					ImageView iv = (ImageView) dialog.findViewById(img_id);
					// The icon name is trimmed here but not in the barbarian branch below, so
					// surrounding spaces in that branch's act[0] would not resolve to a drawable.
					int img = context
							.getResources()
							.getIdentifier(iconName.trim(), "drawable",
									context.getPackageName());
					iv.setImageResource(img);
					int text_id = context.getResources().getIdentifier(
							"text_" + i, "id", context.getPackageName());
					TextView tv = (TextView) dialog.findViewById(text_id);
					tv.setText(act[2]);
					if (act[1].equals("#"))
						continue;
					setActions(lv, act, dialog);
				}
				dialog.show();
			} catch (Exception e) {
				App.saveReport("body_island", "showActionButtons");
				ExecuteError(e);
			}
		} else {
			try {

				final Dialog dialog = new Dialog(this);
				dialog.setTitle(R.string.label_island_select_action);
				dialog.setContentView(R.layout.actions_button_city);

				// Only the first action slot is filled for a barbarian village.
				String[] act = str[4].split("/");
				int lv_id = context.getResources().getIdentifier("lv_0", "id",
						context.getPackageName());
				final LinearLayout lv = (LinearLayout) dialog
						.findViewById(lv_id);
				lv.setVisibility(View.VISIBLE);
				String iconName = "";
				if (act[1].equals("#")) {
					iconName = act[0].substring(0, act[0].indexOf(" "))
							+ "_disabled";
				} else {
					iconName = act[0];
				}
				int img_id = context.getResources().getIdentifier("image_0",
						"id", context.getPackageName());
				ImageView iv = (ImageView) dialog.findViewById(img_id);
				int img = context.getResources().getIdentifier(iconName,
						"drawable", context.getPackageName());
				iv.setImageResource(img);
				int text_id = context.getResources().getIdentifier("text_0",
						"id", context.getPackageName());
				TextView tv = (TextView) dialog.findViewById(text_id);
				tv.setText(act[2]);
				if (!act[1].equals("#"))
					setActions(lv, act, dialog);
				dialog.show();
			} catch (Exception e) {
				App.saveReport("body_island", "showActionButtons");
				ExecuteError(e);
			}
		}
	}

	private void setActions(LinearLayout lv, final String[] act,
			final Dialog dialog) {
		// The click listener captures the same act array, so its link is used as it stands when
		// the row is tapped.
		lv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
					// The link comes HTML-escaped, so "&amp;" is turned back into "&" before use.
					// act[1] is rewritten in place.
					act[1] = App.replace_all(act[1], "&amp;", "&");

					openURL(App.WORLD_URL + "/index.php" + act[1]);
				} catch (Exception e) {
					App.saveReport("body_island", "setActions:onClick");
					ExecuteError(e);
				}
			}
		});
	}

	/**
	 * Runs on create and again after each island page load, replacing the island field and the
	 * adapter together.
	 */
	private void showIsland() {
		try {
			setHeaders(App.LastDocument);
			island = Island.getIsland(App.LastDocument);
			ListView listview = (ListView) findViewById(R.id.lv_city_builds);
			listview.setItemsCanFocus(true);
			BaseAdapter adapter = new Adapter_Island(this, island, this);

			listview.setAdapter(adapter);
		} catch (Exception e) {
			App.saveReport("body_island", "showIsland");
			ExecuteError(e);
		}
	}

	/**
	 * Turns remaining seconds into "<end label> H h MM min SS s" using string resources; minutes
	 * and seconds get a leading zero, hours do not, and minutes are dropped only when both hours
	 * and minutes are zero. Example: 3725 gives hours 1, minutes (3725-3600)/60 = 2, seconds
	 * 125-120 = 5, so the text is the label, then 1 hour, 02 min and 05 sec. Zero or a negative
	 * value gives "-" with no label.
	 */
	private String getLastTime(int lastTime) {
		String t = "";
		if (lastTime > 0) {
			t = context.getString(R.string.label_island_end_upgrade) + " ";
			int hours, minutes, seconds;
			hours = lastTime / 3600;
			minutes = (lastTime - hours * 3600) / 60;
			seconds = (lastTime - hours * 3600) - minutes * 60;
			if (hours > 0)
				t += (String.valueOf(hours) + context
						.getString(R.string.label_time_hour)) + " ";
			if (hours > 0 || minutes > 0) {
				if (minutes < 10)
					t += ("0" + String.valueOf(minutes) + context
							.getString(R.string.label_time_min)) + " ";
				else
					t += (String.valueOf(minutes) + context
							.getString(R.string.label_time_min)) + " ";
			}
			if (seconds < 10)
				t += ("0" + String.valueOf(seconds) + context
						.getString(R.string.label_time_sec));
			else
				t += (String.valueOf(seconds) + context
						.getString(R.string.label_time_sec));
		} else {
			t += "-";
		}
		return t;
	}

	private void showResource(Document doc) {
		try {
			setHeaders(doc);
			ArrayList<String[]> resource = Island.getIslandResource(doc);
			final ArrayList<String[]> donations = Island
					.getIslandMineDonation(doc);
			// The first resource row holds the title [0], level [1], required text or remaining
			// seconds [2], available text [3], and in [4] either a ";"-separated worker setup,
			// "upgrage" while upgrading, or an empty string.
			final String[] label = resource.get(0);

			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.dialog_mine);
			dialog.setTitle(label[0]);
			TextView lvl = (TextView) dialog.findViewById(R.id.lvl);
			final TextView required = (TextView) dialog
					.findViewById(R.id.required);
			TextView available = (TextView) dialog.findViewById(R.id.available);
			final TextView workers = (TextView) dialog.findViewById(R.id.workers);
			final SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekbar);
			LinearLayout slider = (LinearLayout) dialog.findViewById(R.id.slider);
			Button btn_max = (Button) dialog.findViewById(R.id.btn_max);
			Button btn_max2 = (Button) dialog.findViewById(R.id.btn_max2);
			final Button btn_donate = (Button) dialog.findViewById(R.id.btn_donate);
			Button btn_confirm = (Button) dialog.findViewById(R.id.btn_confirm);
			Chronometer chronometer = (Chronometer) dialog
					.findViewById(R.id.chronometer);
			final ListView listview = (ListView) dialog
					.findViewById(R.id.listview);
			final EditText donate = (EditText) dialog.findViewById(R.id.donate);
			final RelativeLayout mineLayout = (RelativeLayout) dialog
					.findViewById(R.id.mine);
			final RelativeLayout donatelist = (RelativeLayout) dialog
					.findViewById(R.id.donatelist);
			Button btn_showDonate = (Button) dialog.findViewById(R.id.btn_showDonate);
			Button btn_showMine = (Button) dialog.findViewById(R.id.btn_showMine);

			lvl.setText(context.getString(R.string.label_island_level) + " "
					+ label[1]);

			// An empty label[4] also takes this branch, so label[2] and label[3] must then hold
			// "<text>: <number>".
			if (!label[4].equals("upgrage")) {
				String requiredText = label[2].substring(label[2].indexOf(": ") + 2);
				int requiredValue = Integer.parseInt(deleteSeparate(requiredText));
				String availableText = label[3].substring(label[3].indexOf(": ") + 2);
				int availableValue = Integer.parseInt(deleteSeparate(availableText));
				// Example: required 1000 and available 400 give diff 600, shown after the
				// available text as " (-600)"; if more is available than required, the minus is
				// followed by a negative number.
				int diff = (requiredValue - availableValue);
				required.setText(label[2]);
				available.setText(label[3] + " (-" + App.updateIntForScreen("" + diff) + ")");
			} else {
				required
						.setText(label[0] + " " + getString(R.string.label_island_mine_upgrading));
				available.setVisibility(View.GONE);
				chronometer.setVisibility(View.VISIBLE);
				// While upgrading, label[2] holds the remaining seconds instead of the required
				// text.
				int lastTime = Integer.parseInt(label[2]);
				chronometer.setText(getLastTime(lastTime));
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				// Counts the remaining upgrade time down once per tick
				chronometer
						.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
							@Override
							public void onChronometerTick(Chronometer chrono) {
								// The count is kept in label[2] itself, so each tick reads the
								// last stored value, lowers it by one, and stops at zero, where
								// getLastTime shows "-".
								int lastTime = Integer.parseInt(label[2]);
								if (lastTime > 0) {
									lastTime--;
									label[2] = ("" + lastTime);
								}
								chrono.setText(getLastTime(lastTime));
							}
						});
			}

			btn_showDonate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mineLayout.setVisibility(View.GONE);
					donatelist.setVisibility(View.VISIBLE);
					// A new adapter over the same donations list is built every time the donation
					// view is opened.
					BaseAdapter adapter = new Adapter_Island_Donate_list(
							context, donations);
					listview.setAdapter(adapter);
				}
			});

			btn_showMine.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mineLayout.setVisibility(View.VISIBLE);
					donatelist.setVisibility(View.GONE);
				}
			});

			// With no worker setup, or during an upgrade, the slider and the donate and confirm
			// handlers are never set up.
			if (label[4].equals("") || label[4].equals("upgrage")) {
				slider.setVisibility(View.GONE);
			} else {
				// params: [0] value set by the max button, [1] slider maximum, [2] current
				// workers, [3] place id, [4] type, where "resource" selects the "rw" field and
				// anything else "tw".
				final String[] params = label[4].split(";");
				workers.setText(context.getString(R.string.label_workers)+": "+params[2]);
				sb.setMax(Integer.parseInt(params[1]));
				sb.setProgress(Integer.parseInt(params[2]));

				btn_max.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sb.setProgress(Integer.parseInt(params[0]));
					}
				});

				btn_donate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String donation = donate.getText().toString();
						// An empty donation leaves the dialog open and sends nothing.
						if (donation.length() > 0) {
							dialog.dismiss();
							String post = "id=" + params[3] + "&"
									+ "type=" + params[4] + "&"
									+ "action=IslandScreen&"
									+ "function=donate&"
									+ "actionRequest=" + City_Info[0] + "&"
									+ "donation=" + donation;
							openURL(App.WORLD_URL + "/index.php", post);
						}
					}
				});

				btn_confirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String resType = "";
						if (params[4].equals("resource"))
							resType = "rw";
						else
							resType = "tw";
						dialog.dismiss();
						String post = "action=IslandScreen&"
								+ "function=workerPlan&"
								+ "view=" + params[4] + "&"
								+ "type=" + params[4] + "&"
								+ "actionRequest=" + City_Info[0] + "&"
								+ "id=" + params[3] + "&"
								+ "cityId=" + City_Info[1] + "&"
								+ resType + "=" + sb.getProgress();
						openURL(App.WORLD_URL + "/index.php", post);
					}
				});
				
				btn_max2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The max button for donations always fills in the wood amount from
						// SOURCES, whatever the mine's type.
						donate.setText(SOURCES.get("wood")[0]);
					}
				});

				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						workers.setText(context.getString(R.string.label_workers)+": "+seekBar.getProgress());
					}
				});
			}

			dialog.show();
		} catch (Exception e) {
			App.saveReport("body_island", "showResource");
			ExecuteError(e);
		}
	}

	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		// Only the island page replaces App.LastDocument; a resource or trade-good page opens the
		// dialog and leaves the stored island document as it was. Any other LAST_BODY is ignored.
		if (App.LAST_BODY.equals("island")) {
			App.LastDocument = res.getDocument();
			showIsland();
		} else if (App.LAST_BODY.equals("resource")
				|| App.LAST_BODY.equals("tradegood")) {
			showResource(res.getDocument());
		}
	}

}
