/*
 * Lists research items, each a String[] from Advisors.getResearchAdvisor, with 0 as the name, 2
 * the points needed, 3 a button or prerequisite text and 4 a time. bindView picks one of three
 * looks from whether entries 2 and 3 are empty. A non-empty entry 2 then replaces the points text
 * set in that step.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.bratenex.ikaeasy.App;
import ru.bratenex.ikaeasy.R;

public class Adapter_ResearchAdvisor extends BaseAdapter {
	  private List list = null;
	  private ArrayList <String[]> fulllist = null;
	  private Context context = null;
	   
	  public Adapter_ResearchAdvisor (Context context, List list, ArrayList <String[]> fulllist) {
	    this.list      = list;
	    this.fulllist   = fulllist;
	    this.context   = context;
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
	      return LayoutInflater.from(context).inflate(R.layout.lv_research_advisor, parent, false); 
	 } 
	 
	private double getMyInt(String str) {
	   // Keeps the text after the first ": ", e.g. "Points: 1 200" becomes "1 200", before
	   // App.deleteSeparate and parsing. Without ": " the index is -1, so only the first character
	   // is dropped.
	   str = str.substring(str.indexOf(": ") + 2);
	   return Double.parseDouble(App.deleteSeparate(str));
    }
	
	private String getDoubleInt(int min_int) {
		String min = min_int + "";
		// Pads single digits to two characters: 7 gives "07", while 12 stays "12".
		if (min_int < 10) min = "0" + min_int;
		return min;
	}
	 
	 private void bindView(int pos, View view) {
		 String [] label = (String[]) list.get(pos);
		 
		 TextView name = (TextView) view.findViewById(R.id.name);
	     TextView status = (TextView) view.findViewById(R.id.status);
	     TextView points = (TextView) view.findViewById(R.id.points);
	     name.setText(label[0]);
	     
	     // Every branch sets both colours and the status visibility, since a recycled row keeps
	     // the previous item's settings.
	     if (label[2].equals("") == false && label[3].equals("") == false) 
		 {  name.setTextColor(Color.GRAY);
		    points.setTextColor(Color.GRAY);
		    status.setVisibility(View.GONE);
		    points.setText(label[3]);
		}
		else if (label[2].equals("") == true && label[3].equals("") == false)
		{  name.setTextColor(Color.GRAY);
		   points.setTextColor(Color.GRAY);
		   status.setVisibility(View.GONE);
		   points.setText(context.getString(R.string.label_need_research) + " " + label[3]);
		}
		else 
		{  name.setTextColor(Color.rgb(84, 44, 15));
		   points.setTextColor(Color.rgb(84, 44, 15));
		   status.setVisibility(View.VISIBLE);
		   status.setText(R.string.label_can_research);
		   points.setText("");
		}
		
	     
	     // This overrides the points text from above, including label[3] in the first branch. It
	     // shows the needed points through App.updateIntForScreen, with label[4] on a second line.
	     if (label[2].equals("") == false)
	     {  points.setText(context.getString(R.string.label_need_points) + " " +  App.updateIntForScreen(label[2]) + "\n" + label[4]);
	     }
	 } 
	 public View getView(int pos, View view, ViewGroup parent) { 
	      if (view == null) { 
	           view = newView(this.context, parent); 
	      } 	      
	      bindView(pos, view);
	      return view; 
	 }
}
