/*
 * Robolectric tests of the lucky draw against the stub server: draw chances are earned by posting
 * a receipt, used up through the web game page or the 365 game, and the won offers are shown with
 * a way to draw again. Each test starts the server and signs in first. Some tests drive the
 * screens by building each next screen from the intent the current one started, and some do server
 * work directly through RewardJobsTest.post. Chances and offers are then checked on the server.
 * For the game screens, an accelerometer is added first, so that shake() can feed them synthetic
 * sensor readings. With no chances, the screens are checked to show the app's not-enough-credits
 * message.
 */
package com.dorvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.data.Ad;
import com.dorvarel.data.Offer;
import com.dorvarel.fragment.Game365IndexFragment;
import com.dorvarel.fragment.Game365PromotionFragment;
import com.dorvarel.util.StartupManager;
import com.elvovia.base.data.Data;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LuckyDrawJobsTest {

    @Before
    public void signIn() {
        TestBackend.startUp();
        TestBackend.signIn();
    }

    /** The member spends at a store and records the receipt (on another device): draw chances for every $200. */
    private static void spend(int amount) throws Exception {
        RewardJobsTest.post("/api/v1/mx1/redeem.json", "branch=1051&invoice=L" + System.nanoTime() + "&business="
                + LocalDate.now(ZoneId.of("Asia/Hong_Kong")).format(DateTimeFormatter.BASIC_ISO_DATE) + "&close=2130&amount=" + amount);
        // Signs in again so the app's session comes after the spend.
        TestBackend.signIn();
    }

    private static int chances(long member) {
        // The server's LotteryBalance in the member's crm object; optInt gives 0 when it is
        // missing.
        return TestBackend.server().state().profile(member).optJSONObject("crm").optInt("LotteryBalance");
    }

    /** Picks an entry of the list dialog that shows the given item. */
    private static void chooseInDialog(String item) {
        // Waits for a dialog that shows the item somewhere, then clicks each list entry whose text
        // equals it exactly.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && RewardJobsTest.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.list_dialog);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) shadowOf(list).performItemClick(i);
        }
    }

    /** The phone is shaken: a steady reading, then two jolts 300 ms apart. */
    private static void shake() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity alone, a jolt of 20 on x and y, then gravity again.
        float[][] readings = {{0, 0, 9.8f}, {20, 20, 9.8f}, {0, 0, 9.8f}};
        long start = System.nanoTime(); // sensor time only goes forward
        for (int i = 0; i < readings.length; i++) {
            // E.g. the third reading is stamped start + 600,000,000 ns, 300 ms after the jolt.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(start + i * 300_000_000L).setValues(readings[i]).build());
        }
    }

    private static void addAccelerometer() {
        // Must run before a game screen opens, so that screen and shake() find an accelerometer.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    // G4: the home's draw button opens the lucky draw page of the chosen pool with the member's session;
    // two shakes play it, the page hands the won offer to the app, which shows it; a chance is spent.
    @Test
    public void shakeDrawSpendsChanceAndShowsWonOffer() throws Exception {
        // One receipt of 200 earns one chance; the count read next already includes it.
        spend(200);
        int before = chances(TestBackend.MEMBER);
        addAccelerometer();
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // The button gets its click listener only after the home data loads, so both conditions
        // are awaited.
        TestBackend.idleUntil(() -> home.findViewById(R.id.new_home_lucky_draw_opportunity) != null
                && home.findViewById(R.id.new_home_lucky_draw_opportunity).hasOnClickListeners());
        home.findViewById(R.id.new_home_lucky_draw_opportunity).performClick();
        chooseInDialog("Grand prizes");
        Intent game = shadowOf(home).getNextStartedActivity();
        WebGameActivity act = Robolectric.buildActivity(WebGameActivity.class, game).setup().get();
        WebView web = act.findViewById(R.id.wv_detail);
        String page = shadowOf(web).getLastLoadedUrl();
        // Choosing "Grand prizes" gives pool P2 with one draw, and the member's session goes in as
        // sid.
        assertTrue(page, page.contains("/mx1/lottery?sid=") && page.contains("&count=1&poolId=P2"));
        shake();
        // The shake is passed to the page as a call to its shake() script.
        assertEquals("javascript:shake()", shadowOf(web).getLastLoadedUrl());
        // the page's script: it draws through lottery.json and hands the offers to Caller.onDone
        String sid = Uri.parse(page).getQueryParameter("sid");
        // The stub server's page shows the chances counted before the draw.
        assertTrue(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("You have " + before + " chance"));
        // The test makes the draw the page's script would make, with the same pool, count and
        // session.
        JSONObject drawn = RewardJobsTest.post("/api/v1/mx1/lottery.json", "count=1&poolId=P2&locale=zh&sid=" + sid);
        JSONArray offers = drawn.getJSONArray("offers");
        ((WebGameActivity) shadowOf(web).getJavascriptInterface("Caller")).onDone(new JSONObject().put("offers", offers).toString());
        // The game screen finishes, and the won-rewards screen it started is built next.
        TestBackend.idleUntil(act::isFinishing);
        MIRewardsWonActivity won = Robolectric.buildActivity(MIRewardsWonActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        String prize = offers.getJSONObject(0).getJSONObject("reward").getString("name");
        assertEquals(prize, ((TextView) won.findViewById(R.id.text_rewardTitle)).getText().toString());
        assertEquals(before - 1, chances(TestBackend.MEMBER));
        assertTrue(TestBackend.server().state().offers(TestBackend.MEMBER).toString().contains(offers.getJSONObject(0).getString("id")));
    }

    private static List<String> allTexts(View v, List<String> into) {
        // Collects every TextView's text depth-first, including empty ones.
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) allTexts(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    private static String latestAlert() {
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Joins all texts of the latest dialog with '|' so a message can be found with contains.
        return String.join("|", allTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()));
    }

    // G5: the won-rewards screen shows the offers won; "draw again" opens the chosen pool's game with the
    // chances left, and with none left it shows the app's message.
    @Test
    public void wonScreenDrawsAgain() throws Exception {
        // Two chances from 400; both are drawn at once from pool P1, and the count left is read
        // afterwards.
        spend(400);
        JSONArray won = RewardJobsTest.post("/api/v1/mx1/lottery.json", "count=2&poolId=P1").getJSONArray("offers");
        TestBackend.signIn();
        int left = chances(TestBackend.MEMBER);
        WowRewardActivity app = Robolectric.buildActivity(WowRewardActivity.class).setup().get();
        // The won JSON offers are turned into Offer objects and passed with the count of chances
        // left.
        MIRewardsWonActivity.start(app, left, Data.transform(Offer.class, won));
        ActivityController<MIRewardsWonActivity> shown = Robolectric.buildActivity(MIRewardsWonActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // 100 ms of looper time lets the pager lay out its reward pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = RewardJobsTest.texts(shown.get().findViewById(R.id.pager_container), R.id.text_rewardTitle, new ArrayList<>());
        assertTrue(names.contains(won.getJSONObject(0).getJSONObject("reward").getString("name")));
        assertTrue(names.contains(won.getJSONObject(1).getJSONObject("reward").getString("name")));
        // turning the phone keeps the offers won on the screen
        MIRewardsWonActivity act = shown.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(names, RewardJobsTest.texts(act.findViewById(R.id.pager_container), R.id.text_rewardTitle, new ArrayList<>()));
        act.findViewById(R.id.btn_draw_again).performClick();
        chooseInDialog("Grand prizes");
        WebGameActivity game = Robolectric.buildActivity(WebGameActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        // Drawing again from "Grand prizes" opens the P2 game with a single draw and closes the
        // won screen.
        assertTrue(shadowOf((WebView) game.findViewById(R.id.wv_detail)).getLastLoadedUrl().contains("&count=1&poolId=P2"));
        assertTrue(act.isFinishing());

        // Zero chances: drawing again shows not_enough_credits instead of a pool list.
        MIRewardsWonActivity.start(app, 0, Data.transform(Offer.class, won));
        MIRewardsWonActivity none = Robolectric.buildActivity(MIRewardsWonActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        none.findViewById(R.id.btn_draw_again).performClick();
        assertTrue(latestAlert().contains(app.getString(R.string.not_enough_credits)));
    }

    // G9: the lucky draw's how-to-play opens the pages on how to play and on the stores taking part.
    @Test
    public void howToPlayOpensLotteryPages() throws Exception {
        WowRewardActivity wow = Robolectric.buildActivity(WowRewardActivity.class).setup().get();
        wow.findViewById(R.id.btn_how_to_play).performClick();
        GameInfoActivity info = Robolectric.buildActivity(GameInfoActivity.class, shadowOf(wow).getNextStartedActivity()).setup().get();
        // Lets the page load its data before the two rows are clicked.
        TestBackend.idleFor(200);
        info.findViewById(R.id.layout_lottery_steps).performClick();
        info.findViewById(R.id.layout_available_stores).performClick();
        // the pages opened, latest first
        String[][] pages = {{"/pages/availableStores", "Participating Stores"}, {"/pages/lotterySteps", "How to Play"}};
        for (String[] page : pages) {
            // getNextStartedActivity pops the most recent intent first, which fixes the order of
            // the array.
            String url = shadowOf(info).getNextStartedActivity().getStringExtra(WebviewActivity.URL_KEY);
            assertEquals(TestBackend.server().url() + page[0], url);
            // Each page is fetched from the stub server and must show its heading.
            assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains(page[1]));
        }
    }

    // G10: the 365 page shows the member's draw chances; a draw of one opens the game, two shakes spin it,
    // a chance is spent and the prize shows.
    @Test
    public void game365DrawSpendsAChance() throws Exception {
        spend(200);
        int before = chances(TestBackend.MEMBER);
        addAccelerometer();
        GameInfoActivity host = Robolectric.buildActivity(GameInfoActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be looked up straight after.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, Game365IndexFragment.newInstance()).commitNow();
        TestBackend.idleUntil(() -> host.findViewById(R.id.game_all).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.findViewById(R.id.lottery_on).getVisibility()); // chances: ready to draw
        host.findViewById(R.id.btn_draw_now).performClick();
        // Picks the single-draw entry by its app string rather than by position.
        chooseInDialog(host.getString(R.string.draw_1_time));
        Game365DrawActivity game = Robolectric.buildActivity(Game365DrawActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        shake();
        // The shake triggers the draw; the wait lets the server's count drop by one.
        TestBackend.idleUntil(() -> chances(TestBackend.MEMBER) == before - 1);
        assertEquals(before - 1, chances(TestBackend.MEMBER));
        // Four seconds of looper time let the spin end before the won image is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, game.findViewById(R.id.image_game_won).getVisibility());
    }

    // G10: the 365 promotion page shows the group's brands and the prize page.
    @Test
    public void game365PromotionShowsBrandsAndPrizes() throws Exception {
        GameInfoActivity host = Robolectric.buildActivity(GameInfoActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, Game365PromotionFragment.newInstance(200)).commitNow();
        RecyclerView brands = host.findViewById(R.id.recycler_brands);
        // At most 15 brands are listed: e.g. 20 in the group show 15, and 9 show all 9.
        assertEquals(Math.min(15, StartupManager.getDefault().getData().getJSONObject("group").getJSONArray("brands").length()), brands.getAdapter().getItemCount());
        assertEquals(TestBackend.server().url() + "/pages/rewardsList", shadowOf((WebView) host.findViewById(R.id.webview)).getLastLoadedUrl());
        // The amount passed to newInstance is shown in HKD.
        assertEquals("HKD 200", ((TextView) host.findViewById(R.id.text_base)).getText().toString());
    }

    // G12: a home banner opens the season's grand prizes (the server's prize page and lottery notes), whose
    // lucky draw button opens the draw page with the member's chances; with none a draw shows the app's message.
    @Test
    public void seasonalPrizeAndWowScreensFromHome() throws Exception {
        TestBackend.signIn("62345678", "pass5678");
        // The server's id for this member, used to read its chances.
        long member = TestBackend.server().state().memberIdByPhone("62345678");
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        TestBackend.idleFor(500);
        List<Ad> banners = new ArrayList<>();
        // Keeps only image ads of the welcome stage, in the group's order, which the banner's
        // pages are expected to follow.
        for (Ad ad : StartupManager.getDefault().getGroup().getAds()) {
            if (ad.getStages() != null && ad.getStages().contains("welcome") && "image".equals(ad.getType())) banners.add(ad);
        }
        int prizes = -1;
        for (int i = 0; i < banners.size(); i++) {
            // The index of the last banner whose default link is the new-prize scheme, or -1 if
            // none.
            if ("mxone://newprize".equals(banners.get(i).getLinks().get("default").getUrl())) prizes = i;
        }
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.banner)).getChildAt(0);
        ((View) pager.getAdapter().instantiateItem(pager, prizes)).performClick();
        SeasonalPrizeAcitivty prize = Robolectric.buildActivity(SeasonalPrizeAcitivty.class, shadowOf(home).getNextStartedActivity()).setup().get();
        JSONObject lottery = StartupManager.getDefault().getData();
        assertEquals(lottery.getString("lotteryMessage2"), ((TextView) prize.findViewById(R.id.text_lottery_message)).getText().toString());
        // The licence text is the app's string filled in with "00000".
        assertEquals(prize.getString(R.string.trade_promotion_competition_licence, "00000"),
                ((TextView) prize.findViewById(R.id.text_licence)).getText().toString());
        assertEquals(TestBackend.server().url() + "/pages/rewardsList", shadowOf((WebView) prize.findViewById(R.id.webview_prize)).getLastLoadedUrl());
        prize.findViewById(R.id.btn_lucky_draw).performClick();
        WowRewardActivity wow = Robolectric.buildActivity(WowRewardActivity.class, shadowOf(prize).getNextStartedActivity()).setup().get();
        TestBackend.idleFor(500);
        // The chances text is filled in with this member's count from the server.
        assertEquals(wow.getString(R.string.home_drawCount, chances(member)), ((TextView) wow.findViewById(R.id.text_draw_chances)).getText().toString());
        assertEquals(lottery.getString("lotteryMessage"), ((TextView) wow.findViewById(R.id.text_lottery_message)).getText().toString());
        wow.findViewById(R.id.btn_draw_once).performClick();
        // This member has no chances, so drawing once shows the not-enough-credits message.
        assertTrue(latestAlert().contains(wow.getString(R.string.not_enough_credits)));
    }
}
