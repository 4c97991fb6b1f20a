/*
 * Static settings shared across the SDK: the log tag, the server base and the endpoints built from
 * it, timeouts, live/test switches, API method names, request field names for the account, event,
 * Facebook and Google calls, and identity and signing strings. API_URL is read from the system
 * property when the class loads, so setting the property later changes nothing, and every URL
 * built from it is fixed at that point. The plain literal strings are constants that get copied
 * into calling classes, so changing one means rebuilding those callers.
 */
package com.welriria.playpasssdkinternal;

/**
 * Settings of the SDK: servers, request field names, keys and flags.
 * Every URL starts from API_URL, which the system property "playpass.api.url" can point
 * elsewhere. The secrets and keys are placeholders.
 */
public class PlaypassConstant {

	/**
	 * Tag passed to Log calls, as in DownloadImageTask.
	 */
	public static final String WELRIRIA_LOGTAG = "WelriRia";

	// Servers
	public static final String API_URL = System.getProperty("playpass.api.url", "http://localhost:8765");

	/**
	 * Two boolean switches, both true; the URL sets below come in live and test pairs.
	 */
	public static final boolean MIS_API_LIVE_ZONE = true;
	public static final boolean SERVER_TRUE_OR_TEST = true;
	/**
	 * Both timeouts are 30000, which is 30 seconds if read as milliseconds.
	 */
	public static final int RALVITEC_API_TIMEOUT = 30000;
	public static final int REQUEST_TIME_OUT = 30000;

	public static final String MIS_API_LOGIN_LIVE_URL = API_URL + "/mis/login/";
	public static final String MIS_API_LOGIN_TEST_URL = API_URL + "/mis-test/login/";
	public static final String MIS_API_REGISTER_LIVE_URL = API_URL + "/mis/register/";
	public static final String MIS_API_REGISTER_TEST_URL = API_URL + "/mis-test/register/";
	public static final String MIS_API_RESEND_VERIFY_EMAIL_LIVE_URL = API_URL + "/mis/verify/";
	public static final String MIS_API_RESEND_VERIFY_EMAIL_TEST_URL = API_URL + "/mis-test/verify/";
	/**
	 * Unlike the others, this path has no trailing slash and no test form.
	 */
	public static final String MIS_API_GET_IP_URL = API_URL + "/ip/GetIP";

	public static final String MIS_API_LOGIN_API = "Login";
	public static final String MIS_API_AUTOLOGIN_API = "AutoLogin";
	public static final String MIS_API_BIND_ACCOUNT_API = "BindAccount";
	public static final String MIS_API_FACEBOOK_LOGIN_API = "FacebookLogin";
	public static final String MIS_API_GOOGLE_LOGIN_API = "GoogleLogin";
	public static final String MIS_API_CHECKDUPLICATE_MAIL_API = "CheckDuplicateMail";
	public static final String MIS_API_CHECKDUPLICATE_PHONE_API = "CheckDuplicatePhone";
	public static final String MIS_API_REGISTERBYEMAIL_API = "RegisterByEmail";
	public static final String MIS_API_REGISTERBYPHONE_API = "RegisterByPhone";
	public static final String MIS_API_RESEND_VERIFY_EMAIL_API = "ResendVerifyEmail";

	public static final String LINK_TRUE = API_URL + "/event/";
	public static final String LINK_TEST = API_URL + "/event-test/";
	/**
	 * Despite the _TEST suffix on these names, their values carry no test marker.
	 */
	public static final String EVENT_NEW_PLAYID_TEST = "NewPlayID";
	public static final String EVENT_NEW_PLAYID_CHECK_MISSION_TEST = "NewPlayIDCheckMission";
	public static final String EVENT_GET_ITEM_CODE_TEST = "GetItemCode";
	public static final String EVENT_SHOW_HISTORY_TEST = "ShowHistory";
	public static final String EVENT_NEW_GAME_CHECK_MISSION_TEST = "NewGameCheckMission";
	public static final String EVENT_NEW_GAME_CHECK_MOBILE_ID_TEST = "NewGameCheckMobileID";
	public static final String EVENT_GET_ITEM_CODE_NEW_GAME_TEST = "GetItemCodeNewGame";
	public static final String EVENT_DAILY_LUCKY_CHECK_MISSION_TEST = "DailyLuckyCheckMission";
	public static final String EVENT_GET_ITEM_CODE_DAILY_LUCKY_TEST = "GetItemCodeDailyLucky";

	/**
	 * Event type codes 1 and 2, and 0 as the success code of the new-PlayID mission check.
	 */
	public static final int EVENT_TYPE_NEW_PLAYID = 1;
	public static final int EVENT_TYPE_NEW_GAME = 2;
	public static final int EVENT_NEW_PLAYID_CHECK_MISSION_SUCCESS = 0;

