/*
 * Stand-in for Play services' OptionalPendingResult (not served here).
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        return result != null;
    }

    public R get() {
        if (result == null)
            throw new IllegalStateException("Result is not ready");
        return result;
    }
}
