/*
 * Stand-in for Firebase Auth's FirebaseUser (not served here): one in-memory account of the
 * FirebaseAuth stand-in. The password provider is linked while the account has a password.
 * Sensitive updates need a sign-in in the last 5 minutes of SystemClock.elapsedRealtime().
 * isEmailVerified() shows the flag as of the last sign-in or reload(), as the real client does.
 */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseUser {

    private static final long RECENT_MS = 5 * 60 * 1000;

    final String uid = UUID.randomUUID().toString().replace("-", "");
    String email, password, displayName;
    Uri photoUrl;
    boolean verified, verifiedSeen;
    long signedInAt;
    private final Map<String, UserInfo> links = new LinkedHashMap<>();

    FirebaseUser() {
        FirebaseAuth.USERS.add(this);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isEmailVerified() {
        return verifiedSeen;
    }

    /**
     * Lists only linked sign-in providers here, whereas Firebase also includes an entry whose
     * provider id is firebase.
     */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        if (password != null)
            list.add(new Link(FirebaseAuth.PASSWORD, email, email));
        list.addAll(links.values());
        return list;
    }

    UserInfo link(String provider) {
        for (UserInfo i : getProviderData())
            if (i.getProviderId().equals(provider))
                return i;
        return null;
    }

    public Task<Void> updatePassword(String newPassword) {
        if (stale())
            return FirebaseAuth.failed(new FirebaseAuthRecentLoginRequiredException());
        String problem = email == null ? "The user has no email address" : FirebaseAuth.checkPassword(newPassword);
        if (problem != null)
            return FirebaseAuth.failed(problem);
        password = newPassword;
        return FirebaseAuth.done(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        if (stale())
            return FirebaseAuth.failed(new FirebaseAuthRecentLoginRequiredException());
        String problem = FirebaseAuth.checkNewEmail(newEmail, this);
        if (problem != null)
            return FirebaseAuth.failed(problem);
        email = newEmail;
        verified = verifiedSeen = false;
        return FirebaseAuth.done(null);
    }

    public Task<Void> reauthenticate(AuthCredential c) {
        UserInfo i = c.accountId == null ? null : link(c.provider);
        if (i == null || !i.getUid().equalsIgnoreCase(c.accountId)
                || FirebaseAuth.PASSWORD.equals(c.provider) && !password.equals(c.password))
            return FirebaseAuth.failed("The credential does not match the signed-in user");
        signedInAt = SystemClock.elapsedRealtime();
        return FirebaseAuth.done(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // Always replaces the photo, and clears it when the request set none, whereas Firebase
        // changes only the fields a request set, display name included.
        photoUrl = request.photoUri;
        return FirebaseAuth.done(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential c) {
        if (c.accountId == null)
            return FirebaseAuth.failed(FirebaseAuth.BAD_CREDENTIAL);
        FirebaseUser owner = FirebaseAuth.byLink(c.provider, c.accountId);
        if (owner != null && owner != this)
            return FirebaseAuth.failed("This credential is already associated with a different user account");
        if (link(c.provider) != null)
            return FirebaseAuth.failed("User has already been linked to the given provider");
        if (FirebaseAuth.PASSWORD.equals(c.provider)) {
            String problem = FirebaseAuth.checkNewEmail(c.email, this);
            if (problem == null)
                problem = FirebaseAuth.checkPassword(c.password);
            if (problem != null)
                return FirebaseAuth.failed(problem);
            if (!c.email.equalsIgnoreCase(email))
                verified = verifiedSeen = false;
            email = c.email;
            password = c.password;
        } else {
            links.put(c.provider, new Link(c.provider, c.accountId, c.email));
            if (email == null && c.email != null && FirebaseAuth.byEmail(c.email) == null)
                email = c.email;
            if (displayName == null)
                displayName = c.name;
            if (photoUrl == null)
                photoUrl = c.photo;
        }
        return FirebaseAuth.done(FirebaseAuth.RESULT);
    }

    public Task<AuthResult> unlink(String provider) {
        if (link(provider) == null)
            return FirebaseAuth.failed("User was not linked to an account with the given provider");
        if (FirebaseAuth.PASSWORD.equals(provider))
            password = null;
        else
            links.remove(provider);
        return FirebaseAuth.done(FirebaseAuth.RESULT);
    }

    public Task<Void> sendEmailVerification() {
        if (email == null)
            return FirebaseAuth.failed("The user has no email address");
        // No mail goes out here; FirebaseAuth.openVerificationLink sets the flag that clicking a
        // real link would set.
        return FirebaseAuth.done(null);
    }

    public Task<Void> reload() {
        verifiedSeen = verified;
        return FirebaseAuth.done(null);
    }

    private boolean stale() {
        return SystemClock.elapsedRealtime() - signedInAt > RECENT_MS;
    }

    private static class Link implements UserInfo {
        private final String provider, uid, email;

        Link(String provider, String uid, String email) {
            this.provider = provider;
            this.uid = uid;
            this.email = email;
        }

        @Override
        public String getProviderId() {
            return provider;
        }

        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }
}
