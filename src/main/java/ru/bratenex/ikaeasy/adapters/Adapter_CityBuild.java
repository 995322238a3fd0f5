/*
 * Turns a list of String[] rows into the city building list rows. Each row is one of three kinds:
 * an empty slot shown with a flag, a construction site with a live countdown, or a finished
 * building with upgrade and downgrade buttons and up to five resource costs. bindView chooses the
 * row kind from the row's fields. It places each shown cost in a two-column grid through
 * setElementPostition, which shares the elPos counter with bindView. It also compares each cost
 * with the stock held in SOURCES. One click listener serves every clickable view, and it tells
 * them apart by ';'-joined string tags.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import ru.bratenex.ikaeasy.R;

public class Adapter_CityBuild extends BaseAdapter {
    /**
     * Each element is cast to String[] in bindView, and the indexes read there, from [0] to [13],
     * set the row shape this list must follow.
     */
    public List list = null;
    public Context context = null;
    /**
     * Only 0 makes bindView fill the row. Any other value leaves a new or recycled view exactly as
     * it was.
     */
    public int status = 0;
    /**
     * One listener is shared by the row background and both buttons. It receives no position
     * argument, so it must rely on the string tags that bindView sets.
     */
    public View.OnClickListener activity_click = null;
    public int[] SCIENCES = null;
    /**
     * Grid cell counter for the row being bound. bindView resets it to 0, and setElementPostition
     * reads it and then advances it.
     */
    private int elPos = 0;
    /**
     * Maps a resource name to a String[] whose element [0] is parsed as the amount on hand. Each
     * nonzero cost is compared with it, so a cost whose key is missing throws.
     */
    public Map<String, String[]> SOURCES;

    public Adapter_CityBuild(Context ctx, List lst, int sts, 
        View.OnClickListener clk, int[] scs, Map<String, String[]> src) {
        list = lst;
        context = ctx;
        status = sts;
        activity_click = clk;
        SCIENCES = scs;
        SOURCES = src;
    }

    public int getCount() {
        return list.size();
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Object getItem(int position) {
        return (position < 0 || position >= list.size()) ? null : list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private View newView(Context ctx, ViewGroup parent) {
        return LayoutInflater.from(ctx).inflate(R.layout.lv_city_builds_item, parent, false);
    }
    
    /**
     * Builds the label, then hours, zero-padded minutes and zero-padded seconds, each followed by
     * its unit string. Hours appear only when nonzero, and minutes only when hours or minutes are
     * nonzero. Example: 3725 gives hours 1, minutes (3725-3600)/60 = 2 and seconds 5, so the
     * output reads 1, 02, 05 with their units. Zero or a negative value gives the label followed
     * by "-".
     */
    private String getLastTime(int lastTime) {
        String t = context.getString(R.string.label_city_last_time_build) + " ";
        if (lastTime > 0) {
            int hours = lastTime / 3600;
            int minutes = (lastTime - hours * 3600) / 60;
            int seconds = (lastTime - hours * 3600 - minutes * 60) % 60;
            if (hours > 0) t += String.valueOf(hours) + context.getString(R.string.label_time_hour) + " ";
            if (hours > 0 || minutes > 0) {
                if (minutes < 10) t += "0" + String.valueOf(minutes) + context.getString(R.string.label_time_min) + " ";
                else t += String.valueOf(minutes) + context.getString(R.string.label_time_min) + " ";
            }
            if (seconds < 10) t += "0" + String.valueOf(seconds) + context.getString(R.string.label_time_sec);
            else t += String.valueOf(seconds) + context.getString(R.string.label_time_sec);
        } else t += "-";
        
        return t;
    }
    
    /**
     * Places the next icon/text pair in a two-column grid. The loop works out row = elPos / 2 and
     * col = elPos % 2. For elPos 3: col 3 is at least 2, so row becomes 1 and col becomes 3-2 = 1.
     * The image then gets padding (80, 15) and the text (100, 15). Both views are made visible
     * because an earlier bind of a recycled row may have hidden them.
     */
    private void setElementPostition(TextView tw, ImageView iw) {
        tw.setVisibility(View.VISIBLE);
        iw.setVisibility(View.VISIBLE);
        
        final int COLUMNS = 2;
        int panding_y = 15;
        int panding_x_img = 80;
        int row = 0;
        int col = elPos;
        
        while (true) { if(col >= COLUMNS) { row++; col = elPos - COLUMNS * row; } else break; };
        
        iw.setPadding(col * panding_x_img, row * panding_y, 0, 0);
        tw.setPadding(col * panding_x_img + 20, row * panding_y, 0, 0);
        
        // Because the counter advances here, callers must place the pairs in display order.
        elPos++;
    }
  
    private void bindView(int position, View view) {
        // Resetting the counter makes each bound row start its grid at the first cell.
        elPos = 0;
        final String[] label = (String[]) list.get(position);
        Boolean showUpgrade = false;
        Boolean showSources = true;
        int img = 0;
        Boolean hideAllButtons = false;
        int pos = 0;
        
        // In a list of exactly 14 rows, the last row reports pos 14 instead of 13. pos, not
        // position, is what every tag sent to the listener carries.
        if (list.size() == 14 && position == 13) pos = 14;
        else pos = position;
        
        if (status == 0) {
            final RelativeLayout upgrade_buttons  = (RelativeLayout)view.findViewById(R.id.upgrade_buttons);
            final LinearLayout need_sources = (LinearLayout)view.findViewById(R.id.need_sources);
            final RelativeLayout bg = (RelativeLayout)view.findViewById(R.id.bg);
            final TextView buildName = (TextView)view.findViewById(R.id.buildName);
            final TextView text_for_next_lvl = (TextView)view.findViewById(R.id.text_for_next_lvl);
            final Chronometer chronometer = (Chronometer)view.findViewById(R.id.chronometer);
            
            buildName.setText(label[2]);
            
            ImageView image = (ImageView)view.findViewById(R.id.image);
            
            // An image name containing "buildingground" marks an empty slot. It gets a blue flag
            // for pos 0 to 2 and a red one above that, and it shows no costs, no timer and no
            // buttons.
            if (label[0].indexOf("buildingground") > -1) {
                if (pos > 2) img = R.drawable.flag_red;
                else img = R.drawable.flag_blue;
                showSources = false;
                bg.setTag("buildingground;" + pos);
                chronometer.setVisibility(View.GONE);
                text_for_next_lvl.setVisibility(View.VISIBLE);
                hideAllButtons = true;
            } else {
                // For a construction site, label[11] holds the remaining seconds and label[13]
                // holds the elapsed-clock second of the last decrement. The tick listener writes
                // both back into the row array, so the countdown carries on when the same row is
                // bound again.
                if (label[4].equals("constructionsite")) {
                    text_for_next_lvl.setVisibility(View.GONE);
                    img = R.drawable.constructionsite;
                    bg.setTag(label[4] + ";" + pos);
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    
                    // Shows the remaining time right away instead of waiting for the first tick.
                    chronometer.setText(getLastTime(Integer.parseInt(label[11])));
                    chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                @Override
                                public void onChronometerTick(Chronometer t) {
                                    // Decrements at most once for each distinct whole second of
                                    // elapsed time, even if ticks come faster, by comparing
                                    // against the second stored in label[13].
                                    int nowSec = (int)SystemClock.elapsedRealtime()/1000;
                                    int lastTime = Integer.parseInt(label[11]);
                                    if (!label[13].equals("" + nowSec)) {
                                        lastTime--;
                                        label[13] = "" + nowSec;
                                    }
                                    if (lastTime > 0) {
                                        label[11] = "" + lastTime;
                                        t.setText(getLastTime(lastTime));
                                    }
                                    else {
                                        t.setText("-");
                                        t.stop();
                                    }
                                }
                            });
                } else {
                    // For a finished building, the tag uses label[12], and label[0] names the
                    // drawable. An unknown drawable name makes getIdentifier return 0. label[5]
                    // "1" allows upgrade and downgrade, and "2", handled below, allows downgrade
                    // only.
                    bg.setTag(label[12] + ";" + pos);
                    text_for_next_lvl.setText(R.string.label_city_for_next_lvl);
                    img = context.getResources().getIdentifier(label[0], "drawable", context.getPackageName());
                    showUpgrade = label[5].equals("1");
                    chronometer.setVisibility(View.GONE);
                    text_for_next_lvl.setVisibility(View.VISIBLE);
                }
            }
            image.setImageResource(img);
            bg.setOnClickListener(activity_click);
            
            final ImageView btn_upgrade = (ImageView)view.findViewById(R.id.btn_upgrade);
            final ImageView btn_downgrade = (ImageView)view.findViewById(R.id.btn_downgrade);
            
            // A label[6] of "-1" suppresses the button pair even when label[5] is "1". Each tag
            // joins the action, pos and label[3] with ';'.
            if (showUpgrade && !label[6].equals("-1")) {
                upgrade_buttons.setVisibility(View.VISIBLE);
                btn_upgrade.setVisibility(View.VISIBLE);
                btn_downgrade.setTag("downgrade;" + pos + ";" + label[3]);
                btn_upgrade.setTag("upgrade;" + pos + ";" + label[3]);
                btn_downgrade.setOnClickListener(activity_click);
                btn_upgrade.setOnClickListener(activity_click);
            } else {
                if (label[5].equals("2")) {
                    upgrade_buttons.setVisibility(View.VISIBLE);
                    btn_upgrade.setVisibility(View.GONE);
                    btn_downgrade.setTag("downgrade;" + pos + ";" + label[3]);
                    btn_downgrade.setOnClickListener(activity_click);
                } else {
                    btn_upgrade.setVisibility(View.GONE);
                    upgrade_buttons.setVisibility(View.GONE);
                }
            }
            
            // This runs after the button choice, so an empty slot hides the button bar whatever
            // label[5] says.
            if (hideAllButtons) {
                upgrade_buttons.setVisibility(View.GONE);
            }
            
            if (!showSources) {
                need_sources.setVisibility(View.GONE);
            } else need_sources.setVisibility(View.VISIBLE);
            
            final ImageView iv_source_wood = (ImageView)view.findViewById(R.id.iv_source_wood);
            final ImageView iv_source_wine = (ImageView)view.findViewById(R.id.iv_source_wine);
            final ImageView iv_source_marble = (ImageView)view.findViewById(R.id.iv_source_marble);
            final ImageView iv_source_crystal = (ImageView)view.findViewById(R.id.iv_source_crystal);
            final ImageView iv_source_sulfur = (ImageView)view.findViewById(R.id.iv_source_sulfur);
            final TextView text_source_wood = (TextView)view.findViewById(R.id.text_source_wood);
            final TextView text_source_wine = (TextView)view.findViewById(R.id.text_source_wine);
            final TextView text_source_marble = (TextView)view.findViewById(R.id.text_source_marble);
            final TextView text_source_crystal = (TextView)view.findViewById(R.id.text_source_crystal);
            final TextView text_source_sulfur = (TextView)view.findViewById(R.id.text_source_sulfur);
            
            // Costs are shown only when a wood stock exists and label[6] is not "-1"; otherwise
            // the cost strip and the upgrade button are hidden. A cost of "0" hides its pair.
            // Other costs take the next grid cell in the order wood, wine, marble, crystal,
            // sulfur, so wood and crystal alone land in cells 0 and 1 of row 0.
            if (SOURCES.get("wood") != null && !label[6].equals("-1")) {
                if (label[6].equals("0")) {
                    iv_source_wood.setVisibility(View.GONE);
                    text_source_wood.setVisibility(View.GONE);
                } else {
                    setElementPostition(text_source_wood, iv_source_wood);
                    // The colour is reset to black first because a recycled view may still be red
                    // from an earlier row.
                    text_source_wood.setTextColor(Color.BLACK);
                    text_source_wood.setText(label[6]);
                    // Any single cost above its stock hides the upgrade button and turns that cost
                    // red. A downgrade button that is already shown stays visible.
                    if (Integer.parseInt(label[6]) > Integer.parseInt(SOURCES.get("wood")[0])) {
                        btn_upgrade.setVisibility(View.GONE);
                        text_source_wood.setTextColor(Color.RED);
                    }
                }
                
                if (label[7].equals("0")) {
                    iv_source_wine.setVisibility(View.GONE);
                    text_source_wine.setVisibility(View.GONE);
                } else {
                    setElementPostition(text_source_wine, iv_source_wine);
                    text_source_wine.setTextColor(Color.BLACK);
                    text_source_wine.setText(label[7]);
                    if (Integer.parseInt(label[7]) > Integer.parseInt(SOURCES.get("wine")[0])) {
                        btn_upgrade.setVisibility(View.GONE);
                        text_source_wine.setTextColor(Color.RED);
                    }  
                }
                
                if (label[8].equals("0")) {
                    iv_source_marble.setVisibility(View.GONE);
                    text_source_marble.setVisibility(View.GONE);
                }
                else {
                    setElementPostition(text_source_marble, iv_source_marble);
                    text_source_marble.setTextColor(Color.BLACK);
                    text_source_marble.setText(label[8]);
                    if (Integer.parseInt(label[8]) > Integer.parseInt(SOURCES.get("marble")[0])) {
                        btn_upgrade.setVisibility(View.GONE);
                        text_source_marble.setTextColor(Color.RED);
                    }
                }
                
                if (label[9].equals("0")) {
                    iv_source_crystal.setVisibility(View.GONE);
                    text_source_crystal.setVisibility(View.GONE);
                }
                else {
                    setElementPostition(text_source_crystal, iv_source_crystal);
                    text_source_crystal.setTextColor(Color.BLACK);
                    text_source_crystal.setText(label[9]);
                    if (Integer.parseInt(label[9]) > Integer.parseInt(SOURCES.get("crystal")[0])) {
                        btn_upgrade.setVisibility(View.GONE);
                        text_source_crystal.setTextColor(Color.RED);
                    }
                }
                
                if (label[10].equals("0")) {
                    iv_source_sulfur.setVisibility(View.GONE);
                    text_source_sulfur.setVisibility(View.GONE);
                }
                else {
                    setElementPostition(text_source_sulfur, iv_source_sulfur);
                    text_source_sulfur.setTextColor(Color.BLACK);
                    text_source_sulfur.setText(label[10]);
                    if (Integer.parseInt(label[10]) > Integer.parseInt(SOURCES.get("sulfur")[0])) {
                        btn_upgrade.setVisibility(View.GONE);
                        text_source_sulfur.setTextColor(Color.RED);
                    }
                }
            } else {
                need_sources.setVisibility(View.GONE);
                btn_upgrade.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses convertView when one is given. bindView has to set visibility, colour and tags
     * explicitly because a recycled row still carries the state of the row it last showed.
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
