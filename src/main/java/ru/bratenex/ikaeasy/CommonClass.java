/*
 * Base activity for the game screens, holding the shared header (resource counters, city button,
 * advisor icons) and a slide-in menu. initVars binds these views and must run once the layout is
 * set, and setHeaders(Document) later fills them from a parsed page and stores the current city
 * data the menu and dialogs read. Clicks on tagged views, and pending resume actions from the
 * application, are turned into openURL requests. processNewResponse then chooses which screen
 * activity to open by comparing App.LAST_BODY with App.NOW_BODY, passing the parsed page on
 * through App.LastDocument. Subclasses hook in via executeOnClick, executeAnimationEnd and
 * AsyncTaskIsFishished.
 */
package ru.bratenex.ikaeasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;

import ru.bratenex.ikaeasy.handlers.Handler;
import ru.bratenex.ikaeasy.models.Action;
import ru.bratenex.ikaeasy.models.Storage;

public class CommonClass extends Action implements OnClickListener,AnimationListener {
    /**
     * Dialog id that onCreateDialog answers with an indeterminate, cancelable progress dialog.
     */
    protected static final int DIALOG_LOADING=1;
// переменные заголовков с общими данными
	protected TextView source_wood,source_wine,source_marble,source_crystal,source_sulfur;
	protected Button btn_cityselect,btn_ship,btn_gold;
	protected ImageView iv_adv_mayor,iv_adv_general,iv_adv_scientist,iv_adv_diplomat;
// меню приложения - всплывающее меню
	protected RelativeLayout menu_world,menu_island,menu_city,menu_goto_island,menu_option,menu_logout;
	protected LinearLayout menu_mainform,menu_mainform2;
	/**
	 * 0 while the menu is hidden and 1 while it is shown; only onAnimationEnd changes it, by
	 * flipping it once a menu animation finishes.
	 */
	private int menuIsShow=0;
	/**
	 * Set to 1 when a menu animation is started so that onAnimationEnd knows to flip menuIsShow;
	 * onAnimationEnd resets it to 0 after the flip.
	 */
	private int menuIsActive=0;
	protected Animation mSlideIn;
	protected Animation mSlideOut;

	// переменные, которые совпадают во всех вкладках
	protected Map<String,String[]> SOURCES; // источники информации текущего города
	protected int[] ADVISORS;               // включение/отключение советников
	/**
	 * Indices used here: 0 is sent as actionRequest, 1 is the city id, 2 the name on the city
	 * button, 3 the island id, 4 equal to "0" for a captured city, 5 the coordinates as "x;y".
	 */
	protected String[] City_Info=null;      // информация о текущем городе
	/**
	 * Element 1 of each entry is a city id, compared with City_Info[1] before a city change is
	 * posted.
	 */
	protected ArrayList<String[]> CITIES;   // список городов
	
	/**
	 * When true, the next finished animation goes to executeAnimationEnd instead of the menu
	 * state; it is reset to false after every animation end.
	 */
	protected Boolean AnimNotMenu=false;

	
// переменные для попрапов
	protected ListView dialog_listview;
	
    @Override
    public void onResume() {
        // The resume action is consumed only when its first element is "1"; the second element
        // uses the same "command;arg[;post]" format as the view tags handled in onClick. CITIES
        // and City_Info must already be filled by setHeaders for the "_change_city" branch.
        if (application!=null) {
            String[] label=application.getResumeAction();
            if (label[0].equals("1")) {
                String[] s=label[1].split(";");
                if (s[0].equals("gotoURL")) {
                    openURL(App.WORLD_URL+s[1],(s.length==3 ? s[2]:""));
                } else if (s[0].equals("_change_city")) {
                    // s[1] is an index into CITIES. The changeCurrentCity request is posted only
                    // when the chosen city's id differs from the current one, so picking the
                    // current city does nothing.
                    String[] str = CITIES.get(Integer.parseInt(s[1]));
                    if (!str[1].equals(City_Info[1])) {
                	    String post="action=header" +
                                    "&function=changeCurrentCity" +
                                    "&actionRequest="+City_Info[0] +
                                    "&oldView="+App.LAST_BODY +
                                    "&cityId="+str[1];
                        openURL(App.WORLD_URL + "/index.php",post);
                    }
                }
            }
        }
		super.onResume();
    }

	
	
