/*
 * Binds to one browser's Custom Tabs service and hands out sessions and intent builders for it.
 * bind starts an asynchronous connection whose callback stores the client and releases
 * clientLatch. getClient waits up to one second on that latch, so createSession and
 * createTabBuilder should run off the main thread, after bind. dispose unbinds and clears the
 * client, and the context is held weakly throughout.
 */
package com.brarotec.oauth.browser;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.customtabs.EngagementSignalsCallback;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CustomTabsManager {
    private final static String TAG = "CustomTabsManager";
    /**
     * Measured in seconds, as getClient passes it with TimeUnit.SECONDS.
     */
    private final static long CLIENT_WAIT_TIME = 1;

    private CustomTabsServiceConnection connection;
    private final AtomicReference<CustomTabsClient> client;
    /**
     * Held weakly so the manager does not keep an activity alive; once it is collected, bind fails
     * and dispose skips unbinding.
     */
    private final WeakReference<Context> contextRef;
    /**
     * One-shot gate released by the first connect, disconnect, failed bind or interrupted wait.
     * Later events still update client but no longer hold anyone up.
     */
    private final CountDownLatch clientLatch;

    public CustomTabsManager(Context context) {
        contextRef = new WeakReference<>(context);
        client = new AtomicReference<>();
        clientLatch = new CountDownLatch(1);
    }

    /**
     * Only the first call has any effect, and it is synchronized with dispose. When there is no
     * context, or the call given the connection returns false, the latch is released at once.
     * getClient then returns null without waiting the full second.
     */
    public synchronized void bind(String packageName) {
        if (connection != null) {
            return;
        }

        connection = new CustomTabsServiceConnection() {
            private void setClient(CustomTabsClient value) {
                client.set(value);
                clientLatch.countDown();
            }

            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                Log.d(TAG, "CustomTabsService is connected");
                customTabsClient.warmup(0L);
                setClient(customTabsClient);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "CustomTabsService is disconnected");
                // Storing null means later getClient calls return null, so new sessions fail
                // instead of using a dead client.
                setClient(null);
            }
        };

        Context context = contextRef.get();
        if (context == null || !CustomTabsClient.bindCustomTabsService(context, packageName, connection)) {
            Log.i(TAG, "Unable to bind custom tabs service");
            clientLatch.countDown();
        }
    }

    /**
     * Returns null when no client is present after the wait; otherwise it returns the client's
     * result as is, which may itself be null. A RemoteException during setup is only logged, and
     * the session is still returned.
     */
    @Nullable
    public CustomTabsSession createSession(CustomTabsCallback callback) {
        CustomTabsClient client = getClient();
        if (client == null) {
            Log.w(TAG, "Failed to create custom tabs session through custom tabs client");
            return null;
        }

        CustomTabsSession session = client.newSession(callback);
        if (session != null) {
            try {
                Bundle defaultArgs = Bundle.EMPTY;
                // engagementSignalsCallback is handed to the session only when the browser
                // offers the engagement signals API.
                if (session.isEngagementSignalsApiAvailable(defaultArgs)) {
                    session.setEngagementSignalsCallback(engagementSignalsCallback, defaultArgs);
                }
            } catch (RemoteException e) {
                Log.i(TAG, "Service dies while checking user's engagement callback");
            }
        }
        return session;
    }

    /**
     * The session may be null, but a builder is always returned, so CustomTabs gets a builder even
     * when the service never connected.
     */
    public CustomTabsIntent.Builder createTabBuilder() {
        CustomTabsSession session = createSession(customTabsCallback);
        return new CustomTabsIntent.Builder(session)
                .setUrlBarHidingEnabled(false)
                .setInstantAppsEnabled(false)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setShowTitle(true)
                .setDownloadButtonEnabled(false);
    }

    /**
     * Unbinds only while the context is still alive, then clears the client so getClient returns
     * null from then on.
     */
    public synchronized void dispose() {
        if (connection == null) {
            return;
        }

        Context context = contextRef.get();
        if (context != null) {
            context.unbindService(connection);
        }

        client.set(null);
        Log.d(TAG, "CustomTabsService is disconnected");
    }

    /**
     * Waits at most one second for the first connection result, then returns whatever is stored,
     * which is null if the service has not connected yet. On interrupt it releases the latch so
     * other waiters stop waiting too.
     */
    @Nullable
    public CustomTabsClient getClient() {
        try {
            clientLatch.await(CLIENT_WAIT_TIME, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.i(TAG, "Interrupted while waiting for browser connection");
            clientLatch.countDown();
        }

        return client.get();
    }

    /**
     * Only logs navigation events; codes outside the mapped set are printed as numbers.
     */
    private final CustomTabsCallback customTabsCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, @Nullable Bundle extras) {
            String eventName;
            switch (navigationEvent) {
                case NAVIGATION_STARTED:
                    eventName = "NAVIGATION_STARTED";
                    break;
                case NAVIGATION_FINISHED:
                    eventName = "NAVIGATION_FINISHED";
                    break;
                case NAVIGATION_FAILED:
                    eventName = "NAVIGATION_FAILED";
                    break;
                case NAVIGATION_ABORTED:
                    eventName = "NAVIGATION_ABORTED";
                    break;
                case TAB_SHOWN:
                    eventName = "TAB_SHOWN";
                    break;
                case TAB_HIDDEN:
                    eventName = "TAB_HIDDEN";
                    break;
                default:
                    eventName = String.valueOf(navigationEvent);
                    break;
            }

            Log.d(TAG, "onNavigationEvent (navigationEvent=" + eventName + ")");
        }
    };

    /**
     * The end of a session reports the close through CustomTabs.onClose. canClose there prevents a
     * second notification if CustomTabsActivity.onDestroy has already reported it.
     */
    private final EngagementSignalsCallback engagementSignalsCallback = new EngagementSignalsCallback(){
        @Override
        public void onSessionEnded(boolean didUserEngage, Bundle finalState) {
            CustomTabs.onClose();
        }
    };
}
