/*
 * Binds rows that each offer one building for an empty slot: its name, drawable, up to five
 * resource costs and a build time, laid out as icon/text pairs in a three-column grid. bindView
 * places each nonzero cost through setElementPostition in the order wood, wine, marble, crystal,
 * sulfur, then places the time pair last, so the time's cell depends on how many costs are shown.
 * A cost above its stock in SOURCES turns red and reveals a shared message about missing
 * resources. getView reuses or inflates the row view and rebinds it every time.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.bratenex.ikaeasy.R;

public class Adapter_CityBuildingGround extends BaseAdapter {
    private List list = null;
    private Context context = null;
    /**
     * Grid cell counter for the row being bound. bindView resets it, and each placed pair advances
     * it.
     */
    private int elPos = 0;
    private int width;
    /**
     * Maps a resource name to a String[] whose element [0] is parsed as the stock. Each nonzero
     * cost is compared with it, so every key that a shown cost needs must be present.
     */
    private Map<String, String[]> SOURCES;
    
    public Adapter_CityBuildingGround(Context ctx, List lst, Map<String, String[]> src) {
        list = lst;
        context = ctx;
        SOURCES = src;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return (position < 0 || position >= list.size()) ? null : list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private View newView(Context ctx, ViewGroup parent) {
        return LayoutInflater.from(ctx).inflate(R.layout.lv_city_buildingground_item, parent, false);
    }
    
    /**
     * Uses a grid of three columns with 60 px steps: row = elPos / 3 and col = elPos % 3, with the
     * text 20 px to the right of its icon. Example: for elPos 4, col 4 is at least 3, so row
     * becomes 1 and col becomes 1. The image then gets padding (60, 15) and the text (80, 15).
     */
    private void setElementPostition(TextView tw, ImageView iw) {
        tw.setVisibility(View.VISIBLE);
        iw.setVisibility(View.VISIBLE);
        
        final int COLUMNS = 3;
        int panding_y = 15;
        int panding_x_img = 60;
        
        int row = 0;
        int col = elPos;
        while (true) { if(col >= COLUMNS) { row++; col = elPos - COLUMNS * row; } else break; };
        
        iw.setPadding(col * panding_x_img, row * panding_y, 0, 0);
        tw.setPadding(col * panding_x_img + 20, row * panding_y, 0, 0);
        
        elPos++;
    }
    
    private void bindView(int position, View view) {
        // Each row starts its grid at cell 0.
        elPos = 0;
        // Row shape: [0] is the drawable name, lowercased before lookup; [1] is the title; [2] to
        // [6] are costs as integer strings; [7] is the time text.
        final String[] label = (String[]) list.get(position);

        final ImageView image = (ImageView)view.findViewById(R.id.image);
        final TextView buildName = (TextView)view.findViewById(R.id.buildName);
        final TextView text_source_wood = (TextView)view.findViewById(R.id.text_source_wood);
        final TextView text_source_wine = (TextView)view.findViewById(R.id.text_source_wine);
        final TextView text_source_marble = (TextView)view.findViewById(R.id.text_source_marble);
        final TextView text_source_crystal = (TextView)view.findViewById(R.id.text_source_crystal);
        final TextView text_source_sulfur = (TextView)view.findViewById(R.id.text_source_sulfur);
        final TextView text_source_time = (TextView)view.findViewById(R.id.text_source_time);
        final ImageView iv_source_wood = (ImageView)view.findViewById(R.id.iv_source_wood);
        final ImageView iv_source_wine = (ImageView)view.findViewById(R.id.iv_source_wine);
        final ImageView iv_source_marble = (ImageView)view.findViewById(R.id.iv_source_marble);
        final ImageView iv_source_crystal = (ImageView)view.findViewById(R.id.iv_source_crystal);
        final ImageView iv_source_sulfur = (ImageView)view.findViewById(R.id.iv_source_sulfur);
        final ImageView iv_source_time = (ImageView)view.findViewById(R.id.iv_source_time);
        final TextView text_fail_resources = (TextView)view.findViewById(R.id.text_fail_resources);
        // Set when any shown cost exceeds its stock, and used at the end to choose whether the
        // message appears.
        Boolean fail = false;
        
        buildName.setText(label[1]);
        
        image.setImageResource(context.getResources().getIdentifier(label[0].toLowerCase(), "drawable", context.getPackageName()));
        
        text_source_time.setText(label[7]);
       
        // A cost of "0" hides its pair and takes no grid cell.
        if (!label[2].equals("0")) {
            setElementPostition(text_source_wood, iv_source_wood);
            text_source_wood.setText(label[2]);
            // Back to the layout's colour, as a recycled view may still be red.
            text_source_wood.setTextColor(context.getResources().getColor(R.color.defaultc));
            // Integer.parseInt throws if either the cost or the stock is not numeric.
            if (Integer.parseInt(label[2]) > Integer.parseInt(SOURCES.get("wood")[0])) {
                text_source_wood.setTextColor(Color.RED);
                fail = true;
            }
        } else {
            iv_source_wood.setVisibility(View.GONE);
            text_source_wood.setVisibility(View.GONE);
        }
        if (!label[3].equals("0")){
            setElementPostition(text_source_wine, iv_source_wine);
            text_source_wine.setText(label[3]);
            text_source_wine.setTextColor(context.getResources().getColor(R.color.defaultc));
            if (Integer.parseInt(label[3]) > Integer.parseInt(SOURCES.get("wine")[0])) {
                text_source_wine.setTextColor(Color.RED);
                fail = true;
            }  
        } else {
            iv_source_wine.setVisibility(View.GONE);
            text_source_wine.setVisibility(View.GONE);
        }
        if (!label[4].equals("0")) {
            setElementPostition(text_source_marble, iv_source_marble);
            text_source_marble.setText(label[4]);
            text_source_marble.setTextColor(context.getResources().getColor(R.color.defaultc));
            if (Integer.parseInt(label[4]) > Integer.parseInt(SOURCES.get("marble")[0])) {
                text_source_marble.setTextColor(Color.RED);
                fail = true;
            }  
        } else {
            iv_source_marble.setVisibility(View.GONE);
            text_source_marble.setVisibility(View.GONE);
        }
        
        if (!label[5].equals("0")) {
            setElementPostition(text_source_crystal, iv_source_crystal);
            text_source_crystal.setText(label[5]);
            text_source_crystal.setTextColor(context.getResources().getColor(R.color.defaultc));
            if (Integer.parseInt(label[5]) > Integer.parseInt(SOURCES.get("crystal")[0])) {
                text_source_crystal.setTextColor(Color.RED);
                fail = true;
            }  
        } else {
            iv_source_crystal.setVisibility(View.GONE);
            text_source_crystal.setVisibility(View.GONE);
        }
        
        if (!label[6].equals("0")) {
            setElementPostition(text_source_sulfur, iv_source_sulfur);
            text_source_sulfur.setText(label[6]);
            text_source_sulfur.setTextColor(context.getResources().getColor(R.color.defaultc));
            if (Integer.parseInt(label[6]) > Integer.parseInt(SOURCES.get("sulfur")[0])) {
                text_source_sulfur.setTextColor(Color.RED);
                fail = true;
            }  
        } else {
            iv_source_sulfur.setVisibility(View.GONE);
            text_source_sulfur.setVisibility(View.GONE);
        }
        
        // Placed after the costs. With only wood and marble it lands in cell 2 of row 0; with
        // three costs it wraps to row 1, column 0.
        setElementPostition(text_source_time, iv_source_time);
        
        // Both branches set visibility, so a recycled view never keeps the message from an earlier
        // row.
        if (fail) {
            text_fail_resources.setVisibility(View.VISIBLE);
        } else {
            text_fail_resources.setVisibility(View.GONE);
        }
        
    }

    /**
     * Reuses convertView when one is supplied, after which bindView overwrites the text, images,
     * padding and visibility.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = newView(context, parent);
        }
        
        bindView(position, view);

        return view;
    }
    
}
