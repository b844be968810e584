/*
 * Robolectric tests that drive the app's screens and its beacon service against the local backend
 * of TestBackend and against host features built in the test: a fused location provider replaced
 * through HostLocation, Bluetooth LE scans fed with hand-made advertisement records, a
 * ProxySelector that records outbound hosts, and shadowed notification and activity managers. Each
 * test builds the activity or service it needs and then pumps the main looper with
 * TestBackend.idleUntil or idleFor, so that backend answers and posted work have run before it
 * asserts. The static fields fused and realFused carry the replaced provider from
 * hostFusedProvider to restoreHost, which puts the LocationServices field back after each test.
 */
package com.dorvarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvarel.activity.*;
import com.dorvarel.android.R;
import com.dorvarel.data.Order;
import com.dorvarel.fragment.HomeSliderItemFragment;
import com.elvovia.location.LocationManager;
import com.elvovia.proximity.BeaconRangeService;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs L1, L2, M1, M2: location, beacons, analytics and crash reports, the remaining screens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.location")
public class HostJobsTest {

    /**
     * The application the tests build against; its shadow records started services and activities
     * and holds granted permissions.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    // L1: the nearby list asks for the location permission; only once granted does the app ask Play services
    // for updates, and the fix they bring orders a search around it (the server's distances prove it got it)
    @Test
    public void locationFixOrdersNearbySearch() {
        TestBackend.startUp();
        // Cleared before the screen is set up, so the manager the screen obtains is made in this
        // test rather than carried over through the static field.
        ReflectionHelpers.setStaticField(LocationManager.class, "instance", null); // as in a fresh process
        hostFusedProvider();
        NearbyStoreListActivity nearby = Robolectric.buildActivity(NearbyStoreListActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(nearby).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Calling the callback directly plays the system's answer; at this point no permission is
        // granted on the shadow, so no listener may be registered.
        nearby.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(fused.listeners.isEmpty());

        // Granted on the shadow before the second answer, so that any check of the permission made
        // after the callback passes.
        shadowOf(APP).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        nearby.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, fused.listeners.size());
        // The warning must show while no fix has arrived and is expected to be gone once the fix
        // below has been handled.
        assertTrue(nearby.findViewById(R.id.ll_gps_warning).isShown());

        fused.fix(22.3816, 114.1885); // Sha Tin
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list rechecks every second
        // Polls in real time because the search answer comes back from the backend; two distance
        // texts mean both brands arrived with the distances the server worked out from the fix.
        TestBackend.idleUntil(() -> texts(nearby.findViewById(R.id.list_brands), R.id.text_distance).size() == 2);
        assertEquals(List.of("Golden Crust Bakery", "Jade Garden Dim Sum"), texts(nearby.findViewById(R.id.list_brands), R.id.text_brand_name));
        String m = nearby.getString(R.string.m);
        // Built from the app's own unit string R.string.m, so the check holds whatever that string
        // reads.
        assertEquals(List.of("43" + m, "56" + m), texts(nearby.findViewById(R.id.list_brands), R.id.text_distance));
        assertFalse(nearby.findViewById(R.id.ll_gps_warning).isShown());
    }

    // L2: the app start starts the beacon service; in the background, a scan that sees the configured beacon
    // close by (not another beacon, not it far away) posts the notice that opens the app
    @Test
    public void nearbyBeaconPostsNotice() {
        // Nothing in this test starts the service, so the first service recorded on the
        // application shadow is the one the app started; resolveService proves it is declared in
        // the manifest.
        Intent started = shadowOf(APP).getNextStartedService();
        assertEquals(BeaconRangeService.class.getName(), started.getComponent().getClassName());
        assertNotNull(APP.getPackageManager().resolveService(started, 0));
        // the host: a BLE phone with Bluetooth on, and the app in the background
        shadowOf(APP.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        // A process entry for the app's own package with IMPORTANCE_CACHED makes the app look
        // backgrounded to any check through the running-process list.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(APP.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) APP.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        NotificationManager notices = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only onCreate runs; destroy in the finally stops the service even when an assertion
        // fails.
        ServiceController<BeaconRangeService> service = Robolectric.buildService(BeaconRangeService.class, started).create();
        try {
            // First scan: a different id close by and KONTAKT_LOW at -90, neither of which may
            // post a notice.
            scanFinds(bt, "00:00:00:00:00:01", 0x1234567812345678L, -60);
            scanFinds(bt, "00:00:00:00:00:02", KONTAKT_LOW, -90);
            // Empty callbacks mean that scan has stopped and its results were handled; the extra
            // 300 ms leaves time for a notice that would wrongly follow.
            TestBackend.idleUntil(() -> shadowOf(bt).getLeScanCallbacks().isEmpty());
            TestBackend.idleFor(300);
            assertTrue(shadowOf(notices).getAllNotifications().isEmpty());

            // Same beacon at -65, stronger than the -90 above, is the case that must post.
            scanFinds(bt, "00:00:00:00:00:02", KONTAKT_LOW, -65); // the next scan, about 5 s later
            TestBackend.idleUntil(() -> !shadowOf(notices).getAllNotifications().isEmpty());
            Notification notice = shadowOf(notices).getAllNotifications().get(0);
            assertEquals("Click to see what's available.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // getSavedIntent gives the intent the PendingIntent wraps, so tapping the notice must
            // open the launch screen.
            assertEquals(LaunchActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            service.destroy();
        }
    }

    // M1: the member's id and a tapped button reach the Google Analytics stand-in, an uncaught exception
    // reaches the crash reporter (BugSense stand-in), and nothing goes to a server outside this machine
    @Test
    public void analyticsAndCrashReportStayLocal() throws Exception {
        // Copy-on-write because select may run on the app's network threads while the test thread
        // reads the list at the end.
        List<String> outside = new CopyOnWriteArrayList<>();
        ProxySelector before = ProxySelector.getDefault();
        // Connections that ask the default selector for a proxy pass through here; non-loopback
        // hosts are only recorded, and the previous selector still decides, so no call is blocked.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<java.net.Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) outside.add(uri.toString());
                return before.select(uri);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            TestBackend.signIn();
            NavDrawerActivity.start(APP, NavDrawerActivity.Page.HOME);
            // NavDrawerActivity.start only records its intent on the application shadow; building
            // from that intent opens home as it was started.
            NavDrawerActivity home = Robolectric.buildActivity(NavDrawerActivity.class, shadowOf(APP).getNextStartedActivity()).setup().get();
            TestBackend.idleFor(500);
            home.findViewById(R.id.iv_homeKeyBtn).performClick();
            TestBackend.idleFor(500);
            // The search choice sits in the dialog the home key opens, reached through the latest
            // dialog.
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layout_searchShop).performClick();
            // All GoogleAnalytics log lines are joined, so the check finds the hit however many
            // others were logged, and the message shows them all on failure.
            String hit = log("GoogleAnalytics");
            assertTrue(hit, hit.contains("&uid=" + TestBackend.MEMBER) && hit.contains("&ea=Search button clicked"));
            assertEquals(StoreDiscoverActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            // An exception on a plain thread goes to the default uncaught-exception handler; join
            // makes sure it has run before the BugSense log is read.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("test crash");
            });
            crash.start();
            crash.join();
            assertTrue(ShadowLog.getLogsForTag("BugSense").stream()
                    .anyMatch(l -> l.throwable != null && "test crash".equals(l.throwable.getMessage())));
            // Two seconds lets queued sends reach the selector before its list must be empty.
            TestBackend.idleFor(2000);
            assertEquals(List.of(), outside);
        } finally {
            // Restored in finally, so a failure leaves no recording selector for later tests.
            ProxySelector.setDefault(before);
        }
    }

    // M2: the remaining screens are registered and open with their layouts
    @Test
    public void remainingScreensOpen() {
        SwipeListActivity swipe = open(new Intent(APP, SwipeListActivity.class));
        RecyclerView rows = swipe.findViewById(R.id.recyclerView);
        assertEquals(30, rows.getAdapter().getItemCount());
        assertEquals("======== A0 ========", texts(rows, View.NO_ID).get(0));

        // The image URL points at the local backend, so loading it stays on this machine.
        QRCodeFullActivity.start(swipe, TestBackend.server().url() + "/qr.png", 0.5f);
        QRCodeFullActivity qr = open(shadowOf(swipe).getNextStartedActivity());
        assertTrue(qr.findViewById(R.id.qrcode_full).isShown());
        assertEquals(0.5f, qr.getWindow().getAttributes().screenBrightness, 0.001f);

        LinkActivity link = open(new Intent(APP, LinkActivity.class));
        assertTrue(link.findViewById(R.id.wv_detail).isShown());
        // The fragment is only hosted in LinkActivity's content root; commitNow creates its views
        // before they are checked.
        link.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HomeSliderItemFragment.newInstance(new ArrayList<Order>())).commitNow();
        assertTrue(link.findViewById(R.id.list).isShown());

        TermsActivity.start(link);
        TermsActivity terms = open(shadowOf(link).getNextStartedActivity());
        // Agreeing must start InputCodeActivity, whose input line shows the resend text.
        terms.findViewById(R.id.b_agree).performClick();
        InputCodeActivity code = open(shadowOf(terms).getNextStartedActivity());
        assertEquals(APP.getString(R.string.resend_now), ((TextView) code.findViewById(R.id.tv_input)).getText().toString());
    }

    @After
    public void restoreHost() {
        // realFused is set only once hostFusedProvider has run; putting it back keeps the
        // replacement from reaching later tests through the static field.
        if (realFused != null) ReflectionHelpers.setStaticField(LocationServices.class, "FusedLocationApi", realFused);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        // Fails with the intent in the message when the screen is not in the manifest, before any
        // build; the 200 ms idle lets the screen's first calls answer.
        assertNotNull("not registered: " + intent, APP.getPackageManager().resolveActivity(intent, 0));
        try {
            T a = (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            TestBackend.idleFor(200);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Texts of the shown TextViews with this id (any id: View.NO_ID) under a view. */
    private static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        // Only shown views count, so hidden rows and gone fields are skipped; the depth-first walk
        // gives tree order, which is why lists compare in display order.
        if (v.isShown() && v instanceof TextView && (id == View.NO_ID || v.getId() == id)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        return out;
    }

