/*
 * Backs a list of recruitment rows, each a String[] whose first element picks its form. "turn"
 * rows show the training queue with held units and a live countdown, and "separator" rows show
 * only a divider. Any other value is a unit name, drawn with its resource costs, a count field and
 * min/max buttons. getView inflates or reuses a row and bindView fills it. Rows are changed in
 * place: the countdown writes remaining seconds back, and the count field's watcher stores the
 * chosen number, which getMaxUnit subtracts from the shared resource totals when capping another
 * row.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.bratenex.ikaeasy.App;
import ru.bratenex.ikaeasy.R;

public class Adapter_Barracks extends BaseAdapter {

	/**
	 * Parallel arrays: units_names[i] is drawn with drawable "s" + units_s[i]. "ship_ram" appears
	 * twice, so the later "210" wins.
	 */
	private static final String[] units_s = { "301", "302", "303", "304", "305", "306", "307", "308", "309", "310", "311", "312", "313", "315", "202", "210", "211", "212", "213", "214", "215", "216", "217", "218", "219", "220" };
	private static final String[] units_names = { "slinger", "swordsman", "phalanx", "marksman", "mortar", "catapult", "ram", "steamgiant", "bombardier", "cook", "medic", "gyrocopter", "archer", "spearman", "ship_ram", "ship_ram", "ship_flamethrower", "ship_submarine", "ship_ballista", "ship_catapult", "ship_mortar", "ship_steamboat", "ship_rocketship", "ship_paddlespeedship", "ship_ballooncarrier", "ship_tender" };
	
	/**
	 * Row arrays shared with the caller; bindView, the text watcher and the chronometer write into
	 * them, so values survive view recycling.
	 */
	private ArrayList<String[]> list = null;
	private Context context = null;
	private DisplayMetrics metrics;
	/**
	 * Maps a resource name to {total, total, scratch}; getMaxUnit resets index 2 from index 0 on
	 * each call and spends only the copy, so index 0 keeps the total.
	 */
	private Map<String, int[]> resources = new HashMap<String, int[]>();
	public View.OnClickListener activity_click = null;
	
    private final Map<String, String> units_img = new HashMap<String, String>();

	/**
	 * The table is filled on the first miss. A name not in units_names refills it on every call.
	 */
	private int getUnits_Img(String id_img) {
		if (units_img.get(id_img) == null) {
			for (int i = 0; i < units_s.length; i++) {
				units_img.put(units_names[i], units_s[i]);
			}
		}
		
		return context.getResources().getIdentifier("s" + units_img.get(id_img),
				"drawable", context.getPackageName());
	}
	
	/**
	 * resources[0] is skipped; each later entry must be "name=amount" with an integer amount, or
	 * split/parseInt throws. Example "wood=1200" stores {1200, 1200, 1200}.
	 */
	public Adapter_Barracks(Context context, ArrayList<String[]> list, String[] resources, DisplayMetrics metrics, View.OnClickListener activity_click) {
		this.list = list;
		this.context = context;
		this.metrics = metrics;
		this.activity_click = activity_click;

		for (int i = 1; i < resources.length; i++) {
			String[] s = resources[i].split("=");
			int amount = Integer.parseInt(s[1]);
			this.resources.put(s[0], new int[]{amount, amount, amount});
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < list.size() ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View newView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.lv_barracks, parent, false);
	}

	/**
	 * Formats a second count, with a dot or comma decimal and the fraction dropped, using the
	 * string-resource unit labels. Hours appear only when non-zero, zero-padded minutes when hours
	 * or minutes are non-zero, and zero-padded seconds always. Example "3725" gives 1 hour, " 02"
	 * minutes, " 05" seconds; "7" gives just "07" seconds.
	 */
	private String getSecondToTime(String _time) {
		String t = "";
		int lastTime = (int) Float.parseFloat(_time.replace(",", "."));
		int hours = lastTime / (60 * 60);
		int minutes = (lastTime - hours * (60 * 60)) / 60;
		int seconds = (lastTime - hours * (60 * 60) - minutes * 60);

		if (hours > 0) {
			t += String.valueOf(hours) + context.getString(R.string.label_time_hour) + " ";
		}

		if (hours > 0 || minutes > 0) {
			if (minutes < 10) {
				t += "0" + String.valueOf(minutes) + context.getString(R.string.label_time_min) + " ";
			} else {
				t += String.valueOf(minutes) + context.getString(R.string.label_time_min) + " ";
			}
		}

		if (seconds < 10) {
			t += "0" + String.valueOf(seconds) + context.getString(R.string.label_time_sec);
		} else {
			t += String.valueOf(seconds)+ context.getString(R.string.label_time_sec);
		}
		
		return t;
	}

	/**
	 * Adds one held unit (str[0] an image id, str[1] its count) as a 70-pixel-wide cell placed by
	 * left and top padding, columns 70 px apart and rows 20 px apart. Example with a 480 px
	 * screen: 6 per line, so elPos 8 lands at column 2, row 1, padding (140, 20).
	 */
	private void showHold(String[] str, RelativeLayout grid, int elPos) {
		LinearLayout _bg = new LinearLayout(context);

		
		int w = metrics.widthPixels;
		int inLine = (int) Math.ceil(w/70);

		if (inLine*70 > w) {
			inLine --;
		}
		
		// column (l) and row (t) of the element in a grid of inLine columns
		int l = elPos;
		int t = 0;
		// Takes off whole lines until the rest fits in one, leaving t as the row and l as the
		// column, the same as elPos / inLine and elPos % inLine.
		for (; l >= inLine; l = elPos-(inLine*t))
			t++;
		
		_bg.setPadding(l*70, t*20, 0, 0);
		_bg.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(18, 18));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		int img = context.getResources()
				.getIdentifier("s" + str[0], "drawable", context.getPackageName());
		imageView.setImageResource(img);

		TextView tv = new TextView(context);
		tv.setText(str[1]);
		tv.setPadding(2, 3, 0, 0);
		tv.setWidth(70);
		tv.setTextColor(Color.argb(0xFF, 0x54, 0x2C, 0x0F));
		tv.setTextSize(10);

		_bg.addView(imageView);
		_bg.addView(tv);
		
		grid.addView(_bg);
	}

	/**
	 * Adds one "var:value" cost to the strip: icon "icon_"+var and the value as text, with
	 * completiontime formatted as a duration. Left padding by var: citizens 0, wood 30, upkeep
	 * w-130, completiontime w-90, sulfur 2l+30, any other l+30, where l is a third of w-160.
	 * Example w=460: l=100, so sulfur sits at 230 and others at 130.
	 */
	protected void appendSource(RelativeLayout lv_sources, String str, char c, int len) {
		int w = metrics.widthPixels;
		int l = (w-160)/3;
		
		LinearLayout _bg = new LinearLayout(context);
		
		ImageView imageView = new ImageView(context);
		TextView tv = new TextView(context);

		int img = context.getResources()
				.getIdentifier("icon_" + getVarFromString(str), "drawable", context.getPackageName());
		imageView.setImageResource(img);
		
		if (getVarFromString(str).equals("completiontime"))
			tv.setText(getSecondToTime(getValueFromString(str)));
		else
			tv.setText(getValueFromString(str));

		if (getVarFromString(str).equals("citizens"))
			_bg.setPadding(0, 0, 0, 0);
		else if (getVarFromString(str).equals("upkeep"))
			_bg.setPadding(w-130, 0, 0, 0);
		else if (getVarFromString(str).equals("completiontime"))
			_bg.setPadding(w-90, 0, 0, 0);
		else if (getVarFromString(str).equals("wood"))
			_bg.setPadding(30, 0, 0, 0);
		else if (getVarFromString(str).equals("sulfur")) 
			_bg.setPadding(l*2+30, 0, 0, 0);
		else 
			_bg.setPadding(l+30, 0, 0, 0);

		tv.setPadding(3, 0, 0, 0);
		tv.setTextColor(Color.argb(0xFF, 0x54, 0x2C, 0x0F));
		tv.setTextSize(10);

		tv.setGravity(Gravity.LEFT);
		
		_bg.addView(imageView);
		_bg.addView(tv);
		
		lv_sources.addView(_bg);
	}
	
	/**
	 * Tags carry the position so listeners from an earlier bind can tell that the recycled view
	 * now shows another row. Turn rows use label[1] "id=count;…", label[2] fallback timer text,
	 * label[3] seconds or empty, label[4] abort text and label[6] the last ticked second. Unit
	 * rows use label[2] "var:value,…", label[3] empty when not recruitable, label[4] the count and
	 * label[5] the message shown instead.
	 */
	private void bindView(final int position, View view) {

		final String[] label = list.get(position);

		LinearLayout ll_recruit = ((LinearLayout) view.findViewById(R.id.ll_recruit));
		LinearLayout ll_turn = ((LinearLayout) view.findViewById(R.id.ll_turn));
		LinearLayout bg_separator = ((LinearLayout) view.findViewById(R.id.bg_separator));
		final EditText edit = ((EditText) view.findViewById(R.id.edit));
		final Button btn_min = ((Button) view.findViewById(R.id.btn_min));
		final Button btn_max = ((Button) view.findViewById(R.id.btn_max));
		final Button btn_abort = ((Button) view.findViewById(R.id.btn_abort));
		btn_min.setTag("btn_min_" + position);
		btn_max.setTag("btn_max_" + position);
		btn_abort.setTag("btn_abort;" + position);
		edit.setTag("edit_" + position);
		
		if (label[0].equals("turn") || label[0].equals("separator")) {
			if (label[0].equals("turn")) {

				ll_recruit.setVisibility(View.GONE);
				ll_turn.setVisibility(View.VISIBLE);
				bg_separator.setVisibility(View.GONE);
				
				Chronometer chronometer = (Chronometer) view.findViewById(R.id.chronometer);
				TextView timer = (TextView) view.findViewById(R.id.timer);
				RelativeLayout grid = (RelativeLayout) view.findViewById(R.id.grid);
				
		        btn_abort.setText(label[4]);
		        btn_abort.setOnClickListener(activity_click);
		        String[] s = label[1].split(";");
				// Cleared first because a recycled view still holds the cells of its previous row.
				grid.removeAllViews();
				
		        for (int i = 0; i < s.length; i++)
		        		showHold(s[i].split("="), grid, i);
		        
				// An empty label[3] means no countdown, so the fixed text in label[2] is shown
				// instead.
				if (label[3].equals("")) {
					chronometer.setVisibility(View.GONE);
					timer.setVisibility(View.VISIBLE);
					timer.setText(label[2]);
				} else {
					chronometer.setVisibility(View.VISIBLE);
					timer.setVisibility(View.GONE);
					int lastTime = Integer.parseInt(label[3]);
					chronometer.setText(getSecondToTime(lastTime+""));
					
					 chronometer.refreshDrawableState();
			         // The base is reset on every bind; the shown time comes from label[3], not
			         // from the chronometer's own count.
			         chronometer.setBase(SystemClock.elapsedRealtime());
			         chronometer.start();
					
					chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			            @Override
			            public void onChronometerTick(Chronometer chrono) {
			            	// Read fresh on each tick, so after a rebind the count continues from
			            	// the stored remainder; it stops at 0.
			            	int lastTime = Integer.parseInt(label[3]);
							int nowSec = (int) SystemClock.elapsedRealtime() / 1000;
							
			            	// count down at most once per second
			            	if (!label[6].equals(""+nowSec)) {
			            		if (lastTime > 0) {
			            			--lastTime;
			            		}
			            		// Remembering the second means that extra ticks in the same
			            		// second, such as after a rebind restarts the chronometer, leave
			            		// the value unchanged.
			            		label[6] = ""+nowSec;
			            	}
						
			            	label[3] = "" + lastTime;
			            	chrono.setText(getSecondToTime(label[3]));
			            }
			        });
				}
			} else {
				ll_recruit.setVisibility(View.GONE);
				ll_turn.setVisibility(View.GONE);
				bg_separator.setVisibility(View.VISIBLE);
			}
		} else {
			ll_recruit.setVisibility(View.VISIBLE);
			ll_turn.setVisibility(View.GONE);
			bg_separator.setVisibility(View.GONE);

			ImageView image = ((ImageView) view.findViewById(R.id.image));
			TextView text_not_source = ((TextView) view.findViewById(R.id.text_not_source));
			RelativeLayout lv_sources = ((RelativeLayout) view.findViewById(R.id.lv_sources));

			image.setImageResource(getUnits_Img(label[0]));

			// A non-empty label[3] marks a unit that can be recruited now; otherwise label[5] is
			// shown and the controls are hidden.
			if (!label[3].equals("")) {
				edit.setVisibility(View.VISIBLE);
				btn_min.setVisibility(View.VISIBLE);
				btn_max.setVisibility(View.VISIBLE);
				lv_sources.setVisibility(View.VISIBLE);

				lv_sources.removeAllViews();
				text_not_source.setVisibility(View.GONE);

				String[] str = label[2].split(",");
				
				{
					char i = 0;
					for (String aStr : str) {
						appendSource(lv_sources, aStr, i++, str.length);
					}
				}

				edit.setText(label[4]);
				// The watcher replaces the one an earlier bind left on this recycled EditText.
				addtextWatcher(edit, position);

				// Setting the text fires the watcher, which clamps the value and stores it into
				// the row.
				btn_min.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (btn_min.getTag().equals("btn_min_" + position))
							edit.setText("0");
					}
				});
				btn_max.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (btn_max.getTag().equals("btn_max_" + position))
							edit.setText("" + getMaxUnit(position));
					}
				});
			} else {
				text_not_source.setText(label[5]);
				text_not_source.setVisibility(View.VISIBLE);
				edit.setVisibility(View.GONE);
				btn_min.setVisibility(View.GONE);
				btn_max.setVisibility(View.GONE);
				lv_sources.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * For its own row only, parses the text (empty or negative counts as 0). If that differs from
	 * the stored label[4], it caps a positive count at getMaxUnit, stores it, and rewrites the
	 * field when capped. The rewrite fires the watcher again, but now both values match, so it
	 * stops. Example with max 5: typing 12 stores "5" and sets "5"; the second pass sees 5 = 5.
	 * Non-numeric text makes parseInt throw.
	 */
	private void addtextWatcher(final EditText edit, final int position) {
		App.replaceTextWatcher(edit, new TextWatcher() {
			public void afterTextChanged(Editable ss) {
				if (edit.getTag().equals("edit_" + position)) {
					int _now = 0;
					if (!list.get(position)[4].equals(""))
						_now = Integer.parseInt(list.get(position)[4]);
					
					int _count = 0;
					if (!ss.toString().equals(""))
						_count = Integer.parseInt(ss.toString());

					int _count_start = _count;
					if (_count < 0)
						_count = 0;
					
					if (_now != _count) {
						if (_count > 0) {
							int _max = getMaxUnit(position);
							if (_max < _count)
								_count = _max;
						}
						list.get(position)[4] = "" + _count;
						
						if (_count_start != _count)
							edit.setText(""+_count);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	/**
	 * Largest count of this row's unit the resources allow after the counts chosen in all other
	 * unit rows. Scratch totals are reset, each other row's count times each listed cost is
	 * subtracted, and then the smallest remaining/cost over this row's costs is taken. Cost names
	 * not in the map are ignored, and with none matching the result is 0. Example: wood 1000,
	 * another row holds 3 at wood:100, leaving 700; costs wood:150 and sulfur:60 with 200 sulfur
	 * give min(4, 3) = 3.
	 */
	private int getMaxUnit(int position) {
		int res  = -1;

		for (String key : resources.keySet())
			resources.get(key)[2] = resources.get(key)[0];

		// subtract resources already reserved by the other rows
		for (int i = 0; i < list.size(); i++) {
			if (i != position) {
				 final String[] label = list.get(i);
				
				if (!label[0].equals("turn") && !label[0].equals("separator")) {
					if (!label[4].equals("0") && !label[4].equals("")) {
						int count = Integer.parseInt(label[4]);
						String[] str = label[2].split(",");
						for (int j = 0; j < str.length; j++) {
							String[] vars = str[j].split(":");
							if (resources.get(vars[0]) != null)
								resources.get(vars[0])[2] -= Integer.parseInt(vars[1])*count;
						}
					}
				}
			}
		}

		String[] str = list.get(position)[2].split(",");
		for (int j = 0; j < str.length; j++) {
			String[] vars = str[j].split(":");
			if (resources.get(vars[0]) != null) {
				int c = (int) Math.floor(resources.get(vars[0])[2]/Integer.parseInt(vars[1]));
				if (res < 0 || res > c)
					res = c;
			}
		}

		if (res < 0)
			res = 0;

		return res;
	}

	private String getValueFromString(String s) {
		return s.split(":")[1];
	}

	private String getVarFromString(String s) {
		return s.split(":")[0];
	}
	
	/**
	 * Reuses convertView when given and always rebinds, so bindView must reset every view and
	 * listener it touches.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (convertView == null) {
			view = newView(context, parent);
		} else {
			view = convertView;
		}

		bindView(position, view);

		return view;
	}
}
