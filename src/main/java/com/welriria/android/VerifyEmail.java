/*
 * Wraps two Firebase operations on the signed-in user and turns each Task into a call on a
 * PlaypassCallback: sending the verification mail, and reloading the account to read its verified
 * flag. When nobody is signed in, both answer onFailure with "User is null" right away. Otherwise
 * they answer later, from the Task's completion listener.
 */
package com.welriria.android;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welriria.playpasssdkinternal.callback.PlaypassCallback;

/**
 * Email verification of the signed-in Firebase user.
 */
public class VerifyEmail {

    private static VerifyEmail instance;

    /**
     * Both callback types inherit onFailure(String) from PlaypassCallback, which every error path
     * here uses.
     */
    public abstract static class VerifyEmailResendCallback extends PlaypassCallback {

        public abstract void onSuccess();
    }

    public abstract static class CheckVerifyEmailCallback extends PlaypassCallback {

        public abstract void onSuccess(boolean isVerified);
    }

    private VerifyEmail() {

    }

    public static VerifyEmail getInstance() {
        if (instance == null) {
            instance = new VerifyEmail();
        }
        return instance;
    }

    /**
     * Sends the verification mail to the current user's email.
     */
    public void resendVerifyEmail(final VerifyEmailResendCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onFailure("User is null");
            return;
        }
        user.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A failure passes the Task exception's message, which may itself be null.
                if (task.isSuccessful())
                    callback.onSuccess();
                else
                    callback.onFailure(task.getException().getMessage());
            }
        });
    }

    /**
     * Reloads the current user and reports whether its email is verified.
     */
    public void checkVerifyEmail(final CheckVerifyEmailCallback callback) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            callback.onFailure("User is null");
            return;
        }
        // The cached FirebaseUser keeps its old verified flag until it is reloaded, so
        // isEmailVerified is read only after this completes.
        user.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful())
                    callback.onSuccess(user.isEmailVerified());
                else
                    callback.onFailure(task.getException().getMessage());
            }
        });
    }
}
