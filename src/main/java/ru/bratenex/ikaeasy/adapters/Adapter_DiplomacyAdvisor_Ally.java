/*
 * Fills a list view with diplomacy rows, each a String array whose first element picks the kind.
 * "desc" rows carry either a text description (s[1] "0") or a clickable circular entry (s[1] "1"),
 * "member" rows show one alliance member, and any other value shows a separator. getView reuses a
 * recycled view when it is given one, and bindView switches the four sections of the shared layout
 * so only the one for the row kind is visible. Clicks from the circular and member sections go to
 * the single listener passed in, which tells them apart by the tag string set on the clicked view.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

public class Adapter_DiplomacyAdvisor_Ally extends BaseAdapter 
{
	 /**
	  * Each element is a String[] row, and every method that reads it casts, so anything else in
	  * the list fails with ClassCastException.
	  */
	 private List list = null;
     private Context context = null;
     public OnClickListener activity_click = null;
     
     public Adapter_DiplomacyAdvisor_Ally(Context context, List list, OnClickListener activity_click) 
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
     
     /**
      * Returning false makes the list ask isEnabled for each row instead of treating every row as
      * selectable.
      */
     public boolean areAllItemsEnabled()
     {
    	 return false;
     }
     
     public boolean isEnabled(int position)
     {
    	 // Mirrors bindView: a "desc" row is enabled only when s[3] is non-empty, member rows
    	 // always, separators never.
    	 String s[] = (String[]) list.get(position);
    	 if(s[0].equals("desc"))
    	 {
    		 if(!s[3].equals(""))
    			 return true;
    		 else
    			 return false;
    	 }
    	 else if(s[0].equals("member"))
    		 return true;
    	 else
    		return false;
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
         return (LayoutInflater.from(context)).inflate(R.layout.lv_diplomacy_ally, parent, false);
     }
     
     private int status;
    
     private void bindView(final int position, View view) 
     {
         final String[] s = (String[]) list.get(position);
         
         final LinearLayout bg_desc = (LinearLayout) view.findViewById(R.id.bg_desc);
         final LinearLayout bg_members = (LinearLayout) view.findViewById(R.id.bg_members);
         final LinearLayout bg_separator = (LinearLayout) view.findViewById(R.id.bg_separator);
         final LinearLayout bg_circular = (LinearLayout) view.findViewById(R.id.bg_circular);
         
         // A "desc" row whose s[1] is neither "0" nor "1" changes no visibility, so it keeps
         // whatever sections the recycled view showed last.
         if(s[0].equals("desc"))
         {
        	 if( s[1].equals("0") )
        	 {
        		 bg_desc.setVisibility(View.VISIBLE);
        		 bg_members.setVisibility(View.GONE);
        		 bg_separator.setVisibility(View.GONE);
        		 bg_circular.setVisibility(View.GONE);
        		 
        		 final TextView tv_desc_var = (TextView) view.findViewById(R.id.tv_desc_var);
        		 tv_desc_var.setText(s[2]);
        	 }
        	 else if(s[1].equals("1"))
        	 {
        		 bg_desc.setVisibility(View.GONE);
        		 bg_members.setVisibility(View.GONE);
        		 bg_separator.setVisibility(View.GONE);
        		 bg_circular.setVisibility(View.VISIBLE);
        		 
        		 final TextView tv_circular = (TextView) view.findViewById(R.id.tv_circular);
        		 tv_circular.setText(s[2]);
        		 // The tag carries kind, position and s[3], separated by semicolons, for the
        		 // listener to split.
        		 bg_circular.setTag("circular;"+position+";"+s[3]);
                 bg_circular.setOnClickListener(activity_click);
        	 }
         }
         else if(s[0].equals("member"))
         {
    		 bg_desc.setVisibility(View.GONE);
    		 bg_members.setVisibility(View.VISIBLE);
    		 bg_separator.setVisibility(View.GONE);
    		 bg_circular.setVisibility(View.GONE);
    		 
    		 final ImageView iv_online = (ImageView) view.findViewById(R.id.iv_online);
    		 final TextView tv_member_name = (TextView) view.findViewById(R.id.tv_member_name);
    		 final TextView tv_member_towns = (TextView) view.findViewById(R.id.tv_member_towns);
    		 final TextView tv_member_rank = (TextView) view.findViewById(R.id.tv_member_rank);
    		 final TextView tv_member_points = (TextView) view.findViewById(R.id.tv_member_points);
    		 
    		 int img = R.drawable.offline;
    		 // s[1] must be numeric: 1 gives online, 2 inactive and 3 the palm icon, and any other
    		 // number keeps the offline icon. A non-numeric value throws NumberFormatException.
    		 switch(Integer.parseInt(s[1]))
    		 {
    		 	case 1:{
    		 		img = R.drawable.online;
	  				break; 
    		 	}
    		 	case 2:{
    		 		img = R.drawable.inactive;
	  				break; 
    		 	}
    		 	case 3:{
    		 		img = R.drawable.icon_palm;
	  				break; 
    		 	}
    		 	default:{
    		 		break;
    		 	}
    		 }
    		 iv_online.setImageResource(img);
    		 tv_member_name.setText( s[2] );
    		 tv_member_towns.setText( s[3] );
    		 tv_member_rank.setText( s[4] );
    		 tv_member_points.setText( s[5] );
    		 
    		 // The member tag holds only the kind and the position.
    		 bg_members.setTag("member;"+position);
            bg_members.setOnClickListener(activity_click);
        	 
         }
         else
         {
        	 bg_desc.setVisibility(View.GONE);
     		 bg_circular.setVisibility(View.GONE);
        	 bg_members.setVisibility(View.GONE);
        	 bg_separator.setVisibility(View.VISIBLE);
         }
     }

     public View getView(int position, View convertView, ViewGroup parent) 
     {
         View v;
         // Recycled views are rebound in full, which is why bindView sets every section's
         // visibility each time.
         if (convertView != null) {
             v = convertView;
         } else {
             v = newView(context, parent);
         }
         bindView(position, v);

         return v;
     }
     
}
