/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device.api.authorization;

/** A granted authorization code, with the client id and redirect URI it was issued for. */
public class AuthorizeResult {
    private final String authorizationCode;
    private final String clientId;
    private final String redirectUri;

    AuthorizeResult(String authorizationCode, String clientId, String redirectUri) {
        this.authorizationCode = authorizationCode;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURI() {
        return redirectUri;
    }
}
