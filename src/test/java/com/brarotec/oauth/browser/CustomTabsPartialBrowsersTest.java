package com.brarotec.oauth.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.brarotec.oauth.standin.StandInBrowser.viewFilter;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.brarotec.oauth.UnityHost;
import com.brarotec.oauth.standin.StandInBrowser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsPartialBrowsersTest {
    @Test
    public void browsersLackingHttpsOrLimitedToHostsOrWithoutServiceAreSkipped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        for (String name : new String[] {"http.only", "one.host", "no.service"}) {
            StandInBrowser.install(activity, name);
            packageManager.clearIntentFilterForActivity(new ComponentName(name, name + ".BrowserActivity"));
        }
        // Only the http scheme, so the https URL is not covered.
        packageManager.addIntentFilterForActivity(new ComponentName("http.only", "http.only.BrowserActivity"), viewFilter(null, "http"));
        // Both schemes, but tied to one host, which marks a handler for certain sites rather than
        // a general browser.
        packageManager.addIntentFilterForActivity(new ComponentName("one.host", "one.host.BrowserActivity"), viewFilter("example.com", "http", "https"));
        packageManager.addIntentFilterForActivity(new ComponentName("no.service", "no.service.BrowserActivity"), viewFilter(null, "http", "https"));
        // Keeps the browser's VIEW filter but drops its Custom Tabs service filter, so no service
        // is found for this package.
        packageManager.clearIntentFilterForService(new ComponentName("no.service", StandInBrowser.class.getName()));

        UnityHost.onUnityThread(() -> CustomTabs.openUrl("https://accounts.example.com/auth"));
        Intent launched = UnityHost.runTabAndComeBack();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        // A null package means no browser was pinned, which is the fallback to a plain VIEW
        // intent.
        assertNull(launched.getPackage());
    }
}
