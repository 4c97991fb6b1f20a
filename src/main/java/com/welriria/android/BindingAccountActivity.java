/*
 * Signs a player in through one of three routes (an ID and password checked by the Ralvitec login
 * API, Facebook, or Google) and ties the result to a Firebase Authentication user and a
 * users/<uid> record in the Firebase Realtime Database. Each route ends in
 * connectFirebaseDatabase. That method waits for the OneSignal IDs, creates the user record on
 * first sign-in and reads it again, and on the update pass saves the profile locally and finishes
 * with success. Success goes either to the in-process sign-in callback or out as a broadcast to
 * another app, depending on whether the host package equals the game package passed in the intent.
 * Some failures report through the same callback and close the screen, while others only show a
 * toast or dialog and hide the progress dialog. The signed-in Firebase user reaches mUser only
 * through the auth state listener, which is attached from onStart to onStop, and the login type
 * saved in SharedPreferencesManager decides which email field the update pass writes.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.ProviderQueryResult;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * To change layout just edit /res/layout/binding_layout
 * Support PlayID_Email , Facebook, Google Login
 * Support binding
 */
public class BindingAccountActivity extends AppCompatActivity {
    /**
     * Provider IDs as returned by Firebase UserInfo.getProviderId(). addLinkAccount compares each
     * linked provider against these three.
     */
    private static final String PASSWORD = "password";
    private static final String FACEBOOK = "facebook.com";
    private static final String GOOGLE = "google.com";

    /**
     * Tags saved through setUserLogIn to record which route signed in. updateUserDataIntoUserClass
     * switches on the saved tag, and setLinkAcount stores the same tags for linked providers.
     */
    private static final String EMAIL_LOGIN = "EMAIL";
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String GOOGLE_LOGIN = "GOOGLE";

    private EditText mTextID, mTextPass;
    private Button mLoginPlayIDBtn;
    private LoginButton loginButton;
    private TextView textForgotPassword, textOr, textSignUp, textSelectCountry;
    private LinearLayout selectCountryRow;
    private ImageView countryImg;

    /**
     * Filled from the intent in onCreate. Without extras, mGamePackageName and mReferrer stay
     * null, so finishActivityWithSuccess takes the broadcast branch because the host package never
     * equals null. mMasterID is taken from the master_id of a successful Ralvitec reply, and
     * insertUserProfileToFirebase writes it to the profile.
     */
    String mGamePackageName, mPartnerCode, mUid, mMasterID, mServiceID, mReferrer;

    /**
     * Static, so every BindingAccountActivity shares one instance, and each run of onCreate
     * replaces it.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;

    /**
     * Only mAuthListener assigns this field. connectFirebaseDatabase and addLinkAccount read it,
     * so they see a user only after the listener has fired for the current sign-in while the
     * activity is started.
     */
    FirebaseUser mUser = null;
    // Firebase Authentication
    private FirebaseAuth.AuthStateListener mAuthListener;

    // Firebase Realtime Database
    private DatabaseReference mDatabase;

    // For Facebook Login
    CallbackManager callbackManager;
    /**
     * Both trackers are created in facebookLogin and stopped in onDestroy. accessToken is read
     * once at creation, and the tracker's empty handler does not refresh it.
     */
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;
    ProfileTracker profileTracker;

    // For Google Login
    Button signInButton;
    /**
     * Request codes that onActivityResult uses to tell the Google sign-in result apart from the
     * email-verification result. Results with any other code are handled only by the Facebook
     * callbackManager.
     */
    private static final int RC_SIGN_IN= 9001;
    private static final int VERIFY_EMAIL_FROM_SIGN_IN= 901;
    /**
     * Replaced on each manageProgressDialog(true) call, which dismisses the previous dialog before
     * creating a new one.
     */
    public ProgressDialog mProgressDialog;
    public GoogleApiClient mGoogleApiClient;

    /**
     * Written to users/<uid>/photoURL by insertUserProfileToFirebase when the Firebase user has no
     * photo URL.
     */
    public static final String DEFAULT_PROFILE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fas_icon.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before setContentView because the layout contains the Facebook
        // LoginButton that bindLayoutView casts to LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.binding_layout);

