/*
 * Checks that the browserPackageName setting pins the tab to the named browser when more than one
 * Custom Tabs browser is installed.
 */
package com.brarotec.oauth.browser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.brarotec.oauth.UnityHost;
import com.brarotec.oauth.standin.StandInBrowser;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsBrowserChoiceTest {
    @Test
    public void browserPackageNamePicksTheNamedBrowser() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInBrowser.install(UnityPlayer.currentActivity, "org.standin.browser.a");
        StandInBrowser.install(UnityPlayer.currentActivity, "org.standin.browser.b");
        CustomTabs.setConfig("{\"browserPackageName\":\"org.standin.browser.b\"}");

        UnityHost.onUnityThread(() -> CustomTabs.openUrl("https://accounts.example.com/auth"));
        Intent tab = UnityHost.runTabAndComeBack();
        assertEquals("org.standin.browser.b", tab.getPackage());
    }
}