	/**
	 * Records this screen's name in App.NOW_BODY, which processNewResponse compares with the page
	 * just loaded to decide whether another activity must be opened.
	 */
	protected void initVars(String body) {
        App.NOW_BODY = body;
// инициализируем и запрашиваем рекламу
		showAD();
		
		
		source_wood=(TextView) findViewById(R.id.text_source_wood);
	    source_wine=(TextView) findViewById(R.id.text_source_wine);
	    source_marble=(TextView) findViewById(R.id.text_source_marble);
	    source_crystal=(TextView) findViewById(R.id.text_source_crystal);
	    source_sulfur=(TextView) findViewById(R.id.text_source_sulfur);
	    btn_cityselect=(Button) findViewById(R.id.btn_cityselect);
	    btn_ship=(Button) findViewById(R.id.btn_ship);
	    btn_gold=(Button) findViewById(R.id.btn_gold);
	    
	    iv_adv_mayor=(ImageView) findViewById(R.id.iv_adv_mayor);
	    iv_adv_general=(ImageView) findViewById(R.id.iv_adv_general);
	    iv_adv_scientist=(ImageView) findViewById(R.id.iv_adv_scientist);
	    iv_adv_diplomat=(ImageView) findViewById(R.id.iv_adv_diplomat);

	    // Builds the menu views and animations; onKeyDown uses them as soon as a key arrives.
	    createdMenu();
	    
	    btn_cityselect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialogTransport();
			}});
	    
	    // Each advisor icon opens its advisor page and sends the last loaded page as oldView.
	    iv_adv_mayor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openURL(App.WORLD_URL+"/index.php?view=tradeAdvisor&oldView="+App.LAST_BODY);
			}});
	    iv_adv_general.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openURL(App.WORLD_URL+"/index.php?view=militaryAdvisorMilitaryMovements&oldView="+App.LAST_BODY);
			}});
	    iv_adv_scientist.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openURL(App.WORLD_URL+"/index.php?view=researchAdvisor&oldView="+App.LAST_BODY);
			}});
	    iv_adv_diplomat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openURL(App.WORLD_URL+"/index.php?view=diplomacyAdvisor&oldView="+App.LAST_BODY);
			}});
		
	    // The flag is cleared before the error activity starts, so the error screen is shown once
	    // per raised flag.
	    if (application.need_show_error_dialog) {
    	    application.need_show_error_dialog=false;
    	    
    	    Intent intent=new Intent();
    	    intent.setClass(this,dialog_error_crash.class);
    	    startActivity(intent);
	    }
	}

	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
    @Override
    public void onClick(View v) {
        // The tag has the form "command;arg[;post]": for example "gotoURL;/index.php?view=x;a=1"
        // gives openURL(WORLD_URL + "/index.php?view=x", "a=1"), and without a third part the post
        // string is "". Any view using this listener needs a String tag, because the split runs
        // before other commands are passed on.
        String[] s=((String)v.getTag()).split(";");
        if (s[0].equals("gotoURL")) {
            openURL(App.WORLD_URL+s[1],(s.length==3 ? s[2]:""));
        } else if (s[0].equals("_change_city")) {
            String[] str = CITIES.get(Integer.parseInt(s[1]));
            if (!str[1].equals(City_Info[1])) {
                String post="action=header" +
                            "&function=changeCurrentCity" +
                            "&actionRequest="+City_Info[0] +
                            "&oldView="+App.LAST_BODY +
                            "&cityId="+str[1];
                openURL(App.WORLD_URL + "/index.php",post);
            }
        } else
            executeOnClick(v);
    }
    
    /**
     * Hook for tags that are neither "gotoURL" nor "_change_city"; it does nothing here.
     */
    protected void executeOnClick(View v) {
    }


	/**
	 * Marks a menu animation as active so that, when the slide-out ends, onAnimationEnd flips
	 * menuIsShow from 1 to 0 and hides menu_mainform2.
	 */
	private void hideMenu(){
		menuIsActive=1;
		menu_mainform.startAnimation(mSlideOut);
	}
    
    /**
     * Both animations report to this activity, whose onAnimationEnd updates the menu state. Each
     * menu item hides the menu first and then navigates, and the island and city items read
     * City_Info, which setHeaders must have filled.
     */
    private void createdMenu(){
        mSlideIn  = AnimationUtils.loadAnimation(this,R.anim.slide_in);
        mSlideOut = AnimationUtils.loadAnimation(this,R.anim.slide_out);
    	mSlideIn.setAnimationListener(this);
    	mSlideOut.setAnimationListener(this);
    	

    	menu_mainform=(LinearLayout) findViewById(R.id.menu_mainform);
    	menu_mainform2=(LinearLayout) findViewById(R.id.menu_mainform2);
    	
    	menu_world=(RelativeLayout) findViewById(R.id.menu_world);
    	menu_island=(RelativeLayout) findViewById(R.id.menu_island);
    	menu_city=(RelativeLayout) findViewById(R.id.menu_city);
    	menu_goto_island=(RelativeLayout) findViewById(R.id.menu_goto_island);
    	menu_option=(RelativeLayout) findViewById(R.id.menu_option);
    	menu_logout=(RelativeLayout) findViewById(R.id.menu_logout);
    	
    	menu_world.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				openURL(App.WORLD_URL+"/index.php?view=worldmap_iso");
			}});
    	menu_island.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				openURL(App.WORLD_URL+"/index.php?view=island&id="+City_Info[3]);
			}});
    	menu_city.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				if (City_Info[4].equals("0"))
					// если город захваченный, то переходим в раздел "помощь городу"
					openURL(App.WORLD_URL+"/index.php?view=relatedCities&id="+City_Info[1]);
				else
					openURL(App.WORLD_URL+"/index.php?view=city&id="+City_Info[1]);
		}});
    	menu_goto_island.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				showDialogGoToIsland();
			}});
    	menu_option.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				showToast(R.string.label_func_not_ready);
			}});
    	menu_logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				createNewActivity(body_auth.class);
		}});
	}
	
	/**
	 * The dialog looks up the island id for the entered coordinates through DataHelper. When none
	 * is found it shows a toast and stays open so the user can correct the values; it closes only
	 * after a successful lookup.
	 */
	private void showDialogGoToIsland() {
		final Dialog dialog = new Dialog(this);
		
		dialog.setTitle(R.string.label_dialog_goto_island);
		dialog.setContentView(R.layout.dialog_goto_island);

		final EditText coordX=(EditText) dialog.findViewById(R.id.coordX);
		final EditText coordY=(EditText) dialog.findViewById(R.id.coordY);
		final Button btn_goto=(Button) dialog.findViewById(R.id.btn_goto);
		addtextWatcher(coordX);
		addtextWatcher(coordY);
		// An empty X field is prefilled from City_Info[5], split on ';' into X and Y.
		if (coordX.getText().toString().equals("")) {
			String[] coord=City_Info[5].split(";");
			coordX.setText(coord[0]);
			coordY.setText(coord[1]);
		}
		btn_goto.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				
				DataHelper dh=new DataHelper(context);
				String isl_id=dh.getIslandId(coordX.getText().toString(),coordY.getText().toString());
				if (isl_id!=null) {
					dialog.dismiss();
					openURL(App.WORLD_URL+"/index.php?view=island&id="+isl_id);
				} else 
					showToast(R.string.label_error_no_island);

		}});
		
		dialog.show();
		
	}
	
	/**
	 * Clamps the field to 1..99 by rewriting it only when the value had to change. For example,
	 * "150" becomes "99", and setText fires this watcher again with "99", which is in range, so it
	 * stops there. An empty field counts as 1 and, being unchanged, is left empty.
	 */
	private void addtextWatcher(final EditText edit) {
		edit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable ss) {
				// координата ограничена диапазоном 1..99
				int _count=(ss.toString().equals("") ? 1:Integer.parseInt(ss.toString()));
				int _count_start=_count;
				if (_count<1) _count=1;
				if (_count>99) _count=99;
				if (_count_start!=_count)
					edit.setText(""+_count);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

	}

	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key toggles the menu. The Back key hides an open menu or otherwise asks to
		// leave, and every other key goes to the superclass.
		boolean result=false;
	    if ((event.getAction()==KeyEvent.ACTION_DOWN)&&(keyCode==KeyEvent.KEYCODE_MENU)){
	    // показыаем/закрываем меню
	    	menu_mainform.startAnimation(mSlideIn);
	    	// Opening sets menuIsActive and makes menu_mainform2 visible before it slides in; the
	    	// flip of menuIsShow to 1 happens only at the animation's end.
	    	if (menuIsShow==0) {
	    		if (City_Info[4].equals("0"))
	    			// если город захваченный, меняем заголовок пункта меню
	    			((TextView) findViewById(R.id.menu_city_title)).setText(R.string.label_menu_military);
	    		menuIsActive=1;
		    	menu_mainform2.setVisibility(View.VISIBLE);
	    		menu_mainform.startAnimation(mSlideIn);
	    	} else {
	    		hideMenu();
	    	}
	    } else {
	    	if (event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_BACK) {
	    		if (menuIsShow==1) {
	    			hideMenu();
	    			return result;
	    		}
	    		// Ask before leaving. The key is used up here, so the activity stays until the
	    		// user confirms.
	    		executeOnKeyDown();
	    		return true;
	    	}
	    	result=super.onKeyDown(keyCode, event);
	    }

	    return result;
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose: exit ends the whole process with
	 * System.exit(0), and cancel just closes the dialog.
	 */
	protected void executeOnKeyDown(){
		// Запрос подтверждения при нажатии на "назад"
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.label_confirm_close)
		       .setCancelable(false)
		       .setPositiveButton(R.string.label_confirm_button_exit, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   System.exit(0);
		           }
		       })
		       .setNegativeButton(R.string.label_confirm_button_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Takes a raw response string and does nothing here.
	 */
	protected void setHeaders(String response) {
		// заглушка
		
	}
	
	
	/**
	 * Sets CITIES, City_Info and SOURCES, which onResume, onClick and the menu read, and must run
	 * after initVars because it writes into the views bound there. SOURCES entries hold a value at
	 * [0] and the display text at [1], with keys for the five resources, their "max_" forms,
	 * "ship" and "gold".
	 */
	protected void setHeaders(Document doc) {
	// заполняем информацию, которая находится в заголовках документа (одинакова для всех вкладок браузера в игре) 
		
// [SOURCES] составляем список источников информации
		CITIES=Handler.getCitiesList(application,doc);
		City_Info=application.getCityInfo();
		SOURCES=Handler.getSources(doc);
// [ADVISORS] составляем список советников [0-неактивен,1-активен,2-проблемы]
		ADVISORS=Handler.checkAdv(doc);
		
		// Resource counters are updated only when a "wood" entry exists, while ship and gold are
		// read in every case.
		if (SOURCES.get("wood")!=null) {
			setSourcesColor("wood",source_wood);
			setSourcesColor("wine",source_wine);
			setSourcesColor("marble",source_marble);
			setSourcesColor("crystal",source_crystal);
			setSourcesColor("sulfur",source_sulfur);
		}
		
		// обновляем города
		btn_cityselect.setText(City_Info[2]);
		btn_ship.setText(SOURCES.get("ship")[1]);
		btn_gold.setText(SOURCES.get("gold")[1]);
		// обновляем картинки
		// [0-неактивен,1-активен,2-проблемы]
		for (int i=0;i<4;i++) {
			if (ADVISORS[i]>0)
			switch (i) {
			    // 0 - мэр
				case 0: iv_adv_mayor.setImageResource(R.drawable.mayor_active);
				        break;
			    
				// 1 - армия
				case 1: if (ADVISORS[i]==1)
				        	iv_adv_general.setImageResource(R.drawable.general_active);
				        else
				        	iv_adv_general.setImageResource(R.drawable.general_alert);
				        break;
				    	
				// 2 - ученый
			    case 2: iv_adv_scientist.setImageResource(R.drawable.scientist_active);
			    		break;
			    	
			    // 3 - дипломат
			    case 3: iv_adv_diplomat.setImageResource(R.drawable.diplomat_active);
			    		break;

			} // switch
		} // for
		
	}
	
	
	
	/**
	 * Shows the resource's display text and marks the counter red and bold when its value string
	 * equals its "max_" value string. For example, wood "1500" with max_wood "1500" turns red;
	 * otherwise it gets the normal brown colour and style.
	 */
	private void setSourcesColor(String c,TextView _tv) {
		_tv.setText(SOURCES.get(c)[1]);
		if (SOURCES.get(c)[0].equals(SOURCES.get("max_"+c)[0])) {
			_tv.setTextColor(Color.RED);
			_tv.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			_tv.setTextColor(Color.rgb(84, 44, 15));
			_tv.setTypeface(null,Typeface.NORMAL);
		}
	}
	
	
	/**
	 * Ids other than DIALOG_LOADING return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
			case DIALOG_LOADING:
				dialog=new ProgressDialog(this);
				((ProgressDialog)dialog).setTitle("");
				((ProgressDialog)dialog).setMessage(getString(R.string.label_hint_loading));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setCancelable(true);
				break;
		}
		return dialog;
	}
	
	private void showDialogTransport() {
		Intent intent=new Intent();
	    intent.setClass(this,dialog_change_city.class);
	    startActivity(intent);
	}
	
	/**
	 * dialog_listview must be assigned before this is called; each row shows element 0 of its
	 * array.
	 */
	protected void showCombo(ArrayList<String[]> from_list) {
		List<Map<String,?>> list=createListForListView(from_list);
		SimpleAdapter adapter=new SimpleAdapter(this,list,
				android.R.layout.simple_list_item_1,
				new String[] { "name" },
				new int[] { android.R.id.text1 });
		
		dialog_listview.setAdapter(adapter);
	}
	
	
	/**
	 * Builds one map per array under the key "name", which is the key showCombo binds to the row's
	 * text view.
	 */
	protected List<Map<String,?>> createListForListView(ArrayList<String[]> from_list){
		List<Map<String,?>> items = new ArrayList<Map<String,?>>();
		for(final String[] item : from_list) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("name",item[0]);
			items.add(map);
		}
		return items;
	}
	
	/**
	 * Builds a new dialog on each call with the given text as its only content.
	 */
	protected void showDialogError(String s) {
		Dialog dialog=new Dialog(this);
		dialog.setTitle(R.string.label_error_title);
		dialog.setContentView(R.layout.dialog_one_text);

		TextView text=(TextView) dialog.findViewById(R.id.text);
		text.setText(s);
		
		dialog.show();
	}
	/**
	 * Hook for responses that processNewResponse does not route to another screen; it does nothing
	 * here.
	 */
	protected void AsyncTaskIsFishished(Storage req){
		
	}


	protected String deleteSeparate(String s) {
		return App.deleteSeparate(s);
	}
	
	protected void executeAnimationEnd() {
	}
	
	@Override
	public void onAnimationStart(Animation ae) {
	}
	/**
	 * Example: with the menu hidden, the Menu key sets menuIsActive to 1, and the end of the
	 * slide-in sets menuIsShow to 1 and menuIsActive to 0. A later hideMenu runs the slide-out,
	 * whose end returns menuIsShow to 0 and hides menu_mainform2.
	 */
	@Override
	public void onAnimationEnd(Animation ae) {
		if (!AnimNotMenu) {
			if (menuIsActive==1) {
		    	menuIsShow=1-menuIsShow;
		    	if (menuIsShow==0)
		    		menu_mainform2.setVisibility(View.GONE);
		    	menuIsActive=0;
			}
		} else
			executeAnimationEnd();
		AnimNotMenu=false;
	}
	@Override
	public void onAnimationRepeat(Animation ae) {
		
	}

    /**
     * The first matching branch wins. A new screen opens when the loaded page (LAST_BODY) is
     * paired with a NOW_BODY other than the name in that branch, and the parsed page is handed
     * over in App.LastDocument. Several pages share one screen: barracks and shipyard go to
     * body_barracks, the six army moves to body_moveArmy, and the two diplomacy pages to
     * body_diplomacy. Any other page, including one that matches the current screen, goes to
     * AsyncTaskIsFishished.
     */
    @Override
    protected void processNewResponse(Storage response) {
        if (App.LAST_BODY.equals("city")&&!App.NOW_BODY.equals("city")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_city.class);
        } else if (App.LAST_BODY.equals("researchAdvisor")&&!App.NOW_BODY.equals("researchAdvisor")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_researchAdvisor.class);
        } else if (App.LAST_BODY.equals("tradeAdvisor")&&!App.NOW_BODY.equals("tradeAdvisor")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_tradeAdvisor.class);
        } else if (App.LAST_BODY.equals("militaryAdvisorMilitaryMovements")&&!App.NOW_BODY.equals("militaryAdvisor")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_militaryAdvisor.class);
        } else if (App.LAST_BODY.equals("diplomacyAdvisor")&&!App.NOW_BODY.equals("diplomacyAdvisor")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_diplomacy.class);
        } else if (App.LAST_BODY.equals("diplomacyAdvisorOutBox")&&!App.NOW_BODY.equals("diplomacyAdvisor")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_diplomacy.class);
        } else if (App.LAST_BODY.equals("sendIKMessage")&&!App.NOW_BODY.equals("sendIKMessage")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_sendMessage.class);
        } else if (App.LAST_BODY.equals("diplomacyAdvisorAlly")&&!App.NOW_BODY.equals("body_ally")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_ally.class);
        } else if (App.LAST_BODY.equals("barracks")&&!App.NOW_BODY.equals("body_barracks")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_barracks.class);
        } else if (App.LAST_BODY.equals("shipyard")&&!App.NOW_BODY.equals("body_barracks")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_barracks.class);
        } else if (App.LAST_BODY.equals("island")&&!App.NOW_BODY.equals("island")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_island.class);
        } else if (App.LAST_BODY.equals("transport")&&!App.NOW_BODY.equals("transport")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_transport.class);
        } else if (App.LAST_BODY.equals("deployment")&&!App.NOW_BODY.equals("moveArmy")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("plunder")&&!App.NOW_BODY.equals("moveArmy")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("occupy")&&!App.NOW_BODY.equals("moveArmy")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("defendCity")&&!App.NOW_BODY.equals("moveArmy")){
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("blockade")&&!App.NOW_BODY.equals("moveArmy")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("defendPort")&&!App.NOW_BODY.equals("moveArmy")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_moveArmy.class);
        } else if (App.LAST_BODY.equals("relatedCities")&&!App.NOW_BODY.equals("relatedCities")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_relatedCities.class);
        } else if (App.LAST_BODY.equals("colonize")&&!App.NOW_BODY.equals("colonize")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_colonize.class);
        } else if (App.LAST_BODY.equals("worldmap_iso")&&!App.NOW_BODY.equals("worldmap_iso")) {
            App.LastDocument = response.getDocument();
            createNewActivity(body_world.class);
        } else if (App.LAST_BODY.equals("error")) {
            String _res=Handler.getTextError(response.getDocument());
            if (!_res.equals("")) showDialogError(_res);
        } else
            AsyncTaskIsFishished(response);
    }

    /**
     * Falls back to the island view of the current city, so City_Info must already be filled by
     * setHeaders.
     */
    @Override
    protected void gotoErrorPage() {
        openURL(App.WORLD_URL+"/index.php?view=island&id="+City_Info[3]);
    }


}
