/*
 * Binds a list of message rows, plus any row whose [0] is "NEXT", which acts as a load-more
 * footer. status decides which indexes of each String[] row fill the name, date, subject and
 * checkbox views. Under status 0 the row also shows a city link and its read state. Each row's
 * background and checkbox, and any linked city, get a tag holding their kind and position and are
 * wired to one shared click listener, which tells them apart by those tags.
 */
package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

public class Adapter_DiplomacyAdvisor extends BaseAdapter {
    private List list = null;
    private Context context = null;
    public View.OnClickListener activity_click = null;
    /**
     * 0 selects the layout that reads [2] name, [4] city, [6] date, [3] subject and [10] checked
     * flag. Any other value reads [1], [3], [2] and [5] for name, date, subject and checked flag,
     * and hides the city.
     */
    private int status;

    public Adapter_DiplomacyAdvisor(Context ctx, List lst, View.OnClickListener clk, int sts) {
        list = lst;
        context = ctx;
        activity_click = clk;
        status = sts;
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
        return LayoutInflater.from(ctx).inflate(R.layout.lv_diplomacy_mail, parent, false);
    }
  
    private void bindView(int position, View view) {
        final String[] label = (String[]) list.get(position);
         
        final TextView tv_from_to = (TextView)view.findViewById(R.id.tv_from_to);
        final TextView tv_city = (TextView)view.findViewById(R.id.tv_city);
        final TextView tv_date = (TextView)view.findViewById(R.id.tv_date);
        final TextView tv_subject = (TextView)view.findViewById(R.id.tv_subject);
        final CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);
        final LinearLayout bg = (LinearLayout)view.findViewById(R.id.bg);
        
        
        final RelativeLayout bg2 = (RelativeLayout)view.findViewById(R.id.bg2);
        final LinearLayout bg3 = (LinearLayout)view.findViewById(R.id.bg3);
        
        if (status == 0) {
            // A row whose [0] is "NEXT" hides the message block bg2 and shows the footer bg3 in
            // its place.
            if (!label[0].equals("NEXT")) {
                bg2.setVisibility(View.VISIBLE);
                bg3.setVisibility(View.GONE);
                tv_from_to.setText(label[2]);
                tv_city.setText(label[4]);
                tv_date.setText(label[6]);
                tv_subject.setText(label[3]);
                if (label[10].equals("1")) checkbox.setChecked(true);
                else checkbox.setChecked(false);
                // An empty [5] hides the city view. Otherwise the city view becomes clickable,
                // tagged "city;" plus the position.
                if (!label[5].equals("")) {
                    tv_city.setTag("city;" + position);
                    tv_city.setOnClickListener(activity_click);
                    tv_city.setVisibility(View.VISIBLE);
                } else tv_city.setVisibility(View.GONE);
                // "unread" in [1] picks the second selector background; anything else picks the
                // first.
                if (!label[1].equals("unread")) bg.setBackgroundResource(R.drawable.lv_selector);
                else bg.setBackgroundResource(R.drawable.lv_selector_2);
            } else {
                bg2.setVisibility(View.GONE);
                bg3.setVisibility(View.VISIBLE);
                final ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
                final TextView tv_more = (TextView)view.findViewById(R.id.tv_more);
                // Footer state: a [1] of "0" shows the more text without a spinner, and any other
                // value shows the spinner with the loading text.
                if (label[1].equals("0")) {
                    progressbar.setVisibility(View.GONE);
                    tv_more.setText(context.getString(R.string.label_diplomacy_more));
                }
                else {
                    progressbar.setVisibility(View.VISIBLE);
                    tv_more.setText(context.getString(R.string.label_hint_loading));
                }
            }
        } else {
            if (!label[0].equals("NEXT")) {
                bg2.setVisibility(View.VISIBLE);
                bg3.setVisibility(View.GONE);
                tv_from_to.setText(label[1]);
                tv_date.setText(label[3]);
                tv_subject.setText(label[2]);
                // This layout never shows or tags the city view.
                tv_city.setVisibility(View.GONE);
                if (label[5].equals("1")) checkbox.setChecked(true);
                else checkbox.setChecked(false);
            } else {
                bg2.setVisibility(View.GONE);
                bg3.setVisibility(View.VISIBLE);
                final ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
                final TextView tv_more = (TextView)view.findViewById(R.id.tv_more);
                if (label[1].equals("0")) {
                    progressbar.setVisibility(View.GONE);
                    tv_more.setText(context.getString(R.string.label_diplomacy_more));
                }
                else {
                    progressbar.setVisibility(View.VISIBLE);
                    tv_more.setText(context.getString(R.string.label_hint_loading));
                }
            }
        }
        
        // Applied to every row, footer included, so a tap on the footer also reaches the listener
        // as "bg;" plus its position.
        bg.setTag("bg;" + position);
        bg.setOnClickListener(activity_click);
        checkbox.setTag("checkbox;" + position);
        checkbox.setOnClickListener(activity_click);
        
    }

    /**
     * Reuses convertView when one is given. bindView sets the visibility of both blocks every
     * time, so a recycled footer view can show a message again and the other way round.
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
