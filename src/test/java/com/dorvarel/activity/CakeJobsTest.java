/*
 * These tests drive the cake pre-order screens under Robolectric against the test backend: the
 * shop and a cake's detail and photo, the basket and greeting editor, the order form with its
 * date, area, store and slot pickers, the payment web page, and the member's cake order list.
 * Helpers for opening, tapping, reading texts, dialogs and HTTP calls come from PreOrderJobsTest,
 * and this class adds shop, toBasket, cakeOrder, pay and status on top. There is no setUp, so each
 * test starts the backend and signs in itself. Orders are checked through the server state's
 * cakeOrders list, which the assertions index newest first.
 */
package com.dorvarel.activity;

import static com.dorvarel.activity.PreOrderJobsTest.dialog;
import static com.dorvarel.activity.PreOrderJobsTest.next;
import static com.dorvarel.activity.PreOrderJobsTest.open;
import static com.dorvarel.activity.PreOrderJobsTest.tap;
import static com.dorvarel.activity.PreOrderJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;

import java.net.HttpURLConnection;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CakeJobsTest {

    @Test
    public void twoCakesWithAGreetingInTheBasket() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        // The shop is ready once its catalogue has loaded. It shows the ordering window and the
        // listed prices.
        Activity shop = shop();
        assertTrue(texts(shop).containsAll(List.of("Order 3 to 16 days ahead and pick up at any of our bakeries.",
                "Mango cream cake", "$268", "$298")));
        tap(shop, "Mango cream cake");
        Activity detail = next(shop);
        // The detail screen shows the cake's model code after the model label, along with its
        // description.
        assertTrue(texts(detail).containsAll(List.of(detail.getString(R.string.cakepreoder_cakeModel) + "C-1001", "Sponge, fresh cream and Philippine mango.")));
        Activity photo = open(detail, R.id.iv_preorder);
        assertEquals("Mango cream cake", ((TextView) photo.findViewById(R.id.tv_name)).getText().toString());
        ActivityController<?> cart = toBasket(detail);
        Activity basket = cart.get();
        // Two cakes give two remark slots, numbered 1 and 2, and a total of $536, which is twice
        // $268.
        assertTrue(texts(basket).containsAll(List.of(basket.getString(R.string.add_remark, "1"), basket.getString(R.string.add_remark, "2"), "$536")));

        Activity editor = open(basket, R.id.container_remark_header);
        ((EditText) editor.findViewById(R.id.et_congrats)).setText("Happy birthday \uD83C\uDF82");
        editor.findViewById(R.id.btn_save).performClick();
        assertEquals(editor.getString(R.string.cake_characters_format),
                ((TextView) editor.findViewById(R.id.tv_error)).getText().toString());
        ((EditText) editor.findViewById(R.id.et_congrats)).setText("Happy birthday, Mum!");
        editor.findViewById(R.id.btn_save).performClick();
        assertTrue(editor.isFinishing());
        // Pausing and resuming the basket makes it show the saved greeting. Slot 1 then shows the
        // cake number and the text, while slot 2 still offers a remark.
        cart.pause().resume();
        TestBackend.idleFor(300);
        assertTrue(texts(basket).containsAll(List.of(basket.getString(R.string.cake_number, "1"), "Happy birthday, Mum!", basket.getString(R.string.add_remark, "2"))));
    }

    @Test
    public void orderFormRefusesMissingContactThenCreatesTheOrder() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        Activity shop = shop();
        tap(shop, "Black forest cake");
        Activity form = open(toBasket(next(shop)).get(), R.id.btn_action);
        // The form opens filled with the signed-in member's name, phone and email.
        assertTrue(texts(form).containsAll(List.of("Tai Man Chan", "+852 | 91234567", "taiman.chan@example.com")));
        // The member's order count is taken now, so exactly one new order can be asserted after
        // paying.
        int orders = TestBackend.server().state().cakeOrders(TestBackend.MEMBER).size();
        ((EditText) form.findViewById(R.id.et_phone)).setText("");
        form.findViewById(R.id.btn_action).performClick();
        // With the phone empty, the action shows the missing-phone dialog. The right button closes
        // it before the phone is set again.
        assertTrue(texts(dialog()).contains(form.getString(R.string.reg_miss_phone_notice)));
        dialog().findViewById(R.id.btn_dialog_right).performClick();
        ((EditText) form.findViewById(R.id.et_phone)).setText("+852 | 61234567");

        // date, then area (the area screen answers), store and time slot, then T&C and pay
        form.findViewById(R.id.tv_pickup_date).performClick();
        TestBackend.idleFor(300);
        // The fourth text the date dialog shows is taken as the pickup date and then tapped.
        String date = texts(dialog()).get(3);
        tap(dialog(), date);
        TestBackend.idleUntil(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult areaRequest = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).getNextStartedActivity(); // the same start, also listed among the started screens
        // The area screen is built by the test from the form's own request, and its result intent
        // is handed back, since nothing else would start it here.
        Activity area = Robolectric.buildActivity(AreaSelectActivity.class, areaRequest.intent).setup().get();
        ((ExpandableListView) area.findViewById(R.id.list)).expandGroup(1);
        TestBackend.idleFor(200);
        tap(area, "Mong Kok");
        shadowOf(form).receiveResult(areaRequest.intent, Activity.RESULT_OK, shadowOf(area).getResultIntent());
        TestBackend.idleFor(200);
        tap(dialog(), "Nathan Arcade Shop 8, G/F");
        tap(dialog(), "1PM - 4PM");
        // The form now shows the date, the area, the store and the slot chosen.
        assertTrue(texts(form).containsAll(List.of(date, "Mong Kok", "Nathan Arcade Shop 8, G/F", "1PM - 4PM")));
        ((CheckBox) form.findViewById(R.id.checkbox_agree)).setChecked(true);
        form.findViewById(R.id.btn_action).performClick();
        dialog().findViewById(R.id.btn_dialog_right).performClick();
        Activity payment = next(form);

        List<JSONObject> mine = TestBackend.server().state().cakeOrders(TestBackend.MEMBER);
        assertEquals(orders + 1, mine.size());
        // Index 0 is the order just placed.
        JSONObject order = mine.get(0);
        assertEquals("pending", order.getString("status"));
        assertEquals(1042, order.getLong("pickupId"));
        // The 1PM slot becomes a pickup time of 13:00 on the chosen day. The phone is stored
        // without its "+852 | " prefix.
        assertTrue(order.getString("pickupTime").endsWith("T13:00:00.000"));
        assertEquals("61234567", order.getString("phone"));
        assertEquals(496, order.getDouble("total"), 0);
        // The payment screen loads the address the server returned with the new order.
        assertEquals(order.getString("paymentUrl"), shadowOf((WebView) payment.findViewById(R.id.wv_detail)).getLastLoadedUrl());
    }

    @Test
    public void paymentResultsAndMyCakeOrders() throws Exception {
        TestBackend.startUp();
        TestBackend.signIn();
        // Two pending orders are placed, paid first and declined second, so the declined one sits
        // at index 0 and the paid one at index 1.
        JSONObject paid = cakeOrder(), declined = cakeOrder();

        // The card ending in 1111 is expected to be accepted, and the one ending in 1112 declined.
        Activity confirmation = pay(paid, "result=pay&card=4111+1111+1111+1111");
        String complete = confirmation.getString(R.string.cakepreoder_orderFinished);
        TestBackend.idleUntil(() -> texts(confirmation).contains(complete));
        assertTrue(texts(confirmation).containsAll(List.of(complete, paid.getString("id"), "Chestnut cake",
                "Happy birthday, Mum!", "$238", confirmation.getString(R.string.lbl_continue_ordering))));
        assertEquals("paid", TestBackend.server().state().cakeOrders(TestBackend.MEMBER).get(1).getString("status"));

        Activity error = pay(declined, "result=pay&card=4111+1111+1111+1112");
        assertEquals(CakePayErrorActivity.class, error.getClass());
        JSONObject failed = TestBackend.server().state().cakeOrders(TestBackend.MEMBER).get(0);
        assertEquals("failed", failed.getString("status"));
        // The error screen fills in the server's transaction number after loading, so the test
        // waits for it before comparing.
        TestBackend.idleUntil(() -> ((TextView) error.findViewById(R.id.tv_pay_number)).length() > 0);
        assertEquals(failed.getJSONObject("payInfo").getString("vpc_TransactionNo"),
                ((TextView) error.findViewById(R.id.tv_pay_number)).getText().toString());

        // my cake orders, from the cake shop, each opening its details with its status
        Activity shop = shop();
        // The button to open my orders becomes visible only after the shop has loaded.
        TestBackend.idleUntil(() -> shop.findViewById(R.id.btn_action).getVisibility() == View.VISIBLE);
        Activity mine = open(shop, R.id.btn_action);
        List<String> ids = List.of(declined.getString("id"), paid.getString("id"));
        TestBackend.idleUntil(() -> texts(mine).containsAll(ids));
        assertTrue(texts(mine).containsAll(ids));
        assertTrue(texts(mine).contains("Nathan Arcade Shop 8, G/F"));
        // The list shows the declined order first and the paid one second, each opening details
        // with the matching status.
        assertEquals(mine.getString(R.string.cake_order_status_failed), status(mine, 0));
        assertEquals(mine.getString(R.string.cake_order_status_paid), status(mine, 1));
    }

    /** The status that the details of the n-th of my cake orders show. */
    private static String status(Activity mine, int n) throws Exception {
        // getChildAt counts laid-out rows, so n matches the list position only while the rows from
        // the top are all on screen.
        androidx.recyclerview.widget.RecyclerView list = mine.findViewById(R.id.recycler_order);
        list.getChildAt(n).performClick();
        Activity detail = next(mine);
        TestBackend.idleUntil(() -> ((TextView) detail.findViewById(R.id.tv_cakeorder_status)).length() > 0);
        return ((TextView) detail.findViewById(R.id.tv_cakeorder_status)).getText().toString();
    }

    private static Activity shop() {
        // Built directly, not through open, so this helper needs no starting screen. Seeing a
        // known cake name means the catalogue has loaded.
        Activity shop = Robolectric.buildActivity(CakeSelectionActivity.class).setup().get();
        TestBackend.idleUntil(() -> texts(shop).contains("Black forest cake"));
        return shop;
    }

    /** Takes two of the cake shown into the basket, and opens the basket. */
    private static ActivityController<?> toBasket(Activity detail) throws Exception {
        // One press of plus takes the count from 1 to 2, as asserted.
        detail.findViewById(R.id.btn_plus).performClick();
        assertEquals("2", ((TextView) detail.findViewById(R.id.cake_count)).getText().toString());
        detail.findViewById(R.id.btn_action).performClick();
        // Adding to the basket asks for confirmation. The basket is then built from the intent the
        // detail started.
        dialog().findViewById(R.id.btn_dialog_right).performClick();
        ActivityController<?> basket = Robolectric.buildActivity(CakeShopBasketActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        TestBackend.idleFor(300);
        return basket;
    }

    /** A pending order of one chestnut cake, placed as the order form places it. */
    static JSONObject cakeOrder() throws Exception {
        String sid = TestBackend.server().state().newSession(TestBackend.MEMBER);
        // The pickup is set four days ahead in Hong Kong time, inside the 3 to 16 day window the
        // shop states, at 13:00. LocalDate prints yyyy-MM-dd, so the result reads
        // yyyy-MM-ddT13:00:00.000.
        String pickup = LocalDate.now(ZoneId.of("Asia/Hong_Kong")).plusDays(4) + "T13:00:00.000";
        // The body matches what the order form sends: store, payment, the pickup chosen above, a
        // phone, and one chestnut cake with its greeting. The order itself is under "data" in the
        // answer.
        return PreOrderJobsTest.post("/api/v1/cake/order.json?sid=" + sid, "{\"storeId\":\"103989\",\"payment\":\"migs\","
                + "\"type\":\"cake\",\"station\":\"mobile\",\"pickupId\":1042,\"pickupTime\":\"" + pickup + "\","
                + "\"phone\":\"91234567\",\"orderitems\":[{\"groups\":[{\"id\":\"cake-grp\",\"items\":[{\"id\":\"ck3\","
                + "\"remark\":\"Happy birthday, Mum!\"}]}],\"quantity\":1,\"categoryId\":\"cake-cat\"}]}").getJSONObject("data");
    }

    /**
     * Opens the payment page of the order, answers its form as the browser would, and hands the
     * address that the answer redirects to to the page's web view client.
     */
    private static Activity pay(JSONObject order, String form) throws Exception {
        String url = order.getString("paymentUrl");
        Activity page = Robolectric.buildActivity(PaymentWebViewActivity.class, new Intent()
                .putExtra("url.key", url).putExtra("title.key", "Payment")).setup().get();
        WebView web = page.findViewById(R.id.wv_detail);
        // The page must have loaded the order's payment address before the form is answered.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        HttpURLConnection c = PreOrderJobsTest.send(url, "application/x-www-form-urlencoded", form);
        // The payment server answers the form with a redirect. Its Location header is the address
        // the web view client would see the page start loading.
        assertEquals(302, c.getResponseCode());
        // The client reacts to that address by finishing the page and starting the result screen,
        // and next opens that screen.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);
        assertTrue(page.isFinishing());
        return next(page);
    }
}
