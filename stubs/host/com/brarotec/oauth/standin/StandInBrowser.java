/*
 * Stand-in for a browser app with a Custom Tabs service, which the Robolectric device lacks.
 * install registers it with Robolectric's package manager under a package of its own (a VIEW
 * activity for http and https, and a Custom Tabs service) and hands its binder to bindService for
 * that package. It keeps the engagement signals callback and ends the session when the host says
 * that the user left the tab.
 */
package com.brarotec.oauth.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.customtabs.EngagementSignalsCallback;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE_NAME = "org.standin.browser";

    public boolean warmedUp = false;
    private EngagementSignalsCallback engagementSignalsCallback = null;

    public static StandInBrowser install(Context context) {
        return install(context, PACKAGE_NAME);
    }

    public static StandInBrowser install(Context context, String packageName) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        packageManager.addActivityIfNotPresent(activity);
        packageManager.addIntentFilterForActivity(activity, viewFilter(null, "http", "https"));

        ComponentName service = new ComponentName(packageName, StandInBrowser.class.getName());
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));

        StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        Intent bindIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(bindIntent, service, browser.onBind(bindIntent));
        return browser;
    }

    /** A VIEW + BROWSABLE + DEFAULT filter for the schemes, limited to the host when one is given. */
    public static IntentFilter viewFilter(String host, String... schemes) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        if (host != null) {
            filter.addDataAuthority(host, null);
        }
        return filter;
    }

    /** The user left the tab: the browser ends the session. */
    public void userLeftTab() {
        if (engagementSignalsCallback != null) {
            engagementSignalsCallback.onSessionEnded(true, Bundle.EMPTY);
        }
    }

    @Override
    protected boolean warmup(long flags) {
        warmedUp = true;
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return true;
    }

    @Override
    protected boolean isEngagementSignalsApiAvailable(CustomTabsSessionToken sessionToken, Bundle extras) {
        return true;
    }

    @Override
    protected boolean setEngagementSignalsCallback(CustomTabsSessionToken sessionToken, EngagementSignalsCallback callback, Bundle extras) {
        engagementSignalsCallback = callback;
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
