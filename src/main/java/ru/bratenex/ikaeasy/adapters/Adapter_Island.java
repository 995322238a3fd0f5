/*
 * Turns island slot rows into list items, each a String array whose s[0] gives the slot kind.
 * Mines, free and premium build places and barbarian villages get a short layout with their own
 * field positions. Any other kind is treated as a city and uses s[2] to s[12] for name, level,
 * player, alliance, status and the land and sea battle markers. bindView first hides every overlay
 * icon so a recycled view shows only what the current row sets, then picks the main picture, with
 * getImg deriving city pictures from level and relation. Clicks on the whole row and on the
 * alliance text go to the single listener, tagged "item;position" and "ally;position".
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

public class Adapter_Island extends BaseAdapter 
{
	 private List list = null;
     private Context context = null;
     public OnClickListener activity_click = null;
     
     public Adapter_Island(Context context, List list, OnClickListener activity_click) 
     {
        super();
        
        this.list = list;
        this.context = context;
        this.activity_click = activity_click;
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
         return (LayoutInflater.from(context)).inflate(R.layout.lv_island_item, parent, false);
     }
     
     /**
      * Builds a drawable name "city_" + size step + "_" + colour and looks it up by name. Levels
      * map to steps as 1 → 1, 2–3 → 2, 4–6 → 3, 7–9 → 4, 10–12 → 5, 13–15 → 6, 16–17 → 7, and 18
      * and up → 8, so level 8 with "ownCityImg" gives "city_4_blue". Ally is green, own blue,
      * treaty yellow and any other kind red. Level 0 or below gives the construction site, and a
      * non-numeric level throws NumberFormatException.
      */
     private int getImg(String kind, String city_lvl)
     {
    	 int _calcLvl = Integer.parseInt(city_lvl);
    	 int img;
         if( _calcLvl > 0 )
         {
        	 String imageName = "city_";
        	 
        	 if( _calcLvl == 1)
        		 imageName+="1_";
        	 else if( _calcLvl < 4)
        		 imageName+="2_";
        	 else if( _calcLvl < 7)
        		 imageName+="3_";
        	 else if( _calcLvl < 10)
        		 imageName+="4_";
        	 else if( _calcLvl < 13)
        		 imageName+="5_";
        	 else if( _calcLvl < 16)
        		 imageName+="6_";
        	 else if( _calcLvl < 18)
        		 imageName+="7_";
        	 else
        		 imageName+="8_";
        	 	
        	 if( kind.equals("allyCityImg") )
        		 imageName+="green";
        	 else if( kind.equals("ownCityImg") )
        		 imageName+="blue";
        	 else if( kind.equals("treatyCityImg") )
        		 imageName+="yellow";
        	 else
        		 imageName+="red";
        	 
        	 // getIdentifier returns 0 when no drawable has that name.
        	 img = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        	 
         }
         else
        	 img = R.drawable.constructionsite;
         
         return img;
    	 
     }
    
     private void bindView(final int position, View view) 
     {
         final String[] s = (String[]) list.get(position);
         
         final RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
         final ImageView image = (ImageView) view.findViewById(R.id.image);
         final ImageView fight = (ImageView) view.findViewById(R.id.fight);
         final ImageView occupied = (ImageView) view.findViewById(R.id.occupied);
         final ImageView seafight = (ImageView) view.findViewById(R.id.seafight);
         final ImageView icon_status = (ImageView) view.findViewById(R.id.icon_status);
         final TextView cityName = (TextView) view.findViewById(R.id.cityName);
         final TextView player = (TextView) view.findViewById(R.id.player);
         final TextView cityLvl = (TextView) view.findViewById(R.id.cityLvl);
         final TextView ally = (TextView) view.findViewById(R.id.ally);
         
         // Reset first because recycled views keep the overlays a previous row made visible.
         fight.setVisibility(View.GONE);
		 occupied.setVisibility(View.GONE);
		 seafight.setVisibility(View.GONE);
		 icon_status.setVisibility(View.GONE);
		 
		 int img;
         // Field positions differ by kind. Build places use s[2] for the name. Barbarian villages
         // use s[1] for the name, s[2] for the level and s[3] for the player. Mines use s[1] for
         // the resource, s[3] for the name and s[4] for the level.
         if(s[0].equals("mine") || s[0].equals("buildplace") || s[0].equals("premiumBuildPlace") || s[0].equals("barbarianVilliage"))
         {
         	if( s[0].equals("buildplace") || s[0].equals("premiumBuildPlace") )
         	{
         		cityName.setText( s[2] );
         		cityName.setTextColor(Color.rgb(84, 44, 15 ));
         		player.setVisibility(View.GONE);
         		cityLvl.setVisibility(View.GONE);
         		ally.setVisibility(View.GONE);
         		
         		if( s[0].equals("buildplace") )
                	img = R.drawable.flag_yellow;
                else
                	img = R.drawable.flag_premium;
         	}
         	else if( s[0].equals("barbarianVilliage") )
         	{
         		cityName.setText( s[1] );//City Name
         		cityName.setTextColor(Color.rgb(84, 44, 15 ));
        		cityLvl.setText( context.getString(R.string.label_island_level)+" "+s[2] );
        		player.setText( s[3] );
        		player.setVisibility(View.VISIBLE);
        		cityLvl.setVisibility(View.VISIBLE);
        		ally.setVisibility(View.GONE);
        		
        		img = R.drawable.barbarians;
         	}
         	else
         	{
         		cityName.setText( s[3] );
         		cityName.setTextColor(Color.rgb(84, 44, 15 ));
         		cityLvl.setText( context.getString(R.string.label_island_level)+" "+s[4] );
         		player.setVisibility(View.GONE);
        		cityLvl.setVisibility(View.VISIBLE);
        		ally.setVisibility(View.GONE);
        		
        		// The mine picture is found by the name "mine_" plus s[1].
        		img = context.getResources().getIdentifier("mine_"+s[1], "drawable", context.getPackageName());
         	} 
         	
         } 
         else
         {
        	 // For cities, s[7] holds the player's status: "inactivity" adds " (i)" and grey text,
        	 // "vacation" adds a palm icon and a label, and "noob" and "banned" add only an icon.
        	 // Every branch sets the text colour because a recycled row may still be grey.
        	 String _cityName = s[2];
        	 
        	 if( s[7].equals("inactivity") )
        	 {
        		 _cityName+=" (i)";
        		 cityName.setTextColor(Color.GRAY);
        	 }
			 else if( s[7].equals("vacation") )
			 {
				icon_status.setVisibility(View.VISIBLE);
				icon_status.setImageResource(R.drawable.icon_palm);
				_cityName+=" "+context.getString(R.string.label_island_vacancy);
				cityName.setTextColor(Color.rgb(84, 44, 15 ));
			 }	
			 else if( s[7].equals("noob") )
			 {
				 icon_status.setVisibility(View.VISIBLE);
				 icon_status.setImageResource(R.drawable.noobschutz);
				 cityName.setTextColor(Color.rgb(84, 44, 15 ));
			 }
			 else if( s[7].equals("banned") )
			 {
				 icon_status.setVisibility(View.VISIBLE);
				 icon_status.setImageResource(R.drawable.banned);
				 cityName.setTextColor(Color.rgb(84, 44, 15 ));
			 }
			 else
				 cityName.setTextColor(Color.rgb(84, 44, 15 ));
			 		 
        	 cityName.setText( _cityName );
        	
        	 cityLvl.setText( context.getString(R.string.label_island_level)+" "+s[3] );
        
        	 // The player line shows s[4] with s[5] in brackets.
        	 player.setText( context.getString(R.string.label_island_player)+" "+s[4]+" ("+s[5]+")");
        
        	 // Only a non-empty alliance in s[6] becomes a clickable line; otherwise the line is
        	 // hidden.
        	 if( !s[6].equals("") )
        	 {
        		 ally.setText( context.getString(R.string.label_island_ally)+" "+s[6]+" ("+context.getString(R.string.label_send_message)+")" );
        		 ally.setVisibility(View.VISIBLE);
        		 ally.setTag("ally;"+position);
        		 ally.setOnClickListener(activity_click);
        	 }
        	 else
        		 ally.setVisibility(View.GONE);
        	
        	 player.setVisibility(View.VISIBLE);
        	 cityLvl.setVisibility(View.VISIBLE);
        	
        	// The city picture uses the kind in s[0] as its relation and s[3] as its level.
        	img = getImg(s[0], s[3]);
                	
        	// s[11] is the land marker: "1" shows a fight, and "2" to "5" an occupier flag in
        	// blue, green, yellow or red. Any other value leaves it hidden from the reset above.
        	if( s[11].equals("1") )
        	 	fight.setVisibility(View.VISIBLE);
		    else if( s[11].equals("2") )
		    {
		      	occupied.setVisibility(View.VISIBLE);
		      	occupied.setImageResource(R.drawable.occupier_blue);
		    }
		    else if( s[11].equals("3") )
		    {
		    	occupied.setVisibility(View.VISIBLE);
		    	occupied.setImageResource(R.drawable.occupier_green);
		    }
		    else if( s[11].equals("4") )
		    {
		    	occupied.setVisibility(View.VISIBLE);
		    	occupied.setImageResource(R.drawable.occupier_yellow);
		    }
		    else if( s[11].equals("5") )
		    {
		    	occupied.setVisibility(View.VISIBLE);
		    	occupied.setImageResource(R.drawable.occupier_red);
		    }
		    		    
		    // s[12] does the same at sea: "1" shows a sea fight, and "2" to "5" a blockade in the
		    // four colours.
		    if( s[12].equals("1") )
		    {
		      	seafight.setVisibility(View.VISIBLE);
		      	seafight.setImageResource(R.drawable.seafight);
		    }
		    else if( s[12].equals("2") )
		    {
		      	seafight.setVisibility(View.VISIBLE);
		      	seafight.setImageResource(R.drawable.blockade_blue);
		    }
		    else if( s[12].equals("3") )
		    {
		    	seafight.setVisibility(View.VISIBLE);
		    	seafight.setImageResource(R.drawable.blockade_green);
		    }
		   	else if( s[12].equals("4") )
		   	{
		   		seafight.setVisibility(View.VISIBLE);
		   		seafight.setImageResource(R.drawable.blockade_yellow);
		   	}
		   	else if( s[12].equals("5") )
		   	{
		   		seafight.setVisibility(View.VISIBLE);
		   		seafight.setImageResource(R.drawable.blockade_red);
		   	}
         }
         
         // Every row, whatever its kind, is tagged with its position and sends clicks to the
         // listener.
         bg.setTag("item;"+position);
         bg.setOnClickListener(activity_click);
         image.setImageResource( img );	
     	 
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
