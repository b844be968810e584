/*
 * Tests the member profile, settings, activity log and invite screens on Robolectric against the
 * TestBackend stub server. Members are made on the server through its register and verify calls,
 * signed in, and then the screen is driven by clicks, typed text and results fed back for screens
 * it started. Each change is checked both on screen and in the server's stored profile and its
 * `crm` record, read through `state()`. `setUp` resets the profile manager before each test, and
 * helpers pop started intents and build the next activity, read dialog texts and find rows in
 * lists and recycler views.
 */
package com.dorvarel.activity;

import static com.dorvarel.activity.InboxPushJobsTest.dialog;
import static com.dorvarel.activity.InboxPushJobsTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.util.Constants;
import com.dorvarel.TestBackend;
import com.dorvarel.activity.NavDrawerActivity.MenuData;
import com.dorvarel.activity.NavDrawerActivity.Page;
import com.dorvarel.android.R;
import com.dorvarel.api.URLRecords;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.elvovia.util.PrefUtility;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Profile (K1-K5), settings (K6-K8), activity log (K9) and invite friends (J3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ProfileSettingsJobsTest {

    @Before
    public void setUp() {
        TestBackend.freshProfileManager();
    }

    private static State state() {
        return TestBackend.server().state();
    }

    /** A member registered and verified on the server; no birthday unless given, no password with Facebook. */
    private static long newMember(String email, String password, String fbId, String birthday) throws Exception {
        // A phone number from the clock so members made in one run rarely collide: the remainder
        // lies in 0 to 9999998, so numbers range from 50000000 to 59999998.
        String phone = String.valueOf(50000000 + System.nanoTime() / 1000 % 9999999);
        // A birthday such as "12/5" is split into bday "12" and bmonth "5"; an empty birthday
        // sends "0" for both.
        String[] bday = birthday.isEmpty() ? new String[]{"0", "0"} : birthday.split("/");
        JSONObject reg = TestBackend.call("POST", "/api/v1/mx1/register.json", "phone", phone, "password", password,
                "firstName", "Ka Ming", "lastName", "Lee", "email", email, "facebookId", fbId, "gender", "M",
                "bday", bday[0], "bmonth", bday[1]);
        // Verification uses the SMS code the stub server stored for that phone, then the new
        // member's id is looked up by phone.
        TestBackend.call("POST", "/api/v1/mx1/verify.json", "session", reg.getString("session"), "sms", state().smsCode(phone));
        return state().memberIdByPhone(phone);
    }

    private static String phone(long id) {
        return state().profile(id).optString("phone");
    }

    private static JSONObject crm(long id) {
        return state().profile(id).optJSONObject("crm");
    }

    /**
     * Unlike the helper of the pre-order tests this does not wait: the screen must already have
     * been started, or the assertion fails.
     */
    private static Activity next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", i);
        return open(i);
    }

    private static Activity open(Intent i) {
        try {
            return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that does not load becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * The profile is only loaded once the phone field has text, so callers get a screen filled
     * from the server.
     */
    private static ProfileActivity profile() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestBackend.idleUntil(() -> text(p, R.id.et_profile_phone).length() > 0);
        return p;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        // Texts are joined with "|" and hidden views are included, so a contains check can match
        // text that is not shown.
        StringBuilder s = new StringBuilder();
        texts(dialog().getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    private static void tapInDialog(String text) {
        find(dialog().getWindow().getDecorView(), text).performClick();
    }

    /** Picks a row of the list that a dialog shows. */
    private static void pickInDialog(int position) {
        List<ListView> lists = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), lists, ListView.class);
        // The first list found in the dialog is clicked with no row view and with the position as
        // the row id.
        lists.get(0).performItemClick(null, position, position);
    }

    /**
     * Climbs from the view showing the title to the recycler's direct child, which is the whole
     * row, and reads its description text; the title must be under `rows`.
     */
    private static String desc(RecyclerView rows, String title) {
        View v = find(rows, title);
        while (v.getParent() != rows) v = (View) v.getParent();
        return ((TextView) v.findViewById(R.id.tv_about_menu_desc)).getText().toString();
    }

    /** Taps the settings row that shows this text. */
    private static void tapRow(RecyclerView rows, String text) {
        View v = find(rows, text);
        while (v.getParent() != rows) v = (View) v.getParent();
        v.performClick();
    }

    @Test
    public void k1_namesAndBirthdayEditedAndShownAfterReload() throws Exception {
        long id = newMember("k1@example.com", "pass1234", "", "");
        TestBackend.signIn(phone(id), "pass1234");
        ProfileActivity p = profile();
        assertEquals("Lee", text(p, R.id.et_profile_last_name));
        assertEquals(View.VISIBLE, p.findViewById(R.id.tv_profile_birthday_unset).getVisibility());
        p.findViewById(R.id.tv_profile_update).performClick();
        type(p, R.id.et_profile_first_name, "Siu Ming");
        type(p, R.id.et_profile_last_name, "Cheung");
        // Focusing the birth month field opens a date picker dialog; its second picker sets the
        // month and its third the day, as the server record below confirms.
        p.findViewById(R.id.et_profile_birth_month).requestFocus();
        List<NumberPicker> pickers = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), pickers, NumberPicker.class);
        pickers.get(1).setValue(7);
        pickers.get(2).setValue(9);
        tapInDialog(p.getString(android.R.string.ok));
        // The edited field shows day/month zero padded, here "09/07", while after reload it shows
        // "9/7" without padding.
        assertEquals("09/07", text(p, R.id.et_profile_birth_month));
        p.findViewById(R.id.tv_profile_update).performClick();
        // The save is asynchronous, so the test waits until the server holds the new given name
        // before reading the other fields.
        assertTrue(TestBackend.idleUntil(() -> "Siu Ming".equals(crm(id).optString("GivenName"))));
        JSONObject crm = crm(id);
        assertEquals("Cheung", crm.getString("FamilyName"));
        assertEquals(7, crm.getInt("BirthMonth"));
        assertEquals(9, crm.getInt("BirthDay"));
        ProfileActivity again = profile();
        assertEquals("Siu Ming", text(again, R.id.et_profile_first_name));
        assertEquals("Cheung", text(again, R.id.et_profile_last_name));
        assertEquals("9/7", text(again, R.id.et_profile_birth_month));
    }

    /**
     * Adds every view of the given type in the subtree, parent before children, so index order
     * follows the view tree.
     */
    private static <T extends View> void collect(View v, List<T> out, Class<T> type) {
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out, type);
        }
    }

    @Test
    public void k1_cardNumberCheckedByAppThenByServer() throws Exception {
        long holder = newMember("k1a@example.com", "pass1234", "", "12/5");
        // The first member is given the card number through the API so the second member's attempt
        // clashes with it.
        TestBackend.call("PUT", "/api/v1/mx1/member.json", "CardNo1", "876543212", "sid", state().newSession(holder));
        long id = newMember("k1b@example.com", "pass1234", "", "12/5");
        TestBackend.signIn(phone(id), "pass1234");
        ProfileActivity p = profile();
        p.findViewById(R.id.tv_profile_update).performClick();
        // a wrong check digit is refused before any call
        type(p, R.id.et_profile_octopus, "876543219");
        p.findViewById(R.id.tv_profile_update).performClick();
        assertTrue(dialogText().contains(p.getString(R.string.prompt_invalid_octopus_card)));
        tapInDialog(p.getString(R.string.ok));
        // a valid number that another member holds is refused by the server (607) and shown
        type(p, R.id.et_profile_octopus, "876543212");
        p.findViewById(R.id.tv_profile_update).performClick();
        assertTrue(TestBackend.idleUntil(() -> dialogText().contains("already registered to another member")));
        // The refused number leaves the second member's card empty and the holder's card
        // unchanged.
        assertEquals("", crm(id).getString("CardNo1"));
        assertEquals("876543212", crm(holder).getString("CardNo1"));
    }

    /**
     * Writes a blank 60 by 60 PNG to the app cache to stand for a photo.
     */
    private static File png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void k2_photoFromCameraAndGalleryUploaded() throws Exception {
        TestBackend.signIn();
        // Granting the permissions lets the picker start the camera and gallery intents directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity p = profile();
        String before = state().profile(TestBackend.MEMBER).getString("avatarUrl");
        // camera: the camera app writes the photo where it was asked to and returns
        p.findViewById(R.id.iv_profile).performClick();
        // Row 0 of the picture dialog is the camera and row 1 the gallery.
        pickInDialog(0);
        ShadowActivity.IntentForResult shot = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera intent names the file to write in its "tempFile" extra; moving the PNG there
        // mimics the camera app saving the shot.
        png("shot.png").renameTo(new File(shot.intent.getStringExtra("tempFile")));
        shadowOf(p).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(TestBackend.idleUntil(() -> !before.equals(state().profile(TestBackend.MEMBER).optString("avatarUrl"))));
        String afterCamera = state().profile(TestBackend.MEMBER).getString("avatarUrl");
        // The server stores the avatar under the member's id with a png name.
        assertTrue(afterCamera, afterCamera.contains("/avatar/" + TestBackend.MEMBER + ".png"));
        // gallery: the gallery app answers with a content Uri of the chosen image; a cancelled pick shows a notice
        p.findViewById(R.id.iv_profile).performClick();
        pickInDialog(1);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(p.getString(R.string.failed_to_open_image), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.iv_profile).performClick();
        pickInDialog(1);
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver is told to serve the PNG for this content Uri, so the screen can
        // read the chosen image.
        shadowOf(p.getContentResolver()).registerInputStream(picked, new FileInputStream(png("pick.png")));
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(TestBackend.idleUntil(() -> !afterCamera.equals(state().profile(TestBackend.MEMBER).optString("avatarUrl"))));
        String afterGallery = state().profile(TestBackend.MEMBER).getString("avatarUrl");
        // Finally the profile image's URL tag must match the avatar the server now holds.
        assertTrue(TestBackend.idleUntil(() -> afterGallery.equals(p.findViewById(R.id.iv_profile).getTag(Constants.TAG_URL))));
    }

    @Test
    public void k3_yuuIdLinkedAndUnlinked() throws Exception {
        long id = newMember("k3@example.com", "pass1234", "", "12/5");
        TestBackend.signIn(phone(id), "pass1234");
        ProfileActivity p = profile();
        p.findViewById(R.id.profile_click_open_or_close_yuu_id).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_ll_add_yuu_id_body).getVisibility());
        // an ID that another member holds is refused
        type(p, R.id.et_profile_get_yuu_id, "1234567890");
        p.findViewById(R.id.profile_confirm_yuu_id_btn).performClick();
        // The dialog text must contain the server's message that the ID is already registered.
        assertTrue(dialogText().contains("已經被登記"));
        tapInDialog(p.getString(R.string.ok));
        // An ID unique to the member: for member 42 it is "7000000042".
        String yuu = String.valueOf(7000000000L + id);
        type(p, R.id.et_profile_get_yuu_id, yuu);
        p.findViewById(R.id.profile_confirm_yuu_id_btn).performClick();
        assertTrue(TestBackend.idleUntil(() -> ("ID:" + yuu).equals(text(p, R.id.tv_profile_show_yuu_id))));
        assertEquals(yuu, crm(id).getString("CardNo2"));
        p.findViewById(R.id.profile_click_open_or_close_yuu_id).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_ll_remove_yuu_id_body).getVisibility());
        p.findViewById(R.id.btn_profile_confirm_yuu_id).performClick();
        // Unlinking empties both the shown ID and the CardNo2 field on the server.
        assertTrue(TestBackend.idleUntil(() -> text(p, R.id.tv_profile_show_yuu_id).isEmpty()));
        assertEquals("", crm(id).getString("CardNo2"));
    }

    @Test
    public void k4_facebookUnlinkedAfterCreatingPasswordThenLinkedAgain() throws Exception {
        // A Facebook id from the clock, between 100000000000000 and 100000099999998.
        String fbId = String.valueOf(100000000000000L + System.nanoTime() % 99999999L);
        // The member is registered with an empty password and a Facebook id, so only Facebook can
        // sign them in.
        long id = newMember("k4@example.com", "", fbId, "12/5");
        ProfileManager.getDefault().logout();
        // The automatic sign-in from registration is undone and the logout flag cleared before
        // signing in through Facebook, which sets the flag once the callback runs.
        PrefUtility.put("isLogout", "false");
        ProfileManager.getDefault().setCredential(null, null);
        AtomicBoolean in = new AtomicBoolean();
        ProfileManager.getDefault().signinFb(fbId, "fbtoken", (profile, status) -> in.set(true));
        TestBackend.idleUntil(in::get);
        ProfileActivity p = profile();
        Checkable fb = p.findViewById(R.id.switchCompat_facebook_connect);
        assertTrue(fb.isChecked());
        // without a password the member first creates one; the link is then dropped
        p.findViewById(R.id.profile_facebook_connect_layout).performClick();
        tapInDialog(p.getString(R.string.confirm));
        ShadowActivity.IntentForResult create = shadowOf(p).getNextStartedActivityForResult();
        Activity cp = open(create.intent);
        type(cp, R.id.edit_password, "newpass123");
        type(cp, R.id.edit_confirm_password, "newpass123");
        cp.findViewById(R.id.btn_confirm).performClick();
        assertTrue(TestBackend.idleUntil(cp::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(cp).getResultCode());
        shadowOf(p).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertTrue(TestBackend.idleUntil(() -> !fb.isChecked()));
        assertEquals("", crm(id).getString("FacebookID"));
        // The server records an empty Facebook id and that the member now has a password.
        assertEquals("Y", crm(id).getString("WithPassword"));
        // linking again: Facebook answers the login the screen started
        p.findViewById(R.id.profile_facebook_connect_layout).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(p).getNextStartedActivityForResult();
        // The login request the screen sent is read back so Facebook's answer can be built for
        // that same request, with a token for this Facebook id.
        LoginClient.Request request = sent.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fbtoken" + fbId, FacebookSdk.getApplicationId(), fbId,
                Arrays.asList("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(p).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        assertTrue(TestBackend.idleUntil(fb::isChecked));
        assertEquals(fbId, crm(id).getString("FacebookID"));
        // the new password signs in
        TestBackend.signIn(phone(id), "newpass123");
        // Signing in by phone with the password made above reaches the same member.
        assertEquals(id, (long) ProfileManager.getDefaultProfile().getId());
    }

    @Test
    public void k5_marketingOptInSaved() throws Exception {
        TestBackend.signIn();
        ProfileActivity p = profile();
        Checkable box = p.findViewById(R.id.switchCompat_subscribePush);
        // A "Y" in NotRecPromoMesg means the switch shows checked; one tap must flip both the
        // switch and the stored value.
        boolean before = "Y".equals(crm(TestBackend.MEMBER).getString("NotRecPromoMesg"));
        assertEquals(before, box.isChecked());
        p.findViewById(R.id.profile_receive_marketing).performClick();
        assertTrue(TestBackend.idleUntil(() -> box.isChecked() != before));
        assertEquals(before ? "N" : "Y", crm(TestBackend.MEMBER).getString("NotRecPromoMesg"));
    }

    /** Taps a language row of Settings; answers the main screen the app restarts and Settings reopened on top. */
    private static Activity[] chooseLanguage(Activity settings, int row) {
        // Choosing a language finishes Settings; the test expects two started screens in turn,
        // Settings reopened and then the main drawer screen.
        settings.findViewById(row).performClick();
        assertTrue(TestBackend.idleUntil(settings::isFinishing));
        Activity reopened = next(settings);
        assertEquals(SettingsActivity.class, reopened.getClass());
        Activity main = next(settings);
        assertEquals(NavDrawerActivity.class, main.getClass());
        return new Activity[]{main, reopened};
    }

    /** The drawer's settings row and the bottom toolbar's rewards label of the main screen. */
    private static List<String> mainLabels(Activity main) {
        ListView drawer = main.findViewById(R.id.list_drawer);
        // Waits until the drawer has a row at the Settings position and the bottom toolbar's
        // rewards item exists.
        TestBackend.idleUntil(() -> drawer.getAdapter().getCount() > MenuData.SETTINGS.ordinal() && main.findViewById(R.id.inc_reward) != null);
        return Arrays.asList(((TextView) drawer.getAdapter().getView(MenuData.SETTINGS.ordinal(), null, drawer)).getText().toString(),
                ((TextView) main.findViewById(R.id.inc_reward).findViewById(R.id.tv_menu_name)).getText().toString());
    }

    @Test
    public void k6_languageSwitchedToChineseAndBackToEnglish() {
        TestBackend.startUp();
        // with no choice stored the app starts in Chinese; English is chosen first
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With no stored choice the Chinese tick is shown; English is chosen first so the next
        // switch to Chinese changes the current language.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ic_zh_checked).getVisibility());
        settings = chooseLanguage(settings, R.id.rv_settings_language_en)[1];
        // 中文: the main screen and Settings restart in Chinese
        Activity[] zh = chooseLanguage(settings, R.id.rv_settings_language_zh);
        assertEquals(View.VISIBLE, zh[1].findViewById(R.id.ic_zh_checked).getVisibility());
        assertEquals(Arrays.asList("設定", "獎賞"), mainLabels(zh[0]));
        assertEquals("常見問題", text(zh[1], R.id.rv_settings_faq));
        assertEquals("中文", desc(zh[1].findViewById(R.id.rv_setting), "語言"));
        // Server calls also carry the chosen language as a locale parameter.
        assertTrue(URLRecords.addUrlLocale(TestBackend.server().url() + "/api/v1/mx1/member.json").endsWith("locale=zh"));
        // back to English
        Activity[] en = chooseLanguage(zh[1], R.id.rv_settings_language_en);
        assertEquals(View.VISIBLE, en[1].findViewById(R.id.ic_en_checked).getVisibility());
        assertEquals(Arrays.asList("Settings", "Rewards"), mainLabels(en[0]));
        assertEquals("FAQ", text(en[1], R.id.rv_settings_faq));
        assertEquals("English", desc(en[1].findViewById(R.id.rv_setting), "Language"));
        assertTrue(URLRecords.addUrlLocale(TestBackend.server().url() + "/api/v1/mx1/member.json").endsWith("locale=en"));
        // the app starts again: the choice holds
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(Arrays.asList("Settings", "Rewards"), mainLabels(Robolectric.buildActivity(NavDrawerActivity.class).setup().get()));
    }

    @Test
    public void k7_informationPagesOpenTheirLinks() {
        TestBackend.startUp();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The version label is formatted with the app's version name, 12.3.0.
        assertEquals(settings.getString(R.string.title_version_name, "12.3.0"), text(settings, R.id.tv_version_name));
        int[] rows = {R.id.rv_settings_faq, R.id.rv_settings_privacy, R.id.rv_settings_tnc, R.id.rv_settings_contact_us};
        String[] pages = {"faq", "privacy", "appTc", "contactUs"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent web = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
            // Each information row opens the web view on the server's page path at the same index
            // in `pages`.
            assertEquals(TestBackend.server().url() + "/pages/" + pages[i], web.getStringExtra(WebviewActivity.URL_KEY));
        }
    }

    @Test
    public void k8_developerSwitchesServerAndOpensLinkLab() throws Exception {
        long id = newMember("dev@devteam-one.example", "pass1234", "", "12/5");
        TestBackend.signIn(phone(id), "pass1234");
        // The server choice starts at LIVE so the switch to a development server below is a
        // change.
        PrefUtility.put("server_name", "LIVE");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RecyclerView rows = settings.findViewById(R.id.rv_setting);
        // the link lab lists the in-app links; a row is followed
        tapRow(rows, "Developer Lab");
        Activity lab = next(settings);
        ListView links = lab.findViewById(R.id.list);
        // Row 8 of the link lab is the profile link, which opens the profile screen.
        links.performItemClick(null, 8, 8);
        assertEquals("mxone://profile", links.getAdapter().getItem(8));
        assertEquals(ProfileActivity.class.getName(), shadowOf(lab).getNextStartedActivity().getComponent().getClassName());
        // a debug toggle shows its new value
        tapRow(rows, "Menu ignore time?");
        // The toggle's new value is shown asynchronously, so the test waits for its description to
        // read YES.
        TestBackend.idleUntil(() -> "YES".equals(desc(rows, "Menu ignore time?")));
        assertEquals("YES", desc(rows, "Menu ignore time?"));
        // the server switch signs out and restarts the app
        tapRow(rows, "Dev setting");
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first server in the list is chosen and confirmed; this switches to a dev server,
        // signs out and finishes Settings.
        choose.getListView().performItemClick(null, 0, 0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleFor(50);
        assertTrue(PrefUtility.isDev());
        assertFalse(ProfileManager.getDefault().isSignedIn());
        assertTrue(settings.isFinishing());
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // The restart is an alarm whose pending intent opens the launch screen.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void k9_activityLogListsTheMembersActivity() {
        TestBackend.startUp();
        TestBackend.signIn();
        // The home screen is started from the application context, so its intent is popped from
        // the application's queue, not an activity's.
        NavDrawerActivity.start(RuntimeEnvironment.getApplication(), Page.HOME);
        NavDrawerActivity home = (NavDrawerActivity) open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView drawer = home.findViewById(R.id.list_drawer);
        drawer.performItemClick(null, MenuData.ACTIVITY_LOG.ordinal(), 0);
        Activity log = next(home);
        ListView list = log.findViewById(R.id.list);
        // The log loads asynchronously; its first row must show the description of the first entry
        // the server returns for the member.
        assertTrue(TestBackend.idleUntil(() -> list.getAdapter().getCount() > 0));
        JSONObject last = TestBackend.call("GET", "/api/v1/mx1/activity.json", "sid", state().newSession(TestBackend.MEMBER))
                .optJSONArray("data").optJSONObject(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(last.optString("desc"), ((TextView) row.findViewById(R.id.tv_log_title)).getText().toString());
    }

    @Test
    public void j3_inviteLinkMadeAndShared() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        NavDrawerActivity.start(RuntimeEnvironment.getApplication(), Page.INVITE_FRIENDS);
        NavDrawerActivity home = (NavDrawerActivity) open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestBackend.idleUntil(() -> home.findViewById(R.id.invite_friends_button) != null);
        // The signed-in member's referral code is shown, and the copy button puts it on the
        // clipboard.
        assertEquals("CHAN2001", text(home, R.id.invite_friends_ReferralCode));
        home.findViewById(R.id.invite_friends_referralCode_button).performClick();
        ClipboardManager clip = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CHAN2001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        home.findViewById(R.id.invite_friends_button).performClick();
        assertTrue(TestBackend.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null));
        // The invite button starts a chooser, whose wrapped intent is the SEND intent with the
        // share text.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me as a member with my code CHAN2001: " + TestBackend.server().url() + "/mx1/referral?code=CHAN2001",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // with no share text among the start-up translations the link alone is shared
        StartupManager.getDefault().getData().put("translates", new JSONArray());
        NavDrawerActivity.start(RuntimeEnvironment.getApplication(), Page.INVITE_FRIENDS);
        NavDrawerActivity again = (NavDrawerActivity) open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TestBackend.idleUntil(() -> again.findViewById(R.id.invite_friends_button) != null);
        again.findViewById(R.id.invite_friends_button).performClick();
        assertTrue(TestBackend.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null));
        share = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TestBackend.server().url() + "/mx1/referral?code=CHAN2001", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
