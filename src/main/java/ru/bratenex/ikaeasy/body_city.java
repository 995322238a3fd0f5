/*
 * Shows one city's buildings from the last loaded page, lets the user upgrade, demolish or build
 * on plots, and opens the dialogs for the tavern, academy, port, warehouse, town hall and museum.
 * showOurCity parses App.LastDocument into BUILDS, and getRecalcBuild lowers costs by the
 * reduction buildings and three known sciences before the list adapter shows them. Clicks and
 * dialogs send requests through openURL with a task code. AsyncTaskIsExecute may swap the response
 * for a fresh city page when ReturnToCity is set, and AsyncTaskIsFishished routes each result by
 * that code. NeedTime and LastTimeBuild are written by a Timer thread and read on the UI thread,
 * which is why they are volatile.
 */
package ru.bratenex.ikaeasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.adapters.Adapter_CityBuild;
import ru.bratenex.ikaeasy.adapters.Adapter_CityBuildingGround;
import ru.bratenex.ikaeasy.handlers.EasyBuilds;
import ru.bratenex.ikaeasy.models.Storage;

public class body_city extends CommonClass {
	/**
	 * Per-second countdown of the running construction; showOurCity cancels the old one before it
	 * starts a new one.
	 */
	private TimerTask counter = null;
	private Timer timer = null;
	/**
	 * True while a construction site exists and its countdown has not reached zero; blocks opening
	 * a new building plot.
	 */
	private volatile Boolean NeedTime = false;
	/**
	 * Index into BUILDS of the row marked "constructionsite"; only read when NeedTime is true.
	 */
	private int Build_Timer_Id = -1; // Номер ид строительства
	/**
	 * Demolish request kept between the click and the confirm button of dialog 2.
	 */
	private String URL = "";
	private volatile int LastTimeBuild = 0; // Последнее время из стройки
	/**
	 * Read by AsyncTaskIsExecute: when true, the background task loads the city view instead of
	 * keeping the response, so the screen returns to the city.
	 */
	private Boolean ReturnToCity = true;
	private DataHelper dh;
	/**
	 * Rows of at least 13 columns: 0 is type, 3 is the reduction percent of a reducer building, 4
	 * may be "constructionsite", 6 to 10 are the five resource costs, and 11 is the remaining
	 * build seconds.
	 */
	private ArrayList<String[]> BUILDS;
	/**
	 * Parsed offers for the plot at LASTPOSITION, filled in task 1 and read by dialog 4.
	 */
	private ArrayList<String[]> buildingGroundList;
	private BaseAdapter adapter;
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_city);       
		// Блок инициализации переменных
		dh = new DataHelper(this);
		// The city screen needs the header values, such as City_Info, before the list is built.
		initVars("city");
		
		if (!application.SCIENCES_GETTED) {
			// Science flags come from local storage until this session has read them from the
			// server.
			App.SCIENCES = dh.getStorage(App.HOST_URL, App.WORLD_URL, App.USER_LOGIN);
		}
		
		// Draws the city first so the costs use the stored flags; they are fixed later if the
		// research overview changes them.
		showOurCity(); // Показываем город, а затем получаем инфу что досутпно учёным
		
		// Если науки ещё не получены и последняя не исследована, запрашиваем обзор исследований
		if (!application.SCIENCES_GETTED && App.SCIENCES[2] == 0) {
			// The research overview result must keep task code 3 instead of being replaced by the
			// city page.
			ReturnToCity = false;
			// Task code 3 sends the result to the science parsing in AsyncTaskIsFishished; 9
			// matches the science loading dialog case.
			openURL(App.WORLD_URL + "/index.php?view=researchOverview&id=" + City_Info[1], "", true, 3, 9);
		}
  }

	@Override
	protected void onDestroy() {
		// The construction countdown ends with the screen.
		if (timer != null) timer.cancel();
		super.onDestroy();
	}
  
	// Функция пересчёта времени строительства
	private void getRecalcBuild() {
		// Turns each reducer building's percent and each known science into one cost factor per
		// resource, applies it to the cost columns, and finds the running construction site.
		try {
			// С - carp | W - wine | A - arch | O - opt | F - furk
			double[] _s = {1, 1, 1, 1, 1};
			
			// If several rows are construction sites, the last one sets Build_Timer_Id.
			for (int i = 0; i < BUILDS.size(); i++) {
				if (BUILDS.get(i)[4].equals("constructionsite")) {
					NeedTime = true;
					Build_Timer_Id = i;
				}
				// Плотник
				if (BUILDS.get(i)[0].equals("carpentering")) {
					// A percent of 12 gives (100 - 12) / 100 = 0.88 for wood; a resource whose
					// building is missing keeps 1.
					_s[0] = (double) (100 - Integer.parseInt(BUILDS.get(i)[3])) / 100;
				}
				// Винодельня
				if (BUILDS.get(i)[0].equals("vineyard")) {
					_s[1] = (double) (100 - Integer.parseInt(BUILDS.get(i)[3])) / 100;
				}
				// Архитектура
				if (BUILDS.get(i)[0].equals("architect")) {
					_s[2] = (double) (100 - Integer.parseInt(BUILDS.get(i)[3])) / 100;
				}
				// Оптика
				if (BUILDS.get(i)[0].equals("optician")) {
					_s[3] = (double) (100 - Integer.parseInt(BUILDS.get(i)[3])) / 100;
				}
				// Пиротехник
				if (BUILDS.get(i)[0].equals("fireworker")) {
					_s[4] = (double) (100 - Integer.parseInt(BUILDS.get(i)[3])) / 100;
				}
			}
			
			// Наука 2020
			double redAll = 0;
			// The three sciences add 2, 4 and 8 percent, so all three together give 14, and the
			// next line turns that into 0.86.
			if (App.SCIENCES[0] == 1) { redAll = 2; }		
			// Наука 2060
			if (App.SCIENCES[1] == 1) { redAll += 4; }
			// Наука 2100
			if (App.SCIENCES[2] == 1) { redAll += 8; }
			redAll = (100 - redAll) / 100;
			
			// The old rows are changed in place and then copied into new 14-column arrays with a
			// trailing "0", so each row must have at least 13 columns.
			ArrayList<String[]> t_builds = BUILDS;
			BUILDS = new ArrayList<String[]>();
			
			for (String[] t_build: t_builds) {
				// Columns 6 to 10 pair with _s[0] to _s[4]; zero costs stay "0".
				for (int m = 6; m <= 10 ; m++) {
					if (!t_build[m].equals("0")) {
						// Both reductions are added, not multiplied: cost 1000 with 0.86 and 0.88
						// gives floor(1000 * 0.74) = 740.
						t_build[m] = "" + (int) Math.floor(Integer.parseInt(t_build[m]) * (redAll + _s[m - 6] - 1));
					}
				}
				
				BUILDS.add(new String[] {t_build[0], t_build[1], t_build[2], t_build[3], t_build[4], t_build[5], t_build[6], t_build[7], t_build[8], t_build[9], t_build[10], t_build[11], t_build[12], "0"});
			}
		} catch (Exception e) {
			// Any failure, such as a short row or non-numeric text, is reported, and BUILDS may be
			// left partly recalculated.
			App.saveReport("body_city", "getRecalcBuild");
			ExecuteError(e);
		}
	}
	
	// Функция отображения постройки и инфы из ресов с стройкой
	private void showOurCity() {
		try {
			// Stops the previous countdown so reloads do not stack timers all decrementing the
			// same LastTimeBuild.
			if (counter != null) {
				counter.cancel();
				counter = null;
			}
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			// Reset before getRecalcBuild, which sets it again only if a construction site is
			// still present.
			NeedTime = false;
						
			setHeaders(App.LastDocument);
	    // BUILDS must be parsed and recalculated before the adapter is created with it.
	    BUILDS = EasyBuilds.getCityBuilds(App.LastDocument, true, dh);
			getRecalcBuild();			
			ListView lv_city_builds = (ListView) findViewById(R.id.lv_city_builds);
			lv_city_builds.setItemsCanFocus(true);
			adapter = new Adapter_CityBuild(this, BUILDS, 0, this, App.SCIENCES, SOURCES);
			lv_city_builds.setAdapter(adapter);	
		
			if (NeedTime) {
		    // Seconds left on the construction site, taken from column 11 of its row.
		    LastTimeBuild = Integer.parseInt(BUILDS.get(Build_Timer_Id)[11]);
		    counter = new TimerTask() {
		      @Override
		      public void run() {
		  			// Counts down once per second after a one second delay; when it reaches 0 the
		  			// task cancels itself and clears NeedTime, which allows plot building again.
		  			if (NeedTime) {
		  				if (LastTimeBuild > 0 && NeedTime) {
		  					LastTimeBuild--;
		  				} else {
		  					cancel();
		  					NeedTime = false;
		  				}
		  			}
		      }
		    };
		    timer = new Timer();
		  	timer.schedule(counter, 1000, 1000);
		  }
		} catch (Exception e) {
			App.saveReport("body_city", "showOurCity");
			ExecuteError(e);
		}
	}
	
	@Override
	public void executeOnClick(View v) {
		try {
			// Tags have the form "kind;position;level", so s[1] is the plot position and s[2] the
			// level.
			String[] s = ((String) v.getTag()).split(";");
			if (s[0].equals("downgrade")) {
				// Position "0" is refused with the town hall message.
				if (s[1].equals("0")) {
					Toast toast = Toast.makeText(this, R.string.label_city_downgrade_townhall, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					ReturnToCity = true;
					URL = App.WORLD_URL + "/index.php?action=CityScreen&function=demolishBuilding&level=" + s[2] + "&id=" + City_Info[1] + "&position=" + s[1] + "&actionRequest=" + City_Info[0];
					// The request is sent only from the Yes button of dialog 2, which reads URL.
					showDialog(2);
				}
			} else if (s[0].equals("upgrade")) {
				ReturnToCity = true;
				openURL(App.WORLD_URL + "/index.php?action=CityScreen&function=upgradeBuilding&id=" + City_Info[1] + "&position=" + s[1] + "&level=" + s[2] + "&actionRequest=" + City_Info[0], "", true);
			} else if (s[0].equals("buildingground")) {
				// A plot can be opened only while no construction countdown runs.
				if (!NeedTime) {
					// Android caches a dialog per id once it has been created. Removing it here
					// makes showDialog(4) build a new list from the fresh buildingGroundList.
					removeDialog(4);
					ReturnToCity = false;
					// Stored so the build, tavern, academy and port requests can name the same
					// plot later.
					LASTPOSITION = s[1];
					// Task code 1 routes the page to the building-ground parsing and dialog 4.
					openURL(App.WORLD_URL + "/index.php?view=buildingGround&id=" + City_Info[1] + "&position=" + s[1], "", true, 1);
				} else {
					Toast toast = Toast.makeText(this, R.string.label_city_fail_build, Toast.LENGTH_SHORT);
					toast.show();
				}
			} else if (s[0].equals("barracks") || s[0].equals("shipyard")) {
				openURL(App.WORLD_URL + "/index.php?view=" + s[0] + "&id=" + City_Info[1] + "&position=" + s[1]);
			} else if (s[0].equals("warehouse") || s[0].equals("academy") || s[0].equals("museum") || s[0].equals("tavern") || s[0].equals("port") || s[0].equals("townHall")) {
				ReturnToCity = false;
				LASTPOSITION = s[1];
				// Task code 2 routes the page to showGetBuild, which picks the dialog by
				// App.LAST_BODY.
				openURL(App.WORLD_URL + "/index.php?view=" + s[0] + "&id=" + City_Info[1] + "&position=" + s[1], "", true, 2);
			} else {
				showToast(R.string.label_func_not_ready);
			}
		} catch (Exception e) {
			App.saveReport("body_city", "executeOnClick");
			ExecuteError(e);
		}
	}
	
	// Инициализация диалога выбора между зданиями
  @Override
  protected Dialog onCreateDialog(int id) {
  	final Dialog dialog;
  	// The int id selects the dialog; ids not listed give null.
  	switch (id) {
  		case DIALOG_LOADING: // Диалог загрузки окна
  			{
	  			dialog = new ProgressDialog(this);
	  	    ((ProgressDialog) dialog).setTitle("");
	  	    ((ProgressDialog) dialog).setMessage(getString(R.string.label_hint_loading));
	  	    ((ProgressDialog) dialog).setIndeterminate(true);
	  	    dialog.setCancelable(true);
  			}
  			break;
  		case 2: // Диалог подтверждения понижения постройки
  			{
	  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  			builder.setMessage(R.string.label_city_confirm_downgrade)
	  			 					.setCancelable(false)
									.setPositiveButton(R.string.label_Yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Sends the demolish request stored in URL by
											// executeOnClick.
											openURL(URL, "", true);
										}
									})
									.setNegativeButton(R.string.label_No, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
				
				dialog = builder.create();
  			}
  			break;
  		case 3: // Диалог выбора города 
  			{
	  			dialog = new Dialog(this);
	  		  dialog.setContentView(R.layout.dialog_combo);
	  		  dialog.setTitle(R.string.label_hint_select_city);
	  		 	// Fills the dialog_listview field from CommonClass, which showCombo(CITIES) then
	  		 	// fills with the city list.
	  		 	dialog_listview = (ListView) dialog.findViewById(R.id.listview);
	  			dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  			  @Override
	  			  public void onItemClick(AdapterView<?> av, View view, int index, long id) {
	  			  	String[] str = CITIES.get(index);
	  			  	// Picking the current city only closes the list; another city is switched by a
	  			  	// POST.
	  			  	if (!str[1].equals(City_Info[1])) {
	  			  		ReturnToCity = true;
		  			  	String post = "action=header&function=changeCurrentCity&actionRequest=" + City_Info[0] + "&oldView=city&cityId=" + str[1];
		  			  	openURL(App.WORLD_URL + "/index.php", post, true);
	  			  	}
	  			  	
	  			  	// Removed so the next opening builds the list again.
	  			  	removeDialog(3);
	  			  }
	  			});
	  		
	  			showCombo(CITIES);
  			}
  			break;
  		case 4: // Диалог выбора постройки на строительной площадке
  			{
	  			dialog = new Dialog(this);
	  		  dialog.setContentView(R.layout.dialog_combo);
	  		  dialog.setTitle(R.string.label_hint_select_build);
	  		 	ListView dialog_listview2 = (ListView) dialog.findViewById(R.id.listview);
	  			dialog_listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  			  @Override
	  			  public void onItemClick(AdapterView<?> av, View view, int index, long id) {
	  			  	// str[2] to str[6] are the costs checked by checkResources and str[8] is the
	  			  	// building type sent to the server.
	  			  	String[] str = buildingGroundList.get(index);
	  			  	if (checkResources(str)) {
	  			  		// The dialog is dropped only once the build request is sent; with too few
	  			  		// resources it stays open and a toast is shown.
	  			  		removeDialog(4);
	  		  			ReturnToCity = true;
	  		  			openURL(App.WORLD_URL + "/index.php?action=CityScreen&function=build&actionRequest=" + City_Info[0] + "&id=" + City_Info[1] + "&position=" + LASTPOSITION + "&building=" + str[8], "", true);
	  			  	} else {
		  				showToast(R.string.label_city_fail_resources);
	  			  	}
	  			  }
	  			});

		  		BaseAdapter adapter2 = new Adapter_CityBuildingGround(context, buildingGroundList, SOURCES);
		  		dialog_listview2.setAdapter(adapter2);
	  		  // notifyDataSetChanged is called right after setAdapter because the dialog list must
	  		  // reflect buildingGroundList as parsed in case 1.
	  		  adapter2.notifyDataSetChanged();
  			}
  			break;
  		case 9: // Диалог с просмотром наук в академии
  			dialog = new ProgressDialog(this);
	  		((ProgressDialog) dialog).setTitle("");
	      ((ProgressDialog) dialog).setMessage(getString(R.string.label_city_get_sciences));
	      ((ProgressDialog) dialog).setIndeterminate(true);
	      dialog.setCancelable(true);
  			break;
  		default:
  	  	dialog = null;
  	}
  	return dialog;
  }
  
  // Функция проверки наличия ресов для строительства
    private Boolean checkResources(String[] s) {
  	// Returns false if any nonzero cost, in order wood, wine, marble, crystal and sulfur, is
  	// higher than the stock in SOURCES; a wood cost of 500 with 400 in stock gives false.
  	Boolean res = true;
  	try {
	  	if (!s[2].equals("0") && (Integer.parseInt(s[2]) > Integer.parseInt(SOURCES.get("wood")[0]))) {
	  		res = false;
	  	}
	  	if (!s[3].equals("0") && (Integer.parseInt(s[3]) > Integer.parseInt(SOURCES.get("wine")[0]))) {
	  		res = false;
	  	}
	  	if (!s[4].equals("0") && (Integer.parseInt(s[4]) > Integer.parseInt(SOURCES.get("marble")[0]))) {
	  		res = false;
	  	}
	  	if (!s[5].equals("0") && (Integer.parseInt(s[5]) > Integer.parseInt(SOURCES.get("crystal")[0]))) {
	  		res = false;
	  	}
	  	if (!s[6].equals("0") && (Integer.parseInt(s[6]) > Integer.parseInt(SOURCES.get("sulfur")[0]))) {
	  		res = false;
	  	}
  	} catch (Exception e) {
  		App.saveReport("body_city", "checkResources");
			ExecuteError(e);
  	}
  	return res;
  }
  
  // Функция построения кастомного диалога
  private Dialog showCustomDialog() {
  	// Shared seekbar layout used by the tavern and academy dialogs.
  	Dialog dialog = new Dialog(this);
  	dialog.setContentView(R.layout.build_change_seekbar);
  	return dialog;
  }
  
  // Функция для работы с тавернной
  private void showBuildTavern(Document doc) {
  	try {
  		// Moods in order from best to worst; the loops pick the first one whose threshold is
  		// reached.
  		final String[] emot = {"ecstatic", "happy", "neutral", "sad", "outraged"};
	  	final ArrayList<String[]> t = EasyBuilds.showTavern(doc);
			final Dialog dialog = showCustomDialog();
			final SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekbar);
			final ImageView iv_image = (ImageView) dialog.findViewById(R.id.iv_image);
			final TextView tv = (TextView) dialog.findViewById(R.id.InfoText);
			final TextView text2 = (TextView) dialog.findViewById(R.id.text2);
			dialog.setTitle(R.string.label_city_tavern_change);
			iv_image.setVisibility(View.VISIBLE);
			text2.setVisibility(View.VISIBLE);
			Button btn = (Button) dialog.findViewById(R.id.btn_confirm);
			btn.setText(R.string.label_cheers);
	
			// Row 0 of t holds the maximum level, the current level, a base value and five mood
			// thresholds in columns 3 to 7; row level + 1 holds the text for that level.
			tv.setText(t.get(Integer.parseInt(t.get(0)[1]) + 1)[1]);
			sb.setMax(Integer.parseInt(t.get(0)[0]));
			sb.setProgress(Integer.parseInt(t.get(0)[1]));
			dialog.show();
	
			for (int n = 0; n < 5; n++) {
				// Each seekbar step adds 60 to the base; with base 100 and level 2 the total 220
				// is compared with each threshold in turn, and if none is reached the image stays
				// unchanged.
				if (Integer.parseInt(t.get(0)[n + 3]) <= Integer.parseInt(t.get(0)[2]) + sb.getProgress() * 60) {
					iv_image.setImageResource(context.getResources().getIdentifier(emot[n], "drawable", context.getPackageName()));
					text2.setText("+" + (sb.getProgress() * 60) + " " + context.getString(R.string.label_satisfied_citizens));
					break;
				}
			}
	
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar) { }
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Repeats the text and mood choice of the first display for each new seekbar
					// value.
					tv.setText(t.get(seekBar.getProgress() + 1)[1]);
					for (int n = 0; n < 5; n++) {
						int a = Integer.parseInt(t.get(0)[n + 3]);
						int b = Integer.parseInt(t.get(0)[2]);
						if (a <= b + seekBar.getProgress() * 60) {
							iv_image.setImageResource(context.getResources().getIdentifier(emot[n], "drawable", context.getPackageName()));
							text2.setText("+" + (seekBar.getProgress() * 60) + " " + context.getString(R.string.label_satisfied_citizens));
							break;
						}
					}
				}
			});
	
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					ReturnToCity = true;
					// The chosen seekbar value is sent as the amount for the tavern at
					// LASTPOSITION.
					String post = "action=CityScreen&function=assignWinePerTick&actionRequest=" + City_Info[0] + "&position=" + LASTPOSITION + "&id=" + City_Info[1] + "&amount=" + sb.getProgress();
					openURL(App.WORLD_URL + "/index.php", post, true);
				}
			});
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildTavern");
			ExecuteError(e);
  	}
  }
  
  // Функция для работы с академией
  private void showBuildAcademy(Document doc) {
  	try {
	  	// t[0] is the maximum seekbar value and t[1] the current worker count.
	  	final String[] t = EasyBuilds.showAcademy(doc);
			final Dialog dialog = showCustomDialog();
			dialog.setTitle(R.string.label_city_academy_change);
			final SeekBar sb = (SeekBar) dialog.findViewById(R.id.seekbar);
			Button btn = (Button) dialog.findViewById(R.id.btn_confirm);
			final TextView tv = (TextView) dialog.findViewById(R.id.InfoText);
			tv.setText(getString(R.string.label_workers) + ": " + t[1]);
			sb.setMax(Integer.parseInt(t[0]));
			sb.setProgress(Integer.parseInt(t[1]));
			dialog.show();
	
			sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onStopTrackingTouch(SeekBar seekBar) { }
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					tv.setText(context.getString(R.string.label_workers) + ": " + seekBar.getProgress());
				}
			});
	
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					ReturnToCity = true;
					// The seekbar value is sent as the new worker count for the academy at
					// LASTPOSITION.
					String post = "action=IslandScreen&function=workerPlan&actionRequest=" + City_Info[0] + "&view=academy&position=" + LASTPOSITION + "&cityId=" + City_Info[1] + "&s=" + sb.getProgress();
					openURL(App.WORLD_URL + "/index.php", post, true);
				}
			});
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildAcademy");
			ExecuteError(e);
  	}
  }
  
  // Функция для работы с портом
  private void showBuildPort(Document doc) {
  	try {
	  	// t[0] is the cost shown, t[1] the info text, and t[2] equal to "0" hides the buy button.
	  	final String[] t = EasyBuilds.showPort(doc);
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.build_port);
			dialog.setTitle(R.string.label_city_port_change);
			Button btn = (Button) dialog.findViewById(R.id.btn_confirm);
			TextView tv = (TextView) dialog.findViewById(R.id.InfoText);
			TextView tv2 = (TextView) dialog.findViewById(R.id.InfoText2);
			dialog.show();
	
			tv.setText(getString(R.string.label_costs) + ": " + App.updateIntForScreen(t[0]));
			tv2.setText(t[1]);
	
			if (t[2].equals("0")) {
				btn.setVisibility(View.GONE);
			}
	
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					// The response is kept under task code 2 instead of loading the city, so
					// showGetBuild handles it.
					ReturnToCity = false;
					String post = "action=CityScreen&function=increaseTransporter&actionRequest=" + City_Info[0] + "&position=" + LASTPOSITION + "&id=" + City_Info[1];
					openURL(App.WORLD_URL + "/index.php", post, true, 2);
				}
			});
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildPort");
			ExecuteError(e);
  	}
  }
  
  // Функция для работы со складами
  private void showBuildWarehouse(Document doc) {
  	try {
  		// t[0] is an optional first line and is hidden when empty; t[1] and t[2] are labels shown
  		// with the values t[3] and t[4].
  		final String[] t = EasyBuilds.showWarehouse(doc);
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.build_warehouse);
			dialog.setTitle(R.string.label_city_warehouse);
			TextView tv1 = (TextView) dialog.findViewById(R.id.text1);
			TextView tv2 = (TextView) dialog.findViewById(R.id.text2);
			TextView tv3 = (TextView) dialog.findViewById(R.id.text3);
			dialog.show();
			tv1.setText(t[0]);
			tv2.setText(t[1] + ": " + t[3]); 
			tv3.setText(t[2] + ": " + t[4]);
			if (t[0].equals("")) {
				tv1.setVisibility(View.GONE);
			}
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildWarehouse");
			ExecuteError(e);
  	}
  }
  
  // Функция для работы с ратушей
  private void showBuildTownHall(Document doc) {
  	try {
  		// Row 0 gives the title and rows 1 to 6 fill the six text lines, so at least seven rows
  		// are needed.
  		final ArrayList<String[]> t = EasyBuilds.showTownHall(doc);
	  	final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.build_townhall);
			dialog.setTitle(t.get(0)[0]);
	  	final TextView tv1 = (TextView) dialog.findViewById(R.id.text1);
			final TextView tv2 = (TextView) dialog.findViewById(R.id.text2);
			final TextView tv3 = (TextView) dialog.findViewById(R.id.text3);
			final TextView tv4 = (TextView) dialog.findViewById(R.id.text4);
			final TextView tv5 = (TextView) dialog.findViewById(R.id.text5);
			final TextView tv6 = (TextView) dialog.findViewById(R.id.text6);
			Button btn = (Button) dialog.findViewById(R.id.btn_rename_show);
			Button btn2 = (Button) dialog.findViewById(R.id.btn_save);
			final EditText newName = (EditText) dialog.findViewById(R.id.new_name);
			final LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.rename_box);
			dialog.show();
			tv1.setText(t.get(1)[0]);
			tv2.setText(t.get(2)[0]);
			tv3.setText(t.get(3)[0]);
			tv4.setText(t.get(4)[0]);
			tv5.setText(t.get(5)[0]);
			tv6.setText(t.get(6)[0]);
			
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ll.setVisibility(View.VISIBLE);
				}
			});
			
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Names from 3 to 15 characters are sent; others only show an error toast and
					// leave the dialog open.
					if (newName.getText().length() < 3 || newName.getText().length() > 15) {
						showToast(R.string.label_new_city_name_error);
			  	} else {
			  		dialog.dismiss();
			  		ReturnToCity = true;
			  		String message = newName.getText().toString();
						Map<String, String> post = PostStringToMap("action=CityScreen&function=rename&actionRequest=" + City_Info[0] + "&id=" + City_Info[1]);
						// The name is added to the map after parsing, so its text is not parsed as
						// part of the post string.
						post.put("name", message);
						openURL(App.WORLD_URL + "/index.php", post, true, 0, 1, true, false, false);
			  	}
				}
			});
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildTownHall");
			ExecuteError(e);
  	}
  }
  
  // Функция для работы с музеем
  private void showBuildMuseum(Document doc) {
  	try {
	  	final String[] t = EasyBuilds.showMuseum(doc);
			final Dialog dialog = new Dialog(this);
			// Reuses the port layout, hiding the button and second text so only t[1] is shown
			// under the title t[0].
			dialog.setContentView(R.layout.build_port);
			dialog.setTitle(t[0]);
			Button btn = (Button) dialog.findViewById(R.id.btn_confirm);
			TextView tv = (TextView) dialog.findViewById(R.id.InfoText);
			TextView tv2 = (TextView) dialog.findViewById(R.id.InfoText2);
			tv.setText(t[1]);
			btn.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			dialog.show();
  	} catch (Exception e) {
  		App.saveReport("body_city", "showBuildMuseum");
			ExecuteError(e);
  	}
  }
  
  // Функция для распределения запросов
  private void showGetBuild(Document doc) {
  	try {
			// App.LAST_BODY names the page just loaded for task code 2; other values show nothing.
			if (App.LAST_BODY.equals("tavern")) {
				showBuildTavern(doc);
			} else if (App.LAST_BODY.equals("academy")) {
				showBuildAcademy(doc);
			} else if (App.LAST_BODY.equals("port")) {
				showBuildPort(doc);
			} else if (App.LAST_BODY.equals("townHall")) {
				showBuildTownHall(doc);
			} else if (App.LAST_BODY.equals("warehouse")) {
				showBuildWarehouse(doc);
			} else if (App.LAST_BODY.equals("museum")) {
				showBuildMuseum(doc); 
			}
  	} catch (Exception e) {
  		App.saveReport("body_city", "showGetBuild");
			ExecuteError(e);
  	}
  }
  
  // Функция загруки тела для просмотра
	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		try {
  		// The task code given to openURL, or 0 when AsyncTaskIsExecute loaded the city page, picks
  		// the handler.
  		switch (res.getUrlTask()) {
  			case 0: // Показываем город
  	  		// Stored as the page that showOurCity parses.
  	  		App.LastDocument = res.getDocument();
  	      showOurCity();
  				break;
  			case 1: // Показываем выбор постройки для строительной площадки
  				setHeaders(res.getDocument());
  				buildingGroundList = EasyBuilds.showBuildingGround(res.getDocument());
  	    	showDialog(4);
  				break;
  			case 2: // Показ диалогов по параметрам
  				setHeaders(res.getDocument());
  				showGetBuild(res.getDocument());
  				break;
  			case 3: // Обработка академии
  				Boolean needSave = false;
  				// Finds research links with ids 2020, 2060 and 2100; an entry counts as researched
  				// when its matched text lacks "unexplored".
  				Pattern p = Pattern.compile("<li class=\"[a-z]+\">[^<]+<a href=\"\\?view=researchDetail&amp;id=[0-9]+&amp;position=[0-9]&amp;researchId=(2020|2060|2100)\"");
  				Matcher m = p.matcher(res.getDocument().getElementById("mainview").html());
  				while (m.find()) {
  	    		try {
  	    			if (m.group(1).equals("2020") && !m.group(0).contains("unexplored")) {
  	    				App.SCIENCES[0] = 1;
  	    			}
  	    			if (m.group(1).equals("2060") && !m.group(0).contains("unexplored")) {
  	    				App.SCIENCES[1] = 1;
  	    			}
  	    			if (m.group(1).equals("2100") && !m.group(0).contains("unexplored")) {
  	    				App.SCIENCES[2] = 1;
  	    			}
  	    			
  	    			// Any match, researched or not, causes a save and a redraw.
  	    			needSave = true;
  	    		} catch (Exception e) {	e.printStackTrace(); }
  	    	}
  				
  				// Set even with no matches, so this session does not request the overview again.
  				application.SCIENCES_GETTED = true;
  				if (needSave) {
  					dh.setStorage(App.HOST_URL, App.WORLD_URL, App.USER_LOGIN, App.SCIENCES);
  					// Redraws so the costs are recalculated with the new science flags.
  					showOurCity();
  				}
  				break;
  		}
		} catch (Exception e) {
  		App.saveReport("body_city", "AsyncTaskIsFishished");
			ExecuteError(e);
  	}
  }
	
	// Запрос в фоновом режиме
	@Override
	protected Storage AsyncTaskIsExecute(Storage res) {
		// With ReturnToCity set and a page other than the city loaded, the response is replaced by
		// a fresh city page with task code 0; otherwise the response is returned unchanged.
		return (ReturnToCity && !App.LAST_BODY.equals("city")) ? application.getResponse(App.WORLD_URL + "/index.php?view=city&id=" + City_Info[1], new HashMap<>(), true, 0, true) : res;
	}
}
