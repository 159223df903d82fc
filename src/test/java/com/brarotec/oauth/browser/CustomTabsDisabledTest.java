/*
 * Tests openUrl while Custom Tabs are disabled by config, which setUp applies before each test. A
 * URL should go through the trampoline as a plain VIEW intent for any browser. An empty URL should
 * start nothing and leave no close to report.
 */
package com.brarotec.oauth.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brarotec.oauth.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsDisabledTest {
    private static final String URL = "https://accounts.example.com/auth";

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomTabs.setConfig("{\"disableCustomTabs\":true}");
    }

    @Test
    public void disabledTabsOpenPlainViewIntentThroughTrampoline() throws Exception {
        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));

        Intent started = UnityHost.nextStartedActivity();
        // The started intent targets the trampoline, which carries the real VIEW intent in its
        // "authIntent" extra.
        assertEquals(CustomTabsActivity.class.getName(), started.getComponent().getClassName());
        Intent authIntent = started.getParcelableExtra("authIntent");
        assertEquals(Intent.ACTION_VIEW, authIntent.getAction());
        assertEquals(Uri.parse(URL), authIntent.getData());
        // No package, so the system may pick any browser.
        assertNull(authIntent.getPackage());
    }

    @Test
    public void emptyUrlOpensNothingAndReportsNoClose() throws Exception {
        Semaphore closes = new Semaphore(0);
        CustomTabs.setClosedListener(closes::release);
        // Opens a real URL first and drains its start, so the later checks see only what the empty
        // URL does.
        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));
        UnityHost.nextStartedActivity();

        UnityHost.onUnityThread(() -> CustomTabs.openUrl(""));
        // Reports a close directly, as the trampoline would. After the empty URL, neither a start
        // nor a listener call is expected.
        CustomTabs.onClose();

        assertNull(UnityHost.nextStartedActivity());
        assertFalse(closes.tryAcquire(300, TimeUnit.MILLISECONDS));
        // Clears the static listener so it is not left set for later tests.
        CustomTabs.setClosedListener(null);
    }
}
