/*
 * Builds a screen for sending units to a target. It parses App.LastDocument into rows with
 * Millitary.getMoveArmy, picks a layout variant from App.LAST_BODY, and posts the chosen unit
 * counts to the world's index.php. Row 0 of items holds the post prefix (or "error"), info text,
 * target text and army type; each later row holds a unit id, its available count, its travel time
 * and its weight. user_units, units_ids, units_plus and units_weight are parallel 23-slot arrays.
 * Every unit field's watcher clamps the value, stores it in user_units and calls recalc_free_ship,
 * which updates ships used and journey time.
 */
package ru.bratenex.ikaeasy;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.bratenex.ikaeasy.handlers.Millitary;
import ru.bratenex.ikaeasy.models.Storage;

public class body_moveArmy extends CommonClass {
	/**
	 * Rows parsed from the current page, replaced on every load; every show method and every click
	 * handler reads row 0 and the unit rows from here.
	 */
	private ArrayList<String[]> items;
	private TextView tv_target; 
	private TextView tv_journeytime;
	private ScrollView scrollview;
	private TextView tv_error;
	private Spinner spinner; 
	private LinearLayout ll_deployment;
	private LinearLayout ll_plunder;
	private Button btn_ok;
	private TextView tv_info;
	
	/**
	 * Ship count read from the page at load; free_ship is recomputed from it as cargo weight
	 * changes, and busy_ships is the transporter count typed in plunder mode.
	 */
	private int free_ship_start=0;
	private int free_ship = 0;
	private int busy_ships = 0;
	/**
	 * Tells hideAllLL whether unit rows from an earlier load are still visible and need hiding and
	 * resetting.
	 */
	private Boolean LL_is_showed = false;
	
	/**
	 * Step that the minus and plus buttons of each unit subtract or add; the field watcher then
	 * clamps the result, so a step larger than the available count just lands on the limit.
	 */
	private final int[] units_plus = {30,30,30,7,6,6,6,10,15,99999,99999,
			30,30,30,99999,10,10,10,30,10,10,10,10};
	/**
	 * Chosen count per unit, indexed like units_ids; every loop over the 23 slots relies on all
	 * four parallel arrays having this length.
	 */
	private final int[] user_units = new int[23];
	private final String[] units_ids =  {"301","302","303","304","305","306",
			"307","308","309","310","311","312","313","315","317","202","210",
			"211","212","213","214","215","216"};
	/**
	 * Default weight per unit, overwritten from the page by setUnitsWeight; a weight of 0 takes no
	 * ship space and is never capped by ship capacity.
	 */
	private final int[] units_weight =  { 3, 3, 5, 5, 30, 30, 30,
											  15, 30, 20, 10, 15, 5,
											  3,  0,  0,  0,  0,
											  0,  0, 0,  0,  0};
	/**
	 * Taken from row 0 in deployment modes and forced to "army" in the other modes; it selects the
	 * cargo key in the post and turns ship-capacity limits on or off.
	 */
	private String type_army = "army";
	/**
	 * Suffix on the ships-used label, " + " only in plunder mode, so the count reads as cargo
	 * ships plus the transporters typed separately.
	 */
	private String addToCountShips = "";
	//Дополнительно для ускоренной работы
	private final Map<String, Integer> unitIdToPos = new HashMap<String, Integer>();
	    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before showAdvisor, because every lookup there uses findViewById.
		setContentView(R.layout.body_move_army);
        initVars("moveArmy");
        
