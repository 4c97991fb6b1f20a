/*
 * Links the signed-in Firebase user to Facebook or Google so that either can be used to sign in.
 * onCreate sets up a progress dialog and a Google sign-in client that asks for an ID token and
 * email. It then loads the stored login method and linked-account set, fills the provider labels
 * and logos, and hands this screen to the adapter. facebookLogin and googleLogin are the public
 * entry points that start a login. Both logins report back through onActivityResult: Facebook
 * results go to the callback manager, and Google results go to handleSignInResult. That method
 * links the credential, moves the switch kept by googleLogin and updates the stored preferences.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Switch;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * Covers the deprecated Resources.getDrawable(int) calls in initSocial and the use of
 * ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class SocialConnectActivity extends AppCompatActivity {

    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to keep the
     * Google result apart from Facebook results.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String FACEBOOK = "facebook.com";
    private static final String GOOGLE = "google.com";
    private static final String PASSWORD = "password";

    RecyclerView _recyclerView;
    LinearLayoutManager mLayoutManager;
    SocialAdapter _socialAdapter;
    /**
     * Each instance has its own dialog; the adapter reaches it through the screen it was given.
     */
    public ProgressDialog mDialog;
    /**
     * Linked-account names read from preferences; initSocial replaces a null set with an empty
     * one, so this is non-null after onCreate.
     */
    HashSet<String> mLink;

    /**
     * mSocial and mLogo are parallel lists: index 0 is Email, 1 is Facebook and 2 is Google+, so
     * an entry added to one must be added to the other at the same position.
     */
    ArrayList<String> mSocial;
    ArrayList<Drawable> mLogo;
    FirebaseUser user;
    CallbackManager mCallbackManager;
    public SharedPreferencesManager mSharedPreferencesManager;
    String mLoginMethod ;
    /**
     * The switch handed to the most recent googleLogin call; it stays null until then, and
     * onActivityResult checks for that before handling a Google result.
     */
    Switch switch1;
    GoogleApiClient mGoogleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_connect_layout);
        getSupportActionBar().hide();

        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id_2))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
        // the empty listener means a failed connection is silently ignored.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // initSocial runs first so the lists and link set already exist when the adapter is
        // created with this screen.
        initSocial();
        bindLayoutView();
    }

    private void bindLayoutView() {

        _recyclerView = findViewById(R.id.recycler1);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);

        // The same activity is passed twice, once as the Context and once as this screen, so the
        // adapter can reach the public dialog, preferences and login methods.
        _socialAdapter = new SocialAdapter(SocialConnectActivity.this, this);
        _recyclerView.setAdapter(_socialAdapter);

    }

    private void initSocial() {

        mLoginMethod = mSharedPreferencesManager.getUserLogIn();

        // Reads the stored set twice; a null from preferences becomes a fresh empty set.
        mLink = mSharedPreferencesManager.getLinkAccount() == null?new HashSet<String>():mSharedPreferencesManager.getLinkAccount();
        mSocial = new ArrayList<>();
        mLogo = new ArrayList<>();

        mSocial.add("Email");
        mSocial.add("Facebook");
        mSocial.add("Google+");

        mLogo.add(getResources().getDrawable(R.drawable.mail_icon));
        mLogo.add(getResources().getDrawable(R.drawable.facebook_circle));
        mLogo.add(getResources().getDrawable(R.drawable.googleplus_circle));

    }

    /**
     * Receives the Facebook outcome from facebookLogin; there is no error callback, because errors
     * are shown as a toast instead.
     */
    public interface OnFacebookLoginListener {

        public abstract void onSuccess(AccessToken accessToken);
        public abstract void onCancel();

    }
    /**
     * Each call creates a new callback manager, replacing the previous one, starts a
     * read-permission login asking only for public_profile, and registers the callback. The login
     * result arrives later through onActivityResult, which forwards it to this manager.
     */
    public void facebookLogin(final OnFacebookLoginListener listener){

        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
        // Registration happens within the same call as the login start, before the login screen
        // can return a result, so the callback is in place when onActivityResult forwards it.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Success", "Login");
                        listener.onSuccess(loginResult.getAccessToken());
                    }


                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        // On error the listener hears neither onSuccess nor onCancel; only the
                        // toast shows the failure.
                        Toast.makeText(SocialConnectActivity.this,exception.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Keeps the switch so the result handler can set it, then starts the Google account picker
     * under RC_SIGN_IN.
     */
    public void googleLogin(Switch _switch1) {

        switch1 = _switch1;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled here; every other result goes to the Facebook
        // callback manager. A screen recreated during a login has neither the switch nor the
        // callback manager, so the login's result is dropped there.
        if (requestCode == RC_SIGN_IN && switch1 != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                // Google Sign In was successful, link the account with Firebase
                handleSignInResult(result, switch1);
            } else {
                // Google Sign In failed, reset the switch without triggering its listener
                Toast.makeText(this, "Link with Google+ failed : " + result.getStatus().toString(), Toast.LENGTH_SHORT).show();
                switch1.setTag("false");
                switch1.setChecked(false);
                switch1.setTag("true");
            }

        } else if (mCallbackManager != null) {

            // mCallbackManager is set only by facebookLogin; before that login started, a result
            // has no callback to reach.
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a Google credential from the account's ID token and links it to the current Firebase
     * user. If no user is signed in, nothing happens: no dialog is shown and the switch stays as
     * it is. A failed link reaches both listeners: onFailure shows its toast and dismisses the
     * dialog, and onComplete then unchecks the switch and shows its own toast.
     */
    public void handleSignInResult(final GoogleSignInResult result, final Switch switch1) {

        if (result != null) {

            Log.d("test", "handleSignInResult:" + result.isSuccess());

            // With no sign-in account the token becomes an empty string; the null second argument
            // is the access token, which is not used.
            AuthCredential credential = GoogleAuthProvider.getCredential((result.getSignInAccount() == null? "" : result.getSignInAccount().getIdToken()), null);


            // Link credential
            final FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                mDialog.show();
                currentUser.linkWithCredential(credential)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            Log.d("test", e.toString());
                            Toast.makeText(SocialConnectActivity.this, "Link with Google+ failed : " + e.toString(), Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {

                            Log.d("test", "linkWithCredential:onComplete:" + task.isSuccessful());

                            // The tag marks programmatic switch changes so the switch listener ignores them.
                            if (!task.isSuccessful()) {
                                Log.w("test", "signInWithCredential", task.getException());
                                Toast.makeText(SocialConnectActivity.this, "Link with Google+ failed : " + task.getException().toString(), Toast.LENGTH_SHORT).show();
                                switch1.setTag("false");
                                switch1.setChecked(false);
                                switch1.setTag("true");
                            }
                            if (task.isSuccessful()) {

                                Toast.makeText(SocialConnectActivity.this, "Link with Google+ Success.", Toast.LENGTH_SHORT).show();
                                switch1.setTag("false");
                                switch1.setChecked(true);
                                switch1.setTag("true");

                                // On success "GOOGLE" is recorded as a linked account. A user
                                // currently logged in as "GUEST" also has the login method
                                // switched to "GOOGLE", and the profile list is refreshed to show
                                // it.
                                mSharedPreferencesManager.setLinkAcount("GOOGLE");
                                if (mSharedPreferencesManager.getUserLogIn().equals("GUEST")) {
                                    mSharedPreferencesManager.setUserLogIn("GOOGLE");
                                    ProfileActivity.refreshListView();
                                }
                            }
                            // Runs on success and on failure, so the dialog shown before linking
                            // is always closed once the task completes.
                            mDialog.dismiss();
                        }
                    });
            }





        } else {
            // A null result unchecks the switch in the same tagged way as the other failure paths.
            Toast.makeText(this, "Link with Google+ failed.", Toast.LENGTH_SHORT).show();
            switch1.setTag("false");
            switch1.setChecked(false);
            switch1.setTag("true");
        }


    }
}
