/*
 * Drives the pre-order flow end to end on Robolectric against the TestBackend stub server:
 * ordering from a store's menu, option groups with a minimum, viewing, editing and deleting an
 * order, and the pre-order brand page. Each test starts the backend, signs in, then walks screens
 * by popping the intent each screen started and building that activity, with `open`, `next`, `tap`
 * and `dialog` as the shared steps. Results are checked on two sides: visible texts collected from
 * the view tree, and the orders the stub server holds in `state()`. The helpers are
 * package-visible so other job tests can reuse them.
 */
package com.dorvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.data.Brand;
import com.dorvarel.data.Store;
import com.elvovia.base.data.Data;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreOrderJobsTest {

    @Test
    public void preOrderTwoItemsShowsInMyPreOrders() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn("62345678", "pass5678");
        Activity menu = open(storeDetail(), R.id.btn_pre_order);
        tap(menu, "Noodles");
        tap(menu, "Wonton noodles");
        Activity options = next(menu);
        tap(dialog(), "Udon");
        // The same left button is clicked twice because two dialogs appear in turn; the idle
        // between the clicks lets the second dialog open before `dialog()` reads the latest one.
        dialog().findViewById(R.id.btn_dialog_left).performClick(); // noodle type chosen
        TestBackend.idleFor(200);
        dialog().findViewById(R.id.btn_dialog_left).performClick(); // no extras
        Activity checkout = open(options, R.id.btn_next);
        checkout.findViewById(R.id.btn_continue_ordering).performClick();
        // The menu activity from the first round is still alive and is reused, so no new menu
        // screen is popped before tapping the second category.
        menu.onBackPressed();
        tap(menu, "Drinks");
        tap(menu, "Lemon tea");
        options = next(menu);
        tap(dialog(), "Hot");
        dialog().findViewById(R.id.btn_dialog_left).performClick();
        checkout = open(options, R.id.btn_next);
        // The checkout must list both items with their chosen option in brackets; $71.0 is also
        // the order total the server records below.
        assertTrue(texts(checkout).containsAll(List.of("Wonton noodles(Udon)", "$53.0", "Lemon tea(Hot)", "$71.0")));

        // Placing the order starts two screens from checkout: the first popped is the order detail
        // and the second is the main drawer screen.
        Activity detail = open(checkout, R.id.btn_place_order);
        assertEquals(OrderDetailActivity.class, detail.getClass());
        Activity main = next(checkout);
        assertEquals(NavDrawerActivity.class, main.getClass());
        // Member 2002's first menu order on the server must be the one just placed, holding both
        // items.
        JSONObject order = TestBackend.server().state().menuOrders(2002).get(0);
        assertEquals(71, order.getDouble("total"), 0);
        assertEquals(2, order.getJSONArray("orderitems").length());
        // F3: the drawer's Pre-order row lists the member's pre-orders, each opening its detail
        shadowOf((ListView) main.findViewById(R.id.list_drawer)).performItemClick(NavDrawerActivity.MenuData.MY_PRE_ORDERS.ordinal());
        Activity mine = next(main);
        assertEquals(MyOnlineObjectListActivity.class, mine.getClass());
        // A pre-order row joins each item name and its option with commas.
        assertTrue(texts(mine).containsAll(List.of("Wonton noodles,Udon,Lemon tea,Hot", "$71.0")));
        tap(mine, "$71.0");
        Activity shown = next(mine);
        assertEquals(OrderDetailActivity.class, shown.getClass());
        assertTrue(texts(shown).containsAll(List.of("Wonton noodles(Udon)", shown.getString(R.string.total) + " $71.0")));
    }

    @Test
    public void optionGroupBelowItsMinimumIsRefused() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        // The menu is opened straight on store 1011 instead of through the store detail screen,
        // and the test waits until its categories have loaded.
        Activity menu = Robolectric.buildActivity(OrderMenuActivity.class, new Intent()
                .putExtra("intent.store.id", 1011L)).setup().get();
        TestBackend.idleUntil(() -> texts(menu).contains("Snack platter"));
        tap(menu, "Snack platter");
        tap(menu, "Platter for two");
        Activity options = next(menu);
        // The prompt names the group and its minimum, here "Snacks" and 3.
        assertTrue(texts(dialog()).contains(options.getString(R.string.select_items, "Snacks", "3")));
        tap(dialog(), "Chicken wings");
        TextView ok = dialog().findViewById(R.id.btn_dialog_left);
        // With too few choices the dialog's left button reads Cancel instead of OK.
        assertEquals(options.getString(R.string.cancel), ok.getText().toString());
        ok.performClick();
        options.findViewById(R.id.btn_next).performClick();
        assertEquals(options.getString(R.string.pls_select_all_necessary_item), ShadowToast.getTextOfLatestToast());
        // No screen may start when a required group is short; only the toast appears.
        assertNull(shadowOf(options).getNextStartedActivity());

        tap(options, "Snacks");
        tap(dialog(), "Chicken wings");
        tap(dialog(), "Spring rolls");
        ok = dialog().findViewById(R.id.btn_dialog_left);
        // After these taps the left button reads OK, so the group counts as complete and Next goes
        // on to checkout.
        assertEquals(options.getString(R.string.ok), ok.getText().toString());
        ok.performClick();
        Activity checkout = open(options, R.id.btn_next);
        assertTrue(texts(checkout).containsAll(List.of("Platter for two", "Chicken wings", "Spring rolls")));
    }

    @Test
    public void viewEditAndDeletePreOrder() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        String sid = TestBackend.server().state().newSession(TestBackend.MEMBER);
        // The order is placed directly through the API with a fresh session for the signed-in
        // member, so the app finds an existing order and the store's pre-order button leads to its
        // detail instead of the menu.
        JSONObject placed = post("/api/v1/mx1/order.json?sid=" + sid, "{\"storeId\":\"1011\",\"items\":[{\"categoryId\":"
                + "\"nd-drinks\",\"groupIds\":[\"nd-drink\",\"nd-temp\"],\"itemIds\":[\"dr1\",\"dr-hot\"]}]}");
        String id = placed.getJSONObject("data").getString("id");

        Activity detail = open(storeDetail(), R.id.btn_pre_order);
        assertEquals(OrderDetailActivity.class, detail.getClass());
        ImageView qr = detail.findViewById(R.id.image_qr_code);
        // The QR image loads asynchronously, so the test waits for the drawable before checking
        // it.
        TestBackend.idleUntil(() -> qr.getDrawable() != null);
        assertNotNull(qr.getDrawable());
        assertEquals(placed.getJSONObject("data").getString("qrcodeUrl"), qr.getTag(Constants.TAG_URL));
        assertEquals("ORDER:" + id, RewardJobsTest.qr(qr)); // a store's scanner reads the order from it
        // The detail screen sets the window brightness to 0.5.
        assertEquals(0.5f, detail.getWindow().getAttributes().screenBrightness, 0);
        // The expiry is an epoch-millisecond value from the server, formatted in the same pattern
        // and US locale the screen is expected to show.
        String expiry = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.US).format(placed.getJSONObject("data").getLong("expire"));
        assertTrue(texts(detail).containsAll(List.of("Milk tea(Hot)", detail.getString(R.string.total) + " $18.0", "Harbour Noodle House (Central)", expiry)));

        // edit: remove the drink, which reopens the menu on the same order, and order another
        Activity checkout = open(detail, R.id.btn_edit);
        checkout.findViewById(R.id.btn_remove).performClick();
        Activity menu = next(checkout);
        tap(menu, "Drinks");
        tap(menu, "Soy milk");
        Activity options = next(menu);
        tap(dialog(), "Iced");
        dialog().findViewById(R.id.btn_dialog_left).performClick();
        checkout = open(options, R.id.btn_next);
        Activity edited = open(checkout, R.id.btn_place_order);
        // The edited order keeps the total of $18.0 with the new drink.
        assertTrue(texts(edited).containsAll(List.of("Soy milk(Iced)", edited.getString(R.string.total) + " $18.0")));
        JSONObject order = TestBackend.server().state().menuOrders(TestBackend.MEMBER).get(0);
        // Editing keeps the same order id on the server instead of creating a second order.
        assertEquals(id, order.getString("id"));
        assertEquals("[\"dr3\",\"dr-cold\"]", order.getJSONArray("orderitems").getJSONObject(0).getJSONArray("itemIds").toString());

        // delete, then delete again from the screen still showing it
        edited.findViewById(R.id.btn_delete).performClick();
        // The right dialog button confirms the delete.
        dialog().findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(edited::isFinishing);
        assertTrue(edited.isFinishing());
        assertFalse(TestBackend.server().state().menuOrders(TestBackend.MEMBER).toString().contains(id));
        // The older detail screen still shows the order deleted above; deleting it again makes the
        // server report it missing, which shows the order_not_found toast and finishes the screen.
        detail.findViewById(R.id.btn_delete).performClick();
        dialog().findViewById(R.id.btn_dialog_right).performClick();
        TestBackend.idleUntil(detail::isFinishing);
        assertEquals(detail.getString(R.string.order_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preOrderBrandPage() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        // A cake order is placed first so the cake badge has a count to show.
        CakeJobsTest.cakeOrder();
        String cakeOrders = String.valueOf(TestBackend.server().state().cakeOrders(TestBackend.MEMBER).size());
        Activity main = Robolectric.buildActivity(NavDrawerActivity.class, new Intent()
                .putExtra("intent.page", NavDrawerActivity.Page.MY_PRE_ORDERS)).setup().get();
        TextView cakeBadge = main.findViewById(R.id.text_preorder_cake_badge);
        TestBackend.idleUntil(() -> cakeBadge.getVisibility() == View.VISIBLE);
        assertEquals(cakeOrders, cakeBadge.getText().toString());
        AdapterView<?> grid = main.findViewById(R.id.brand_grid);
        // The brand grid opened on the My Pre-orders page holds five entries; the third entry
        // opens an external ordering link with a source parameter.
        assertEquals(5, grid.getCount());
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals("https://party.example/tc/order?utm_source=app",
                shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.layout_preorder_cake_banner).performClick();
        assertEquals(CakeSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the brands that the server marks for pre-order, each opening its ordering link or its stores
        Activity brands = Robolectric.buildActivity(PreOrderBrandGridActivity.class).setup().get();
        AdapterView<?> list = brands.findViewById(R.id.brand_grid);
        TestBackend.idleUntil(() -> list.getCount() > 0);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Brand) list.getChildAt(i).getTag()).getId());
        }
        // Only brands 101, 102, 103 and 105 appear, in that order; each row's tag is its `Brand`.
        assertEquals(List.of(101L, 102L, 103L, 105L), ids);
        list.performItemClick(list.getChildAt(3), 3, 0);
        // The fourth row, brand 105, opens a page link ending in its id, while the second row,
        // brand 102, opens its store list.
        assertTrue(shadowOf(brands).getNextStartedActivity().getDataString().endsWith("/pages/ordering-105"));
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(StoreListActivity.class.getName(), shadowOf(brands).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds store 1011 with the queuing and pre-order features, then waits until the other-stores
     * text is filled, meaning brand 101 has loaded.
     */
    private static Activity storeDetail() throws Exception {
        Store store = Data.transform(Store.class, new JSONObject("{\"id\":1011,\"features\":[\"queuing\",\"preorder\"]}"));
        Activity a = Robolectric.buildActivity(StoreDetailActivity.class, new Intent()
                .putExtra("intent.brand.id", 101L).putExtra("intent.store", store)).setup().get();
        TestBackend.idleUntil(() -> ((TextView) a.findViewById(R.id.text_other_stores)).length() > 0); // the brand has loaded
        return a;
    }

    /** Clicks the view and opens the screen that it starts. */
    static Activity open(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return next(from);
    }

    /**
     * Waits until the screen has started another one, removes that intent from the queue, builds
     * the named activity through its full lifecycle with that intent, then idles 300 ms so its
     * loading can finish; with no started intent the wait is bounded only by `idleUntil`.
     */
    static Activity next(Activity from) throws Exception {
        TestBackend.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        TestBackend.idleFor(300);
        return a;
    }

    /**
     * The latest dialog shown anywhere, not only one belonging to a given activity.
     */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Clicks the list or grid row that shows the text. */
    static void tap(View root, String text) {
        // The text is the assertion message, so a failure names the row that was not found.
        assertTrue(text, click(root, text));
        TestBackend.idleFor(300);
    }

    /**
     * Searches depth first and clicks only the first match; an `AdapterView` is tested before
     * `ViewGroup`, so text inside a list is always clicked as an item click on its row, never on
     * the inner view. The item position adds the first visible position to the child index,
     * because children are only the rows on screen: with first visible 4, child 2 is clicked as
     * position 6. Rows scrolled off screen are not searched.
     */
    private static boolean click(View v, String text) {
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the shown text views under the view. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE yields nothing and its whole subtree is skipped, so hidden
        // texts never match.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Text views add their text before any children, so the order follows the view tree.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    static JSONObject post(String path, String json) throws Exception {
        HttpURLConnection c = send(TestBackend.server().url() + path, "application/json", json);
        // `getInputStream` throws for an error status, so a failed request fails the test here
        // instead of returning JSON.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Sends the body to the server as the app or a browser would, without following redirects. */
    static HttpURLConnection send(String url, String type, String body) throws Exception {
        // The connection is returned with the body already written but the response unread, so
        // callers can inspect a redirect status or headers themselves.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return c;
    }
}