	// Request fields of the account API
	public static final String ID_PARAMNAME = "id";
	public static final String TOKEN_PARAMNAME = "token";
	public static final String APPKEY_PARAMNAME = "appkey";
	public static final String PARTNERCODE_PARAMNAME = "partnercode";
	public static final String SERVICEID_PARAMNAME = "serviceid";
	public static final String DATE_PARAMNAME = "date";
	public static final String IP_PARAMNAME = "ip";
	public static final String KEY_PARAMNAME = "key";
	public static final String MASTERID_PARAMNAME = "master_id";
	public static final String INMD_PARAMNAME = "inmd";
	public static final String EMAIL_PARAMNAME = "email";
	public static final String PHONE_PARAMNAME = "phone";
	public static final String PASSWORD_PARAMNAME = "password";
	public static final String COUNTYCODE_PARAMNAME = "countrycode";
	public static final String SIGNATURE_PARAMNAME = "signature";

	// Request fields of the event API
	public static final String EVENT_NEW_PLAYID_UUID = "uuid";
	/**
	 * EVENT_NEW_PLAYID_KEY and EVENT_NEW_PLAYID_DATE have the same strings as KEY_PARAMNAME and
	 * DATE_PARAMNAME but belong to the event requests.
	 */
	public static final String EVENT_NEW_PLAYID_IPADDRESS = "ipaddress";
	public static final String EVENT_NEW_PLAYID_KEY = "key";
	public static final String EVENT_NEW_PLAYID_MASTER_ID = "masterid";
	public static final String EVENT_NEW_PLAYID_GAME_SERVICE_ID = "gameserviceid";
	public static final String EVENT_NEW_PLAYID_TYPE = "eventtype";
	public static final String EVENT_NEW_PLAYID_DATE = "date";
	public static final String EVENT_NEW_PLAYID_EVENT_ID = "eventid";

	// Facebook login fields
	public static final String FB_PARAMID = "fb_id";
	/**
	 * Every Facebook field value is fb_ followed by the field.
	 */
	public static final String FB_PARAMNAME = "fb_name";
	public static final String FB_PARAMFIRSTNAME = "fb_first_name";
	public static final String FB_PARAMLASTNAME = "fb_last_name";
	public static final String FB_PARAMLINK = "fb_link";
	public static final String FB_PARAMBIRTHDAY = "fb_birthday";
	public static final String FB_PARAMGENDER = "fb_gender";
	public static final String FB_PARAMEMAIL = "fb_email";
	public static final String FB_PARAMTIMEZONE = "fb_timezone";
	public static final String FB_PARAMLOCAL = "fb_locale";
	public static final String FB_PARAMVERIFY = "fb_verified";
	public static final String FB_PARAMIP = "fb_ip";
	public static final String FB_PARAMGAMEID = "fb_gameid";
	public static final String FB_PARAMMASTERID = "fb_master_id";

	// Google login fields
	public static final String GG_PARAMID = "gg_id";
	/**
	 * Every Google field value is gg_ followed by the field, so the two providers' names never
	 * collide.
	 */
	public static final String GG_PARAMEMAIL = "gg_email";
	public static final String GG_PARAMVEREMAIL = "gg_verified_email";
	public static final String GG_PARAMNAME = "gg_name";
	public static final String GG_PARAMGIVENNAME = "gg_given_name";
	public static final String GG_PARAMFAMILYNAME = "gg_family_name";
	public static final String GG_PARAMLINK = "gg_link";
	public static final String GG_PARAMPICTURE = "gg_picture";
	public static final String GG_PARAMGENDER = "gg_gender";
	public static final String GG_PARAMLOCALE = "gg_locale";
	public static final String GG_PARAMMOBILE = "gg_mobile";
	public static final String GG_PARAMMOBILECOUNTRY = "gg_mobile_country";
	public static final String GG_PARAMMOBILESTATUS = "gg_mobile_status";
	public static final String GG_PARAMACCESSTOKEN = "gg_access_token";
	public static final String GG_PARAMIPADDRESS = "gg_ip";
	public static final String GG_PARAMLOGINDATE = "gg_login_date";
	public static final String GG_PARAMGAMEID = "gg_gameid";
	public static final String GG_PARAMMASTERID = "gg_master_id";

	// Identity, signing and the rest
	public static final String INFB = "INFB.";
	public static final String INGG = "INGG.";
	public static final String EMAIL_ADDRESS_FOR_REGISTER_IN_FIREBASE = "@players.playpass.example";
	/**
	 * Must equal the ProfileBean property name in User.
	 */
	public static final String KEYNAME_MASTER_ID_IN_FIREBASE = "ralvitec_masterID";
	/**
	 * Values joined with these separators must not contain the separator themselves, or splitting
	 * them back becomes ambiguous.
	 */
	public static final String MIS_API_CHARACTER_SEPARATE_KEY = "|";
	public static final String MIS_API_CHARACTER_SEPARATE_GOOGLETOKEN = ":";
	public static final String MIS_API_SECRETKEY = "placeholder-mis-secret";
	public static final String PPFF_SECRET_KEY = "placeholder-ppff-secret";
	public static final String MIS_API_SIGNATURE = "placeholder-signature";
	/**
	 * The service id is the string "100", not a number.
	 */
	public static final String PLAYPASS_PARTNERCODE = "PLAYPASS";
	public static final String PLAYPASS_SERVICE_ID = "100";
	public static final String PLAYPARKNEXT_PACKAGENAME = "com.ralvitec.mobileapp";
	public static final String TWITTER_KEY = "placeholder-twitter-key";
	public static final String TWITTER_SECRET = "placeholder-twitter-secret";
	public static final String JS_INTERFACE_NAME = "Playpass";
}
