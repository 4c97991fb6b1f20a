/*
 * Stand-in for Digits' DigitsException (a retired sign-in service, not served here).
 */
package com.digits.sdk.android;

public class DigitsException extends Exception {

    public DigitsException(String message) {
        super(message);
    }
}
