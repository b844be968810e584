/*
 * These tests drive the account screens end to end under Robolectric against the test backend's
 * server, and they read that server's State to check what the app's requests produced. Each test
 * moves through real activities with a few helpers: open builds and records a screen, next follows
 * the intent the previous screen started, type and click feed views, and dialog waits for a
 * non-progress dialog. The ProfileManager singleton is cleared by reflection both before the
 * backend starts and after each test. After each test, every recorded screen that is finishing
 * gets destroyed. Some tests create members straight through the server's HTTP form calls instead
 * of the screens.
 */
package com.dorvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.RegistrationData;
import com.elvovia.util.PrefUtility;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Account jobs A4-A13: sign-in, Facebook, registration, SMS code, passwords, session, staff code, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The server's shared state, queried for sessions, members by phone, SMS codes, sent messages
     * and stored profiles.
     */
    private State state;

    @Before
    public void setUp() throws Exception {
        // Clearing comes before startUp, so the backend starts with no profile holder left over
        // from an earlier test.
        dropProfileHolder();
        state = TestBackend.server().state();
        TestBackend.startUp();
    }

    /** Each test has a new application: the profile holder of another test (maybe mid-request, so "busy") goes. */
    private static void dropProfileHolder() throws Exception {
        // The field is private and static, so it is reached by reflection, and null serves as the
        // target object when setting it.
        java.lang.reflect.Field single = ProfileManager.class.getDeclaredField("singleton");
        single.setAccessible(true);
        single.set(null, null);
    }

    /**
     * This list is static and holds each controller built by open until tearDown empties it.
     * Screens built directly with Robolectric.buildActivity, or through TestBackend.next, are not
     * in it and are not destroyed here.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens that finished are destroyed, as the system would (the registration form is one shared fragment). */
    @After
    public void tearDown() throws Exception {
        dropProfileHolder();
        for (ActivityController<?> c : opened) {
            // Only finishing screens are torn down. A screen still showing keeps its state until
            // the runner discards the application. The order pause, stop, destroy follows the
            // lifecycle order.
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already laid out and resumed.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** Opens the screen that the given one started last, as the system would. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so two calls of next
        // on the same screen follow two successive starts. Calling next when the screen started
        // nothing fails the assertion.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), i);
        // The class name is compared before the screen is opened, so a wrong target fails here
        // with both names shown, not later on a missing view.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Click handlers that post work or start requests get 50 units of idling before the test
        // goes on.
        TestBackend.idleFor(50);
    }

    /** Waits for a dialog other than a progress one and returns it. */
    private static Dialog dialog() {
        // A request in progress shows a ProgressDialog first. Without this exclusion the wait
        // would end on that dialog instead of the answer dialog that follows it.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    /** The texts that a dialog shows, joined by "|". */
    private static String text(Dialog d) {
        StringBuilder b = new StringBuilder();
        // Walking the decor view means the title, message and button labels all count. For
        // example, a title "A" with a message "B" yields "|A|B".
        texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Empty TextViews
        // add nothing. Buttons are TextViews, so their labels are included.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) b.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static void assertShows(Dialog d, String... parts) {
        String shown = text(d);
        // Each part only needs to appear somewhere in the joined text. On failure the message
        // prints everything the dialog showed.
        for (String p : parts) assertTrue(shown + " lacks " + p, shown.contains(p));
    }

    private static String newPhone() {
        // The result always lies between 60000000 and 69999998, so it is eight digits starting
        // with 6. For example, nanoTime/1000 = 123456789 gives 123456789 % 9999999 = 3456801, and
        // the phone is 63456801.
        return String.valueOf(60000000 + (System.nanoTime() / 1000) % 9999999);
    }

    /** The Facebook app answers the login that the screen started (what the SDK's own activity would do). */
    private static void facebookAnswers(Activity act, String fbId) {
        click(act, R.id.b_facebook_custom);
        // The SDK starts its login screen for a result. The request it put in the intent is read
        // back so that the answer is built for that very request.
        ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
        assertNotNull("Facebook login not started", sent);
        LoginClient.Request request = sent.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token carries fbId as its user id and grants public_profile and email. The remaining
        // optional arguments are left null.
        AccessToken token = new AccessToken("fbtoken" + fbId, FacebookSdk.getApplicationId(), fbId,
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        // receiveResult delivers the answer to the screen's onActivityResult, as the SDK's own
        // screen would on success.
        shadowOf(act).receiveResult(sent.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void a4_signInWithPhoneLoadsProfileAndOpensStoredTarget() {
        WalkthroughActivity walk = open(WalkthroughActivity.class, null);
        click(walk, R.id.btn_sign_in_1);
        Activity signin = next(walk, SigninActivity.class);
        // With "InboxActivity" stored as the jump target, the sign-in is expected to open
        // InboxActivity instead of the drawer that other sign-ins open. The target is reset to ""
        // once that screen has opened.
        PrefUtility.put("JumpFlagBit", "InboxActivity");
        type(signin, R.id.et_signin_phone, TestBackend.PHONE);
        type(signin, R.id.et_signin_password, TestBackend.PASSWORD);
        click(signin, R.id.b_signin_submit);
        assertTrue(TestBackend.idleUntil(signin::isFinishing));
        next(signin, InboxActivity.class);
        PrefUtility.put("JumpFlagBit", "");
        assertEquals(TestBackend.MEMBER, ProfileManager.getDefaultProfile().getId());
        assertEquals("false", PrefUtility.get("isLogout", null));
        // The session the app now holds must be one the server maps to the same member, not just a
        // locally loaded profile.
        assertEquals(Long.valueOf(TestBackend.MEMBER), state.memberOfSession(ProfileManager.getDefault().getAuth().getSid()));
        assertNull("password kept in plain text", PrefUtility.get("auth.password", null));
    }

    @Test
    public void a4_wrongPasswordShowsServerErrorAndStaysSignedOut() {
        SigninActivity signin = open(SigninActivity.class, null);
        type(signin, R.id.et_signin_phone, TestBackend.PHONE);
        type(signin, R.id.et_signin_password, "wrong1234");
        click(signin, R.id.b_signin_submit);
        Dialog d = dialog();
                // The server's error text is shown as sent. The screen stays open, isLogout still
                // reads "true", and no profile is signed in.
                assertShows(d, "The phone number or password is incorrect.");
        assertFalse(signin.isFinishing());
        assertEquals("true", PrefUtility.get("isLogout", null));
        assertFalse(ProfileManager.getDefault().isSignedIn());
    }

    @Test
    public void a5_facebookKnownAccountSignsIn() {
        WalkthroughActivity walk = open(WalkthroughActivity.class, null);
        // The test expects this Facebook id to belong to TestBackend.MEMBER on the server, so the
        // login goes straight to the drawer.
        facebookAnswers(walk, "100000000000001");
        assertTrue(TestBackend.idleUntil(walk::isFinishing));
        next(walk, NavDrawerActivity.class);
        assertEquals(TestBackend.MEMBER, ProfileManager.getDefaultProfile().getId());
        assertEquals(Long.valueOf(TestBackend.MEMBER), state.memberOfSession(ProfileManager.getDefault().getAuth().getSid()));
    }

    @Test
    public void a5_unknownFacebookOffersCreateOrBindAndBindsToSignedInMember() throws Exception {
        // A fresh id from nanoTime guarantees the server knows no member for it. A separate member
        // with a password is registered first so there is an account to bind to.
        String fbId = "1000" + System.nanoTime();
        String phone = newPhone();
        register(phone, "bind1234", null);
        WalkthroughActivity walk = open(WalkthroughActivity.class, null);
        facebookAnswers(walk, fbId);
        Dialog choice = dialog();
        ListView items = choice.findViewById(R.id.list_dialog);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(walk.getString(R.string.facebook_create_new_account), String.valueOf(items.getAdapter().getItem(0)));
        // Item 1 is the second choice, the one after "create new account". Picking it leads to the
        // phone sign-in, and the Facebook id gets bound to whoever signs in there.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        Activity signin = next(walk, SigninActivity.class);
        type(signin, R.id.et_signin_phone, phone);
        type(signin, R.id.et_signin_password, "bind1234");
        click(signin, R.id.b_signin_submit);
        assertTrue(TestBackend.idleUntil(signin::isFinishing));
        next(signin, NavDrawerActivity.class);
        long id = state.memberIdByPhone(phone);
        // The binding is checked on the server profile and awaited, since it may be stored after
        // the drawer has already opened.
        assertTrue(TestBackend.idleUntil(() -> fbId.equals(state.profile(id).optJSONObject("crm").optString("FacebookID"))));
    }

    @Test
    public void a6_a7_registerVerifyBySmsAndSignInAgain() {
        String phone = newPhone();
        WalkthroughActivity walk = open(WalkthroughActivity.class, null);
        click(walk, R.id.btn_register);
        Activity reg = next(walk, RegisterActivity.class);
        click(reg, R.id.btn_agree);
        // Pressing agree with the box unchecked only shows a toast and stays on the terms. The
        // second press, after checking, opens the form.
        assertEquals(reg.getString(R.string.no_agree_t_c), ShadowToast.getTextOfLatestToast());
        ((android.widget.CheckBox) reg.findViewById(R.id.checkbox_agree)).setChecked(true);
        click(reg, R.id.btn_agree);
        fillForm(reg, phone, "new12345", "");
        click(reg, R.id.b_reg_submit);
        assertTrue(TestBackend.idleUntil(reg::isFinishing));
        // The member exists on the server once registration is accepted, before the SMS code is
        // entered.
        assertNotNull(state.memberIdByPhone(phone));
        Activity verify = next(reg, VerificationActivity.class);
        // The code the server sent is read back from its state, as the member would read it from
        // the SMS.
        type(verify, R.id.et_verify_code, state.smsCode(phone));
        click(verify, R.id.btn_comfirm);
        assertTrue(TestBackend.idleUntil(verify::isFinishing));
        next(verify, NavDrawerActivity.class);
        long id = state.memberIdByPhone(phone);
        assertEquals(Long.valueOf(id), state.memberOfSession(ProfileManager.getDefault().getAuth().getSid()));
        // The profile may load after the session is set, so the test waits until the loaded
        // profile has the new id.
        assertTrue(TestBackend.idleUntil(() -> ProfileManager.getDefaultProfile() != null && ProfileManager.getDefaultProfile().getId() == id));
        assertEquals("Chan", state.profile(id).optJSONObject("crm").optString("FamilyName"));
        // signed out, the new member signs in with the password chosen
        ProfileManager.getDefault().logout();
        SigninActivity signin = open(SigninActivity.class, null);
        type(signin, R.id.et_signin_phone, phone);
        type(signin, R.id.et_signin_password, "new12345");
        click(signin, R.id.b_signin_submit);
        assertTrue(TestBackend.idleUntil(signin::isFinishing));
        assertEquals(id, ProfileManager.getDefaultProfile().getId());
    }

    private static void fillForm(Activity reg, String phone, String password, String octopus) {
        type(reg, R.id.et_reg_last_name, "Chan");
        type(reg, R.id.et_reg_first_name, "Tai Man");
        // The phone is typed with the "+852 | " prefix, in the same form the field displays it.
        type(reg, R.id.et_reg_phone, "+852 | " + phone);
        type(reg, R.id.et_reg_password, password);
        type(reg, R.id.et_reg_confirm, password);
        type(reg, R.id.et_reg_octopus, octopus);
        // Tapping the birthday field opens a date picker dialog. The test accepts whatever date it
        // shows.
        click(reg, R.id.tv_reg_birthday_select);
        Dialog picker = dialog();
        // This index path depends on the picker dialog's exact view layout: it takes child 1 of
        // the first child of the content view, then presses that group's child 1.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        TestBackend.idleFor(50);
    }

    @Test
    public void a6_formRefusesShortPhoneShortPasswordBadCardCheckDigitAndEmptyName() {
        String phone = newPhone();
        RegisterActivity reg = open(RegisterActivity.class, null);
        ((android.widget.CheckBox) reg.findViewById(R.id.checkbox_agree)).setChecked(true);
        click(reg, R.id.btn_agree);
        // The phone is one digit short (63456801 becomes 3456801) and the password "abc1" has four
        // characters, so both fields show their notices.
        fillForm(reg, phone.substring(1), "abc1", "");
        click(reg, R.id.b_reg_submit);
        assertEquals(reg.getString(R.string.reg_resume_load_notice),
                ((TextView) reg.findViewById(R.id.tv_resume_load_phone_notice)).getText().toString());
        assertEquals(reg.getString(R.string.reg_password_notice), ((TextView) reg.findViewById(R.id.tv_reg_password_notice)).getText().toString());
        type(reg, R.id.et_reg_phone, "+852 | " + phone);
        type(reg, R.id.et_reg_password, "abcd1234");
        type(reg, R.id.et_reg_confirm, "abcd1234");
        // "123456789" fails the card number check and its notice becomes visible. "123456786" is
        // then accepted, which lets the empty first name be reached.
        type(reg, R.id.et_reg_octopus, "123456789");
        click(reg, R.id.b_reg_submit);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.tv_reg_octopu_notice).getVisibility());
        type(reg, R.id.et_reg_octopus, "123456786");
        type(reg, R.id.et_reg_first_name, "");
        click(reg, R.id.b_reg_submit);
        // An empty first name is refused by moving focus into that field, with no notice text.
        assertTrue(reg.findViewById(R.id.et_reg_first_name).isFocused());
        // with a valid card number, the names are still checked
        type(reg, R.id.et_reg_first_name, "Tai Man");
        // A digit in the family name shows the last_name notice.
        type(reg, R.id.et_reg_last_name, "Chan1");
        click(reg, R.id.b_reg_submit);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.last_name).getVisibility());
        // After idling, the screen is still open and the server has no member with this phone, so
        // no attempt sent a registration.
        TestBackend.idleFor(300);
        assertFalse(reg.isFinishing());
        assertNull(state.memberIdByPhone(phone));
    }

    @Test
    public void a7_resendWaitsThirtySecondsAndStopsAfterThree() throws Exception {
        String phone = newPhone();
        // The member is registered over HTTP, so the test starts on the verification screen.
        // "intent.resend" makes the screen send a code on its own.
        register(phone, "wait1234", null);
        VerificationActivity verify = open(VerificationActivity.class,
                new Intent().putExtra("intent.phone", phone).putExtra("intent.resend", true));
        // The wait lasts until the screen has stored a registration session, so the first resend
        // below has something to resend.
        TestBackend.idleUntil(() -> PrefUtility.get("reg.session", "").length() > 0);
        click(verify, R.id.btn_resend);
        // A resend right after the screen's own send is refused with the waiting notice.
        assertShows(dialog(), verify.getString(R.string.send_waiting));
        for (int i = 0; i < 3; i++) {
            // The code and the session are joined, so a change in either one counts as a new send.
            String before = state.smsCode(phone) + PrefUtility.get("reg.session", "");
            thirtySecondsPass(verify);
            click(verify, R.id.btn_resend);
            assertTrue(TestBackend.idleUntil(() -> !before.equals(state.smsCode(phone) + PrefUtility.get("reg.session", ""))));
        }
        // Three resends, each 31 s after the last, all go through. The toast confirms the last
        // one.
        assertEquals(verify.getString(R.string.verification_code_sent), ShadowToast.getTextOfLatestToast());
        // Reset clears the latest-dialog record, so dialog() cannot return the earlier waiting
        // dialog.
        ShadowDialog.reset();
        thirtySecondsPass(verify);
        click(verify, R.id.btn_resend);
        // The fourth resend is refused even though 31 s have passed, so the screen caps resends at
        // three.
        assertShows(dialog(), verify.getString(R.string.resend_not_yet));
        // the last code sent still verifies
        type(verify, R.id.et_verify_code, state.smsCode(phone));
        click(verify, R.id.btn_comfirm);
        assertTrue(TestBackend.idleUntil(verify::isFinishing));
    }

    @Test
    public void a8_registerWithFacebookDataCreatesLinkedMember() {
        String phone = newPhone();
        String fbId = "2000" + System.nanoTime();
        // These fields stand for what the Facebook graph would return. They reach the form through
        // the "intent.reg.data" extra together with the id and token.
        RegistrationData graph = new RegistrationData();
        graph.setFirstName("Siu Ming");
        graph.setLastName("Wong");
        graph.setEmail("ming@example.com");
        graph.setGender("M");
        RegisterActivity reg = open(RegisterActivity.class, new Intent()
                .putExtra("intent.fb.id", fbId).putExtra("intent.fb.token", "fbtoken" + fbId).putExtra("intent.reg.data", graph));
        ((android.widget.CheckBox) reg.findViewById(R.id.checkbox_agree)).setChecked(true);
        click(reg, R.id.btn_agree);
        // Only the phone is typed, because the names come from the Facebook data and no password
        // is asked.
        type(reg, R.id.et_reg_phone, "+852 | " + phone);
        click(reg, R.id.b_reg_submit);
        assertTrue(TestBackend.idleUntil(reg::isFinishing));
        Activity verify = next(reg, VerificationActivity.class);
        type(verify, R.id.et_verify_code, state.smsCode(phone));
        click(verify, R.id.btn_comfirm);
        assertTrue(TestBackend.idleUntil(verify::isFinishing));
        JSONObject crm = state.profile(state.memberIdByPhone(phone)).optJSONObject("crm");
        assertEquals(fbId, crm.optString("FacebookID"));
        assertEquals("Wong", crm.optString("FamilyName"));
        // Because the member was created without a password, the server records WithPassword as
        // "N".
        assertEquals("N", crm.optString("WithPassword"));
    }

    @Test
    public void a9_resetPasswordShowsServerMessageAndSendsTemporaryPassword() {
        SigninActivity signin = open(SigninActivity.class, null);
        click(signin, R.id.tv_signin_forgot);
        Activity reset = next(signin, ResetPasswordActivity.class);
        // The number is entered as eight bare digits. The server's answer echoes it formatted with
        // the country code and a space.
        type(reset, R.id.et_forgot, "62345678");
        click(reset, R.id.b_forgot);
        Dialog d = dialog();
        assertShows(d, "A temporary password has been sent by SMS to +852 6234 5678.");
        assertTrue(state.lastSms("62345678").startsWith("Your temporary password is"));
        // The right button closes the reset screen at once, with no idling needed.
        d.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(reset.isFinishing());
    }

    @Test
    public void a9_createPasswordForFacebookMemberUnlinksFacebook() throws Exception {
        String phone = newPhone();
        String fbId = "3000" + System.nanoTime();
        // A null password with a Facebook id creates a member who can only sign in through
        // Facebook.
        long id = register(phone, null, fbId);
        // A session is taken straight from the server's state, and isLogout is set by hand, so the
        // screen sees a signed-in member without going through sign-in.
        ProfileManager.getDefault().signInSession(state.newSession(id), String.valueOf(id));
        PrefUtility.put("isLogout", "false");
        CreatePasswordActivity create = open(CreatePasswordActivity.class, null);
        // "short" has five characters and gets the same notice as the registration form.
        type(create, R.id.edit_password, "short");
        type(create, R.id.edit_confirm_password, "short");
        click(create, R.id.btn_confirm);
        assertEquals(create.getString(R.string.reg_password_notice), ((TextView) create.findViewById(R.id.tv_reg_password_notice)).getText().toString());
        type(create, R.id.edit_password, "mine1234");
        type(create, R.id.edit_confirm_password, "mine1234");
        click(create, R.id.btn_confirm);
        assertTrue(TestBackend.idleUntil(create::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        JSONObject crm = state.profile(id).optJSONObject("crm");
        assertEquals("Y", crm.optString("WithPassword"));
        // Setting a password flips WithPassword to "Y" and empties the stored FacebookID.
        assertEquals("", crm.optString("FacebookID"));
    }

    @Test
    public void a11_expiredSessionLeadsToReSignIn() {
        // The server has never issued this session, so the password request fails as an expired
        // session.
        ProfileManager.getDefault().signInSession("expired-session-0000000000", String.valueOf(TestBackend.MEMBER));
        PrefUtility.put("isLogout", "false");
        CreatePasswordActivity create = open(CreatePasswordActivity.class, null);
        type(create, R.id.edit_password, "mine1234");
        type(create, R.id.edit_confirm_password, "mine1234");
        click(create, R.id.btn_confirm);
        Dialog d = dialog();
                Button button = d.findViewById(R.id.btn_dialog_right);
        // The dialog's right button reads re_sign_in. Pressing it signs out, finishes the screen
        // and starts LaunchActivity.
        assertEquals(create.getString(R.string.re_sign_in), button.getText().toString());
        button.performClick();
        assertTrue(create.isFinishing());
        assertFalse(ProfileManager.getDefault().isSignedIn());
        assertEquals(LaunchActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a12_staffCodeAskedAtLaunchAcceptedOrRefused() {
        // The flag is set and any session dropped before launching, so the launch route goes to
        // StaffIdActivity.
        PrefUtility.put("ask_staff_id", true);
        ProfileManager.getDefault().logout();
        StaffIdActivity staff = TestBackend.next(StartupJobsTest.launch(), StaffIdActivity.class);
        type(staff, R.id.edit_staff_code, "NOSUCH");
        click(staff, R.id.btn_submit);
        // An unknown code is refused by the server's message, and nothing is stored under
        // pref.staff.code.
        Dialog d = dialog();
        assertShows(d, "The staff code NOSUCH is not valid.");
        assertNull(PrefUtility.get("pref.staff.code", null));
        d.dismiss();
        type(staff, R.id.edit_staff_code, "STAFF001");
        click(staff, R.id.btn_submit);
        assertTrue(TestBackend.idleUntil(staff::isFinishing));
        // An accepted code is stored and leads on to the walkthrough. Because a code is now
        // stored, the next launch skips the staff screen.
        assertEquals("STAFF001", PrefUtility.get("pref.staff.code", null));
        next(staff, WalkthroughActivity.class);
        // the next launch skips the screen
        TestBackend.next(StartupJobsTest.launch(), WalkthroughActivity.class);
    }

    @Test
    public void a13_signOutFromDrawerEndsSession() {
        TestBackend.signIn();
        NavDrawerActivity main = open(NavDrawerActivity.class, null);
        ListView menu = main.findViewById(R.id.list_drawer);
        // Sign-out is expected as the last drawer entry. Its position also serves as the item id
        // when the click is performed.
        int last = menu.getAdapter().getCount() - 1;
        assertEquals(main.getString(R.string.nav_sign_out), ((com.dorvarel.ui.DrawerMenuItem) menu.getAdapter().getItem(last)).getTitle());
        menu.performItemClick(menu.getAdapter().getView(last, null, menu), last, last);
        // The drawer's sign-out acts immediately, with no idling. It finishes the screen, sets
        // isLogout to "true" and starts LaunchActivity.
        assertTrue(main.isFinishing());
        assertEquals("true", PrefUtility.get("isLogout", null));
        assertFalse(ProfileManager.getDefault().isSignedIn());
        assertEquals(LaunchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen's clock of the last send moves back 31 s (the test can't wait that long). */
    private static void thirtySecondsPass(VerificationActivity verify) throws Exception {
        java.lang.reflect.Field last = VerificationActivity.class.getDeclaredField("lastResend");
        last.setAccessible(true);
        // The field is read as a millisecond long. Subtracting 31000 rather than 30000 puts the
        // last send just past the 30 s limit, not on it.
        last.setLong(verify, last.getLong(verify) - 31000);
    }

    /** A member made through the server's own calls (register, then the SMS code): its id. */
    private long register(String phone, String password, String fbId) throws Exception {
        // A null password or fbId leaves that parameter out. A Facebook member gets the token "t"
        // plus its id. The email is written already percent-encoded.
        JSONObject reg = post("/api/v1/mx1/register.json", "phone=" + phone + "&firstName=Ho&lastName=Ka&email=ka%40example.com"
                + (password == null ? "" : "&password=" + password) + (fbId == null ? "" : "&facebookId=" + fbId + "&token=t" + fbId));
        // Verification needs the session from the register answer and the SMS code the server
        // stored for the phone. Only after this does the member count as created.
        post("/api/v1/mx1/verify.json", "session=" + reg.getString("session") + "&sms=" + state.smsCode(phone));
        // memberIdByPhone can give null, and then unboxing to long throws.
        return state.memberIdByPhone(phone);
    }

    private static JSONObject post(String path, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TestBackend.server().url() + path).openConnection();
        // setDoOutput makes the request a POST carrying the form as its body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // The status is asserted before the body is read, so a server error fails here instead of
        // as a JSON parse error.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
