package com.elvovia.base.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvovia.base.AGQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items. Subclasses draw a row in render; aq inflates rows and aq2
 * is recycled onto the row being drawn.
 */
public abstract class PageAdapter<T> extends BaseAdapter {

	protected Context act;
	protected AGQuery aq, aq2;
	private List<T> items = new ArrayList<T>();

	public void set(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (aq == null) {
			act = parent.getContext();
			aq = new AGQuery(act);
			aq2 = new AGQuery(act);
		}
		return render(position, convertView, parent);
	}

	protected abstract View render(int position, View convertView, ViewGroup parent);
}
