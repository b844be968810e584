/*
 * Robolectric tests for the update check and the signed-in session. `check` builds a
 * `VersionChecker` from a server answer carrying only a version string and compares it with the
 * installed version name. That name is planted on the shadow package info before each group of
 * checks. The session test shows that a session stored through one `AuthHandle` is seen by handles
 * created later, until `unauth` clears it. It also shows that a session kept under the older
 * server-address key is moved over on first read.
 */
package com.dorvarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorvarel.AuthHandle;
import com.dorvarel.data.Android;
import com.elvovia.util.PrefUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check and the session store that start-up and every signed-in call rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * Returns the answers in a fixed order: valid, any update, mandatory update; with "12.3.9"
     * installed, "12.4.0" gives [true, true, true].
     */
    private static boolean[] check(String server) throws Exception {
        VersionChecker c = new VersionChecker(new Android(new JSONObject().put("version", server)));
        return new boolean[]{c.isValidVersion(), c.hasUpdate(), c.hasMandatoryUpdate()};
    }

    @Test
    public void newerMajorOrMinorIsMandatoryNewerRevisionOptional() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // `VersionChecker` reads the installed version from the package manager, so the test
        // writes it on the shadow's package info instead of the manifest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "12.3.9";
        // Revisions compare as numbers, not text: 10 is above 9, and only the revision differs, so
        // the update is optional.
        assertEquals("[true, true, false]", java.util.Arrays.toString(check("12.3.10")));
        assertEquals("[true, true, true]", java.util.Arrays.toString(check("12.4.0")));
        assertEquals("[true, true, true]", java.util.Arrays.toString(check("13.0.0")));
        assertEquals("[true, false, false]", java.util.Arrays.toString(check("12.3.9")));
        assertEquals("[true, false, false]", java.util.Arrays.toString(check("11.9.99")));
        // A two-part server version reports no update at all, although 12.4 is above 12.3.
        assertEquals("[true, false, false]", java.util.Arrays.toString(check("12.4")));
        // With a two-part installed version, even a newer server version makes the check invalid.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "12.3";
        assertFalse(check("13.0.0")[0]);
    }

    @Test
    public void sessionIsKeptForEveryHandleUntilSignOut() {
        AuthHandle screen = new AuthHandle();
        assertFalse(screen.authenticated());
        screen.setUser("91234567", "abcd1234");
        screen.storeSession("session-0123456789", "2001");
        // another screen's handle reads the same session and sends it with its calls
        AuthHandle other = new AuthHandle();
        assertTrue(other.authenticated());
        assertEquals(Long.valueOf(2001), other.getMemberId());
        assertEquals("91234567", other.getUser());
        // The session id is appended with "?" when the URL has no query and with "&" when it
        // already has one.
        assertEquals("http://s/a.json?sid=session-0123456789", other.getNetworkUrl("http://s/a.json"));
        assertEquals("http://s/a.json?locale=zh&sid=session-0123456789", other.getNetworkUrl("http://s/a.json?locale=zh"));
        // Signing out through one handle clears the session for all handles, so a fresh handle has
        // no member id and no user.
        other.unauth();
        assertFalse(other.authenticated());
        AuthHandle after = new AuthHandle();
        assertFalse(after.authenticated());
        assertNull(after.getMemberId());
        assertNull(after.getUser());

        // a session kept by an older version under the server's address is taken over once
        PrefUtility.put("auth.token." + PrefUtility.getSecure(), "session-from-old-app");
        assertEquals("session-from-old-app", new AuthHandle().getSid());
        assertNull(PrefUtility.get("auth.token." + PrefUtility.getSecure(), null));
        assertEquals("session-from-old-app", new AuthHandle().getSid());
    }
}
