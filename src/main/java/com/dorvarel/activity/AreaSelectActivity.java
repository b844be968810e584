/*
 * Lets the user pick a region from a two-level list and returns it to the calling activity.
 * startForResult launches the screen. init copies the startup geo list into an
 * ExpandableLocationAdapter, which wraps each Geo in a Group whose children are that Geo's sub
 * regions. Tapping a child sends that Region back under INTENT_AREA_REGION with RESULT_OK and
 * finishes the activity. Tapping a group only logs its position and lets the list expand or
 * collapse.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.data.Geo;
import com.dorvarel.data.Region;
import com.dorvarel.interfaces.IRegion;
import com.dorvarel.util.StartupManager;

import com.dorvarel.android.R;

import java.util.ArrayList;
import java.util.List;

public class AreaSelectActivity extends BaseActivity {
	/**
	 * The extra key under which done stores the chosen Region; callers read the Region from the
	 * result intent.
	 */
	public final static String INTENT_AREA_REGION = "intent.area.region";

	private ExpandableLocationAdapter adapter;

	@Override
	protected int getLayout() {
		return R.layout.activity_area_select;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// A fresh list is built so the adapter never receives null; a missing or empty geo list
		// simply yields zero groups.
		List<Geo> geos = new ArrayList<Geo>();

		List<Geo> data = StartupManager.getDefault().getGeoList();
		if (data != null && data.size() > 0) {
			geos.addAll(data);
		}

		adapter = new ExpandableLocationAdapter(geos);

		initView();
	}

	private void initView() {
		initAppBar(R.id.toolbar, R.string.store_area);

		ExpandableListView listView = aq.id(R.id.list).adapter(adapter).getExpandableListView();
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView evt, View v, int groupPosition, long id) {

				AQUtility.debug("groupPosition", groupPosition);

				// Returning false leaves the click unconsumed, so ExpandableListView performs its
				// default expand or collapse.
				return false;
			}
		});

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView evt, View v, int groupPosition, int childPosition, long id) {
				// The cast holds because every child was added from Geo.getSubs, which is a List
				// of Region.
				Region region = (Region) adapter.getChild(groupPosition, childPosition);
				done(region);
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {
			// setResult is never called on this path, so the caller receives the Activity default,
			// RESULT_CANCELED.
			onBackPressed();
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	private void done(Region region) {

		Intent data = new Intent();

		data.putExtra(INTENT_AREA_REGION, region);
		setResult(RESULT_OK, data);
		finish();

	}

	public static void startForResult(Activity act, int requestCode) {

		Intent intent = new Intent(act, AreaSelectActivity.class);
		// The requestCode comes back to act's onActivityResult together with the chosen region.
		act.startActivityForResult(intent, requestCode);
	}

	private class ExpandableLocationAdapter extends BaseExpandableListAdapter {

		/**
		 * Holds one entry per Geo, in the startup list's order, so group positions index straight
		 * into it.
		 */
		private List<Group> groups = new ArrayList<Group>();

		public ExpandableLocationAdapter(List<Geo> data) {

			for (Geo geo : data) {

				Group grp = new Group();
				grp.setGroup(geo);

				List<Region> subs = geo.getSubs();
				if (subs != null && subs.size() > 0) {

					List<IRegion> items = grp.getItems();

					// A new Group has no item list, so one is created here only when the Geo has
					// sub regions; groups for Geos without sub regions keep items null.
					if (items == null) {
						items = new ArrayList<IRegion>();
						grp.setItems(items);
					}

					items.addAll(subs);

				}

				groups.add(grp);
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Reads the items field directly, so childPosition must be below getChildrenCount,
			// which is zero for groups whose items are null.
			return groups.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds is false, so the list does not rely on them
			// across data changes.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// A passed-in row is reused as is and only its text is rebound, so inflation happens
			// only when no row is supplied.
			if (convertView == null)
				convertView = aq.inflate(convertView, R.layout.item_area, parent);
			View view = convertView;

			aq2.recycle(view);

			IRegion region = groups.get(groupPosition).items.get(childPosition);
			String subName = region.getName();

			aq2.id(R.id.text_item).text(subName);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<IRegion> items = groups.get(groupPosition).items;
			// groups without sub regions have no item list
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups == null ? 0 : groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = aq.inflate(convertView, R.layout.item_area_group, parent);
			View view = convertView;

			aq2.recycle(view);

			// The header shows the Geo itself, read through its IRegion name.
			IRegion region = groups.get(groupPosition).getGroup();
			String subName = region.getName();

			aq2.id(R.id.text_item).text(subName);

			// The indicator image is reset on each bind, for example to ic_list_expanded while the
			// group is open.
			int indicator = isExpanded ? R.drawable.ic_list_expanded : R.drawable.ic_list_expand;
			aq2.id(R.id.image_group_indicator).visible().image(indicator);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Pairs one Geo header with its child regions; items stays null until the adapter adds sub
	 * regions.
	 */
	private class Group {
		private IRegion group;
		private List<IRegion> items;

		public void setGroup(IRegion group) {
			this.group = group;
		}

		public IRegion getGroup() {
			return group;
		}

		public void setItems(List<IRegion> items) {
			this.items = items;
		}

		public List<IRegion> getItems() {
			return items;
		}
	}
}
