/*
 * Lets a signed-in user replace the email stored for their current login method. On create it
 * reads the cached profile and login method from SharedPreferencesManager and picks the old email
 * that matches that method. If that address is unverified, it opens VerifyEmailActivity, and a
 * RESULT_OK from that screen closes this one. The confirm button checks the typed old email and a
 * non-empty new one, then runs sendEmailChange. That calls setUserEmail, which updates the
 * Firebase Auth email; when Firebase demands a recent login, it reauthenticates with a password
 * dialog or a Facebook or Google token and retries. On success the new address goes to the
 * database and the cached profile, and verification is checked again.
 */
package com.welriria.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welriria.models.User;

import java.util.Collections;

/**
 * This class to change email
 */
public class EmailActivity extends AppCompatActivity {
    /**
     * Static, so every new instance replaces it in onCreate. It must be assigned before
     * bindLayoutView reads the profile and login method from it.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    /**
     * Shown by the confirm button before the asynchronous update starts. It is dismissed on
     * success, on a non-recent-login failure, or when the password dialog is cancelled.
     */
    ProgressDialog mDialog;
    EditText mTextOldEmail, mTextEmail;
    Button mEmailBtn;
    /**
     * Reassigned in bindLayoutView and again on every setUserEmail call. The database paths below
     * are built from its uid, so a signed-in user is assumed.
     */
    FirebaseUser user;
    private DatabaseReference mDatabase;
    /**
     * Variable use to declare login method
     */
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String GOOGLE_LOGIN = "GOOGLE";
    private static final String EMAIL_LOGIN = "EMAIL";
    /**
     * Replaced with a newly built client on every getGoogleToken call.
     */
    public GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_layout);
        getSupportActionBar().hide();

        // Must run before bindLayoutView, which reads the cached profile and login method through
        // this manager.
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        // Loading dialog shown while the email is updated
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");
        // Depends on mSharedPreferencesManager and mDialog, which are set just above.
        bindLayoutView();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One request code is shared by every launch of VerifyEmailActivity in this class, so
     * onActivityResult recognises all of them.
     */
    private static int VERIFY_EMAIL_FROM_CHANGE_EMAIL = 902;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK closes this screen. Any other result leaves the user here to try the
        // change again.
        if(requestCode == VERIFY_EMAIL_FROM_CHANGE_EMAIL &&
                resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * bindLayoutView
     */
    private void bindLayoutView() {
        user = FirebaseAuth.getInstance().getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The profile must be cached already: its getProfile() is read without a null check on the
        // User itself.
        User mUser = mSharedPreferencesManager.getProfile();
        String userLogIn = mSharedPreferencesManager.getUserLogIn();
        String oldEmail;
        // Switching on a String requires userLogIn to be non-null. For example, "FACEBOOK" reads
        // facebookEmail, while "EMAIL" or any other value falls to playIDEmail. A missing profile
        // yields "".
        switch (userLogIn) {
            case FACEBOOK_LOGIN:
                oldEmail = (mUser.getProfile() == null) ? "" : mUser.getProfile().getFacebookEmail();
                break;
            case GOOGLE_LOGIN:
                oldEmail = (mUser.getProfile() == null) ? "" : mUser.getProfile().getGoogleEmail();
                break;
            default:
                oldEmail = (mUser.getProfile() == null) ? "" : mUser.getProfile().getPlayIDEmail();
                break;
        }
        mTextOldEmail = (EditText) findViewById(R.id.txtOldEmail);
        mTextEmail = (EditText) findViewById(R.id.txtEmail);
        mEmailBtn = (Button) findViewById(R.id.confirmEmailBtn);
        // Copied into a final local so the anonymous click and database listeners can capture it.
        final String finalOldEmail = oldEmail;
        mEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either view id is absent from the layout, the click does nothing.
                if (mTextEmail != null && mTextOldEmail != null) {
                    if (finalOldEmail.equals(mTextOldEmail.getText().toString())) {
                        if (!mTextEmail.getText().toString().equals("")) {
                            // The dialog is shown before the asynchronous call and is left for its
                            // callbacks to dismiss.
                            mDialog.show();
                            sendEmailChange();
                        } else {
                            Toast.makeText(EmailActivity.this, "Please enter new email", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(EmailActivity.this, "Old email not match!", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        //Check all login cases for verify email
        if(userLogIn.equals(EMAIL_LOGIN)) {
           // Email-password users get their verification status from PlayPass rather than from the
           // database flag.
           checkVerifyEmail(finalOldEmail);
        } else {
            // Reads the flag under users/uid/profile once. A missing node counts as verified, so
            // no screen opens; only an explicit false opens VerifyEmailActivity.
            mDatabase.child("users").child(user.getUid()).child("profile").child("isVerifyEmail").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if(snapshot.exists()) {
                        if(!snapshot.getValue(boolean.class)) {
                            // Open verify email screen
                            Intent i = new Intent(EmailActivity.this, VerifyEmailActivity.class);
                            i.putExtra("email", finalOldEmail);
                            startActivityForResult(i, VERIFY_EMAIL_FROM_CHANGE_EMAIL);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Toast.makeText(EmailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Opens the verify screen only when PlayPass reports the address as unverified. A failure is
     * shown as a toast and leaves the user on this screen.
     */
    private void checkVerifyEmail(final String email) {
        // check verify email case
        PlayPass.getInstance().checkVerifyEmail(new VerifyEmail.CheckVerifyEmailCallback() {
            @Override
            public void onSuccess(boolean isVerify) {
                if (!isVerify) {
                    // Open verify email screen
                    Intent i = new Intent(EmailActivity.this, VerifyEmailActivity.class);
                    i.putExtra("email", email);
                    startActivityForResult(i, VERIFY_EMAIL_FROM_CHANGE_EMAIL);
                }
            }

            @Override
            public void onFailure(String msg) {
                // Runs the callback base class's own failure handling before showing the message.
                super.onFailure(msg);
                Toast.makeText(EmailActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * check and send update email to firebase
     */
    private void sendEmailChange() {
        // The text is checked again because this method is also re-entered from the database
        // failure listeners below, where the field may have changed.
        if (!mTextEmail.getText().toString().equals("")) {
            // onSuccess arrives only after Firebase Auth has accepted the new address.
            setUserEmail(this, mTextEmail.getText().toString(), new OnSetUserEmailListener() {
                @Override
                public void onSuccess() {
                    Toast.makeText(EmailActivity.this, "Update email completed!", Toast.LENGTH_LONG).show();
                    // The profile is reloaded from the cache. A missing ProfileBean is replaced by
                    // a new one so the setter below has something to write to.
                    User mUser = mSharedPreferencesManager.getProfile();
                    User.ProfileBean profileUser = (mUser.getProfile() == null) ? (new User.ProfileBean()) : mUser.getProfile();
                    // Made final so the verification callbacks further down can capture it.
                    final String userLogIn = mSharedPreferencesManager.getUserLogIn();
                    switch (userLogIn) {
                        case FACEBOOK_LOGIN:
                            profileUser.setFacebookEmail(mTextEmail.getText().toString());
                            // Only the field for the current login method is written. If the write
                            // fails, sendEmailChange runs again, which repeats the Auth email
                            // update as well as this write.
                            mDatabase.child("users").child(user.getUid()).child("profile").child("facebookEmail").setValue(mTextEmail.getText().toString())
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            sendEmailChange();
                                        }
                                    });
                            break;
                        case GOOGLE_LOGIN:
                            profileUser.setGoogleEmail(mTextEmail.getText().toString());
                            mDatabase.child("users").child(user.getUid()).child("profile").child("googleEmail").setValue(mTextEmail.getText().toString())
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            sendEmailChange();
                                        }
                                    });
                            break;
                        default:
                            // Any login value other than FACEBOOK or GOOGLE, EMAIL included,
                            // stores the new address as playIDEmail.
                            profileUser.setPlayIDEmail(mTextEmail.getText().toString());
                            mDatabase.child("users").child(user.getUid()).child("profile").child("playIDEmail").setValue(mTextEmail.getText().toString())
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            sendEmailChange();
                                        }
                                    });
                            break;
                    }
                    // The cache is updated straight away, without waiting for the database write
                    // to finish, and the profile list is then refreshed through ProfileActivity's
                    // static method.
                    mUser.setProfile(profileUser);
                    mSharedPreferencesManager.setProfile(mUser);
                    ProfileActivity.refreshListView();
                    mDialog.dismiss();
                    // check case change email to create flag verify email
                    if(userLogIn.equals(EMAIL_LOGIN)) {
                        // For email-password users, a verified address closes this screen, and an
                        // unverified one opens the verify screen with the new address.
                        PlayPass.getInstance().checkVerifyEmail(new VerifyEmail.CheckVerifyEmailCallback() {
                            @Override
                            public void onSuccess(boolean isVerify) {
                                if (isVerify) {
                                    finish();
                                } else {
                                    // Open verify email screen
                                    Intent i = new Intent(EmailActivity.this, VerifyEmailActivity.class);
                                    i.putExtra("email", mTextEmail.getText().toString());
                                    startActivityForResult(i, VERIFY_EMAIL_FROM_CHANGE_EMAIL);
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                super.onFailure(msg);
                                Toast.makeText(EmailActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // check and add flag verify email
                        mDatabase.child("users").child(user.getUid())
                                .child("profile")
                                .child("isVerifyEmail")
                                .setValue(false)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Void>() {
                            // onComplete runs whether setting the false flag succeeded or failed,
                            // so the verify screen always opens for non-email logins.
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Open verify email screen
                                Intent i = new Intent(EmailActivity.this, VerifyEmailActivity.class);
                                i.putExtra("email", mTextEmail.getText().toString());
                                startActivityForResult(i, VERIFY_EMAIL_FROM_CHANGE_EMAIL);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String msg) {
                    Toast.makeText(EmailActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * the function set email for user
     * @param context
     * @param email user input email
     * @param listener check Complete data
     */
    public void setUserEmail(final Activity context, final String email, final OnSetUserEmailListener listener) {
        // The user is fetched again on each call because this method calls itself after
        // reauthentication; that also overwrites the field that bindLayoutView set.
        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // The completion listener forwards only a successful update; failures are handled in
            // the failure listener attached below.
            user.updateEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("test", "User email address updated.");
                                listener.onSuccess();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Only the recent-login error starts reauthentication. Any other error
                            // dismisses the progress dialog and shows the exception text.
                            if (e instanceof FirebaseAuthRecentLoginRequiredException) {
                                // The login method is read through ProfileActivity's static
                                // manager, not this class's, so that field must already be set.
                                final String userLogin = ProfileActivity.mSharedPreferencesManager.getUserLogIn();
                                if (userLogin.equals(EMAIL_LOGIN)) {
                                    // Email-password users re-enter their email and password in a
                                    // dialog.
                                    showSignInDialog(context, new OnShowSignInDialogListener() {
                                        @Override
                                        public void onSignIn(String username, String password) {
                                            AuthCredential credential = EmailAuthProvider.getCredential(username, password);
                                            // onComplete fires on both outcomes, so the email
                                            // update is retried even when reauthentication fails,
                                            // and that can prompt the user again.
                                            user.reauthenticate(credential)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            Log.d("test", "User re-authenticated.");
                                                            setUserEmail(context, email, listener);
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onCancel() {
                                            // Cancelling only dismisses the progress dialog; the
                                            // OnSetUserEmailListener is not called.
                                            mDialog.dismiss();
                                        }
                                    });
                                } else {
                                    // Facebook and Google users are reauthenticated with a fresh
                                    // provider token instead of a password.
                                    getCredential(context, userLogin, new OnGetCredentialListener() {
                                        @Override
                                        public void onSuccess(AuthCredential credential) {
                                            user.reauthenticate(credential)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            Log.d("test", "User re-authenticated.");
                                                            setUserEmail(context, email, listener);
                                                        }
                                                    });
                                        }
                                    });
                                }
                            } else {
                                mDialog.dismiss();
                                Toast.makeText(EmailActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                                Log.d("test", e.toString());
                            }
                        }
                    });
        } else {
            Log.d("test", "No user is signed in");
        }
    }

    public interface OnSetUserEmailListener {
        void onSuccess();
        void onFailure(String msg);
    }

    /**
     * the popup login
     * @param context
     * @param listener
     */
    public void showSignInDialog(Context context, final OnShowSignInDialogListener listener) {
        // Builds a dialog with email and password fields stacked vertically. The result is
        // reported only through the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sign In");

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);

        final EditText inputUser = new EditText(context);
        final EditText inputPass = new EditText(context);

        inputUser.setInputType(InputType.TYPE_CLASS_TEXT);
        inputUser.setHint("Email");

        // The password variation masks the typed characters.
        inputPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPass.setHint("Password");

        linear.addView(inputUser);
        linear.addView(inputPass);

        builder.setView(linear);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text is passed on unchecked, so empty strings can reach
                // EmailAuthProvider.
                listener.onSignIn(inputUser.getText().toString(), inputPass.getText().toString());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is told first, and then the dialog is closed.
                listener.onCancel();
                dialog.cancel();
            }
        });

        builder.show();
    }

    public interface OnShowSignInDialogListener {
        void onSignIn(String email, String password);
        void onCancel();
    }

    /**
     * the function get firebase credential
     * @param context
     * @param userLogin
     * @param listener
     */
    public void getCredential(final Activity context, final String userLogin, final OnGetCredentialListener listener) {
        // FACEBOOK uses a Facebook token. Every other value, GOOGLE included, goes through Google
        // sign-in.
        if (userLogin.equals(FACEBOOK_LOGIN)) {
            getFacebookToken(context, new OnGetTokenListener() {
                @Override
                public void onSuccess(String token) {
                    AuthCredential credential = FacebookAuthProvider.getCredential(token);
                    listener.onSuccess(credential);
                }
            });
        } else {
            getGoogleToken(new OnGetTokenListener() {
                @Override
                public void onSuccess(String token) {
                    // The Google credential is built from the ID token alone; the access token is
                    // passed as null.
                    AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
                    listener.onSuccess(credential);
                }
            });
        }
    }

    public interface OnGetCredentialListener {
        void onSuccess(AuthCredential credential);
    }

    /**
     * A function gets the token from facebook account
     * @param context
     * @param listener
     */
    public void getFacebookToken(final Activity context, final OnGetTokenListener listener) {
        // A new CallbackManager is created on each call, and the login request is started before
        // the callback is registered.
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(context, Collections.singletonList("public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token string becomes the Firebase credential in
                // getCredential.
                listener.onSuccess(loginResult.getAccessToken().getToken());
            }

            // Neither cancel nor error calls the listener, so the reauthentication chain stops
            // there without notice.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("facebook", "FacebookException : " + exception.toString());
            }
        });
    }

    /**
     * A function gets the token from google account
     * @param listener
     */
    public void getGoogleToken(final OnGetTokenListener listener) {
        // An ID token is requested for the web client id resource because
        // GoogleAuthProvider.getCredential needs an ID token.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.web_client_id_2))
                .requestEmail()
                .build();

        // A new auto-managed client is built on every call and stored in a field, replacing any
        // previous one.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // silentSignIn tries to reuse an existing Google sign-in without showing any UI.
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

        // A result that is ready is used at once; otherwise the callback below handles it when it
        // arrives.
        if (pendingResult.isDone()) {
            GoogleSignInAccount account = pendingResult.get().getSignInAccount();
            if (account != null) {
                listener.onSuccess(account.getIdToken());
            } else {
                // With no account, the whole method runs again and builds another client. Nothing
                // bounds how many times this repeats.
                getGoogleToken(listener);
            }
        } else {
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                    GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                    if (account != null) {
                        listener.onSuccess(account.getIdToken());
                    } else {
                        getGoogleToken(listener);
                    }
                }
            });
        }
    }

    public interface OnGetTokenListener {
        /**
         * Receives the provider token that getCredential turns into an AuthCredential.
         */
        void onSuccess(String token);
    }
}
