/*
 * Lets the user choose regions, or nearby search instead, and returns the choice to the caller.
 * The starting selection and nearby flag come from the intent. Taps on list rows edit the shared
 * selectedRegionCodes list in place, and the adapter reads that same list to tick checkboxes, so
 * updateUI only has to refresh the list and the nearby button. Both the Done button and the nearby
 * button end in done(), which sends the flag and the code list back with RESULT_OK.
 */
package com.dorvarel.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.elvovia.location.LocationManager;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Geo;
import com.dorvarel.data.Region;
import com.dorvarel.interfaces.IRegion;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.util.ArrayList;
import java.util.List;

public class LocationSelectActivity extends BaseActivity {

    public static final String INTENT_NEARBY = "intent.nearby";
    public static final String INTENT_SELECTED_REGION_CODES = "intent.selected.region.codes";
    /**
     * Codes chosen so far, taken from the intent and changed in place; the code expects the caller
     * to pass a non-null list.
     */
    private ArrayList<CharSequence> selectedRegionCodes;
    /**
     * True when nearby search replaces region selection; any non-empty region selection turns it
     * off, and choosing nearby clears the regions.
     */
    private boolean nearby;
    private ExpandableLocationAdapter adapter;

    @Override
    protected void init(Bundle savedInstanceState) {
        nearby = getBoolean(INTENT_NEARBY, false);
        selectedRegionCodes = get(ArrayList.class, INTENT_SELECTED_REGION_CODES);

        List<Geo> data = new ArrayList<Geo>();
        // Copies the startup geo list, so a missing or empty list just gives an adapter with no
        // groups.
        List<Geo> locations = StartupManager.getDefault().getGeoList();
        if (locations != null && locations.size() > 0)
            data.addAll(locations);

        adapter = new ExpandableLocationAdapter(data);
        initView(data);
    }

