/*
 * Shows military report rows, each a String[] from Advisors.getMilitaryAdvisorReports, in a list.
 * bindView reads the date and subject, colours the subject by the outcome code, and makes it bold
 * when the new flag is set. Every row's background carries a "r_bg;<position>" tag and the one
 * shared click listener, so the listener finds the tapped row from the tag.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

public class Adapter_MilitaryAdvisor_Reports extends BaseAdapter {
	
	private List list = null;
    private Context context = null;
    public View.OnClickListener activity_click = null;
    private int elPos = 0;
    
	 public Adapter_MilitaryAdvisor_Reports (Context context, List list, View.OnClickListener activity_click) {
		    this.list      = list;
		    this.context   = context;
		    this.activity_click   = activity_click;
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
	      return LayoutInflater.from(context).inflate(R.layout.lv_military_advisor_reports, parent, false); 
	 } 

	 private void bindView(int pos, View view) {
		  // Each row must hold at least six entries, in getMilitaryAdvisorReports order: 1 is the
		  // date, 2 the subject, 4 the outcome code "0", "1" or "2", and 5 the new flag.
		  String [] label = (String[]) list.get(pos);
		  TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
		  TextView tv_subject = (TextView) view.findViewById(R.id.tv_subject);
		  LinearLayout bg = (LinearLayout) view.findViewById(R.id.bg);
	      tv_date.setText(label[1]);
	      tv_subject.setText(label[2]);

	      // Any code other than "0" or "1", such as "2", falls through to the third colour.
	      if (label[4].equals("0") == true) {
	    	  //проиграно
	    	  tv_subject.setTextColor(Color.argb(255 ,170, 3, 3));
	      } else if (label[4].equals("1") == true) {
	    	  //выиграно
	    	  tv_subject.setTextColor(Color.argb(255, 14, 170, 3));
	      } else {
	    	  //ничья
	    	  tv_subject.setTextColor(Color.argb(255, 84, 44, 15));
	      }
	      // Both branches set the typeface, because a recycled view would otherwise keep the
	      // previous row's bold state.
	      if (label[5].equals("1") == true) {
	    	  //отчет новый
	    	  tv_subject.setTypeface(Typeface.DEFAULT_BOLD);
	      } else {
	    	  //отчет уже просматривался
	    	  tv_subject.setTypeface(Typeface.DEFAULT);
	      }
	      
	      // For example, row 3 gets the tag "r_bg;3".
	      bg.setTag("r_bg;" + pos);
	      bg.setOnClickListener(activity_click);
	 } 
	 
	 public View getView(int pos, View view, ViewGroup parent) { 
	      // Inflate only when there is no recycled view; bindView then resets every field it uses
	      // for the new position.
	      if (view == null) { 
	           view = newView(this.context, parent); 
	      } 
	      bindView(pos, view);
	      return view; 
	 }

}
