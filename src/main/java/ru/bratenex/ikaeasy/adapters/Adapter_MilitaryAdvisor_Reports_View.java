package ru.bratenex.ikaeasy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.bratenex.ikaeasy.R;

/**
 * Battle report table, display only. Each row is the unit name followed by one count per player
 * (two or three players); the third count column is hidden when a row has only two.
 */
public class Adapter_MilitaryAdvisor_Reports_View extends BaseAdapter {
	private List list = null;
	private Context context = null;

	public Adapter_MilitaryAdvisor_Reports_View (Context context, List list) {
		this.list    = list;
		this.context = context;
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
		return LayoutInflater.from(context).inflate(R.layout.lv_military_advisor_report_view, parent, false);
	}

	private void bindView(int pos, View view) {
		String[] label = (String[]) list.get(pos);
		int[] ids = {R.id.text1, R.id.text2, R.id.text3, R.id.text4};
		for (int i = 0; i < ids.length; i++) {
			TextView tv = (TextView) view.findViewById(ids[i]);
			if (i < label.length) {
				tv.setText(label[i]);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}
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