        showAdvisor();
	}
	
	/**
	 * Rebuilds the whole screen for the current document; called at creation and again after each
	 * async load.
	 */
	private void showAdvisor() 
	{
		try
		{
			setHeaders(App.LastDocument);
			addToCountShips = "";
	        
	        //получим количество свободных кораблей
	        String temp = SOURCES.get("ship")[1].
	        				substring(0,SOURCES.get("ship")[1].indexOf("(")).trim();
	        free_ship_start = Integer.parseInt(temp);
	        free_ship = free_ship_start;
	        busy_ships=0;
	        
	        scrollview = (ScrollView)findViewById(R.id.scrollview);
	        
	        tv_error = (TextView)findViewById(R.id.tv_error);
	        spinner = (Spinner)findViewById(R.id.spinner);
	        
	        ll_deployment = (LinearLayout)findViewById(R.id.ll_deployment);
	        ll_plunder = (LinearLayout)findViewById(R.id.ll_plunder);
	        
	        final Button btn_none = (Button)findViewById(R.id.btn_none);
	        Button btn_all = (Button)findViewById(R.id.btn_all);
	        btn_ok = (Button)findViewById(R.id.btn_ok);
	        tv_info = (TextView)findViewById(R.id.tv_info);
	        
	        // Blockade and defendPort reuse the deployment layout, which adds the duration
	        // spinner; any other LAST_BODY value shows no unit table, though the all and none
	        // buttons still get listeners.
	        if (App.LAST_BODY.equals("deployment"))
	        	showDeployment();
	        else
	        if (App.LAST_BODY.equals("plunder"))
	        	showPlunder();
	        else
	        if (App.LAST_BODY.equals("occupy"))
            	showOccupy();
	        else
	        if (App.LAST_BODY.equals("defendCity"))
            	showDefendCity();
	        else
	        if (App.LAST_BODY.equals("blockade"))
            	showDeployment();
	        else
	        if (App.LAST_BODY.equals("defendPort"))
            	showDeployment();
	        
	        
	        btn_all.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		setUnits_All();
	        	}
	        } );
	        
	        btn_none.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		setUnits_None();
	        	}
	        } );
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showAdvisor");
			ExecuteError(e);
		}
	}
	
	private void showDeployment()
	{
		try
		{
			
			items = Millitary.getMoveArmy(App.LastDocument);
			// A first field of "error" means the page could not be parsed into a move form, and
			// its second field holds the message to show instead of the form.
			if (items.get(0)[0].equals("error"))
			{
				scrollview.setVisibility(View.GONE);
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText(items.get(0)[1]);
			}
			else
			{
				scrollview.setVisibility(View.VISIBLE);
				tv_error.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				
				
				LinearLayout ll_ship_1 = (LinearLayout)findViewById(R.id.ll_ship_1);
				
				type_army = items.get(0)[3];
				// Only armies show the ship counter; fleets hide it, and recalc_free_ship also
				// skips the ship math for them.
				if (type_army.equals("army"))
				{
					ll_ship_1.setVisibility(View.VISIBLE);
					btn_ok.setText(R.string.label_move_army);
				}
				else
				{
					ll_ship_1.setVisibility(View.GONE);
					if (App.LAST_BODY.equals("deployment"))
						btn_ok.setText(R.string.label_move_fleet);
					else
					if (App.LAST_BODY.equals("blockade"))
					{
						spinner.setVisibility(View.VISIBLE);
						// Применяем адаптер к элементу spinner
						ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
						        R.array.array_hours, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						btn_ok.setText(R.string.label_block_harbour);	
					}
					else
					if (App.LAST_BODY.equals("defendPort"))
					{
						spinner.setVisibility(View.VISIBLE);
						// Применяем адаптер к элементу spinner
						ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
						        R.array.array_hours, android.R.layout.simple_spinner_item);
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(adapter);
						btn_ok.setText(R.string.label_defend_port);	
					}
				}
				
				tv_target = (TextView)findViewById(R.id.tv_target1);
				tv_journeytime = (TextView)findViewById(R.id.tv_journeytime1);
				
				
				tv_target.setText(items.get(0)[2]);
				
				TextView tv_ship_0 = (TextView)findViewById(R.id.tv_ship_0);
				TextView tv_ship_1 = (TextView)findViewById(R.id.tv_ship_1);
				tv_ship_0.setText("0");
				tv_ship_1.setText(" / "+free_ship_start);
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// The post starts from row 0's prefix and gets one
		        		// cargo_<type>_<id>=<count> pair per unit above zero, so units left at
		        		// zero are not sent.
		        		String post = items.get(0)[0];
		        		Boolean needSend = false;
		        		for (int i=0;i<23;i++)
		        		{
		        			if (user_units[i]>0)
		        			{
		        				needSend = true;
		        				post+="&cargo_"+type_army+"_"+units_ids[i]+"="+user_units[i];
		        			}
		        		}
		        		if (needSend)
		        		{
		        			if (App.LAST_BODY.equals("blockade"))
				        	{
		        				// ArrayAdapter uses the position as the item id, so the first
		        				// spinner entry gives (0+1)*3600 = 3600 seconds and the third
		        				// gives 10800.
		        				int t = (int)((spinner.getSelectedItemId()+1)*3600);
		        				post+="&blockadeDuration="+t;
				        	}
		        			else
		        			if (App.LAST_BODY.equals("defendPort"))
		        			{
		        				int t = (int)((spinner.getSelectedItemId()+1)*3600);
		        				post+="&defendDuration="+t;
		        			}
		        				
			        		openURL(App.WORLD_URL+"/index.php",post);
		        		}
		        		else
		        		{
		        			showToast(R.string.lable_need_select_min_1_unit);
		        		}
		        	}
		        } );
				
				// Passing tv_ship_0 makes every unit watcher write the ships-used count into the
				// deployment counter.
				showUnitsTable(tv_ship_0);
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showDeployment");
			ExecuteError(e);
		}
	}
	
	private void showPlunder()
	{
		try
		{
			items = Millitary.getMoveArmy(App.LastDocument);
			type_army = "army";
			if (items.get(0)[0].equals("error"))
			{
				scrollview.setVisibility(View.GONE);
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText(items.get(0)[1]);
			}
			else
			{
				// Set before the label below is filled, so the starting text reads "0 + ".
				addToCountShips = " + ";
				
				scrollview.setVisibility(View.VISIBLE);
				tv_error.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				
				LinearLayout ll_ship_2 = (LinearLayout)findViewById(R.id.ll_ship_2);
				
				ll_deployment.setVisibility(View.GONE);
				ll_plunder.setVisibility(View.VISIBLE);
				ll_ship_2.setVisibility(View.VISIBLE);
				
				tv_target = (TextView)findViewById(R.id.tv_target2);
				
				tv_target.setText(items.get(0)[2]);
				
				tv_journeytime = (TextView)findViewById(R.id.tv_journeytime2);
				
				TextView tv_ship_2 = (TextView)findViewById(R.id.tv_ship_2);
				
				tv_ship_2.setText("0"+addToCountShips);
				
				final EditText et_ship_2 = (EditText)findViewById(R.id.et_ship_2);
				et_ship_2.setText("0");
				// Keeps busy_ships within 0..free_ship. Writing the clamped value back runs this
				// watcher once more, and that pass ends because the value no longer changes; e.g.
				// typing 12 with 8 free ships shows 8.
				et_ship_2.addTextChangedListener(new TextWatcher() { 
		            public void beforeTextChanged(CharSequence s, int start, 
		                                          int count, int after) { 
		                 
		            } 

		            public void onTextChanged(CharSequence s, int start, 
		                                      int before, int count) { 

		            } 

		            public void afterTextChanged(Editable ss) {
		            	
		            	int _count = 0;
		            	if (!ss.toString().equals(""))
		            		_count = App.parseAmount(ss.toString());
		            	
		            	busy_ships = _count;
		            	if (busy_ships<0) busy_ships=0;
		            	
		            	if (busy_ships>free_ship) busy_ships=free_ship;
		            	
		            	if (busy_ships!=_count)
		            	{
		            		et_ship_2.setText(""+busy_ships);
		            	}
		            }
		        });
				
				
				
				Button btn_ship_2_min = (Button)findViewById(R.id.btn_ship_2_min);
				Button btn_ship_2_plus = (Button)findViewById(R.id.btn_ship_2_plus);
				Button btn_ship_2_max = (Button)findViewById(R.id.btn_ship_2_max);
				
				btn_ship_2_min.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// The watcher clamps this, so pressing minus at 0 leaves 0.
		        		et_ship_2.setText(""+(busy_ships-1));
		        	}
		        } );
				
				btn_ship_2_plus.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		et_ship_2.setText(""+(busy_ships+1));
		        	}
		        } );
				
				btn_ship_2_max.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		// Any large number works here because the watcher caps it at free_ship.
		        		et_ship_2.setText("999");
		        	}
		        } );
				
				
				
				
				btn_ok.setText(R.string.label_pillage_town);
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		String post = items.get(0)[0];
		        		Boolean needSend = false;
		        		for (int i=0;i<23;i++)
		        		{
		        			if (user_units[i]>0)
		        			{
		        				needSend = true;
		        				post+="&cargo_army_"+units_ids[i]+"="+user_units[i];
		        			}
		        		}
		        		
		        		if (needSend)
		        		{
		        			// Transporters are sent as a separate field from the cargo pairs, and
		        			// only when at least one unit is chosen.
		        			post+="&transporter="+busy_ships;
		        			openURL(App.WORLD_URL+"/index.php",post);
		        		}
		        		else
		        		{
		        			showToast(R.string.lable_need_select_min_1_unit);
		        		}
		        	}
		        } );
				showUnitsTable(tv_ship_2);
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showPlunder");
			ExecuteError(e);
		}
	}
	
	private void showOccupy()
	{
		try
		{
			items = Millitary.getMoveArmy(App.LastDocument);
			type_army = "army";
			if (items.get(0)[0].equals("error"))
			{
				scrollview.setVisibility(View.GONE);
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText(items.get(0)[1]);
			}
			else
			{
				scrollview.setVisibility(View.VISIBLE);
				tv_error.setVisibility(View.GONE);
				spinner.setVisibility(View.GONE);
				
				LinearLayout ll_ship_2 = (LinearLayout)findViewById(R.id.ll_ship_2);
				
				ll_deployment.setVisibility(View.GONE);
				ll_plunder.setVisibility(View.VISIBLE);
				// Occupy uses the plunder layout but hides the transporter input; the label is set
				// to "0 + " directly and busy_ships plays no part in the post.
				ll_ship_2.setVisibility(View.GONE);
				
				tv_target = (TextView)findViewById(R.id.tv_target2);
				
				tv_target.setText(items.get(0)[2]);
				
				tv_journeytime = (TextView)findViewById(R.id.tv_journeytime2);
				
				TextView tv_ship_2 = (TextView)findViewById(R.id.tv_ship_2);
				
				tv_ship_2.setText("0 + ");
				
				btn_ok.setText(R.string.label_occupy_town);
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		String post = items.get(0)[0];
		        		Boolean needSend = false;
		        		for (int i=0;i<23;i++)
		        		{
		        			if (user_units[i]>0)
		        			{
		        				needSend = true;
		        				post+="&cargo_army_"+units_ids[i]+"="+user_units[i];
		        			}
		        		}
		        		
		        		if (needSend)
		        		{
		        			openURL(App.WORLD_URL+"/index.php",post);
		        		}
		        		else
		        		{
		        			showToast(R.string.lable_need_select_min_1_unit);
		        		}
		        	}
		        } );
				
				showUnitsTable(tv_ship_2);
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showOccupy");
			ExecuteError(e);
		}
	}
	
	private void showDefendCity()
	{
		try
		{
			items = Millitary.getMoveArmy(App.LastDocument);
			type_army = "army";
			if (items.get(0)[0].equals("error"))
			{
				scrollview.setVisibility(View.GONE);
				tv_error.setVisibility(View.VISIBLE);
				tv_error.setText(items.get(0)[1]);
			}
			else
			{
				scrollview.setVisibility(View.VISIBLE);
				tv_error.setVisibility(View.GONE);
				spinner.setVisibility(View.VISIBLE);
				// Применяем адаптер к элементу spinner
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				        R.array.array_hours, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				
				
				
				ll_deployment.setVisibility(View.VISIBLE);
				ll_plunder.setVisibility(View.GONE);
				
				tv_target = (TextView)findViewById(R.id.tv_target1);
				tv_journeytime = (TextView)findViewById(R.id.tv_journeytime1);
				
				
				tv_target.setText(items.get(0)[2]);
				
				TextView tv_ship_0 = (TextView)findViewById(R.id.tv_ship_0);
				TextView tv_ship_1 = (TextView)findViewById(R.id.tv_ship_1);
				
				tv_ship_0.setText("0");
				tv_ship_1.setText(" / "+free_ship_start);
				
				btn_ok.setText(R.string.label_defend_town);
				
				btn_ok.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {
		        		String post = items.get(0)[0];
		        		Boolean needSend = false;
		        		for (int i=0;i<23;i++)
		        		{
		        			if (user_units[i]>0)
		        			{
		        				needSend = true;
		        				post+="&cargo_army_"+units_ids[i]+"="+user_units[i];
		        			}
		        		}
		        		
		        		if (needSend)
		        		{
		        			// Unlike blockade, this duration is always added, because defendCity
		        			// has no other variant.
		        			int t = (int)((spinner.getSelectedItemId()+1)*3600);
			        		post+="&defendDuration="+t;
			        		openURL(App.WORLD_URL+"/index.php",post);
		        		}
		        		else
		        		{
		        			showToast(R.string.lable_need_select_min_1_unit);
		        		}
		        	}
		        } );
				
				showUnitsTable(tv_ship_0);
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showDefendCity");
			ExecuteError(e);
		}
	}
	
	/**
	 * Copies each unit row's weight field into units_weight by matching ids; ids absent from the
	 * page keep their default weights. A weight that is not a number throws and stops the copy at
	 * that row.
	 */
	private void setUnitsWeight()
	{
		try
		{
			Map<String, Integer> temp = new HashMap<String, Integer>();
			
			for (int i=1;i<items.size();i++)
			{
				temp.put(items.get(i)[0],Integer.parseInt(items.get(i)[3]));
			}
			
			for (int i=0;i<units_ids.length;i++)
			{
				if (temp.get(units_ids[i])!=null)
					units_weight[i] = temp.get(units_ids[i]);
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "setUnitsWeight");
			ExecuteError(e);
		}
		
	}
	
	private void showUnitsTable(final TextView tv_ship)
	{
		try
		{
			// Must run before the loop below: it hides rows from a previous load and zeroes
			// user_units, so a reload does not keep stale selections.
			hideAllLL();
			setUnitsWeight();
			
			LL_is_showed=true;
			
			tv_info.setText(items.get(0)[1]);

			
			for (int i=1;i<items.size();i++)
			{
				// Each unit id from the page is turned into view ids by naming convention (lv_,
				// tv_count_, edit_, btn_min_, btn_max_, btn_minu_, btn_plus_ plus the id); a unit
				// with no such views makes findViewById return null, which throws and lands in the
				// catch.
				int _id = context.getResources().getIdentifier("lv_"+items.get(i)[0],
				    	"id", context.getPackageName());
				LinearLayout ll = (LinearLayout)findViewById(_id);
				
				
				ll.setVisibility(View.VISIBLE);
				
				_id = context.getResources().getIdentifier("tv_count_"+items.get(i)[0],
				    	"id", context.getPackageName());
				TextView tv_count = (TextView)findViewById(_id);
				
				
				
				tv_count.setText(items.get(i)[1]);
				
				_id = context.getResources().getIdentifier("edit_"+items.get(i)[0],
				    	"id", context.getPackageName());
				final EditText et = (EditText)findViewById(_id);
				
				_id = context.getResources().getIdentifier("btn_min_"+items.get(i)[0],
				    	"id", context.getPackageName());
				final Button btn_min = (Button)findViewById(_id);
				
				_id = context.getResources().getIdentifier("btn_max_"+items.get(i)[0],
				    	"id", context.getPackageName());
				final Button btn_max = (Button)findViewById(_id);
				
				_id = context.getResources().getIdentifier("btn_minu_"+items.get(i)[0],
				    	"id", context.getPackageName());
				final Button btn_minu = (Button)findViewById(_id);
				
				_id = context.getResources().getIdentifier("btn_plus_"+items.get(i)[0],
				    	"id", context.getPackageName());
				final Button btn_plus = (Button)findViewById(_id);
				
				final String[] s = items.get(i);
				
				addActionOnButton(et,btn_min,btn_max,btn_minu,btn_plus,s,tv_ship);
				
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "showUnitsTable");
			ExecuteError(e);
		}
	}
	
	/**
	 * Returns the available count for a unit id, or 0 when the page has no row for it, which is
	 * how setUnits_All skips units the city lacks.
	 */
	private int getRealCountUnits(String s)
	{
		int res = 0;
		try
		{
			for (int i=1;i<items.size();i++)
			{
				if (items.get(i)[0].equals(s))
				{
					res = Integer.parseInt(items.get(i)[1]);
					break;
				}
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "getRealCountUnits");
			ExecuteError(e);
		}
		
		return res;
	}
	
	private void setUnits_All()
	{
		try
		{
			for (int i=0;i<23;i++)
			{
				// Units are filled in units_ids order. Each setText runs that field's watcher,
				// which caps the unit against the ship capacity left by the others, so earlier
				// units in the array claim capacity first.
				if (getRealCountUnits(units_ids[i])>0)
				{
					user_units[i] = getRealCountUnits(units_ids[i]);
					int _id = context.getResources().getIdentifier("edit_"+units_ids[i],
					    	"id", context.getPackageName());
					EditText et = (EditText)findViewById(_id);
					et.setText(""+user_units[i]);
				}
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "setUnits_All");
			ExecuteError(e);
		}
	}
	
	private void setUnits_None()
	{
		try
		{
			for (int i=0;i<23;i++)
			{
				// Only nonzero fields are reset. Each setText triggers the field watcher, so ships
				// and journey time are recalculated once per cleared unit.
				if (user_units[i]>0)
				{
					user_units[i] = 0;
					int _id = context.getResources().getIdentifier("edit_"+units_ids[i],
					    	"id", context.getPackageName());
					EditText et = (EditText)findViewById(_id);
					et.setText(""+user_units[i]);
				}
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "setUnits_None");
			ExecuteError(e);
		}
	}
	
	private void hideAllLL()
	{
		try
		{
			if (LL_is_showed)
			{
				// Looks up every known unit row, not only those on the page, because the previous
				// load may have shown a different set.
				for (int i=0;i<units_ids.length;i++)
				{
					int _id = context.getResources().getIdentifier("lv_"+units_ids[i],
					    	"id", context.getPackageName());
					LinearLayout ll = (LinearLayout)findViewById(_id);
					
					ll.setVisibility(View.GONE);
					user_units[i] = 0;
				}
				LL_is_showed=false;
			}
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "hideAllLL");
			ExecuteError(e);
		}
	}
	
	/**
	 * Builds the id-to-index map on the first lookup that misses. An id not in units_ids leaves
	 * the map lookup null, the unboxing throws, and the method returns 0 after the report.
	 */
	private int getPosFromId(String s)
	{
		int res = 0;
		try
		{
			if (unitIdToPos.get(s)==null)
			{
				for (int i=0;i<units_ids.length;i++)
				{
					unitIdToPos.put(units_ids[i],i);
				}
			}
			res = unitIdToPos.get(s);
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "getPosFromId");
			ExecuteError(e);
		}
		return res;
	}
	
	private void addActionOnButton(final EditText et, final Button btn_min, 
								   final Button btn_max, final Button btn_minu, 
								   final Button btn_plus, final String[] s,
								   final TextView tv_ship)
	{
		btn_min.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		et.setText("0");
        	}
        } );
		
		btn_max.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// s[1] is the available count; the watcher still lowers it if the ship capacity
        		// cannot hold that many.
        		et.setText(s[1]);
        	}
        } );
		
		btn_minu.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Reads the stored count rather than the field text, so the step starts from the
        		// last clamped value.
        		et.setText(""+(user_units[getPosFromId(s[0])]-units_plus[getPosFromId(s[0])]));
        	}
        } );
		
		btn_plus.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		et.setText(""+(user_units[getPosFromId(s[0])]+units_plus[getPosFromId(s[0])]));
        	}
        } );
		
		// A reloaded page rebinds the same field: its watcher replaces the last load's.
		App.replaceTextWatcher(et, new TextWatcher() { 
            public void beforeTextChanged(CharSequence s, int start, 
                                          int count, int after) { 
                 
            } 

            public void onTextChanged(CharSequence s, int start, 
                                      int before, int count) { 

            } 

            public void afterTextChanged(Editable ss) {
            	
            	int _count = 0;
            	if (!ss.toString().equals(""))
            		_count = App.parseAmount(ss.toString());
            	// Clamps the typed value to what may be sent. Writing the corrected value back
            	// runs this watcher again, and that pass finds nothing to change.
            	int _max = getCountUnits(_count,getPosFromId(s[0]),s);
            	
            	
            	
            	if (_max!=_count)
            	{
            		_count = _max;
            		et.setText(""+_count);
            	}
            	
            	// Stored only after clamping, so recalc_free_ship and the post always see a value
            	// that is in range.
            	user_units[getPosFromId(s[0])] = _count;
            	
            	recalc_free_ship();
            	
            	// Ships used is the start count minus what remains, e.g. 5 start and 2 free shows
            	// 3.
            	tv_ship.setText((free_ship_start-free_ship)+addToCountShips);
            }
        });
	}
	
	/**
	 * Clamps a requested count s for slot ii: first to 0..available (str[1]), then, for armies
	 * with a positive weight, to what fits in the ships. Each ship carries 500 weight. With 3
	 * ships (1500), other units weighing 400 and this unit weighing 30, the cap is (1500-400)/30 =
	 * 36 by integer division.
	 */
	private int getCountUnits(int s,int ii,String[] str)
	{
		if (s<0) s=0;
    	if (s>Integer.parseInt(str[1])) s=Integer.parseInt(str[1]);
    	
    	if ((type_army.equals("army"))&&(units_weight[ii]>0))
    	{
    		int ss = 0;
    		for (int i=0;i<23;i++)
    		{
    			if (i!=ii)
    				ss+=user_units[i]*units_weight[i];
    		}
    		
    		int _all = free_ship_start*500;
    		int s2 = (int)Math.floor((_all-ss)/units_weight[ii]);
    		if (s>s2) s=s2;
    	}
    	return s;
	}
	
	/**
	 * Travel time field of the unit's row, or 0 when the id is not on the page.
	 */
	private int getTimeUnit(String s)
	{
		int res = 0;
		
		for (int i=1;i<items.size();i++)
		{
			if (items.get(i)[0].equals(s))
			{
				res = Integer.parseInt(items.get(i)[2]);
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Formats seconds as hours, minutes and seconds, padding minutes and seconds to two digits;
	 * e.g. 3725 gives 1 hour, 02 min, 05 sec, 65 gives 01 min, 05 sec, and 0 or less gives "-".
	 */
	private String getLastTime(int lastTime)
	{
		String t = "";
		if (lastTime>0)
		{
			
			int hours = lastTime / 3600;
			int minutes = (lastTime-(hours*3600)) / 60;
			int seconds = lastTime-(hours*3600)-(minutes*60);
			if (hours>0)
				t+=String.valueOf(hours)+context.getString(R.string.label_time_hour)+" ";
			if ((hours>0)||(minutes>0))
			{
				if (minutes<10)
					t+="0"+String.valueOf(minutes)+context.getString(R.string.label_time_min)+" ";
				else
					t+=String.valueOf(minutes)+context.getString(R.string.label_time_min)+" ";
			}
			if (seconds<10) 
				t+="0"+String.valueOf(seconds)+context.getString(R.string.label_time_sec);
			else
				t+=String.valueOf(seconds)+context.getString(R.string.label_time_sec);
		}
		else t+="-";
		return t;
	}
	
	private void recalc_free_ship()
	{
		int ss = 0;
		int time = 0;
		try
		{
			// Journey time is the slowest chosen unit's time, and ss sums count times weight over
			// all slots.
			for (int i=0;i<23;i++)
			{
				if (user_units[i]>0)
				{
					if (time<getTimeUnit(units_ids[i]))
						time = getTimeUnit(units_ids[i]);
				}
			
				ss+=user_units[i]*units_weight[i];
			}
			
			if (type_army.equals("army"))
			{
				// ss/500 is integer division, so the ceil has no effect here. The next line
				// subtracts one more when there is a remainder, giving a true ceiling; e.g. ss =
				// 1200 uses 3 ships, and ss = 1000 uses 2.
				free_ship = (free_ship_start)-((int)Math.ceil(ss/500));
				
				if ((ss/500.0)!=Math.floor(ss/500)) free_ship--;
				
				// When cargo leaves fewer ships than the transporters typed in plunder mode,
				// rewriting that field makes its watcher lower busy_ships to the new free_ship.
				if (busy_ships>free_ship)
				{
					final EditText et_ship_2 = (EditText)findViewById(R.id.et_ship_2);
					et_ship_2.setText(""+free_ship);
				}
			}
			
			tv_journeytime.setText(getLastTime(time));
		}
		catch (Exception e)
		{
			App.saveReport("body_moveArmy", "recalc_free_ship");
			ExecuteError(e);
		}
	}
	
	@Override
	protected void AsyncTaskIsFishished(Storage res) 
	{
		// The newly loaded document replaces the current one, and the whole screen is rebuilt from
		// it, including free ships and unit rows.
		App.LastDocument = res.getDocument();
		showAdvisor();
	}
}