    private static String log(String tag) {
        StringBuilder s = new StringBuilder();
        // One newline-joined string over every message with the tag, so a single contains check
        // covers all of them.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag)) s.append(l.msg).append('\n');
        return s.toString();
    }

    // ---- the host's Play services location (it doesn't connect here)

    private static FusedLocationProviderApi realFused;
    /**
     * Set by hostFusedProvider; tests read its listeners and call fix to deliver a location.
     */
    private static HostLocation fused;

    /**
     * host returns the provider it replaced, kept in realFused for restoreHost.
     */
    private static void hostFusedProvider() {
        fused = new HostLocation();
        realFused = fused.host();
    }

    // ---- the host's Bluetooth LE stack: hands a running scan the advertisement of an iBeacon

    private static final long KONTAKT_HIGH = 0xF7826DA64FA24E98L; // F7826DA6-4FA2-4E98-8024-BC5B71E0893E
    /**
     * The low half the app is expected to react to; any other value passed to scanFinds makes a
     * beacon that must be ignored.
     */
    private static final long KONTAKT_LOW = 0x8024BC5B71E0893EL;

    /** A scan running now sees a beacon: UUID KONTAKT_HIGH (only the low half varies here) and lowHalf. */
    private static void scanFinds(BluetoothAdapter bt, String address, long lowHalf, int rssi) {
        // Fails here when no scan has started within idleUntil's 15 s.
        assertTrue("no scan running", TestBackend.idleUntil(() -> !shadowOf(bt).getLeScanCallbacks().isEmpty()));
        // The fixed prefix goes in as is, then both UUID halves, two shorts and one signed byte,
        // big-endian as ByteBuffer writes by default; the rest of the 62 bytes stays zero.
        byte[] record = new byte[62];
        ByteBuffer.wrap(record).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(KONTAKT_HIGH).putLong(lowHalf).putShort((short) 1).putShort((short) 2).put((byte) -59);
        // Hands device, rssi and record to the running scan's callback as a scan result would
        // arrive.
        shadowOf(bt).getSingleLeScanCallback().onLeScan(bt.getRemoteDevice(address), rssi, record);
    }
}
