/*
 * Shows the armies in a city as list rows, each a String[] whose first entry decides the layout.
 * "my" rows show a button with the flagged city's name and a retreat button, and both are tagged
 * for the shared click listener. Other rows show a name and a city instead. For every row, the
 * last entry holds ";"-separated "unit=count" pairs. showHold turns each pair into an icon and
 * count cell, placed in a RelativeLayout grid by padding, and getUnits_Img finds the icon by
 * mapping the unit name to a numeric id.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.bratenex.ikaeasy.R;

public class Adapter_RelatedCities extends BaseAdapter {
	
	  /**
	   * units_s and units_names are parallel arrays, so index i pairs an id with a unit name.
	   * "ship_ram" appears twice, and the later put replaces the earlier one, so it resolves to
	   * 210.
	   */
	  private static final String [] units_s = {"301","302","303","304","305","306","307","308","309","310","311","312","313","315","202","210","211","212","213","214","215","216"};
	  private static final String [] units_names = {"slinger","swordsman","phalanx","marksman","mortar","catapult","ram","steamgiant","bombardier","cook","medic","gyrocopter","archer","spearman","ship_ram","ship_ram","ship_flamethrower","ship_submarine","ship_ballista","ship_catapult","ship_mortar","ship_steamboat"};
	  
  	private List list = null;
    private Context context = null;
    private View.OnClickListener activity_click = null;
    /**
     * Unit name to numeric id, filled lazily by getUnits_Img.
     */
    private final Map<String,String> units_img = new HashMap<String, String>();
    /**
     * Only widthPixels is read, to find how many 70-pixel columns fit on a line.
     */
    private DisplayMetrics metrics;
    
	 public Adapter_RelatedCities (Context context, List list, View.OnClickListener activity_click, DisplayMetrics metrics) {
		    this.list      = list;
		    this.context   = context;
		    this.activity_click   = activity_click;
		    this.metrics   = metrics;
	   }
	 
	 public int getCount() { 
	      return list.size();
	 } 
	 
	 public Object getItem(int position) { 
	      return position >= 0 && position < list.size() ? list.get(position) : null;
	 }
	 
	 public long getItemId(int position) {
	      return position;
	 } 
	 
	 private View newView(Context context, ViewGroup parent) { 
	      return LayoutInflater.from(context).inflate(R.layout.lv_related_cities, parent, false); 
	 } 

	 private void bindView(int pos, View view) {
		  String [] label = (String[]) list.get(pos);
		  String [] units_l;
	      LinearLayout army_my = (LinearLayout) view.findViewById(R.id.army_my);
	      LinearLayout army_not_my = (LinearLayout) view.findViewById(R.id.army_not_my);
	      RelativeLayout grid = (RelativeLayout) view.findViewById(R.id.grid);
	      if (label[0].equals("my") == true)
	      {  army_my.setVisibility(View.VISIBLE);
	         army_not_my.setVisibility(View.GONE);
		     Button spinner = (Button) view.findViewById(R.id.spinner);
		     Button btn_retreat = (Button) view.findViewById(R.id.btn_retreat);
		      spinner.setVisibility(View.VISIBLE);
		      // For own rows, label[2] is ";"-separated entries of three "="-separated fields. The
		      // entry whose third field is "1" gives the button text: "a=Athens=0;b=Sparta=1" sets
		      // "Sparta".
		      String [] cities = label[2].split(";");
		      for (String city:cities) {
			  	  if (city.split("=")[2].equals("1") == true) spinner.setText(city.split("=")[1]);
			  }
		      // The prefix tells the shared listener which action was tapped, and the position
		      // tells it which row.
		      spinner.setTag("spinner;" + pos);
			  spinner.setOnClickListener(activity_click);
			  btn_retreat.setTag("retreat;" + pos);
		      btn_retreat.setOnClickListener(activity_click);
	      } else {
	        army_my.setVisibility(View.GONE);
	        army_not_my.setVisibility(View.VISIBLE);
	        TextView name = (TextView) view.findViewById(R.id.name);
		    TextView city = (TextView) view.findViewById(R.id.city);
	        name.setText(label[1]);
	        city.setText(label[2]);
	      }
	      // Units come from the last entry whichever layout is shown, e.g. "slinger=5;archer=12"
	      // gives two cells.
	      units_l = label[label.length - 1].split(";");
	      // Clearing first matters because a recycled view still holds the previous row's cells,
	      // and new ones would be stacked on them.
	      grid.removeAllViews();
	      for (int i = 0; i < units_l.length; i++) {
	    	  // The pair's index is its cell number, so cells fill a line left to right and then
	    	  // wrap.
	    	  showHold(units_l[i].split("="), grid, i);
	      }
	 }
		
	 /**
	  * The map is filled on the first lookup miss. A name that is not in units_names refills it on
	  * every call and asks for "snull". Example: "slinger" looks up drawable "s301".
	  */
	 private int getUnits_Img(String id) {
		   if(units_img.get(id) == null)
		   {  for(int i = 0; i < units_s.length; i++) units_img.put(units_names[i],units_s[i]);
		   }
		   
		  // getIdentifier returns 0 when no drawable of that name exists in the app package.
		  return context.getResources().getIdentifier("s" + units_img.get(id), "drawable", context.getPackageName());
     }
		
		private void showHold(String [] data, RelativeLayout grid, int elPos) {
			  
			  LinearLayout _bg = new LinearLayout(context);
			  int w = metrics.widthPixels;
		      // Number of 70-pixel columns, e.g. a width of 480 gives 6.
		      int inLine = (int) Math.ceil(w / 70);
		      
		      // Keeps the columns inside the screen width: 6 columns take 420 pixels, which fits
		      // in 480.
		      if ((inLine * 70) > w) inLine = inLine - 1;
		      // column and row of the cell inside the grid
		      int l = elPos, t = 0;
		      // Leaves l as the column and t as the row. With 6 columns, cell 14 ends at t = 2 and
		      // l = 2.
		      while (l >= inLine) {
		        t = t + 1;
		        l = elPos - (inLine * t);
		      }
		      
		      // A RelativeLayout stacks all its children at the top-left, so the padding alone
		      // positions each cell: 70 pixels per column and 20 per row, so l = 2 and t = 2 give
		      // 140 and 40.
		      _bg.setPadding(l * 70, t * 20, 0, 0);
		      
			  _bg.setOrientation(LinearLayout.HORIZONTAL);
			  	 
			  ImageView imageView = new ImageView(context);
			  LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(18,18);
			  imageView.setLayoutParams(imageParams);
			  imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			  // data[0] is the unit name and data[1] the count shown beside it.
			  imageView.setImageResource(getUnits_Img(data[0]));

			  TextView tv = new TextView(context);
			  tv.setText(data[1]);
			  tv.setPadding(2, 3, 0, 0);
			  // The text width matches the 70-pixel column step, so neighbouring cells don't
			  // overlap.
			  tv.setWidth(70);
			  tv.setTextColor(Color.argb(255 ,84, 44, 15));
			  tv.setTextSize(10);
			  _bg.addView(imageView);
			  _bg.addView(tv);
			  
			  grid.addView(_bg);
		  }
	 
	 public View getView(int pos, View view, ViewGroup parent) { 
	      if (view == null) { 
	           view = newView(this.context, parent); 
	      } 
	      bindView(pos, view);
	      return view; 
	 }

}
