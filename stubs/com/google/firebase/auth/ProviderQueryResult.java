/*
 * Stand-in for Firebase Auth's ProviderQueryResult (not served here).
 */
package com.google.firebase.auth;

import java.util.List;

public interface ProviderQueryResult {
    List<String> getProviders();
}
