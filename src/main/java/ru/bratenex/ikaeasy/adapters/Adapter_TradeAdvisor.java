/*
 * Lists trade advisor messages. getView inflates a row only when the list offers no view to reuse,
 * then bindView copies the entry's sender, date and subject into it.
 */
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
 * Trade advisor rows from Advisors.getTradeAdvisor: String[3] of [0] sender, [1] date and [2] subject.
 */
public class Adapter_TradeAdvisor extends BaseAdapter {
	private List list = null;
	private Context context = null;

	public Adapter_TradeAdvisor (Context context, List list) {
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
		// Passing the parent with false gives the row the list's layout parameters without
		// attaching it; the list adds the row itself.
		return LayoutInflater.from(context).inflate(R.layout.lv_trade_advisor, parent, false);
	}

	private void bindView(int pos, View view) {
		// Each entry must be a String[] of at least three items, in the order sender, date,
		// subject.
		String[] label = (String[]) list.get(pos);
		((TextView) view.findViewById(R.id.tv_from)).setText(label[0]);
		((TextView) view.findViewById(R.id.tv_date)).setText(label[1]);
		((TextView) view.findViewById(R.id.tv_subject)).setText(label[2]);
	}

	public View getView(int pos, View view, ViewGroup parent) {
		if (view == null) {
			view = newView(this.context, parent);
		}
		bindView(pos, view);
		return view;
	}
}
