/*
 * Lets the user choose amounts of five resources to send with the colonize request, then submits
 * the choice as a POST form. showColonize reads the last loaded page through Transport.getColonize
 * and the SOURCES map. It then shows either an error or the editor, and wires one row per
 * resource. Every edit of a row is clamped by getCountSources, stored in sources_in, and followed
 * by recalc_free_ship to refresh the used-ship counter. The step dialog writes into the row's
 * field, so its values reach sources_in through the same watcher. The confirm button joins the
 * base request with each shown resource's amount.
 */
package ru.bratenex.ikaeasy;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.bratenex.ikaeasy.handlers.Transport;

public class body_colonize extends CommonClass {

	/**
	 * Keys into SOURCES, in row order; index 0 gets a lower cap in getCountSources.
	 */
	private static final String[] sources_name = { "wood", "wine", "marble",
			"crystal", "sulfur" };
	/**
	 * POST field name for the entry of sources_name at the same index.
	 */
	private static final String[] sources_post_field = { "cargo_resource",
			"cargo_tradegood1", "cargo_tradegood2", "cargo_tradegood3",
			"cargo_tradegood4" };

	/**
	 * Free ship count parsed from the page; set once in showColonize and the base of all capacity
	 * math.
	 */
	private int free_ship_start = 0;
	/**
	 * Ships still free after the current amounts, kept up to date by recalc_free_ship.
	 */
	private int free_ship = 0;

