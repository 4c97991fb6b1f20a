/*
 * Stand-in for Twitter core's Result (a retired sign-in service, not served here): a call's data.
 */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
