/*
 * Builds the list of the player's cities for quick transport, one row per String array holding the
 * name in s[0], the city id in s[1] and the type in s[3] (0 own, 1 deployed, 2 occupied). The row
 * whose id equals City_Id shows grey, with disabled icons and no listeners. Every other row gets a
 * selector background and listeners on the row and on the army and fleet icons, plus the goods
 * icon when my_city is true. All clicks reach the single listener, which reads the tag:
 * "_change_city;position" for the row, or "gotoURL;" plus a game URL carrying the destination city
 * id for each icon.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

public class Adapter_Easy_Transport_list extends BaseAdapter 
{
	 private List list = null;
     private Context context = null;
     public OnClickListener activity_click = null;
     /**
      * Unboxed in bindView, so it must be non-null whenever a non-current row is bound.
      */
     public Boolean my_city = null;
     /**
      * Compared with s[1] by equals, so it must be the city id in the same string form. When it is
      * null, no row counts as current.
      */
     public String City_Id;
     
     public Adapter_Easy_Transport_list(Context context, List list, OnClickListener activity_click, Boolean my_city, String City_Id) 
     {
        super();
        
        this.list = list;
        this.context = context;
        this.activity_click = activity_click;
        this.my_city = my_city;
        this.City_Id = City_Id;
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
         return (LayoutInflater.from(context)).inflate(R.layout.lv_easy_transport, parent, false);
     }
    
     private void bindView(final int position, View view) 
     {
         final String[] s = (String[]) list.get(position);
         
         final RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
         final TextView city_name = (TextView) view.findViewById(R.id.city_name);
         final ImageView img_army = (ImageView) view.findViewById(R.id.img_army);
         final ImageView img_fleet = (ImageView) view.findViewById(R.id.img_fleet);
         final ImageView img_goods = (ImageView) view.findViewById(R.id.img_goods);
         
         // s[3] must parse as an integer. A type outside 0 to 2 sets no background, leaving the
         // one from the recycled row.
         int _type_city = Integer.parseInt(s[3]);
         
         // The row for City_Id gets grey text and a plain colour, and any click listener left
         // from a recycled row is removed.
         if( s[1].equals(City_Id) )//Current town
         { 
          	city_name.setTextColor(Color.GRAY);
          	bg.setOnClickListener(null);
          	
          	if( _type_city == 0 )//Own City
          		bg.setBackgroundResource(R.color.bg);
          	else if( _type_city == 1 )//Deployed cities
          		bg.setBackgroundResource(R.color.bg_deployed_cities);
          	else if( _type_city == 2 )//Occupied cities
          		bg.setBackgroundResource(R.color.bg_occupied_cities);
          }
          else//Not current town
          {
        	  city_name.setTextColor(Color.rgb(84,44,15));
        	  
        	  if( _type_city == 0 )//Own City
        		  bg.setBackgroundResource(R.drawable.lv_selector);
        	  else if( _type_city == 1 )//Deployed cities
        		  bg.setBackgroundResource(R.drawable.lv_selector_depl);
        	  else if( _type_city == 2 )//Occupied cities
        		  bg.setBackgroundResource(R.drawable.lv_selector_occup);
          
        	  bg.setOnClickListener(activity_click);	
          }
          
          // Same test as above, repeated to switch the three action icons; clearing their
          // listeners here matters because recycled icons may carry the listener from another row.
          if( s[1].equals(City_Id) )
          {
          	img_army.setImageResource(R.drawable.move_army_disabled);
          	img_fleet.setImageResource(R.drawable.move_fleet_disabled);
          	img_goods.setImageResource(R.drawable.transport_disabled);
          	img_army.setOnClickListener(null);
          	img_fleet.setOnClickListener(null);
          	img_goods.setOnClickListener(null);
          }
          else
          {
          	img_army.setImageResource(R.drawable.move_army);
          	img_fleet.setImageResource(R.drawable.move_fleet);
          	// Because my_city is fixed per adapter, the goods listener is either set on every
          	// non-current row or never set outside this branch, so the disabled case needs no
          	// clearing.
          	if(my_city)
          	{
          		img_goods.setImageResource(R.drawable.transport);	  
          		img_goods.setOnClickListener(activity_click);
          	}
          	else
          		img_goods.setImageResource(R.drawable.transport_disabled);
          	  	  	
          	img_army.setOnClickListener(activity_click);
          	img_fleet.setOnClickListener(activity_click);
          }
           	  
          // Tags are set even on the current row, where they stay unused because no listener is
          // attached.
          bg.setTag("_change_city;"+position);         
          img_goods.setTag("gotoURL;/index.php?view=transport&destinationCityId="+s[1]);
          img_army.setTag("gotoURL;/index.php?view=deployment&deploymentType=army&destinationCityId="+s[1]);
          img_fleet.setTag("gotoURL;/index.php?view=deployment&deploymentType=fleet&destinationCityId="+s[1]);
          
          city_name.setText( s[0] );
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
  
}
