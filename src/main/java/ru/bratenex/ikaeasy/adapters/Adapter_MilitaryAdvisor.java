/*
 * Lists troop and fleet movements, one String array per row, with mission and direction icons,
 * from and to texts, an optional action, the carried units and a countdown. The row array also
 * holds the countdown state: the tick listener writes the remaining seconds back into s[10] and
 * the last counted second into s[13], so a row rebound after scrolling continues from the stored
 * value. bindView resets elPos to zero, then showHold places each cargo cell using and raising it,
 * so the two must run in that order for one row at a time. Clicks on the from, to and action texts
 * go to the single listener with tags "from;", "to;" and "action;" plus the position.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

public class Adapter_MilitaryAdvisor extends BaseAdapter 
{
	 private List list = null;
     private Context context = null;
     public OnClickListener activity_click = null;
     /**
      * Count of cargo cells already placed in the row being bound; showHold turns it into a column
      * and a line.
      */
     private int elPos = 0;  
     /**
      * Only widthPixels is read, to decide how many cargo cells fit on one line.
      */
     private DisplayMetrics metrics;
     
     public Adapter_MilitaryAdvisor(Context context, List list, OnClickListener activity_click, DisplayMetrics metrics) 
     {
        super();
        
        this.list = list;
        this.context = context;
        this.activity_click = activity_click;
        this.metrics = metrics;
     }
     
     public int getCount() 
     {
        return list.size();
     }
     
     public Object getItem(int position) 
     {
         if (position >= 0 && position < list.size()) {
             return list.get(position);
         }
         return null;
     }

     public long getItemId(int position) 
     {
         return position;
     }

     private View newView(Context context, ViewGroup parent) 
     {
         return (LayoutInflater.from(context)).inflate(R.layout.lv_military_advisor, parent, false);
     }
     
     /**
      * Splits seconds into hours, minutes and seconds, padding minutes and seconds to two digits.
      * Hours are left out when zero, and minutes too when both are zero. For example, 3725 gives
      * 1, 02 and 05, each followed by its label string; 59 gives just 59 and the seconds label; 0
      * or less gives "-".
      */
     private String getLastTime(int lastTime)
     {
	  	String t = "";	
  	      
  	      if( lastTime > 0 )
  	      {
  	    	  int hours = lastTime/3600;
  	    	  int min = (lastTime-hours*3600)/60;
  	    	  int sec = lastTime-(hours*3600)-min*60;
  	    	  
  	    	  if( hours > 0 )
  	    		  t += String.valueOf(hours)+context.getString(R.string.label_time_hour)+" ";
  	    	  if( hours > 0 || min > 0 )
  	    	  {
  	    		  if(min<10)
  	    			t += "0"+String.valueOf(min)+context.getString(R.string.label_time_min)+" ";
  	    		  else
  	    			t += String.valueOf(min)+context.getString(R.string.label_time_min)+" ";
  	    	  }
  	    	  
  	    	  if(sec<10)
  	    		  t += "0"+String.valueOf(sec)+context.getString(R.string.label_time_sec);
  	    	  else
  	    		  t += String.valueOf(sec)+context.getString(R.string.label_time_sec);  	    	  	    	  
  	      }
  	      else
  	    	  t+="-";
  	      	      
  	     return t;
     }
    
     private void bindView(final int position, View view) 
     {
    	 elPos = 0;
         final String[] s = (String[]) list.get(position);
         
         final Chronometer chronometer = (Chronometer) view.findViewById(R.id.chronometer);
         final TextView tv_ships = (TextView) view.findViewById(R.id.tv_ships);
         final TextView tv_from = (TextView) view.findViewById(R.id.tv_from);
         final TextView tv_to = (TextView) view.findViewById(R.id.tv_to);
         final TextView tv_action = (TextView) view.findViewById(R.id.tv_action);
         final RelativeLayout grid = (RelativeLayout) view.findViewById(R.id.grid); 
         final ImageView image_time = (ImageView) view.findViewById(R.id.image_time);   
         final ImageView image_arrow_left = (ImageView) view.findViewById(R.id.image_arrow_left);
         final ImageView image_arrow_right = (ImageView) view.findViewById(R.id.image_arrow_right);
         final ImageView image_mission_icon = (ImageView) view.findViewById(R.id.image_mission_icon);
        
         // s[6] is a drawable name looked up at run time.
         int img = context.getResources().getIdentifier(s[6], "drawable", context.getPackageName());
         image_mission_icon.setImageResource(img);
               
         // Any other time icon name is replaced in the row array itself, so later binds see the
         // replaced value.
         if( !s[12].equals("icon_time_big") && !s[12].equals("bang_soldier") )
        	 s[12] = "icon_time_big";
         
         img = context.getResources().getIdentifier(s[12], "drawable", context.getPackageName());
         image_time.setImageResource(img);

         // s[5] must be numeric: 0 shows the left arrow, 1 the right arrow and 2 neither.
         switch(Integer.parseInt( s[5] ))
         {
	         case 0:{
	        	image_arrow_left.setVisibility(View.VISIBLE);
	       		image_arrow_right.setVisibility(View.GONE);
		  		break; 
	         }
	         case 1:{
	        	image_arrow_left.setVisibility(View.GONE);
	       		image_arrow_right.setVisibility(View.VISIBLE);
		  		break;
	         }
	         case 2:{
	        	image_arrow_left.setVisibility(View.GONE);
	       		image_arrow_right.setVisibility(View.GONE);
		  		break;
	         }
         }	
         
         tv_ships.setText(s[1]);
         tv_from.setText(s[3]);
         tv_to.setText(s[7]);
         
         tv_from.setTag("from;"+position);
         tv_from.setOnClickListener(activity_click);
         tv_to.setTag("to;"+position);
         tv_to.setOnClickListener(activity_click);

         // A non-empty s[9] turns on the action, whose text is s[11]. INVISIBLE rather than GONE
         // keeps the row layout the same.
         if( s[9].equals("") )
         {
        	 tv_action.setVisibility(View.INVISIBLE);
         }
         else
         {
        	 tv_action.setVisibility(View.VISIBLE);
        	 tv_action.setText(s[11]);
        	 tv_action.setTag("action;"+position);
        	 tv_action.setOnClickListener(activity_click);
         }
         
         if( !s[2].equals("") )
         {
        	 grid.setVisibility( View.VISIBLE );
         
        	 // s[2] is a list of "icon=count" pairs separated by semicolons, one cell per pair.
        	 // Each pair needs the "=" because showHold reads both parts.
        	 String[] data_holds = s[2].split(";");
        	 // Cleared before adding so a recycled row does not keep the cells of an earlier row.
        	 grid.removeAllViews();
         
        	 for(int i=0; i<data_holds.length; i++)
        	 {
        		 String[] hold_ships = data_holds[i].split("=");
        		 showHold(hold_ships, grid);
        	 }
         }
         else
         {
        	 grid.setVisibility( View.GONE );
         }
         
         if( !s[10].equals("") )
         {
	         chronometer.setVisibility(View.VISIBLE);
	         
	         int lastTime = Integer.parseInt(s[10]);
	         chronometer.setText( getLastTime(lastTime) );
	         
	         // The base is restarted only so the chronometer ticks; the shown text always comes
	         // from getLastTime.
	         chronometer.setBase( SystemClock.elapsedRealtime() );
	         chronometer.start();
	         
	         chronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
				public void onChronometerTick(Chronometer timer) 
					{
			   			// Each tick reads the stored remaining time and decrements it only when
			   			// the whole second since boot differs from the one saved in s[13], so
			   			// repeated ticks in the same second count once. The value stops at 0.
			   			int lastTime = Integer.parseInt(s[10]);
			   			int nowSec= (int)SystemClock.elapsedRealtime()/1000;
			   			      
			   			if(!s[13].equals(""+nowSec))
			   			{
			   				if(lastTime > 0)
			   					lastTime--;

			   				s[13]=""+nowSec;
			   			}
			   			 
			   			s[10] = ""+lastTime;
			   			// Replaces the chronometer's own elapsed-time text with the countdown.
			   			timer.setText( getLastTime(lastTime) );             
					}
	         });
	         
         }
         else
    	 	 chronometer.setVisibility(View.INVISIBLE);
        
     }

     public View getView(int position, View convertView, ViewGroup parent) 
     {
         View v;
         if (convertView != null) {
             v = convertView;
         } else {
             v = newView(context, parent);
         }
         bindView(position, v);

         return v;
     }
     
     private void showHold(String[] hold_buff, RelativeLayout grid)
     {
    	 int w = 0, t = 0, l, inLine;
    	 
    	 LinearLayout _bg = new LinearLayout(context);	 
		 
    	 w = metrics.widthPixels;
    	 // inLine is the screen width divided by 70, the cell width in pixels, using integer
    	 // division. The width must allow at least one cell for the loop below to end.
    	 inLine = (int) Math.ceil(w/70);
		 
		 if( inLine*70 > w )
			 inLine--;
		 	
		// Turns the sequence number into column l and line t by subtracting whole lines. With 5
		// cells per line and elPos 12, both t and l end at 2.
		l = elPos;
		t = 0;   
		while( l >= inLine )
		{
			l = elPos-(inLine*++t);
		}
		
		++elPos;
    	 
    	 // All cells are added to the same RelativeLayout at its origin, so the padding alone
    	 // places them: 70 pixels per column and 20 per line, here 140 and 40.
    	 _bg.setPadding(l*70, t*20, 0, 0);

		 _bg.setOrientation(LinearLayout.HORIZONTAL);
		 
		 ImageView imageView = new ImageView(context); 
		 imageView.setLayoutParams(new LinearLayout.LayoutParams(18,18));
		 imageView.setScaleType(ScaleType.FIT_XY);

		 // hold_buff[0] is a drawable name and hold_buff[1] is the count shown beside it.
		 int img = context.getResources().getIdentifier(hold_buff[0], "drawable", context.getPackageName());
		
		 imageView.setImageResource(img );
		 
		 TextView tv = new TextView(context);
		 tv.setText(hold_buff[1]);
		 tv.setPadding(2, 3,0,0);
		 tv.setWidth(70);
		 tv.setTextColor(Color.argb(255, 84, 44, 15));
		 tv.setTextSize(10);
		 
		 _bg.addView(imageView);
		 _bg.addView(tv);
    	 
    	 grid.addView(_bg);
     }
}
