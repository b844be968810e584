/*
 * Drives the home and navigation screens under Robolectric against the stub server behind
 * TestBackend, and compares what they show with that server's own data. setUp logs out and reruns
 * start-up, so every test begins as a guest; home() opens the drawer activity, signing in first
 * when a member is needed, and waits for it to settle. Navigation is followed step by step:
 * started() waits for the next intent a screen fires, and next() checks its class and opens it
 * from that intent. Expected offers, ads, labels and badges are computed from the server State or
 * the app's start-up data, not fixed in the test.
 */
package com.dorvarel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvarel.TestBackend;
import com.dorvarel.activity.MyOnlineObjectListActivity;
import com.dorvarel.activity.NavDrawerActivity;
import com.dorvarel.activity.ProfileActivity;
import com.dorvarel.activity.PromotionBannersActivity;
import com.dorvarel.activity.SigninActivity;
import com.dorvarel.activity.StoreDiscoverActivity;
import com.dorvarel.activity.WalkthroughActivity;
import com.dorvarel.activity.WebviewActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Filter;
import com.dorvarel.filter.Feature;
import com.dorvarel.manager.MessageManager;
import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.elvovia.util.PrefUtility;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;

/** Home and navigation jobs: B1 home screen, B2 bottom toolbar and home key, B3 banners, B4 web page. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The stub server's live data, read during tests to work out what the screens should show.
     */
    private State state;

    @Before
    public void setUp() {
        state = TestBackend.server().state();
        // Logging out before start-up makes each test begin as a guest; home(true) signs in again
        // where a member is needed.
        ProfileManager.getDefault().logout();
        TestBackend.startUp();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume, so the returned screen is
        // already showing.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the given screen starts another one. */
    private static Intent started(Activity from) {
        // A one-element array lets the lambda store what it finds; getNextStartedActivity consumes
        // the intent, so it is kept on the first non-null read.
        Intent[] started = new Intent[1];
        TestBackend.idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // If waiting ends with nothing started, the failure names the screen that should have
        // started one.
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), started[0]);
        return started[0];
    }

    /** Waits until the given screen starts the expected one, and opens it as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent i = started(from);
        // The intent must name an explicit component; its class is checked, then the target is
        // built from that same intent so that its extras arrive.
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return open(expected, i);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // 50 ms of backend idling lets the click's posted work and any request it makes finish
        // before the caller looks.
        TestBackend.idleFor(50);
    }

    private static Fragment page(NavDrawerActivity act) {
        // The drawer activity swaps its pages into R.id.frame, so the fragment there is the
        // current page.
        return act.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static NavDrawerActivity home(boolean member) {
        // Sign-in happens before the activity is built, so the screen opens already in member
        // state.
        if (member) TestBackend.signIn();
        NavDrawerActivity act = open(NavDrawerActivity.class, null);
        // A member's home is ready once the offers carousel has cards; a guest's home is given a
        // fixed 300 ms instead.
        if (member) TestBackend.idleUntil(() -> shown(act).size() > 0);
        else TestBackend.idleFor(300);
        return act;
    }

    /** Reward names on the cards that the home offers carousel shows. */
    private static List<String> shown(Activity act) {
        RecyclerView list = act.findViewById(R.id.new_home_Jetso_recycler_view);
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A hidden carousel, or one with no adapter, counts as showing nothing.
        if (list.getVisibility() != View.VISIBLE || adapter == null) return names;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is bound into a fresh holder of view type 0, so every item's name is read,
            // not only those laid out on screen.
            RecyclerView.ViewHolder h = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(h, i);
            names.add(text(h.itemView, R.id.text_rewardTitle));
        }
        return names;
    }

    private List<String> serverOffers(Comparator<JSONObject> order, String style) {
        List<String> names = new ArrayList<>();
        // All offers the server holds for the test member, sorted the way the screen is expected
        // to sort them.
        List<JSONObject> offers = state.offers(TestBackend.MEMBER);
        offers.sort(order);
        for (JSONObject o : offers) {
            // The style is matched with its quotes inside the brand's styles JSON, so a style name
            // does not match a longer one that contains it; a null style keeps every offer.
            if (style == null || o.optJSONObject("brand").optJSONArray("styles").toString().contains('"' + style + '"')) {
                names.add(o.optJSONObject("reward").optString("name"));
            }
        }
        return names;
    }

    /** Links of the image ads that the server's start-up data holds: welcome ones (home banner) or the others. */
    private static List<String> adLinks(boolean welcome) {
        List<String> links = new ArrayList<>();
        // Reads the start-up data the app already holds, so the expected links are exactly what
        // the app received.
        JSONArray ads = StartupManager.getDefault().getData().optJSONObject("group").optJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            // An ad counts as welcome when its stages contain the quoted word welcome; only image
            // ads are kept, in either group.
            if (ad.optJSONArray("stages").toString().contains("\"welcome\"") == welcome && "image".equals(ad.optString("type"))) {
                // The default link is the one that a tap on the ad should open.
                links.add(ad.optJSONObject("links").optJSONObject("default").optString("url"));
            }
        }
        return links;
    }

    /**
     * Soonest expiry first; optLong gives 0 for a missing expire field, which sorts such offers to
     * the front.
     */
    private static final Comparator<JSONObject> EXPIRING = Comparator.comparingLong(o -> o.optLong("expire"));
    /**
     * Newest creation first, by reversing an ascending comparison; the lambda's parameter type is
     * written out because reversed() leaves nothing to infer it from.
     */
    private static final Comparator<JSONObject> LATEST = Comparator.comparingLong((JSONObject o) -> o.optLong("create")).reversed();

    @Test
    public void b1_homeShowsServersBannerLuckyDrawOffersAndInboxBadge() {
        NavDrawerActivity act = home(true);
        // Without any tap, offers appear in expiry order.
        assertEquals(serverOffers(EXPIRING, null), shown(act));
        JSONObject profile = state.profile(TestBackend.MEMBER);
        assertEquals(View.VISIBLE, act.findViewById(R.id.top_bar).getVisibility());
        assertEquals("Spend $200 to win a lucky draw chance", text(act.getWindow().getDecorView(), R.id.new_home_without_Lottery));
        // The member's lottery balance from the server decides which of three labels is expected.
        int chances = profile.optJSONObject("crm").optInt("LotteryBalance");
        // More than one chance shows the count with a line break in the middle, and exactly one
        // and zero each have their own fixed text; for example, a balance of 3 gives the counted
        // form.
        assertEquals(chances > 1 ? chances + "次\n抽獎機會" : chances == 1 ? "立即抽獎" : "未有得抽",
                text(act.getWindow().getDecorView(), R.id.new_home_lucky_draw_opportunity));
        Toolbar bar = act.findViewById(R.id.toolbar);
        View inbox = bar.getMenu().findItem(R.id.menu_inboxMsg).getActionView();
        // The unread count is rebuilt from the profile's messages and the read marks that
        // MessageManager keeps for the signed-in profile.
        int unread = 0;
        for (int i = 0; i < profile.optJSONArray("messages").length(); i++) {
            if (!MessageManager.getManager(ProfileManager.getDefaultProfile())
                    .hasRead(profile.optJSONArray("messages").optJSONObject(i).optString("id"))) unread++;
        }
        // The badge shows the unread number and is GONE when nothing is unread.
        if (unread > 0) assertEquals(String.valueOf(unread), text(inbox, R.id.tv_badge1));
        else assertEquals(View.GONE, inbox.findViewById(R.id.tv_badge1).getVisibility());
        // the banner pages through the server's welcome ads; a tap opens the ad's page
        List<String> welcome = adLinks(true);
        // The banner widget's first child is its ViewPager, with one page per welcome ad.
        ViewPager pager = (ViewPager) ((Banner) act.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(welcome.size(), pager.getAdapter().getCount());
        // The FAQ ad's position among the welcome links is used as its page index.
        int page = welcome.indexOf(TestBackend.server().url() + "/pages/faq");
        ((View) pager.getAdapter().instantiateItem(pager, page)).performClick();
        WebviewActivity web = next(act, WebviewActivity.class);
        // The web screen loads exactly the link of the ad that was tapped.
        assertEquals(welcome.get(page), shadowOf((WebView) web.findViewById(R.id.wv_detail)).getLastLoadedUrl());
    }

    @Test
    public void b1_sortSwitchAndCuisineTabsReorderAndFilterOffersUntilPulledToRefresh() {
        NavDrawerActivity act = home(true);
        // The sort switch's first child holds one view per option: index 1 sorts by newest and
        // index 0 by expiry.
        ViewGroup sort = (ViewGroup) ((ViewGroup) act.findViewById(R.id.new_home_magic_switch_tablayout)).getChildAt(0);
        sort.getChildAt(1).performClick();
        // 500 ms lets the re-sort, and any reload it triggers, finish before the list is read.
        TestBackend.idleFor(500);
        assertEquals(serverOffers(LATEST, null), shown(act));
        sort.getChildAt(0).performClick();
        TestBackend.idleFor(500);
        assertEquals(serverOffers(EXPIRING, null), shown(act));
        TabLayout tabs = act.findViewById(R.id.new_home_tabLayout);
        // Tab 0 shows every offer; tab 1 is the first cuisine tab.
        TabLayout.Tab cuisine = tabs.getTabAt(1);
        String title = text(cuisine.getCustomView(), R.id.text_tab_item);
        String style = null;
        // The tab shows a style's display name; the start-up styles map that name back to the
        // value used in the offers' brand styles.
        for (Filter f : StartupManager.getDefault().getStyles().values()) if (f.getDisplay().equals(title)) style = f.getValue();
        cuisine.select();
        TestBackend.idleFor(500);
        assertEquals(serverOffers(EXPIRING, style), shown(act));
        // Checks that the chosen cuisine leaves some offers out, so the filter really took effect.
        assertTrue(shown(act).size() < serverOffers(EXPIRING, null).size());
        // pulling the page down loads it again with every offer
        View swipe = act.findViewById(R.id.swipe_refresh);
        // Every event shares this down time, so together they form a single gesture.
        long t = SystemClock.uptimeMillis();
        // Down at y 10, two moves to y 600, then up: a 590-pixel downward drag at x 100, which the
        // refresh layout reads as a pull.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600},
                {MotionEvent.ACTION_UP, 600}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // The main looper first runs the refresh animation and its callbacks, then the backend is
        // idled for the reload request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        TestBackend.idleFor(1000);
        assertEquals(serverOffers(EXPIRING, null), shown(act));
        // A refresh also returns the tabs to the first, all-offers tab.
        assertTrue(tabs.getTabAt(0).isSelected());
    }

    @Test
    public void b2_bottomToolbarOpensPagesAndHomeKeyOffersSearchQueueAndBooking() {
        NavDrawerActivity act = home(true);
        // Each bottom-bar item replaces the page in the frame with its own fragment.
        click(act, R.id.inc_reward);
        assertTrue(page(act) instanceof RewardQRMemberFragment);
        click(act, R.id.inc_fp);
        assertTrue(page(act) instanceof FrequencyFragment);
        click(act, R.id.inc_pre_order);
        assertTrue(page(act) instanceof PreOrderBrandGridFragment);
        click(act, R.id.inc_home);
        assertTrue(page(act) instanceof NewHomeFragment);
        JSONObject meta = state.profile(TestBackend.MEMBER).optJSONObject("meta");
        // The home-key badge adds open tickets to bookings, so 2 tickets and 1 booking show 3, and
        // a total of zero hides it.
        int tickets = meta.optInt("ticketCount"), bookings = meta.optInt("reservationCount");
        TextView badge = act.findViewById(R.id.homeKeyBtn_badge);
        if (tickets + bookings > 0) assertEquals(String.valueOf(tickets + bookings), badge.getText().toString());
        else assertEquals(View.GONE, badge.getVisibility());
        click(act, R.id.iv_homeKeyBtn);
        TestBackend.idleFor(300);
        // The home key's menu is a fragment tagged Dialog in the framework fragment manager, not
        // the support one.
        View keys = act.getFragmentManager().findFragmentByTag("Dialog").getView();
        keys.findViewById(R.id.layout_queuing).performClick();
        // Queuing opens the member's own list when they hold a ticket; otherwise it opens store
        // discovery.
        Intent queuing = shadowOf(act).getNextStartedActivity();
        assertEquals((tickets > 0 ? MyOnlineObjectListActivity.class : StoreDiscoverActivity.class).getName(),
                queuing.getComponent().getClassName());
    }

    /** A call to the server as another device of the member would make it. */
    private static JSONObject call(String method, String path, String sid, String form) throws Exception {
        // The session id travels in the query string as sid, and the form is sent as the request
        // body for POST and PUT alike.
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.server().url() + path + "?sid=" + sid).openConnection();
        c.setRequestMethod(method);
        // setDoOutput must be set before the output stream can be written.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // The whole response body is read as UTF-8 and parsed as one JSON object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void b2_homeKeyBookingAsksGuestToSignInThenGoesByTheMembersBookings() throws Exception {
        // the member holds a queue ticket (no booking), so only the booking count may decide
        long member = state.memberIdByPhone("62345678");
        String sid = state.newSession(member);
        // A queue ticket for 2 seats at store 1051 is made before the app signs in, so the app can
        // only learn of it from the server.
        String ticket = call("POST", "/api/v1/queue/ticket.json", sid, "storeId=1051&seats=2").optJSONObject("data").optString("id");
        try {
            // As a guest, the booking key has to go through sign-in first.
            NavDrawerActivity act = home(false);
            click(act, R.id.iv_homeKeyBtn);
            act.getFragmentManager().findFragmentByTag("Dialog").getView().findViewById(R.id.layout_reservation).performClick();
            WalkthroughActivity walk = next(act, WalkthroughActivity.class);
            click(walk, R.id.btn_sign_in_1);
            SigninActivity signin = next(walk, SigninActivity.class);
            ((TextView) signin.findViewById(R.id.et_signin_phone)).setText("62345678");
            ((TextView) signin.findViewById(R.id.et_signin_password)).setText("pass5678");
            click(signin, R.id.b_signin_submit);
            // Read after sign-in, so the expected target follows the server's booking count at
            // that point.
            boolean booked = state.profile(member).optJSONObject("meta").optInt("reservationCount") > 0;
            // After sign-in the app goes straight on to the booking target.
            Intent target = started(signin);
            assertEquals((booked ? MyOnlineObjectListActivity.class : StoreDiscoverActivity.class).getName(),
                    target.getComponent().getClassName());
            // Store discovery opens filtered to the reservation feature, which arrives as the
            // serializable extra intent.feature.
            if (!booked) assertEquals(Feature.reservation, target.getSerializableExtra("intent.feature"));
        } finally {
            // Cancelling in finally removes the ticket even when an assertion fails, so later
            // tests see the member without it.
            call("PUT", "/api/v1/queue/ticket/" + ticket + ".json", sid, "action=cancel");
        }
    }

    @Test
    public void b3_bannerListOpensWebPagesAndInAppLinks() {
        NavDrawerActivity act = home(false);
        click(act, R.id.new_iv_ads);
        PromotionBannersActivity banners = next(act, PromotionBannersActivity.class);
        ListView list = banners.findViewById(R.id.list);
        // The non-image and welcome ads are left out; the list has one row per remaining ad.
        List<String> links = adLinks(false);
        assertEquals(links.size(), list.getAdapter().getCount());
        String page = TestBackend.server().url() + "/pages/lotterySteps";
        // The page link's position among the non-welcome image ads is used as the row index.
        shadowOf(list).performItemClick(links.indexOf(page));
        WebviewActivity web = next(banners, WebviewActivity.class);
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.wv_detail)).getLastLoadedUrl());
        // A web page opened from a banner carries an Open button.
        assertEquals("Open", text(web.getWindow().getDecorView(), R.id.b_web_submit));
        // an in-app link open to guests goes straight to its page
        shadowOf(list).performItemClick(links.indexOf("mxone://rewards/list"));
        Intent prizes = shadowOf(banners).getNextStartedActivity();
        assertEquals(NavDrawerActivity.class.getName(), prizes.getComponent().getClassName());
        // Robolectric records the intent instead of starting it, so the rewards screen is built
        // from it here.
        NavDrawerActivity rewards = open(NavDrawerActivity.class, prizes);
        TestBackend.idleFor(300);
        assertTrue(page(rewards) instanceof MIRewardsListFragment);
        // one for members only asks for sign-in first, then opens it
        shadowOf(list).performItemClick(links.indexOf("mxone://profile"));
        WalkthroughActivity walk = next(banners, WalkthroughActivity.class);
        // Clicked without idling, since next() below waits for the screen to start.
        walk.findViewById(R.id.btn_sign_in_1).performClick();
        SigninActivity signin = next(walk, SigninActivity.class);
        ((TextView) signin.findViewById(R.id.et_signin_phone)).setText(TestBackend.PHONE);
        ((TextView) signin.findViewById(R.id.et_signin_password)).setText(TestBackend.PASSWORD);
        signin.findViewById(R.id.b_signin_submit).performClick();
        // Sign-in returns to the drawer activity, which then goes on to the profile that the link
        // asked for.
        NavDrawerActivity back = next(signin, NavDrawerActivity.class);
        next(back, ProfileActivity.class);
        // Once the profile opens, JumpFlagBit reads back as an empty string rather than the null
        // default.
        assertEquals("", PrefUtility.get("JumpFlagBit", null));
    }

    @Test
    public void b4_webPageLoadsItsUrlAndHandsOtherSchemesToApps() {
        NavDrawerActivity act = home(false);
        // The licence link opens the lottery terms page in the web screen.
        click(act, R.id.game_info_license);
        WebviewActivity web = next(act, WebviewActivity.class);
        WebView view = web.findViewById(R.id.wv_detail);
        assertEquals(TestBackend.server().url() + "/pages/lotteryTc", shadowOf(view).getLastLoadedUrl());
        // The toolbar title is the terms-and-conditions string.
        assertEquals(web.getString(R.string.terms_and_condition), ((Toolbar) web.findViewById(R.id.tb_webview)).getTitle().toString());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // URLs with a non-web scheme are handed to other apps: tel: becomes an ACTION_VIEW intent
        // carrying the same URI.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:21234567");
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:21234567", dial.getDataString());
        // a scheme that no app on the phone takes leaves the page as it is
        shadowOf(web.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:care@example.com"));
    }
}
