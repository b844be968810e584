/*
 * Robolectric tests for the framework rules the screens rely on. `Data.transform` fills model
 * objects from JSON. `AGQuery` sends request results to a callback found by its method name. An
 * activity result reaches a screen's handler. `PrefUtility` chooses the server address from the
 * DEV or LIVE setting. The chosen locale is applied and restored when the app starts again. The
 * request checks run against `TestBackend`'s server and wait for async results with `idleUntil`.
 */
package com.elvovia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.dorvarel.TestBackend;
import com.dorvarel.activity.ProfileActivity;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Membership;
import com.dorvarel.data.Offer;
import com.dorvarel.util.StringUtil;
import com.elvovia.base.data.Data;
import com.elvovia.util.AppUtility;
import com.elvovia.util.PrefUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The framework rules the jobs rest on: JSON to objects, callbacks by method name, the server setting, the locale. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {

    @Test
    public void dataTransformFillsNestedObjectsListsMapsAndDates() throws Exception {
        // org.json's parser accepts the unquoted keys and single-quoted strings used here.
        Brand brand = Data.transform(Brand.class, new JSONObject("{id:101, name:'Jade Garden', desc:null, price:'120',"
                + " price2:250.5, published:1, update:1700000000000, styles:['cantonese','dimsum'],"
                + " images:{logo:{url:'http://img.example/logo.png', width:200, height:100}},"
                + " links:{website:{url:'http://jade.example', title:'Jade'}}, colors:{bg:'#112233', text:'#FFFFFF'},"
                + " campaigns:[{type:'welcome'}], other:{x:1}, stores:[{id:1011, name:'Causeway Bay', distance:850,"
                + " features:['queuing','preorder'], location:{region:'Causeway Bay', latitude:22.28}, meta:{queueTickets:4}}]}"));
        assertEquals(101, brand.getId());
        assertNull(brand.getDesc());
        // The string '120' is converted to the numeric price.
        assertEquals(120.0, brand.getPrice(), 0);
        assertEquals(250.5, brand.getPrice2(), 0);
        // A numeric 1 is read as true.
        assertTrue(brand.isPublished());
        // A millisecond number is turned into a `Date`.
        assertEquals(1700000000000L, brand.getUpdate().getTime());
        assertEquals("dimsum", brand.getStyles().get(1));
        assertEquals(200, brand.getImage("logo").getWidth());
        assertEquals("http://jade.example", brand.getLink("website").getUrl());
        assertEquals("#112233", brand.getColors().get("bg"));
        // A campaign of type 'welcome' is what makes `hasWelcomeGift` true.
        assertTrue(brand.hasWelcomeGift());
        // Nested stores are found by id, and each store's own nested location and meta are filled.
        assertEquals(22.28, brand.getStore(1011).getLocation().getLatitude(), 0);
        assertEquals(4, brand.getStore(1011).getMeta().getQueueTickets());
        assertTrue(brand.getStore(1011).hasFeature("preorder"));

        // an offer list: nested reward, brand and extra; a null and a non-object entry are skipped, a bad number left at 0
        List<Offer> offers = Data.transform(Offer.class, new JSONArray("[{id:'OF1', expire:1800000000000, rewardId:'x',"
                + " reward:{id:501, name:'Free dessert'}, brand:{id:102, colors:{text:'#000000'}}, extra:{isTransaferrable:'Y'}}, null, 'text']"));
        // Of three entries only the object becomes an `Offer`: the null and the plain string are
        // skipped.
        assertEquals(1, offers.size());
        Offer offer = offers.get(0);
        assertEquals(1800000000000L, offer.getExpire());
        // rewardId 'x' is not a number, so the field keeps its default of 0 and the entry is not
        // dropped.
        assertEquals(0, offer.getRewardId());
        assertEquals("Free dessert", offer.getReward().getName());
        assertEquals("#000000", offer.getBrand().getColors().get("text"));
        // The string 'Y' is read as true.
        assertTrue(offer.getExtra().isTransaferrable());

        Membership m = Data.transform(Membership.class, new JSONObject("{points:'50', brand:{id:103}, offers:[{id:'OF2', reward:{name:'Tea'}}]}"));
        // A numeric string also fills an int field: '50' becomes 50.
        assertEquals(50, m.getPoints());
        assertEquals(103, m.getBrand().getId());
        assertEquals("Tea", m.getOffers().get(0).getReward().getName());
    }

    /** A screen's callbacks, found by their names. */
    public static class Screen {
        /**
         * These fields record the latest callback; `calls` lets the test wait until a given result
         * has arrived.
         */
        public int calls;
        public String url;
        public JSONObject json;
        public AjaxStatus status;

        /**
         * `AGQuery` is given only the name "brandsCb", and this method's (url, JSONObject,
         * AjaxStatus) parameters receive the result.
         */
        public void brandsCb(String url, JSONObject json, AjaxStatus status) {
            calls++;
            this.url = url;
            this.json = json;
            this.status = status;
        }
    }

    @Test
    public void ajaxResultsAndActivityResultsReachTheNamedMethod() throws Exception {
        String base = TestBackend.server().url();
        Screen screen = new Screen();
        AGQuery aq = new AGQuery(RuntimeEnvironment.getApplication());
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", 10000);
        params.put("q", "brandId:102");
        params.put("region", null);
        aq.get(base + "/api/v1/mx1/brand.json", params, JSONObject.class, screen, "brandsCb");
        // The request runs asynchronously, so the test waits until the callback has counted this
        // result.
        TestBackend.idleUntil(() -> screen.calls == 1);
        assertEquals(200, screen.status.getCode());
        // The colon in "brandId:102" is URL-encoded as %3A.
        assertTrue(screen.url, screen.url.contains("q=brandId%3A102") && !screen.url.contains("region"));
        JSONArray brands = screen.json.getJSONArray("data");
        assertEquals(1, brands.length());
        assertEquals(102, brands.getJSONObject(0).getLong("id"));
        // a failure reaches the same method: no value, the server's code and text
        aq.get(base + "/api/error", Collections.singletonMap("code", 404), JSONObject.class, screen, "brandsCb");
        TestBackend.idleUntil(() -> screen.calls == 2);
        assertNull(screen.json);
        assertEquals(404, screen.status.getCode());
        assertEquals("This is a test error with code 404.", screen.status.getError());

        // an activity result: a cancelled gallery pick reaches the screen's galleryCb with no image
        TestBackend.signIn();
        // Grants camera and storage permissions before the avatar tap, which then goes straight to
        // the choice dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The avatar URL is noted first, to show that a cancelled pick leaves it unchanged on the
        // server.
        String avatar = TestBackend.server().state().profile(TestBackend.MEMBER).getString("avatarUrl");
        profile.findViewById(R.id.iv_profile).performClick();
        // Waits for a showing dialog that is not a progress dialog, which is the image source
        // choice.
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // Clicks the second entry of the dialog's list.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        // The picker intent is answered with RESULT_CANCELED and no data, as when the member backs
        // out.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        TestBackend.idleFor(200);
        assertEquals(profile.getString(R.string.failed_to_open_image), ShadowToast.getTextOfLatestToast());
        assertEquals(avatar, TestBackend.server().state().profile(TestBackend.MEMBER).getString("avatarUrl"));
    }

    /**
     * Depth-first search of a view tree; returns the first ListView found, or null when there is
     * none.
     */
    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void serverSettingFollowsTheDevOrLiveChoice() {
        // a build for production starts on LIVE, and the app writes that choice down at start
        assertTrue(PrefUtility.getBoolConfig("prd_build"));
        // An unknown config flag reads as false.
        assertFalse(PrefUtility.getBoolConfig("no_such_flag"));
        assertEquals("LIVE", PrefUtility.get("server_name", null));
        assertTrue(PrefUtility.isLive());
        // With no stored override, the live address comes from the `server_url` resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_url), PrefUtility.getSecure());
        PrefUtility.put(PrefUtility.SERVER_URL, "http://127.0.0.1:9001/");
        // A stored override is returned without its trailing slash.
        assertEquals("http://127.0.0.1:9001", PrefUtility.getSecure());
        // the developer switch to the test server: the test server's own setting, never the live one
        PrefUtility.put("server_name", "DEV");
        assertTrue(PrefUtility.isDev());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_url_dev), PrefUtility.getSecure());
        PrefUtility.put(PrefUtility.SERVER_URL + "_dev", "http://127.0.0.1:9002");
        // DEV has its own override key, the live key plus "_dev".
        assertEquals("http://127.0.0.1:9002", PrefUtility.getServer());
        PrefUtility.put("server_name", "LIVE");
        // Returning to LIVE brings back the live override.
        assertEquals("http://127.0.0.1:9001", PrefUtility.getSecure());
    }

    @Test
    public void chosenLanguageIsAppliedAndKeptAcrossAppStarts() {
        // Language and country may be joined by "_" or "-"; an empty string gives null.
        assertEquals(new Locale("zh", "HK"), AppUtility.makeLocale("zh_HK"));
        assertEquals(new Locale("en", "US"), AppUtility.makeLocale("en-US"));
        assertNull(AppUtility.makeLocale(""));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a first start shows Chinese
        assertEquals("zh", AppUtility.getAppLocale(app).getLanguage());
        long monday = 1700481600000L; // 2023-11-20 12:00 UTC
        // The weekday name follows the app locale.
        assertEquals("星期一", StringUtil.getWeekFormat(monday));
        AppUtility.setAppLocale(app, AppUtility.makeLocale("en_US"));
        // Passing null after choosing en_US leaves the configuration on the chosen locale.
        AppUtility.setAppLocale(app, null);
        assertEquals(Locale.US, app.getResources().getConfiguration().getLocales().get(0));
        assertEquals("Monday", StringUtil.getWeekFormat(monday));
        // the app starts again: the member's choice holds
        app.onCreate();
        assertEquals(Locale.US, AppUtility.getAppLocale(app));
        assertEquals(Locale.US, app.getResources().getConfiguration().getLocales().get(0));
    }
}