	/**
	 * Chosen amount per resource, indexed like sources_name; written only by each row's text
	 * watcher.
	 */
	private int[] sources_in = { 0, 0, 0, 0, 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_transport);
		initVars("colonize");
		showColonize();
	}

	private void showColonize() {
		try {
			setHeaders(App.LastDocument);
			// 0 - исходная инфа о ресурсах
			// 1 - исходный текст запроса POST, к которому затем будум
			// добавлять остальные данные (ресурсы) и открывать веб стрпницу
			// 2 - текст кнопки действия
			// 3 - текст ?
			// или error, тогда
			// 2 - текст ошибки
			final String[] items = Transport.getColonize(App.LastDocument);

			final LinearLayout all_good = (LinearLayout) findViewById(R.id.all_good);
			final LinearLayout colonize_info = (LinearLayout) findViewById(R.id.colonize_info);
			final LinearLayout ll_time = (LinearLayout) findViewById(R.id.ll_time);
			final TextView tv_error = (TextView) findViewById(R.id.tv_error);

			final TextView tv_need_to_colonize = (TextView) findViewById(R.id.tv_need_to_colonize);
			final TextView tv_need_0 = (TextView) findViewById(R.id.tv_need_0);
			final TextView tv_need_1 = (TextView) findViewById(R.id.tv_need_1);
			final TextView tv_need_2 = (TextView) findViewById(R.id.tv_need_2);

			colonize_info.setVisibility(View.VISIBLE);
			// The colonize info is filled before the error check, so it shows in both cases;
			// items[0] must hold at least three ';'-separated parts or the indexing throws.
			tv_need_to_colonize.setText(items[3]);
			String[] s = items[0].split(";");
			tv_need_0.setText(s[0]);
			tv_need_1.setText(s[1]);
			tv_need_2.setText(s[2]);

			// In the error case items[2] carries the message instead of the button text, and the
			// whole editor stays hidden.
			if (items[1].equals("error")) {
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText(items[2]);
				all_good.setVisibility(View.GONE);
			} else {
				tv_error.setVisibility(View.GONE);
				ll_time.setVisibility(View.GONE);
				all_good.setVisibility(View.VISIBLE);
				// Takes the text before the first '(' of the ship entry, so "12 (20)" yields 12;
				// without a '(' indexOf returns -1, substring throws and the catch below reports
				// it.
				String temp = SOURCES
						.get("ship")[1].substring(0,
						SOURCES.get("ship")[1].indexOf("(")).trim();
				free_ship = Integer.parseInt(temp);
				free_ship_start = free_ship;

				final TextView tv_ship_0 = (TextView) findViewById(R.id.tv_ship_0);
				final TextView tv_ship_1 = (TextView) findViewById(R.id.tv_ship_1);
				final Button btn_ok = (Button) findViewById(R.id.btn_ok);

				tv_ship_0.setText("0");
				tv_ship_1.setText(" / " + free_ship_start);

				int _id;
				// The views lv_i, edit_i and btn_i_* are looked up by name. Index i has to match
				// sources_name and sources_post_field.
				for (int i = 0; i < 5; i++) {
					_id = context.getResources().getIdentifier("lv_" + i, "id",
							context.getPackageName());

					final LinearLayout lv = (LinearLayout) findViewById(_id);

					// Rows whose stored amount is "0" are hidden, and the same test keeps them out
					// of the POST.
					if (!SOURCES.get(sources_name[i])[0].equals("0")) {

						_id = context.getResources().getIdentifier(
								"edit_" + i, "id", context.getPackageName());
						final EditText et = (EditText) findViewById(_id);

						_id = context.getResources().getIdentifier(
								"btn_" + i + "_min", "id",
								context.getPackageName());
						final Button btn_min = (Button) findViewById(_id);

						_id = context.getResources().getIdentifier(
								"btn_" + i + "_max", "id",
								context.getPackageName());
						final Button btn_max = (Button) findViewById(_id);

						_id = context.getResources().getIdentifier(
								"btn_" + i + "_more", "id",
								context.getPackageName());
						final Button btn_more = (Button) findViewById(_id);

						addActionOnButton(et, btn_min, btn_max, btn_more,
								sources_name[i], i, tv_ship_0);

					} else {
						lv.setVisibility(View.GONE);
					}
				}
				btn_ok.setText(items[2]);
				btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts from the base request text and appends one pair per shown row,
						// e.g. 1500 wood adds "&cargo_resource=1500".
						String post = items[1];

						for (int i = 0; i < 5; i++) {
							if (!SOURCES.get(sources_name[i])[0]
									.equals("0")) {
								post += "&" + sources_post_field[i] + "="
										+ sources_in[i];
							}
						}

						openURL(App.WORLD_URL + "/index.php", post);
					}
				});
			}
		} catch (Exception e) {
			App.saveReport("body_colonize", "showColonize");
			ExecuteError(e);
		}
	}

	/**
	 * Wires one row's buttons and field; i indexes sources_in and sources_name, and c is the
	 * SOURCES key used for the max value.
	 */
	private void addActionOnButton(final EditText et, final Button btn_min,
			final Button btn_max, Button btn_more, final String c,
			final int i, final TextView tv_ship_0) {

		btn_min.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int _sum = sources_in[i];

				// _sum / 500 is integer division, so the test is true only when there is a
				// remainder. A non-multiple is rounded up first so the 500 taken off lands on the
				// multiple below: 1200 becomes 1500, then 1000.
				if (_sum > 500 && _sum / 500.0 != Math.floor(_sum / 500)) {
					_sum = (int) (Math.floor(_sum / 500)) * 500 + 500;
				}

				if (_sum <= 500) {
					et.setText("0");
				} else {
					_sum -= 500;
					if (_sum < 0) {
						_sum = 0;
					}
					et.setText("" + _sum);
				}
			}
		});

		btn_max.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the whole stock; the watcher below cuts it to the allowed amount.
				et.setText(SOURCES.get(c)[0]);
			}
		});

		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogMore(et, i);
			}
		});

		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int count = 0;
				if (!s.toString().equals("")) {
					// An empty field counts as 0.
					count = App.parseAmount(s.toString());
				}
				int clamped = getCountSources(count, i);
				// Writing the clamped value re-enters this watcher, which stores it; the outer
				// call then stores the same value again.
				if (clamped != count) {
					count = clamped;
					et.setText("" + count);
				}

				sources_in[i] = count;

				recalc_free_ship();

				// Shows ships in use, not ships left.
				tv_ship_0.setText("" + (free_ship_start - free_ship));

			}
		});
	}

	/**
	 * Opens a step dialog for row i; its changes are copied into the row field et rather than into
	 * sources_in directly.
	 */
	private void showDialogMore(final EditText et, final int i) {
		try {
			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.dialog_transport);
			dialog.setTitle(R.string.label_transport_dialog_title);

			final EditText edit = (EditText) dialog.findViewById(R.id.edit);

			final Button btn_500_1 = (Button) dialog
					.findViewById(R.id.btn_500_1);
			final Button btn_500_2 = (Button) dialog
					.findViewById(R.id.btn_500_2);
			final Button btn_1k = (Button) dialog.findViewById(R.id.btn_1k);
			final Button btn_2k = (Button) dialog.findViewById(R.id.btn_2k);
			final Button btn_5k = (Button) dialog.findViewById(R.id.btn_5k);
			final Button btn_10k = (Button) dialog.findViewById(R.id.btn_10k);
			final Button btn_25k = (Button) dialog.findViewById(R.id.btn_25k);
			final Button btn_50k = (Button) dialog.findViewById(R.id.btn_50k);
			final Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);

			edit.setText("" + sources_in[i]);

			btn_500_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int _sum = sources_in[i];

					if (_sum > 500 && _sum / 500.0 != Math.floor(_sum / 500)) {
						_sum = (int) (Math.floor(_sum / 500)) * 500 + 500;
					}

					// Same rounding as the row's minus button, floored at 0: 300 gives -200, then
					// 0.
					_sum -= 500;
					if (_sum < 0) {
						_sum = 0;
					}
					edit.setText("" + _sum);
				}
			});

			btn_500_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int _sum = sources_in[i];

					// Rounds down to a multiple of 500 before adding, so both 1200 and 1000 become
					// 1500.
					if (_sum / 500.0 != Math.floor(_sum / 500)) {
						_sum = (int) (Math.floor(_sum / 500)) * 500;
					}

					_sum += 500;

					edit.setText("" + _sum);
				}
			});

			btn_1k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The step buttons add to the stored amount, not to the dialog's current text.
					edit.setText("" + (sources_in[i] + 1000));
				}
			});

			btn_2k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("" + (sources_in[i] + 2000));
				}
			});

			btn_5k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("" + (sources_in[i] + 5000));
				}
			});

			btn_10k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("" + (sources_in[i] + 10000));
				}
			});

			btn_25k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("" + (sources_in[i] + 25000));
				}
			});

			btn_50k.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.setText("" + (sources_in[i] + 50000));
				}
			});

			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int count = 0;
					if (!s.toString().equals("")) {
						count = App.parseAmount(s.toString());
					}
					int clamped = getCountSources(count, i);
					if (clamped != count) {
						count = clamped;
						edit.setText("" + count);
					}
					// The row field's own watcher clamps again and updates sources_in and the ship
					// counter.
					et.setText("" + s);
				}
			});

			dialog.show();
		} catch (Exception e) {
			App.saveReport("body_transport", "showDialogMore");
			ExecuteError(e);
		}
	}

	/**
	 * Returns s limited to zero or more, to the stock (at most 1250 for index 0, 1500 for the
	 * others), and to the space left beside the other rows.
	 */
	private int getCountSources(int s, int ii) {

		if (s < 0) {
			s = 0;
		}

		int m = Integer.parseInt(SOURCES.get(sources_name[ii])[0]);

		if (ii == 0) {
			if (m > 1250) {
				m = 1250;
			}
		} else {
			if (m > 1500) {
				m = 1500;
			}
		}

		if (s > m) {
			s = m;
		}

		int ss = 0;
		for (int i = 0; i < 5; i++) {
			if (i != ii) {
				ss += sources_in[i];
			}
		}

		// Capacity is (free ships minus three) times 500, less what the other rows hold: with 10
		// free ships and 2000 elsewhere the limit is 3500 - 2000 = 1500.
		int _all = (free_ship_start - 3) * 500;
		return _all - ss < s ? _all - ss : s;

	}

	private void recalc_free_ship() {
		int ss = 0;
		for (int i = 0; i < 5; i++) {
			ss += sources_in[i];
		}
		// ss / 500 is integer division, so ceil changes nothing; the check below takes one more
		// ship for any remainder. For example, 1200 first gives 2, then 3 ships taken.
		free_ship = free_ship_start - (int) (Math.ceil(ss / 500));

		if (ss / 500.0 != Math.floor(ss / 500)) {
			free_ship--;
		}
	}

}
