/*
 * Stand-in for Play services' GoogleSignInApi (not served here). Google's own sign-in screen is
 * played by the result Intent that comes back to onActivityResult: getSignInIntent gives an Intent
 * with action SIGN_IN_ACTION (nothing answers it); getSignInResultFromIntent reads the account
 * from the result's String extras "googleId" (required), "email", "displayName", "givenName",
 * "familyName", "photoUrl". Without "googleId" (or with no Intent) the sign-in was cancelled.
 * silentSignIn gives the account that last signed in here; when there is none (or after signOut)
 * its result stays pending forever and never calls back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private static GoogleSignInAccount last;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("googleId");
        if (id == null)
            return new GoogleSignInResult(null, new Status("Sign-in cancelled"));
        String photo = data.getStringExtra("photoUrl");
        GoogleSignInAccount a = GoogleSignInAccount.issue(id, data.getStringExtra("email"),
                data.getStringExtra("displayName"), data.getStringExtra("givenName"),
                data.getStringExtra("familyName"), photo == null ? null : Uri.parse(photo));
        last = a;
        return new GoogleSignInResult(a, new Status(null));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount a = last;
        // With no account, this stub's result never arrives; Play services completes it with a
        // failed status instead.
        return new OptionalPendingResult<>(a == null ? null : new GoogleSignInResult(a, new Status(null)));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        last = null;
        return new PendingResult<>(new Status(null));
    }
}
