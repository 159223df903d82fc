/*
 * Receives the non-empty server auth code and a non-null access token.
 */
package com.brarotec.oauth.google;

public interface AuthorizationClientSucceededListener {

    void onAuthorizationClientSucceeded(String serverAuthCode, String accessToken);

}
