/*
 * Shows a list adapter inside a dialog and turns row taps into a typed callback. initView binds
 * the adapter to the list view and caps its height for long lists, and setDialog stores the dialog
 * that onItemClick may later dismiss. The listener's boolean result decides whether a tap closes
 * the dialog.
 */
package com.dorvarel.ui.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;

public class ListContent<T> implements Component, AdapterView.OnItemClickListener {

	private OnItemClickListener<T>	listener;
	private ListAdapter				adapter;
	private BaseDialog				dialog;

	public ListContent(ListAdapter adapter, OnItemClickListener<T> listener) {
		this.adapter = adapter;
		this.listener = listener;
	}

	@Override
	public void initView(View view) {
		ListView list = (ListView) view.findViewById(R.id.list_dialog);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// Cap the list height when there are many entries
		if (adapter != null && adapter.getCount() > 8) {
			int height = AQUtility.dip2pixel(view.getContext(), 380);
			ViewGroup.LayoutParams params = list.getLayoutParams();
			params.height = height;
			list.setLayoutParams(params);
		}
	}

	@Override
	public void postInitView(BaseDialog dialog) {

	}

	@Override
	public void setDialog(BaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		T item = (T) parent.getItemAtPosition(position);
		// Dismissing is the default, so with no listener every tap closes the dialog. A listener
		// returning false keeps it open, and a null dialog (setDialog never called) is never
		// dismissed.
		boolean dismiss = true;
		if (listener != null) {
			dismiss = listener.onItemClick(dialog, parent, item, position, view);
		}
		if (dismiss && dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public int getLayout() {
		return R.layout.dialog_list_content;
	}

	public interface OnItemClickListener<T> {
		boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, T choiceSelected, int pos, View view);
	}
}
