/*
 * Exercises, under Robolectric, the app's shared dialog layer and its small text and view helpers,
 * against a bare Activity built for each test. Error alerts are driven by real AQuery requests to
 * the stub server, so the status and message come from actual responses. The dialog builder, the
 * share chooser and the dashed-line helpers are checked through the views they inflate. The
 * StringUtil checks pin down the validation limits and the display formats the screens rely on.
 */
package com.dorvarel.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.util.AlertUtil;
import com.dorvarel.util.StringUtil;
import com.dorvarel.util.StringUtil.RemarkValidationResult;
import com.dorvarel.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialog layer and the text and view rules that the screens use. */
@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own bare Activity,
     * and its dialogs attach to it.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(Dialog d, int holder, int id) {
        // Searching inside the given block finds the view there even if the same id appears
        // elsewhere in the dialog.
        return ((TextView) d.findViewById(holder).findViewById(id)).getText().toString();
    }

    private AjaxStatus statusOf(String url) {
        AjaxStatus[] got = new AjaxStatus[1];
        // AQuery delivers its callback later, so the status is captured into the array and the
        // test waits until it arrives.
        new AQuery(act).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String u, JSONObject json, AjaxStatus status) {
                got[0] = status;
            }
        });
        TestBackend.idleUntil(() -> got[0] != null);
        return got[0];
    }

    /** Shows the server's error for the status and returns its message; OK closes it. */
    private String alertFor(AjaxStatus status) {
        // The alert must be modal: not cancelable, and with only the right-hand OK button, since
        // the left one is GONE.
        AlertUtil.showAlertError(act, status);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        TextView ok = dialog.findViewById(R.id.btn_dialog_right);
        assertEquals(act.getString(R.string.ok), ok.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_dialog_left).getVisibility());
        // The message is read before OK is pressed, because pressing OK closes the dialog.
        String msg = text(dialog, R.id.layout_dialog_content, R.id.text_msg);
        ok.performClick();
        assertFalse(dialog.isShowing());
        return msg;
    }

    @Test
    public void serverErrorsShowTheirTextOrAGenericOne() {
        String server = TestBackend.server().url();
        // A 503 yields the generic unknown-error text, while a 403 shows the server's own message.
        assertEquals(act.getString(R.string.prompt_unknown_error), alertFor(statusOf(server + "/api/error?code=503")));
        assertEquals("This is a test error with code 403.", alertFor(statusOf(server + "/api/error?code=403")));
        // Nothing listens on loopback port 1, so AQuery reports NETWORK_ERROR and the alert shows
        // the no-connection text.
        AjaxStatus offline = statusOf("http://127.0.0.1:1/api/v1/mx1/startup.json");
        assertEquals(AjaxStatus.NETWORK_ERROR, offline.getCode());
        assertEquals(act.getString(R.string.prompt_no_internet_connection), alertFor(offline));
    }

    @Test
    public void buttonsRunTheirOwnListenerAndCloseUnlessItSaysNo() {
        List<String> clicks = new ArrayList<>();
        // The positive listener returns false (add() && false), so the dialog stays open; the
        // negative one returns add()'s true, so the dialog closes.
        Dialog d = new BaseDialog.Builder(act).setMessageHeader("Cancel booking?").setMessage("The table will be released.")
                .setPositiveButton(R.string.ok, (dialog, which) -> clicks.add("ok " + which) && false)
                .setNegativeButton(R.string.cancel, (dialog, which) -> clicks.add("cancel " + which))
                .create();
        d.show();
        assertEquals("Cancel booking?", text(d, R.id.layout_dialog_content, R.id.text_title));
        assertEquals("The table will be released.", text(d, R.id.layout_dialog_content, R.id.text_msg));
        // The negative button sits on the left and the positive one on the right.
        assertEquals(act.getString(R.string.cancel), ((TextView) d.findViewById(R.id.btn_dialog_left)).getText().toString());
        d.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_dialog_left).performClick();
        assertFalse(d.isShowing());
        // Both listeners ran, each given its DialogInterface button constant as which.
        assertEquals("[ok " + DialogInterface.BUTTON_POSITIVE + ", cancel " + DialogInterface.BUTTON_NEGATIVE + "]", clicks.toString());

        // a plain message: no buttons, and a tap beside it closes it unless it may not be cancelled
        Dialog note = new BaseDialog.Builder(act).setMessage("Saved").create();
        note.show();
        // Without buttons, the button views are not in the dialog at all.
        assertNull(note.findViewById(R.id.btn_dialog_right));
        // Tapping the outer layout closes a cancelable dialog.
        note.findViewById(R.id.dialog_base_layout).performClick();
        assertFalse(note.isShowing());
        // setCancelable(false) makes the same tap do nothing.
        Dialog fixed = new BaseDialog.Builder(act).setMessage("Wait").setCancelable(false).create();
        fixed.show();
        fixed.findViewById(R.id.dialog_base_layout).performClick();
        assertTrue(fixed.isShowing());
    }

    private static ResolveInfo app(String pkg, String activity) {
        // Only the package and activity name are set on the fake entry.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        return info;
    }

    @Test
    public void chooserOffersCopyLinkAndTheChatAppsAndHandsTheLinkToTheOnePicked() {
        // The ACTION_SEND text/plain intent the chooser queries; the four entries registered for
        // it are all the apps it can find.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(send, app("com.example.notes", "com.example.notes.Share"));
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(send, app("com.whatsapp", "com.whatsapp.ContactPicker"));
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(send, app("com.tencent.mm", "com.tencent.mm.ui.tools.AddFavoriteUI"));
        // A second activity of an already-registered package: the list below still shows that
        // package once.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(send, app("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        String link = "http://127.0.0.1/ticket/share?key=k1";
        // Arguments are the title, subject, link and a further text; only the first three are
        // checked.
        Dialog d = ChooserDialog.createChooserDialog(act, "Share ticket", "Jade Garden, Causeway Bay", link, "My ticket B012");
        d.show();
        // A short idle lets the RecyclerView lay out its rows before its children are read.
        TestBackend.idleFor(100);
        assertEquals("Share ticket", text(d, R.id.layout_dialog_header, R.id.text_title));
        RecyclerView apps = d.findViewById(R.id.recycler_apps);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            names.add(((TextView) apps.getChildAt(i).findViewById(R.id.text_app_name)).getText().toString());
        }
        // Copy link comes first, then the chat apps in registration order; the notes app is left
        // out.
        assertEquals("[Copylink, com.whatsapp, com.tencent.mm]", names.toString());
        // Row 1 is the first chat app: picking it closes the dialog and fires a system chooser
        // around an intent aimed at that app's activity.
        apps.getChildAt(1).performClick();
        assertFalse(d.isShowing());
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp.ContactPicker", picked.getComponent().getClassName());
        // The link goes in as the text and the second argument as the subject.
        assertEquals(link, picked.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Jade Garden, Causeway Bay", picked.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void formChecksNumbersAndRemarksAsTheScreensShowThem() {
        // Eight digits starting with 9 passes; starting with 1, seven digits, or an inner space
        // fails.
        assertTrue(StringUtil.isValidPhoneNumber("91234567"));
        assertFalse(StringUtil.isValidPhoneNumber("12345678") || StringUtil.isValidPhoneNumber("9123456")
                || StringUtil.isValidPhoneNumber("9123 456"));
        // Passwords need both letters and digits: letters only or digits only fails.
        assertTrue(StringUtil.isValidPassword("abcd1234"));
        assertFalse(StringUtil.isValidPassword("abcdefgh") || StringUtil.isValidPassword("12345678"));
        assertTrue(StringUtil.isValidEmail("ka@example.com") && !StringUtil.isValidEmail("ka@"));
        // isValidOctopusNumber accepts an empty value and ignores surrounding spaces around eight
        // digits; seven digits or letters fail.
        assertTrue(StringUtil.isValidOctopusNumber("") && StringUtil.isValidOctopusNumber(" 12345678 "));
        assertFalse(StringUtil.isValidOctopusNumber("1234567") || StringUtil.isValidOctopusNumber("1234abcd"));
        // queue numbers are padded to the width of the queue's range
        assertEquals("B007", "B" + StringUtil.leadingZero(3, 7));
        // A number wider than the width is returned whole, not cut: 1234 stays 1234.
        assertEquals("1234", StringUtil.leadingZero(3, 1234));
        // cake remarks: 16 Chinese characters, 30 English ones, 20 mixed, and only plain punctuation
        assertEquals(RemarkValidationResult.valid, StringUtil.isValidCakeRemark("生日快樂，Happy birthday!"));
        // 17 Chinese characters, one over the limit of 16.
        assertEquals(RemarkValidationResult.more_than_16_chinese_words, StringUtil.isValidCakeRemark("生日快樂生日快樂生日快樂生日快樂生"));
        // 32 English characters counting spaces, two over the limit of 30.
        assertEquals(RemarkValidationResult.more_than_30_english_characters, StringUtil.isValidCakeRemark("Happy birthday to you my dear fr"));
        assertEquals(RemarkValidationResult.more_than_20_mixing_words, StringUtil.isValidCakeRemark("生日快樂 Happy birthday!!"));
        // '<' is outside the allowed punctuation.
        assertEquals(RemarkValidationResult.invalid_symbols, StringUtil.isValidCakeRemark("Love <3"));
        // pickup hours in Hong Kong time, prices in whole dollars, card numbers masked
        assertEquals("2PM", StringUtil.getHourFormat(1700460000000L)); // 06:00 UTC
        // 128.9 is cut to whole dollars, giving $128 rather than $129, and true adds one
        // strikethrough span over the text.
        SpannableStringBuilder was = StringUtil.getPriceSpannableString(128.9, true);
        assertEquals("$128", was.toString());
        assertEquals(1, was.getSpans(0, was.length(), StrikethroughSpan.class).length);
        // Only the last four digits stay visible; the first four become asterisks.
        assertEquals("****5678", new StringBuilder(new StringUtil.MaskNumberTransformationMethod().getTransformation("12345678", null)).toString());
    }

    @Test
    public void rewardCardDashedLinesTakeTheBrandTextColour() {
        View row = LayoutInflater.from(act).inflate(R.layout.list_item_mirewards, null);
        // The last two arguments are 2 and 8; the 8 shows up below as the stroke dash width.
        ViewUtil.updateDashedLineColor(row.findViewById(R.id.image_hDotline), Color.RED, 2, 8);
        ViewUtil.updateVeritcalDashedLineColor(row.findViewById(R.id.image_vDotline), Color.BLUE, 2, 8);
        GradientDrawable h = (GradientDrawable) ((ImageView) row.findViewById(R.id.image_hDotline)).getDrawable();
        // The vertical line is a RotateDrawable wrapping a GradientDrawable, and the helper
        // recolours the inner one.
        GradientDrawable v = (GradientDrawable) ((RotateDrawable) ((ImageView) row.findViewById(R.id.image_vDotline)).getDrawable()).getDrawable();
        assertEquals(Color.RED, shadowOf(h).getStrokeColor());
        assertEquals(8f, shadowOf(h).getStrokeDashWidth(), 0);
        assertEquals(Color.BLUE, shadowOf(v).getStrokeColor());
        // The same helper also works on the detail screen's line, which is inflated from its own
        // layout.
        View detail = LayoutInflater.from(act).inflate(R.layout.activity_mireward_detail, null);
        ImageView line = detail.findViewById(R.id.image_hDotline);
        ViewUtil.updateDashedLineColor(line, Color.GREEN, 2, 8);
        assertEquals(Color.GREEN, shadowOf((GradientDrawable) line.getDrawable()).getStrokeColor());
    }
}
