/*
 * Drives one store's table-booking screen. It reads a brand and a store from the launching intent,
 * and it stops with a toast if either is missing. The first reservation-list request sets the
 * bookable dates and the seat range. After that, each change of date or seat count asks the server
 * again for that day's lists, and the time picker offers the slots of the list whose seat range
 * covers the current count. Submit checks the form, shows a confirmation dialog and posts the
 * reservation. State shared across these steps: seats, selectedDate, selectedTime,
 * reservationLists and selectedReservationList; a date must be picked before seats can change.
 */
package com.dorvarel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elvovia.base.data.Data;
import com.elvovia.util.AppUtility;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseActivity;
import com.dorvarel.MainApplication;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Profile;
import com.dorvarel.data.Reservation;
import com.dorvarel.data.ReservationList;
import com.dorvarel.data.Slot;
import com.dorvarel.data.Store;
import com.dorvarel.filter.Feature;
import com.dorvarel.fragment.EnterSeatFragment;
import com.dorvarel.fragment.StoreHeaderFragment;
import com.dorvarel.interfaces.IEnterSeatActivity;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.ui.dialog.ReservationDialog;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IEnterSeatActivity so that a seat-entry fragment can hand back a typed seat count
 * through onSubmitSeat.
 */
public class BookingActivity extends BaseActivity implements IEnterSeatActivity
{
	/**
	 * Intent extra keys that start writes and init reads; both extras must be present or the
	 * activity finishes at once.
	 */
	private static final String INTENT_BRAND = "intent.brand";
	private static final String INTENT_STORE = "intent.store";
	
