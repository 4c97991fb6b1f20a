/*
 * Stand-in for Digits' AuthConfig (a retired sign-in service, not served here): the callback an
 * authentication reports to.
 */
package com.digits.sdk.android;

public class AuthConfig {

    final AuthCallback callback;

    private AuthConfig(AuthCallback callback) {
        this.callback = callback;
    }

    public static class Builder {

        private AuthCallback callback;

        public Builder withAuthCallBack(AuthCallback callback) {
            this.callback = callback;
            return this;
        }

        public AuthConfig build() {
            if (callback == null)
                throw new IllegalArgumentException("AuthCallback must not be null");
            return new AuthConfig(callback);
        }
    }
}
