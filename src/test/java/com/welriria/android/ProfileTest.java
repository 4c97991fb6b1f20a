/*
 * Exercises the profile screen opened by PlayPass.goProfile and the editor screens behind its
 * rows. Each change is checked in three places: the Firebase Realtime Database under users/<uid>,
 * the profile cached in SharedPreferencesManager, and the row text on screen. Every test starts
 * from loggedInProfile, which sets the game and email fields; prefs() reads game, so it must run
 * after that. Rows are reached by adapter position after forcing a layout, and camera, gallery and
 * sign-in answers are fed back as activity results. Gallery is a small content provider that
 * serves a photo only through a file descriptor.
 */
package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.unity3d.player.UnityPlayer;
import com.welriria.models.FriendUser;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen (PlayPass.goProfile) and the editors its rows open. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Set by loggedInProfile: the game activity the profile was opened from, and the email its
     * player logged in with.
     */
    private WelriRiaUnityBridge game;
    private String email;

    /** A PlayID player logged in on the sign-in screen, then the profile opened as the SDK opens it. */
    private ProfileActivity loggedInProfile() throws Exception {
        game = startGame();
        email = loggedInPlayer(game);
        // The login has already stored the email under the player's profile, so the database holds
        // a profile before the screen opens.
        assertEquals(email, db("profile/playIDEmail"));
        PlayPass.getInstance().goProfile(game);
        return openNext(game, ProfileActivity.class);
    }

    private SharedPreferencesManager prefs() {
        return new SharedPreferencesManager(game);
    }

    /**
     * Needs a signed-in Firebase user; with none, getCurrentUser() returns null and this call
     * throws.
     */
    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The value at users/<uid>/<path>. */
    private static Object db(String path) throws Exception {
        // got[0] holds the value and got[1] marks completion. Both the data and the cancel
        // callbacks set got[1], so a cancelled read ends the wait and returns null.
        final Object[] got = new Object[2];
        FirebaseDatabase.getInstance().getReference("users/" + uid() + "/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                got[0] = snapshot.getValue();
                // The path is only a non-null marker; a stored null value could not tell a
                // finished read from a pending one.
                got[1] = path;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                got[1] = path;
            }
        });
        waitFor(path, () -> got[1] != null);
        return got[0];
    }

    private static void set(String path, Object value) {
        // The path is taken from the database root, not under the current user. The write is not
        // awaited; later reads rely on the database's own ordering.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** The row at a position of a screen's list, laid out so that it exists. */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler1);
        int exactly = View.MeasureSpec.EXACTLY;
        // A tall, exact layout (1080 by 20000) binds every row of a long list. Otherwise rows off
        // screen would have no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(20000, exactly));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Returns null while the adapter has no row at that position yet, which lets tests use it
        // inside waitFor until data loads.
        return holder == null ? null : holder.itemView;
    }

    private static String text(Activity screen, int position, int id) {
        return ((TextView) row(screen, position).findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Activity list, int position, Class<T> screen) {
        // Each navigable row has a row1 view that takes the tap; the next started activity must be
        // of the expected screen class.
        row(list, position).findViewById(R.id.row1).performClick();
        return openNext(list, screen);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Taps the photo, chooses "Take a photo" and the camera answers with a picture. */
    private static void takePhoto(Activity screen, View photo) {
        photo.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen starts the camera for result with request code 556. The answer returns a 400
        // by 300 bitmap in the "data" extra, as a camera thumbnail would.
        assertEquals(556, camera.requestCode);
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void profileShowsTheCachedPlayerAndLogsOutWhileAGuestHasNoLogOutRow() throws Exception {
        ProfileActivity profile = loggedInProfile();
        // A PlayID player sees 15 rows; row 14 is Log Out, and row 13 shows the Firebase uid.
        assertEquals(15, ((RecyclerView) profile.findViewById(R.id.recycler1)).getAdapter().getItemCount());
        // The header shows no PlayID text until one is chosen; after that it reads "@" plus the
        // name.
        assertEquals("", text(profile, 0, R.id.profilePhotoId));
        assertEquals(email, text(profile, 4, R.id.textview2));
        assertEquals(uid(), text(profile, 13, R.id.textview2));

        // Logging out from the profile finishes it and clears the Firebase user, the cached
        // profile and the saved login type.
        row(profile, 14).findViewById(R.id.row1).performClick();
        waitFor("log out", profile::isFinishing);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs().getProfile());
        assertEquals("", prefs().getUserLogIn());

        WelriRiaUnityBridge guestGame = startGame();
        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", guestGame.getPackageName());
        openNext(guestGame, GameLoginPopupActivity.class).findViewById(R.id.guestBtn).performClick();
        waitFor("guest login", () -> !UnityPlayer.messages.isEmpty());
        PlayPass.getInstance().goProfile(guestGame);
        ProfileActivity guest = openNext(guestGame, ProfileActivity.class);
        // A guest's profile has 14 rows, one fewer, because it has no Log Out row.
        assertEquals(14, ((RecyclerView) guest.findViewById(R.id.recycler1)).getAdapter().getItemCount());
    }

    @Test
    public void playIDMustBeLongEnoughAndFreeAndIsStoredLowercased() throws Exception {
        ProfileActivity profile = loggedInProfile();
        String taken = unique("taken");
        set("users/" + unique("other") + "/displayName", taken);
        PlayIDActivity playID = open(profile, 2, PlayIDActivity.class);

        // A one-character PlayID is refused locally with a toast, before any database lookup.
        type(playID, R.id.txtName, "a");
        click(playID, R.id.confirmBtn);
        assertEquals("PlayID must have at least 2 characters", ShadowToast.getTextOfLatestToast());
        // The upper-cased form of the taken name is still refused, so the check ignores case. The
        // refusal waits for the database lookup.
        type(playID, R.id.txtName, taken.toUpperCase());
        click(playID, R.id.confirmBtn);
        waitFor("refusal", () -> "This username is exist!".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal wrote a displayName.
        assertNull(db("displayName"));

        String name = unique("Hero");
        type(playID, R.id.txtName, name);
        click(playID, R.id.confirmBtn);
        waitFor("PlayID saved", playID::isFinishing);
        // The accepted name is stored lowercased in the database and in the cached profile.
        assertEquals(name.toLowerCase(), db("displayName"));
        assertEquals(name.toLowerCase(), prefs().getProfile().getDisplayName());
        assertEquals("@" + name.toLowerCase(), text(profile, 0, R.id.profilePhotoId));
        row(profile, 2).findViewById(R.id.row1).performClick();
        // Once a PlayID is set, the row refuses to open the editor again.
        assertEquals("You can change PlayID once!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneNameAndStatusMessageAreSavedCachedAndShown() throws Exception {
        ProfileActivity profile = loggedInProfile();
        row(profile, 3).findViewById(R.id.row1).performClick();
        AlertDialog digits = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(digits).getView()).setText("66812345678");
        // The phone row uses a plain dialog, not a screen. The typed digits are saved with a
        // leading plus ("66812345678" becomes "+66812345678").
        digits.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("phone", () -> "+66812345678".equals(prefs().getProfile().getProfile().getPhone()));
        assertEquals("+66812345678", db("profile/phone"));
        assertEquals("+66812345678", text(profile, 3, R.id.textview2));

        NameActivity name = open(profile, 7, NameActivity.class);
        type(name, R.id.txtName, "Somchai");
        click(name, R.id.confirmNameBtn);
        waitFor("name", name::isFinishing);
        assertEquals("Somchai", db("profile/name"));
        assertEquals("Somchai", prefs().getProfile().getProfile().getName());
        assertEquals("Somchai", text(profile, 7, R.id.textview2));

        StatusMessageActivity status = open(profile, 8, StatusMessageActivity.class);
        type(status, R.id.editText1, "Playing all night");
        click(status, R.id.sendStatusBtn);
        waitFor("status", status::isFinishing);
        assertEquals("Playing all night", db("profile/statusMessage"));
        assertEquals("Playing all night", prefs().getProfile().getProfile().getStatusMessage());
        assertEquals("Playing all night", text(profile, 8, R.id.textview2));
        // After the name and status are saved, row 7 shows its image2 view.
        assertEquals(View.VISIBLE, row(profile, 7).findViewById(R.id.image2).getVisibility());
    }

    @Test
    public void countryChosenFromTheProfileOrThroughChangeCountryIsSaved() throws Exception {
        ProfileActivity profile = loggedInProfile();
        WelriRiaInternal.getInstance().setChangeCountryCallback(null); // the row must set its own
        CountryActivity country = open(profile, 9, CountryActivity.class);
        row(country, 0).findViewById(R.id.row1).performClick();
        waitFor("country saved", country::isFinishing);
        // Row 0 of the country list saves code "9" with English and Thai names; the on-screen row
        // shows the English name.
        assertEquals("9", db("profile/country/countryCode"));
        assertEquals("Indonesia", db("profile/country/countryName/en"));
        assertEquals("อินโดนิเซีย", db("profile/country/countryName/th"));
        assertEquals("9", prefs().getProfile().getProfile().getCountry().getCountryCode());
        assertEquals("Indonesia", text(profile, 9, R.id.textview2));
        PlayPass.getInstance().changeCountry(game, null, null);
        // Opened through changeCountry with no code, the list marks the saved country (row 0) as
        // checked.
        assertTrue(((CheckBox) row(openNext(game, CountryActivity.class), 0).findViewById(R.id.checkbox1)).isChecked());

        final String[] chosen = new String[1];
        // Passing code "2" marks row 4 as checked. Picking row 5 hands the game code "5" through
        // the callback and saves Vietnam in the database.
        PlayPass.getInstance().changeCountry(game, "2", new WelriRiaInternal.ChangeCountryCallback() {
            @Override
            public void onSuccess(String countryCode) {
                chosen[0] = countryCode;
            }
        });
        CountryActivity again = openNext(game, CountryActivity.class);
        assertTrue(((CheckBox) row(again, 4).findViewById(R.id.checkbox1)).isChecked());
        row(again, 5).findViewById(R.id.row1).performClick();
        waitFor("the game's callback", () -> chosen[0] != null);
        assertEquals("5", chosen[0]);
        assertEquals("Vietnam", db("profile/country/countryName/en"));
    }

    @Test
    public void photoFromTheCameraIsUploadedFromEditProfileAndFromTheProfileHeader() throws Exception {
        ProfileActivity profile = loggedInProfile();
        EditProfileActivity edit = open(profile, 10, EditProfileActivity.class);
        // The photo taken from Edit Profile is uploaded, and its URL is cached and stored under
        // photoURL.
        takePhoto(edit, edit.findViewById(R.id.profilePhoto));
        waitFor("photo uploaded", () -> prefs().getProfile().getPhotoURL() != null);
        String url = prefs().getProfile().getPhotoURL();
        // The stored image is named after the player's uid under /images/.
        assertTrue(url, url.endsWith("/images/" + uid()));
        assertEquals(url, db("photoURL"));
        byte[] jpeg = new URL(url).openStream().readAllBytes();
        // The uploaded bytes start with 0xFF 0xD8, the start of a JPEG file, so the bitmap was
        // compressed before upload.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        // The photo URL here points at a local file. Deleting it lets the header upload be
        // detected by the file appearing again.
        File stored = new File(URI.create(url));
        assertTrue(stored.delete());
        // With a rationale to show for the camera permission, tapping the header photo asks for
        // the permission with request code 900 instead of opening the chooser.
        shadowOf(profile.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        row(profile, 0).findViewById(R.id.profilePhoto).performClick();
        assertEquals(900, shadowOf(profile).getLastRequestedPermission().requestCode);
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePhoto(profile, row(profile, 0).findViewById(R.id.profilePhoto));
        // The header upload writes to the same path, so the stored photoURL does not change.
        waitFor("header photo uploaded", stored::exists);
        assertEquals(url, db("photoURL"));
    }

    @Test
    public void photoChosenFromAnAppThatGivesNoFilePathIsUploaded() throws Exception {
        ProfileActivity profile = loggedInProfile();
        EditProfileActivity edit = open(profile, 10, EditProfileActivity.class);
        // Picks item 1 of the photo source dialog, the gallery choice.
        edit.findViewById(R.id.profilePhoto).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        // Registers Gallery under the authority in the returned URI. The SDK must read the photo
        // through openFile, because no file path is offered.
        Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
        Uri photo = Uri.parse("content://com.example.gallery/photo/1");
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor("photo uploaded", () -> prefs().getProfile().getPhotoURL() != null);
        assertEquals(prefs().getProfile().getPhotoURL(), db("photoURL"));
    }

    /** A gallery app: it serves a photo file through a descriptor and tells no file path. */
    public static class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each call writes a fresh 400 by 300 JPEG to a temporary file and hands back a
                // read-only descriptor for it.
                File file = File.createTempFile("photo", ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so a failed write is reported as
                // one.
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns no cursor, so a query for the file path finds nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void genderAndBirthdayAreSavedAndShownOnEditProfileWithBuddhistEraLeapYears() throws Exception {
        ProfileActivity profile = loggedInProfile();
        EditProfileActivity edit = open(profile, 10, EditProfileActivity.class);
        GenderActivity gender = open(edit, 1, GenderActivity.class);
        // Row 1 of the gender list is saved as "Female" and shown on the Edit Profile row.
        row(gender, 1).findViewById(R.id.row1).performClick();
        waitFor("gender saved", gender::isFinishing);
        assertEquals("Female", db("profile/sex"));
        assertEquals("Female", text(edit, 1, R.id.textview2));

        BirthdayActivity birthday = open(edit, 2, BirthdayActivity.class);
        // Waits until the calendar used by BirthdayActivity accepts a Buddhist-era date, before
        // the spinners are set.
        waitFor("the calendar", () -> BirthdayActivity.isValidDate2("25000101"));
        ((Spinner) birthday.findViewById(R.id.spinner_day)).setSelection(28);
        ((Spinner) birthday.findViewById(R.id.spinner_month)).setSelection(1);
        ((Spinner) birthday.findViewById(R.id.spinner_year)).setSelection(2540 - 2500);
        // Day position 28 and month position 1 give 29/02, and the year spinner counts from 2500.
        // Year 2540 is 1997 in the common era, not a leap year, so the date is refused.
        click(birthday, R.id.birthdayBtn);
        assertEquals("Not valid date.", ShadowToast.getTextOfLatestToast());
        ((Spinner) birthday.findViewById(R.id.spinner_year)).setSelection(2543 - 2500);
        click(birthday, R.id.birthdayBtn);
        waitFor("birthday saved", birthday::isFinishing);
        // Year 2543 is 2000 in the common era, a leap year, so 29/02/2543 is saved in
        // day/month/year form.
        assertEquals("29/02/2543", db("profile/birthday"));
        assertEquals("29/02/2543", prefs().getProfile().getProfile().getBirthday());
        assertEquals("29/02/2543", text(edit, 2, R.id.textview2));
    }

    @Test
    public void blockedFriendIsListedAndUnblocked() throws Exception {
        ProfileActivity profile = loggedInProfile();
        String friend = unique("friend"), mine = "users/" + uid() + "/friends/" + friend;
        set("users/" + friend + "/displayName", "pal");
        set("users/" + friend + "/profile/name", "Pal");
        set(mine + "/uid", friend);
        set(mine + "/status", "accept");
        // Makes the friend an accepted friend of the player, then blocks them through the SDK and
        // waits for its callback. The block list then has one entry.
        FriendUser pal = new FriendUser();
        pal.setUid(friend);
        final boolean[] blocked = new boolean[1];
        PlayPass.getInstance().blockFriend(pal, true, new WelriRiaInternal.DeleteFriendCallback() {
            @Override
            public void onSuccess() {
                blocked[0] = true;
            }
        });
        waitFor("block", () -> blocked[0]);

        BlockListActivity list = open(profile, 11, BlockListActivity.class);
        waitFor("the blocked friend", () -> row(list, 0) != null);
        // The list shows the friend's profile name ("Pal"), not the displayName ("pal").
        assertEquals("Pal", text(list, 0, R.id.friendName));
        row(list, 0).findViewById(R.id.unblockButton).performClick();
        // Unblocking empties the list and sets the friend's block field to "unblock", not removing
        // it.
        waitFor("unblocked", () -> list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals("unblock", db("friends/" + friend + "/block"));
    }

    @Test
    public void devicesScreenRecordsAndListsThisDevice() throws Exception {
        ProfileActivity profile = loggedInProfile();
        // The device key is the device ID. The player's devices node is cleared just before the
        // screen opens, so the only row must be the one this screen records.
        String device = Settings.System.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
        set("users/" + uid() + "/devices", null);
        DevicesActivity devices = open(profile, 12, DevicesActivity.class);
        waitFor("the device row", () -> row(devices, 0) != null);
        assertEquals(Build.MODEL, text(devices, 0, R.id.device));
        assertTrue(text(devices, 0, R.id.lastActive).startsWith("Last Active "));
        // Opening the screen records the device under that key with Build.MODEL as its name, and
        // lists it with a "Last Active " time.
        assertEquals(Build.MODEL, db("devices/" + device + "/name"));
    }

    @Test
    public void socialConnectKeepsTheLoginTypeAndLinksAndUnlinksGoogle() throws Exception {
        ProfileActivity profile = loggedInProfile();
        SocialConnectActivity social = open(profile, 5, SocialConnectActivity.class);
        Switch emailSwitch = row(social, 0).findViewById(R.id.switch1);
        Switch google = row(social, 2).findViewById(R.id.switch1);
        assertTrue(emailSwitch.isChecked());
        // The email switch cannot be turned off while email is the login type; it stays checked
        // and a toast explains why.
        emailSwitch.performClick();
        assertTrue(emailSwitch.isChecked());
        assertEquals("Cannot unlink account that's first login.", ShadowToast.getTextOfLatestToast());

        google.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(social).getNextStartedActivityForResult();
        // The Google switch starts a sign-in for result. The answer's googleId and email extras
        // link the account, adding "GOOGLE" to the saved linked accounts.
        shadowOf(social).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleId", unique("g")).putExtra("email", unique("g") + "@gmail.example"));
        waitFor("Google linked", () -> prefs().getLinkAccount().contains("GOOGLE"));
        assertTrue(google.isChecked());
        // the list rebinds the Facebook row's holder for the linked Google row, as on recycling
        shadowOf(social).clearNextStartedActivities();
        social._socialAdapter.bindViewHolder((SocialAdapter.SocialViewHolder) social._recyclerView.findViewHolderForAdapterPosition(1), 2);
        // Rebinding a holder to the Google row must not start another sign-in, so binding does not
        // fire the switch's click handling.
        assertNull(shadowOf(social).getNextStartedActivityForResult());

        // Tapping the checked Google switch unlinks it with no sign-in screen.
        google.performClick();
        waitFor("Google unlinked", () -> !prefs().getLinkAccount().contains("GOOGLE"));
        assertFalse(google.isChecked());

        for (int row = 1; row <= 2; row++) { // the screen is recreated while the Facebook, then the Google login is open
            ActivityController<SocialConnectActivity> screen = Robolectric.buildActivity(SocialConnectActivity.class).setup();
            row(screen.get(), row).findViewById(R.id.switch1).performClick();
            ShadowActivity.IntentForResult login = shadowOf(screen.get()).getNextStartedActivityForResult();
            // The cancelled result reaches the recreated screen, which must leave that row's
            // switch unchecked.
            screen.recreate().get().onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
            assertFalse(((Switch) row(screen.get(), row).findViewById(R.id.switch1)).isChecked());
        }
    }

    @Test
    public void emailChangeNeedsTheOldEmailThenUpdatesAndAsksForVerification() throws Exception {
        ProfileActivity profile = loggedInProfile();
        EmailActivity change = open(profile, 4, EmailActivity.class);
        type(change, R.id.txtOldEmail, "someone@else.example");
        String newEmail = unique("new") + "@mail.example";
        type(change, R.id.txtEmail, newEmail);
        click(change, R.id.confirmEmailBtn);
        // The old email must match the player's current email; a mismatch is refused locally with
        // a toast.
        assertEquals("Old email not match!", ShadowToast.getTextOfLatestToast());

        type(change, R.id.txtOldEmail, email);
        click(change, R.id.confirmEmailBtn);
        // With a matching old email, the change starts VerifyEmailActivity for result with the new
        // email. The Firebase user, the database and the profile row all already show the new
        // address.
        final ShadowActivity.IntentForResult[] verify = new ShadowActivity.IntentForResult[1];
        waitFor("the verify screen", () -> (verify[0] = shadowOf(change).getNextStartedActivityForResult()) != null
                && newEmail.equals(verify[0].intent.getStringExtra("email")));
        assertEquals(VerifyEmailActivity.class.getName(), verify[0].intent.getComponent().getClassName());
        assertEquals(newEmail, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(newEmail, db("profile/playIDEmail"));
        assertEquals(newEmail, text(profile, 4, R.id.textview2));

        // A RESULT_OK from the verify screen finishes the email screen.
        shadowOf(change).receiveResult(verify[0].intent, Activity.RESULT_OK, null);
        assertTrue(change.isFinishing());
    }
}
