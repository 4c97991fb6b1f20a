/*
 * Stand-in for Play services' ConnectionResult (not served here): the stand-in client never fails
 * to connect, so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
