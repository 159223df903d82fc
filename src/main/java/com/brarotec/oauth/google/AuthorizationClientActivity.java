/*
 * Activity that runs one authorization request and finishes once an outcome is known. onCreate
 * checks the client id and scopes extras, requests offline access, and asks the shared identity
 * client to authorize. If user consent is needed, it launches the consent screen and the answer
 * comes back through onActivityResult. Every handled path ends in onAuthorizationResult or
 * onAuthorizationError, which forward to the static AuthorizationClient and then finish.
 */
package com.brarotec.oauth.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AuthorizationClientActivity extends Activity {

    public static final String CLIENT_ID_PARAM = "clientId";
    public static final String SCOPES_PARAM = "scopes";

    /**
     * Ties the consent-screen launch to its answer; results with any other request code are
     * ignored and leave the activity open.
     */
    private static final int AUTHORIZATION_CLIENT_REQUEST_CODE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AUTHORIZATION_CLIENT_REQUEST_CODE) {
            // A null data intent is reported as a generic, non-cancelled error instead of being
            // parsed.
            if (data != null) {
                // Parsing failures surface as ApiException, which is passed on unchanged so
                // AuthorizationClient can still read its cancel status.
                try {
                    // Handle the response from the consent dialog.
                    AuthorizationResult authorizationResult = AuthorizationClient.getAuthorizationClient()
                            .getAuthorizationResultFromIntent(data);
                    onAuthorizationResult(authorizationResult);
                } catch (ApiException e) {
                    onAuthorizationError(e);
                }
            } else {
                onAuthorizationError(new Exception("Empty authorization intent"));
            }
        }
    }

    /**
     * Both helpers report first and then finish, so each handled path sends exactly one outcome
     * before the activity closes.
     */
    private void onAuthorizationError(Exception error) {
        AuthorizationClient.onAuthorizationError(error);
        finish();
    }

    private void onAuthorizationResult(AuthorizationResult result) {
        AuthorizationClient.onAuthorizationResult(result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity (after a rotation, say) has already asked; the consent answer still
        // comes to onActivityResult.
        if (savedInstanceState != null) {
            return;
        }

        String clientId = getIntent().getStringExtra(CLIENT_ID_PARAM);
        String scopesString = getIntent().getStringExtra(SCOPES_PARAM);

        // Missing or empty extras and blank scopes fail at once without contacting the identity
        // client; the client id is checked before the scopes.
        if (clientId != null && !clientId.isEmpty()) {
            if (scopesString != null && !scopesString.isBlank()) {
                // Split on runs of spaces: " email  profile " gives two scopes.
                List<Scope> scopes = Arrays.stream(scopesString.trim().split(" +"))
                        .map(Scope::new)
                        .collect(Collectors.toList());

                //
                // Authorize
                //

                AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                        .setRequestedScopes(scopes)
                        .requestOfflineAccess(clientId, true)
                        .build();

                // Offline access for clientId asks for the server auth code that
                // onAuthorizationResult requires; the failure listener forwards the raw exception.
                AuthorizationClient.getAuthorizationClient()
                        .authorize(authorizationRequest)
                        .addOnSuccessListener(authorizationResult -> {
                            // hasResolution means the user must still consent; otherwise the grant
                            // already exists and is forwarded directly.
                            if (authorizationResult.hasResolution()) {
                                // Access needs to be granted by the user
                                PendingIntent pendingIntent = authorizationResult.getPendingIntent();
                                if (pendingIntent != null) {
                                    try {
                                        // Started with AUTHORIZATION_CLIENT_REQUEST_CODE so the
                                        // answer reaches onActivityResult while this activity
                                        // stays open.
                                        startIntentSenderForResult(pendingIntent.getIntentSender(), AUTHORIZATION_CLIENT_REQUEST_CODE, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException e) {
                                        onAuthorizationError(e);
                                    }
                                } else {
                                    onAuthorizationError(new Exception("Empty authorization pending intent"));
                                }
                            } else {
                                // Access already granted, continue with user action
                                onAuthorizationResult(authorizationResult);
                            }
                        })
                        .addOnFailureListener(this::onAuthorizationError);

            } else {
                onAuthorizationError(new IllegalArgumentException("Invalid scope"));
            }
        } else {
            onAuthorizationError(new IllegalArgumentException("Invalid client id"));
        }
    }

}
