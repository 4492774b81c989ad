/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/** Receives the outcome of an authorize request. */
public interface AuthorizeListener {
    void onSuccess(AuthorizeResult result);

    void onError(AuthError error);

    void onCancel(AuthCancellation cancellation);
}
