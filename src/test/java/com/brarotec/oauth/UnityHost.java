/*
 * What the example and the tests do as the Unity engine and as the user on Robolectric's device.
 */
package com.brarotec.oauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotec.oauth.browser.CustomTabsActivity;
import com.brarotec.oauth.google.AuthorizationClient;
import com.brarotec.oauth.google.AuthorizationClientActivity;
import com.brarotec.oauth.standin.StandInSignInService;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class UnityHost {
    /** Runs a job on a thread of its own, as Unity does, idling the main looper meanwhile. */
    public static void onUnityThread(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a close, then counts every close reported meanwhile. */
    public static int closesReported(Semaphore closes) throws InterruptedException {
        int reported = closes.tryAcquire(5, TimeUnit.SECONDS) ? 1 : 0;
        Thread.sleep(200);
        return reported + closes.drainPermits();
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and resumes the activity that was started last. */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, nextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the CustomTabsActivity that was started and comes back to it; returns what it launched. */
    public static Intent runTabAndComeBack() {
        ActivityController<CustomTabsActivity> controller = startNext(CustomTabsActivity.class);
        Intent launched = nextStartedActivity();
        controller.pause().resume();
        controller.pause().stop().destroy();
        return launched;
    }

    /** Unity calls login; the AuthorizationClientActivity it started runs. */
    public static AuthorizationClientActivity login(String clientId, String scopes) throws InterruptedException {
        onUnityThread(() -> AuthorizationClient.login(clientId, scopes));
        return startNext(AuthorizationClientActivity.class).get();
    }

    /** The user answers the consent screen that the activity started for result. */
    public static void answerConsent(AuthorizationClientActivity activity, boolean approve) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent answer = StandInSignInService.answer(nextStartedActivity(), approve);
        shadowOf(activity).callOnActivityResult(request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
