/*
 * Builds the profile list from the cached User in SharedPreferencesManager and the current
 * Firebase user. It fills two static string arrays that MyAdapter reads alongside fixed labels and
 * icons. initProfile needs mSharedPreferencesManager set first, which onCreate does;
 * refreshListView runs it again only while an adapter exists. Photo results are passed to
 * EditProfileActivity after its static state is wired, and the static helpers scale, rotate and
 * locate images for that flow.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.welriria.models.User;

/**
 * The profile screen: a list through MyAdapter of the header, the icon rows and the plain rows,
 * filled from the cached profile. Other screens refresh it through the static refreshListView.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Static so the static initProfile and refreshListView can reach it; replaced on each
     * onCreate.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    /**
     * The cached profile's photo URL, or "" when unset; rewritten by every initProfile.
     */
    public static String photoURL;
    public static FirebaseUser user;
    /**
     * Non-null only between onCreate and onDestroy; refreshListView uses this as its test for an
     * open screen.
     */
    private static MyAdapter mAdapter;

    /**
     * MENU1 and ICONS have four entries each, and USERINFO1 is sized from MENU1, so value i
     * belongs to label i, for example USERINFO1[1] holds the phone number for "Phone".
     */
    private static final String[] MENU1 = {"PlayID", "Phone", "Email", "Social connect"};
    private static final int[] ICONS = {R.drawable.playid_icon, R.drawable.contacts_icon, R.drawable.mail_icon, R.drawable.facebook_circle};
    /**
     * initProfile fills index 0 with the name, 1 with the status message, 2 with the country and 6
     * with the user ID; every other index is "".
     */
    private static final String[] MENU2 = {"Name", "Status message", "Country", "Edit profile", "Block list", "Devices", "User ID", "Log out"};
    // The adapter keeps these arrays, so they are refilled in place.
    private static final String[] USERINFO1 = new String[MENU1.length];
    private static final String[] USERINFO2 = new String[MENU2.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_layout);
        getSupportActionBar().hide();

        mSharedPreferencesManager = new SharedPreferencesManager(this);
        initProfile();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler1);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // USERINFO2[6] is passed as its value at this moment, so a later uid change reaches the
        // adapter only through the array itself.
        mAdapter = new MyAdapter(MENU1, ICONS, MENU2, USERINFO1, USERINFO2, USERINFO2[6], R.drawable.as_icon, this, this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static adapter stops refreshListView from touching a destroyed screen and
        // drops its hold on this activity.
        mAdapter = null;
    }

    private static void initProfile() {
        // Null when no one is signed in, which leaves the User ID row blank.
        user = FirebaseAuth.getInstance().getCurrentUser();
        // A missing cached user or profile section is replaced by an empty object, so each field
        // reads as null and is shown as "".
        User mUser = mSharedPreferencesManager.getProfile();
        if (mUser == null)
            mUser = new User();
        User.ProfileBean profile = (mUser.getProfile() == null) ? new User.ProfileBean() : mUser.getProfile();

        String email;
        // Picks the email of the provider the user logged in with; getUserLogIn must not return
        // null, because a switch on a null String throws.
        switch (mSharedPreferencesManager.getUserLogIn()) {
            case "FACEBOOK":
                email = profile.getFacebookEmail();
                break;
            case "GOOGLE":
                email = profile.getGoogleEmail();
                break;
            default:
                email = profile.getPlayIDEmail();
                break;
        }

        photoURL = text(mUser.getPhotoURL());
        // The display name gets an @ prefix, so "player1" shows as "@player1".
        USERINFO1[0] = (mUser.getDisplayName() == null) ? "" : "@" + mUser.getDisplayName();
        USERINFO1[1] = text(profile.getPhone());
        USERINFO1[2] = text(email);
        USERINFO1[3] = "";
        USERINFO2[0] = text(profile.getName());
        USERINFO2[1] = text(profile.getStatusMessage());
        // Each level of the country is null-checked, so a country without names shows as "".
        USERINFO2[2] = (profile.getCountry() == null || profile.getCountry().getCountryName() == null) ? "" : text(profile.getCountry().getCountryName().getEn());
        // Blanks indexes 3 to 7 so values from an earlier profile do not linger; index 6 is then
        // set again.
        for (int i = 3; i < USERINFO2.length; i++)
            USERINFO2[i] = "";
        USERINFO2[6] = (user == null) ? "" : user.getUid();
    }

    private static String text(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Does nothing while the screen is not open.
     */
    public static void refreshListView() {
        if (mAdapter != null) {
            initProfile();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs for every result whatever the request code; EditProfileActivity's static fields are set
     * first because onPhotoResult works through them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photos taken or picked from the header go up as on the edit-profile screen.
        EditProfileActivity.mSharedPreferencesManager = mSharedPreferencesManager;
        EditProfileActivity.mDialog = new ProgressDialog(this);
        EditProfileActivity.initEditProfile();
        EditProfileActivity.onPhotoResult(this, requestCode, resultCode, data);
    }

    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // Fits the image inside a square of side maxImageSize while keeping its shape: 4000x3000
        // with 1000 gives a ratio of 0.25 and 1000x750. A ratio above 1 enlarges smaller images.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // Reads the DATA column of the URI; returns null when the provider gives no cursor, no
        // such column or no row.
        return queryPath(context, contentUri, null, null);
    }

    /**
     * The file path of a document picked through the system's document screens.
     */
    public static String getPath(Context context, Uri uri) {
        // file: URIs already carry the path.
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids have the form type:id. For external storage the part after the colon is
            // a path under the storage root, so primary:DCIM/a.jpg gives <root>/DCIM/a.jpg.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            // Other document providers are looked up among MediaStore images by the id's last part
            // as _id, so only image documents resolve this way.
            return queryPath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[split.length - 1]});
        }
        // Content URIs that are not documents give null here; getRealPathFromURI covers those.
        return null;
    }

    private static String queryPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor == null)
            return null;
        try {
            // The column index is checked because a provider may not supply DATA.
            int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return (column >= 0 && cursor.moveToFirst()) ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns an EXIF orientation into a matrix that makes the stored pixels upright. Normal or
     * unknown values return the same bitmap object, and every other value returns a new bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // Transpose and transverse combine a quarter turn with a mirror; postScale applies the
            // mirror after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // The final true filters the pixels while they are transformed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