        // partnerCode, serviceID and uid each fall back to a default when the key is absent or
        // maps to null. For example, extras holding only uid=null give the constant partner code,
        // the constant service ID and the device UID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPartnerCode = extras.containsKey("partnerCode") && extras.getString("partnerCode") != null ? extras.getString("partnerCode") : PlaypassConstant.PLAYPASS_PARTNERCODE;
            mServiceID = extras.containsKey("serviceID") && extras.getString("serviceID") != null ? extras.getString("serviceID") : PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = extras.containsKey("uid") && extras.getString("uid") != null ? extras.getString("uid") : WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());
            mGamePackageName = extras.getString(PlayPass.getInstance().GAMEPACKAGENAME_KEY);
            mReferrer = extras.getString("referrer");
        }
        else {
            mPartnerCode = PlaypassConstant.PLAYPASS_PARTNERCODE;
            mServiceID = PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());
        }

        mSharedPreferencesManager = new SharedPreferencesManager(this);


        // Firebase Authentication callback
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                mUser = firebaseAuth.getCurrentUser();
                if (mUser != null) {
                    Log.d("login", "onAuthStateChanged:signed_in:" + mUser.getUid());
                } else {
                    Log.d("login", "onAuthStateChanged:signed_out");
                    mUser = null;
                }
            }
        };


        // Order matters here. facebookLogin creates callbackManager, and listenerClickViewEvent
        // (reached through bindLayoutView) registers the LoginButton callback on it. googleLogin
        // looks up sign_in_button itself, so setContentView must already have run.
        facebookLogin();
        googleLogin();
        bindLayoutView();

        // Runs after bindLayoutView because a locale switch ends in resetText, which writes into
        // the bound views.
        checkCountrySelected();
    }

    //On Create Facebook Login
    private void facebookLogin() {

        // The LoginButton callback fires only if this manager receives activity results, which is
        // why onActivityResult forwards every result to it.
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };
        accessToken = AccessToken.getCurrentAccessToken();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if(oldProfile!=null) {
                    Log.d("facebook", "oldProfile = " + oldProfile.getFirstName());
                }
                if(currentProfile!=null) {
                    Log.d("facebook", "currentProfile = " + currentProfile.getFirstName());
                }
            }
        };

    }

    //On Create Google Login
    private void googleLogin() {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id_2))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */,
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // The connection-failure handler is empty, so a failed Play services
                            // connection produces no message or callback here.
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            }
                        } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // The ID token requested with web_client_id_2 is what firebaseAuthWithGoogle turns into a
        // Firebase credential. enableAutoManage ties the client's connect and disconnect to this
        // activity's lifecycle.
        signInButton = (Button)findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog is shown before the Google screen opens. onActivityResult
                // hides it on failure, and on success it stays up through the Firebase steps.
                manageProgressDialog(true);

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // The result comes back to onActivityResult under RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    /**
     * Looks up every view first and only then wires listeners, because listenerClickViewEvent
     * dereferences these fields.
     */
    private void bindLayoutView() {
        mTextID = (EditText)findViewById(R.id.txtID);
        mTextPass = (EditText)findViewById(R.id.txtPass);
        mLoginPlayIDBtn = (Button)findViewById(R.id.loginPlayIDBtn);
        loginButton = (LoginButton) findViewById(R.id.login_button);
        selectCountryRow = (LinearLayout) findViewById(R.id.selectCountryRow);
        textForgotPassword = (TextView) findViewById(R.id.textForgotPassword);
        textOr = (TextView) findViewById(R.id.textOr);
        textSignUp = (TextView) findViewById(R.id.textSignUp);
        textSelectCountry = (TextView) findViewById(R.id.textSelectCountry);
        countryImg = (ImageView) findViewById(R.id.countryImg);

        listenerClickViewEvent();
    }

    //To forgot password screen
    public void forgotPassword(View v){
        // Public and taking a View, the signature an android:onClick layout attribute expects. It
        // opens ForgotPasswordActivity without finishing this screen, unlike goSignUp.
        Intent i = new Intent(this, ForgotPasswordActivity.class);
        startActivity(i);
    }

    /**
     * Callback for showDialog. onCompleted receives the typed text unchecked, so it may be empty,
     * when OK is pressed, and onCancel runs when Cancel is pressed. Dismissing the dialog by back
     * press calls neither, since no cancel listener is set.
     */
    public interface  OnShowDialogListener
    {
        public void onCancel();
        public void onCompleted(String email);
    }

    /**
     * Builds a dialog on the given context with a single plain-text field. Both buttons call into
     * listener, so it must not be null.
     */
    public void showDialog(Context context,final  OnShowDialogListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Email to sent password reset email");

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        final EditText inputUser = new EditText(context);
        inputUser.setInputType(InputType.TYPE_CLASS_TEXT);
        inputUser.setHint("Email");
        linear.addView(inputUser);
        builder.setView(linear);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                listener.onCompleted(inputUser.getText().toString());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                listener.onCancel();
                dialog.cancel();
            }
        });

        builder.show();
    }

    // All view listener function
    private void listenerClickViewEvent() {

        mLoginPlayIDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field blocks the request. Whitespace-only input is sent
                // exactly as typed.
                boolean isLogIn = true;
                String textID = mTextID.getText().toString();
                String textPass = mTextPass.getText().toString();
                if(textID.equals("") || textPass.equals("")){
                    Toast.makeText(Contextor.getInstance().getContext(), "Please fill required area.", Toast.LENGTH_SHORT).show();
                    isLogIn = false;
                }

                if(isLogIn){
                    // mUid goes in as the appkey argument, so the device or intent UID is sent
                    // under APPKEY_PARAMNAME.
                    loginWithRalvitecAPI(textID, textPass, mUid, mPartnerCode, mServiceID);
                }
            }
        });

        // Asks Facebook for email and public_profile. On success, handleFacebookAccessToken starts
        // the Firebase credential sign-in. Cancel and error both report failure through the
        // sign-in callback and close this screen.
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("facebook", loginResult.toString());
                handleFacebookAccessToken(loginResult);
            }

            @Override
            public void onCancel() {
                Log.d("facebook", "cancel");
                finishActivityWithFailure("user cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("facebook", exception.toString());
                finishActivityWithFailure(exception.toString());
            }
        });

        selectCountryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the country screen without finishing this one. checkCountrySelected, which
                // applies the saved choice, runs only from onCreate.
                Intent i = new Intent(BindingAccountActivity.this, CountrySelectActivity.class);
                startActivity(i);
            }
        });
    }

    //Get Facebook User Information and Facebook Connect to Firebase
    private void getFacebookUserDetail(LoginResult loginResult) {
        // Requests the listed profile fields for the token's user, and the callback hands the JSON
        // to loginFacebookWithRalvitecAPI. The Ralvitec call therefore happens only after both the
        // Firebase sign-in and this Graph request have completed.
        GraphRequest fb_grapg_request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                loginFacebookWithRalvitecAPI(object,response);
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,first_name,last_name,link,birthday,gender,email,timezone,locale,is_verified");
        fb_grapg_request.setParameters(parameters);
        fb_grapg_request.executeAsync();
    }

    private void loginFacebookWithRalvitecAPI(JSONObject object,GraphResponse response) {

        manageProgressDialog(true);

        // Uses the user ID of the current Facebook access token rather than the one in the
        // LoginResult. SignInActivity.facebookLoginFields builds the request body.
        List<NameValuePair> nameValuePairs = SignInActivity.facebookLoginFields(AccessToken.getCurrentAccessToken().getUserId(), object, mServiceID, mUid);

        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_FACEBOOK_LOGIN_API;
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());


                // An error_code of 0 means success. The five codes listed next get their own
                // message, looked up by the name ralvitec_error_prefix plus the code, so 20004
                // reads the string named prefix+"20004". Any other non-zero code, such as 12345,
                // shows the message stored for 20099.
                if(response.get("error_code").getAsInt() == 0) {
                    mMasterID = response.get("master_id").getAsString();
                    String mobileID = response.get("inmd").getAsString();
                    // The login type is saved before connectFirebaseDatabase because
                    // updateUserDataIntoUserClass reads it to choose the facebookEmail field.
                    mSharedPreferencesManager.setUserLogIn(FACEBOOK_LOGIN);
                    connectFirebaseDatabase(mobileID);  // add mobile id in order to finish payapassLogin
                    // Runs at once, while the asynchronous database work started on the line above
                    // is still pending. It only reads mUser's providers.
                    addLinkAccount();
                } else if(  response.get("error_code").getAsInt() != 20003 &&
                        response.get("error_code").getAsInt() != 20004 &&
                        response.get("error_code").getAsInt() != 20008 &&
                        response.get("error_code").getAsInt() != 20009 &&
                        response.get("error_code").getAsInt() != 30001) {
                    manageProgressDialog(false);
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + "20099"));
                }   else {
                    manageProgressDialog(false);
                    // message: error_code
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + response.get("error_code").getAsString()));
                }

            }

            @Override
            public void onFailure(String message) {
                // A transport failure only shows a toast and hides the progress dialog, so the
                // screen stays open for another attempt.
                super.onFailure(message);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
            }
        });
    }

    /**
     * Replies are handled as in loginWithRalvitecAPI: success derives the Firebase email and
     * password from master_id and continues in authenticateWithFirebase, and error codes are
     * mapped to messages the same way.
     */
    private void bindIDWithRalvitecAPI(String masterID, String mobileID, String appkey,String partnerCode, String serviceID) {

        manageProgressDialog(true);
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_LOGIN_API;
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());

                if(response.get("error_code").getAsInt() == 0) {
                    mMasterID = response.get("master_id").getAsString();
                    String textPass = mMasterID.split("\\.")[1];
                    String email = response.get("master_id").getAsString() + PlaypassConstant.EMAIL_ADDRESS_FOR_REGISTER_IN_FIREBASE;
                    String mobileID = response.get("inmd").getAsString();
                    authenticateWithFirebase(email, textPass, mobileID);
                } else if(  response.get("error_code").getAsInt() != 20003 &&
                        response.get("error_code").getAsInt() != 20004 &&
                        response.get("error_code").getAsInt() != 20008 &&
                        response.get("error_code").getAsInt() != 20009 &&
                        response.get("error_code").getAsInt() != 30001) {
                    manageProgressDialog(false);
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + "20099"));
                } else {
                    manageProgressDialog(false);
                    // message: error_code
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + response.get("error_code").getAsString()));
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
            }
        });
    }

    private void loginWithRalvitecAPI(String id, String token, String appkey,String partnerCode, String serviceID) {

        manageProgressDialog(true);
        // LinkedHashMap keeps the fields in insertion order, so createRalvitecAPIKey and the
        // outgoing parameter list both see ID, token, appkey, partner code, service ID and date in
        // that order.
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();

        linkedHashTreeMap.put(PlaypassConstant.ID_PARAMNAME, id);
        // The password is sent as the digest from ralvitec_MD5, not as typed.
        linkedHashTreeMap.put(PlaypassConstant.TOKEN_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(token));
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, appkey);
        linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, partnerCode);
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, serviceID);
        linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());

        // The key is built from the six fields before KEY_PARAMNAME is added, so it does not cover
        // itself. Its MD5 is then added as the last parameter.
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // MIS_API_LIVE_ZONE chooses the live or the test base URL, and the same login path is
        // appended to either.
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_LOGIN_API;
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());

                if(response.get("error_code").getAsInt() == 0) {
                    mMasterID = response.get("master_id").getAsString();
                    // The Firebase password is the second dot-separated piece of master_id, and
                    // the email is master_id followed by the fixed register suffix. A master_id of
                    // "a.b.c" gives the password "b" and the email "a.b.c" plus the suffix. A
                    // master_id with no dot makes index 1 throw ArrayIndexOutOfBoundsException.
                    String textPass = mMasterID.split("\\.")[1];
                    String email = response.get("master_id").getAsString() + PlaypassConstant.EMAIL_ADDRESS_FOR_REGISTER_IN_FIREBASE;
                    String mobileID = response.get("inmd").getAsString();
                    // The progress dialog stays up here. The Firebase steps hide it on failure, or
                    // finishActivityWithSuccess hides it at the end.
                    authenticateWithFirebase(email, textPass, mobileID);
                } else if(  response.get("error_code").getAsInt() != 20003 &&
                        response.get("error_code").getAsInt() != 20004 &&
                        response.get("error_code").getAsInt() != 20008 &&
                        response.get("error_code").getAsInt() != 20009 &&
                        response.get("error_code").getAsInt() != 30001) {
                    manageProgressDialog(false);
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + "20099"));
                }
                else {
                    manageProgressDialog(false);
                    // message: error_code
                    showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + response.get("error_code").getAsString()));
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
            }
        });


    }

    // Log in if the email is already registered in Firebase, otherwise register it
    private void authenticateWithFirebase(String email, String textPass, String mobileID) {
        // Any provider at all, not only "password", counts as already registered and leads to
        // password sign-in. A failed query is treated like an unregistered email and goes to
        // registration.
        PlayPass.mAuth.fetchProvidersForEmail(email).addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                if(task.isSuccessful()) {
                    if(task.getResult().getProviders().size() >= 1) {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"This email Alrady registed in firebase");
                        loginFirebaseWithEmail(email, textPass, mobileID);;
                    } else {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"This email doesn't regist in firebase yet");
                        registerWithFirebase(email, textPass,mobileID);
                    }
                } else {
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Something wrong - Error in step check email regist in firebase yet ");
                    registerWithFirebase(email, textPass,mobileID);
                }
            }
        });

    }

    // Firebase Authentication - Login with email
    private void loginFirebaseWithEmail(String textID, String textPass, String mobileID) {

        // Passing the activity scopes the listener, so the Tasks API removes it when the activity
        // stops and a late result is then not delivered here.
        PlayPass.mAuth.signInWithEmailAndPassword(textID, textPass)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login With firebase - signInWithEmail:Not Successful : " + task.getException());
                            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            manageProgressDialog(false);
                        }
                        else {
                            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login With firebase - signInWithEmail:Successful : ");

                            // Saves the login type, email and password before the database step.
                            // updateUserDataIntoUserClass reads the login type to write
                            // playIDEmail.
                            mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                            mSharedPreferencesManager.setUserEmail(textID);
                            mSharedPreferencesManager.setUserPassword(textPass);
                            connectFirebaseDatabase(mobileID);
                            addLinkAccount();
                        }

                    }
                });
    }

    //Firebase Register With Email
    private void registerWithFirebase(String email,final String textPass, String mobileID) {
        manageProgressDialog(true);

        // A successful create is followed by an explicit sign-in with the same email and password.
        // Only after that sign-in succeeds do the preference and database steps run, as in
        // loginFirebaseWithEmail.
        PlayPass.getInstance().mAuth.createUserWithEmailAndPassword(email, textPass).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d("test", "createUserWithEmail:onComplete:" + task.isSuccessful());

                if (!task.isSuccessful()) {
                    // The toast shows the text after the first colon of the exception's toString.
                    // For example, "SomeException: The email is invalid" gives " The email is
                    // invalid". A string with no colon makes split[1] throw.
                    String taskString = task.getException().toString();
                    String[] split = taskString.split(":");
                    Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + split[1], Toast.LENGTH_SHORT).show();
                    manageProgressDialog(false);
                }

                if(task.isSuccessful()) {
                    PlayPass.mAuth.signInWithEmailAndPassword(email, textPass)
                            .addOnCompleteListener(BindingAccountActivity.this, new OnCompleteListener<AuthResult>() {

                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    Log.d("test", "signUpWithEmail:onComplete:" + task.isSuccessful());
                                    if (!task.isSuccessful()) {
                                        Log.w("test", "signUpWithEmail", task.getException());
                                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        manageProgressDialog(false);
                                    }

                                    if(task.isSuccessful()) {
                                        mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                                        mSharedPreferencesManager.setUserEmail(email);
                                        mSharedPreferencesManager.setUserPassword(textPass);
                                        connectFirebaseDatabase(mobileID);
                                        addLinkAccount();
                                    }
                                }
                            });
                }

            }
        });

    }

    //Facebook Connect to Firebase
    private void handleFacebookAccessToken(LoginResult facebookLoginResult) {
        final AccessToken token = facebookLoginResult.getAccessToken();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Facebook User ID : " + token.getUserId());
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Facebook Token received");

        manageProgressDialog(true);

        // The raw Facebook token becomes a Firebase credential. The Graph profile fields are
        // fetched only after Firebase accepts it.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        PlayPass.mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d("facebook", "signInWithCredential:onComplete:" + task.isSuccessful());

                // If sign in fails, display a message to the user.
                if (!task.isSuccessful()) {
                    Log.w("test", "signInWithCredential", task.getException());
                    Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    manageProgressDialog(false);
                    // Here a failed Firebase sign-in also reports failure and closes the screen,
                    // whereas the Google path only shows a toast and hides the dialog.
                    finishActivityWithFailure(task.getException().getMessage());
                }

                if(task.isSuccessful()) {
                    Toast.makeText(Contextor.getInstance().getContext(), "Authentication Facebook - Firebase Success.", Toast.LENGTH_SHORT).show();

                    getFacebookUserDetail(facebookLoginResult);
                }

            }
        });



    }

    // To Sign up Screen
    public void goSignUp(View v){
        // Forwards partnerCode, the game package name and the referrer, then finishes, so pressing
        // back from sign-up does not return to this screen.
        Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
        i.putExtra("partnerCode", mPartnerCode);
        i.putExtra(PlayPass.getInstance().GAMEPACKAGENAME_KEY, mGamePackageName);
        i.putExtra( "referrer", mReferrer);
        startActivity(i);
        finish();
    }

    // Read Facebook result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to Facebook's callbackManager first, which is how the LoginButton
        // callbacks in listenerClickViewEvent receive theirs. The request-code checks below then
        // handle the Google and email-verification cases.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        //For getting result from Google Login
        if(requestCode == RC_SIGN_IN) {
            // On failure, the status text is shown in a toast and its message is passed to
            // finishActivityWithFailure, which closes the screen.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("text", "resultCode = " + result.getStatus().toString());
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Google Account ID : " + account.getId());
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Google Token received");

                firebaseAuthWithGoogle(account);
            } else {
                // Google Sign In failed, update UI appropriately
                Toast.makeText(Contextor.getInstance().getContext(), "result = " + result.getStatus().toString(), Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
                finishActivityWithFailure(result.getStatus().getStatusMessage());
            }
        } else if(requestCode == VERIFY_EMAIL_FROM_SIGN_IN) {
            // Only RESULT_OK counts. Success is then reported with an empty mobile ID and message,
            // and any other result code leaves the screen open.
            if(resultCode == RESULT_OK) {
                finishActivityWithSuccess("", "");
            }

        }

    }

    // Firebase Authentication start on Google Login
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("login", "firebaseAuthWithGoogle:" + acct.getId());

        // Only the ID token is used to build the credential. The access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        PlayPass.mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d("login", "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user.
                        if (!task.isSuccessful()) {
                            Log.w("login", "signInWithCredential", task.getException());
                            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            manageProgressDialog(false);
                        }
                        if(task.isSuccessful()) {
                            // The login type is saved before the database step so that
                            // updateUserDataIntoUserClass writes googleEmail.
                            mSharedPreferencesManager.setUserLogIn(GOOGLE_LOGIN);
                            // The Google path passes an empty mobile ID. finishActivityWithSuccess
                            // therefore reports "", and when the host package is the game package
                            // it stores "" as the game mobile ID.
                            connectFirebaseDatabase("");
                            addLinkAccount();
                            Toast.makeText(Contextor.getInstance().getContext(), "Authentication Google+ Success.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    }

    private void getGooglePlusProfile() {
    }

    //Connect Firebase On firebase
    private void connectFirebaseDatabase(final String mobileID) {
        // All further work waits for OneSignal's IDs callback. mDatabase is assigned inside it, so
        // insertUserProfileToFirebase and updateUserDataIntoUserClass, which both use mDatabase,
        // run only after this point.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String oneSignalId, String registrationId) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "OneSignal ID:" + oneSignalId);
                if (registrationId != null)
                    Log.d("debug", "registrationId:" + registrationId);
                else
                    Log.d("debug", "registrationId: null");

                // mUser comes from the auth listener. If it is still null when the IDs arrive,
                // failure is reported with "Null User" and the screen closes.
                if(mUser != null) {
                    final String userUID = mUser.getUid();
                    final String deviceUID = WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());

                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    // A single read of users/<uid>. No record means first sign-in and leads to
                    // insertion. An existing record leads to the update pass, which ends the
                    // activity.
                    mDatabase.child("users").child(userUID).addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if(!dataSnapshot.exists()) {
                                        // new User
                                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "New user In firebase");
                                        insertUserProfileToFirebase(userUID, deviceUID, oneSignalId, mMasterID, mobileID);

                                    } else {
                                        // Old User
                                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Old user In firebase");
                                        updateUserDataIntoUserClass(dataSnapshot, userUID, deviceUID, oneSignalId, mobileID);

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Getting user failed, log a message
                                    Log.w("testdb", "getUser:onCancelled", databaseError.toException());
                                    manageProgressDialog(false);
                                    finishActivityWithFailure(databaseError.getMessage());
                                }
                            });

                } else {
                    finishActivityWithFailure("Null User");
                }
            }
        });

    }

    private void insertUserProfileToFirebase(String userUID, String deviceUID, String oneSignalId, String masterID, String mobileID) {
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "insertUserProfileToFirebase");

        Map<String, Object> userLogin = new HashMap<String, Object>();

        // Keys are full paths from the root, so one updateChildren call writes several nested
        // children without replacing the other data already under users/<uid>.
        userLogin.put("users/" + userUID + "/onesignalId/" + deviceUID, oneSignalId);
        userLogin.put("users/" + userUID + "/online/", true);

        userLogin.put("users/" + userUID + "/photoURL/", mUser.getPhotoUrl() == null ? DEFAULT_PROFILE_URL : mUser.getPhotoUrl().getSchemeSpecificPart().startsWith("https:") ? mUser.getPhotoUrl().getSchemeSpecificPart() : "https:" + mUser.getPhotoUrl().getSchemeSpecificPart());
        userLogin.put("users/" + userUID + "/profile/name/", mUser.getDisplayName() == null ? "" : mUser.getDisplayName());
        userLogin.put("users/" + userUID + "/profile/" + PlaypassConstant.KEYNAME_MASTER_ID_IN_FIREBASE + "/", masterID);

        // To update children values.
        mDatabase.updateChildren(userLogin, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d("test", databaseError.getMessage());
                    manageProgressDialog(false);
                    finishActivityWithFailure(databaseError.getMessage());
                } else {
                    // After the write, connectFirebaseDatabase runs again and waits for the
                    // OneSignal IDs once more. The record now exists, so the second read goes to
                    // updateUserDataIntoUserClass, which finishes the activity.
                    connectFirebaseDatabase(mobileID);
                }
            }
        });
    }

    private void updateUserDataIntoUserClass(DataSnapshot dataSnapshot, String userUID,String deviceUID, String oneSignalId, String mobileID) {
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "updateUserDataIntoUserClass");

        // Maps the snapshot onto User. A missing profile is replaced by an empty ProfileBean so
        // the setters below have an object to write to.
        User user = dataSnapshot.getValue(User.class);
        User.ProfileBean profileBean = user.getProfile() == null ? new User.ProfileBean() : user.getProfile();
        String userLogIn = mSharedPreferencesManager.getUserLogIn();

        // The saved login type chooses which profile email field receives mUser's email.
        // EMAIL_LOGIN and any unmatched value write playIDEmail.
        switch (userLogIn) {
            case FACEBOOK_LOGIN :
                mDatabase.child("users").child(userUID).child("profile").child("facebookEmail").setValue(mUser.getEmail());
                profileBean.setFacebookEmail(mUser.getEmail());
                break;
            case GOOGLE_LOGIN :
                mDatabase.child("users").child(userUID).child("profile").child("googleEmail").setValue(mUser.getEmail());
                profileBean.setGoogleEmail(mUser.getEmail());
                break;
            case EMAIL_LOGIN :
            default:
                mDatabase.child("users").child(userUID).child("profile").child("playIDEmail").setValue(mUser.getEmail());
                profileBean.setPlayIDEmail(mUser.getEmail());
                break;
        }

        // The OneSignal ID is written under this device's UID in the database and merged into the
        // local User copy. IDs that other devices already have in the record are kept.
        mDatabase.child("users").child(userUID).child("onesignalId").child(deviceUID).setValue(oneSignalId);

        Map<String, String> map;
        if (user.getOnesignalId() == null) {
            map = new HashMap<>();
        } else {
            map = user.getOnesignalId();
        }
        map.put(deviceUID, oneSignalId);
        user.setOnesignalId(map);

        // Update diff (db, client)
        user.setProfile(profileBean);
        // The merged local User, with the updated profile, is what gets saved to preferences. The
        // database writes above are not read back first.
        mSharedPreferencesManager.setProfile(user);

        // recordDevice is not waited on. Its callbacks are empty, and finishActivityWithSuccess
        // runs right after the call.
        PlayPass.getInstance().recordDevice(this, new PlayPass.OnRecordDeviceListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String msg) {

            }
        });

        finishActivityWithSuccess(mobileID, "Login Success");
    }

    //Add Link Account : check provider in firebase Authentication
    private void addLinkAccount() {
        if(mUser != null) {
            // Each matching provider overwrites the stored link account. With both Facebook and
            // Google linked, the one later in getProviderData order is what remains, and providers
            // other than the three are ignored.
            for (UserInfo profile : mUser.getProviderData()) {
                // Id of the provider (ex: google.com)
                Log.d("test", "ProvideId = " + profile.getProviderId() + " , UID = "+profile.getUid() + " , Email = "+profile.getEmail());
                if(profile.getProviderId().equals(FACEBOOK)) {
                    mSharedPreferencesManager.setLinkAcount(FACEBOOK_LOGIN);
                } else if(profile.getProviderId().equals(GOOGLE)) {
                    mSharedPreferencesManager.setLinkAcount(GOOGLE_LOGIN);
                } else if(profile.getProviderId().equals(PASSWORD)) {
                    mSharedPreferencesManager.setLinkAcount(EMAIL_LOGIN);
                }
            }
        }
    }

    private void finishActivityWithSuccess(String mobileID, String message) {

        manageProgressDialog(false);

        // When the host app is the game itself, success goes to the in-process sign-in callback
        // and the mobile ID is saved. Otherwise a GAME_LOGIN broadcast, restricted to the Ralvitec
        // app package, carries the result flag, the partner code and the game package. Either way
        // the screen closes.
        String appPacakename = getApplication().getPackageName();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "appPacakename : " + appPacakename);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "mGamePackageName : " + mGamePackageName);

        if(appPacakename.equals(mGamePackageName)) {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "finishActivityWithSuccess-Login at itselft with " + mobileID);
            WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            signInCallback.onSuccess(mobileID, message);
            mSharedPreferencesManager.setGameMobileID(mobileID);
        }
        else{
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "finishActivityWithSuccess-Login from other app " + mobileID);
            Intent intent = new Intent();
            intent.setAction(PlayPass.getInstance().RALVITEC_APP_PACKAGENAME + ".GAME_LOGIN");
            intent.setPackage(PlayPass.getInstance().RALVITEC_APP_PACKAGENAME);
            intent.putExtra("playpassLoginGameResult", "true");
            intent.putExtra("partnerCode", mPartnerCode);
            intent.putExtra(PlayPass.getInstance().GAMEPACKAGENAME_KEY, mGamePackageName);
            sendBroadcast(intent);
        }

        finish();
    }

    private void finishActivityWithFailure(String message) {

        // Reports the message through the shared sign-in callback, then closes this screen.
        WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
        signInCallback.onFailure(message);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the Facebook trackers created in facebookLogin.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Attached here and detached in onStop, which bounds when mUser can change. resetText then
        // reapplies every label from resources under the current configuration each time the
        // screen becomes visible.
        PlayPass.mAuth.addAuthStateListener(mAuthListener);

        resetText();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            PlayPass.mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first. The failure callback then reports "User Cancel".
        finishActivityWithFailure("User Cancel");
    }

    private void resetText() {
        // Any exception while setting labels, such as a NullPointerException from a view absent
        // from the layout, is logged, and the remaining assignments in the block are skipped.
        try{
            mTextID.setHint(R.string.signin_edittext_hint1);
            mTextPass.setHint(R.string.signin_edittext_hint2);
            mLoginPlayIDBtn.setText(R.string.signin_button);
            textForgotPassword.setText(R.string.signin_forgot_password);
            textOr.setText(R.string.signin_or);
            textSignUp.setText(R.string.signup);
            textSelectCountry.setText(R.string.select_country);
            loginButton.setText(R.string.signin_button_facebook);
            countryImg.setImageResource(R.drawable.country_device);

            signInButton.setText(R.string.common_signin_button_text_long);

        } catch(Exception e) {
            Log.d("error", e.toString());
        }

    }

    private void checkCountrySelected() {
        //detect language
        String countrySelected = mSharedPreferencesManager.getCountrySelectedID();

        // A saved country ID of "2" switches the default and resource locale to Thai. Any other
        // value, including "", leaves the current locale unchanged.
        if(!countrySelected.equals("") && countrySelected.equals("2")) {

            Configuration config = getBaseContext().getResources().getConfiguration();

            Locale locale = new Locale("th");
            Locale.setDefault(locale);
            // Configuration.setLocale exists from API 17 (JELLY_BEAN_MR1). Earlier versions set
            // the public locale field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }

            // Updates the base context's resources in place, so the resetText call right after
            // reloads the labels in the new language.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            resetText();

        }

    }

    /**
     * Any dialog already showing is dismissed first, so show=true replaces it rather than stacking
     * a second one, and show=false only hides it. Once the activity is finishing, calls do nothing
     * at all, and a dialog still showing at that point is left as it is.
     */
    private void manageProgressDialog(boolean show) {

        if (!isFinishing()) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {

                mProgressDialog.dismiss();



            }

            if (show) {

                mProgressDialog = new ProgressDialog(this);

                mProgressDialog.setMessage("Loading, Please wait...");

                mProgressDialog.setCancelable(false);

                mProgressDialog.show();

            }

        }


    }

    /**
     * Shows an alert with a single OK button whose handler is empty, so pressing it only closes
     * the dialog.
     */
    private void showMessageDialog(String title , String message) {
        // Show error message
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }
}
