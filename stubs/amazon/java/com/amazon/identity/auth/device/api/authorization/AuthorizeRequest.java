/*
 * Stand-in for the Login with Amazon sign-in SDK (a sign-in service; no registry serves it): only
 * the classes and members the app calls. authorize() answers the registered listener with a
 * result built from the request, so the app's own sign-in flow goes on.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

/** What the app asks to be granted: scopes, grant type and the PKCE proof key. */
public class AuthorizeRequest {
    public enum GrantType { AUTHORIZATION_CODE }

    final RequestContext context;
    final List<Scope> scopes;
    final GrantType grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private AuthorizeRequest(Builder builder) {
        context = builder.context;
        scopes = builder.scopes;
        grantType = builder.grantType;
        codeChallenge = builder.codeChallenge;
        codeChallengeMethod = builder.codeChallengeMethod;
    }

    public static class Builder {
        private final RequestContext context;
        private final List<Scope> scopes = new ArrayList<>();
        private GrantType grantType;
        private String codeChallenge;
        private String codeChallengeMethod;

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder forGrantType(GrantType type) {
            grantType = type;
            return this;
        }

        public Builder withProofKeyParameters(String challenge, String method) {
            codeChallenge = challenge;
            codeChallengeMethod = method;
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
