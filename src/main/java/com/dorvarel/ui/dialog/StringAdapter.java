/*
 * Renders a list of strings for dialog lists, one text view per row.
 */
package com.dorvarel.ui.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.base.AGQuery;
import com.elvovia.base.data.PageAdapter;
import com.dorvarel.android.R;

public class StringAdapter extends PageAdapter<String> {

	private AGQuery	aq;

	public StringAdapter(Context context){
		aq = new AGQuery(context);
	}
	@Override
	protected View render(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// Inflates only when there is no view to reuse. The text is rebound on every call, so a
		// recycled row shows its new string.
		if(view == null){
			view = aq.inflate(convertView, R.layout.dialog_list_item, parent);
		}
		String item = getItem(position);

		aq.recycle(view);
		aq.id(R.id.text_item).text(item);
		return view;
	}
}
