/*
 * Shows a mine's donors in a list. Each String[] entry fills the three text views of one inflated
 * row. A row view handed back by the list is rebound, not inflated again.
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
 * Donors of a mine from Island.getIslandMineDonation: String[3] of [0] owner, [1] donation and
 * [2] number of the owner's cities on the island.
 */
public class Adapter_Island_Donate_list extends BaseAdapter {
	private List list = null;
	private Context context = null;

	public Adapter_Island_Donate_list (Context context, List list) {
		this.list    = list;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		// Positions outside the list give null instead of throwing.
		return position >= 0 && position < list.size() ? list.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	private View newView(Context context, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.lv_island_donate_item, parent, false);
	}

	private void bindView(int pos, View view) {
		// Each entry must be a String[] of at least three strings. Any other element fails here
		// with a cast or index exception.
		String[] label = (String[]) list.get(pos);
		((TextView) view.findViewById(R.id.text1)).setText(label[0]);
		((TextView) view.findViewById(R.id.text2)).setText(label[1]);
		((TextView) view.findViewById(R.id.text3)).setText(label[2]);
	}

	public View getView(int pos, View view, ViewGroup parent) {
		// A recycled view is reused as it is. bindView then sets all three texts, so nothing of
		// the earlier row stays.
		if (view == null) {
			view = newView(this.context, parent);
		}
		bindView(pos, view);
		return view;
	}
}
