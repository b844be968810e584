package com.dorvarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** Starts the replacement backend, points the app at it, and runs the main looper until a condition holds. */
public final class TestBackend {

    public static final String PHONE = "91234567";
    public static final String PASSWORD = "abcd1234";
    public static final long MEMBER = 2001;

    private static BackendServer server;

    private TestBackend() {
    }

    /** The server (started once per JVM) with the app's server setting pointing at it. */
    public static BackendServer server() {
        if (server == null) {
            server = BackendServer.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("server_url", server.url()).commit();
        return server;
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
}
