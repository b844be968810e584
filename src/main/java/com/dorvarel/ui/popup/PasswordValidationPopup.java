/*
 * Shows a non-focusable popup that checks a password against three rules (at least one digit, at
 * least one English letter, at least 8 characters) and marks each rule's icon and text as neutral,
 * correct or wrong. Callers pass each edit to notifyPasswordChanged. That method also switches the
 * popup background and a line colour between a normal and an error style. setStatus maps a rule
 * constant to its pair of views and a tri-state status to a drawable and colour. delayToDismiss
 * schedules closing the popup later.
 */
package com.dorvarel.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.elvovia.base.AGQuery;
import com.androidquery.util.AQUtility;
import com.dorvarel.android.R;
import com.dorvarel.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidationPopup extends PopupWindow {

	private AGQuery aq;
	/**
	 * Default delay, in milliseconds, used by the no-argument delayToDismiss.
	 */
	private static final long DELAY_DISMISS_DURATION = 2000;

	/**
	 * Rule identifiers accepted by setStatus; each selects one image view and one text view in the
	 * layout.
	 */
	private static final int RULE_LENGTH = 1;
	private static final int RULE_AT_LEAST_1_EN_CHAR = 2;
	private static final int RULE_AT_LEAST_1_NUMERIC_CHAR = 3;

	public PasswordValidationPopup(Context context) {
		super();
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);
		this.setContentView(layout);
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// Not focusable, so input focus stays with the window behind the popup.
		this.setFocusable(false);
		this.setOutsideTouchable(false);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		aq = new AGQuery(layout);
		initView(layout);
	}

	private void initView(View layout) {
		// initial state
		setNeutral(RULE_LENGTH);
		setNeutral(RULE_AT_LEAST_1_EN_CHAR);
		setNeutral(RULE_AT_LEAST_1_NUMERIC_CHAR);

	}

	public void notifyPasswordChanged(String newPassword) {
		// When StringUtil.isValidPassword accepts the password, all three rules are marked correct
		// without running the checks below. Only rejected, non-empty input is checked rule by
		// rule.
		if (StringUtil.isValidPassword(newPassword)) {
			aq.id(R.id.rtl_background).background(R.drawable.image_02);
			aq.id(R.id.beeline).backgroundColorId(R.color.reg_text_or);
			setCorrect(RULE_AT_LEAST_1_NUMERIC_CHAR);
			setCorrect(RULE_AT_LEAST_1_EN_CHAR);
			setCorrect(RULE_LENGTH);
		} else if (TextUtils.isEmpty(newPassword)) {
			aq.id(R.id.rtl_background).background(R.drawable.image_02);
			aq.id(R.id.beeline).backgroundColorId(R.color.reg_text_or);
			setNeutral(RULE_LENGTH);
			setNeutral(RULE_AT_LEAST_1_EN_CHAR);
			setNeutral(RULE_AT_LEAST_1_NUMERIC_CHAR);
		} else {
			aq.id(R.id.rtl_background).background(R.drawable.image_01);
			aq.id(R.id.beeline).backgroundColorId(R.color.reg_text_error);
			// check rule1:at least one numeric char
			Pattern pattern = Pattern.compile("^(?=.*\\d).+$");
			Matcher matcher = pattern.matcher(newPassword);
			if (matcher.matches()) {
				setCorrect(RULE_AT_LEAST_1_NUMERIC_CHAR);
			} else {
				setWrong(RULE_AT_LEAST_1_NUMERIC_CHAR);
			}

			// check rule2:at least one english letter
			if (Pattern.matches(".*[A-Za-z].*", newPassword)) {
				setCorrect(RULE_AT_LEAST_1_EN_CHAR);
			} else {
				setWrong(RULE_AT_LEAST_1_EN_CHAR);
			}

			// check rule3:at least length 8
			if (newPassword.length() >= 8) {
				setCorrect(RULE_LENGTH);
			} else {
				setWrong(RULE_LENGTH);
			}
		}
	}

	private void setCorrect(int which) {
		setStatus(which, true);
	}

	private void setWrong(int which) {
		setStatus(which, false);
	}

	private void setNeutral(int which) {
		setStatus(which, null);
	}

	/**
	 * @param status
	 *            is one of {@link Boolean#TRUE},{@link Boolean#FALSE},{@code null} which represents
	 *            correct,wrong,neutral
	 * @param which
	 *            the rule to update
	 */
	private void setStatus(int which, Boolean status) {
		int imgResId;
		int textResId;
		// Any unknown rule value falls to the default branch and updates the third rule's views.
		switch (which) {
		case RULE_LENGTH:
			imgResId = R.id.img_rule_one;
			textResId = R.id.ps_rule_one;
			break;
		case RULE_AT_LEAST_1_EN_CHAR:
			imgResId = R.id.img_rule_two;
			textResId = R.id.ps_rule_two;
			break;
		case RULE_AT_LEAST_1_NUMERIC_CHAR:
		default:
			imgResId = R.id.img_rule_three;
			textResId = R.id.ps_rule_three;
			break;
		}

		int drawableRes;
		int colorRes;
		// Null is tested first because the next branch unboxes status, which would throw on null.
		if (status == null) {
			// neutral color
			drawableRes = R.drawable.password_rule_default;
			colorRes = R.color.reg_text_deafult;
		} else if (status) {
			// right color
			drawableRes = R.drawable.password_rule_right;
			colorRes = R.color.reg_text_right;
		} else {
			// wrong color
			drawableRes = R.drawable.password_rule_erroe;
			colorRes = R.color.reg_text_error;
		}
		// set image status
		aq.id(imgResId).image(drawableRes);
		// set text color
		aq.id(textResId).textColorId(colorRes);
	}

	/**
	 * Schedules a dismiss after ms milliseconds; calling it again queues another independent
	 * dismiss.
	 */
	public void delayToDismiss(long ms) {
		AQUtility.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips dismissing if the popup was already closed before the delay ran out.
				if (isShowing()) {
					dismiss();
				}
			}
		}, ms);
	}

	public void delayToDismiss() {
		delayToDismiss(DELAY_DISMISS_DURATION);
	}
}
