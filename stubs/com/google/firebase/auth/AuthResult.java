/*
 * Stand-in for Firebase Auth's AuthResult (not served here): the result of a sign-in or link.
 */
package com.google.firebase.auth;

/**
 * Unlike Firebase's, this has no getUser().
 */
public interface AuthResult {
}
