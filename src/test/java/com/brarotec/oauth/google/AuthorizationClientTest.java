package com.brarotec.oauth.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brarotec.oauth.UnityHost;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationClientTest {
    /**
     * Each success as {serverAuthCode, accessToken} and each failure as "cancelled message", in
     * arrival order.
     */
    private final List<String[]> succeeded = new ArrayList<>();
    private final List<String> failed = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.currentContext = activity;
        AuthorizationClient.setSucceededListener((code, token) -> succeeded.add(new String[] {code, token}));
        AuthorizationClient.setFailedListener((cancelled, message) -> failed.add(cancelled + " " + message));
    }

    /**
     * Runs a login, answers the consent screen if one was shown, requires the activity to have
     * finished, and removes and returns the newest success.
     */
    private String[] approvedLogin(String clientId) throws InterruptedException {
        AuthorizationClientActivity activity = UnityHost.login(clientId, "email profile");
        if (!activity.isFinishing()) {
            UnityHost.answerConsent(activity, true);
        }
        assertTrue(activity.isFinishing());
        return succeeded.remove(succeeded.size() - 1);
    }

    @Test
    public void consentThenAlreadyApprovedLoginSucceed() throws Exception {
        AuthorizationClientActivity activity = UnityHost.login("consent-client", "email profile");
        assertFalse(activity.isFinishing());
        // The consent screen is expected to be started for result with request code 100.
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        UnityHost.answerConsent(activity, true);
        assertEquals(1, succeeded.size());
        String[] first = succeeded.get(0);
        assertTrue(first[0].length() > 0 && first[1].length() > 0);

        activity = UnityHost.login("consent-client", "email profile");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(activity.isFinishing());
        String[] second = succeeded.get(1);
        assertNotEquals(first[0], second[0]);
        assertEquals(first[1], second[1]);
        assertTrue(failed.isEmpty());
    }

    @Test
    public void logoutClearsOnlyANonEmptyToken() throws Exception {
        String token = approvedLogin("logout-client")[1];
        // An empty token is expected not to clear anything, so the same token comes back.
        AuthorizationClient.logout("");
        assertEquals(token, approvedLogin("logout-client")[1]);
        AuthorizationClient.logout(token);
        assertNotEquals(token, approvedLogin("logout-client")[1]);
    }

    @Test
    public void declinedConsentFailsCancelled() throws Exception {
        AuthorizationClientActivity activity = UnityHost.login("declined-client", "email");
        UnityHost.answerConsent(activity, false);
        assertTrue(activity.isFinishing());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).startsWith("true "));
    }

    @Test
    public void consentAnswersWithoutDataOrForAnotherRequestCode() throws Exception {
        AuthorizationClientActivity activity = UnityHost.login("answer-client", "email");
        // An answer for request code 7 is ignored: the activity keeps running and neither listener
        // is called.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertFalse(activity.isFinishing());
        assertTrue(failed.isEmpty() && succeeded.isEmpty());

        // Request code 100 with no data fails without cancelled, and the message is the text of an
        // Exception.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(List.of("false java.lang.Exception: Empty authorization intent"), failed);
    }

    @Test
    public void emptyClientIdOrScopesFail() throws Exception {
        // Each invalid input finishes the activity at once. Both failures arrive in call order
        // with cancelled false.
        assertTrue(UnityHost.login("", "email profile").isFinishing());
        assertTrue(UnityHost.login("invalid-scope-client", "").isFinishing());
        assertEquals(List.of("false java.lang.IllegalArgumentException: Invalid client id",
                "false java.lang.IllegalArgumentException: Invalid scope"), failed);
    }

    @Test
    public void resultNeedsAuthCodeAndGivesNullTokenAsEmpty() {
        // Results go straight to onAuthorizationResult. The first lacks an auth code and fails;
        // the second lacks a token and succeeds with an empty token.
        AuthorizationClient.onAuthorizationResult(new AuthorizationResult(null, "token", null, List.of(), null, null));
        AuthorizationClient.onAuthorizationResult(new AuthorizationResult("code", null, null, List.of(), null, null));
        assertEquals(List.of("false java.lang.Exception: Unable to get auth code"), failed);
        assertEquals("code", succeeded.get(0)[0]);
        assertEquals("", succeeded.get(0)[1]);
    }
}
