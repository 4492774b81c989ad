/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

/** Ties sign-in to a screen: its listener gets the outcome, delivered on the main thread. */
public class RequestContext {
    private final Context context;
    private AuthorizeListener listener;
    private AuthorizeResult pendingResult;
    private AuthError pendingError;
    private AuthCancellation pendingCancel;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    /** Delivers an outcome that arrived while the screen was away. */
    public void onResume() {
        if (listener == null) {
            return;
        }
        if (pendingResult != null) {
            AuthorizeResult result = pendingResult;
            pendingResult = null;
            listener.onSuccess(result);
        } else if (pendingError != null) {
            AuthError error = pendingError;
            pendingError = null;
            listener.onError(error);
        } else if (pendingCancel != null) {
            AuthCancellation cancel = pendingCancel;
            pendingCancel = null;
            listener.onCancel(cancel);
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public void complete(AuthorizeResult result) {
        pendingResult = result;
        new Handler(Looper.getMainLooper()).post(this::onResume);
    }

    public void cancel(AuthCancellation cancellation) {
        pendingCancel = cancellation;
        new Handler(Looper.getMainLooper()).post(this::onResume);
    }

    public void fail(AuthError error) {
        pendingError = error;
        new Handler(Looper.getMainLooper()).post(this::onResume);
    }
}
