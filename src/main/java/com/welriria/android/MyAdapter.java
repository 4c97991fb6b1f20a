/*
 * Drives the profile screen's RecyclerView, where a fixed position layout picks one of four row
 * types and each type is inflated into its own layout. Rows are bound from parallel label, value
 * and icon arrays, each offset by the number of rows above it. Tapping the header photo checks
 * camera permission and then offers a camera or gallery choice, with results sent to the hosting
 * ProfileActivity. Tapping a menu row is dispatched by position to another screen, to phone
 * verification through Digits, or to logout. Several flows read and write static state on
 * ProfileActivity (photoURL, the shared preferences manager, user) and call refreshListView after
 * saving.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.AuthConfig;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * Positions are fixed: 0 is the header, 1 and 6 are separators, 2 to 5 are icon rows, and 7 onward
 * are plain rows, so the arrays must be long enough for these offsets.
 */
class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    /**
     * Drawable resource ids for the icon rows, parallel to mMenu1 and mUserInfo1 and read at index
     * position - 2.
     */
    private int[] mIcons;
    private String[] mMenu1;
    /**
     * Labels of the plain rows, read at index position - 7 together with mUserInfo2.
     */
    private String[] mMenu2;
    /**
     * Values shown in the icon rows; element 0 is also the header's first text and is tested on a
     * tap at position 2 to decide whether PlayID can still be set.
     */
    private String[] mUserInfo1;
    /**
     * Values shown in the plain rows; element 0 is also the header's second text.
     */
    private String[] mUserInfo2;
    private String mUserId;

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; ViewHolder
     * stores the same numbers in Holderid, and binding branches on those.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM2 = 2;
    private static final int TYPE_CUT = 3;

    /**
     * Drawable shown in the header when ProfileActivity.photoURL is empty.
     */
    private int mProfilePhoto;
    Context mContext;
    /**
     * Replaced by a new callback on every phoneVerify call.
     */
    AuthCallback authCallback;
    DatabaseReference mDatabase;
    User mUser;

    /**
     * Hosting activity that receives the permission requests and the startActivityForResult calls,
     * so its result handlers see the request codes used here.
     */
    ProfileActivity mMainObj;

    MyAdapter(String[] Menu1, int[] Icons, String[] Menu2, String[] UserInfo1, String[] UserInfo2, String UserId,
              int ProfilePhoto, Context context, ProfileActivity mainObj){
        mMenu1 = Menu1;
        mIcons = Icons;
        mMenu2 = Menu2;
        mUserInfo1 = UserInfo1;
        mUserInfo2 = UserInfo2;
        mUserId = UserId;
        mProfilePhoto = ProfilePhoto;
        mContext = context;
        mMainObj = mainObj;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Inflating different layouts for header and item rows
        ViewHolder viewHolder = null ;
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches item
        // views itself.
        if(viewType == TYPE_HEADER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_photo_card_row,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_menu_icon_row, parent, false);
            viewHolder = new ViewHolder(view,viewType);
        }else if(viewType == TYPE_ITEM2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_menu_row,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }else if(viewType == TYPE_CUT){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_menu_cutgroup,parent,false);
            viewHolder = new ViewHolder(view,viewType);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Plain row: position 7 reads index 0 of mMenu2 and mUserInfo2, and position 12 reads
        // index 5.
        if(holder.Holderid ==2){
            holder.textView1.setText(mMenu2[position-7]);
            holder.textView2.setText(mUserInfo2[position-7]);

            // The trailing image is shown on rows up to position 12 and hidden from 13 on; it is
            // set both ways because recycled holders keep their last visibility.
            if(position>12){
                holder.imageView2.setVisibility(View.GONE);
            }else{
                holder.imageView2.setVisibility(View.VISIBLE);
            }

        }else if(holder.Holderid ==1) {
            // Icon row: position 2 reads index 0 and position 5 reads index 3 of the three arrays.
            holder.textView1.setText(mMenu1[position - 2]);
            holder.imageView.setImageResource(mIcons[position - 2]);
            holder.textView2.setText(mUserInfo1[position - 2]);
        }else if(holder.Holderid==0){
            // An empty URL falls back to the local drawable; otherwise DownloadImageTask loads the
            // image into the same view asynchronously.
            if(ProfileActivity.photoURL.equals("")) {
                holder.imageView.setImageResource(mProfilePhoto);
            }else{
                new DownloadImageTask(holder.imageView).execute(ProfileActivity.photoURL);
            }
            holder.textView1.setText(mUserInfo1[0]);
            holder.textView2.setText(mUserInfo2[0]);
            // A fresh listener is set on each bind, replacing the one from the holder's previous
            // use.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When permission is missing only the request is made; the dialog is not
                    // opened here afterward, and the result arrives at the activity with request
                    // code 900.
                    if (checkCameraPermission()) {
                        uploadNewProfileImage();
                    } else {
                        requestPermissonCamera();
                    }

                }
            });
        }
        // Called for every row type, but header and separator holders leave row1 null, so only
        // icon and plain rows get a click handler.
        listennerClickRow(holder.row1,position);


    }

    /**
     * Each holder looks up only the views its layout has; the others stay null, which binding
     * relies on by branching on Holderid.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView textView1;
        TextView textView2;
        ImageView imageView;
        ImageView imageView2;
        int Holderid;
        LinearLayout row1;

        public ViewHolder(View itemView,int ViewType) {
            super(itemView);
            if (ViewType == TYPE_ITEM) {
                textView1 = (TextView) itemView.findViewById(R.id.textview1);
                imageView = (ImageView) itemView.findViewById(R.id.image1);
                Holderid = 1;
                row1 = (LinearLayout)itemView.findViewById(R.id.row1);
                textView2 = (TextView) itemView.findViewById(R.id.textview2);
            }else if(ViewType ==TYPE_ITEM2){
                textView1 = (TextView)itemView.findViewById(R.id.textview1);
                Holderid =2;
                row1 = (LinearLayout)itemView.findViewById(R.id.row1);
                textView2 = (TextView) itemView.findViewById(R.id.textview2);
                imageView2 = (ImageView) itemView.findViewById(R.id.image2);
            }else if(ViewType==TYPE_CUT){
                // Separator rows bind no views, so row1 stays null and no click handler is
                // attached.
                Holderid=3;
            }else{
                // Any other type is treated as the header, whose photo view is a CircleImageView.
                textView1 = (TextView)itemView.findViewById(R.id.profilePhotoId);
                textView2 = (TextView) itemView.findViewById(R.id.profilePhotoName);
                imageView = (CircleImageView)itemView.findViewById(R.id.profilePhoto);
                Holderid=0;
            }
        }
    }
    /**
     * Item 0 starts camera capture and any other item opens a content picker for images; both use
     * request codes from EditProfileActivity, so the result lands in mMainObj's onActivityResult.
     */
    public void uploadNewProfileImage(){
        String[] items ={"Take a photo","Choose from device"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Upload Image")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("test","selected : "+which);
                        if(which == 0){
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mMainObj.startActivityForResult(cameraIntent, EditProfileActivity.CAMERA_REQUEST);
                        }else{
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            mMainObj.startActivityForResult(Intent.createChooser(intent, "Select Picture"),EditProfileActivity.IMAGE_PICK);
                        }
                    }
                }).show();
    }
    /**
     * True only if the camera permission is granted at the moment of the call.
     */
    private boolean checkCameraPermission() {
        return (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermissonCamera(){
        // When the system says a rationale should be shown (the user refused once), the reason is
        // shown and the permission is asked for again.
        if(ActivityCompat.shouldShowRequestPermissionRationale(mMainObj,android.Manifest.permission.CAMERA)){
            Toast.makeText(mContext,"The camera is needed to take a profile photo",Toast.LENGTH_LONG).show();
        }
        // Code 900 lets the activity's permission result handler tell this request apart from the
        // contacts request (901).
        ActivityCompat.requestPermissions(mMainObj,new String[] {android.Manifest.permission.CAMERA},900);
    }
    /**
     * The position is captured at bind time, so the handler acts on the row's position when it was
     * last bound.
     */
    public void listennerClickRow(LinearLayout row, final int position){
        if(row != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 2) {
                        Log.d("test", "click PlayID");
                        // An empty PlayID means none has been set yet; once one exists, the tap
                        // only shows a toast.
                        if(mUserInfo1[0].equals("")) {
                            Intent intent = new Intent(mContext, PlayIDActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK allows startActivity from a context that is
                            // not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }else{
                            Toast.makeText(mContext,"You can change PlayID once!",Toast.LENGTH_SHORT).show();
                        }
                    } else if (position == 3) {
                        Log.d("test", "click Phone");
                        phoneVerify();
                    } else if (position == 4) {
                        Log.d("test", "click Email");
                        Intent intent = new Intent(mContext, EmailActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    } else if (position == 5) {
                        Log.d("test", "click Social connect");
                        Intent intent = new Intent(mContext, SocialConnectActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 7) {
                        Log.d("test", "click Name");
                        Intent intent = new Intent(mContext, NameActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 8) {
                        Log.d("test", "click Status message");
                        Intent intent = new Intent(mContext, StatusMessageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 9) {
                        Log.d("test", "click Country");
                        // The profile refreshes itself; the game's change-country callback is not told.
                        WelriRiaInternal.getInstance().setChangeCountryCallback(new WelriRiaInternal.ChangeCountryCallback() {
                            @Override
                            public void onSuccess(String countryCode) {
                            }
                        });
                        Intent intent = new Intent(mContext, CountryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 10) {
                        Log.d("test", "click Edit profile");
                        Intent intent = new Intent(mContext, EditProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 11) {
                        Log.d("test", "click Block list");
                        Intent intent = new Intent(mContext, BlockListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 12) {
                        Log.d("test", "click Devices");
                        Intent intent = new Intent(mContext, DevicesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (position == 14) {
                        // A non-cancelable progress dialog blocks the screen until
                        // setUserOfflineStatus reports back.
                        final ProgressDialog dialog= new ProgressDialog(mContext);
                        dialog.setMessage("Loading, please wait...");
                        dialog.setCancelable(false);
                        dialog.show();
                        PlayPass.getInstance().setUserOfflineStatus(mContext, new WelriRiaInternal.OnlineStatusCallback() {
                            @Override
                            public void onSuccess() {
                                // On success, sign out of Firebase, clear cached preferences, log
                                // out of Facebook and clear the static photo URL, then close the
                                // profile screen.
                                dialog.dismiss();
                                FirebaseAuth.getInstance().signOut();
                                Toast.makeText(mContext,"Log out!",Toast.LENGTH_LONG).show();
                                ProfileActivity.mSharedPreferencesManager.clearSharedPreferences();
                                LoginManager.getInstance().logOut();
                                ProfileActivity.photoURL = null;
                                mMainObj.finish();
                            }

                            @Override
                            public void onFailure(String message) {
                                // On failure, the user stays signed in; the dialog is closed and
                                // the server message is appended to the toast.
                                super.onFailure(message);
                                Log.d("test", message);
                                dialog.dismiss();
                                Toast.makeText(mContext,"Error! please try again."+message,Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
         // A guest gets one row fewer, which drops the last position. For example, with 4 icon
         // labels and 8 plain labels a guest has 14 rows (positions 0 to 13) and others have 15,
         // so position 14, the logout row, exists only for non-guests.
         if(ProfileActivity.mSharedPreferencesManager.getUserLogIn().equals("GUEST")){
             return (mMenu1.length+1 + mMenu2.length + 1);
         }else {
             return (mMenu1.length + 1 + mMenu2.length + 2);
         }
    }

    // Header, separator, icon rows, separator, then plain rows
    @Override
    public int getItemViewType(int position) {
        if(position==0){
            return TYPE_HEADER;
        }else if(position==1){
            return TYPE_CUT;
        }else if(position > 1 && position < 6){
            return TYPE_ITEM;
        }else if(position == 6){
            return TYPE_CUT;
        }
        // Every position from 7 upward is a plain row.
        return TYPE_ITEM2;
    }

    public void phoneVerify(){
        // Fabric is set up with TwitterCore and Digits on each call before authentication starts,
        // using key constants from PlaypassConstant.
        TwitterAuthConfig authConfig = new TwitterAuthConfig(PlaypassConstant.TWITTER_KEY, PlaypassConstant.TWITTER_SECRET);
        Fabric.with(mContext, new TwitterCore(authConfig), new Digits.Builder().build());

        mDatabase = FirebaseDatabase.getInstance().getReference();
        authCallback = new AuthCallback() {
            @Override
            public void success(DigitsSession session, final String phoneNumber) {

                String digitsId = String.valueOf(session.getId());
                // Phone and digitsId are written under the user's node in a single multi-path
                // updateChildren call, so both paths are applied together or neither is.
                Map<String,Object> updateData = new HashMap<>();
                updateData.put("users/"+ ProfileActivity.user.getUid()+"/profile//phone/",phoneNumber);
                updateData.put("users/"+ ProfileActivity.user.getUid()+"/digitsId/",digitsId);
                mDatabase.updateChildren(updateData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(final DatabaseError databaseError, DatabaseReference databaseReference) {
                        if(databaseError != null){
                            Log.d("test","Phone verify error : "+databaseError.getMessage());
                            Toast.makeText(mContext,"Change phone failed",Toast.LENGTH_LONG).show();
                            Digits.clearActiveSession();
                        }else {
                            // The cached profile is updated only after the server write succeeds;
                            // a new ProfileBean is created when the cached user has none.
                            User mUser = ProfileActivity.mSharedPreferencesManager.getProfile();
                            User.ProfileBean tempBean;
                            if(mUser.getProfile()==null){
                                tempBean = new User.ProfileBean();
                            }else {
                                tempBean = mUser.getProfile();
                            }
                            tempBean.setPhone(phoneNumber);
                            mUser.setProfile(tempBean);
                            ProfileActivity.mSharedPreferencesManager.setProfile(mUser);
                            ProfileActivity.refreshListView();
                            // The Digits session is cleared on both success and error, so the next
                            // verification starts a new session.
                            Digits.clearActiveSession();
                        }
                    }
                });
            }

            @Override
            public void failure(DigitsException e) {
                // Authentication failure is only logged; no toast is shown.
                Log.d("test","Change phone error : "+e.toString());
            }
        };

        AuthConfig.Builder authConfigBuilder =
                new AuthConfig.Builder().withAuthCallBack(authCallback);
        Digits.authenticate(authConfigBuilder.build());
    }
    public void uploadContacts(){
        Digits.uploadContacts();
    }
    /**
     * True only if READ_CONTACTS is granted at the moment of the call.
     */
    private boolean checkReadContactsPermission() {
        return (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The request is skipped when a rationale should be shown; code 901 goes to the activity's
     * result handler.
     */
    private void requestPermissonReadContacts(){
        if(!ActivityCompat.shouldShowRequestPermissionRationale(mMainObj,android.Manifest.permission.READ_CONTACTS)){
            ActivityCompat.requestPermissions(mMainObj,new String[] {android.Manifest.permission.READ_CONTACTS},901);
        }
    }

}
