/*
 * Stand-in for Digits' AuthCallback (a retired sign-in service, not served here).
 */
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
