/*
 * Shows the user's inbox messages in a swipe-to-refresh list and lets the user enter an edit mode
 * to select and delete messages. Messages are fetched from the message endpoint on every resume
 * and on each pull-to-refresh. The edit flag and selectedMessageIds are shared by the options
 * menu, the click handler and the adapter's checkboxes, so each change to them is followed by
 * notifyDataSetChanged and invalidateOptionsMenu so rows and menu items re-read the state.
 * Deletion runs from onDeleteClick through a confirmation dialog to ajaxDelete and then
 * ajaxDeleteCb, which toggles edit mode off and reloads the list.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.PageAdapter;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.InboxActivity;
import com.dorvarel.activity.MessageActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Action;
import com.dorvarel.data.Message;
import com.dorvarel.manager.MessageManager;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListFragment extends BaseFragment implements BottomToolbarFragment.DeleteClickListener{

	private NotifAdapter adapter;
	private MessageManager mm;
	private List<Message> messages;
	/**
	 * Static and shared by all rows; it renders delivery times as day/month/year, and the fixed US
	 * locale keeps the digits the same on every device.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	private boolean edit;
	/**
	 * Ids of the rows ticked in edit mode; switchMode, selectNone and selectAllMessages each clear
	 * it before changing it.
	 */
	private List<String> selectedMessageIds;
	
	

	/**
	 * Show List of Message
	 * @return MessageListFragment
	 */
	public static MessageListFragment newInstance(){
		MessageListFragment fragment = new MessageListFragment();		
		return fragment;
	}

	@Override
	protected int getContainerView() {
		return R.layout.fragment_notification_list;
	}
	@Override
	public void 


	onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getMenu(), menu);
		super.onCreateOptionsMenu(menu, inflater); 	

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		if(edit){//mode edit
			MenuItem editItem = menu.findItem(R.id.menu_edit);
			editItem.setVisible(false);
			// Select-all hides only once every message is ticked, for example 3 of 3; the size
			// check keeps an empty list (0 equals 0) on select-all.
			if(selectedMessageIds.size() > 0 && selectedMessageIds.size() == messages.size()){
				menu.findItem(R.id.menu_select_all).setVisible(false);
				menu.findItem(R.id.menu_select_none).setVisible(true);
			}
			else{
				menu.findItem(R.id.menu_select_all).setVisible(true);
				menu.findItem(R.id.menu_select_none).setVisible(false);
			}
		}
		else{
			//normal mode
			if(messages != null && messages.size() > 0){
				MenuItem editItem = menu.findItem(R.id.menu_edit);
				editItem.setVisible(true);
			}
			else{
				MenuItem editItem = menu.findItem(R.id.menu_edit);
				editItem.setVisible(false);
			}
			menu.findItem(R.id.menu_select_all).setVisible(false);
			menu.findItem(R.id.menu_select_none).setVisible(false);

		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_edit:
			switchMode();
			break;
		case R.id.menu_select_all:
			selectAllMessages();			
			break;
		case R.id.menu_select_none:
			selectNone();
			break;

		}
		// Each case falls through to super, so the returned value comes from the base class even
		// for items handled here.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Rebuilds the selection from the current messages list rather than adding to it, so no id is
	 * added twice.
	 */
	private void selectAllMessages(){
		selectedMessageIds.clear();
		for(Message n : messages){
			selectedMessageIds.add(n.getId());
		}
		updateDeleteColor();

		act.invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}
	private void selectNone(){
		selectedMessageIds.clear();
		updateDeleteColor();
		adapter.notifyDataSetChanged();
		act.invalidateOptionsMenu();
	}
	/**
	 * Lets the host leave edit mode; it does nothing when the fragment is already in normal mode.
	 */
	public void cancelEdit(){
		if(edit){
			switchMode();
		}
	}

	/**
	 * Clearing before the toggle makes each new edit session start with nothing ticked; the
	 * adapter refresh shows or hides checkboxes and the menu invalidation swaps the edit and
	 * select items.
	 */
	private void switchMode(){			
		selectedMessageIds.clear();
		edit = !edit;
		updateDeleteColor();
		adapter.notifyDataSetChanged();
		act.invalidateOptionsMenu();
		if(act instanceof NavDrawerActivity){
			((NavDrawerActivity)act).switchMode(edit);
		}
		if(act instanceof InboxActivity){
			((InboxActivity)act).switchMode(edit);
		}

	}
	private void updateDeleteColor(){
		if(act instanceof NavDrawerActivity){
			((NavDrawerActivity) act).requestUpdateDeleteColor(!selectedMessageIds.isEmpty());
		}

	}
	@Override
	protected void init(Bundle savedInstanceState) {
		adapter = new NotifAdapter();
		// An options menu is requested only when getMenu returns a real resource id.
		setHasOptionsMenu(getMenu() != 0);
		edit = false;
		selectedMessageIds = new ArrayList<String>();

		aq.id(R.id.list).adapter(adapter).itemClicked(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				AQUtility.debug("item clicked");
				Message n = adapter.getItem(pos);
				Action action = n.getAction();
				// In edit mode a tap toggles the row's selection instead of opening the message.
				if(edit){//mode edit 
					if(selectedMessageIds.contains(n.getId())){
						selectedMessageIds.remove(n.getId());
					}
					else{
						selectedMessageIds.add(n.getId());
					}
					act.invalidateOptionsMenu();
					updateDeleteColor();
				}
				else{
					// Ticket actions mark the message read locally and hand the ticket id to the
					// host, which is cast to BaseActivity; any other message opens
					// MessageActivity.
					if(action != null && "ticket".equals(action.getAction())) {
						mm = MessageManager.getManager(ProfileManager.getDefaultProfile());
						mm.read(n.getId());
						adapter.notifyDataSetChanged();
						String tid = action.getTicketId();
						((BaseActivity)act).handleTicketPush(tid);
					}
					else{
						MessageActivity.start(act, n);
					}
				}

				// Redraws the tapped row so its checkbox or unread dot reflects the change.
				adapter.notifyDataSetChanged();
			}

		});

		SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();		
		mSwipeRefreshLayout.setColorSchemeResources(R.color.app_primary_color);

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				reloadNotification();
			}
		});
		// The adapter's render calls mm.hasRead, so mm is set here for the default profile before
		// the first load.
		mm = MessageManager.getManager(ProfileManager.getDefaultProfile());

	}
	/**
	 * The spinner is turned on through AQUtility.post so it also shows when a reload starts
	 * outside a pull gesture; ajaxInboxCb turns it off.
	 */
	private void reloadNotification(){
		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();
		AQUtility.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		ajaxInbox();


	}
	/**
	 * Renders one message per row, reusing convertView when given and pointing aq2 at the row
	 * before setting its views.
	 */
	private class NotifAdapter extends PageAdapter<Message>{

		@Override
		protected View render(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null){
				view = aq.inflate(convertView, R.layout.list_item_notification, parent);
			}
			else{
				view = convertView;
			}
			Message n = getItem(position);
			aq2.recycle(view);
			// The unread dot follows the manager's read record, which is why a tapped ticket row
			// loses its dot right after mm.read.
			if(mm.hasRead(n.getId())){
				aq2.id(R.id.image_unread).gone();
			}
			else{
				aq2.id(R.id.image_unread).visible();
			}
			aq2.id(R.id.tv_notif_title).text(n.getTitle());
			// A body whose mime is "html" is parsed with Html.fromHtml; any other body is shown as
			// plain text.
			if("html".equals(n.getMime())){
				aq2.id(R.id.tv_notif_desc).text(Html.fromHtml(n.getBody()));
			}
			else{
				aq2.id(R.id.tv_notif_desc).text(n.getBody());
			}
			Date date = new Date();
			// getDelivery is used as milliseconds since the epoch.
			date.setTime(n.getDelivery());
			aq2.id(R.id.tv_notif_date).text(dateFormat.format(date));

			if(edit){//mode edit 
				aq2.id(R.id.checkbox).visible().checked(selectedMessageIds.contains(n.getId()));
			}
			else{
				// Unchecking the hidden box stops a recycled row from carrying a tick into a later
				// edit session.
				aq2.id(R.id.checkbox).gone().checked(false);
			}

			return view;
		}

	}
	/**
	 * Swaps the adapter data and shows the empty text when the list is null or empty.
	 */
	private void updateMessages(List<Message> messages){
		adapter.set(messages);
		if(messages == null || messages.isEmpty()){
			aq.id(R.id.text_empty).visible();
		}
		else{
			aq.id(R.id.text_empty).gone();
		}
	}
	private void ajaxInbox(){


		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/message.json");
		// AQuery calls back by method name, so ajaxInboxCb must stay public with this parameter
		// list.
		aq.auth(ah).get(url, null, JSONObject.class, this, "ajaxInboxCb");
	}
	/**
	 * Stops the spinner first whatever the outcome; in edit mode the selection is cleared because
	 * the list behind it is replaced. A reply without a data array leaves the current list in
	 * place.
	 */
	public void ajaxInboxCb(String url, JSONObject json, AjaxStatus status){

		final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) aq.id(R.id.swipe_refresh).getView();		
		if(refreshLayout != null) refreshLayout.setRefreshing(false);

		if(edit){
			selectNone();
		}
		if(json != null){	
			JSONArray data = json.optJSONArray("data");
			if(data != null){
				messages = Data.transform(Message.class, data);
				AQUtility.debug("messages", messages);
				updateMessages(messages);
				act.invalidateOptionsMenu();
				if(act instanceof NavDrawerActivity){
					((NavDrawerActivity)act).requestUpdateMessageCount(mm.getUnreadCount(messages));
				}
			}			
		}
		else{
			AlertUtil.showAlertError(act, status);
		}

	}
	@Override
	public void onResume(){
		super.onResume();
		adapter.notifyDataSetChanged();
		// Reloads on every resume so messages read or deleted elsewhere are reflected.
		ajaxInbox();
	}
	private void ajaxDelete(){


		String url = URLRecords.addUrlLocale(SECURE + "/api/v1/mx1/message.json");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("method", "delete");
		// Selected ids go comma-joined, for example ids a and b become "a,b".
		params.put("ids", StringUtil.join(selectedMessageIds, ","));
		aq.progress(act.getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, this, "ajaxDeleteCb");
	}

	/**
	 * switchMode toggles the flag, and it is called here to leave the edit mode the delete was
	 * started from, whether or not the request worked.
	 */
	public void ajaxDeleteCb(String url, JSONObject json, AjaxStatus status){
		//switch out of edit mode
		switchMode();
		if(json != null){			
			//refresh
			reloadNotification();

		}
		else{
			AlertUtil.showAlertError(act, status);
		}

	}
	@Override
	public void onDeleteClick() {
		// With nothing selected no dialog is shown.
		if(selectedMessageIds.size() > 0){
			ButtonProperties.OnClickListener listener = new ButtonProperties.OnClickListener() {

				@Override
				public boolean onClick(DialogInterface dialog, int which) {
					// The positive button starts the delete; any other button just dismisses the
					// dialog.
					if(which == DialogInterface.BUTTON_POSITIVE){
						ajaxDelete();
					}
					else{
						dialog.dismiss();
					}
					return true;
				}
			};

			// The selection count is passed as a string into the message text.
			String msg = getString(R.string.detele_message,  ""+selectedMessageIds.size());
			BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
			builder.setMessage(msg)
			.setPositiveButton(getString(R.string.remove),  listener)
			.setNegativeButton(getString(R.string.cancel), listener);

			Dialog dialog = builder.create();
			aq.show(dialog);	
		}

	}
	/**
	 * Returns true when the press was used to leave edit mode, false to let the caller handle it;
	 * the home menu item calls it and ignores the result.
	 */
	public boolean onBackPressed(){
		if(edit){
			switchMode();
			return true;
		}
		return false;
	}
	@Override
	protected int getMenu() {
		return R.menu.messagelist_menu;
	}

}
