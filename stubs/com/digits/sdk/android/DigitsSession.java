/*
 * Stand-in for Digits' DigitsSession (a retired sign-in service, not served here).
 */
package com.digits.sdk.android;

public class DigitsSession {

    private final long id;

    public DigitsSession(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
