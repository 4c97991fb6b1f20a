/*
 * Runs a sign-up screen that creates an account by email and password or by phone number against a
 * remote registration API. It also holds paths that sign a user in through Facebook or Google with
 * Firebase Authentication and then create or update that user's node in Firebase Realtime
 * Database. Email sign-up checks for a duplicate address, sends a signed registration request and
 * hands off to email verification. Phone sign-up goes from a phone entry screen to a duplicate
 * check, a password screen and then registration, with each hop returning through
 * onActivityResult. Each outcome either calls an in-process sign-in callback, when the requesting
 * game package is this app, or broadcasts a result intent to another package, and then finishes
 * the activity.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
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
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.welriria.android.Utils.PhoneRegisterActivity;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields below carry state between asynchronous steps, such as the typed email, the
 * phone number, the master ID and the login type, because each network or Firebase callback
 * continues the flow started by an earlier one.
 */
public class SignUpActivity extends AppCompatActivity {
    /**
     * Request code for the password screen of the phone flow; onActivityResult reads its
     * "password" extra only when the result is RESULT_OK.
     */
    private static final int INTENT_CODE_TO_SET_PASSWORD_ACTIVITY = 700;

    /**
     * Photo URL written into a new user node when the Firebase user has no photo of its own.
     */
    public static final String DEFAULT_PROFILE_URL = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/images%2Fas_icon.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
    /**
     * Filled once in the static block below; isLegalPassword requires every entry to match, so
     * adding a pattern here tightens the password rule without touching the caller.
     */
    private static final Pattern[] passwordRegexes = new Pattern[3];

    /**
     * Request codes compared in onActivityResult; each must differ from the others, or a result
     * would be routed to the wrong branch.
     */
    private static final int CREATE_PLAYID = 950;
    private static final int RC_SIGN_IN = 9001;

    /**
     * Request code for VerifyEmailActivity when it is started for a result from the
     * unverified-email branch of connectFirebaseDatabase; a return with OK or CANCELED ends this
     * screen as a success.
     */
    private static final int VERIFY_EMAIL_FROM_SIGN_UP = 900;

    static {
        // matches() must cover the whole string, so each pattern is wrapped in ".*"; together they
        // need at least one uppercase letter, one lowercase letter and one digit anywhere, e.g.
        // "aB3" satisfies all three.
        passwordRegexes[0] = Pattern.compile(".*[A-Z].*");
        passwordRegexes[1] = Pattern.compile(".*[a-z].*");
        passwordRegexes[2] = Pattern.compile(".*\\d.*");
    }

    /**
     * Registered in onStart and removed in onStop so the listener only receives auth changes while
     * the screen is visible; it only logs.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;
    private DatabaseReference mDatabase;

    private FirebaseAuth mAuth;
    private ImageView countryImg;
    /**
     * Static and public, so one manager is shared by every instance of this activity and by other
     * classes; it is reassigned in each onCreate and must exist before any callback that reads the
     * login type or profile.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    /**
     * Created and dismissed only through manageProgressDialog, and dismissed in onPause, so at
     * most one progress dialog belonging to this activity is showing.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Built by googleLogin; enableAutoManage ties its connect and disconnect to this activity's
     * lifecycle.
     */
    public GoogleApiClient mGoogleApiClient;
    private LoginButton loginButton;
    private Button createBtn;
    private LinearLayout createByPhoneBtn;
    private EditText mTextID, mTextPass, mTextConfirmPass;
    private TextView textSignUpFree, textAlreadyHavePlayID, textSignIn;
    private TextView textSelectCountry;
    private LinearLayout selectCountryRow;
    /**
     * Stays null until facebookLogin runs, which is why onActivityResult checks it before
     * forwarding results to the Facebook SDK.
     */
    CallbackManager callbackManager;
    ProfileTracker profileTracker;
    /**
     * Request code for PhoneRegisterActivity; its "phoneNumber" extra starts the duplicate-phone
     * check.
     */
    private static final int REGISTER_BY_PHONE = 1112;
    Button signInButton;
    AccessToken accessToken;
    /**
     * Login-type values stored in preferences and used as case labels in connectFirebaseDatabase;
     * they must stay compile-time String constants for the switch to compile.
     */
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String GOOGLE_LOGIN = "GOOGLE";
    private static final String EMAIL_LOGIN = "EMAIL";

    AccessTokenTracker accessTokenTracker;
    String mReferrer;
    /**
     * Set only when a social login returns error code 0, and written into the Firebase profile by
     * connectFirebaseDatabase, so it must be assigned before that method runs.
     */
    private String mMasterID;
    /**
     * Set by checkDuplicateEmailWithRalvitecAPI and passed to VerifyEmailActivity by
     * intentToVerifyEmailActivity.
     */
    private String mRealUserEmail;
    boolean mIsForBindAcc;

    // Digits add on
    private String mUserPhoneNumber = "";
    /**
     * Sent as the country code of a phone registration; the shown code never changes it from "0".
     */
    private String mCountryCode = "0";
    AuthCallback mDigitsAuthCallback;

    // Auth
    private final static String PASSWORD = "password",
                                FACEBOOK = "facebook.com",
                                GOOGLE = "google.com";

    // Pramiter from CallApp create intent and make this acitivty complete information
    String mPartnerCode, mSerViceID, mUid,mGamePackageName;

