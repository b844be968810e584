/*
 * Lists the account's queue tickets and reloads them on resume, on pull-to-refresh and from
 * refreshUI. Every load goes through loadTickets, which shows the swipe spinner and calls
 * ajaxTickets. The busy flag keeps one request in flight. ajaxTicketsCb clears that flag, stops
 * the spinner, keeps only active tickets, fills the adapter, toggles the search prompt and reports
 * the count to a NavDrawerActivity host. Tapping a row opens that ticket's screen, and the search
 * button opens store discovery for queuing.
 */
package com.dorvarel.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.TicketActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Location;
import com.dorvarel.data.Meta;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Store;
import com.dorvarel.data.Ticket;
import com.dorvarel.filter.Feature;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketListFragment extends BaseFragment {

	private TicketAdapter adapter;
	/**
	 * True while a ticket request is pending; it is set in ajaxTickets and cleared first thing in
	 * ajaxTicketsCb.
	 */
	private boolean busy;

	public static TicketListFragment newInstance() {
		return new TicketListFragment();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);

		adapter = new TicketAdapter();

		initView();

		track("My Queuing List page");
	}

	@Override
	public void onResume() {
		super.onResume();

		loadTickets();
	}

	@Override
	protected void refreshUI() {
		AQUtility.debug("Queue refresh!");
		loadTickets();
	}
	private void initView() {
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		swipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color1);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadTickets();
			}
		});

		aq.id(R.id.list).adapter(adapter)
		.itemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Ticket ticket = adapter.getItem(position);
				TicketActivity.start(act, ticket);
			}
		}).getListView();

		// AQuery calls searchClicked by name through reflection, so that method must stay public
		// and take one View.
		aq.id(R.id.btn_search).clicked(this, "searchClicked");
	}
	public void searchClicked(View v) {
		StoreDiscoverActivity.start(act, Feature.queuing);
	}
	private void loadTickets() {
		View listview = aq.id(R.id.swipe_refresh).getView();
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) listview;
		// Posted to run later on the main thread. The spinner turns on even when ajaxTickets
		// returns early because a request is pending; that request's callback then turns it off.
		AQUtility.post(new Runnable() {
			
			@Override
			public void run() {
			refreshLayout.setRefreshing(true);
			}
		});
		ajaxTickets();
	}
	
	private void ajaxTickets() {
		if (busy) {
			return;
		}

		busy = true;

		// The secure base URL gets the locale appended. groupId is fixed at 10000, and fields
		// requests the store and member data that render reads.
		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/queue/ticket.json");
		Map<String, String> params = new HashMap<String, String>();
		params.put("groupId", String.valueOf(10000l));
        params.put("fields","brand,store,member");

		aq.auth(ah).get(url, params, JSONObject.class, this,
                "ajaxTicketsCb");
	}

	public void ajaxTicketsCb(String url, JSONObject json, AjaxStatus status) {
		// Cleared before anything else so that a failed or empty response never blocks the next
		// load.
		busy = false;
		((SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView()).setRefreshing(false);
		if (json != null) {
			JSONArray array = json.optJSONArray("data");
			if (array != null) {
				List<Ticket> ticketList = Data.transform(Ticket.class, array);
				ticketList = Ticket.filterActiveTicket(ticketList);
				updateTickets(ticketList);
				
				// The drawer host gets the filtered size, or 0 when the filter returns null.
				int count = (ticketList != null) ? ticketList.size() : 0;
				if(act instanceof NavDrawerActivity)((NavDrawerActivity)act).requestUpdateTicketCount(count);
			}
		} else {
			AlertUtil.showAlertError(act, status);
		}
	}

	private void updateTickets(List<Ticket> list) {
		adapter.set(list);

        // The search prompt shows only when there are no tickets, and a null list counts as none.
        if(list != null && !list.isEmpty())aq.id(R.id.ll_search).gone();
        else aq.id(R.id.ll_search).visible();
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_ticket_list;
	}
	@Override
	protected int getUIRefreshInterval() {
		return 10 * 1000;
	}


	private class TicketAdapter extends PageAdapter<Ticket> {

		@Override
		protected View render(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = aq.inflate(view, R.layout.list_item_ticket, parent);
			}

			Ticket ticket = getItem(position);

			aq2.recycle(view);

			// get ticket belong store info
			Store store = ticket.getStore();
			String name = "";
			String region = "";
			if (store != null) {
				name = store.getName();

				Location location = store.getLocation();
				if (location != null) {
					region = location.getRegion();
				}
			}
			aq2.id(R.id.text_store_name).text(name);
			aq2.id(R.id.text_store_location).text(region);

			// get ticket queue number info
			long currQueueSeq = -1;
			// Without meta, these defaults apply: range 1000, no prefix, current sequence -1 and
			// wait count 0, which leads to the instant-seat text.
			int waitCount = 0;
			String prefix = "";
			long queueRange = 1000l;

			Meta meta = ticket.getMeta();
			if (meta != null) {
				currQueueSeq = meta.getQueueCurrent();
				// Counts the tickets still ahead; for example, seq 1234 with current 1230 gives 4.
				waitCount = (int) (ticket.getSeq() - currQueueSeq);
				prefix = meta.getQueuePrefix();
				queueRange = meta.getQueueRange();
			}

			// The width is the digit count of range minus one: range 1000 gives 999, so 3.
			int digit = String.valueOf(queueRange-1).length();
			// The sequence wraps at the range, so seq 1234 becomes 234 and seq 1005 becomes 5.
			// Each is passed to leadingZero with width 3, after the prefix.
			String currQueue = prefix + StringUtil.leadingZero(digit, (int) (ticket.getSeq() % queueRange));
			aq2.id(R.id.text_ticket_number).text(currQueue);

			// With tickets still ahead, the field shows the number now served, or -- for a
			// negative current sequence. Otherwise it shows the instant-seat string in smaller
			// text.
			if (waitCount > 0) {
				String text = "--";
				if (currQueueSeq >= 0) {
					text = prefix + StringUtil
                            .leadingZero(digit,(int) (currQueueSeq % queueRange));
				}
				aq2.id(R.id.text_wait_count).text(text).textSize(25f);
			} else {
				aq2.id(R.id.text_wait_count).text(getString(R.string
                        .instant_seat)).textSize(18f);
			}

			// get ticket belong member info
			Profile member = ticket.getMember();
			String fullname = (member != null) ? member.getName() : "";
			aq2.id(R.id.text_owner).text(fullname);

			return view;
		}
	}


}
