/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

import java.util.UUID;

public class AuthorizationManager {
    /** Set by a test: the user cancels the next sign-in (the listener's onCancel); cleared once used. */
    public static boolean cancelNext;

    /**
     * Grants the request: a fresh authorization code for the app's package, handed to the
     * context's listener on the main thread. A request without a scope, grant type or proof key
     * is refused with an AuthError.
     */
    public static void authorize(AuthorizeRequest request) {
        if (cancelNext) {
            cancelNext = false;
            request.context.cancel(new AuthCancellation("The user cancelled the sign-in"));
            return;
        }
        if (request.scopes.isEmpty() || request.grantType == null || request.codeChallenge == null || request.codeChallenge.isEmpty()) {
            request.context.fail(new AuthError("The request lacks a scope, a grant type or a proof key"));
            return;
        }
        String packageName = request.context.getPackageName();
        String code = UUID.randomUUID().toString().replace("-", "");
        request.context.complete(new AuthorizeResult(code, "client." + packageName, "amzn://" + packageName));
    }
}
