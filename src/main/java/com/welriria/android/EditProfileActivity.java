/*
 * Shows and edits the signed-in user's profile. The cached profile from SharedPreferencesManager
 * is copied into static fields, then shown as a photo plus a three-row list through
 * EditProfileAdapter. Tapping the photo offers the camera or the picker, and the returned image
 * goes through onPhotoResult. The image is scaled, rotated to match its EXIF orientation,
 * JPEG-encoded and uploaded to Firebase Storage. The download URL is then written to the Firebase
 * Auth profile, the database and the local cache, in that order, and both screens refresh. The
 * state is static so ProfileActivity and the upload callbacks can reach it without an instance.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.welriria.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shown for the whole upload chain; the failure listeners and the
     * final database success callback dismiss it.
     */
    public static ProgressDialog mDialog;
    /**
     * Root of the storage bucket; each user's photo goes to images/<uid> under it, so a new upload
     * replaces the previous object.
     */
    public static final String BUCKET_NAME = "gs://profile-store.example/";
    /**
     * Never null once initEditProfile has run; an empty string means the user has no photo.
     */
    public static String photoURL;
    /**
     * Indexed like the list rows: 0 is the PlayID with an "@" prefix, 1 is gender and 2 is
     * birthday. An empty string means the value is unset.
     */
    public static String[] USERINFO = new String[]{"", "", ""};
    /**
     * Static so refreshListView can swap the image from the upload callbacks.
     */
    static ImageView profilePhoto;
    public static FirebaseUser user;
    public static SharedPreferencesManager mSharedPreferencesManager;
    /**
     * Stays null until bindLayoutView runs, and refreshListView does nothing while it is null.
     */
    private static EditProfileAdapter _editProfileAdapter;

    /**
     * Request codes that onPhotoResult uses to tell a gallery pick from a camera capture.
     */
    public static final int IMAGE_PICK = 555;
    public static final int CAMERA_REQUEST = 556;
    RecyclerView _recyclerView;
    LinearLayoutManager mLayoutManager;

    /**
     * mPage and mIcon hold row labels and icons in the same order; the adapter reads both by
     * position.
     */
    ArrayList<String> mPage;
    ArrayList<String> mProfile;
    ArrayList<Drawable> mIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_profile_layout);
        // Must be set before initEditProfile, which reads the cached profile through it.
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");

        // Runs before bindLayoutView because bindLayoutView calls equals on photoURL, which would
        // still be null otherwise.
        initEditProfile();
        bindLayoutView();
    }

    private void bindLayoutView() {
        // Profile photo
        profilePhoto = (CircleImageView) findViewById(R.id.profilePhoto);
        // With no URL the as_icon placeholder is shown; otherwise DownloadImageTask loads the
        // photo from photoURL.
        if (photoURL.equals("")) {
            if (profilePhoto != null)
                profilePhoto.setImageResource(R.drawable.as_icon);
        } else {
            if (profilePhoto != null)
                new DownloadImageTask(profilePhoto).execute(photoURL);
        }

        // Recycle View
        _recyclerView = (RecyclerView) findViewById(R.id.recycler1);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);
        // The adapter is attached before the lists are filled, which works because the rows are
        // bound during layout, after onCreate returns.
        _editProfileAdapter = new EditProfileAdapter(getApplicationContext(), this);
        _recyclerView.setAdapter(_editProfileAdapter);
        mPage = new ArrayList<>();
        mProfile = new ArrayList<>();
        mIcon = new ArrayList<>();
        // The label order must match the icon order below and the USERINFO indices.
        mPage.add("PlayID");
        mPage.add("Gender");
        mPage.add("Birthday");

        mIcon.add(this.getResources().getDrawable(R.drawable.contacts_icon));
        mIcon.add(this.getResources().getDrawable(R.drawable.gender_icon));
        mIcon.add(this.getResources().getDrawable(R.drawable.birthday_icon));

        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] items = {"Take a photo", "Choose from device"};
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle("Upload Image")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("test", "selected : " + which);
                                // Item 0 ("Take a photo") opens the camera; any other choice opens
                                // the image picker.
                                if (which == 0) {
                                    // Without EXTRA_OUTPUT the camera returns only a small
                                    // thumbnail Bitmap in the "data" extra, which CAMERA_REQUEST
                                    // handling reads.
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICK);
                                }
                            }
                        })
                        .show();
            }

        });
    }

    public static void initEditProfile() {
        // get Firebase user
        user = FirebaseAuth.getInstance().getCurrentUser();

        User mUser = mSharedPreferencesManager.getProfile();
        photoURL = (mUser.getPhotoURL() == null) ? "" : mUser.getPhotoURL();
        USERINFO[0] = (mUser.getDisplayName() == null) ? "" : "@" + mUser.getDisplayName();
        USERINFO[1] = (mUser.getProfile() == null) ? "" : mUser.getProfile().getSex();
        USERINFO[2] = (mUser.getProfile() == null) ? "" : mUser.getProfile().getBirthday();
    }

    /**
     * Called after an upload and from other screens. It re-reads the cache, resets the photo (the
     * playid_icon placeholder when there is no URL) and redraws the rows.
     */
    public static void refreshListView() {
        if (_editProfileAdapter != null) {
            initEditProfile();

            if (photoURL.equals("")) {
                if (profilePhoto != null)
                    profilePhoto.setImageResource(R.drawable.playid_icon);
            } else {
                if (profilePhoto != null)
                    new DownloadImageTask(profilePhoto).execute(photoURL);
            }
            _editProfileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Delegates to the shared static handler so the profile screen can reuse the same upload
        // path.
        onPhotoResult(this, requestCode, resultCode, data);
    }

    /**
     * Uploads the photo that the picker (IMAGE_PICK) or the camera (CAMERA_REQUEST) returned; the
     * profile screen hands its results here too.
     */
    static void onPhotoResult(Context context, int requestCode, int resultCode, Intent data) {
        // Only a successful pick is handled; a cancelled pick or camera capture falls through and
        // nothing is uploaded.
        if (requestCode == IMAGE_PICK && resultCode == RESULT_OK) { // is Pick Photo
            if (data != null) {
                try {
                    // The stream is decoded and scaled before it is closed, because the decoded
                    // bitmap no longer needs the stream.
                    InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
                    Bitmap bitmap = ProfileActivity.scaleDown(BitmapFactory.decodeStream(inputStream), 200, true);
                    inputStream.close();
                    Uri selectedImageURI = data.getData();
                    // Falls back to getPath when the media-store lookup yields no path, because
                    // ExifInterface needs a file path to read orientation; with no path at all the
                    // photo is uploaded as it is.
                    String imgPath = ProfileActivity.getRealPathFromURI(context, selectedImageURI);
                    if (imgPath == null) {
                        imgPath = ProfileActivity.getPath(context, selectedImageURI);
                    }
                    if (imgPath != null) {
                        // The orientation defaults to ORIENTATION_NORMAL when the file has no
                        // orientation tag.
                        ExifInterface ei = new ExifInterface(imgPath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        bitmap = ProfileActivity.rotateBitmap(bitmap, orientation);
                    }
                    uploadPhotoToStorage(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Upload photo failed", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) { // is Take photo
            // The camera thumbnail is scaled the same way but is not rotated, since there is no
            // file path to read EXIF from.
            uploadPhotoToStorage(ProfileActivity.scaleDown((Bitmap) data.getExtras().get("data"), 200, true));
        }
    }

    /**
     * Requires user (set by initEditProfile) and mDialog (set in onCreate). Each step starts only
     * after the previous one succeeds: storage upload, Auth profile update, database write, then
     * the cache update and refresh.
     */
    public static void uploadPhotoToStorage(Bitmap bitmap) {
        mDialog.show();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl(BUCKET_NAME);

        StorageReference imgRef = storageRef.child("images").child(user.getUid());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is encoded as a JPEG at full quality (100) into memory and uploaded with
        // putBytes, with no temporary file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        UploadTask uploadTask = imgRef.putBytes(data);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Log.d("test", exception.toString());
                mDialog.dismiss();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Uri downloadUrl = taskSnapshot.getDownloadUrl();

                UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                        .setPhotoUri(downloadUrl)
                        .build();

                // addOnCompleteListener returns the same task, so the failure listener chained
                // below also catches a failed profile update and dismisses the dialog.
                user.updateProfile(profileUpdates)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The database write runs only after the Auth profile holds the
                                // new URL.
                                if (task.isSuccessful()) {
                                    Log.d("test", "User profile updated.");
                                    // Stores the URL as a string under users/<uid>/photoURL.
                                    FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid()).child("photoURL").setValue(String.valueOf(downloadUrl))
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // The cache must be written before the refresh
                                                    // calls, because refreshListView re-reads photoURL
                                                    // from it through initEditProfile.
                                                    User mUser = mSharedPreferencesManager.getProfile();
                                                    mUser.setPhotoURL(String.valueOf(downloadUrl));
                                                    mSharedPreferencesManager.setProfile(mUser);

                                                    EditProfileActivity.refreshListView();
                                                    ProfileActivity.refreshListView();
                                                    mDialog.dismiss();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.d("test", "update url to database failed");
                                            mDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.d("test", "error = " + e.toString());
                                mDialog.dismiss();
                            }
                        });
            }
        });
    }
}
