/*
 * Stand-in for Twitter core's TwitterException (a retired sign-in service, not served here).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
