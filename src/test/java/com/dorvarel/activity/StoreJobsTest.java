/*
 * Robolectric tests of store discovery against the stub backend: keyword, cuisine, area, nearby
 * and filter searches, store detail, other stores, the map, bookmarks, share links, the nearby
 * list and the brand grid. Each test opens activities with Robolectric, feeds results back through
 * the shadow's receiveResult, and reads the screen with texts, row and indexOf, which see only
 * views that are currently shown. Location is supplied by a shared HostLocation that locate
 * installs once and then sets or clears. The map is driven by HostMap, a single reflective proxy
 * standing in for the Play services map delegate, the camera and bitmap factories, and every
 * marker it creates.
 */
package com.dorvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dorvarel.HostLocation;
import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.filter.Query;
import com.dorvarel.manager.DeepLinkManager;
import com.elvovia.util.PrefUtility;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.State;

/** Jobs C1-C9: finding stores, their lists, detail, map, bookmarks and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location", qualifiers = "w400dp-h3000dp")
public class StoreJobsTest {

    /**
     * Latitude then longitude, the order locate passes to HostLocation.fix.
     */
    private static final double[] MONG_KOK = {22.3193, 114.1694};

    @Before
    public void setUp() {
        // Every test starts from TestBackend's start-up state with fine location granted and
        // locate(null) applied; tests that never pass coordinates, such as the no-fix one, rely on
        // that cleared fix.
        TestBackend.startUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locate(null);
    }

    // C1: a keyword search lists the matching brand with its cuisines; the row opens into its stores with region and feature buttons
    @Test
    public void keywordSearchListsMatchingBrandsAndStores() {
        StoreDiscoverActivity search = openSearch();
        search("sushi", search);
        assertEquals(Arrays.asList("Sakura Sushi Bar"), texts(search, R.id.text_brand_name));
        assertEquals(Arrays.asList("(2)"), texts(search, R.id.text_store_count));
        assertEquals(Arrays.asList("Japanese", "Sushi"), texts(search, R.id.text_tag));

        // Tapping the brand row expands it in place into one row per store, so the region texts
        // then appear in the same activity.
        click(row(search, "Sakura Sushi Bar"));
        assertEquals(Arrays.asList("Wan Chai", "Kwun Tong"), texts(search, R.id.text_address_hint));
        assertEquals("Hennessy Square (Shop 5, 2/F)", texts(search, R.id.text_address_hint2).get(0));
        View wanChai = row(search, "Wan Chai");
        assertTrue(wanChai.findViewById(R.id.btn_pre_order).isShown());
        assertTrue(wanChai.findViewById(R.id.btn_reservation).isShown());
        View kwunTong = row(search, "Kwun Tong");
        assertTrue(kwunTong.findViewById(R.id.btn_queuing).isShown());
        // Each store row shows only the service buttons the server enables for that store.
        assertFalse(kwunTong.findViewById(R.id.btn_reservation).isShown());
    }

    // C1: picking a cuisine, then an area, narrows the results
    @Test
    public void cuisineAndAreaPicksNarrowTheSearch() {
        StoreDiscoverActivity search = openSearch();
        search.findViewById(R.id.btn_cuisine).performClick();
        Intent cuisineIntent = shadowOf(search).getNextStartedActivity();
        CuisineSelectActivity cuisine = open(CuisineSelectActivity.class, cuisineIntent);
        ListView cuisines = cuisine.findViewById(R.id.list);
        // A ListView click takes an adapter position, which indexOf works out from the row whose
        // text matches.
        cuisines.performItemClick(null, indexOf(cuisines, "Dim sum"), 0);
        cuisine.findViewById(R.id.btn_done).performClick();
        // The picker's result intent is handed back by hand, because Robolectric does not deliver
        // activity results across separately built activities.
        shadowOf(search).receiveResult(cuisineIntent, Activity.RESULT_OK, shadowOf(cuisine).getResultIntent());
        awaitList(search, names -> names.equals(Arrays.asList("Jade Garden Dim Sum")));
        assertEquals("1", text(search, R.id.cuisine_count));

        search.findViewById(R.id.btn_location).performClick();
        Intent areaIntent = shadowOf(search).getNextStartedActivity();
        LocationSelectActivity area = open(LocationSelectActivity.class, areaIntent);
        ExpandableListView areas = area.findViewById(R.id.list);
        // Expands the second group so its children get rows, and tick lets the list lay them out
        // before indexOf looks for them.
        areas.expandGroup(1);
        tick(100);
        int tst = indexOf(areas, "Tsim Sha Tsui");
        // For an ExpandableListView the position is a flat one that counts group rows too, so the
        // child view and the position passed must match.
        areas.performItemClick(areas.getChildAt(tst), tst, 0);
        area.findViewById(R.id.btn_done).performClick();
        shadowOf(search).receiveResult(areaIntent, Activity.RESULT_OK, shadowOf(area).getResultIntent());
        // Waits on the address hints rather than the brand names, because the brand list was
        // already Jade Garden before the area was picked.
        awaitList(search, names -> texts(search, R.id.text_address_hint).equals(Arrays.asList("Tsim Sha Tsui")));
        assertEquals(Arrays.asList("Jade Garden Dim Sum"), texts(search, R.id.text_brand_name));
        assertEquals("1", text(search, R.id.location_count));
    }

    // C1: with a location fix the first search is nearby (3 km), nearest first, with distances
    @Test
    public void nearbySearchIsOrderedByDistance() {
        locate(MONG_KOK);
        StoreDiscoverActivity search = openSearch();
        awaitList(search, names -> !names.isEmpty());
        assertEquals(Arrays.asList("Harbour Noodle House", "Golden Crust Bakery", "Spice Route Curry", "Jade Garden Dim Sum"),
                texts(search, R.id.text_brand_name));
        assertEquals(Arrays.asList("84" + search.getString(R.string.m), "269" + search.getString(R.string.m), "2" + search.getString(R.string.km),
                "2" + search.getString(R.string.km)), texts(search, R.id.text_distance));
        // The header text is matched by prefix because the rest of it is built from the search.
        assertTrue(texts(search, R.id.text_search_desc).stream().anyMatch(t -> t.startsWith(search.getString(R.string.nearby_store))));
    }

    // C1: no result offers a nearby search, which clears the keyword and runs around the fix
    @Test
    public void emptyResultOffersNearbyRetry() {
        locate(MONG_KOK);
        StoreDiscoverActivity search = openSearch();
        search("zzzz", search);
        // zzzz matches nothing, which brings up the no-result panel with its nearby button.
        assertTrue(search.findViewById(R.id.ll_no_result).isShown());
        assertEquals(0, texts(search, R.id.text_brand_name).size());

        search.findViewById(R.id.nearby_search).performClick();
        awaitList(search, names -> !names.isEmpty());
        assertFalse(search.findViewById(R.id.ll_no_result).isShown());
        // The nearby retry empties the keyword box as well as running the search.
        assertEquals("", text(search, R.id.edit_search_name));
        assertEquals("Harbour Noodle House", texts(search, R.id.text_brand_name).get(0));
    }

    // C1: without a fix the search warns and offers the location settings; it searches once a fix comes
    @Test
    public void noFixWarnsAndSearchesOnceLocationComes() {
        StoreDiscoverActivity search = openSearch();
        assertTrue(search.findViewById(R.id.ll_gps_warning).isShown());
        search.findViewById(R.id.btn_enable_gps).performClick();
        Intent settings = shadowOf(search).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        locate(MONG_KOK);
        // Returning from settings after a fix has arrived is what triggers the search; the
        // settings activity itself is only checked by its action.
        shadowOf(search).receiveResult(settings, Activity.RESULT_OK, null);
        awaitList(search, names -> !names.isEmpty());
        assertFalse(search.findViewById(R.id.ll_gps_warning).isShown());
        assertEquals("Harbour Noodle House", texts(search, R.id.text_brand_name).get(0));
    }

    // C1, C2: with location off, the nearby retry shows the warning and a distance filter can't be picked
    @Test
    public void locationOffBlocksNearbyAndDistance() {
        // Turns location off at the system level, which is a different case from having no fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        StoreDiscoverActivity search = openSearch();
        search("zzzz", search);
        search.findViewById(R.id.nearby_search).performClick();
        TestBackend.idleFor(300);
        assertTrue(search.findViewById(R.id.ll_gps_warning).isShown());

        shadowOf(search).clickMenuItem(R.id.menu_filter);
        FilterActivity filter = open(FilterActivity.class, shadowOf(search).getNextStartedActivity());
        ((RecyclerView) filter.findViewById(R.id.recycler_distance)).getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        filter.findViewById(R.id.btn_done).performClick();
        Query chosen = (Query) shadowOf(filter).getResultIntent().getSerializableExtra(FilterActivity.INTENT_QUERY);
        // The distance filter stays empty, so the query sent back carries no distance at all.
        assertTrue(chosen.getDistanceFilter().isEmpty());
    }

    // C2: a spending filter changes the query, turns nearby off and narrows the results
    @Test
    public void spendingFilterNarrowsResults() {
        locate(MONG_KOK);
        StoreDiscoverActivity search = openSearch();
        awaitList(search, names -> !names.isEmpty());
        shadowOf(search).clickMenuItem(R.id.menu_filter);
        Intent filterIntent = shadowOf(search).getNextStartedActivity();
        FilterActivity filter = open(FilterActivity.class, filterIntent);
        ((RecyclerView) filter.findViewById(R.id.recycler_spending)).getChildAt(0).performClick();
        filter.findViewById(R.id.btn_done).performClick();
        shadowOf(search).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        awaitList(search, names -> names.equals(Arrays.asList("Golden Crust Bakery")));
        assertEquals("price1>0 price2<=100", search.getQuery().getQueryText());
        // Any filter choice replaces the nearby search, which is why isNearby is false here even
        // though a fix exists.
        assertFalse(search.getQuery().isNearby());
        assertEquals(Arrays.asList("(3)"), texts(search, R.id.text_store_count));
    }

    // C4: a store row opens the store's detail with the server's data; a phone tap asks, then dials
    @Test
    public void storeDetailShowsStoreAndDialsItsPhone() {
        StoreDetailActivity detail = openStore("Jade", "Tsim Sha Tsui");
        assertEquals("Jade Garden (Tsim Sha Tsui)", text(detail, R.id.text_name));
        assertEquals("Shop 302, 3/F, Ocean Point, 3 Canton Road, Tsim Sha Tsui", text(detail, R.id.text_address));
        assertEquals("07:00 - 23:00", text(detail, R.id.text_open_hour));
        assertEquals("$150 - 300", text(detail, R.id.text_approx_price));
        assertEquals("Shrimp dumplings", text(detail, R.id.text_chef_recommendation));
        assertEquals(Arrays.asList("Dim sum", "Cantonese", detail.getString(R.string.store_service_carpark), detail.getString(R.string.store_service_paymentCash),
                detail.getString(R.string.store_service_paymentCreditCard), detail.getString(R.string.store_service_paymentOctopus)), texts(detail, R.id.text_tag));
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(detail.findViewById(R.id.container_links).isShown());
        assertEquals(detail.getString(R.string.other_stores, "3"), text(detail, R.id.text_other_stores));
        assertTrue(detail.findViewById(R.id.btn_reservation).isShown());
        assertFalse(detail.findViewById(R.id.btn_queuing).isShown());

        detail.findViewById(R.id.container_telephone).performClick();
        // The phone tap only asks first; the right dialog button confirms and starts the dial
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right).performClick();
        assertEquals("tel:27300202", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    // C3: "other stores" lists all the brand's stores, nearest to this one first
    @Test
    public void otherStoresListsTheBrandsStores() {
        StoreDetailActivity detail = openStore("Jade", "Causeway Bay");
        detail.findViewById(R.id.btn_other_stores).performClick();
        StoreListActivity list = open(StoreListActivity.class, shadowOf(detail).getNextStartedActivity());
        // Polls until all three store rows are shown, since the list arrives from the server
        // asynchronously.
        TestBackend.idleUntil(() -> texts(list, R.id.text_address_hint).size() == 3);
        assertEquals("Jade Garden Dim Sum(3)", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        // The current store comes first, followed by the brand's other stores.
        assertEquals(Arrays.asList("Causeway Bay", "Tsim Sha Tsui", "Sha Tin"), texts(list, R.id.text_address_hint));
    }

    // C5: the map menu shows the listed stores as markers, fits the camera to them and shows a store's info window
    @Test
    public void mapShowsTheListedStores() throws Exception {
        locate(MONG_KOK);
        StoreDiscoverActivity search = openSearch();
        awaitList(search, names -> !names.isEmpty());
        shadowOf(search).clickMenuItem(R.id.menu_map);
        MapsActivity map = open(MapsActivity.class, shadowOf(search).getNextStartedActivity());
        assertEquals(map.getString(R.string.map_title), ((Toolbar) map.findViewById(R.id.toolbar)).getTitle());

        HostMap host = new HostMap();
        // The GoogleMap wraps the proxy, so every call the activity makes on the map goes through
        // HostMap.invoke.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) host.proxy(IGoogleMapDelegate.class)));
        // The markers and the camera move only happen once the map-loaded callback runs, so it is
        // fired by hand here.
        host.mapLoaded();
        assertEquals(Arrays.asList("Harbour Noodle House (Mong Kok)", "Golden Crust (Mong Kok)", "Spice Route (Tsim Sha Tsui)",
                "Jade Garden (Tsim Sha Tsui)"), host.titles());
        // The camera string starts with newLatLngBounds because the factory call returned a
        // wrapped string of its own method name and arguments.
        assertTrue(host.camera.startsWith("newLatLngBounds"));
        // Marker index 1 is the second store added, Golden Crust, 269 m from the fix.
        View info = host.infoWindow(1);
        assertEquals("Golden Crust (Mong Kok)", ((TextView) info.findViewById(R.id.text_brand)).getText());
        assertEquals("269" + map.getString(R.string.m), ((TextView) info.findViewById(R.id.text_distance)).getText());
    }

    // C6: the favourite button bookmarks the store on the server and the bookmark list shows it; again removes it
    @Test
    public void bookmarkOnAndOff() {
        TestBackend.signIn();
        StoreDetailActivity detail = openStore("Sakura", "Kwun Tong");
        detail.findViewById(R.id.btn_favourite).performClick();
        // Waits on the member's bookmark list kept by the server rather than on the screen, then
        // idles so the label can catch up.
        TestBackend.idleUntil(() -> state().bookmarks(TestBackend.MEMBER).contains(1032L));
        TestBackend.idleFor(200);
        assertEquals(detail.getString(R.string.remove_favourite), text(detail, R.id.text_favourite));
        BookmarkListActivity bookmarks = open(BookmarkListActivity.class, new Intent());
        TestBackend.idleUntil(() -> texts(bookmarks, R.id.text_brand_name).contains("Sakura Sushi Bar"));
        assertTrue(texts(bookmarks, R.id.text_address_hint).contains("Kwun Tong"));

        detail.findViewById(R.id.btn_favourite).performClick();
        TestBackend.idleUntil(() -> !state().bookmarks(TestBackend.MEMBER).contains(1032L));
        TestBackend.idleFor(200);
        assertEquals(detail.getString(R.string.add_favourite), text(detail, R.id.text_favourite));
        BookmarkListActivity after = open(BookmarkListActivity.class, new Intent());
        // Waits for a non-empty list first, so the absence check below runs on a loaded list and
        // not on one that is still empty before loading.
        TestBackend.idleUntil(() -> !texts(after, R.id.text_brand_name).isEmpty());
        assertFalse(texts(after, R.id.text_brand_name).contains("Sakura Sushi Bar"));
    }

    // C6, C7: signed out, favourite and share go to the walkthrough with the step to resume, and change nothing
    @Test
    public void favouriteAndShareNeedSignIn() {
        StoreDetailActivity detail = openStore("Sakura", "Kwun Tong");
        // Taken before the taps so the final check can show that neither tap reached the server.
        List<Long> marks = state().bookmarks(TestBackend.MEMBER);
        detail.findViewById(R.id.btn_favourite).performClick();
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The jump flag records which step to resume after sign-in, and the share tap overwrites
        // it.
        assertEquals("FavoriteManager", PrefUtility.get("JumpFlagBit", null));
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        assertEquals(WalkthroughActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ShareStoreHelper", PrefUtility.get("JumpFlagBit", null));
        assertEquals(marks, state().bookmarks(TestBackend.MEMBER));
    }

    // C7: sharing makes a link on the server; that link, opened by another member, opens the store
    @Test
    public void sharedStoreLinkOpensTheStore() throws Exception {
        TestBackend.signIn();
        StoreDetailActivity detail = openStore("Sakura", "Wan Chai");
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        // The share dialog fills its app list after it is shown, so this waits until that list is
        // present.
        RecyclerView apps = awaitDialog(R.id.recycler_apps).findViewById(R.id.recycler_apps);
        // The first app row puts the link on the clipboard, which is where the test reads it from.
        apps.getChildAt(0).performClick();
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Finds a link to store 1031 carrying a key; link.group() below is the exact matched text.
        Matcher link = Pattern.compile("http\\S+/mx1/store\\?storeId=1031&key=\\w+").matcher(clip.getPrimaryClip().getItemAt(0).getText());
        assertTrue(link.find());

        // Signs in as a second member, so opening the link is not done by the member who shared
        // it.
        TestBackend.signIn("62345678", "pass5678");
        // Branch hands the opened link to the app as its referring parameters
        DeepLinkManager.saveAction(new JSONObject().put("+non_branch_link", link.group()));
        NavDrawerActivity nav = open(NavDrawerActivity.class, new Intent());
        // Peek leaves the intent in the queue, so the following getNextStartedActivity can still
        // take it.
        TestBackend.idleUntil(() -> shadowOf(nav).peekNextStartedActivity() != null);
        StoreDetailActivity shared = open(StoreDetailActivity.class, shadowOf(nav).getNextStartedActivity());
        assertEquals("Sakura Sushi Bar (Wan Chai)", text(shared, R.id.text_name));
    }

    // C8: the drawer's row opens the nearby list, which warns until a fix comes, then lists the stores around it
    @Test
    public void nearbyListSearchesAroundTheFix() {
        NavDrawerActivity main = open(NavDrawerActivity.class, new Intent());
        ListView drawer = main.findViewById(R.id.list_drawer);
        // The drawer row's position comes from the enum's ordinal, so the adapter and MenuData
        // have to stay in the same order.
        int row = NavDrawerActivity.MenuData.NEARBY_STORES.ordinal();
        assertEquals(main.getString(R.string.nearby_store), ((TextView) drawer.getAdapter().getView(row, null, drawer)).getText().toString());
        shadowOf(drawer).performItemClick(row);
        NearbyStoreListActivity nearby = open(NearbyStoreListActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(nearby.findViewById(R.id.ll_gps_warning).isShown());
        locate(MONG_KOK);
        // Advances the main looper by one second so the new fix reaches the list before it is
        // awaited.
        tick(1000);
        awaitList(nearby, names -> !names.isEmpty());
        assertEquals("Harbour Noodle House", texts(nearby, R.id.text_brand_name).get(0));
        assertFalse(nearby.findViewById(R.id.ll_gps_warning).isShown());
    }

    // C9: the brand grid shows the group's brands, a tap opens the brand's stores; its cuisine filter opens a search
    @Test
    public void brandGridFilterOpensSearch() {
        locate(MONG_KOK);
        BrandGridActivity grid = open(BrandGridActivity.class, new Intent());
        AdapterView<?> brands = grid.findViewById(R.id.grid);
        // Five brand tiles; the first tap only has to start StoreListActivity.
        assertEquals(5, brands.getAdapter().getCount());
        brands.performItemClick(null, 0, 0);
        assertEquals(StoreListActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        shadowOf(grid).clickMenuItem(R.id.menu_filter);
        tick(100);
        // The filter menu opens a dialog listing styles, and picking one starts a search.
        ListView styles = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog);
        styles.performItemClick(null, indexOf(styles, "Sushi"), 0);
        StoreDiscoverActivity search = open(StoreDiscoverActivity.class, shadowOf(grid).getNextStartedActivity());
        awaitList(search, names -> names.equals(Arrays.asList("Sakura Sushi Bar")));
        // A search started from the grid hides its keyword box.
        assertFalse(search.findViewById(R.id.container_search).isShown());
    }

    // ---- steps

    private static State state() {
        return TestBackend.server().state();
    }

    /**
     * start is given the application, so the intent is taken from the application's shadow rather
     * than from an activity's.
     */
    private static StoreDiscoverActivity openSearch() {
        StoreDiscoverActivity.start(RuntimeEnvironment.getApplication());
        StoreDiscoverActivity search = open(StoreDiscoverActivity.class, nextStarted());
        TestBackend.idleFor(200);
        return search;
    }

    /**
     * Submits with IME_ACTION_SEND through onEditorAction, as the keyboard would, waits until the
     * swipe refresh stops, then idles 200 ms more for the rows to settle.
     */
    private static void search(String keyword, StoreDiscoverActivity search) {
        EditText box = search.findViewById(R.id.edit_search_name);
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestBackend.idleUntil(() -> !((SwipeRefreshLayout) search.findViewById(R.id.swipe_refresh)).isRefreshing());
        TestBackend.idleFor(200);
    }

    /** Searches by keyword, opens the brand and taps the store in the given region. */
    private static StoreDetailActivity openStore(String keyword, String region) {
        StoreDiscoverActivity search = openSearch();
        search(keyword, search);
        // Opens the first brand listed for the keyword; region then picks one of its stores.
        click(row(search, texts(search, R.id.text_brand_name).get(0)));
        click(row(search, region));
        StoreDetailActivity detail = open(StoreDetailActivity.class, shadowOf(search).getNextStartedActivity());
        // Detail data loads from the server; getBrand stays null until it arrives.
        TestBackend.idleUntil(() -> detail.getBrand() != null);
        TestBackend.idleFor(200);
        return detail;
    }

    /**
     * All three conditions must hold at once, so a dialog that is closing, or an earlier one
     * without this view, is not returned.
     */
    private static Dialog awaitDialog(int viewId) {
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * After the wait it idles another 200 ms and checks again, with the list as the failure
     * message, so a list that changes during that time still fails and shows its texts.
     */
    private static void awaitList(Activity a, Predicate<List<String>> done) {
        TestBackend.idleUntil(() -> done.test(texts(a, R.id.text_brand_name)));
        TestBackend.idleFor(200);
        assertTrue(texts(a, R.id.text_brand_name).toString(), done.test(texts(a, R.id.text_brand_name)));
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out before it is returned.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Pops the intent, so a second call returns the next one or null.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Idles 200 ms after the click because rows expand and details load through posted work.
     */
    private static void click(View v) {
        v.performClick();
        TestBackend.idleFor(200);
    }

    /**
     * Moves the main looper's clock forward and runs whatever becomes due, without real waiting.
     */
    private static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Texts of the shown views with this id, in screen order. */
    private static List<String> texts(Activity a, int id) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // A hidden view's whole subtree is skipped, so collapsed rows and hidden panels contribute
        // nothing.
        if (!v.isShown()) return;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            // Walks depth first, parent before children, so the results follow the layout's order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** The list row (R.id.parent) that shows this text. */
    private static View row(Activity a, String shown) {
        View found = find(a.getWindow().getDecorView(), shown);
        while (found != null && found.getId() != R.id.parent) found = (View) found.getParent();
        // Fails with the text as the message when no shown view displays it.
        assertNotNull(shown, found);
        return found;
    }

    private static View find(View v, String shown) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(shown)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), shown);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String shown) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), shown) != null) return list.getFirstVisiblePosition() + i;
        }
        throw new AssertionError(shown + " not listed");
    }

    /** The host's map (Google Maps in Play services): the map it hands over, its markers, camera and info windows. */
    private static final class HostMap implements InvocationHandler {
        /**
         * Parallel to markerProxies: index i holds the options that the i-th proxy was created
         * from.
         */
        final List<MarkerOptions> markers = new ArrayList<>();
        final List<Object> markerProxies = new ArrayList<>();
        /**
         * The map-loaded callback the activity registered; null until setOnMapLoadedCallback is
         * called.
         */
        Object loaded;
        GoogleMap.InfoWindowAdapter adapter;
        /**
         * The string form of the last camera update passed to animateCamera.
         */
        String camera;

        HostMap() throws Exception {
            // the factories the Maps SDK sets up before a map is shown
            for (Class<?> factory : new Class<?>[] {CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
                for (Method m : factory.getMethods()) {
                    // Each static factory method taking one interface is called with a proxy of
                    // it, so the factories produce updates and descriptors without the real
                    // service.
                    if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface()) m.invoke(null, proxy(m.getParameterTypes()[0]));
                }
            }
        }

        /**
         * Every proxy shares this handler, which is why invoke first works out whether it was
         * called on a marker.
         */
        Object proxy(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        }

        @Override
        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            // Searches the marker proxies from the end by identity; -1 means the call is on the
            // map or on a factory.
            int marker = markerProxies.size() - 1;
            while (marker >= 0 && markerProxies.get(marker) != p) marker--;
            if (marker >= 0) {
                switch (m.getName()) {
                    case "getPosition": return markers.get(marker).getPosition();
                    case "getTitle": return markers.get(marker).getTitle();
                    // On a marker, int methods return its index and boolean ones compare the
                    // argument with the marker itself by identity; anything else returns null.
                    default: return m.getReturnType() == int.class ? marker : m.getReturnType() == boolean.class ? (Object) (args[0] == p) : null;
                }
            }
            switch (m.getName()) {
                case "addMarker":
                    markers.add((MarkerOptions) args[0]);
                    // Returns a new proxy of the return type, kept at the same index as its
                    // options.
                    markerProxies.add(proxy(m.getReturnType()));
                    return markerProxies.get(markerProxies.size() - 1);
                case "setOnMapLoadedCallback": loaded = args[0]; return null;
                case "setInfoWindowAdapter":
                    // the app's adapter, as the SDK's wrapper holds it
                    for (Field a : args[0].getClass().getDeclaredFields()) {
                        if (a.getType() == GoogleMap.InfoWindowAdapter.class) {
                            a.setAccessible(true);
                            adapter = (GoogleMap.InfoWindowAdapter) a.get(args[0]);
                        }
                    }
                    return null;
                case "animateCamera": camera = (String) ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                default:
                    // Calls that return an IObjectWrapper get their method name plus arguments,
                    // for example newLatLngBounds[...], which animateCamera later unwraps into
                    // camera.
                    return m.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(m.getName() + Arrays.toString(args)) : null;
            }
        }

        /**
         * Needs onMapReady to have run first; until setOnMapLoadedCallback has been called, loaded
         * is null.
         */
        void mapLoaded() throws Exception {
            Method onMapLoaded = loaded.getClass().getMethod("onMapLoaded");
            // Lets the call go through even when the callback's class is not public.
            onMapLoaded.setAccessible(true);
            onMapLoaded.invoke(loaded);
        }

        List<String> titles() {
            List<String> out = new ArrayList<>();
            for (MarkerOptions o : markers) out.add(o.getTitle());
            return out;
        }

        /** What the map shows when the user taps a marker. */
        View infoWindow(int marker) throws Exception {
            // Builds a real Marker around the proxy through the constructor that takes the proxy's
            // interface, then asks the app's adapter for the view it shows for that marker.
            return adapter.getInfoWindow(Marker.class.getConstructor(markerProxies.get(marker).getClass().getInterfaces()[0])
                    .newInstance(markerProxies.get(marker)));
        }
    }

    // ---- the host's fused location provider, put in place once

    private static final HostLocation fused = new HostLocation();

    private static void locate(double[] latLng) {
        // Installs the host provider only while FusedLocationApi is not already a Proxy, so
        // repeated calls reuse the one shared instance.
        if (!(LocationServices.FusedLocationApi instanceof Proxy)) fused.host();
        // Null clears the fix; coordinates are given as latitude then longitude.
        fused.fix(latLng);
    }
}
