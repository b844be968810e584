/*
 * Adds a drop-down sort chooser to a frequency list, with three fixed options shown in a popup
 * list. Picking an option stores it as selectedSort, updates the header label and the highlighted
 * row, and reloads the list through ajaxFrequency(true). While the popup is open, an arrow icon
 * points up and a dim overlay is visible, and the popup's dismiss listener resets both.
 */
package com.dorvarel.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elvovia.base.data.PageAdapter;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class FrequencyFragment extends FrequencyListFragment {
	
	private PopupWindow sortPop;

	@Override
	protected void initView() {
		super.initView();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		
		aq.id(R.id.rl_sort).clicked(this, "sortClicked");
		
		// Must run before createSortPopup. It assigns sortingAdapter, which the popup's list is
		// given, and selectedSort, which render compares rows against.
		initSortData();
		
		createSortPopup();
		
		track("Frequency page");
	}

	public static FrequencyFragment newInstance(){
		return new FrequencyFragment();
	}
	
	private void createSortPopup() {
		View window = aq.inflate(null,
				R.layout.popup_sort, null);
		ListView listMenu = (ListView) window.findViewById(R.id.list);
		listMenu.setAdapter(sortingAdapter);
		listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				AQUtility.debug("position", pos);
				// Dismissing first fires the dismiss listener, which resets the arrow and hides
				// the dim overlay. Then the choice is stored, the label and row highlight are
				// refreshed, and the list reloads.
				sortPop.dismiss();
				selectedSort = sorts.get(pos);
				updateSortUI();
				sortingAdapter.notifyDataSetChanged();
				ajaxFrequency(true);
			}
		});
		// Created focusable, and with outside touch enabled and a background drawable set, a tap
		// outside the popup dismisses it.
		sortPop = new PopupWindow(window, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sortPop.setOutsideTouchable(true);
		sortPop.setBackgroundDrawable(new ColorDrawable(0x55000000));
		sortPop.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				aq.id(R.id.icon_direction).background(R.drawable.ic_frequency_down);
				aq.id(R.id.frame_dim).gone();
			}
		});
	}
	
	private void showSortingPopup(){
		// Opens only when the popup is not already showing, flipping the arrow up and showing the
		// dim overlay.
		if(sortPop == null || !sortPop.isShowing()){
			aq.id(R.id.icon_direction).background(R.drawable.ic_frequency_up);
			sortPop.showAsDropDown(act.findViewById(R.id.rl_sort), 0, 0);
			aq.id(R.id.frame_dim).visible();
		}
	}
	
	private List<Sort> sorts;
	
	private void initSortData(){
		sorts = new ArrayList<Sort>();
		sorts.add(new Sort(getString(R.string.frequency_sort_new), 1, R.drawable.icon_new_cliked, R.drawable.icon_new_clike));
		sorts.add(new Sort(getString(R.string.frequency_sort_expire), 2, R.drawable.icon_expire_cliked, R.drawable.icon_expire_clike));
		sorts.add(new Sort(getString(R.string.frequency_sort_loved), 3, R.drawable.icon_love_cliked, R.drawable.icon_love_clike));
		// The first sort is preselected, so the label shows its name before the user picks
		// anything.
		selectedSort = sorts.get(0);
		updateSortUI();
		
		sortingAdapter = new SortAdapter();
		sortingAdapter.set(sorts);
	}
	
	private void updateSortUI(){
		aq.id(R.id.tv_sort_name).text(selectedSort.getName());
	}
	
	public void sortClicked(View view){
		showSortingPopup();
	}
	
	private SortAdapter sortingAdapter;
	
	public class SortAdapter extends PageAdapter<Sort> {

		@Override
		protected View render(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = aq.inflate(convertView, R.layout.list_sort, parent);
			}
			
			// Points aq2 at this row, so the ids below resolve inside the row rather than in the
			// fragment layout.
			aq2.recycle(convertView);
			Sort data = getItem(position);
			// Rows are matched by value, not by position. For example, after picking the second
			// entry (value 2), only that row gets red text, its enabled icon and the grey
			// background.
			boolean isCurrent = selectedSort.getValue()==data.getValue();
			aq2.id(R.id.tv_sort).text(data.getName());
			if(isCurrent){
				aq2.id(R.id.tv_sort).textColorId(R.color.alert_red);
				aq2.id(R.id.icon_sort).image(data.getEnabledDrawable());
				aq2.id(R.id.rl_new).backgroundColorId(R.color.popu_item_gary);
			}else{
				aq2.id(R.id.tv_sort).textColorId(R.color.black_text2);
				aq2.id(R.id.icon_sort).image(data.getDisabledDrawable());
				aq2.id(R.id.rl_new).backgroundColorId(R.color.white);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Fixed at three, matching the three sorts built in initSortData.
			return 3;
		}

	}

	public Sort getSelectedSort(){
		return selectedSort;
	}
	@Override
	protected int getContainerView() {
		return R.layout.fragment_frequency;
	}
	
	
}
