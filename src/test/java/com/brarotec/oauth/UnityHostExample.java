/*
 * The start: plays the Unity game's part (sets UnityPlayer, sets the listeners, calls the jobs on
 * a thread of its own) and the user's part (comes back from the tab, answers the consent screen)
 * on Robolectric's device, and prints what each listener receives. Run by the README's second
 * command.
 */
package com.brarotec.oauth;

import android.app.Activity;
import android.content.Intent;

import androidx.browser.customtabs.CustomTabsIntent;

import com.brarotec.oauth.browser.CustomTabs;
import com.brarotec.oauth.google.AuthorizationClient;
import com.brarotec.oauth.google.AuthorizationClientActivity;
import com.brarotec.oauth.standin.StandInBrowser;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String URL = "https://accounts.example.com/o/oauth2/auth?client_id=example";
    private static final String CLIENT_ID = "example-client.apps.example.com";

    /**
     * Holds one permit per call of the closed listener. It starts at zero, and awaitCloses drains
     * it after each section, so closes from one section are not counted in the next.
     */
    private final Semaphore closes = new Semaphore(0);
    /**
     * The access token from the latest call of the succeeded listener. The logout step reads it,
     * so it must come after a successful login.
     */
    private String lastToken = null;

    @Test
    public void run() throws Exception {
        // A plain Activity set up by Robolectric plays the Unity game's activity. Both UnityPlayer
        // fields point at it, so code that reads either one finds a live activity.
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unityActivity;
        UnityPlayer.currentContext = unityActivity;

        // Kept so that userLeftTab can end the session later.
        StandInBrowser browser = StandInBrowser.install(unityActivity);
        CustomTabs.setClosedListener(() -> {
            System.out.println("closed listener: onCustomTabsClosed");
            closes.release();
        });

        System.out.println("== Custom Tab in " + StandInBrowser.PACKAGE_NAME);
        CustomTabs.setConfig("{\"browserPackageName\":\"" + StandInBrowser.PACKAGE_NAME + "\"}");
        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));
        // The intent that the trampoline activity launched; printing its package, data and session
        // extra shows which browser was chosen.
        Intent tab = UnityHost.runTabAndComeBack();
        System.out.println("launched: package=" + tab.getPackage() + " data=" + tab.getData()
                + " session=" + tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        browser.userLeftTab();
        awaitCloses();

        System.out.println("== Tabs disabled");
        // Per CustomTabsDisabledTest, a plain VIEW intent with no package is expected here, so the
        // whole intent is printed rather than its session extra.
        CustomTabs.setConfig("{\"disableCustomTabs\":true}");
        UnityHost.onUnityThread(() -> CustomTabs.openUrl(URL));
        System.out.println("launched: " + UnityHost.runTabAndComeBack());
        awaitCloses();

        // Both listeners are set before the first login, so every result of the logins below is
        // printed.
        AuthorizationClient.setSucceededListener((serverAuthCode, accessToken) -> {
            System.out.println("succeeded listener: serverAuthCode=" + serverAuthCode + " accessToken=" + accessToken);
            lastToken = accessToken;
        });
        AuthorizationClient.setFailedListener((cancelled, message) ->
                System.out.println("failed listener: cancelled=" + cancelled + " message=" + message));

        System.out.println("== Login, the user approves the consent screen");
        login(CLIENT_ID, true);
        System.out.println("== Login again");
        login(CLIENT_ID, true);
        System.out.println("== Logout, then login");
        // Copies the token now, so the job on the other thread sees this value.
        String token = lastToken;
        // Runnable.run cannot throw checked exceptions, so any exception from logout is rethrown
        // unchecked.
        UnityHost.onUnityThread(() -> {
            try {
                AuthorizationClient.logout(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The approval survives logout, so no consent screen appears, but AuthorizationClientTest
        // expects a fresh access token after the old one was cleared.
        login(CLIENT_ID, true);
        System.out.println("== Login, the user declines the consent screen");
        // A client id that was never approved gets a consent screen. Declining it is expected to
        // reach the failed listener with cancelled true.
        login("other-client.apps.example.com", false);
        System.out.println("== Login with an empty client id");
        // Expected to finish at once and report "Invalid client id" to the failed listener.
        login("", true);
    }

    /**
     * Answers the consent screen only while the activity still runs. A login that was already
     * approved, or that was rejected at once, finishes without one.
     */
    private void login(String clientId, boolean approve) throws InterruptedException {
        AuthorizationClientActivity activity = UnityHost.login(clientId, "email profile");
        if (!activity.isFinishing()) {
            UnityHost.answerConsent(activity, approve);
        }
    }

    /**
     * Waits up to five seconds for a first close, then adds any that arrive in the next 200 ms.
     */
    private void awaitCloses() throws InterruptedException {
        System.out.println("closes reported: " + UnityHost.closesReported(closes));
    }
}
