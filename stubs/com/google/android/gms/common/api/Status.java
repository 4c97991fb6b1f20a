/*
 * Stand-in for Play services' Status (not served here): the outcome of a call; a null message
 * means success.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final String message;

    public Status(String message) {
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Status{statusMessage=" + message + "}";
    }
}
