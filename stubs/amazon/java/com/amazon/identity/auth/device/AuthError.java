/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device;

/** A failed sign-in. */
public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