    private void initView(List<Geo> data) {
        initAppBar(R.id.toolbar, R.string.region);
        ExpandableListView list = aq.id(R.id.list).adapter(adapter).getExpandableListView();
        // Returning false keeps the default behaviour, so tapping a group header expands or
        // collapses it.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return false;
            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Tapping a selected code removes it. Tapping an unselected one adds it and keeps
                // the levels exclusive: a row that reports sub-regions (the whole-region row)
                // drops any of its selected subs, and a row with null subs drops its group's own
                // code. For example, with [subA] selected, tapping the whole-region row leaves
                // [parent]; tapping subB then leaves [subB].
                IRegion child = (IRegion) adapter.getChild(groupPosition, childPosition);

                String code = child.getAdmin1();
                if (selectedRegionCodes.contains(code)) {
                    selectedRegionCodes.remove(code);
                } else {
                    selectedRegionCodes.add(code);
                    List<? extends IRegion> subs = child.getSubs();
                    if (subs != null) {
                        for (IRegion iRegion : subs) {
                            String subCode = iRegion.getAdmin1();
                            if (selectedRegionCodes.contains(subCode)) {
                                selectedRegionCodes.remove(subCode);
                            }
                        }
                    } else {
                        String parentCode = ((Group) adapter.getGroup(groupPosition)).group.getAdmin1();
                        if (selectedRegionCodes.contains(parentCode)) {
                            selectedRegionCodes.remove(parentCode);
                        }
                    }
                }
                // Only turns nearby off; removing the last code does not turn it back on.
                if (selectedRegionCodes != null && !selectedRegionCodes.isEmpty()) {
                    nearby = false;
                }
                updateUI();
                return false;
            }
        });
        // select the list as the current view so expand() applies to it
        aq.id(R.id.list);
        // Expands each group whose own code or any sub-region code is already selected, so the
        // caller's choice is visible on opening.
        for (int i = 0; i < data.size(); i++) {
            Geo geo = data.get(i);
            List<Region> subs = geo.getSubs();
            String code = geo.getAdmin1();
            if (selectedRegionCodes.contains(code)) {
                aq.expand(i, true);
            } else if (subs != null) {
                for (int j = 0; j < subs.size(); j++) {
                    Region region = subs.get(j);
                    String subCode = region.getAdmin1();
                    if (selectedRegionCodes.contains(subCode)) {
                        aq.expand(i, true);
                    }
                }
            }
        }
        aq.id(R.id.btn_done).clicked(this, "doneClicked");
        // Works only when GPS or a location fix is available; otherwise it shows the no-GPS dialog
        // and changes nothing.
        aq.id(R.id.nearby_search).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager locationManager = LocationManager.getInstance();
                boolean gpsEnable = LocationManager.isGPSEnabled(LocationSelectActivity.this) || locationManager.isLocationAvailable();
                if (gpsEnable) {
                    // Switching nearby on clears all region codes, and the toggled value is
                    // returned at once. Nearby false with [A, B] comes back as nearby true and an
                    // empty list, while nearby true comes back false with the list unchanged.
                    if (!nearby) {
                        if (selectedRegionCodes.size() > 0) {
                            selectedRegionCodes.clear();
                        }
                    }
                    nearby = !nearby;
                    done();
                } else {
                    AQUtility.debug("location unavailable");
                    Dialog dialog = AlertUtil.createNoGPSDialog(LocationSelectActivity.this);
                    aq.show(dialog);
                }
            }
        });
        updateNearbyButton();
    }

    /**
     * The button's selected state mirrors nearby; the null check covers a layout without that
     * view.
     */
    private void updateNearbyButton() {
        View view = aq.id(R.id.nearby_search).getView();
        if (view != null) {
            view.setSelected(nearby);
        }
    }

    /**
     * Refreshing the adapter re-reads selectedRegionCodes, which updates every visible checkbox.
     */
    private void updateUI() {
        updateNearbyButton();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Named by a string in initView, so it must keep this name and a public View parameter.
     */
    public void doneClicked(View view) {
        done();
    }

    /**
     * The result carries the same two keys the start methods use, so the caller reads it back with
     * INTENT_NEARBY and INTENT_SELECTED_REGION_CODES.
     */
    private void done() {
        Intent intent = new Intent();
        intent.putExtra(INTENT_NEARBY, nearby);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_REGION_CODES, selectedRegionCodes);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This overload starts from the fragment, so the result goes to that fragment's
     * onActivityResult rather than its activity's.
     */
    public static void startForResult(Fragment activity, int requestCode, boolean nearby, ArrayList<CharSequence> regionCodes) {
        Intent intent = new Intent(activity.getActivity(), LocationSelectActivity.class);
        intent.putExtra(INTENT_NEARBY, nearby);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_REGION_CODES, regionCodes);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, boolean nearby, ArrayList<CharSequence> regionCodes) {
        Intent intent = new Intent(activity, LocationSelectActivity.class);
        intent.putExtra(INTENT_NEARBY, nearby);
        intent.putCharSequenceArrayListExtra(INTENT_SELECTED_REGION_CODES, regionCodes);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the groups once from the geo list. Each group with sub-regions lists the geo itself
     * first and then its subs, while a group without any has null items and so no children. For
     * example, a geo X with subs [a, b] gives three children: X, a, b.
     */
    private class ExpandableLocationAdapter extends BaseExpandableListAdapter {

        private List<Group> groups = new ArrayList<>();

        public ExpandableLocationAdapter(List<Geo> regions) {
            for (Geo region : regions) {
                Group group = new Group();
                group.setGroup(region);
                List<Region> subs = region.getSubs();
                if (subs != null && subs.size() > 0) {
                    List<IRegion> items = group.getItems();
                    if (items == null) {
                        items = new ArrayList<>();
                        group.setItems(items);
                    }
                    items.add(region);
                    items.addAll(subs);
                }
                groups.add(group);
            }
        }

        @Override
        public int getGroupCount() {
            return groups == null ? 0 : groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<IRegion> items = groups.get(groupPosition).items;
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, matching hasStableIds returning false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Inflates only when there is no view to reuse; group rows hide the checkbox and show an
         * expanded or collapsed indicator icon.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_spinner_group, parent);
            }

            aq2.recycle(convertView);

            IRegion region = groups.get(groupPosition).getGroup();
            aq2.id(R.id.text_item).text(region.getName());

            aq2.id(R.id.checkbox).gone();
            int image = isExpanded ? R.drawable.ic_list_expanded : R.drawable.ic_list_expand;
            aq2.id(R.id.image_group_indicator).visible().image(image);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = aq.inflate(convertView, R.layout.item_spinner, parent);
            }
            aq2.recycle(convertView);

            IRegion child = (IRegion) getChild(groupPosition, childPosition);
            String code = child.getAdmin1();
            // Checkbox state comes from selectedRegionCodes on every bind, so a recycled row never
            // keeps a stale tick.
            boolean selected = selectedRegionCodes.contains(code);
            aq2.id(R.id.checkbox).checked(selected);

            String name = child.getName();
            // Position 0 is always the group's own region, so its name is wrapped in the
            // whole-region string.
            if (childPosition == 0) {
                name = getString(R.string.whole_region, name);
            }
            aq2.id(R.id.text_item).text(name);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Pairs a top-level region with its child rows; items stays null when that region has no subs.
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

    @Override
    protected int getLayout() {
        return R.layout.activity_location_select;
    }
}
