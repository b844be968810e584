package com.dorvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorvarel.util.ProfileManager;
import com.dorvarel.util.StartupManager;
import com.elvovia.util.PrefUtility;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.installations.local.PersistedInstallation;
import com.google.firebase.installations.local.PersistedInstallationEntry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Starts the replacement backend, points the app at it, and runs the main looper until a condition holds. */
public final class TestBackend {

    public static final String PHONE = "91234567";
    public static final String PASSWORD = "abcd1234";
    public static final long MEMBER = 2001;

    private static BackendServer server;
    private static Context pushHandedTo;

    private TestBackend() {
    }

    /** The server (started once per JVM) with the app's server setting pointing at it. */
    public static BackendServer server() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_url", server.url()).commit();
        if (pushHandedTo != RuntimeEnvironment.getApplication()) { // once per app: a token a test handed in stays
            pushHandedTo = RuntimeEnvironment.getApplication();
            hostGivesPushToken("fcm-token-host");
        }
        return server;
    }

    /**
     * The host's part of push (Play services): a registered Firebase installation and the device's token,
     * kept where Firebase reads them, so that no call leaves the machine.
     */
    public static void hostGivesPushToken(String token) {
        try {
            FirebaseApp app = FirebaseApp.getInstance();
            long now = System.currentTimeMillis() / 1000;
            new PersistedInstallation(app).insertOrUpdatePersistedInstallationEntry(PersistedInstallationEntry.INSTANCE
                    .withRegisteredFid("host-installation", "host-refresh", now, "host-auth", 7 * 24 * 3600));
            FirebaseInstanceId.getInstance(app);
            java.lang.reflect.Field f = FirebaseInstanceId.class.getDeclaredField("store");
            f.setAccessible(true);
            Object store = f.get(null);
            java.lang.reflect.Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class,
                    String.class, String.class, String.class);
            save.setAccessible(true);
            Context ctx = RuntimeEnvironment.getApplication();
            int version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            save.invoke(store, "", app.getOptions().getGcmSenderId(), "*", token, String.valueOf(version));
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the seed member in the way the sign-in screen does, and waits for the profile. */
    public static void signIn() {
        signIn(PHONE, PASSWORD);
    }

    /** Signs the member with this phone and password in, as the sign-in screen does. */
    public static void signIn(String phone, String password) {
        server();
        PrefUtility.put("isLogout", "false");
        // the singleton keeps an earlier test's session in memory, while the preferences are fresh
        ProfileManager.getDefault().logout();
        try { // ... and may still wait for a call that the previous test left unanswered
            java.lang.reflect.Field busy = ProfileManager.class.getDeclaredField("busy");
            busy.setAccessible(true);
            busy.set(ProfileManager.getDefault(), false);
            // (likewise its session handle, for a sign-in call of an earlier test)
            java.lang.reflect.Field waiting = com.androidquery.auth.AccountHandle.class.getDeclaredField("callbacks");
            waiting.setAccessible(true);
            waiting.set(ProfileManager.getDefault().getAuth(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AtomicBoolean done = new AtomicBoolean();
        ProfileManager.getDefault().signin(phone, password, (profile, status) -> done.set(true));
        // a late answer to an earlier test's profile call may come first: wait for the new session too
        idleUntil(() -> done.get() && ProfileManager.getDefault().isSignedIn());
    }

    /** Loads the start-up data (brands, links, lottery texts) as the splash screen does. */
    public static void startUp() {
        server();
        AtomicBoolean done = new AtomicBoolean();
        StartupManager.getDefault().refresh(RuntimeEnvironment.getApplication(), (json, status) -> done.set(true));
        idleUntil(done::get);
    }

    /** Runs posted main-looper work (android-query delivers its callbacks there) until done() or 15 s. */
    public static boolean idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Lets outstanding calls answer: idles for the given time. */
    public static void idleFor(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= deadline);
    }

    /** Opens a screen as the system would (intent null: the default one). */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits until the given screen starts the expected one, and opens it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), started[0]);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return open(expected, started[0]);
    }

    /**
     * What a new process starts with: each test gets a fresh app, but the profile manager is a static
     * singleton whose earlier requests would answer on a looper that is gone.
     */
    public static void freshProfileManager() {
        try {
            java.lang.reflect.Field f = ProfileManager.class.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the server directly (a form request, for what a test needs in place first); answers its JSON. */
    public static org.json.JSONObject call(String method, String path, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(java.net.URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().url() + path).openConnection();
            c.setRequestMethod(method);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.toString().getBytes("UTF-8"));
            try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return new org.json.JSONObject(in.next());
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + path, e);
        }
    }
}
