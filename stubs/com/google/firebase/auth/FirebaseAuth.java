/*
 * Stand-in for Firebase Auth (a server, not served here): accounts kept in memory for the life of
 * the process, one current user, auth-state listeners. Results come back as Play services Tasks;
 * on sign-in and sign-out the auth-state listeners are posted to the main thread before the task's
 * own listeners, so they see the new user first.
 * Test hook: openVerificationLink(email) plays the user clicking the link in the verification mail.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    static final String PASSWORD = "password";
    static final String BAD_CREDENTIAL = "The supplied auth credential is malformed or has expired";
    static final AuthResult RESULT = new AuthResult() {
    };
    static final List<FirebaseUser> USERS = new ArrayList<>();
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Test hook: the owner of this address opened the verification link; false if unknown. */
    public static boolean openVerificationLink(String email) {
        FirebaseUser u = byEmail(email);
        if (u != null)
            u.verified = true;
        return u != null;
    }

    /**
     * Null after every process start here, whereas Firebase Auth restores the last signed-in user
     * from disk.
     */
    public FirebaseUser getCurrentUser() {
        return current;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser u = byLink(PASSWORD, email);
        if (u == null)
            return failed("There is no user with this email address");
        if (!u.password.equals(password))
            return failed("The password is wrong");
        return signIn(u);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String problem = checkNewEmail(email, null);
        if (problem == null)
            problem = checkPassword(password);
        if (problem != null)
            return failed(problem);
        FirebaseUser u = new FirebaseUser();
        u.email = email;
        u.password = password;
        return signIn(u);
    }

    public Task<AuthResult> signInAnonymously() {
        boolean anonymous = current != null && current.email == null && current.getProviderData().isEmpty();
        return signIn(anonymous ? current : new FirebaseUser());
    }

    public Task<AuthResult> signInWithCredential(AuthCredential c) {
        if (c.accountId == null)
            return failed(BAD_CREDENTIAL);
        if (PASSWORD.equals(c.provider))
            return signInWithEmailAndPassword(c.email, c.password);
        FirebaseUser u = byLink(c.provider, c.accountId);
        if (u == null) {
            if (c.email != null && byEmail(c.email) != null)
                return failed("An account already exists with the same email address but other sign-in credentials");
            u = new FirebaseUser();
            u.linkWithCredential(c);
        }
        return signIn(u);
    }

    public Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        FirebaseUser u = byEmail(email);
        final List<String> providers = new ArrayList<>();
        if (u != null)
            for (UserInfo i : u.getProviderData())
                providers.add(i.getProviderId());
        return done(new ProviderQueryResult() {
            @Override
            public List<String> getProviders() {
                return providers;
            }
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (byEmail(email) == null)
            return failed("There is no user with this email address");
        return done(null);
    }

    public void signOut() {
        current = null;
        for (AuthStateListener l : listeners)
            tell(l);
    }

    private Task<AuthResult> signIn(FirebaseUser u) {
        u.signedInAt = SystemClock.elapsedRealtime();
        u.verifiedSeen = u.verified;
        current = u;
        for (AuthStateListener l : listeners)
            tell(l);
        return done(RESULT);
    }

    private void tell(final AuthStateListener l) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(l))
                    l.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    static FirebaseUser byEmail(String email) {
        for (FirebaseUser u : USERS)
            if (u.email != null && u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    static FirebaseUser byLink(String provider, String accountId) {
        for (FirebaseUser u : USERS) {
            UserInfo i = u.link(provider);
            if (i != null && i.getUid().equalsIgnoreCase(accountId))
                return u;
        }
        return null;
    }

    static String checkNewEmail(String email, FirebaseUser self) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+"))
            return "The email address is badly formatted";
        FirebaseUser other = byEmail(email);
        return other != null && other != self ? "The email address is already in use by another account" : null;
    }

    static String checkPassword(String password) {
        return password == null || password.length() < 6 ? "The password is too weak, it needs at least 6 characters" : null;
    }

    static <T> Task<T> done(T value) {
        Task<T> t = new Task<>();
        t.setResult(value);
        return t;
    }

    /**
     * Every failure is a plain FirebaseAuthException carrying a message, where Firebase Auth uses
     * typed subclasses such as FirebaseAuthInvalidUserException or
     * FirebaseAuthUserCollisionException.
     */
    static <T> Task<T> failed(String message) {
        return failed(new FirebaseAuthException(message));
    }

    static <T> Task<T> failed(Exception e) {
        Task<T> t = new Task<>();
        t.setException(e);
        return t;
    }
}
