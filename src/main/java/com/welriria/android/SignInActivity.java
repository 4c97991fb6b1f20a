/*
 * Runs the account sign-in screen. It offers an ID-and-password login plus Facebook and Google
 * logins, and each one has to pass both a Ralvitec login endpoint and Firebase Authentication. The
 * ID path first looks up the device IP. It then posts a request carrying an MD5 key computed over
 * its fields, and finally signs into or creates a Firebase email account derived from the returned
 * master ID. The social paths work the other way round: they sign into Firebase with the provider
 * credential first and post to the endpoint afterwards. Every successful path meets in
 * connectFirebaseDatabase, which records the user under users/<uid> in the Realtime Database and
 * saves a local profile copy. Outcomes are reported through finishActivityWithSuccess or
 * finishActivityWithFailure, while recoverable errors show a dialog and leave the screen open.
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
import android.support.v7.app.AppCompatDelegate;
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
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {
    /**
     * Photo URL written for a new database user whose Firebase account has no photo.
     */
    public static final String DEFAULT_PROFILE_URL =  "https://storage.example/v0/b/sample-app/o/ico_profile_photo.png?alt=media&token=STORAGE_TOKEN" ;

    /**
     * Login-type values saved through setUserLogIn and matched in connectFirebaseDatabase's switch
     * to decide which profile email field is written.
     */
    private static final String EMAIL_LOGIN = "EMAIL";
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String GOOGLE_LOGIN = "GOOGLE";
    private static final String PHONE_LOGIN = "PHONE";
    /**
     * Firebase provider IDs that addLinkAccount compares against each entry of the signed-in
     * user's provider data.
     */
    private static final String FACEBOOK = "facebook.com";
    private static final String GOOGLE = "google.com";
    private static final String PASSWORD = "password";

    /**
     * Created in facebookLogin and stopped in onDestroy; the profile tracker only logs first
     * names.
     */
    ProfileTracker profileTracker;
    AccessTokenTracker accessTokenTracker;
    Button signInButton;
    /**
     * Request code for the Google sign-in intent, checked in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code whose RESULT_OK makes onActivityResult finish with success and empty strings.
     */
    private static final int VERIFY_EMAIL_FROM_SIGN_IN = 901;

    /**
     * Static, so each new instance's onCreate replaces it, and other classes can reach it through
     * this one.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Only manageProgressDialog creates it; manageProgressDialog and onPause dismiss it.
     */
    public ProgressDialog mProgressDialog;

    private EditText mTextID, mTextPass;
    private Button mLoginPlayIDBtn, loginButton;
    private TextView textForgotPassword, textSignUp, textSelectCountry, textOr;
    private ImageView countryImg;
    private LinearLayout selectCountryRow, rowOr;

    //Firebase data
    private FirebaseAuth.AuthStateListener mAuthListener;
    private FirebaseAuth mAuth;
    /**
     * Assigned only by mAuthListener, so it tracks Firebase's current user only while the listener
     * is registered between onStart and onStop; connectFirebaseDatabase and addLinkAccount both
     * depend on it being set.
     */
    FirebaseUser mUser = null;
    /**
     * App key sent with every Ralvitec request: the uid extra when present and non-null, otherwise
     * the device UID.
     */
    String mUid;
    /**
     * Root database reference, fetched again in connectFirebaseDatabase before each read.
     */
    private DatabaseReference mDatabase;

    /**
     * mMasterID is set by whichever login succeeds: INFB or INGG plus the provider ID for social
     * logins, the server's master_id for ID login. It is then written to the database profile.
     */
    String mGamePackageName, mPartnerCode, mServiceID, mMasterID, mReferrer;
    AccessToken accessToken;
    CallbackManager callbackManager;
    /**
     * The ID exactly as typed, kept for the verify-email screen and the playIDEmail profile field.
     */
    private String mRealEmailUser;
    /**
     * Set from isValidMobile on each ID login; later handlers use it to choose PHONE_LOGIN over
     * EMAIL_LOGIN.
     */
    private boolean mIsLoginByMobileNumber = false;
    /**
     * From the isBindAcc extra; when true the game mobile ID is not saved locally on success.
     */
    boolean mIsForBindAcc;
    /**
     * Guards the early success report in connectFirebaseDatabase so it fires once per activity
     * instance.
     */
    private boolean mIsSignInReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the setting is in force when the
        // layout's drawables inflate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);

        // Initialises the Facebook SDK before facebookLogin creates the callback manager, trackers
        // and LoginManager callback.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.signin_layout);
        mAuth = FirebaseAuth.getInstance();

        // Each extra falls back to a default when it is missing or null. The game package name and
        // referrer have no fallback and stay null when absent, which sends finish results down the
        // broadcast branch.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            mPartnerCode = (extras.containsKey("partnerCode") && extras.getString("partnerCode") != null) ? extras.getString("partnerCode") : PlaypassConstant.PLAYPASS_PARTNERCODE;
            mServiceID = (extras.containsKey("serviceID") && extras.getString("serviceID")!= null) ? extras.getString("serviceID") : PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = (extras.containsKey("uid") && extras.getString("uid") != null) ? extras.getString("uid") : WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());
            mGamePackageName = extras.getString(PlayPass.GAMEPACKAGENAME_KEY);
            mReferrer = extras.getString("referrer");
            mIsForBindAcc = extras.getBoolean("isBindAcc", false);
        }else{
            mPartnerCode = PlaypassConstant.PLAYPASS_PARTNERCODE;
            mServiceID = PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());
            mIsForBindAcc = false;
        }
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "Singin Activity");
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "PartnerCode : "+mPartnerCode);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "ServiceID : "+mServiceID);

        mSharedPreferencesManager = new SharedPreferencesManager(this);
        // Keeps mUser in step with Firebase's current user; it is added in onStart and removed in
        // onStop, so changes while stopped are not seen.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                mUser = firebaseAuth.getCurrentUser();
                if (mUser != null) {
                    // User is signed in
                    Log.d("login", "onAuthStateChanged:signed_in:" + mUser.getUid());
                } else {
                    // User is signed out
                    Log.d("login", "onAuthStateChanged:signed_out");
                    mUser = null;
                }
            }
        };
        // Order matters here. googleLogin looks up signInButton, which bindLayoutView then hides
        // for games, so bindLayoutView must come after it. checkCountrySelected runs last because
        // its resetText relabels the bound views.
        facebookLogin();
        googleLogin();
        bindLayoutView();
        checkCountrySelected();

    }

    /**
     * Sets up the Facebook path. LoginManager results reach the registered callback only because
     * onActivityResult forwards every result to callbackManager. Success continues to Firebase via
     * handleFacebookAccessToken.
     */
    private void facebookLogin() {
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
                if (oldProfile != null){
                    Log.d("facebook","oldProfile = "+oldProfile.getFirstName());
                }
                if (currentProfile != null){
                    Log.d("facebook","currentProfile = "+currentProfile.getFirstName());
                }
            }
        };

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("Success", "Login");
                handleFacebookAccessToken(loginResult);

            }

            @Override
            public void onCancel() {
                // Cancel and error both toast through Contextor's context and end the activity;
                // the failure text is "user cancel" or the exception's toString.
                Toast.makeText(Contextor.getInstance().getContext(), "Login Cancel", Toast.LENGTH_LONG).show();
                finishActivityWithFailure("user cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(Contextor.getInstance().getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                finishActivityWithFailure(exception.toString());
            }
        });
    }

    /**
     * Requests an ID token for the web client ID in resources, which firebaseAuthWithGoogle later
     * turns into a Firebase credential, along with email and the listed scopes. enableAutoManage
     * ties the client's connection to this activity's lifecycle, and its connection-failure
     * listener does nothing.
     */
    private void googleLogin(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id_2))
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .requestScopes(new Scope(Scopes.PLUS_ME))
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // A click shows the progress dialog and launches Google's account picker; the outcome
        // returns through onActivityResult under RC_SIGN_IN.
        signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageProgressDialog(true);
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
    }

    /**
     * Binds the views. When isGame is true, only the ID and password fields and their button stay
     * visible; INVISIBLE keeps the hidden views' space in the layout.
     */
    private void bindLayoutView(){
        mTextID = (EditText) findViewById(R.id.txtID);
        mTextPass = (EditText) findViewById(R.id.txtPass);
        mLoginPlayIDBtn = (Button) findViewById(R.id.loginPlayIDBtn);
        loginButton = (Button) findViewById(R.id.login_button);
        selectCountryRow = (LinearLayout) findViewById(R.id.selectCountryRow);
        textForgotPassword = (TextView) findViewById(R.id.textForgotPassword);
        textOr = (TextView) findViewById(R.id.textOr);
        textSignUp = (TextView) findViewById(R.id.textSignUp);
        textSelectCountry = (TextView) findViewById(R.id.textSelectCountry);
        countryImg = (ImageView) findViewById(R.id.countryImg);
        rowOr = (LinearLayout) findViewById(R.id.rowOr);
        if(PlayPass.getInstance().isGame(this)){
            textForgotPassword.setVisibility(View.INVISIBLE);
            textSignUp.setVisibility(View.INVISIBLE);
            // textOr and rowOr are checked for null so a layout without them still works; the
            // other views are used without a check.
            if(textOr != null)
                textOr.setVisibility(View.INVISIBLE);
            if(rowOr != null)
                rowOr.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
            signInButton.setVisibility(View.INVISIBLE);
            selectCountryRow.setVisibility(View.INVISIBLE);
        }
        // Must come after the lookups above, since the listeners attach to these fields.
        listenerClickViewEvent();
    }

    /**
     * Opens the password-reset screen; the View parameter lets it serve as a click handler.
     */
    public void forgotPassword(View v){
        Intent i = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
        startActivity(i);
    }

    /**
     * Callback pair for showDialog: onCompleted receives the typed text, and onCancel fires on the
     * Cancel button.
     */
    public interface OnShowDialogListener {
        public void onCompleted(String email);
        public void onCancel();
    }

    /**
     * Builds and shows an email input dialog. OK passes the text unchecked, so an empty string can
     * reach onCompleted. Cancel calls onCancel before closing, and dismissing with back or an
     * outside touch calls neither callback.
     */
    public void showDialog (Context context, final OnShowDialogListener l ) {
        final EditText inputUser;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Email to sent password reset email");
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);

        inputUser = new EditText(context);
        inputUser.setInputType(InputType.TYPE_CLASS_TEXT);
        inputUser.setHint("Email");

        linear.addView(inputUser);

        builder.setView(linear);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                l.onCompleted(inputUser.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                l.onCancel();
                dialog.cancel();
            }
        });

        builder.show();

    }

    private void listenerClickViewEvent(){

        // An empty ID or password only shows a toast. Otherwise the ID is classified and the IP
        // lookup and login chain start with the current uid, partner code and service ID.
        mLoginPlayIDBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String textID = mTextID.getText().toString();
                String textPass = mTextPass.getText().toString();

                boolean isLogIn = true;
                if (textID.equals("") || textPass.equals("")) {
                    isLogIn = false;
                    Toast.makeText(Contextor.getInstance().getContext() , "Please fill required area." , Toast.LENGTH_SHORT).show();
                } else {
                    isLogIn = true;
                }

                if (isLogIn) {
                    // Set before the asynchronous chain starts, because the success handlers read
                    // it later to pick the stored login type.
                    mIsLoginByMobileNumber = isValidMobile(textID);
                    loginWithRalvitecAPIFlow(textID,textPass,mUid,mPartnerCode,mServiceID);
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts Facebook login with these read permissions; the result comes back through
                // onActivityResult into the callback registered in facebookLogin.
                LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("email", "public_profile", "user_friends"));
            }
        });

        selectCountryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignInActivity.this,LanguageActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Fetches the listed Graph fields for the logged-in user asynchronously, then passes the reply
     * JSON and the same Facebook token on to loginFacebookWithRalvitecAPI.
     */
    private void getFacebookUserDetail(final AccessToken token, LoginResult loginResult){
        GraphRequest fb_grapg_request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                loginFacebookWithRalvitecAPI(token, object, response);
            }
        });
        Bundle parameters = new Bundle();
        // These names must match the keys facebookLoginFields reads; a field the user did not
        // grant is absent and ends up as an empty string.
        parameters.putString("fields", "id,name,first_name,last_name,link,birthday,gender,email,timezone,locale,is_verified");
        fb_grapg_request.setParameters(parameters);
        fb_grapg_request.executeAsync();
    }


    /**
     * The signed fields of the company's Facebook login, from the Graph "me" reply.
     */
    static List<NameValuePair> facebookLoginFields(String facebookUserId, JSONObject facebookobject, String serviceID, String uid){
        // LinkedHashMap keeps insertion order, so the order of these puts is the order
        // createRalvitecAPIKey sees and the order of the returned pairs. optString yields "" for
        // any missing key, so a sparse Graph reply still produces every field.
        LinkedHashMap<String,String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMID , facebookUserId);
        // Name and first name both take first_name; the requested full "name" field is not sent.
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMNAME , facebookobject.optString("first_name"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMFIRSTNAME , facebookobject.optString("first_name"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLASTNAME , facebookobject.optString("last_name"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLINK , facebookobject.optString("link"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMBIRTHDAY , facebookobject.optString("birthday"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMGENDER , facebookobject.optString("gender"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMEMAIL , facebookobject.optString("email"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMTIMEZONE , facebookobject.optString("timezone"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLOCAL , facebookobject.optString("locale"));
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMVERIFY , facebookobject.optString("is_verified"));
        // IP goes as an empty string on this path, unlike the ID login, which looks it up first.
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMIP , "");
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMGAMEID  , serviceID);
        // Master ID is INFB followed by the Facebook user ID; loginFacebookWithRalvitecAPI builds
        // the same value itself for mMasterID.
        linkedHashTreeMap.put(PlaypassConstant.FB_PARAMMASTERID  , PlaypassConstant.INFB+facebookUserId);
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, uid);

        // The key is computed before KEY_PARAMNAME is added, so it covers every earlier field but
        // not itself; its MD5 is then appended last.
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));
        return WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
    }

    /**
     * Posts the Facebook fields to the live or test login URL chosen by MIS_API_LIVE_ZONE. An
     * error_code of 0 stores the master ID and login type and moves on to the database step.
     * 10002, 10003 and 30004 end the activity with the code as the failure. Any other code shows
     * the 40000 message and keeps the screen open. Every non-success branch logs out of Facebook.
     */
    private void loginFacebookWithRalvitecAPI(AccessToken token, JSONObject facebookobject, GraphResponse response){
        manageProgressDialog(true);

        // Built before the request but copied into mMasterID only on success, so a failed attempt
        // leaves the previous value in place.
        String masterID  = PlaypassConstant.INFB+token.getUserId();
        try{
            List<NameValuePair> nameValuePairs = facebookLoginFields(token.getUserId(), facebookobject, mServiceID, mUid);

            String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_FACEBOOK_LOGIN_API;
            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    manageProgressDialog(false);
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());
                    if(response.get("error_code").getAsInt() == 0){
                        //Success
                        mMasterID = masterID;
                        // inmd is the mobile ID handed to the database step; for games it is
                        // stored locally and reported to the sign-in callback.
                        String mobileID = response.get("inmd").getAsString();
                        mSharedPreferencesManager.setUserLogIn(FACEBOOK_LOGIN);
                        connectFirebaseDatabase(mobileID);
                        addLinkAccount();
                    }else if(response.get("error_code").getAsInt() == 10002 || response.get("error_code").getAsInt() == 10003 || response.get("error_code").getAsInt() == 30004){
                        finishActivityWithFailure(response.get("error_code").getAsString());
                        signoutFacebook();
                    }else{
                        manageProgressDialog(false);
                        // The text is looked up by the name formed from the ralvitec_error_prefix
                        // string followed by 40000, the same fallback the other endpoints use.
                        showMessageDialog("Game Center", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext() , getString(R.string.ralvitec_error_prefix)+"40000"));
                        signoutFacebook();
                    }
                }

                @Override
                public void onFailure(String message) {
                    super.onFailure(message);
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                    Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                    manageProgressDialog(false);
                    finishActivityWithFailure(message);
                    signoutFacebook();
                }
            });
        }catch (Exception e){
            // This catch covers failures while building or sending the request, not ones raised
            // later inside the callbacks.
            e.printStackTrace();
            manageProgressDialog(false);
            finishActivityWithFailure(e.getMessage());
            signoutFacebook();
        }

    }

    /**
     * Returns true for any string of 6 to 13 characters that is not made only of ASCII letters.
     * For example, "0812345678" (10 digits) is true, "abcdefg" (all letters) is false, "12345" (5
     * characters) is false, and a mixed string such as "ab12cd" is true.
     */
    private boolean isValidMobile(String phone)
    {
        return !Pattern.matches("[a-zA-Z]+", phone) && (phone.length() >= 6 && phone.length() <= 13);
    }

    /**
     * Entry point of the ID login; the IP has to be known first because it is one of the keyed
     * fields.
     */
    private void loginWithRalvitecAPIFlow(final String id, final String token, final String appkey, final String partnerCode, final String serviceID){
        getIPAddress(id,token,appkey,partnerCode,serviceID);
    }

    /**
     * Asks MIS_API_GET_IP_URL for the device's address with no parameters. A reply with an "IP"
     * field continues to loginWithRalvitecAPI. A reply without it goes to onFailure with the reply
     * text, which only shows the 40000 message, so no login is attempted and the screen stays
     * open.
     */
    private void getIPAddress(final String id, final String token, final String appkey, final String partnerCode, final String serviceID){
        RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
        httpRequestForGetIP.sendRequest(PlaypassConstant.MIS_API_GET_IP_URL, null, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject object) {
                if(object.has("IP")){
                    String ip = object.get("IP").getAsString();
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "loginWithRalvitecAPIFlow - getIPAddress : "+ip);
                    loginWithRalvitecAPI(id,token,appkey,partnerCode,serviceID,ip);
                }else{
                    onFailure(object.toString());
                }
            }
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                showMessageDialog("Game Center", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext() , getString(R.string.ralvitec_error_prefix)+"40000"));
            }
        });
    }

    /**
     * Signs in with ID and password. The password is sent only as its MD5, together with the app
     * key, partner code, service ID, current date-time and IP, and the key over all of these is
     * added last. On success the Firebase credentials are derived from the returned master_id and
     * the flow continues in authenticateWithFirebase.
     */
    private void loginWithRalvitecAPI(String id, String token, String appkey, String partnerCode, String serviceID, String ip) {
        // Stored before the request so that the verify-email branch and the later profile writes
        // have the ID as typed.
        mRealEmailUser = id;
        manageProgressDialog(true);

        LinkedHashMap<String,String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.ID_PARAMNAME, id);
        linkedHashTreeMap.put(PlaypassConstant.TOKEN_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(token));
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, appkey);
        linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, partnerCode);
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, serviceID);
        linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());
        linkedHashTreeMap.put(PlaypassConstant.IP_PARAMNAME, ip);
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_LOGIN_API;
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());
                try{
                    // Any exception while reading the reply is caught below and shown as a generic
                    // error dialog. This includes a missing error_code or inmd, or a master_id
                    // without a dot.
                    if(response.get("error_code").getAsInt() == 0){
                        //Success
                        if(mIsLoginByMobileNumber){
                            mSharedPreferencesManager.setUserLogIn(PHONE_LOGIN);
                        }else{
                            mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                        }

                        mMasterID = response.get("master_id").getAsString();
                        // The Firebase password is the second dot-separated part of the master ID,
                        // so "a.b.c" gives "b". The Firebase email is the whole master ID plus
                        // EMAIL_ADDRESS_FOR_REGISTER_IN_FIREBASE, so the typed password never
                        // reaches Firebase.
                        String textPass = mMasterID.split("\\.")[1];
                        String email = response.get("master_id").getAsString()+PlaypassConstant.EMAIL_ADDRESS_FOR_REGISTER_IN_FIREBASE;
                        String mobileID = response.get("inmd").getAsString();
                        authenticateWithFirebase(email, textPass, mobileID);
                        // Runs as soon as authenticateWithFirebase returns, not when its
                        // asynchronous work completes.
                        mSharedPreferencesManager.removeEmailWaittingForVerify();
                    }else if(response.get("error_code").getAsInt() == 20003 || response.get("error_code").getAsInt() == 20004 || response.get("error_code").getAsInt() == 30001){
                        manageProgressDialog(false);
                        showMessageDialog("Game Center", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext() , getString(R.string.ralvitec_error_prefix)+response.get("error_code").getAsString()));
                    }else if(response.get("error_code").getAsInt() == 20008 || response.get("error_code").getAsInt() == 20009){
                        // 20008 and 20009 open VerifyEmailActivity with the typed ID, and this
                        // screen stays open underneath.
                        manageProgressDialog(false);
                        intentToVerifyEmailActivity();

                    }else if(response.get("error_code").getAsInt() == 30004 || response.get("error_code").getAsInt() == 10003){
                        // 30004 and 10003 end the activity with the code as the failure message.
                        manageProgressDialog(false);
                        finishActivityWithFailure(response.get("error_code").getAsString());
                    }else{
                        manageProgressDialog(false);
                        showMessageDialog("Game Center", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext() , getString(R.string.ralvitec_error_prefix)+"40000"));
                    }
                }catch (Exception e){
                    manageProgressDialog(false);
                    showMessageDialog("Game Center", "Error occurred. Please try again.");
                }

            }

            @Override
            public void onFailure(String message) {
                // A transport failure shows both a toast and a dialog with the message, and keeps
                // the screen open for another try.
                super.onFailure(message);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                showMessageDialog(getString(R.string.playpass_title_dialog), message);
                manageProgressDialog(false);
            }
        });
    }

    /**
     * Passes the typed ID under "email" and starts the screen with startActivity.
     */
    private void intentToVerifyEmailActivity(){
        Intent i = new Intent(SignInActivity.this, VerifyEmailActivity.class);
        i.putExtra("email", mRealEmailUser);
        startActivity(i);
    }


    /**
     * Asks Firebase which sign-in providers exist for the derived email. One or more providers
     * means the account exists, so it is signed into. Zero providers, a failed query or a thrown
     * exception all lead to registration, so a failed lookup still tries to create the account.
     */
    private void authenticateWithFirebase(final String email, final String textPass, final String mobileID){
        try{
            mAuth.fetchProvidersForEmail(email)
                    .addOnCompleteListener(new OnCompleteListener<ProviderQueryResult>() {
                        @Override
                        public void onComplete(@NonNull Task<ProviderQueryResult> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult().getProviders().size() >= 1) {
                                    // Then email is exist in our Firebase Project
                                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"This email Alrady registed in firebase");
                                    loginFirebaseWithEmail(email,textPass,mobileID);
                                } else {
                                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"This email doesn't regist in firebase yet");
                                    registerWithFirebase(email,textPass,mobileID);
                                }
                            }else{
                                Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Something wrong - Error in step check email regist in firebase yet ");
                                registerWithFirebase(email,textPass,mobileID);
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Something wrong - Error in step check email regist in firebase yet ");
            registerWithFirebase(email,textPass,mobileID);
        }
    }

    /**
     * Signs into the derived Firebase account. On failure, the exception message is shown in a
     * toast and returned to the caller as the failure reason.
     */
    private void loginFirebaseWithEmail(final String textID, final String textPass, final String mobileID){
        try{
            mAuth.signInWithEmailAndPassword(textID, textPass).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (!task.isSuccessful()) {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Login With firebase - signInWithEmail:Not Successful : "+task.getException());
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        finishActivityWithFailure(task.getException().getMessage());
                        manageProgressDialog(false);
                    } else {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Login With firebase - signInWithEmail:Successful : ");
                        if(mIsLoginByMobileNumber){
                            mSharedPreferencesManager.setUserLogIn(PHONE_LOGIN);
                        }else{
                            mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                        }
                        // The derived email and password are what get saved here, not the typed ID
                        // and password.
                        mSharedPreferencesManager.setUserEmail(textID);
                        mSharedPreferencesManager.setUserPassword(textPass);
                        // connectFirebaseDatabase reads mUser, which the auth state listener
                        // updates when this sign-in changes the current user.
                        connectFirebaseDatabase(mobileID);
                        addLinkAccount();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Login With firebase - signInWithEmail:Not Successful : "+e.getMessage());
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finishActivityWithFailure(e.getMessage());
            manageProgressDialog(false);
        }
    }

    /**
     * Creates the Firebase account, then signs into it explicitly. On success it runs the same
     * local saves and follow-up steps as loginFirebaseWithEmail.
     */
    private void registerWithFirebase(final String email, final String textPass, final String mobileID){
        manageProgressDialog(true);
        try{
            mAuth.createUserWithEmailAndPassword(email, textPass).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("test", "createUserWithEmail:onComplete:" + task.isSuccessful());
                    if (!task.isSuccessful()) {
                        String taskString = task.getException().toString();
                        // The shown error text is the part of the exception's toString between the
                        // first and second colon, so "SomeException: Bad email." yields " Bad
                        // email.".
                        taskString = taskString.split(":")[1];
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + taskString, Toast.LENGTH_SHORT).show();
                        finishActivityWithFailure(taskString);
                        manageProgressDialog(false);
                    }
                    // The two isSuccessful checks are separate ifs but mutually exclusive, so
                    // exactly one branch runs; the same pattern repeats in the nested sign-in
                    // below.
                    if (task.isSuccessful()) {
                        mAuth.signInWithEmailAndPassword(email, textPass).addOnCompleteListener(SignInActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {

                                Log.d("test", "signUpWithEmail:onComplete:" + task.isSuccessful());
                                if (!task.isSuccessful()) {
                                    Log.w("test", "signUpWithEmail", task.getException());
                                    Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                    finishActivityWithFailure(task.getException().getMessage());
                                    manageProgressDialog(false);
                                }
                                if (task.isSuccessful()) {
                                    if(mIsLoginByMobileNumber){
                                        mSharedPreferencesManager.setUserLogIn(PHONE_LOGIN);
                                    }else{
                                        mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                                    }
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
        }catch (Exception e){
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finishActivityWithFailure(e.getMessage());
            manageProgressDialog(false);
        }
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in. Only after
     * Firebase accepts it are the Graph profile fetched and the Ralvitec step run, and the
     * progress dialog stays up until the endpoint replies.
     */
    private void handleFacebookAccessToken(LoginResult facebookLoginResult){
        AccessToken token = facebookLoginResult.getAccessToken();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "Facebook User ID : "+ token.getUserId());
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "Facebook Token ID received");
        manageProgressDialog(true);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        try{
            mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("facebook", "signInWithCredential:onComplete:" + task.isSuccessful());
                    if (!task.isSuccessful()) {
                        Log.w("test", "signInWithCredential", task.getException());
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        manageProgressDialog(false);
                        finishActivityWithFailure(task.getException().getMessage());
                    }
                    if (task.isSuccessful()) {
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication Facebook Success." , Toast.LENGTH_SHORT).show();
                        getFacebookUserDetail(token, facebookLoginResult);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            manageProgressDialog(false);
            finishActivityWithFailure(e.getMessage());
        }
    }



    /**
     * Opens sign-up and forwards every value this screen received, so the sign-up flow runs with
     * the same partner, service, package, referrer, uid and bind setting.
     */
    public void goSignUp(View v){
        Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
        i.putExtra("partnerCode", mPartnerCode);
        i.putExtra("serviceID", mServiceID);
        i.putExtra(PlayPass.GAMEPACKAGENAME_KEY, mGamePackageName);
        i.putExtra("referrer", mReferrer);
        i.putExtra("uid", mUid);
        i.putExtra("isBindAcc", mIsForBindAcc);
        startActivity(i);
    }

    /**
     * Google sign-out is delegated to SignOutGoogleActivity; NEW_TASK is required because callers
     * pass the application context rather than an activity.
     */
    private void signoutGoogle(Context context){
        Intent i = new Intent(context, SignOutGoogleActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void signoutFacebook(){
        // Clears Facebook's current login so a later attempt does not reuse it.
        LoginManager.getInstance().logOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to Facebook's callbackManager first, which is how Facebook logins
        // reach the callback registered in facebookLogin; the request-code checks below then
        // handle Google and verify-email results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A successful Google result dismisses the button's dialog and continues to Firebase.
            // Any other result, including the user backing out, ends the activity with the status
            // message as the failure reason.
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "Google Account ID : " + account.getId());
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "Google Token ID received");
                manageProgressDialog(false);
                firebaseAuthWithGoogle(account);
            } else {
                Toast.makeText(Contextor.getInstance().getContext() , "result = " + result.getStatus().getStatusMessage() , Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
                finishActivityWithFailure(result.getStatus().getStatusMessage());
            }
        }else if(requestCode == VERIFY_EMAIL_FROM_SIGN_IN && resultCode == RESULT_OK){
            finishActivityWithSuccess("","");
        }
    }

    /**
     * Signs into Firebase using the Google ID token alone, passing null for the access token.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("login", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        try{
            mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("login", "signInWithCredential:onComplete:" + task.isSuccessful());
                    if (!task.isSuccessful()) {
                        Log.w("login", "signInWithCredential", task.getException());
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        finishActivityWithFailure(task.getException().getMessage());
                        manageProgressDialog(false);
                    }
                    if (task.isSuccessful()) {
                        // Stored here and again after the endpoint succeeds.
                        mSharedPreferencesManager.setUserLogIn(GOOGLE_LOGIN);
                        getGooglePlusProfile(acct);
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication Google+ Success." , Toast.LENGTH_SHORT).show();
                        manageProgressDialog(false);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finishActivityWithFailure(e.getMessage());
            manageProgressDialog(false);
        }

    }

    private void getGooglePlusProfile(final GoogleSignInAccount acct){
        loginGoogleWithRalvitecAPI(acct);
    }

    /**
     * Builds the Google login request. Only the ID, email, names, photo URL and master ID come
     * from the account. Verified-email, gender and mobile status go as "0", and link, locale, the
     * mobile fields and IP go as empty strings.
     */
    private void loginGoogleWithRalvitecAPI(GoogleSignInAccount google_acct){
        manageProgressDialog(true);

        LinkedHashMap<String,String> linkedHashTreeMap = new LinkedHashMap<>();
        // Master ID is INGG followed by the Google account ID.
        String masterID = PlaypassConstant.INGG+google_acct.getId();
        // The access-token field is the MD5 of the ID token, a separator and the current
        // millisecond string, so it differs on every call even for the same account.
        String googleTokenID =  WelriRiaInternal.getInstance().ralvitec_MD5(google_acct.getIdToken() + PlaypassConstant.MIS_API_CHARACTER_SEPARATE_GOOGLETOKEN + WelriRiaInternal.getInstance().getMillisecondString());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMID , google_acct.getId());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMEMAIL , google_acct.getEmail());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMVEREMAIL , "0");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMNAME , google_acct.getDisplayName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGIVENNAME , google_acct.getGivenName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMFAMILYNAME , google_acct.getFamilyName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLINK , "");
        // Accounts without a picture have a null photo URL, which is sent as an empty string.
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMPICTURE , google_acct.getPhotoUrl() == null ? "" : google_acct.getPhotoUrl().toString());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGENDER , "0");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLOCALE , "");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILE , "");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILECOUNTRY , "");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILESTATUS , "0");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMACCESSTOKEN , googleTokenID);
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMIPADDRESS, "");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLOGINDATE, WelriRiaInternal.getInstance().getDateTime());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGAMEID, mServiceID);
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMASTERID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, mUid);

        // Same key rule as the other logins: the key is computed over every field so far, then its
        // MD5 is appended under KEY_PARAMNAME.
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL : PlaypassConstant.MIS_API_LOGIN_TEST_URL) + PlaypassConstant.MIS_API_GOOGLE_LOGIN_API;
        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                manageProgressDialog(false);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());

                // A reply without error_code is treated as a failure that ends the activity and
                // signs out of Google.
                if(response.has("error_code")){
                    if(response.get("error_code").getAsInt() == 0){
                        //Success
                        mMasterID = masterID;
                        String mobileID = response.get("inmd").getAsString();
                        mSharedPreferencesManager.setUserLogIn(GOOGLE_LOGIN);
                        connectFirebaseDatabase(mobileID);
                        addLinkAccount();
                    }else if(response.get("error_code").getAsInt() == 10002 || response.get("error_code").getAsInt() == 10003 || response.get("error_code").getAsInt() == 30004){
                        finishActivityWithFailure(response.get("error_code").getAsString());
                        signoutGoogle(getApplicationContext());
                    }else{
                        showMessageDialog("Game Center", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext() , getString(R.string.ralvitec_error_prefix)+"40000"));
                        signoutGoogle(getApplicationContext());
                    }

                }else{
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login failure, please try again.");
                    Toast.makeText(Contextor.getInstance().getContext(), "Login failure, please try again." , Toast.LENGTH_SHORT).show();
                    manageProgressDialog(false);
                    finishActivityWithFailure("Login failure, please try again.");
                    signoutGoogle(getApplicationContext());
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + message);
                Toast.makeText(Contextor.getInstance().getContext(), message, Toast.LENGTH_SHORT).show();
                manageProgressDialog(false);
                finishActivityWithFailure(message);
                signoutGoogle(getApplicationContext());
            }
        });
    }

    /**
     * Final step of every login. For a game, the first call reports success at once through
     * saveDataToSharedPreferenceBeforeFirebase. Once OneSignal supplies its ID, the user's node is
     * read once. A missing node is created in a single update; an existing node is updated field
     * by field and mirrored into a local User that is saved.
     */
    private void connectFirebaseDatabase(final String mobileID){
        // A new user comes through here twice; the game hears of the sign-in once.
        if(PlayPass.getInstance().isGame(this) && !mIsSignInReported) {
            mIsSignInReported = true;
            OneSignal.setSubscription(false);
            saveDataToSharedPreferenceBeforeFirebase(mobileID);
        }
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String oneSignalId, final String registrationId) {
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"OneSignal ID:" + oneSignalId);
                if (registrationId != null)
                    Log.d("debug", "registrationId:" + registrationId);
                else
                    Log.d("debug", "registrationId: null");

                // mUser must be set by the time OneSignal answers; otherwise the login ends with
                // "Null User".
                if (mUser != null) {
                    final String userUID = mUser.getUid();
                    final String deviceUID = WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());

                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    mDatabase.child("users").child(userUID).addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    if (!dataSnapshot.exists()){
                                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"New user In firebase");
                                        // All five values go in one updateChildren call with full
                                        // paths, so they are written together, and an error ends
                                        // the login with the database message.
                                        Map<String, Object> userLogin = new HashMap<String, Object>();
                                        userLogin.put("users/" + userUID + "/onesignalId/" + deviceUID, oneSignalId);
                                        userLogin.put("users/" + userUID + "/online/", true);
                                        userLogin.put("users/" + userUID + "/photoURL/", mUser.getPhotoUrl() == null ? DEFAULT_PROFILE_URL : mUser.getPhotoUrl().getSchemeSpecificPart().startsWith("https:") ? mUser.getPhotoUrl().getSchemeSpecificPart() : "https:" +mUser.getPhotoUrl().getSchemeSpecificPart());
                                        userLogin.put("users/" + userUID + "/profile/name/", mUser.getDisplayName() == null ? "" : mUser.getDisplayName());
                                        userLogin.put("users/" + userUID + "/profile/"+ PlaypassConstant.KEYNAME_MASTER_ID_IN_FIREBASE +"/", mMasterID);
                                        mDatabase.updateChildren(userLogin , new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if(databaseError != null){
                                                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG , databaseError.getMessage());
                                                    finishActivityWithFailure(databaseError.getMessage());
                                                }else{
                                                    // Running again after the write finds the node, so
                                                    // the existing-user branch then fills the provider
                                                    // email field and saves the local profile.
                                                    connectFirebaseDatabase(mobileID);
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG ,"Old user In firebase");
                                        final User user = dataSnapshot.getValue(User.class);
                                        // A node without a profile yields null here, so a fresh
                                        // ProfileBean is used instead.
                                        User.ProfileBean profileBean = user.getProfile();
                                        if (profileBean == null)
                                            profileBean = new User.ProfileBean();
                                        // The stored login type picks the email field. The default
                                        // case shares the ID-login branch, so an unknown or empty
                                        // type writes playIDEmail from the typed ID.
                                        String userLogIn = mSharedPreferencesManager.getUserLogIn();
                                        switch (userLogIn){
                                            case FACEBOOK_LOGIN:
                                                mDatabase.child("users").child(userUID).child("profile").child("facebookEmail").setValue(mUser.getEmail());
                                                profileBean.setFacebookEmail(mUser.getEmail());
                                                break;
                                            case GOOGLE_LOGIN:
                                                mDatabase.child("users").child(userUID).child("profile").child("googleEmail").setValue(mUser.getEmail());
                                                profileBean.setGoogleEmail(mUser.getEmail());
                                                break;
                                            default:    case PHONE_LOGIN:    case EMAIL_LOGIN:
                                                mDatabase.child("users").child(userUID).child("profile").child("playIDEmail").setValue(mRealEmailUser);
                                                profileBean.setPlayIDEmail(mRealEmailUser);
                                        }
                                        // Each field is written separately and mirrored into
                                        // profileBean, so the saved local profile matches what was
                                        // sent without reading the node again.
                                        mDatabase.child("users").child(userUID).child("profile").child(PlaypassConstant.KEYNAME_MASTER_ID_IN_FIREBASE).setValue(mMasterID);
                                        profileBean.setRalvitec_masterID(mMasterID);
                                        mDatabase.child("users").child(userUID).child("onesignalId").child(deviceUID).setValue(oneSignalId);
                                        // The device's OneSignal ID is added to whatever map the
                                        // node already had, keyed by device UID, so entries for
                                        // other devices are kept.
                                        Map<String, String> map;
                                        if (user.getOnesignalId() == null)
                                            map = new HashMap<>();
                                        else
                                            map = user.getOnesignalId();
                                        map.put(deviceUID, oneSignalId);

                                        user.setOnesignalId(map);
                                        user.setProfile(profileBean);
                                        mSharedPreferencesManager.setProfile(user);

                                        // recordDevice's outcome is ignored; both handlers are
                                        // empty.
                                        PlayPass.getInstance().recordDevice(SignInActivity.this, new PlayPass.OnRecordDeviceListener() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailure(String msg) {

                                            }
                                        });


                                        // For a game, success was already reported before the
                                        // read, so only non-game apps finish with success here,
                                        // passing the endpoint's mobile ID.
                                        if(!PlayPass.getInstance().isGame(SignInActivity.this)){
                                            finishActivityWithSuccess(mobileID,"Login Success");
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Getting the user failed, log a message
                                    Log.w("testdb", "getUser:onCancelled", databaseError.toException());
                                    // A cancelled read ends the login with the database error
                                    // message.
                                    manageProgressDialog(false);
                                    finishActivityWithFailure(databaseError.getMessage());
                                }
                            });

                    // The dialog is closed and the activity finished as soon as the read is
                    // queued, without waiting for onDataChange.
                    manageProgressDialog(false);
                    finish();
                }
                else
                    finishActivityWithFailure("Null User");
            }
        });
    }

    /**
     * Only logs its name; none of its parameters is read.
     */
    private void insertUserProfileToFirebase(String userUID, String deviceUID, String oneSignalId, String mobileID, String masterID){

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "insertUserProfileToFirebase");

    }

    /**
     * Only logs its name; none of its parameters is read.
     */
    private void updateUserDataIntoUserClass(DataSnapshot dataSnapshot, String userUID, String deviceUID, String oneSignalId, String mobileID, String masterID){
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "updateUserDataIntoUserClass");
    }

    /**
     * Walks the Firebase user's provider entries and calls setLinkAcount with the matching login
     * type for each Facebook, Google or password entry. Other provider IDs are skipped, and
     * nothing happens when mUser is null.
     */
    private void addLinkAccount(){
        if (mUser != null) {
            // Record which providers are linked to this account
            for (UserInfo profile : mUser.getProviderData()) {
                String email = profile.getEmail();
                Log.d("test", "ProvideId = " + profile.getProviderId() + " , UID = " + profile.getUid() + " , Email = " + email);
                if (profile.getProviderId().equals(FACEBOOK)) {
                    mSharedPreferencesManager.setLinkAcount(FACEBOOK_LOGIN);
                } else if (profile.getProviderId().equals(GOOGLE)) {
                    mSharedPreferencesManager.setLinkAcount(GOOGLE_LOGIN);
                } else if (profile.getProviderId().equals(PASSWORD)) {
                    mSharedPreferencesManager.setLinkAcount(EMAIL_LOGIN);
                }
            }
        }
    }



    /**
     * Reports success and closes the activity. When this app's package equals the game package
     * passed in, the in-process sign-in callback gets the mobile ID and message, and the mobile ID
     * is stored unless binding. Otherwise a GAME_LOGIN broadcast goes to the Ralvitec app package
     * with "true", the partner code and the game package. A null game package always takes the
     * broadcast branch.
     */
    private void finishActivityWithSuccess(String mobileID , String message){
        manageProgressDialog(false);
        String appPacakename = getApplication().getPackageName();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "appPacakename : "+appPacakename);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "mGamePackageName : "+mGamePackageName);
        if(appPacakename.equals(mGamePackageName)){
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "finishActivityWithSuccess-Login at itselft with "+mobileID);
            WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            if(signInCallback != null){
                signInCallback.onSuccess(mobileID,message);
            }else{
                // Without a registered callback, an error dialog is requested, but finish() below
                // still runs.
                showMessageDialog("Error!" , "Please restart app and try again.");
            }
            if(!mIsForBindAcc) {
                mSharedPreferencesManager.setGameMobileID(mobileID);
            }
        }else{
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "finishActivityWithSuccess-Login from other app "+mobileID);
            Intent intent = new Intent();
            intent.setAction(PlayPass.RALVITEC_APP_PACKAGENAME + ".GAME_LOGIN");
            intent.setPackage(PlayPass.RALVITEC_APP_PACKAGENAME);
            intent.putExtra("playpassLoginGameResult","true");
            intent.putExtra("partnerCode",mPartnerCode);
            intent.putExtra(PlayPass.GAMEPACKAGENAME_KEY,mGamePackageName);
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Failure counterpart of finishActivityWithSuccess. In-process, the callback gets the message.
     * Otherwise the broadcast carries only "false", with no message, partner code or package.
     */
    private void finishActivityWithFailure(String message){
        manageProgressDialog(false);
        String appPacakename = getApplication().getPackageName();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "appPacakename : "+appPacakename);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "mGamePackageName : "+mGamePackageName);
        if(appPacakename.equals(mGamePackageName)){
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "finishActivityWithFailure-Login at itselft with "+message);
            WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            if(signInCallback != null){
                signInCallback.onFailure(message);
            }else{
                showMessageDialog("Error!" , "Please restart app and try again.");
            }
        }else{
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG , "finishActivityWithFailure-Login at itselft with "+message);
            Intent intent = new Intent();
            intent.setAction(PlayPass.RALVITEC_APP_PACKAGENAME + ".GAME_LOGIN");
            intent.setPackage(PlayPass.RALVITEC_APP_PACKAGENAME);
            intent.putExtra("playpassLoginGameResult","false");
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the Facebook trackers started in facebookLogin. manageProgressDialog does nothing
        // once the activity is finishing, so on a finish-driven destroy it does not dismiss
        // anything here.
        super.onDestroy();
        manageProgressDialog(false);
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    @Override
    public void onStart() {
        // Attaches the auth listener and re-applies the labels each time the screen becomes
        // visible, for instance after returning from the country screen.
        super.onStart();
        if(mAuthListener != null && mAuth != null)
            mAuth.addAuthStateListener(mAuthListener);
        resetText();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detached so the listener stops updating mUser while the activity is stopped.
        if(mAuthListener != null && mAuth != null)
            mAuth.removeAuthStateListener(mAuthListener);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the caller still receives the "User
        // Cancel" failure.
        super.onBackPressed();
        finishActivityWithFailure("User Cancel");
    }

    /**
     * Reloads every label from string resources so a locale change shows on existing views. If one
     * view is missing, the exception is logged and the remaining labels are skipped.
     */
    private void resetText(){
        try{
            mTextID.setHint(R.string.signin_edittext_hint1);
            mTextPass.setHint(R.string.signin_edittext_hint2);
            mLoginPlayIDBtn.setText(R.string.signin_button);
            textForgotPassword.setText(R.string.signin_forgot_password);
            textOr.setText(R.string.signin_or);
            textSignUp.setText(R.string.signup);
            loginButton.setText(R.string.signin_button_facebook);
            signInButton.setText(R.string.common_signin_button_text_long);
        }catch (Exception e){
            Log.d("error" , e.toString());
        }
    }

    /**
     * A stored country ID of "2" switches the default locale and this context's resources to Thai
     * and relabels the views. An empty ID or any other value leaves the locale unchanged.
     * getCountrySelectedID must not return null, since equals is called on its result.
     */
    private void checkCountrySelected(){
        String countrySelected = mSharedPreferencesManager.getCountrySelectedID();
        if(!countrySelected.equals("")){
            if(countrySelected.equals("2")){
                Configuration config = getBaseContext().getResources().getConfiguration();
                Locale locale = new Locale("th");
                Locale.setDefault(locale);
                // setLocale exists from API 17; older versions assign the locale field directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(locale);
                } else {
                    config.locale = locale;
                }
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                resetText();
            }
        }
    }

    /**
     * Keeps at most one progress dialog by dismissing any showing one before showing a new
     * non-cancelable one. When the activity is finishing, the call does nothing at all.
     */
    private void manageProgressDialog(boolean show) {
        // Always dismiss progress dialog
        if (!this.isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if(show){
                mProgressDialog = new ProgressDialog(SignInActivity.this);
                mProgressDialog.setMessage("Loading, Please wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Always dismiss progress dialog
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows an OK-only alert built on Contextor's context rather than this activity. The OK
     * handler is empty, so tapping it just closes the dialog. Nothing is shown once the activity
     * is finishing.
     */
    private void showMessageDialog(String title , String message){
        if (!this.isFinishing()) {
            new AlertDialog.Builder(Contextor.getInstance().getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Early success report for games. It stores the mobile ID unless binding, saves a profile
     * holding only the master ID, and calls the sign-in callback with "Success" before the
     * database read. mMasterID must already be set by the login flow.
     */
    private User saveDataToSharedPreferenceBeforeFirebase(String mobileID){
        if(!mIsForBindAcc){
            mSharedPreferencesManager.setGameMobileID(mobileID);
        }
        User user = new User();
        User.ProfileBean profileBean = new User.ProfileBean();
        user.setProfile(profileBean);
        user.getProfile().setRalvitec_masterID(mMasterID);
        mSharedPreferencesManager.setProfile(user);
        WelriRiaInternal.getInstance().getPlaypassSignInCallback().onSuccess(mobileID,"Success");
        return user;
    }
}