    /**
     * Reads the caller's partner code, service ID, device UID, game package and flags from the
     * intent, then prepares preferences, the auth listener and the views, and finally applies a
     * stored country locale.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before bindLayoutView, whose findViewById calls would otherwise return null.
        setContentView(R.layout.signup_layout);
        mAuth = FirebaseAuth.getInstance();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each of these three values falls back to a built-in default when its key is absent
            // or maps to null; for example, a caller that sends no "serviceID" gets
            // PLAYPASS_SERVICE_ID.
            mPartnerCode = extras.containsKey("partnerCode")
                    && extras.getString("partnerCode") != null ?
                    extras.getString("partnerCode") : PlaypassConstant.PLAYPASS_PARTNERCODE;
            mSerViceID = extras.containsKey("serviceID")
                    && extras.getString("serviceID") != null ?
                    extras.getString("serviceID") : PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = extras.containsKey("uid")
                    && extras.getString("uid") != null ?
                    extras.getString("uid") : WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());

            // May be null; finishActivityWithSuccess and finishActivityWithFailure then take the
            // broadcast branch, because equals(null) is false.
            mGamePackageName = extras.getString(PlayPass.GAMEPACKAGENAME_KEY);

            mReferrer = extras.getString("referrer");
            mIsForBindAcc = extras.getBoolean("isBindAcc", false);

            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"PartnerCode : "+mPartnerCode);
        } else {
            // Without extras, the same defaults apply and mGamePackageName and mReferrer stay
            // null.
            mPartnerCode = PlaypassConstant.PLAYPASS_PARTNERCODE;
            mSerViceID = PlaypassConstant.PLAYPASS_SERVICE_ID;
            mUid = WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext());
            mIsForBindAcc = false;
        }
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Singup Activity");
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"PartnerCode : "+mPartnerCode);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"ServiceID : "+mSerViceID);

        // Created before checkCountrySelected, which reads the selected country from it.
        mSharedPreferencesManager = new SharedPreferencesManager(SignUpActivity.this);
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged( @NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d("test", "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // User is signed out
                    Log.d("test", "onAuthStateChanged:signed_out");
                }
            }
        };
        // Views are bound before checkCountrySelected, because its resetText call sets hints and
        // labels on them.
        bindLayoutView();

        checkCountrySelected();
    }

    /**
     * Creates the CallbackManager that onActivityResult forwards Facebook results to, plus token
     * and profile trackers; the token tracker does nothing and the profile tracker only logs first
     * names.
     */
    private void facebookLogin() {

        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };
        // Whatever token the Facebook SDK already holds, or null when no one is logged in.
        accessToken = AccessToken.getCurrentAccessToken();

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile,Profile currentProfile) {
                if (oldProfile != null) {
                    Log.d("facebook", "oldProfile = " + oldProfile.getFirstName());
                }
                if (currentProfile != null) {
                    Log.d("facebook", "currentProfile = " + currentProfile.getFirstName());
                }

            }
        };

    }

    /**
     * Configures Google Sign-In to request an ID token for the web client ID resource along with
     * email and profile scopes; firebaseAuthWithGoogle depends on that ID token to build its
     * Firebase credential.
     */
    private void googleLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.web_client_id_2))
                .requestScopes(new Scope(Scopes.PLUS_LOGIN))
                .requestScopes(new Scope(Scopes.PLUS_ME))
                .requestEmail()
                .build();

        // The connection-failure listener is empty, so a failed connection is not reported on
        // screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this,new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed( @NonNull ConnectionResult connectionResult) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    /**
     * Binds only the views used by the create flow, then attaches click listeners last so the
     * listeners see non-null fields.
     */
    private void bindLayoutView() {
        createBtn = (Button) findViewById(R.id.createPlayIDBtn);
        createByPhoneBtn = (LinearLayout) findViewById(R.id.createPlayIDByPhoneBtn);
        mTextID = (EditText) findViewById(R.id.textID);
        mTextPass = (EditText) findViewById(R.id.textPass);
        textSignUpFree = (TextView) findViewById(R.id.textSignUpFree);
        textAlreadyHavePlayID = (TextView) findViewById(R.id.textAlreadyHavePlayID);
        textSignIn = (TextView) findViewById(R.id.textSignIn);
        listenerClickEvent();

    }

    private void listenerClickEvent() {
        // Validates the form in a fixed order (empty fields, then email shape, then password
        // strength), and only a form that passes every check reaches the duplicate-email request.
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCreate = false;
                String textID = mTextID.getText().toString();
                String textPass = mTextPass.getText().toString();

                String textToast = "";
                // Either field empty gives the fill-required message; the email and password
                // checks are then skipped.
                if (textID.equals("") || textPass.equals("")) {
                    textToast = textToast.concat("Please fill required area.");
                } else {
                    if (!textID.contains("@") || !textID.contains(".")) { // Error case.
                        textToast = textToast.concat("Please fill the correct email form.");
                    } else if (textPass.length() >= 6 && isLegalPassword(textPass)) {
                        isCreate = true;
                    } else {
                        textToast = textToast.concat("Password should be at less 6 characters, contains [A-Z], [a-z], [0,9]");
                    }
                }

                // The branches above are exclusive, so a rejected form always carries exactly one
                // message in the toast.
                if (!isCreate) {
                    Toast.makeText(Contextor.getInstance().getContext(),textToast,Toast.LENGTH_LONG).show();
                }

                if (isCreate) {
                    // The email path always sends country code "0".
                    String textCountryCode = "0";

                    // Passes the constant partner code and the service ID taken from the extras.
                    checkDuplicateEmailWithRalvitecAPI(textID,textPass,textCountryCode,PlaypassConstant.PLAYPASS_PARTNERCODE,mSerViceID);
                }
            }
        });

        createByPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone sign-up continues in onActivityResult under REGISTER_BY_PHONE once the
                // phone screen returns.
                connectDigits();
            }
        });
    }

    /**
     * Asks the registration API whether the email is taken, showing the progress dialog while it
     * waits; only a free address leads to registerEmailToRalvitecAPI, while known and unknown
     * result codes become message dialogs.
     */
    private void checkDuplicateEmailWithRalvitecAPI(final String email,final String password,final String countryCode , final String partnerCode,final String servideID) {
        // Stored here so the verification screen opened after a successful registration shows the
        // same address.
        mRealUserEmail = email;
        manageProgressDialog(true);
        // The live-zone flag picks the live or test base URL, and the endpoint path is appended to
        // it.
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL
                : PlaypassConstant.MIS_API_REGISTER_TEST_URL)
                + PlaypassConstant.MIS_API_CHECKDUPLICATE_MAIL_API;
        // This check sends only the email; unlike the registration calls, it adds no date,
        // signature or key.
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        linkedHashTreeMap.put(PlaypassConstant.EMAIL_PARAMNAME, email);
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url,nameValuePairs
                ,new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Check-Duplicate-Email with "+response.toString());
                        // Every successful response toasts its raw Result code before the branch
                        // below handles it.
                        Toast.makeText(Contextor.getInstance().getContext(), response.get("Result").getAsString(),Toast.LENGTH_SHORT).show();
                        if (response.get("Result").getAsString().equals("14000")) { // Email not registered yet
                            manageProgressDialog(false);
                            // The countryCode argument is not forwarded here; "0" is passed
                            // instead.
                            registerEmailToRalvitecAPI(email,password,"0",partnerCode,servideID);
                        } else if (response.get("Result").getAsString().equals("14001")
                                || response.get("Result").getAsString().equals("14002")
                                || response.get("Result").getAsString().equals("14003")) {
                            manageProgressDialog(false);
                            // The message is looked up by resource name, built as the error prefix
                            // string followed by the code, e.g. the prefix plus "14002" for that
                            // result.
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+response.get("Result").getAsString()));
                        } else { // Unknown error
                            // Any other code shows the message stored under the prefix plus
                            // "14099".
                            manageProgressDialog(false);
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+"14099"));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // Transport or parse failures show the callback's message as given and
                        // close the progress dialog.
                        super.onFailure(message);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Check-Duplicate-Email (onFailure) with "+message);
                        showMessageDialog(getString(R.string.playpass_title_dialog),message);
                        manageProgressDialog(false);
                    }
                });
    }
    /**
     * Registers an email account with a signed request. All parameters go into an
     * insertion-ordered map, a signature key is computed from that map, and the key is added last
     * so it is not part of its own input.
     */
    private void registerEmailToRalvitecAPI(String email, String password, String countryCode , String PartnerCode , String serviceID) {
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        linkedHashTreeMap.put(PlaypassConstant.EMAIL_PARAMNAME, email);
        linkedHashTreeMap.put(PlaypassConstant.COUNTYCODE_PARAMNAME, countryCode);
        // The caller passes the raw password; it goes through ralvitec_MD5 here, so it must not be
        // hashed beforehand.
        linkedHashTreeMap.put(PlaypassConstant.PASSWORD_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(password));
        // The app key is the device UID read fresh here, not the mUid value from the extras.
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext()));  // Unique APP id (GUID)

        linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, PartnerCode);
        linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, serviceID);
        // The signature constant has to be in the map before createRalvitecAPIKey runs, since the
        // key is computed from the map's entries.
        linkedHashTreeMap.put(PlaypassConstant.SIGNATURE_PARAMNAME, PlaypassConstant.MIS_API_SIGNATURE);
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        // The key is the ralvitec_MD5 of the plaintext built from every entry added so far; any
        // parameter added after this line would not be covered by it.
        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        // LinkedHashMap keeps insertion order, so the parameters reach the converter in the order
        // they were put.
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL
                    : PlaypassConstant.MIS_API_REGISTER_TEST_URL)
                    + PlaypassConstant.MIS_API_REGISTERBYEMAIL_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs,
                new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        manageProgressDialog(false);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Register-Email with "+response.toString());
                        // Both 11300 and 11301 are treated as success, and both show the message
                        // stored under the prefix plus "11300".
                        if (response.get("Result").getAsString().equals("11300")
                                || response.get("Result").getAsString().equals("11301")) {
                            String nameOfStringForReference = getString(R.string.ralvitec_error_prefix)+ "11300";
                            Toast.makeText(Contextor.getInstance().getContext(), WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),nameOfStringForReference)
                                    ,Toast.LENGTH_SHORT).show();
                            // Saves the address as awaiting verification before this screen
                            // finishes, so the next screen can rely on it.
                            mSharedPreferencesManager.setEmailWaittingForVerify(email);

                            // Leaves this screen for the verification screen; this activity
                            // finishes, so no result is reported from here on this path.
                            intentToVerifyEmailActivity();

                        } else {
                            // Any other result shows the message stored under the prefix plus
                            // "19999".
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+"19999"));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Register-Email (onFailure) with "+message);
                        showMessageDialog(getString(R.string.playpass_title_dialog),message);
                        manageProgressDialog(false);
                    }
                });
    }

    /**
     * Opens VerifyEmailActivity with the address saved by the duplicate check and finishes this
     * activity, so Back does not return to the sign-up form; it is not started for a result.
     */
    private void intentToVerifyEmailActivity() {
        Intent i = new Intent(this, VerifyEmailActivity.class);
        i.putExtra("email",mRealUserEmail);
        startActivity(i);
        finish();
    }

    /**
     * Starts the phone entry screen for a result; onActivityResult expects a "phoneNumber" extra
     * when it returns RESULT_OK.
     */
    private void connectDigits() {
        Intent i = new Intent(this, PhoneRegisterActivity.class);
        startActivityForResult(i,REGISTER_BY_PHONE);
    }


    /**
     * Starts the password screen for a result; the phone number it belongs to is already held in
     * mUserPhoneNumber.
     */
    private void intentToSetPasswordActivity() {
        Intent intent = new Intent(this, SetPasswordForRegisterWithPhoneActivity.class);
        startActivityForResult(intent,INTENT_CODE_TO_SET_PASSWORD_ACTIVITY);
    }

    /**
     * Asks the registration API whether the phone number is taken; only 13000 moves on to the
     * password screen, and every other outcome shows a message and leaves the user here.
     */
    private void checkDuplicatePhoneWithRalvitecAPI(String phone) {
        manageProgressDialog(true);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Check-Duplicate-Phone with Number " + phone);
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        linkedHashTreeMap.put(PlaypassConstant.PHONE_PARAMNAME, phone);
        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL
                : PlaypassConstant.MIS_API_REGISTER_TEST_URL)
                + PlaypassConstant.MIS_API_CHECKDUPLICATE_PHONE_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs,
                new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        manageProgressDialog(false);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Check-Duplicate-Phone with "+response.toString());
                        // 13001 and 13002 have their own messages; any other code shows the one
                        // stored under the prefix plus "13099".
                        if (response.get("Result").getAsString().equals("13000")) {  // Phone not registered yet
                            intentToSetPasswordActivity();
                        } else if (response.get("Result").getAsString().equals("13001")
                                || response.get("Result").getAsString().equals("13002") ) {
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+response.get("Result").getAsString()));
                        } else {
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+"13099"));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Check-Duplicate-Phone (onFailure) with "+message);
                        manageProgressDialog(false);
                        showMessageDialog(getString(R.string.playpass_title_dialog),message);
                    }
                });
    }

    /**
     * Registers the phone number with the chosen password using the same signed-map scheme as
     * email registration: country code from mCountryCode, the constant partner code, the service
     * ID from the extras, and the key added last.
     */
    private void registerPhoneNumberToRalvitecAPI(String PhoneNumber , String password) {
        manageProgressDialog(true);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Register-Phone with Number " + PhoneNumber);
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        linkedHashTreeMap.put(PlaypassConstant.PHONE_PARAMNAME, PhoneNumber);
        linkedHashTreeMap.put(PlaypassConstant.COUNTYCODE_PARAMNAME, mCountryCode);
        linkedHashTreeMap.put(PlaypassConstant.PASSWORD_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(password));
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, WelriRiaInternal.getInstance().getDeviceUID(getApplicationContext()));  // Unique APP id (GUID)
        linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, PlaypassConstant.PLAYPASS_PARTNERCODE);
        linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, mSerViceID);
        linkedHashTreeMap.put(PlaypassConstant.SIGNATURE_PARAMNAME, PlaypassConstant.MIS_API_SIGNATURE);
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL
                : PlaypassConstant.MIS_API_REGISTER_TEST_URL)
                + PlaypassConstant.MIS_API_REGISTERBYPHONE_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs,
                new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Register-Phone with "+response.toString());
                        manageProgressDialog(false);
                        // Only 12000 counts as success; it toasts the matching message and closes
                        // this screen, and any other code shows the message stored under the
                        // prefix plus "13099".
                        if (response.get("Result").getAsString().equals("12000")) {
                            String nameOfStringForReference = getString(R.string.ralvitec_error_prefix)+response.get("Result").getAsString();
                            Toast.makeText(Contextor.getInstance().getContext(), WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),nameOfStringForReference),
                                    Toast.LENGTH_SHORT).show();
                            intentToSignInActivity();  // for remove this class from stack and back to sign in class
                        } else {
                            showMessageDialog(getString(R.string.playpass_title_dialog),
                                    WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+"13099"));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Register-Phone (onFailure) with "+message);
                        manageProgressDialog(false);
                        showMessageDialog(getString(R.string.playpass_title_dialog),message);
                    }
                });
    }

    /**
     * Closing this activity is the whole step, so whatever activity started it becomes visible
     * again.
     */
    private void intentToSignInActivity() {
        finish();// go back to sign in acitivyt
    }



    /**
     * Signs into Firebase with the Facebook access token, then on success fetches the Facebook
     * profile, which leads to loginFacebookWithRalvitecAPI; the progress dialog stays up across
     * these steps.
     */
    private void handleFacebookAccessToken( final LoginResult facebookLoginResult) {
        manageProgressDialog(true);
        final AccessToken token = facebookLoginResult.getAccessToken();
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        try {
            // Passing the activity scopes the listener to it, so the Tasks API drops the listener
            // when the activity stops.
            mAuth.signInWithCredential(credential).addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("facebook", "signInWithCredential:onComplete:" + task.isSuccessful());

                    // The two ifs test opposite conditions, so exactly one runs for each finished
                    // task.
                    if (!task.isSuccessful()) {
                        Log.w("test", "signInWithCredential", task.getException());
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(),
                                Toast.LENGTH_SHORT).show();
                        showMessageDialog(getString(R.string.playpass_title_dialog),task.getException().getMessage());
                        manageProgressDialog(false);
                    }
                    if (task.isSuccessful()) {
                        // The login type is stored before the profile fetch, because
                        // connectFirebaseDatabase later reads it to choose which email field to
                        // write.
                        mSharedPreferencesManager.setUserLogIn(FACEBOOK_LOGIN);
                        getFacebookUserDetail(token, facebookLoginResult);
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication Facebook Success.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch(Exception e) {
            // Only catches exceptions thrown while starting the sign-in; failures of the sign-in
            // itself arrive through the task above.
            e.printStackTrace();
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            showMessageDialog(getString(R.string.playpass_title_dialog),e.getMessage());
            manageProgressDialog(false);
        }


    }

    /**
     * Requests the current user's Graph profile with an explicit field list and hands the JSON
     * result, together with the token, to loginFacebookWithRalvitecAPI on completion.
     */
    private void getFacebookUserDetail(final AccessToken token, LoginResult loginResult) {
        GraphRequest fb_grapg_request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        loginFacebookWithRalvitecAPI(token,object,response);

                    }
                });
        Bundle parameters = new Bundle();
        // Only these fields are asked for, so loginFacebookWithRalvitecAPI finds no other keys and
        // sends "" for any field Facebook leaves out.
        parameters.putString("fields", "id,name,first_name,last_name,link,birthday,gender,email,timezone,locale,is_verified");

        fb_grapg_request.setParameters(parameters);
        fb_grapg_request.executeAsync();
    }

    /**
     * Posts the Facebook profile to the login API as a signed request. On error code 0 it saves
     * the master ID and login type, then writes the Firebase user node and records linked
     * providers; on failure it reports or shows an error and logs out of Facebook.
     */
    private void loginFacebookWithRalvitecAPI(final AccessToken token, final JSONObject facebookobject, GraphResponse response) {
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"loginFacebookWithRalvitecAPI");
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"mSerViceID : " + mSerViceID);
        manageProgressDialog(true);
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        // The master ID is the INFB prefix joined to the Facebook user ID; it is copied into
        // mMasterID only once the server accepts the login.
        final String masterID = PlaypassConstant.INFB + token.getUserId();
        try {
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMID, token.getUserId());
            // The name and first-name parameters both take the "first_name" field.
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMNAME, facebookobject.has("first_name") ? facebookobject.getString("first_name") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMFIRSTNAME, facebookobject.has("first_name") ? facebookobject.getString("first_name") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLASTNAME, facebookobject.has("last_name") ? facebookobject.getString("last_name") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLINK, facebookobject.has("link") ? facebookobject.getString("link") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMBIRTHDAY, facebookobject.has("birthday") ? facebookobject.getString("birthday") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMGENDER, facebookobject.has("gender") ? facebookobject.getString("gender") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMEMAIL, facebookobject.has("email") ? facebookobject.getString("email") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMTIMEZONE, facebookobject.has("timezone") ? facebookobject.getString("timezone") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMLOCAL, facebookobject.has("locale") ? facebookobject.getString("locale") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMVERIFY, facebookobject.has("is_verified") ? facebookobject.getString("is_verified") : "");
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMIP, "");  // Need user input
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMGAMEID, mSerViceID);
            linkedHashTreeMap.put(PlaypassConstant.FB_PARAMMASTERID,masterID);
            // The app key here is mUid, which is either the "uid" extra or the device UID.
            linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, mUid);
            String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
            // As in the registration calls, the key is computed from every entry already in the
            // map and then added last.
            linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

            List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
            // Logins use the login base URL, live or test, rather than the registration one.
            String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL
                            : PlaypassConstant.MIS_API_LOGIN_TEST_URL)
                            + PlaypassConstant.MIS_API_FACEBOOK_LOGIN_API;

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs,
                    new RalvitecHttpRequest.HttpRequestCallback() {
                        @Override
                        public void onSuccess(JsonObject response) {
                            manageProgressDialog(false);
                            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login with : " + response.toString());
                            if (response.get("error_code").getAsInt() == 0) { // Success
                                // have mobile_id already then we pass it
                                mMasterID = masterID;
                                // "inmd" carries the mobile ID that is finally handed to the
                                // sign-in callback or stored in preferences.
                                final String mobileID = response.get("inmd").getAsString();

                                mSharedPreferencesManager.setUserLogIn(FACEBOOK_LOGIN);
                                // connectFirebaseDatabase runs asynchronously, while
                                // addLinkAccount runs straight away against the Firebase user that
                                // is already signed in.
                                connectFirebaseDatabase(mobileID);
                                addLinkAccount();
                            } else if (response.get("error_code").getAsInt() == 10002 ||
                                       response.get("error_code").getAsInt() == 10003 ||
                                       response.get("error_code").getAsInt() == 30004) {
                                // For these codes the code itself, e.g. "10002", becomes the
                                // failure message, and the screen closes.
                                finishActivityWithFailure(response.get("error_code").getAsString());
                                signoutFacebook();
                            } else {
                                // Any other code shows a dialog and logs out of Facebook, but this
                                // screen stays open.
                                showMessageDialog("Ralvitec",WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),getString(R.string.ralvitec_error_prefix)+"40000"));
                                signoutFacebook();
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            super.onFailure(message);
                            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login(Failure) with : " + message);
                            Toast.makeText(Contextor.getInstance().getContext(), message,
                                    Toast.LENGTH_SHORT).show();
                            // finishActivityWithFailure already dismisses the dialog and finishes;
                            // the manageProgressDialog call after it then finds isFinishing() true
                            // and does nothing.
                            finishActivityWithFailure(message);
                            manageProgressDialog(false);
                            signoutFacebook();
                        }
                    });
        } catch (JSONException e) {
            // Raised when a present field cannot be read as a string; the screen reports the
            // failure and closes.
            e.printStackTrace();
            manageProgressDialog(false);
            finishActivityWithFailure(e.getMessage());
            signoutFacebook(); // Sign out Facebook for reset Logged_in status.
        }

    }

    /**
     * Routes every child-activity result. Facebook results are forwarded first when a
     * CallbackManager exists, and then the request code selects Google sign-in, the verification
     * or create screens, the password screen or the phone screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == RC_SIGN_IN) {
            // Converts the returned intent into a sign-in result; its status explains a failure.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("text", "resultCode = " + result.getStatus().toString());
            if (result.isSuccess()) {
                // Signed in successfully, show authenticated UI.
                GoogleSignInAccount acct = result.getSignInAccount();
                firebaseAuthWithGoogle(acct);
                // The dialog is dismissed while Firebase sign-in is still running;
                // loginGoogleWithRalvitecAPI shows it again later.
                manageProgressDialog(false);
            } else {
                Toast.makeText(Contextor.getInstance().getContext(),"result = " + result.getStatus().toString(),Toast.LENGTH_SHORT).show();
                // A failed or cancelled Google sign-in closes the screen with the status message
                // as the failure text.
                finishActivityWithFailure(result.getStatus().getStatusMessage());
                manageProgressDialog(false);
            }
        } else if (requestCode == VERIFY_EMAIL_FROM_SIGN_UP && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            // Both OK and CANCELED from the verification screen end as success with an empty
            // mobile ID and message; other result codes are ignored.
            finishActivityWithSuccess("","");
        } else if (requestCode == CREATE_PLAYID && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            finishActivityWithSuccess("","");
        } else if (requestCode == INTENT_CODE_TO_SET_PASSWORD_ACTIVITY ) {
            // A cancelled password screen leaves the user on this screen with nothing registered.
            if (resultCode == RESULT_OK ) {
                String password = data.getStringExtra("password");
                // Uses the number saved in the REGISTER_BY_PHONE branch, so the phone screen's
                // result must have come back before this one.
                registerPhoneNumberToRalvitecAPI(mUserPhoneNumber,password);
            }
        } else if (requestCode == REGISTER_BY_PHONE) {
            if (resultCode == RESULT_OK ) {
                // The phone screen returns the number in international form; removing "+" turns
                // e.g. "+15550001" into "15550001" before both the duplicate check and
                // registration.
                mUserPhoneNumber = data.getStringExtra("phoneNumber");
                // Remove "+"
                mUserPhoneNumber = mUserPhoneNumber.replace("+","");

                checkDuplicatePhoneWithRalvitecAPI(mUserPhoneNumber);

            }
        }
    }

    /**
     * Builds a Firebase credential from the Google ID token alone, signs in, and on success stores
     * the Google login type and continues to loginGoogleWithRalvitecAPI.
     */
    private void firebaseAuthWithGoogle( final GoogleSignInAccount acct) {
        Log.d("login", "firebaseAuthWithGoogle:" + acct.getId());

        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        try {
            mAuth.signInWithCredential(credential).addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("login", "signInWithCredential:onComplete:" + task.isSuccessful());
                    // Both branches are exclusive; a failure closes the screen with the exception
                    // message.
                    if (!task.isSuccessful()) {
                        Log.w("login", "signInWithCredential", task.getException());
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + task.getException().getMessage(),
                                Toast.LENGTH_SHORT).show();
                        manageProgressDialog(false);
                        finishActivityWithFailure(task.getException().getMessage());
                    }
                    if (task.isSuccessful()) {
                        mSharedPreferencesManager.setUserLogIn(GOOGLE_LOGIN);
                        getGooglePlusProfile(acct);
                        Toast.makeText(Contextor.getInstance().getContext(), "Authentication Google+ Success.",
                                Toast.LENGTH_SHORT).show();
                        manageProgressDialog(false);

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Contextor.getInstance().getContext(), "Authentication failed : " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
            manageProgressDialog(false);
            finishActivityWithFailure(e.getMessage());
        }

    }

    /**
     * Only forwards the account to the login API call.
     */
    private void getGooglePlusProfile(GoogleSignInAccount acct) {
        loginGoogleWithRalvitecAPI(acct);
    }

    /**
     * Posts the Google account details to the login API as a signed request, then follows the same
     * outcome handling as the Facebook path, except that it signs out of Google instead of
     * Facebook.
     */
    private void loginGoogleWithRalvitecAPI( final GoogleSignInAccount google_acct) {
        manageProgressDialog(true);
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
        // The master ID is the INGG prefix joined to the Google account ID, applied to mMasterID
        // only on success.
        final String masterID = PlaypassConstant.INGG +google_acct.getId();
        // Because a millisecond timestamp is part of the input, this value differs on every call
        // even for the same ID token.
        String googleTokenID = WelriRiaInternal.getInstance().ralvitec_MD5(google_acct.getIdToken() + PlaypassConstant.MIS_API_CHARACTER_SEPARATE_GOOGLETOKEN
                + WelriRiaInternal.getInstance().getMillisecondString());

        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMID, google_acct.getId());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMEMAIL, google_acct.getEmail());
        // Fixed values stand in for fields the account does not provide; the photo URL is the only
        // one null-checked before conversion.
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMVEREMAIL, "0");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMNAME, google_acct.getDisplayName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGIVENNAME, google_acct.getGivenName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMFAMILYNAME, google_acct.getFamilyName());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLINK, "");
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMPICTURE, google_acct.getPhotoUrl() == null ? "" : google_acct.getPhotoUrl().toString());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGENDER, "0"); // need user input
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLOCALE, "");  // need user input  ex : en-US
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILE, "");  // need user input
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILECOUNTRY, ""); // need user input
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMOBILESTATUS, "0"); // need user input
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMACCESSTOKEN, googleTokenID);  // MD5(<idToken> + <separator> + <timestamp in milliseconds>)
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMIPADDRESS, ""); // need user input
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMLOGINDATE, WelriRiaInternal.getInstance().getDateTime());
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMGAMEID, mSerViceID);
        linkedHashTreeMap.put(PlaypassConstant.GG_PARAMMASTERID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, mUid);

        // The key covers every entry above and is appended last.
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);
        String url = (PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL
                : PlaypassConstant.MIS_API_LOGIN_TEST_URL)
                + PlaypassConstant.MIS_API_GOOGLE_LOGIN_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url,nameValuePairs,
                new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        manageProgressDialog(false);

                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login with : " + response.toString());
                        // Error code 0 means success; mMasterID is set before
                        // connectFirebaseDatabase so the new user node gets the right master ID.
                        if (response.get("error_code").getAsInt() == 0) { // Success
                            // have mobile_id already then we pass it
                            mMasterID = masterID;
                            final String mobileID = response.get("inmd").getAsString();
                            mSharedPreferencesManager.setUserLogIn(GOOGLE_LOGIN);
                            connectFirebaseDatabase(mobileID);
                            addLinkAccount();
                        } else if (response.get("error_code").getAsInt() == 10002 ||
                                       response.get("error_code").getAsInt() == 10003 ||
                                       response.get("error_code").getAsInt() == 30004) {
                            // These codes close the screen with the code as the message and start
                            // a Google sign-out.
                            finishActivityWithFailure(response.get("error_code").getAsString());
                            signoutGoogle(getApplicationContext()); // Sign out Google for reset Logged_in status.
                        } else {
                            // Other codes show a dialog and sign out of Google while this screen
                            // stays open.
                            showMessageDialog("Ralvitec", WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(), getString(R.string.ralvitec_error_prefix) + "40000"));
                            signoutGoogle(getApplicationContext()); // Sign out Google for reset Logged_in status.
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        // On a transport failure the screen stays open after signing out of
                        // Google, whereas the Facebook path closes it.
                        super.onFailure(message);
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"Login(Failure) with : " + message);
                        Toast.makeText(Contextor.getInstance().getContext(), message,
                                Toast.LENGTH_SHORT).show();
                        manageProgressDialog(false);
                        signoutGoogle(getApplicationContext()); // Sign out Google for reset Logged_in status.
                    }
                });
    }

    /**
     * Waits for the OneSignal IDs, then reads users/<uid> once. A missing node is created with a
     * multi-path update, and the method calls itself again so the second read takes the
     * existing-node branch, which records the login email and OneSignal ID, saves the profile and
     * records the device. It then finishes with success or first routes an email login through
     * verification.
     */
    private void connectFirebaseDatabase(final String mobileID) {
        // The Firebase user is captured once, before the OneSignal callback, and that callback
        // uses the captured value.
        final FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String oneSignalId, String registrationId) {
                Log.d("debug", "User:" + oneSignalId);
                if (registrationId != null)
                    Log.d("debug", "registrationId:" + registrationId);
                // With no signed-in Firebase user nothing further happens, and the screen is
                // neither finished nor told of a failure.
                if (mUser != null) {
                    final String userUID = mUser.getUid();

                    mDatabase = FirebaseDatabase.getInstance().getReference();
                    // A single read, so later changes to the node do not call this listener again.
                    mDatabase.child("users").child(userUID).addListenerForSingleValueEvent(
                            new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    if (!dataSnapshot.exists()) {
                                        // Keys are full paths from the database root, e.g.
                                        // "users/<uid>/onesignalId/<mUid>", so one updateChildren
                                        // call writes all fields of the new node together.
                                        Map<String,Object> userLogin = new HashMap<>();
                                        userLogin.put("users/"+ userUID +"/onesignalId/" + mUid, oneSignalId);
                                        userLogin.put("users/"+ userUID +"/online/", true);
                                        userLogin.put("users/"+ userUID +"/photoURL/", mUser.getPhotoUrl() == null ? DEFAULT_PROFILE_URL :
                                                mUser.getPhotoUrl().getSchemeSpecificPart().startsWith("https:")? mUser.getPhotoUrl().getSchemeSpecificPart() :
                                                        "https:"+mUser.getPhotoUrl().getSchemeSpecificPart());
                                        userLogin.put("users/"+ userUID +"/profile/"+ "name/", mUser.getDisplayName() == null ? "" : mUser.getDisplayName());
                                        // mMasterID is written here, so the caller has to set it
                                        // before calling this method.
                                        userLogin.put("users/"+ userUID +"/profile/" + PlaypassConstant.KEYNAME_MASTER_ID_IN_FIREBASE + "/", mMasterID);
                                        mDatabase.updateChildren(userLogin, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                                if (databaseError != null) {
                                                    Log.d("test",databaseError.getMessage());
                                                    finishActivityWithFailure(databaseError.getMessage());
                                                } else {
                                                   // Re-entering after a successful write makes the
                                                   // next read find the node and run the existing-user
                                                   // branch; OneSignal IDs are requested again on that
                                                   // pass.
                                                   connectFirebaseDatabase(mobileID);
                                                }
                                            }
                                        });


                                    } else {
                                        // Maps the snapshot onto the User model; the profile
                                        // object from it is updated below and then saved locally.
                                        User user = dataSnapshot.getValue(User.class);
                                        User.ProfileBean profileBean = user.getProfile();

                                        // The login type must not be null here, because a switch
                                        // on a null String throws NullPointerException; any value
                                        // other than the two social types, EMAIL_LOGIN included,
                                        // updates the playIDEmail field.
                                        String userLogIn = mSharedPreferencesManager.getUserLogIn();
                                        switch (userLogIn) {
                                            case FACEBOOK_LOGIN:
                                                mDatabase.child("users").child(userUID).child("profile").child("facebookEmail").setValue(mUser.getEmail());
                                                profileBean.setFacebookEmail(mUser.getEmail());
                                                break;
                                            case GOOGLE_LOGIN:
                                                mDatabase.child("users").child(userUID).child("profile").child("googleEmail").setValue(mUser.getEmail());
                                                profileBean.setGoogleEmail(mUser.getEmail());
                                                break;
                                            default:
                                                mDatabase.child("users").child(userUID).child("profile").child("playIDEmail").setValue(mUser.getEmail());
                                                profileBean.setPlayIDEmail(mUser.getEmail());
                                                break;

                                        }

                                        // Each device key (mUid) has its own entry, so a login on
                                        // one device keeps the other devices' OneSignal IDs.
                                        mDatabase.child("users").child(userUID).child("onesignalId").child(mUid).setValue(oneSignalId);

                                        Map<String,String> onesignalMap;
                                        // The local map mirrors the write above, so the profile
                                        // saved to preferences matches the database without
                                        // reading it again.
                                        if (user.getOnesignalId() == null) {
                                            onesignalMap = new HashMap<>();
                                        } else {
                                            onesignalMap = user.getOnesignalId();
                                        }
                                        onesignalMap.put(mUid,oneSignalId);
                                        user.setOnesignalId(onesignalMap);

                                        user.setProfile(profileBean);

                                        mSharedPreferencesManager.setProfile(user);

                                        // The result of recording the device is ignored; both
                                        // callbacks are empty and the flow goes on either way.
                                        PlayPass.getInstance().recordDevice(SignUpActivity.this, new PlayPass.OnRecordDeviceListener() {
                                            @Override
                                            public void onSuccess() {

                                            }

                                            @Override
                                            public void onFailure(String msg) {

                                            }
                                        });
                                        // For email logins, the resend and the verification check
                                        // are both started without waiting for each other.
                                        if (userLogIn.equals(EMAIL_LOGIN)) {
                                            PlayPass.getInstance().resendVerifyEmail(
                                                new VerifyEmail.VerifyEmailResendCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        // Verify email is sent.
                                                        Toast.makeText(Contextor.getInstance().getContext(),"Please verify your email address.",Toast.LENGTH_LONG).show();
                                                    }

                                                    @Override
                                                    public void onFailure(String message) {
                                                        super.onFailure(message);
                                                        Toast.makeText(Contextor.getInstance().getContext(),"Cannot send email verification, please try again. " + message,Toast.LENGTH_LONG).show();
                                                    }
                                             });
                                             PlayPass.getInstance().checkVerifyEmail(
                                                  new VerifyEmail.CheckVerifyEmailCallback() {
                                                      @Override
                                                      public void onSuccess(boolean isVerified) {
                                                          // A verified address ends the flow with the mobile
                                                          // ID; otherwise the verification screen is opened
                                                          // for a result, and its return ends the flow in
                                                          // onActivityResult with an empty mobile ID.
                                                          if (isVerified) {// finish sign in
                                                              finishActivityWithSuccess(mobileID, "Success");
                                                          } else {
                                                              Intent i = new Intent(SignUpActivity.this, VerifyEmailActivity.class);
                                                              i.putExtra("email", mUser.getEmail());
                                                              startActivityForResult(i,VERIFY_EMAIL_FROM_SIGN_UP);
                                                          }
                                                      }

                                                      @Override
                                                      public void onFailure(String message) {
                                                          // A failed check only calls super; the screen stays
                                                          // open with no message.
                                                          super.onFailure(message);
                                                      }
                                             });
                                        } else {
                                             // Social logins finish as soon as the profile has
                                             // been updated.
                                             finishActivityWithSuccess(mobileID, "Success");
                                        }

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Log.w("testdb", "getUser:onCancelled", databaseError.toException());
                                    finishActivityWithFailure(databaseError.toException().getMessage());
                                    manageProgressDialog(false);
                                }
                            });
                }
            }
        });


    }

    /**
     * Walks the signed-in user's provider entries and calls setLinkAcount once for each Facebook,
     * Google or password entry found; entries with other provider IDs are skipped.
     */
    private void addLinkAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            for (UserInfo profile : user.getProviderData()) {
                Log.d("test","ProvideId = "+profile.getProviderId()+" , UID = "+profile.getUid()+" , Email = "+profile.getEmail());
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
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs.
     */
    public void onSignInClick(View v) {
        intentToSignInActivity();
    }

    /**
     * Reports success to whoever asked for the login. When the requesting game package is this
     * app, the in-process callback gets the mobile ID and message; otherwise a broadcast is sent.
     * The activity always finishes.
     */
    private void finishActivityWithSuccess(String mobileID, String message) {
        manageProgressDialog(false);
        String appPacakename = getApplication().getPackageName();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"appPacakename : " + appPacakename);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"mGamePackageName : " + mGamePackageName);

        // A null mGamePackageName never equals this app's package name, so that case takes the
        // broadcast branch.
        if (appPacakename.equals(mGamePackageName)) {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"finishActivityWithSuccess-Login at itselft with "+mobileID);
            WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            PlayPass.getInstance().getCurrentUser();
            if (signInCallback != null)
                signInCallback.onSuccess(mobileID,message);
            else
               showMessageDialog("Error!","Please restart app and try again.");
            // The mobile ID is stored even when no callback was registered.
            mSharedPreferencesManager.setGameMobileID(mobileID);
        } else {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"finishActivityWithSuccess-Login from other app " + mobileID);
            Intent intent = new Intent();
            intent.setAction(PlayPass.RALVITEC_APP_PACKAGENAME + ".GAME_LOGIN");
            // setPackage limits delivery of the broadcast to that one package.
            intent.setPackage(PlayPass.RALVITEC_APP_PACKAGENAME);
            intent.putExtra("playpassLoginGameResult","true");
            intent.putExtra("partnerCode",mPartnerCode);
            intent.putExtra(PlayPass.GAMEPACKAGENAME_KEY,mGamePackageName);
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Sign-out runs in a separate activity; FLAG_ACTIVITY_NEW_TASK is required because it is
     * started from an application context rather than an activity.
     */
    private void signoutGoogle(Context context) {
        Intent i = new Intent(context, SignOutGoogleActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Clears the Facebook SDK's login state so the next attempt starts fresh.
     */
    private void signoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Reports failure the same way finishActivityWithSuccess reports success, then finishes; a
     * null message is replaced with "message = null" before the in-process callback gets it.
     */
    private void finishActivityWithFailure(String message) {
        manageProgressDialog(false);
        String appPacakename = getApplication().getPackageName();
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"appPacakename : " + appPacakename);
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG,"mGamePackageName : " + mGamePackageName);


        if (appPacakename.equals(mGamePackageName)) {
            WelriRiaInternal.PlaypassSignInCallback signInCallback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();
            if (signInCallback != null)
                signInCallback.onFailure(message == null ? "message = null" : message);
            else
               showMessageDialog("Error!","Please restart app and try again.");
        } else {
            Intent intent = new Intent();
            intent.setAction(PlayPass.RALVITEC_APP_PACKAGENAME + ".GAME_LOGIN");
            intent.setPackage(PlayPass.RALVITEC_APP_PACKAGENAME);
            // The failure broadcast carries only the result flag and game package, with no partner
            // code or message.
            intent.putExtra("playpassLoginGameResult","false");
            intent.putExtra(PlayPass.GAMEPACKAGENAME_KEY,mGamePackageName);
            sendBroadcast(intent);
        }
        finish();

    }

    /**
     * Registers the auth listener, removed again in onStop, and reapplies string resources each
     * time the screen becomes visible, so a locale change made elsewhere shows up.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mAuth != null && mAuthListener != null) {
            mAuth.addAuthStateListener(mAuthListener);
        }

        resetText();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null && mAuth != null)
            mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * The superclass call already finishes the activity; the failure report afterwards still tells
     * the caller that the user cancelled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivityWithFailure("User Cancel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Returns false at the first pattern that does not match, so an empty string fails on the
     * first one. Length is not checked here; the create button's handler checks it separately.
     */
    public boolean isLegalPassword(String pass) {
        for (Pattern regex : passwordRegexes) {
            if (!regex.matcher(pass).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads hints and labels from resources for the current locale; an exception from any view
     * is only logged, and the lines after it are skipped.
     */
    private void resetText() {
        try {
            // Using string resource for change text following language
            mTextID.setHint(R.string.signup_edittext_hint1);
            mTextPass.setHint(R.string.signup_edittext_hint2);
            mTextConfirmPass.setHint(R.string.signup_edittext_hint3);
            createBtn.setText(R.string.signup_button_create);
            textSignUpFree.setText(R.string.signup_title);
            textAlreadyHavePlayID.setText(R.string.signup_have_id);
            textSignIn.setText(R.string.signup_signin);
            loginButton.setText(R.string.signin_button_facebook);
            signInButton.setText(R.string.common_signin_button_text_long);
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * When the stored country ID is "2", switches this app's resources to the "th" locale and
     * relabels the views; an empty ID or any other value leaves the locale unchanged. The stored
     * value must not be null, since equals is called on it.
     */
    private void checkCountrySelected() {
        String countrySelected = mSharedPreferencesManager.getCountrySelectedID();
        if (!countrySelected.equals("")) {
            if (countrySelected.equals("2")) { // Thailand
                Configuration config = getBaseContext().getResources().getConfiguration();
                String lang = "th";
                Locale locale = new Locale(lang);
                // Locale.setDefault changes the default locale for the whole process, not only for
                // this screen.
                Locale.setDefault(locale);
                // setLocale exists from API 17; older versions assign the public locale field
                // instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    config.setLocale(locale);
                else
                    config.locale = locale;
                // Updating the base context's resources makes later getString and setText calls
                // resolve in the new locale, which is why resetText follows.
                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());

                resetText(); // Reset text
            }
        }
    }

    /**
     * Any showing dialog is dismissed first, so repeated show calls never stack dialogs; a new one
     * is non-cancelable. Once the activity is finishing, calls do nothing.
     */
    private void manageProgressDialog(boolean show) {
        if (!isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (show) {
                mProgressDialog = new ProgressDialog(SignUpActivity.this);
                mProgressDialog.setMessage("Loading, Please wait...");
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }
    }

    /**
     * Dismissing on pause keeps a dialog from staying attached to a window that is going away; a
     * later show call creates a fresh one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }



    /**
     * Two-button dialog whose actions depend on the error code. For 13001 to 13003 the positive
     * button opens the password screen and the negative one clears the Digits session. For 14001
     * to 14003 the positive button registers again using fields from param, which must hold the
     * raw password because registerEmailToRalvitecAPI hashes it. Other codes do nothing.
     */
    private void showMessageDialogWithChoices(String title, String message, String positiveBtnText, String negativeBtnText, final int errorCode , final JSONObject param) {
        new AlertDialog.Builder(SignUpActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (errorCode) {
                            case 13001:
                            case 13002:
                            case 13003:
                                // Forward to set password activity
                                try {
                                    intentToSetPasswordActivity();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 14001:
                            case 14002:
                            case 14003:
                                try {
                                    registerEmailToRalvitecAPI(param.getString(PlaypassConstant.EMAIL_PARAMNAME),
                                                               param.getString(PlaypassConstant.PASSWORD_PARAMNAME),
                                                               param.getString(PlaypassConstant.COUNTYCODE_PARAMNAME),
                                                               param.getString(PlaypassConstant.PARTNERCODE_PARAMNAME),
                                                               param.getString(PlaypassConstant.SERVICEID_PARAMNAME));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                break;
                        }

                    }
                })
                .setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (errorCode) {
                            case 13001:
                            case 13002:
                            case 13003:
                                // Digits clear active session
                                Digits.clearActiveSession();
                                break;
                            case 14001:
                            case 14002:
                            case 14003:

                                break;
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * One-button alert; the button's empty listener relies on AlertDialog dismissing the dialog on
     * its own.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
