/*
 * Opens a URL for an auth flow in a Custom Tab pinned to one chosen browser. If no suitable
 * browser is found, no builder is ready, or the config disables tabs, it falls back to a plain
 * ACTION_VIEW intent. On the first openUrl, initialize picks a browser package, binds a
 * CustomTabsManager to it and queues creation of the intent builder on a single-thread executor;
 * createCustomTabsIntent then blocks on a latch until that builder exists. Every launch goes
 * through CustomTabsActivity, and onClose reports the end of each opened URL to the listener once.
 * A browserPackageName passed to setConfig after the first openUrl has no effect, because
 * initialize runs only once.
 */
package com.brarotec.oauth.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomTabs {
    private static final String TAG = "CustomTabs";
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    /**
     * A generic http VIEW/BROWSABLE intent with an empty host, used only as a query to the package
     * manager; both the system default lookup and the candidate list in
     * getDefaultBrowserPackageName use it.
     */
    private static final Intent BROWSER_INTENT = new Intent()
            .setAction(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.fromParts(SCHEME_HTTP, "", null));

    /**
     * Called on the executor thread by onClose; while it is null, closes are consumed without
     * notifying anyone.
     */
    private static CustomTabsClosedListener closedListener = null;

    /**
     * Set by every non-empty openUrl and cleared by the first onClose after it. Both
     * CustomTabsActivity.onDestroy and the manager's session-end callback call onClose, and this
     * flag makes the listener fire at most once per opened URL.
     */
    private static boolean canClose = false;
    private static ExecutorService executor = null;
    /**
     * Creates the single-thread executor on first use. Because it is shared, the builder task and
     * close notifications run one at a time, in the order they were submitted.
     */
    private static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        return executor;
    }

    private static boolean hasInitialized = false;
    private static CustomTabsManager customTabsManager = null;
    private static String browserPackageName = null;
    /**
     * A fresh count-of-one latch is made each time a new browser is bound, and the executor task
     * releases it after storing the builder. Readers therefore wait rather than see a
     * half-finished state.
     */
    private static CountDownLatch customTabsIntentBuilderLatch = null;
    private static CustomTabsIntent.Builder customTabsIntentBuilder = null;

    /**
     * Returns null unless a manager exists and a builder task was started. It blocks the openUrl
     * caller until createTabBuilder finishes, which can itself wait up to one second for the
     * service connection. An interrupt or a null builder also yields null, so openUrl falls back
     * to a plain VIEW intent.
     */
    @Nullable
    private static CustomTabsIntent createCustomTabsIntent() {
        if (customTabsManager != null && customTabsIntentBuilderLatch != null) {
            try {
                customTabsIntentBuilderLatch.await();
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while waiting for auth intent");
                return null;
            }

            if (customTabsIntentBuilder == null) {
                return null;
            }

            CustomTabsIntent intent = customTabsIntentBuilder.build();
            // Pins the launch to browserPackageName so the URL opens in the same browser whose
            // service the manager is bound to.
            intent.intent.setPackage(browserPackageName);
            return intent;
        }

        return null;
    }

    @Nullable
    private static String getDefaultBrowserPackageName(Context context, @Nullable String selectedBrowserPackage) {
        PackageManager packageManager = context.getPackageManager();

        if (selectedBrowserPackage == null) {
            ResolveInfo defaultBrowser = packageManager.resolveActivity(BROWSER_INTENT, 0);
            if (defaultBrowser != null) {
                selectedBrowserPackage = defaultBrowser.activityInfo.packageName;
            }
        }

        // GET_RESOLVED_FILTER fills info.filter, which isFullBrowser reads; MATCH_ALL asks the
        // platform not to filter the results.
        List<ResolveInfo> browsers = packageManager.queryIntentActivities(BROWSER_INTENT, PackageManager.GET_RESOLVED_FILTER | PackageManager.MATCH_ALL);
        String browserPackage = null;
        for (ResolveInfo info : browsers) {
            if (!isFullBrowser(info)) {
                continue;
            }

            String packageName = info.activityInfo.packageName;

            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Unable to find package info for package " + packageName);
                continue;
            }

            if (packageInfo == null) {
                continue;
            }

            // Browsers without a service answering the CustomTabsService action are skipped, since
            // CustomTabsManager.bind would have nothing to bind to.
            if (!hasWarmupService(packageManager, packageName)) {
                continue;
            }

            // The preferred package returns at once; otherwise only the first qualifying candidate
            // is remembered, so order decides among the rest.
            if (packageName.equals(selectedBrowserPackage)) {
                return selectedBrowserPackage;
            } else if (browserPackage == null) {
                browserPackage = packageName;
            }
        }

        return browserPackage;
    }

    /**
     * True when the package declares a service for the Custom Tabs service action, which is the
     * service CustomTabsManager later binds.
     */
    private static boolean hasWarmupService(PackageManager packageManager, String packageName) {
        Intent intent = new Intent();
        intent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage(packageName);
        return packageManager.resolveService(intent, 0) != null;
    }

    @Nullable
    private static String defaultBrowserPackageName = null;

    /**
     * With no qualifying browser, it disposes any manager and clears browserPackageName, so
     * createCustomTabsIntent returns null. A browser different from the bound one replaces the
     * manager and queues a new builder behind a fresh latch. The same browser keeps the existing
     * manager and builder untouched.
     */
    private static void initialize(Context context) {
        defaultBrowserPackageName = getDefaultBrowserPackageName(context, defaultBrowserPackageName);
        if (defaultBrowserPackageName == null) {
            if (customTabsManager != null) {
                customTabsManager.dispose();
                customTabsManager = null;
            }
            browserPackageName = null;
            return;
        }

        if (!defaultBrowserPackageName.equals(browserPackageName)) {
            if (customTabsManager != null) {
                customTabsManager.dispose();
                customTabsManager = null;
            }

            browserPackageName = defaultBrowserPackageName;
            customTabsManager = new CustomTabsManager(context);
            customTabsManager.bind(browserPackageName);

            // Clearing the builder before making the new latch keeps a builder for the previous
            // browser from ever being handed out.
            customTabsIntentBuilder = null;
            customTabsIntentBuilderLatch = new CountDownLatch(1);
            // The builder is made off the calling thread because createTabBuilder waits on the
            // service connection through getClient.
            getExecutor().execute(() -> {
                customTabsIntentBuilder = customTabsManager.createTabBuilder();
                customTabsIntentBuilderLatch.countDown();
            });
        }

        // Keeps the two fields consistent: a browser name is never left set without a manager.
        if (customTabsManager == null) {
            browserPackageName = null;
        }
    }

    // Checks for a ResolveInfo entry that has a scheme for both HTTPS and HTTP
    // that has an intent filter with the action view and category browsable.
    private static boolean isFullBrowser(ResolveInfo resolveInfo) {
        IntentFilter filter = resolveInfo.filter;

        if (filter == null || !filter.hasAction(Intent.ACTION_VIEW)
                || !filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                || (filter.schemesIterator() == null)) {
            return false;
        }

        // A filter that lists authorities is limited to particular hosts, so it is not counted as
        // a general browser.
        if (filter.authoritiesIterator() != null) {
            return false;
        }

        boolean supportsHttp = false;
        boolean supportsHttps = false;

        Iterator<String> iter = filter.schemesIterator();
        while (iter.hasNext()) {
            String scheme = iter.next();
            supportsHttp |= SCHEME_HTTP.equals(scheme);
            supportsHttps |= SCHEME_HTTPS.equals(scheme);

            // Returns as soon as both schemes have been seen; a filter with only http, or only
            // https, ends in false.
            if (supportsHttp && supportsHttps) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on the executor, so it stays ordered after any pending builder task. After the first
     * close, repeat calls do nothing until the next openUrl sets canClose again.
     */
    public static void onClose() {
        getExecutor().execute(() -> {
            if (!canClose) {
                return;
            }
            canClose = false;

            if (closedListener != null) {
                closedListener.onCustomTabsClosed();
            }
        });
    }

    /**
     * A null or empty URL only clears canClose and opens nothing. Otherwise it marks a close as
     * pending, initializes once unless tabs are disabled, and launches the custom tab intent with
     * the URL as its data or a plain VIEW intent. Either way the launch goes through
     * CustomTabsActivity, and it may block while the builder is created.
     */
    public static void openUrl(String url) {
        if (url == null || url.isEmpty()) {
            canClose = false;
            return;
        }

        // Set before launching so the close reported from CustomTabsActivity.onDestroy is not
        // ignored.
        canClose = true;
        Uri uri = Uri.parse(url);
        Activity activity = UnityPlayer.currentActivity;

        CustomTabsIntent customTabsIntent = null;
        // Disabled tabs skip initialization entirely. If tabs are disabled after initialization,
        // the bound manager stays alive but is not used.
        if (!disableCustomTabs) {
            if (!hasInitialized) {
                hasInitialized = true;
                // The flag is set before initialize, so a failed or changed browser choice is
                // never retried by later calls.
                initialize(activity);
            }

            customTabsIntent = createCustomTabsIntent();
        }

        Intent authIntent;
        if (customTabsIntent != null) {
            authIntent = customTabsIntent.intent;
            authIntent.setData(uri);
        } else {
            authIntent = new Intent(Intent.ACTION_VIEW, uri);
        }

        openAuthIntent(activity, authIntent);
    }

    /**
     * Starting CustomTabsActivity instead of the intent itself lets that activity's lifecycle
     * report when the user comes back.
     */
    private static void openAuthIntent(Activity activity, Intent authIntent) {
        Intent startIntent = CustomTabsActivity.createStartIntent(activity, authIntent);
        activity.startActivity(startIntent);
    }

    public static void setClosedListener(CustomTabsClosedListener listener) {
        closedListener = listener;
    }

    private static boolean disableCustomTabs = false;
    /**
     * These are the defaults: tabs enabled and no preferred browser.
     */
    private static void resetConfig() {
        disableCustomTabs = false;
        defaultBrowserPackageName = null;
    }
    /**
     * Reads JSON such as {"disableCustomTabs":true}, which gives tabs disabled and no preferred
     * browser. Missing keys keep the defaults, and unparsable text leaves the reset values in
     * place.
     */
    public static void setConfig(String configStr) {
        resetConfig();
        if (configStr == null || configStr.isEmpty()) {
            // reset returns us to the default state of enabled custom tabs with no
            // browser set. Which is the same thing we do here, so we can just return.
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(configStr);
        } catch (JSONException e) {
            Log.i(TAG, "Error parsing config: " + configStr);
            return;
        }

        CustomTabs.disableCustomTabs = json.optBoolean("disableCustomTabs", false);
        CustomTabs.defaultBrowserPackageName = json.optString("browserPackageName", "");
        // optString returns an empty string for a missing key; mapping it to null makes
        // getDefaultBrowserPackageName use the system default.
        if (CustomTabs.defaultBrowserPackageName.isEmpty()) {
            CustomTabs.defaultBrowserPackageName = null;
        }
    }
}
