/*
 * Robolectric tests that drive the app's reward screens against the TestBackend server and compare
 * what each screen shows with that server's own state. Every test starts signed in, opens
 * activities through Robolectric, and passes conditions to TestBackend.idleUntil before reading a
 * view, because the screens fill in after the backend answers. Shared helpers read list rows by
 * inflating them through the adapter, decode QR bitmaps with ZXing, search view trees for a text,
 * and reach private fields by their type through reflection so that scanner callbacks can be fed
 * by hand. Some tests change server state directly, or post to the server's URL, between screen
 * steps.
 */
package com.dorvarel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvarel.TestBackend;
import com.dorvarel.android.R;
import com.dorvarel.data.Offer;
import com.dorvarel.fragment.BackupScannerFragment;
import com.dorvarel.fragment.RewardQRScannerFragment;
import com.dorvarel.manager.DeepLinkManager;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardJobsTest {

    /**
     * The backend is started before the member signs in, and both run before every test. A test
     * that needs another member signs in again itself, as the gift test does.
     */
    @Before
    public void signIn() {
        TestBackend.startUp();
        TestBackend.signIn();
    }

    /** Reward names of the rows a list shows (after its header rows). */
    private static List<String> rows(ListView list) {
        // The index starts at the header count because adapter positions include the header rows.
        // For example, with two headers and an adapter count of five, positions 2, 3 and 4 give
        // three names.
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so names
            // are never read from a recycled view.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns reward names in the given order. This is the expected list that the screen rows are
     * compared with.
     */
    private static List<String> serverOffers(Comparator<JSONObject> order) {
        List<JSONObject> offers = TestBackend.server().state().offers(TestBackend.MEMBER);
        // Sorts the list that offers() returned in place, then maps each offer to its reward's
        // name.
        offers.sort(order);
        List<String> names = new ArrayList<>();
        for (JSONObject o : offers) names.add(o.optJSONObject("reward").optString("name"));
        return names;
    }

    /** The text of the QR code an image view shows. */
    static String qr(ImageView view) throws Exception {
        // Assumes the view holds a BitmapDrawable; any other drawable fails the cast.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Fully transparent pixels (alpha 0) become opaque white, so a code drawn on a transparent
        // background decodes as dark modules on a light field.
        for (int i = 0; i < px.length; i++) px[i] = px[i] >>> 24 == 0 ? 0xffffffff : px[i]; // on a white card
        // Adds a 20-pixel white margin on every side so the reader finds a quiet zone around the
        // code. A 200x200 bitmap becomes 240x240, and source row y is copied to offset
        // (y+20)*240+20.
        int w = b.getWidth() + 40, h = b.getHeight() + 40;
        int[] padded = new int[w * h];
        Arrays.fill(padded, 0xffffffff);
        for (int y = 0; y < b.getHeight(); y++) System.arraycopy(px, y * b.getWidth(), padded, (y + 20) * w + 20, b.getWidth());
        // QRCodeReader throws when it finds no code, and qr passes that on to its caller.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, padded)))).getText();
    }

    /**
     * Turns a failed decode into null, so a polling condition can be checked while the image is
     * still empty or changing without throwing.
     */
    private static String qrOrNull(ImageView view) {
        try {
            return qr(view);
        } catch (Exception e) {
            return null;
        }
    }

    private static ListView loadedList(android.app.Activity act) {
        // The lambda looks the view up again on every check, because the list or its adapter may
        // not exist yet when waiting starts. The count of more than one includes header rows.
        TestBackend.idleUntil(() -> {
            ListView l = act.findViewById(R.id.lisView_offers);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 1;
        });
        return act.findViewById(R.id.lisView_offers);
    }

    // G1: the drawer's "my rewards" lists the member's offers, expiring first, then latest first.
    @Test
    public void myRewardsSortedByExpiryAndLatest() {
        // The half-second idle gives the drawer time to settle before one of its items is clicked.
        NavDrawerActivity act = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        TestBackend.idleFor(500);
        ListView drawer = act.findViewById(R.id.list_drawer);
        // Clicks the drawer position equal to the enum ordinal, so this relies on the drawer rows
        // following MenuData's order.
        shadowOf(drawer).performItemClick(NavDrawerActivity.MenuData.MY_REWARDS.ordinal());
        ListView shown = loadedList(act);
        // The default order is ascending expiry time, taken from the server's own offers.
        assertEquals(serverOffers(Comparator.comparingLong(o -> o.optLong("expire"))), rows(shown));
        act.findViewById(R.id.button_sortByLatest).performClick();
        // The explicit JSONObject parameter type is needed because calling reversed() on the
        // comparator stops Java from inferring the lambda's type.
        List<String> latest = serverOffers(Comparator.comparingLong((JSONObject o) -> o.optLong("create")).reversed());
        // The wait is followed by the same comparison, so a wait that ends without a match still
        // fails with a readable difference.
        TestBackend.idleUntil(() -> latest.equals(rows(shown)));
        assertEquals(latest, rows(shown));
    }

    // G2: a reward's detail shows the terms and the offer's redeem QR; a refresh brings a new QR, and
    // once the offer is used the screen closes.
    @Test
    public void rewardDetailRefreshesQrAndClosesWhenUsed() throws Exception {
        MyOfferActivity list = Robolectric.buildActivity(MyOfferActivity.class).setup().get();
        ListView rows = loadedList(list);
        // Clicks the first data row, just after the header rows.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount());
        Intent open = shadowOf(list).getNextStartedActivity();
        // Takes whichever extra the intent's key set yields first and casts it to Offer.
        Offer offer = (Offer) open.getExtras().get(open.getExtras().keySet().iterator().next());
        ActivityController<MIRewardDetailActivity> c = Robolectric.buildActivity(MIRewardDetailActivity.class, open).setup();
        MIRewardDetailActivity detail = c.get();
        TextView terms = detail.findViewById(R.id.text_tnc);
        TestBackend.idleUntil(() -> terms.length() > 0);
        // Confirms that the opened offer is the first row of the list.
        assertEquals(offer.getReward().getName(), rows(rows).get(0));
        // The terms shown must equal the restriction text of the server offer with the same id.
        assertEquals(TestBackend.server().state().offers(TestBackend.MEMBER).stream().filter(o -> o.optString("id").equals(offer.getId()))
                .findFirst().get().optJSONObject("reward").optString("restriction"), terms.getText().toString());
        ImageView image = detail.findViewById(R.id.image_qr_code);
        String first = qr(image);
        // The redeem QR text begins with OFFER:, the offer code and a colon, followed by a part
        // that changes on each fetch.
        assertTrue(first.startsWith("OFFER:" + offer.getCode() + ":"));
        c.pause().resume(); // back on the screen: the redeem code is fetched anew
        // Polls with qrOrNull so that an image being replaced, which cannot yet be decoded, does
        // not end the wait.
        TestBackend.idleUntil(() -> !first.equals(qrOrNull(image)));
        assertTrue(qr(image).startsWith("OFFER:" + offer.getCode() + ":"));
        assertNotEquals(first, qr(image));
        // Marks the offer used on the server only, then resumes the screen so it fetches again and
        // finishes.
        TestBackend.server().state().useOffer(offer.getId());
        c.pause().resume();
        TestBackend.idleUntil(detail::isFinishing);
        assertTrue(detail.isFinishing());
    }

    /**
     * Returns the member's offer ids in the order the server lists them.
     */
    private static List<String> offerIds(long member) {
        List<String> ids = new ArrayList<>();
        for (JSONObject o : TestBackend.server().state().offers(member)) ids.add(o.optString("id"));
        return ids;
    }

    // G3: a member copies a reward's gift link from the share dialog; another member opening the link
    // receives the offer, and the won screen names the giver.
    @Test
    public void giftLinkMovesOfferToReceiver() throws Exception {
        // Snapshot of the giver's offer ids, taken before anything changes, so the moved offer can
        // be found by difference at the end.
        List<String> giverBefore = offerIds(TestBackend.MEMBER);
        MyOfferActivity act = Robolectric.buildActivity(MyOfferActivity.class).setup().get();
        ListView list = loadedList(act);
        List<String> names = rows(list);
        // Picks the first server offer whose extra field isTransaferrable equals "Y", using the
        // key spelled exactly as the server sends it.
        String gift = TestBackend.server().state().offers(TestBackend.MEMBER).stream()
                .filter(o -> "Y".equals(o.optJSONObject("extra").optString("isTransaferrable")))
                .map(o -> o.optJSONObject("reward").optString("name")).findFirst().get();
        // Turns the reward's position among the names into an adapter position by adding the
        // header count.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + names.indexOf(gift), null, list);
        row.findViewById(R.id.btn_shareToFriend).performClick();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.recycler_apps) != null);
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_apps);
        // Creates and binds the holder for position 0 directly instead of relying on layout, and
        // clicks it to copy the link.
        RecyclerView.ViewHolder copy = apps.getAdapter().createViewHolder(apps, apps.getAdapter().getItemViewType(0));
        apps.getAdapter().bindViewHolder(copy, 0);
        copy.itemView.performClick();
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // Finds a gift link with a key parameter inside the copied clipboard text.
        Matcher link = Pattern.compile("http\\S+/mx1/offer/gift\\?key=\\w+")
                .matcher(clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(link.find());

        // From here on the receiving member is signed in.
        TestBackend.signIn("62345678", "pass5678");
        long receiver = TestBackend.server().state().memberIdByPhone("62345678");
        // Stores the link under the +non_branch_link key, so the home screen handles it when it
        // opens.
        DeepLinkManager.saveAction(new JSONObject().put("+non_branch_link", link.group()));
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        // Waits until the receiver holds an offer and the giver's offer list has changed.
        TestBackend.idleUntil(() -> offerIds(receiver).size() > 0 && !offerIds(TestBackend.MEMBER).equals(giverBefore));
        Intent won = shadowOf(home).getNextStartedActivity();
        // Skips the other activities that home started until it reaches the won screen.
        while (won != null && !MIRewardsWonActivity.class.getName().equals(won.getComponent().getClassName())) {
            won = shadowOf(home).getNextStartedActivity();
        }
        MIRewardsWonActivity shown = Robolectric.buildActivity(MIRewardsWonActivity.class, won).setup().get();
        assertEquals(TestBackend.server().state().profile(TestBackend.MEMBER).optString("nickname"),
                ((TextView) shown.findViewById(R.id.text_reward_giver)).getText().toString());
        assertEquals(gift, ((TextView) shown.findViewById(R.id.text_rewardTitle)).getText().toString());
        // Giver ids from before, minus the giver's ids now, must leave exactly one id, and the
        // receiver must hold that id.
        List<String> moved = new ArrayList<>(giverBefore);
        moved.removeAll(offerIds(TestBackend.MEMBER));
        assertEquals(1, moved.size());
        assertTrue(offerIds(receiver).contains(moved.get(0)));
    }

    static View withText(View v, String text) {
        // contentEquals compares character contents, so a TextView whose text is not a String,
        // such as styled text, still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The search is depth-first in child order, and the first match wins. It returns null when
        // no TextView in the tree has the text.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // G6: the drawer's member QR shows the member's name and card code; its scan button opens the
    // receipt scanner.
    @Test
    public void memberQrCardShowsMemberCode() throws Exception {
        NavDrawerActivity act = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        shadowOf((ListView) act.findViewById(R.id.list_drawer)).performItemClick(NavDrawerActivity.MenuData.MEMBER_QR.ordinal());
        // Waits for the name field to fill, which happens only after the profile arrives from the
        // backend.
        TestBackend.idleUntil(() -> ((TextView) act.findViewById(R.id.text_name)).length() > 0);
        JSONObject crm = TestBackend.server().state().profile(TestBackend.MEMBER).optJSONObject("crm");
        assertEquals(crm.optString("FullName"), ((TextView) act.findViewById(R.id.text_name)).getText().toString());
        // The member QR begins with MEMBER:, the CRM MemberNo and a colon.
        assertTrue(qr(act.findViewById(R.id.iv_qr)).startsWith("MEMBER:" + crm.optString("MemberNo") + ":"));
        // Finds the scan button by its label inside the frame rather than by id, then checks which
        // activity it starts.
        withText(act.findViewById(R.id.frame), act.getString(R.string.lbl_scan)).performClick();
        assertEquals(ScanQRActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    /** A receipt's QR: a link whose v parameter is the Base64 of the receipt's fields. */
    private static String receipt(String invoice, int amount) {
        // Fields are joined as a query string with today's Hong Kong date in yyyyMMdd form. For
        // example, amount 400 ends the string with &amount=400.
        String fields = "branch=1051&order=" + invoice + "&date="
                + LocalDate.now(ZoneId.of("Asia/Hong_Kong")).format(DateTimeFormatter.BASIC_ISO_DATE) + "&close=2130&amount=" + amount;
        // The Base64 text is URL-encoded because it can contain +, / and =, which would otherwise
        // change the value of v.
        return "https://receipt.example/r?v=" + URLEncoder.encode(
                Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private static void dialogShowing(String text) {
        // The asserted result of idleUntil carries the expected text as its message, so a failure
        // names the dialog text that never appeared.
        assertTrue(text, TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null));
    }

    static void pressDialogOk() {
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Clicks the right-hand button of the latest dialog. The tests call this right after
        // opening the scanner and again to confirm a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_right).performClick();
    }

    private static Object field(Object o, Class<?> cls, Class<?> type) throws Exception {
        // Returns the first field declared on cls itself whose type is exactly the given one;
        // subtypes do not match and superclasses are not searched. Passing cls apart from the
        // object lets a field declared on a superclass, such as Detector, be read from a subclass
        // instance.
        for (Field f : cls.getDeclaredFields()) {
            if (f.getType() == type) {
                f.setAccessible(true);
                return f.get(o);
            }
        }
        // Fails with the type name when cls declares no field of that type.
        throw new NoSuchFieldException(type.getName());
    }

    /** Play services here has its barcode detector ready, as on most phones. */
    @Implements(BarcodeDetector.class)
    public static class ReadyDetector {
        /**
         * Shadows isOperational to return true, so the app uses its Play services detector instead
         * of falling back to another scanner.
         */
        @Implementation
        protected boolean isOperational() {
            return true;
        }
    }

    // G7: the camera scanner reads a receipt's QR; the spending is recorded (draw chances added) and the
    // spending history shows it.
    @Test
    @Config(shadows = ReadyDetector.class, instrumentedPackages = "com.google.android.gms.vision")
    public void cameraScanRecordsReceipt() throws Exception {
        // The camera permission is granted before the activity is built so that the scanner starts
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The draw-chance balance before the scan, used as the baseline for the final check.
        int chances = TestBackend.server().state().profile(TestBackend.MEMBER).optJSONObject("crm").optInt("LotteryBalance");
        ScanQRActivity act = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
        pressDialogOk();
        RewardQRScannerFragment scanner = (RewardQRScannerFragment) act.getSupportFragmentManager().findFragmentById(R.id.frame);
        // the detector reports the code in view, then gone, to the processor the app gave it
        Object detector = field(scanner, RewardQRScannerFragment.class, BarcodeDetector.class);
        @SuppressWarnings("unchecked")
        Detector.Processor<Barcode> processor = (Detector.Processor<Barcode>) field(detector, Detector.class, Detector.Processor.class);
        Barcode code = new Barcode();
        code.rawValue = receipt("C" + System.nanoTime(), 400);
        SparseArray<Barcode> seen = new SparseArray<>();
        seen.put(1, code);
        // The detection is delivered on the test thread, as the detector would report it.
        processor.receiveDetections(new Detector.Detections<>(seen, new Frame.Metadata(), true));
        for (int i = 0; i < 5; i++) {
            processor.receiveDetections(new Detector.Detections<>(new SparseArray<>(), new Frame.Metadata(), true));
        }
        // The success text must appear in a dialog before it is confirmed.
        dialogShowing(act.getString(R.string.sacnner_scan_code_okay));
        pressDialogOk();
        Intent next = shadowOf(act).getNextStartedActivity();
        RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class, next).setup().get();
        ListView list = records.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() > 1);
        // Reads position 1, the first row after the position the list shows before any record
        // arrives.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("400", ((TextView) row.findViewById(R.id.text_spending)).getText().toString());
        // Only a lower bound is checked: a 400 spend must add at least two chances.
        assertTrue(TestBackend.server().state().profile(TestBackend.MEMBER).optJSONObject("crm").optInt("LotteryBalance") >= chances + 2);
    }

    /** The ZXing view's decoder reports a code, as its camera thread does. */
    private static void zxingReads(BackupScannerFragment scanner, String text) throws Exception {
        // Reaches the BarcodeView inside the decorated view, whose private Handler.Callback
        // handles the decoder's messages.
        BarcodeView view = ((DecoratedBarcodeView) scanner.getView().findViewById(R.id.barcode_view)).getBarcodeView();
        Handler.Callback results = (Handler.Callback) field(view, BarcodeView.class, Handler.Callback.class);
        // Calls handleMessage with a decode-succeeded message directly, so no camera or decoder
        // thread is needed.
        results.handleMessage(Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)));
    }

    // G7: the backup ZXing scanner records a receipt once; the same receipt scanned again is refused, and
    // so is a QR code that is no receipt.
    @Test
    public void backupScannerRefusesReceiptScannedTwice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String receipt = receipt("B" + System.nanoTime(), 120);
        // Each row holds a scanned text and the dialog text it must produce. The rows run in
        // order, so the second scan of the same receipt comes after it has been recorded.
        String[][] scans = {{receipt, RuntimeEnvironment.getApplication().getString(R.string.sacnner_scan_code_okay)},
                {receipt, "This receipt has already been recorded."},
                {"https://video.example.com/watch?v=abcde", RuntimeEnvironment.getApplication().getString(R.string.qrcode_invalid_format)}};
        for (String[] scan : scans) {
            // A fresh scanner activity is built for each scan, each with its opening dialog
            // confirmed first.
            ScanQRActivity act = Robolectric.buildActivity(ScanQRActivity.class).setup().get();
            pressDialogOk();
            zxingReads((BackupScannerFragment) act.getSupportFragmentManager().findFragmentById(R.id.frame), scan[0]);
            dialogShowing(scan[1]);
        }
    }

    /** A call to the server as another device of the member would make it (or the lottery page, with its sid). */
    static JSONObject post(String path, String query) throws Exception {
        // Adds the sid of a newly created member session unless the query already carries one.
        String sid = query.contains("sid=") ? "" : "sid=" + TestBackend.server().state().newSession(TestBackend.MEMBER) + "&";
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.server().url() + path + "?" + sid + query).openConnection();
        // Everything is sent in the URL query with no body. The response must be JSON, and a
        // failing status makes getInputStream throw.
        c.setRequestMethod("POST");
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static String cell(ListView list, int row, int id) {
        // Inflates a fresh row at the given adapter position and returns the text of one of its
        // views.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    // G8: the drawer's reward record lists the member's prizes; its programme tab what a receipt added to a programme.
    @Test
    public void rewardAndStampHistory() throws Exception {
        String today = LocalDate.now(ZoneId.of("Asia/Hong_Kong")).format(DateTimeFormatter.BASIC_ISO_DATE);
        // Records a 400 receipt for today through the API, which gives the member the draw chance
        // that the lottery call then uses.
        post("/api/v1/mx1/redeem.json", "branch=1021&invoice=H" + System.nanoTime() + "&business=" + today + "&close=2130&amount=400");
        // Draws once from pool P1 and keeps the name of the first prize offer returned.
        String prize = post("/api/v1/mx1/lottery.json", "count=1&poolId=P1").getJSONArray("offers")
                .getJSONObject(0).getJSONObject("reward").getString("name");
        NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.list_drawer)).performItemClick(NavDrawerActivity.MenuData.REWARD_RECORD.ordinal());
        RecordListActivity act = Robolectric.buildActivity(RecordListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = act.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals(prize, cell(list, 1, R.id.text_reward));
        assertEquals("Issued", cell(list, 1, R.id.text_status));
        // Switches to the programme tab, then waits until row 1 shows a programme entry instead of
        // a prize.
        act.findViewById(R.id.button_frequency).performClick();
        TestBackend.idleUntil(() -> cell(list, 1, R.id.text_reward).contains("club"));
        assertEquals("Dim sum spending club: $400", cell(list, 1, R.id.text_reward));
    }

    static List<String> texts(View v, int id, List<String> into) {
        // Collects the text of every TextView with the given id in depth-first order, appending
        // into the list it was given, and returns that same list.
        if (v.getId() == id && v instanceof TextView) into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, into);
        return into;
    }

    // G11: the older rewards screen shows the member's offers as cards, its list button as a list
    // (expiring first), and the first row opens the reward's detail with its terms.
    @Test
    public void olderRewardsScreensListTheOffers() throws Exception {
        List<String> expiring = serverOffers(Comparator.comparingLong(o -> o.optLong("expire")));
        MyRewardsActivity act = Robolectric.buildActivity(MyRewardsActivity.class).setup().get();
        // The count label ends with a slash and the number of server offers, which shows that
        // every offer has loaded.
        TestBackend.idleUntil(() -> act.findViewById(R.id.tv_reward_count) != null
                && ("/" + expiring.size()).contentEquals(((TextView) act.findViewById(R.id.tv_reward_count)).getText()));
        // Runs the main looper for 100 milliseconds so the stack can create its card fragments
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the card stack lays out its cards
        ViewPager stack = act.findViewById(R.id.stack);
        assertEquals(expiring.size(), stack.getAdapter().getCount());
        View top = ((FragmentPagerAdapter) stack.getAdapter()).getItem(stack.getCurrentItem()).getView();
        // The top card is the most recently created offer, unlike the list, which comes first by
        // expiry.
        assertEquals(serverOffers(Comparator.comparingLong((JSONObject o) -> o.optLong("create")).reversed()).get(0),
                ((TextView) top.findViewById(R.id.text_name)).getText().toString());
        shadowOf(act).clickMenuItem(R.id.menu_list);
        TestBackend.idleUntil(() -> act.findViewById(R.id.recycler_offers) != null
                && ((RecyclerView) act.findViewById(R.id.recycler_offers)).getAdapter().getItemCount() > 0);
        RecyclerView list = act.findViewById(R.id.recycler_offers);
        List<String> rows = new ArrayList<>();
        RecyclerView.ViewHolder first = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every position is created and bound directly, and the first holder is kept so its
            // row can be clicked.
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(h, i);
            rows.add(((TextView) h.itemView.findViewById(R.id.text_name)).getText().toString());
            if (first == null) first = h;
        }
        assertEquals(expiring, rows);
        first.itemView.performClick();
        RewardDetailActivity detail = Robolectric.buildActivity(RewardDetailActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        // A fixed wait for the detail to load.
        TestBackend.idleFor(1000);
        // Finds the server offer by the reward name of the first expiring row, to read its
        // restriction text.
        JSONObject offer = TestBackend.server().state().offers(TestBackend.MEMBER).stream()
                .filter(o -> o.optJSONObject("reward").optString("name").equals(expiring.get(0))).findFirst().get();
        assertEquals(expiring.get(0), ((TextView) detail.findViewById(R.id.text_back_name)).getText().toString());
        assertEquals(offer.optJSONObject("reward").optString("restriction"), ((TextView) detail.findViewById(R.id.text_description)).getText().toString());
    }
}
