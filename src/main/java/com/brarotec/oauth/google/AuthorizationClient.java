/*
 * Static bridge that runs a Google authorization flow for Unity and reports its outcome to
 * registered listeners. login only launches AuthorizationClientActivity; that activity later calls
 * back into onAuthorizationResult or onAuthorizationError, which turn the result into an auth code
 * and access token or a cancelled flag and message. The identity client and credential manager are
 * created lazily from the Unity context and are shared with the activity, so the listeners should
 * be set before login is called.
 */
package com.brarotec.oauth.google;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AuthorizationClient {

    private static final String TAG = "AuthorizationClient";

    /**
     * Created on first use by getAuthorizationClient and reused afterwards by logout and by the
     * activity's request and result parsing.
     */
    private static com.google.android.gms.auth.api.identity.AuthorizationClient authorizationClient;
    private static CredentialManager credentialManager;

    /** One single-thread executor, shared by every logout, runs the credential clear's callback. */
    private static final Executor logoutExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each setter replaces the previous listener; while a listener is null, the matching outcome
     * is dropped without notice.
     */
    private static AuthorizationClientSucceededListener succeededListener;
    private static AuthorizationClientFailedListener failedListener;

    public static com.google.android.gms.auth.api.identity.AuthorizationClient getAuthorizationClient() {
        if (authorizationClient == null) {
            authorizationClient = Identity.getAuthorizationClient(UnityPlayer.currentContext);
        }
        return authorizationClient;
    }

    public static CredentialManager getCredentialManager() {
        if (credentialManager == null) {
            credentialManager = CredentialManager.create(UnityPlayer.currentContext);
        }
        return credentialManager;
    }

    /**
     * Returns right after starting the activity; scopes is one space-separated string that the
     * activity splits, and the outcome arrives only through the listeners.
     */
    public static void login(String clientId, String scopes) {
        Activity activity = UnityPlayer.currentActivity;

        Intent authorizationClientActivityIntent = new Intent(activity, AuthorizationClientActivity.class);
        authorizationClientActivityIntent.putExtra(AuthorizationClientActivity.CLIENT_ID_PARAM, clientId);
        authorizationClientActivityIntent.putExtra(AuthorizationClientActivity.SCOPES_PARAM, scopes);

        activity.startActivity(authorizationClientActivityIntent);
    }

    /**
     * Both clears run asynchronously, so this returns before either finishes; their failures are
     * only logged and never reach the listeners.
     */
    public static void logout(String cachedToken) throws PackageManager.NameNotFoundException {
        // Force logout
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        getCredentialManager().clearCredentialStateAsync(clearRequest, new CancellationSignal(), logoutExecutor, new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void result) {
                // no-op
            }

            @Override
            public void onError(ClearCredentialException error) {
                Log.e(TAG, "Failed to clear user credentials: " + error.getLocalizedMessage());
            }
        });

        // A null or empty token skips the token clear, and only credential state is cleared.
        if (cachedToken != null && !cachedToken.isEmpty()) {
            // Remove cached token
            ClearTokenRequest clearTokenRequest = ClearTokenRequest.builder()
                    .setToken(cachedToken)
                    .build();

            getAuthorizationClient()
                    .clearToken(clearTokenRequest)
                    .addOnFailureListener(error ->
                            Log.e(TAG, "Failed to clear cached token: " + error.getLocalizedMessage()));
        }
    }

    public static void onAuthorizationError(Exception error) {
        // check if login was cancelled
        boolean cancelled = error instanceof ApiException apiException && apiException.getStatus().isCanceled();

        if (failedListener != null) {
            failedListener.onAuthorizationClientFailed(cancelled, error.toString());
        }
    }

    /**
     * Success needs a non-empty server auth code; a result with code "abc" and a null access token
     * reaches the listener as ("abc", "").
     */
    public static void onAuthorizationResult(AuthorizationResult result) {
        String serverAuthCode = result.getServerAuthCode();
        if (serverAuthCode != null && !serverAuthCode.isEmpty()) {
            String accessToken = result.getAccessToken();
            if (accessToken == null) {
                // treat null as empty access token
                accessToken = "";
            }

            if (succeededListener != null) {
                succeededListener.onAuthorizationClientSucceeded(serverAuthCode, accessToken);
            }
        } else {
            onAuthorizationError(new Exception("Unable to get auth code"));
        }
    }

    public static void setFailedListener(AuthorizationClientFailedListener listener) {
        failedListener = listener;
    }

    public static void setSucceededListener(AuthorizationClientSucceededListener listener) {
        succeededListener = listener;
    }

}
