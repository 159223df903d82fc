/*
 * Stand-in for Google Play services' sign-in service, which does not run on the Robolectric device:
 * a shadow of Identity whose getAuthorizationClient hands out one StandInSignInService. The rest of
 * play-services-auth is the real package.
 */
package com.brarotec.oauth.standin;

import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.Identity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Identity.class, isInAndroidSdk = false)
public class ShadowIdentity {
    private static StandInSignInService signInService = null;

    @Implementation
    protected static AuthorizationClient getAuthorizationClient(Context context) {
        if (signInService == null) {
            signInService = new StandInSignInService(context.getApplicationContext());
        }
        return signInService;
    }
}
