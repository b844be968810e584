/*
 * Shows the user's activity records, fetched as JSON, as either spending rows or reward rows. init
 * first reads a lottery flag and two translated messages from the startup data, then takes the
 * record type from the intent. It wires the list and pull-to-refresh, and for rewards it also sets
 * up a two-tab switch between reward and frequency records. Every load, whether from init, a tab
 * tap or a swipe, builds its URL from the type and the selected tab and ends in ajaxRecordsCb,
 * which fills RecordAdapter. The adapter draws a null item at position 0 as the header row, and
 * type and lotteryOn decide which columns it fills.
 */
package com.dorvarel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Location;
import com.dorvarel.data.Record;
import com.dorvarel.data.RecordCrm;
import com.dorvarel.data.Store;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StartupManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordListActivity extends BaseActivity {

	/**
	 * Extra key that start writes the RecordType under; init reads the same key back.
	 */
	private static final String INTENT_RECORD_TYPE = "intent.record.type";
	
	public static enum RecordType{
		SPEND,
		REWARD,
		FREQUENCY
	}
	
	private RecordType type;
	
	private RecordAdapter adapter;
	
	/**
	 * Puts day/month/year on the first line and hours:minutes on a second line of the same date
	 * cell.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy\nHH:mm");

	/**
	 * The enum value travels as a serializable extra, since Java enums are Serializable.
	 */
	public static void start(Context context, RecordType type){
		Intent data = new Intent(context, RecordListActivity.class);
		data.putExtra(INTENT_RECORD_TYPE, type);
		context.startActivity(data);
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_record_list;
	}
	public StartupManager sm;

	/**
	 * These keep their defaults (false and null) until init finds the matching startup data.
	 */
	public boolean lotteryOn = false;
	public String msg_spending_record_delay_disabled = null;
	public String msg_spending_record_delay_enabled = null;

	@Override
	protected void init(Bundle savedInstanceState) {
		sm = StartupManager.getDefault();
		// A missing key or malformed entry throws and is only printed, so any value not yet read
		// keeps its default.
		try {
			lotteryOn = sm.getData().getBoolean("lotteryOn");
			JSONArray translates = sm.getData().getJSONArray("translates");
			for(int i=0; i < translates.length(); i++){

				JSONObject obj = translates.getJSONObject(i);
				// Only entries whose path is lottery count, and their name picks which message the
				// value fills; a later duplicate overwrites an earlier one.
				if("lottery".equals(obj.getString("path"))){
					if("disabled".equals(obj.getString("name"))){
						msg_spending_record_delay_disabled = obj.getString("value");
					}

					if("enabled".equals(obj.getString("name"))){
						msg_spending_record_delay_enabled = obj.getString("value");

					}
				}

			}


		} catch (Exception e){
			e.printStackTrace();
		}

		type = get(RecordType.class, INTENT_RECORD_TYPE);

		if(type == null){
			showToast(R.string.msg_internal_error);
			finish();
		}
		
		// SPEND gets the spending title; every other type, REWARD and FREQUENCY included, gets the
		// reward title.
		initAppBar(R.id.toolbar, type == RecordType.SPEND ? R.string.spending_record : R.string.reward_record);
		if(type == RecordType.REWARD){
			AQUtility.debug("REWARD");
			aq.id(R.id.buttons_layout).visible();
			aq.id(R.id.indicator_layout).visible();
			// This branch makes no direct fetch because updateIndicatorStyle ends by calling
			// ajaxRecords, and indicatorRecord starts true, so the rewards tab loads first.
			updateIndicatorStyle(indicatorRecord);
			// The handlers are given by name, so showRecord and showFrequency must keep these
			// public names and a View parameter.
			aq.id(R.id.button_record).clicked(this, "showRecord");
			aq.id(R.id.button_frequency).clicked(this, "showFrequency");
			adapter = new RecordAdapter();
			initView();
		} else {
			adapter = new RecordAdapter();
			initView();
			ajaxRecords();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	private void initView(){

		// Spending shows one of the two lottery messages at 12sp, chosen by lotteryOn; other types
		// show a fixed string at 14sp.
		if(type == RecordType.SPEND){
			if(lotteryOn) {
				aq.id(R.id.text_delay).text(msg_spending_record_delay_enabled).textSize(12);
			}else{
				aq.id(R.id.text_delay).text(msg_spending_record_delay_disabled).textSize(12);
			}
		}else{
			aq.id(R.id.text_delay).text(R.string.msg_record_delay).textSize(14);
		}

		aq.id(R.id.list).adapter(adapter);
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		refreshLayout.setColorSchemeResources(R.color.app_primary_color);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Same rule as ajaxRecords, so a swipe reloads whichever tab is selected.
				String name = (type == RecordType.REWARD) ? (indicatorRecord ? "rewards" : "freq") : "sales";
				String url = URLRecords.addUrlLocale(BaseActivity.SECURE + "/api/v1/mx1/activity.json?type=" + name);

				final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
				// The spinner is switched on here and switched off at the start of ajaxRecordsCb.
				AQUtility.post(new Runnable() {
					@Override
					public void run() {
						refreshLayout.setRefreshing(true);
					}
				});

				// No progress dialog here, unlike ajaxRecords, because the swipe spinner already
				// shows the load.
				aq.auth(ah).get(url, null, JSONObject.class, RecordListActivity.this, "ajaxRecordsCb");
			}
		});
	}
	
	private void ajaxRecords(){
		// Example: REWARD with the frequency tab selected gives type=freq, and SPEND gives
		// type=sales; addUrlLocale then adjusts the URL.
		String name = type == RecordType.REWARD ? (indicatorRecord ? "rewards" : "freq") : "sales";	
		String url = URLRecords.addUrlLocale(BaseActivity.SECURE + "/api/v1/mx1/activity.json?type=" + name);
		aq.auth(ah).progress(getProgressDialog()).get(url, null, JSONObject.class, this, "ajaxRecordsCb");
	}
	
	/**
	 * Shared callback for both loads, named as a string in two places, so its name and the
	 * (String, JSONObject, AjaxStatus) signature must stay as they are. The spinner is cleared
	 * first so it stops on success and on failure alike.
	 */
	public void ajaxRecordsCb(String url, JSONObject json, AjaxStatus status) {
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		
		// A null json means the request failed: the error is shown and the list keeps its old
		// rows.
		if (json != null) {
			
			// parse records
			JSONArray jarray = json.optJSONArray("data");			
			List<Record> records;
			if (jarray != null) {
				// The header is added only when there is data, so 3 records become 4 items with
				// null at index 0. An empty or absent array stays empty, and the empty text shows.
				records = Data.transform(Record.class, jarray);
				if(!records.isEmpty()){
					// a null entry renders as the header row
					records.add(0, null);
				}
			} else {
				records = new ArrayList<Record>();
			}
			
			// Scrolls up before the rows are replaced, so the new list is seen from its header.
			scrollToTop();
			adapter.set(records);

			if(records == null || records.isEmpty()){
				aq.id(R.id.text_empty).visible();
			} else {
				aq.id(R.id.text_empty).gone();
			}

		} else {
			AlertUtil.showAlertError(this, status);
		}
	}
	
	private void scrollToTop(){
		ListView list = aq.id(R.id.list).getListView();
		list.smoothScrollToPosition(0);
	}
	
	private class RecordAdapter extends PageAdapter<Record>{


		@Override
		protected View render(int position, View convertView, ViewGroup parent) {
			// The layout depends only on type, which is fixed for the activity, so a recycled view
			// always has the right layout and is reused as is.
			int id = type == RecordType.REWARD ? R.layout.item_reward_record : R.layout.item_spend_record;
			if(convertView == null){
				convertView = aq.inflate(convertView, id, parent);
			}
			
			Record record = getItem(position);
			aq2.recycle(convertView);
			if(type == RecordType.REWARD){
				drawRewardRecord(position, record);
			} else {
				drawSpendRecord(position, record);
			}
			return convertView;
		}
		
		/**
		 * Null draws the header labels. Reward, status and brand are filled only when crm is
		 * present, so a record without crm shows its date and "--" in the other cells even if it
		 * has a brand.
		 */
		private void drawRewardRecord(int position, Record record){
			String date = "--";
			String brand = "--";
			String reward = "--";
			String status = "--";
			if(record == null){
				date = getString(R.string.header_date);
				brand = getString(R.string.header_brand);
				reward = getString(R.string.header_reward);
				status = getString(R.string.header_status);
			} else {
				RecordCrm crm = record.getCrm();
				long timestamp = record.getCreate();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				date = sdf.format(cal.getTime());
				if(crm != null){
					reward = crm.getRemarks();
					status = crm.getStatus();
					Brand brand_value = record.getBrand();
					if(brand_value != null){
						brand = brand_value.getName();
					}
				}
			}
			
			// Shades alternate by position: the header at 0 gets the first shade, then rows 1, 2,
			// 3 alternate.
			int backgroundColorRes = (position % 2 == 0) ? R.color.record_pink_1 : R.color.record_pink_2;
			aq2.id(R.id.parent).backgroundColorId(backgroundColorRes);
			aq2.id(R.id.text_date).text(date);
			aq2.id(R.id.text_brand).text(brand);
			aq2.id(R.id.text_reward).text(reward);
			aq2.id(R.id.text_status).text(status);
		}
		
		private void drawSpendRecord(int position, Record record){
			String date = "--";
			String store = "--";
			String spending = "--";
			String eligible = "--";
			// Shown only when isPending is set, and setting isPending also replaces this text with
			// the actual status.
			String pendingStatus = "處理中";
			// Header cells align to the top and data cells center vertically, as set in
			// setTextViewGravity.
			boolean isHeader = true;
			boolean isPending = false;
			if(record == null){
				date = getString(R.string.header_date);
				store = getString(R.string.header_store);
				spending = getString(R.string.header_spending);
				if(lotteryOn) {
					eligible = getString(R.string.header_eligible);
				}
			} else {
				isHeader = false;
				RecordCrm crm = record.getCrm();
				long timestamp = record.getCreate();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(timestamp);
				date = sdf.format(cal.getTime());
				if(crm != null){
					if(lotteryOn) {
						double eligible_amount = crm.getEligible_Amount();
						// A nonzero amount is printed with one decimal, so 12.34 becomes 12.3.
						// Zero, and also NaN (which fails both comparisons), give 0.0.
						if (eligible_amount > 0 || eligible_amount < 0)
							eligible = String.format("%.1f", eligible_amount);
						else
							eligible = "0.0";
					}
					spending = String.valueOf(crm.getTotal_Spending());
					// The match ignores case against the literal text or Pending, and getStatus
					// must not return null here.
					if(crm.getStatus().equalsIgnoreCase("處理中") || crm.getStatus().equalsIgnoreCase("Pending")){
						isPending = true;
						pendingStatus = crm.getStatus();
					}
				}
				
				String door = null;
				
				Location location = record.getLocation();
				// The hint only prefixes the store name. Hint "Level 2" and name "Shop" give
				// "Level 2 Shop", but a hint without a store name is not shown.
				if(location != null){
					String hint = location.getHint();
					if(!TextUtils.isEmpty(hint)){
						door = hint;
					}
				}
				
				Store store_v = record.getStore();
				if(store_v != null){					
					if(!TextUtils.isEmpty(store_v.getName())){
						store = store_v.getName();
						
						// "店面" + 店名
						if(!TextUtils.isEmpty(door)){
							store = door + " " + store;
						}
					}
				}
			}
			
			int backgroundColorRes = (position % 2 == 0) ? R.color.record_gray_1 : R.color.record_gray_2;
			aq2.id(R.id.parent).backgroundColorId(backgroundColorRes);
			aq2.id(R.id.text_date).text(date);
			setTextViewGravity(R.id.text_date, isHeader);
			aq2.id(R.id.text_store).text(store);
			setTextViewGravity(R.id.text_store, isHeader);
			aq2.id(R.id.text_spending).text(spending);			
			setTextViewGravity(R.id.text_spending, isHeader);
			// With lotteryOn false the eligible cell is left as the layout has it. The colour is
			// reset to black before the pending check because a recycled row may still carry the
			// primary colour from an earlier pending row.
			if(lotteryOn) {
				aq2.id(R.id.text_eligible).getView().setVisibility(View.VISIBLE);
				aq2.id(R.id.text_eligible).text(eligible);
				setTextViewGravity(R.id.text_eligible, isHeader);
				aq2.id(R.id.text_eligible).textColorId(R.color.black_text);
				if (isPending) {
					aq2.id(R.id.text_eligible).text(pendingStatus);
					aq2.id(R.id.text_eligible).textColorId(R.color.app_primary_color);
				}
			}
			
		}
		
		/**
		 * Does nothing when the id does not resolve to a TextView in the row.
		 */
		private void setTextViewGravity(int id, boolean alignTop){
			TextView tv = aq2.id(id).getTextView();
			if(tv == null) return;
			int gravity = alignTop ? Gravity.TOP : Gravity.CENTER_VERTICAL;
			tv.setGravity(gravity);
		}
	}
	
	
	/**
	 * true selects the rewards tab and false the freq tab; ajaxRecords, the refresh listener and
	 * moveIndicator all read it.
	 */
	private boolean indicatorRecord = true;
	
	public void showRecord(View view) {
		indicatorRecord = true;
		updateIndicatorStyle(indicatorRecord);
	}
	
    public void showFrequency(View view) {
		indicatorRecord = false;
		updateIndicatorStyle(indicatorRecord);
	}

    /**
     * Every call restyles both tabs and refetches, so tapping the already selected tab reloads it
     * too.
     */
    public void updateIndicatorStyle (boolean isRecord) {
        if(isRecord) {
            aq.id(R.id.button_record).background(R.color.gray_tab_selected);
            aq.id(R.id.button_frequency).background(R.color.gray_tab_unselected);
            aq.id(R.id.text_record_tab_title).textColorId(R.color.white);
            aq.id(R.id.text_frequency_tab_title).textColorId(R.color.half_alpa_white);
            aq.id(R.id.image_record_tab_icon).image(R.drawable.record_clicked);
            aq.id(R.id.image_frequency_tab_icon).image(R.mipmap.prize_record_fq_icon_off);
        } else {
            aq.id(R.id.button_record).background(R.color.gray_tab_unselected);
            aq.id(R.id.button_frequency).background(R.color.gray_tab_selected);
            aq.id(R.id.text_record_tab_title).textColorId(R.color.half_alpa_white);
            aq.id(R.id.text_frequency_tab_title).textColorId(R.color.white);
            aq.id(R.id.image_record_tab_icon).image(R.drawable.record_click);
            aq.id(R.id.image_frequency_tab_icon).image(R.mipmap.prize_record_fq_icon_on);
        }
		moveIndicator(true);
		ajaxRecords();
    }

	/**
	 * Slides the indicator to the selected button's left edge within its parent, over 200 ms or
	 * instantly.
	 */
	public void moveIndicator(boolean animate) {
    	int duration = animate ? 200 : 0;
	    final View indicator = aq.id(R.id.layout_tab_indicator).getView();
	    int targetId = indicatorRecord ? R.id.button_record : R.id.button_frequency;
	    int left = aq.id(targetId).getView().getLeft();
	    
	    indicator.animate()
            .translationX(left)
            .setDuration(duration)
            .setListener(null);
	}
}
