package com.brarotec.oauth.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsIntent;

import com.brarotec.oauth.UnityHost;
import com.brarotec.oauth.standin.StandInBrowser;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBrowserTest {
    private static final String URL = "https://accounts.example.com/auth";

    /**
     * Counts calls of the closed listener, one permit each.
     */
    private final Semaphore closes = new Semaphore(0);

    @Test
    public void opensTabPinnedToBrowserWithSessionAndReportsOneClosePerUrl() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInBrowser browser = StandInBrowser.install(UnityPlayer.currentActivity);
        CustomTabs.setClosedListener(closes::release);
        // Disabling and then sending unparsable text checks that a bad config falls back to the
        // defaults rather than keeping the previous setting. The pinned tab asserted below proves
        // tabs are enabled again.
        CustomTabs.setConfig("{\"disableCustomTabs\":true}");
        // Unparsable text gives the defaults: tabs enabled again.
        CustomTabs.setConfig("{disableCustomTabs");

        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));
        Intent tab = UnityHost.runTabAndComeBack();
        assertEquals(StandInBrowser.PACKAGE_NAME, tab.getPackage());
        assertEquals(Uri.parse(URL), tab.getData());
        assertTrue(tab.getExtras().containsKey(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(browser.warmedUp);
        browser.userLeftTab();
        shadowOf(Looper.getMainLooper()).idle();
        // One close for the session ended by userLeftTab; the trampoline had already finished
        // inside runTabAndComeBack.
        assertEquals(1, UnityHost.closesReported(closes));

        // This time the browser ends the session before the user is back.
        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));
        // The trampoline is left running in the tab here, so the session ends before the user
        // returns.
        ActivityController<CustomTabsActivity> controller = UnityHost.startNext(CustomTabsActivity.class);
        browser.userLeftTab();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityHost.closesReported(closes));
        controller.pause().resume().pause().stop().destroy();
        // The user's return after the session ended must not report a second close for the same
        // URL.
        assertFalse(closes.tryAcquire(300, TimeUnit.MILLISECONDS));
    }
}
