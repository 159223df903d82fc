/*
 * Stand-in for Google Play services' sign-in service behind Identity.getAuthorizationClient. It
 * keeps the user's approvals and the access tokens it issued: a client id and scope set not yet
 * approved gets a consent screen, an approved one gets a new one-time server auth code (when
 * offline access is asked) and the access token kept for it until clearToken forgets it.
 */
package com.brarotec.oauth.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.RevokeAccessRequest;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class StandInSignInService implements AuthorizationClient {
    public static final String ACTION_CONSENT = "com.brarotec.oauth.standin.CONSENT";
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_SCOPES = "scopes";
    private static final String EXTRA_OFFLINE = "offline";
    private static final String EXTRA_APPROVED = "approved";

    private final Context context;
    private final Set<String> approvals = new HashSet<>();
    private final Map<String, String> accessTokens = new HashMap<>();

    StandInSignInService(Context context) {
        this.context = context;
    }

    /** The consent screen's answer to the request that it shows. */
    public static Intent answer(Intent consentScreen, boolean approved) {
        return new Intent(consentScreen).putExtra(EXTRA_APPROVED, approved);
    }

    @Override
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String clientId = request.getServerClientId();
        ArrayList<String> scopes = new ArrayList<>(new TreeSet<>(request.getRequestedScopes().stream().map(Scope::getScopeUri).toList()));
        if (!approvals.contains(grantKey(clientId, scopes))) {
            Intent consentScreen = new Intent(ACTION_CONSENT)
                    .putExtra(EXTRA_CLIENT_ID, clientId)
                    .putStringArrayListExtra(EXTRA_SCOPES, scopes)
                    .putExtra(EXTRA_OFFLINE, request.isOfflineAccessRequested());
            // Unlike Google's service, whose PendingIntent opens its own consent screen, this one
            // targets an action that the tests answer through answer().
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, consentScreen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forResult(new AuthorizationResult(null, null, null, new ArrayList<>(), null, pendingIntent));
        }
        return Tasks.forResult(granted(clientId, scopes, request.isOfflineAccessRequested()));
    }

    @Override
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        if (!data.getBooleanExtra(EXTRA_APPROVED, false)) {
            throw new ApiException(Status.RESULT_CANCELED);
        }
        String clientId = data.getStringExtra(EXTRA_CLIENT_ID);
        ArrayList<String> scopes = data.getStringArrayListExtra(EXTRA_SCOPES);
        approvals.add(grantKey(clientId, scopes));
        return granted(clientId, scopes, data.getBooleanExtra(EXTRA_OFFLINE, false));
    }

    @Override
    public Task<Void> clearToken(ClearTokenRequest request) {
        accessTokens.values().remove(request.getToken());
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> revokeAccess(RevokeAccessRequest request) {
        // Throws in this stub, unlike the Play services client, which returns a Task that revokes
        // the granted access.
        throw new UnsupportedOperationException("revokeAccess");
    }

    @Override
    @SuppressWarnings("rawtypes")
    public ApiKey getApiKey() {
        // Throws here, whereas the real client returns its API key.
        throw new UnsupportedOperationException("getApiKey");
    }

    private AuthorizationResult granted(String clientId, List<String> scopes, boolean offline) {
        String accessToken = accessTokens.computeIfAbsent(grantKey(clientId, scopes), key -> "token-" + UUID.randomUUID());
        String serverAuthCode = offline ? "code-" + UUID.randomUUID() : null;
        return new AuthorizationResult(serverAuthCode, accessToken, null, scopes, null, null);
    }

    private static String grantKey(String clientId, List<String> scopes) {
        return clientId + " " + String.join(" ", scopes);
    }
}
