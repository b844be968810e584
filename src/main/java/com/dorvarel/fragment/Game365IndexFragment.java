/*
 * Drives the lucky-draw home screen. On each resume it may first show a blocking popup when the
 * lottery is off, then it refreshes the profile and rebuilds the points dashboard from it.
 * initPointView picks one of three states (off; on with no draws; ready with draws) and creates
 * the three button helpers to match. refreshUI then animates those helpers and the face image over
 * a four-step cycle driven by the periodic UI refresh. The main container stays hidden after init
 * and pause until a profile callback arrives, and tapping draw reads the cached profile's CRM
 * balance to offer one or five draws.
 */
package com.dorvarel.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.BaseFragment;
import com.dorvarel.activity.Game365DrawActivity;
import com.dorvarel.activity.GameInfoActivity;
import com.dorvarel.activity.MyOfferActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Crm;
import com.dorvarel.data.Profile;
import com.dorvarel.manager.LotteryManager;
import com.dorvarel.ui.RewardDashBoard;
import com.dorvarel.ui.TriggerButtonHelper;
import com.dorvarel.ui.dialog.BaseDialog;
import com.dorvarel.ui.dialog.ButtonProperties;
import com.dorvarel.ui.dialog.ListContent;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Game365IndexFragment extends BaseFragment {
	
	/**
	 * Spending target shown in labels and passed to the info screen; it stays 0 until a profile
	 * callback sets it in initPointView.
	 */
	private double base;
	/**
	 * Display states chosen in initPointView: OFF when the lottery flag is off, ON when it is on
	 * but no draw chances exist, READY when at least one chance exists.
	 */
	private static final int LOTTERY_OFF = 0;
	private static final int LOTTERY_ON = 1;
	private static final int LOTTERY_READY = 2;
	
	/**
	 * Starts as OFF, so refreshUI and drawNow treat the screen as inactive until a profile has
	 * loaded.
	 */
	private int status = LOTTERY_OFF;
	
	/**
	 * The three helpers stay null until the first successful profile callback; refreshUI depends
	 * on status staying OFF until then, because it null-checks only in the OFF branch.
	 */
	private RecordButtonHelper recordHelper;
	private DrawNowButtonHelper drawHelper;
	private RewardsButtonHelper rewardsHelper;

	private Profile profile;
	
	public static Game365IndexFragment newInstance() {
		Game365IndexFragment f = new Game365IndexFragment();
		return f;
	}
	
	@Override
	protected void init(Bundle intent) {
		super.init(intent);
		
		// Hidden here and shown only by ajaxCrmProfile's callback, so the content appears only
		// after a profile response.
		aq.id(R.id.game_all).gone();

		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the profile and dashboard are fetched again each time the
		// fragment comes back to the foreground.
		showLotteryPopup();
	}

	private void showLotteryPopup() {
		boolean lotteryOn = StartupManager.getDefault().isLotteryOn();
		String msg = StartupManager.getDefault().getLotteryPopup();
		
		AQUtility.debug("lotteryOn?", lotteryOn);
		AQUtility.debug("popup", msg);
		
		// The popup is only for the lottery-off case with configured text; otherwise the profile
		// loads at once. The dialog cannot be cancelled, so its OK button is the only way on, and
		// the load waits for it.
		if (!lotteryOn && !TextUtils.isEmpty(msg)) {
			AQUtility.debug("show lottery popup");
			
			BaseDialog.Builder builder = new BaseDialog.Builder(act);
			builder.setMessage(msg)
			.setPositiveButton(R.string.ok, new ButtonProperties.OnClickListener() {
				@Override
				public boolean onClick(DialogInterface dialog, int which) {
					ajaxCrmProfile();
					return true;
				}
			});
			
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			aq.show(dialog);
		} else {
			ajaxCrmProfile();
		}
	}

	public void ajaxCrmProfile() {
		ProfileManager.getDefault().refresh(new ProfileManager.ProfileListener() {
			@Override
			public void profileCallback(Profile p, AjaxStatus status) {
				// Shown on success and on failure alike, so an error still reveals the container
				// along with the alert.
				aq.id(R.id.game_all).visible();
				if (p != null) {
					// Cached for drawNow, which reads the CRM balance from it.
					Game365IndexFragment.this.profile = p;
					initPointView(p);
				} else {
					AlertUtil.showAlertError(act, status);
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Paired with onResume: the container is hidden again, so the next resume reveals it only
		// after a fresh profile callback.
		aq.id(R.id.game_all).gone();
	}

	private void initView() {
		// The last-update label shows the device's current date at the time the view is built.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Calendar calendar = Calendar.getInstance();
		aq.id(R.id.tv_last_update).text(format.format(calendar.getTime()));
		aq.id(R.id.btn_info).clicked(this, "infoClicked");
		
		String licence = StartupManager.getDefault().getLotteryLicence();
		
		// The licence link is wired only when a licence string exists; otherwise the label is
		// removed from the layout.
		if (!TextUtils.isEmpty(licence)) {
			aq.id(R.id.game_info_license).text(getString(R.string.trade_promotion_competition_licence, licence));
			aq.id(R.id.game_info_license).clicked(this, "tcClicked");
		} else {
			aq.id(R.id.game_info_license).getTextView().setVisibility(View.GONE);
		}
		
		aq.id(R.id.btn_spending_records).clicked(this, "spendRecordsClicked");
		aq.id(R.id.btn_draw_now).clicked(this, "drawClicked");
		aq.id(R.id.btn_my_rewards).clicked(this, "myRewardsClicked");
	}
	
	public void tcClicked(View v) {
		String url = StartupManager.getDefault().getUrl(StartupManager.LinkType.LOTTERY_TC);
		// An empty URL makes the tap do nothing.
		if (!TextUtils.isEmpty(url)) {
			WebviewActivity.start(act, url, getString(R.string.terms_and_condition));
		}
	}
	
	/**
	 * Position in the four-tick animation cycle, from 0 to 3; initPointView resets it to 0
	 * whenever it rebuilds the helpers.
	 */
	private int currentStep = 0;
	
	@Override
	protected int getUIRefreshInterval() {
		// Interval for the periodic UI refresh; one full four-step refreshUI cycle spans four of
		// these intervals.
		return 1 * 1000;
	}
	
	@Override
	protected void refreshUI() {
		// In OFF the face changes on every tick: even steps show love, odd steps show yummy.
		if (status == LOTTERY_OFF) {
			if (currentStep % 2 == 0) {
				aq.id(R.id.face_mood).image(R.drawable.face_love);
			} else {
				aq.id(R.id.face_mood).image(R.drawable.face_yummy);
			}
		}

		// In ON, step 3 hides draw_not_now and step 0 shows it again, so the hint blinks once per
		// cycle.
		if (currentStep == 3) {
			if (status == LOTTERY_ON) {
				aq.id(R.id.draw_not_now).gone();
			}
		} else if (currentStep == 2 || currentStep == 0) {
			// Helpers are triggered on steps 0 and 2, that is, on every second tick.
			switch (status) {
			case LOTTERY_OFF:
				// Only OFF needs this check: before any profile arrives the status is OFF and the
				// helpers are null, while ON and READY are only ever set together with new
				// helpers.
				if (rewardsHelper != null) {
					rewardsHelper.trigger();
				}
				break;
			case LOTTERY_ON:
				if (currentStep == 0) {
					aq.id(R.id.draw_not_now).visible();
				}
				recordHelper.trigger();
				drawHelper.trigger();
				rewardsHelper.trigger();
				break;
			case LOTTERY_READY:
				recordHelper.trigger();
				drawHelper.trigger();
				rewardsHelper.trigger();
				break;
			}
		}
			
			// Wraps 3 back to 0, so the steps run 0, 1, 2, 3, 0 and so on.
			currentStep++;
			if (currentStep >= 4) {
				currentStep = 0;
			}
			
		super.refreshUI();
	}
	
	private void initPointView(Profile p) {
		boolean enabled = StartupManager.getDefault().isLotteryOn();
		if (enabled) {
			// LotteryManager receives the CRM first, so the getters below read this profile's
			// values.
			LotteryManager.update(p.getCrm());
			RewardDashBoard dashBoard = (RewardDashBoard) aq.id(R.id.reward_dashboard).getView();
			
			double current = LotteryManager.getCurrent();
			base = LotteryManager.getBase();
			int count = LotteryManager.getDrawChances();
			
			dashBoard.setTotal(base);
			dashBoard.setCurrent(current);
			
			// The values are printed with String.valueOf(double), so a target of 200 appears as
			// $200.0.
			aq.id(R.id.text_base).text("$" + String.valueOf(base));
			aq.id(R.id.text_current_points).text("$" + String.valueOf(current));

			aq.id(R.id.spend_record_bg).background(R.drawable.shape_rectangular_with_red_stroke);
			aq.id(R.id.spend_record_text).textColorId(R.color.app_primary_color).visible();
			aq.id(R.id.lottery_off).gone();
			
			// The chance count decides between READY and ON. For example, 3 chances gives READY
			// with the draw button clickable, while 0 gives ON with the button disabled and the
			// sad face.
			if (count > 0) {
				status = LOTTERY_READY;
				
				recordHelper = new RecordButtonHelper(true);
				drawHelper = new DrawNowButtonHelper(true, count);
				rewardsHelper = new RewardsButtonHelper(true);
				aq.id(R.id.btn_draw_now).visible().clickable(true).clicked(this, "drawClicked");
				
				aq.id(R.id.lottery_ready).visible();
				aq.id(R.id.lottery_on).gone();
				aq.id(R.id.draw_not_now).gone();
				aq.id(R.id.face_mood).image(R.drawable.face_happy);
			} else {
				status = LOTTERY_ON;

				recordHelper = new RecordButtonHelper(true);
				drawHelper = new DrawNowButtonHelper(true, count);
				rewardsHelper = new RewardsButtonHelper(true);
				
				aq.id(R.id.btn_draw_now).clickable(false);
				aq.id(R.id.lottery_ready).gone();
				aq.id(R.id.lottery_on).visible();
				aq.id(R.id.draw_not_now).visible();
				aq.id(R.id.face_mood).image(R.drawable.face_sad);
				// base is truncated to int for this message, so 199.9 shows as 199.
				aq.id(R.id.text_lottery_on_desc).text(R.string.lottery_on2, (int) base);
			}
		} else {
			status = LOTTERY_OFF;
			
			recordHelper = new RecordButtonHelper(false);
			drawHelper = new DrawNowButtonHelper(false, 0);
			rewardsHelper = new RewardsButtonHelper(false);
			
			if ((p != null)) {
				Crm crm = p.getCrm();
				
				// In OFF, base is read straight from the CRM; if the CRM is null, base keeps its
				// previous value.
				if (crm != null) {
					base = crm.getLotteryBase();
				}
			}
			aq.id(R.id.btn_draw_now).clickable(false).getView().setActivated(false);
			
			String message1 = StartupManager.getDefault().getLotteryMessage();
			if (!TextUtils.isEmpty(message1)){
				aq.id(R.id.lottery_off_message1).text(message1).visible();
			} else {
				aq.id(R.id.lottery_off_message1).gone();
			}
			
			String message2 = StartupManager.getDefault().getLotteryMessage2();
			if (!TextUtils.isEmpty(message2)) {
				aq.id(R.id.lottery_off_message2).text(message2).visible();
			} else {
				aq.id(R.id.lottery_off_message2).gone();
			}
			
			String licence = StartupManager.getDefault().getLotteryLicence();
			// Unlike initView, an empty licence leaves the label untouched here.
			if (!TextUtils.isEmpty(licence)) {
				aq.id(R.id.game_info_license).text(getString(R.string.trade_promotion_competition_licence, licence));
			}
			
			aq.id(R.id.lottery_ready).gone();
			aq.id(R.id.lottery_off).visible();
			aq.id(R.id.draw_not_now).gone();
			aq.id(R.id.face_mood).image(R.drawable.face_yummy);
			aq.id(R.id.lottery_on).gone();
		}

		//initialize the animation steps
		this.currentStep = 0;
	}
	
	public void infoClicked(View v) {
		// base may still be 0 if this is tapped before the first profile response.
		GameInfoActivity.start(act, base);
	}
	
	public void spendRecordsClicked(View v) {
		NavDrawerActivity.start(act, NavDrawerActivity.Page.MY_REWARDS_CARD_VIEW);
	}
	
	public void drawClicked(View v) {
		drawNow();
	}
	
	public void myRewardsClicked(View v) {
		MyOfferActivity.start(act);
		track("Reward", "Lucky draw page's reward button clicked", null, null);
	}
	
	private void drawNow() {
		// OFF also covers the time before any profile has loaded. Any other status means
		// ajaxCrmProfile stored the profile before initPointView ran, so profile is not null
		// below.
		if (status == LOTTERY_OFF) {
			return;
		}
		
		Crm crm = profile.getCrm();
		int spentCount = 0;
		
		if (crm == null) {
			spentCount = 0;
		} else {
			spentCount = crm.getLotteryBalance();
		}
		
		// The balance picks the choices: 0 shows a not-enough-credits toast, 1 to 4 offers only
		// one draw, and 5 or more offers one or five draws.
		if (spentCount > 0) {
			String oneDraw = getString(R.string.draw_1_time);
			String fiveDraws = getString(R.string.draw_5_time);
			String[] entries = null;
			if (spentCount >= 5) {
				entries = new String[] {oneDraw, fiveDraws};
			} else {
				entries = new String[] {oneDraw};
			}
			
			BaseDialog.Builder builder = new BaseDialog.Builder(act);
			
			builder.setShowLogo(true)
					.setTitle(getResources().getString(R.string.select_draw_count))
					.setItems(entries, new ListContent.OnItemClickListener<String>() {
						@Override
						public boolean onItemClick(DialogInterface dialog,
								AdapterView<?> parent, String item, int position,
								View view) {
							// Row 0 is one draw, row 1 five.
							Game365DrawActivity.start(act, position == 0 ? 1 : 5);
							return true;
						}
					});
			
			Dialog dialog = builder.create();
			aq.show(dialog);
		} else {
			act.showToast(R.string.not_enough_credits);
		}
	}
	
	/**
	 * Styles the spending-records button; when enabled, init sets the draw-now container's
	 * background and activates it instead.
	 */
	private class RecordButtonHelper extends TriggerButtonHelper {

		public RecordButtonHelper(boolean enable) {
			super(enable);
		}

		@Override
		public void init(boolean enable) {
			if(enable){
				aq.id(R.id.container_draw_now).background(R.color.app_primary_color).getView().setActivated(true);
			} else {
				aq.id(R.id.spend_record_bg).background(R.drawable.shape_rectangular_with_gray_stroke_wide);
				aq.id(R.id.spend_record_text).textColorId(R.color.gray_stroke).visible();
			}
		}

		@Override
		public void showImageView(boolean status) {
			if (status) {
				aq.id(R.id.spend_record_text).gone();
				aq.id(R.id.spend_record_icon).visible();
			} else {
				// A false status falls back to the text state.
				showTextView(status);
			}
		}

		@Override
		public void showTextView(boolean status) {
			aq.id(R.id.spend_record_text).visible();
			aq.id(R.id.spend_record_icon).gone();
		}
	}
	
	/**
	 * Helper for the draw-now button; count is the number of draw chances shown in its badge.
	 */
	private class DrawNowButtonHelper extends TriggerButtonHelper {
		private int count;
		
		public DrawNowButtonHelper(boolean enable, int count) {
			super(enable);
			this.count = count;
			
			// The font size is set before updateUI, so the first render already uses the size for
			// this count.
			updateCountFontSize();
			updateUI();
		}

		// Shrink the counter text as the number gets longer
		private void updateCountFontSize() {
			// Thresholds by value: 999 uses 25f, 1500 uses 18f and 12000 uses 14f.
			if (count < 1000) {
				aq.id(R.id.text_draw_count).textSize(25f);
			} else if (count < 10000) {
				aq.id(R.id.text_draw_count).textSize(18f);
			} else {
				aq.id(R.id.text_draw_count).textSize(14f);
			}
		}

		@Override
		public void init(boolean enable) {
			aq.id(R.id.container_draw_now).background(R.drawable.selector_red_button_background).getView().setActivated(enable);
			// The not-enough label embeds the fragment's base, truncated to int, as it stands when
			// init runs.
			aq.id(R.id.text_spend_target_200).text(R.string.draw_not_enough, (int) base);
		}

		@Override
		public void showImageView(boolean status) {
			if (status) {
				// With chances, the image state shows the count badge; without them, it shows the
				// spend-target hint and hides the draw label.
				if (count > 0) {
					aq.id(R.id.container_draw_now).background(R.drawable.shape_rectangular_with_red_stroke);
					aq.id(R.id.container_draw_count).visible();
					aq.id(R.id.text_draw_count).visible().text(String.valueOf(count));
					aq.id(R.id.text_spend_target_200).gone();
				} else {
					aq.id(R.id.container_draw_now).background(R.drawable.shape_rectangular_with_gray_stroke_wide);
					aq.id(R.id.container_draw_count).gone();
					aq.id(R.id.text_draw_count).gone();
					aq.id(R.id.text_draw_now).gone();
					aq.id(R.id.text_spend_target_200).visible();
				}
			} else {
				aq.id(R.id.container_draw_count).gone();
				aq.id(R.id.text_draw_now).visible();
				aq.id(R.id.text_spend_target_200).gone();
			}
		}

		@Override
		public void showTextView(boolean status) {
			aq.id(R.id.text_draw_now).visible();
			// The background is the primary color only when status is true and chances remain;
			// otherwise it is gray.
			if (status) {
				if (count > 0) {
					aq.id(R.id.container_draw_now).background(R.color.app_primary_color);
				} else {
					aq.id(R.id.container_draw_now).background(R.color.gray_stroke);
				}
			} else {
				aq.id(R.id.container_draw_now).background(R.color.gray_stroke);
			}
			
			aq.id(R.id.container_draw_count).gone();
			aq.id(R.id.text_spend_target_200).gone();
		}
	}
	
	/**
	 * Only switches between the reward text and icon; both methods ignore the status argument.
	 */
	private class RewardsButtonHelper extends TriggerButtonHelper {

		public RewardsButtonHelper(boolean enable) {
			super(enable);
		}

		@Override
		public void init(boolean enable) {}

		@Override
		public void showImageView(boolean status) {
			aq.id(R.id.reward_text).gone();
			aq.id(R.id.reward_icon).visible();
		}

		@Override
		public void showTextView(boolean status) {
			aq.id(R.id.reward_text).visible();
			aq.id(R.id.reward_icon).gone();
		}
	}
	
	@Override
	protected int getContainerView() {
		return R.layout.fragment_game365_index;
	}
}