	/**
	 * Static formatters shared by every instance. The request formats are pinned to Locale.US so
	 * the query strings keep a fixed shape, while the two display formats follow the app locale.
	 */
	private static final SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a", Locale.US);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy (EEEE)", AppUtility.getAppLocale(MainApplication.getApp()));
	private static final SimpleDateFormat dialogDateFormat = new SimpleDateFormat("dd/MM/yyyy\nEEEE", AppUtility.getAppLocale(MainApplication.getApp()));
	/**
	 * Gives minute precision with no zone, so a start at 19:30 local time is sent as the date
	 * followed by T19:30.
	 */
	private static final SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
	
	private Brand brand;
	private Store store;
	
	/**
	 * Epoch-millisecond days taken from the first reservation list; while this is null,
	 * dateClicked does nothing.
	 */
	private List<Long> availableDates;
	/**
	 * min and max bound the seat count that the plus and minus buttons produce; seats starts at
	 * min once the lists load.
	 */
	private int min, max, seats;
	/**
	 * Holds the picked day and, after a time is chosen, its hour and minute; null means no date
	 * has been picked yet.
	 */
	private Calendar selectedDate;
	/**
	 * True only after a slot is picked and while a loaded list still offers that slot for the
	 * current seat count.
	 */
	private boolean selectedTime;

	/**
	 * Lists for the selected day and seat count, replaced by each ajaxSlotsCb; they are separate
	 * from the first load, which only feeds dates and limits.
	 */
	private List<ReservationList> reservationLists;
	/**
	 * Set as a side effect of every findAvailableSlots call; ajaxBooking reads its duration.
	 */
	private ReservationList selectedReservationList;

	@Override
	protected void init(Bundle savedInstanceState)
	{
		// get(...) is expected to return null when the extra is absent, and the check below relies
		// on that.
		store = get(Store.class, INTENT_STORE);
		brand = get(Brand.class, INTENT_BRAND);

		if (brand != null && store != null)
		{
			selectedDate = null;
			selectedTime = false;

			track("Reservation page");
			initAppBar(R.id.toolbar, R.string.booking_title);
			initView();
			// Asks for the store's lists with no seat or date filter, so only dates and seat
			// limits come from this first call.
			ajaxReservationList();
		}
		else
		{
			showToast(R.string.msg_internal_error);
			finish();
		}
	}

	@Override
	public void onSubmitSeat(int seats)
	{
		// Takes the count from the seat fragment without clamping, then closes that fragment if it
		// is on the back stack.
		this.seats = seats;
		updateSeats();
		if (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStackImmediate();
		}

		// Slots depend on both day and seats, so they are reloaded only when a day already exists.
		if (selectedDate != null)
		{
			ajaxSlots();
		}
	}

	private void ajaxReservationList()
	{
		String custUrl = SECURE + "/api/v1/reserve/list.json";
		final String URL = URLRecords.addUrlLocale(custUrl);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeId", store.getId());

		aq.progress(getProgressDialog()).get(URL, params, JSONObject.class, BookingActivity.this, "ajaxReservationListCb");
	}

	/**
	 * Named callback that the query library calls through reflection; the string in
	 * ajaxReservationList must match this method name.
	 */
	public void ajaxReservationListCb(String url, JSONObject jo, AjaxStatus status)
	{
		if (jo != null)
		{
			JSONArray data = jo.optJSONArray("data");
			if (data != null)
			{
				// A missing data array leaves dates and limits as they were, whereas an empty
				// array goes into initReservation's else branch.
				List<ReservationList> lists = Data.transform(ReservationList.class, data);
				initReservation(lists);
			}
		}
		else
		{
			int errorCode = status.getCode();
			// Codes 604 and 403 get a blocking choice dialog; every other failure gets the generic
			// error alert.
			if (errorCode == 604 || errorCode == 403)
			{
				showFullDialog(status);
			}
			else
			{
				AlertUtil.showAlertError(BookingActivity.this, status);
			}
		}
	}

	/**
	 * Non-cancelable dialog with two choices. The positive button only dismisses, so the user
	 * stays to pick another time; the negative button closes this screen and opens store discovery
	 * for reservations.
	 */
	private void showFullDialog(AjaxStatus status)
	{
		final int errorCode = status.getCode();
		ButtonProperties.OnClickListener buttonListener = new ButtonProperties.OnClickListener()
		{
			@Override
			public boolean onClick(DialogInterface dialog, int which)
			{
				if (which != DialogInterface.BUTTON_POSITIVE)
				{
					finish();
					StoreDiscoverActivity.start(BookingActivity.this, Feature.reservation);
				}
				return true;
			}
		};

		// Uses the error body first and falls back to the status message when that is empty.
		String msg = status.getError();
		if (TextUtils.isEmpty(msg))
		{
			msg = status.getMessage();
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(BookingActivity.this);
		builder.setTitle(getString(R.string.alert) + "(" + errorCode + ")");
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.reschedule_time), buttonListener);
		builder.setNegativeButton(getString(R.string.find_another_store), buttonListener);
		builder.create().show();
	}

	/**
	 * Only the first list supplies dates and limits. With no lists, min and max both become 0, so
	 * seats is fixed at 0 and the date picker stays inert.
	 */
	private void initReservation(List<ReservationList> lists)
	{
		if (lists != null && lists.size() > 0)
		{
			ReservationList list = lists.get(0);
			availableDates = list.getDates();
			min = list.getMin();
			max = list.getMax();
		}
		else
		{
			availableDates = null;
			min = 0;
			max = 0;
		}

		// Resets the seat count to the list minimum. For example, limits of 2 to 6 show 2.
		seats = min;
		updateSeats();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Wires the buttons to handlers by method name and draws the default text before any data
	 * arrives.
	 */
	private void initView()
	{
		updateHeader();

		fillProfile();

		aq.id(R.id.btn_minus).clicked(this, "minusClicked");
		aq.id(R.id.btn_plus).clicked(this, "plusClicked");
		updateSeats();
		aq.id(R.id.btn_reservation_date).clicked(this, "dateClicked");
		aq.id(R.id.text_reservation_time).clicked(this, "timeClicked");
		updateDate();
		updateTime();
		aq.id(R.id.btn_submit).clicked(this, "submitClicked");
	}

	private void updateHeader()
	{
		// Replaces the header fragment rather than adding one, so calling this again leaves a
		// single header.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_header, StoreHeaderFragment.newInstance(this.brand, this.store, true, false)).commit();
	}

	/**
	 * Opens the seat-entry fragment with the current limits; addToBackStack lets onSubmitSeat or
	 * Back pop it.
	 */
	public void seatsClicked(View widget)
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.frame, EnterSeatFragment.newInstance(min, max, seats)).addToBackStack(null).commit();
	}

	/**
	 * Lowers seats by one, never below min. For example, with min 2 and seats 2 it stays 2.
	 */
	public void minusClicked(View widget)
	{
		// Without a day there is nothing to reload, so the click is refused with a toast.
		if (selectedDate == null)
		{
			showToast(getString(R.string.please_select_date_first));
			return;
		}

		if (seats > min)
		{
			--seats;
		}
		else
		{
			seats = min;
		}
		updateSeats();
		
		// hasAvailableSlot is false whenever no time is chosen, so this line keeps a chosen time
		// only if a loaded list still offers it for the new count.
		selectedTime = hasAvailableSlot(selectedDate);
		updateTime();
		
		if (selectedDate != null)
		{
			ajaxSlots();
		}
	}

	/**
	 * Mirror of minusClicked: raises seats by one, never above max. For example, with max 6 and
	 * seats 6 it stays 6.
	 */
	public void plusClicked(View widget)
	{
		if (selectedDate == null)
		{
			showToast(getString(R.string.please_select_date_first));
			return;
		}

		if (seats < max)
		{
			++seats;
		}
		else
		{
			seats = max;
		}
		updateSeats();
		
		selectedTime = hasAvailableSlot(selectedDate);
		updateTime();
		
		if (selectedDate != null)
		{
			ajaxSlots();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void updateSeats()
	{
		aq.id(R.id.text_seats).text(String.valueOf(seats));
	}

	/**
	 * Builds one label per available day in the same order as availableDates, so a row's position
	 * maps straight back to its timestamp.
	 */
	public void dateClicked(View widget)
	{
		if (availableDates == null)
		{
			return;
		}

		Calendar cal = selectedDate != null ? selectedDate : Calendar.getInstance();
		String[] dates = new String[availableDates.size()];
		for (int i = 0; i < availableDates.size(); i++)
		{
			long date = availableDates.get(i);
			dates[i] = displayDateFormat.format(new Date(date));
		}
		BaseDialog.Builder builder = new BaseDialog.Builder(BookingActivity.this);
		builder.setTitle(getString(R.string.please_select));
		builder.setItems(dates, new ListContent.OnItemClickListener<String>()
		{
			@Override
			public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, String item, int position, View view)
			{
				// Only year, month and day are copied from the chosen timestamp, through
				// selectDate.
				long date = availableDates.get(position);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(date);
				selectDate(c);
				return true;
			}
		});
		builder.setCancelable(true);
		builder.setNegativeButton(getString(R.string.cancel), null);
		
		Dialog dialog = builder.create();
		aq.show(dialog);
	}

	private void selectDate(Calendar cal)
	{
		selectDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Reuses the existing Calendar, so an earlier hour and minute survive a change of day until a
	 * new slot is picked.
	 */
	private void selectDate(int year, int month, int day)
	{
		if (selectedDate == null)
		{
			selectedDate = Calendar.getInstance();
		}
		selectedDate.set(Calendar.YEAR, year);
		selectedDate.set(Calendar.MONTH, month);
		selectedDate.set(Calendar.DAY_OF_MONTH, day);

		updateDate();

		if (selectedDate != null)
		{
			ajaxSlots();
		}
	}
	
	/**
	 * Returns the first list whose inclusive seat range holds seats. For example, with seats 4 and
	 * ranges 1 to 2 and 3 to 6, it returns the second list.
	 */
	private ReservationList findReservationList()
	{
		if (reservationLists != null)
		{
			for (ReservationList reservationList : reservationLists)
			{
				if (seats >= reservationList.getMin() && seats <= reservationList.getMax())
				{
					return reservationList;
				}
			}
		}
		return null;
	}

	/**
	 * Does nothing when no list matches the seat count or that list has no slots.
	 */
	public void timeClicked(View widget)
	{
		List<Slot> availableSlots = findAvailableSlots();
		
		if (availableSlots != null && !availableSlots.isEmpty())
		{
			showTimePickDialog(availableSlots);
		}
		else
		{
			return;
		}
	}
	
	private List<Slot> findAvailableSlots()
	{
		// Side effect: stores the matched list, and ajaxBooking later takes its duration from it.
		selectedReservationList = findReservationList();
		
		if (selectedReservationList != null)
		{
			return selectedReservationList.getAvailableSlots();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Labels each slot by its start time only. Picking one copies that hour and minute into
	 * selectedDate and zeroes the seconds, so the booking start falls on a whole minute.
	 */
	private void showTimePickDialog(List<Slot> availableSlots)
	{
		final List<Slot> available = availableSlots;
		String[] times = new String[available.size()];
		for (int i = 0; i < available.size(); i++)
		{
			Slot slot = available.get(i);
			times[i] = displayTimeFormat.format(slot.getStart());
		}

		BaseDialog.Builder builder = new BaseDialog.Builder(BookingActivity.this);
		builder.setShowLogo(true);
		builder.setCancelable(true);
		builder.setItems(times, new ListContent.OnItemClickListener<String>()
		{
			@Override
			public boolean onItemClick(DialogInterface dialog, AdapterView<?> parent, String item, int position, View view)
			{
				Date time = available.get(position).getStart();
				Calendar cal = Calendar.getInstance();
				cal.setTime(time);
				// selectedDate is not null here because slots are loaded only after a day is
				// picked.
				selectedDate.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				selectedDate.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
				selectedDate.set(Calendar.SECOND, 0);
				selectedDate.set(Calendar.MILLISECOND, 0);
				selectedTime = true;
				
				updateTime();
				return true;
			}
		});
		
		Dialog dialog = builder.create();
		aq.show(dialog);
	}

	/**
	 * Shows the placeholder prompt until a day exists.
	 */
	private void updateDate()
	{
		if (selectedDate == null)
		{
			aq.id(R.id.text_reservation_date).text(getString(R.string.please_select));
		}
		else
		{
			aq.id(R.id.text_reservation_date).text(displayDateFormat.format(selectedDate.getTime()));
		}
	}

	/**
	 * Asks for one whole day at the current seat count. For a picked day D at 19:30, from becomes
	 * D then T00:00 and to becomes the next day then T00:00.
	 */
	private void ajaxSlots()
	{
		final Calendar start = Calendar.getInstance();
		start.setTimeInMillis(selectedDate.getTimeInMillis());
		// Works on a copy so that the time chosen in selectedDate is not erased.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);

		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(start.getTimeInMillis());
		// Adding a calendar day rather than 24 hours still lands on midnight across a
		// daylight-saving shift.
		end.add(Calendar.DAY_OF_MONTH, 1);

		String custUrl = SECURE + "/api/v1/reserve/list.json";
		String url = URLRecords.addUrlLocale(custUrl);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeId", store.getId());
		params.put("seats", this.seats);
		params.put("from", dateFormat.format(start.getTime()) + "T00:00");
		params.put("to", dateFormat.format(end.getTime()) + "T00:00");

		aq.progress(getProgressDialog()).get(url, params, JSONObject.class, BookingActivity.this, "ajaxSlotsCb");
	}

	/**
	 * Named reflective callback for ajaxSlots, which reuses the list endpoint with seats and a
	 * date range.
	 */
	public void ajaxSlotsCb(String url, JSONObject jo, AjaxStatus status)
	{
		if (jo != null)
		{
			JSONArray data = jo.optJSONArray("data");
			if (data != null)
			{
				// A missing data array keeps the previous lists, while a failed request clears
				// them.
				reservationLists = Data.transform(ReservationList.class, data);
			}
		}
		else
		{
			reservationLists = null;
			int errorCode = status.getCode();
			if (errorCode == 604 || errorCode == 403)
			{
				showFullDialog(status);
			}
			else
			{
				AlertUtil.showAlertError(BookingActivity.this, status);
			}
		}
		
		// Runs after success or failure. When the chosen time is not offered, or no time was
		// chosen, the time is cleared and the label refreshed. If the seat count then has no slots
		// at all, the referral dialog appears, except when the code is 604.
		boolean hasAvailableSlot = hasAvailableSlot(selectedDate);
		if (!hasAvailableSlot)
		{
			selectedTime = false;
			updateTime();
			
			if (!selectedTime)
			{
				List<Slot> slots = findAvailableSlots();
				if ((slots == null || slots.size() <= 0))
				{
					if (status.getCode() == 604)
					{
						return;
					}
					String msg = getString(R.string.search_nearby_or_keep_waiting);
					showReferralDialog(msg);
				}
			}
		}
	}
	
	/**
	 * The cal argument gives the moment checked; the flags guard against checking before a day and
	 * time exist.
	 */
	private boolean hasAvailableSlot(Calendar cal)
	{
		if (reservationLists != null && selectedDate != null && selectedTime)
		{
			for (ReservationList reservationList : reservationLists)
			{
				if (reservationList.hasAvailableSlot(this.seats, cal.getTime()))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * With no time chosen, the label shows a prompt when slots exist and stays blank otherwise;
	 * this also refreshes selectedReservationList.
	 */
	private void updateTime()
	{
		if (!selectedTime)
		{
			List<Slot> slots = findAvailableSlots();
			if (slots != null && slots.size() > 0)
			{
				aq.id(R.id.text_reservation_time).text(getString(R.string.please_select));
			}
			else
			{
				aq.id(R.id.text_reservation_time).text("");
			}
		}
		else
		{
			aq.id(R.id.text_reservation_time).text(displayTimeFormat.format(selectedDate.getTime()));
		}
	}
	
	/**
	 * Non-cancelable dialog offering store discovery on the negative button or continued waiting
	 * on the positive one. Only the negative button leaves the screen, and it starts discovery
	 * from the application context before finishing.
	 */
	public void showReferralDialog(String message)
	{
		ButtonProperties.OnClickListener buttonListener = new ButtonProperties.OnClickListener()
		{
			@Override
			public boolean onClick(DialogInterface dialog, int which)
			{
				if (which != DialogInterface.BUTTON_POSITIVE)
				{
					if (which == DialogInterface.BUTTON_NEGATIVE)
					{
						StoreDiscoverActivity.start(getApplication(), Feature.reservation);
						finish();
					}
				}
				return true;
			}
		};

		BaseDialog.Builder builder = new BaseDialog.Builder(BookingActivity.this);
		builder.setMessage(message);
		
		builder.setNegativeButton(R.string.search_restaurants1, buttonListener);
		builder.setPositiveButton(R.string.keep_waiting1, buttonListener);
		builder.setCancelable(false);
		
		Dialog dialog = builder.create();
		aq.show(dialog);
	}
	
	/**
	 * Picks the first loaded list that offers the exact chosen moment for the current seats; it
	 * needs selectedDate to be non-null.
	 */
	private ReservationList findSelectedReservationList()
	{
		if (reservationLists != null && !reservationLists.isEmpty())
		{
			for (ReservationList reservationList : reservationLists)
			{
				if (reservationList.hasAvailableSlot(this.seats, selectedDate.getTime()))
				{
					return reservationList;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * The confirmation dialog shows the summary, and ajaxBooking runs only from its button
	 * callback.
	 */
	public void submitClicked(View widget)
	{
		closeKeyboard();
		if (valid())
		{
			ReservationList reservationList = findSelectedReservationList();
			if (reservationList == null)
			{
				// Falls back to the first loaded list so that terms can still be shown when no
				// list matches the chosen moment.
				reservationList = reservationLists.get(0);
			}

			String tnc = reservationList != null ? reservationList.getTnc() : null;
			String date = dialogDateFormat.format(selectedDate.getTime());
			String time = displayTimeFormat.format(selectedDate.getTime());
			String lastName = aq.id(R.id.edit_last_name).getText().toString();
			String firstName = aq.id(R.id.edit_first_name).getText().toString();
			// The name is shown family name first, whereas the request sends given name first,
			// separated by a comma.
			String name = lastName + " " + firstName;
			String phone = aq.id(R.id.edit_phone).getText().toString();

			Dialog dialog = ReservationDialog.createDialog(this, tnc, date, time, seats, name, phone, new ButtonProperties.OnClickListener()
			{
				@Override
				public boolean onClick(DialogInterface dialog, int which)
				{
					ajaxBooking();
					return true;
				}
			});
			aq.show(dialog);
		}
	}

	/**
	 * Checks in a fixed order and stops at the first failure: date, time, last name, first name,
	 * phone presence, then phone format.
	 */
	private boolean valid()
	{
		String phone = aq.id(R.id.edit_phone).getText().toString();

		if (selectedDate == null)
		{
			showToast(getString(R.string.please_select_date));
			return false;
		}
		if (!selectedTime)
		{
			showToast(getString(R.string.please_select_time));
			return false;
		}
		if (TextUtils.isEmpty(aq.id(R.id.edit_last_name).getText().toString()))
		{
			showToast(R.string.prompt_no_last_name);
			return false;
		}
		if (TextUtils.isEmpty(aq.id(R.id.edit_first_name).getText().toString()))
		{
			showToast(R.string.prompt_no_first_name);
			return false;
		}
		if (TextUtils.isEmpty(phone))
		{
			showToast(R.string.prompt_no_phone_input);
			return false;
		}
		if (!StringUtil.isValidPhoneNumber(phone))
		{
			AlertUtil.showAlert(BookingActivity.this, getString(R.string.alert), getString(R.string.check_phone_number));
			return false;
		}

		return true;
	}

	/**
	 * Pre-fills the contact fields from the default profile. CRM names win over the profile's own
	 * names, and all fields stay empty without a profile.
	 */
	private void fillProfile()
	{
		Profile profile = ProfileManager.getDefaultProfile();
		String phone = "", lastName = "", firstName = "";
		if (profile != null)
		{
			phone = profile.getPhone();
			Crm crm = profile.getCrm();
			if (crm != null)
			{
				firstName = crm.getGivenName();
				lastName = crm.getFamilyName();
			}
			else
			{
				firstName = profile.getFirstName();
				lastName = profile.getLastName();
			}
		}

		aq.id(R.id.edit_phone).text(phone);
		aq.id(R.id.edit_last_name).text(lastName);
		aq.id(R.id.edit_first_name).text(firstName);
	}

	/**
	 * End equals start plus the duration of the list last matched by findAvailableSlots. For
	 * example, a start of 19:30 with a duration of 90 gives 21:00.
	 */
	private void ajaxBooking()
	{
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(selectedDate.getTimeInMillis());
		// default duration of 60 minutes when no reservation list was chosen
		end.add(Calendar.MINUTE, (int) (selectedReservationList == null ? 60L : selectedReservationList.getDuration()));

		String phone = aq.id(R.id.edit_phone).getText().toString();
		String lastName = aq.id(R.id.edit_last_name).getText().toString();
		String firstName = aq.id(R.id.edit_first_name).getText().toString();
		// The customer value is the given name and family name joined by a comma.
		String customer = firstName + "," + lastName;

		String custUrl = SECURE + "/api/v1/reserve/reservation.json";
		String url = URLRecords.addUrlLocale(custUrl);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeId", store.getId());
		params.put("seats", this.seats);
		params.put("start", fullFormat.format(selectedDate.getTime()));
		params.put("end", fullFormat.format(end.getTime()));
		params.put("phone", phone);
		params.put("customer", customer);

		// Unlike the list requests, this call sends the auth handler ah and uses ajax with the
		// parameter map.
		aq.progress(getProgressDialog()).auth(ah).ajax(url, params, JSONObject.class, BookingActivity.this, "ajaxBookingCb");
	}

	/**
	 * On success it finishes, opens the reservations page and then the new reservation's details.
	 * On failure, 403 gets the full dialog, 604 shows its error text as a referral prompt when
	 * present, and everything else gets the generic alert.
	 */
	public void ajaxBookingCb(String url, JSONObject jo, AjaxStatus status)
	{
		if (jo != null)
		{
			JSONObject data = jo.optJSONObject("data");
			if (data != null)
			{
				Reservation reservation = Data.transform(Reservation.class, data);
				if (reservation != null)
				{
					finish();
					NavDrawerActivity.start(this, NavDrawerActivity.Page.MY_RESERVATIONS);
					ReservationDetailActivity.start(BookingActivity.this, reservation);
				}
			}
		}
		else
		{
			int errorCode = status.getCode();
			if (errorCode == 403)
			{
				showFullDialog(status);
			}
			else if (errorCode == 604)
			{
				// With no error text there is nothing to put in the referral dialog, so the
				// generic alert is used.
				if (TextUtils.isEmpty(status.getError()))
				{
					AlertUtil.showAlertError(this, status);
				}
				else
				{
					showReferralDialog(status.getError());
				}
			}
			else
			{
				AlertUtil.showAlertError(BookingActivity.this, status);
			}
		}
	}
	
	/**
	 * Entry point; Brand and Store must fit Intent extras, which init reads back with the same
	 * keys.
	 */
	public static void start(Context context, Brand brand, Store store)
	{
		Intent intent = new Intent(context, BookingActivity.class);
		intent.putExtra(INTENT_BRAND, brand);
		intent.putExtra(INTENT_STORE, store);
		context.startActivity(intent);
	}

	/**
	 * A touch outside the focused text field clears its focus and hides the keyboard. Exceptions
	 * are logged so that the event is still dispatched.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		try
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				View v = getCurrentFocus();
				if (v instanceof EditText)
				{
					Rect outRect = new Rect();
					v.getGlobalVisibleRect(outRect);
					if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
					{
						v.clearFocus();
						closeKeyboard();
					}
				}
			}
		}
		catch (Exception e)
		{
			AQUtility.debug(e);
		}

		// Always passes the event on, so taps still reach the buttons.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Layout that supplies every view id used through aq.
	 */
	@Override
	protected int getLayout()
	{
		return R.layout.activity_booking;
	}
}
