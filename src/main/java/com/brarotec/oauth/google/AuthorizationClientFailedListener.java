/*
 * Receives a failed authorization, flagged when the user cancelled, with a message.
 */
package com.brarotec.oauth.google;

public interface AuthorizationClientFailedListener {

    void onAuthorizationClientFailed(boolean cancelled, String message);

}
