/*
 * Fills a RecyclerView with one row per sign-in provider, using the lists held by
 * SocialConnectActivity (mSocial for names, mLogo for icons, mLink for linked types). Each row has
 * a switch that links or unlinks that provider on the current Firebase user. Toggling a switch
 * goes through listennerClickRow to linkAccount or unlinkAccount. Email gets credentials from
 * showSignInDialog, Facebook goes through the activity's facebookLogin and then
 * handleFacebookAccessToken, and Google is handed to the activity's googleLogin. When a Firebase
 * call finishes, the switch is set to the outcome. A successful link adds the type to the stored
 * link set and turns a "GUEST" login into that method, and a successful unlink removes the type.
 * The switch tag acts as shared state: each programmatic setChecked is wrapped between tags
 * "false" and "true" so the listener ignores it.
 */
package com.welriria.android;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

class SocialAdapter extends RecyclerView.Adapter<SocialAdapter.SocialViewHolder> {

    /**
     * The activity supplies the row lists, the progress dialog, the preferences manager and the
     * Facebook and Google login helpers.
     */
    SocialConnectActivity mMainObj;
    Context mContext;
    private FirebaseAuth mAuth;

    /**
     * These values match those stored in the login method and link set preferences.
     */
    private static final String GOOGLE_LOGIN = "GOOGLE";
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String EMAIL_LOGIN = "EMAIL";

    /**
     * Firebase provider IDs, passed to unlink and used to choose the branch in linkAccount.
     */
    private static final String GOOGLE = "google.com";
    private static final String FACEBOOK = "facebook.com";
    private static final String PASSWORD = "password";

    FirebaseUser user;

    public SocialAdapter(Context context, SocialConnectActivity mainObj){
        mContext = context;
        mMainObj = mainObj;

        // Used to link credentials to whoever is signed in when a link runs.
        mAuth = FirebaseAuth.getInstance();
        user = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Override
    public SocialAdapter.SocialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_connect_row, parent, false);
        return new SocialAdapter.SocialViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SocialAdapter.SocialViewHolder holder, final int position) {
        holder.textView1.setText(mMainObj.mSocial.get(position));
        holder.imageView1.setImageDrawable(mMainObj.mLogo.get(position));
        // The row tag keeps the display name, which the listener uses to choose the provider.
        holder.row1.setTag(mMainObj.mSocial.get(position));

        // "false" mutes the listener a recycled holder keeps from its last row while setChecked runs
        holder.switch1.setTag("false");
        String linkAccount ;
        // Maps the display name to its link type. Any name other than "Email" or "Facebook" is
        // treated as Google, so "Google+" maps to GOOGLE.
        if(mMainObj.mSocial.get(position).equals("Email"))
            linkAccount = EMAIL_LOGIN;
        else if(mMainObj.mSocial.get(position).equals("Facebook"))
            linkAccount = FACEBOOK_LOGIN;
        else
            linkAccount = GOOGLE_LOGIN;

        // The switch starts on only when the activity's link list already holds this type.
        if (mMainObj.mLink.contains(linkAccount))
            holder.switch1.setChecked(true);
        else
            holder.switch1.setChecked(false);
        // Re-enables the listener so later user toggles are handled.
        holder.switch1.setTag("true");
        // Each bind attaches a new listener tied to this row's views, replacing the one left from
        // the row the holder showed before.
        listennerClickRow(holder.row1, holder.switch1);
    }


    /**
     * The listener uses isChecked after the toggle to decide the direction: on means link and off
     * means unlink.
     */
    public void listennerClickRow(final LinearLayout row, final Switch switch1)
    {
        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Tag "false" marks a programmatic change that must not trigger link/unlink
                if(switch1.getTag().equals("true")){
                    if(row.getTag().equals("Email")){
                        // The provider the user first signed in with cannot be toggled. The switch
                        // is forced back on with the tag muted, so the forced change does not
                        // re-enter this listener.
                        if(mMainObj.mLoginMethod.equals(EMAIL_LOGIN)){
                            Toast.makeText(mContext, "Cannot unlink account that's first login.",Toast.LENGTH_LONG) .show();
                            switch1.setTag("false");
                            switch1.setChecked(true);
                            switch1.setTag("true");
                        }
                        else{
                            if(switch1.isChecked())
                                linkAccount(switch1,PASSWORD);
                            else
                                unlinkAccount(switch1,PASSWORD);
                        }
                    }
                    else if(row.getTag().equals("Facebook")){
                        if(mMainObj.mLoginMethod.equals(FACEBOOK_LOGIN)){
                            Toast.makeText(mContext, "Cannot unlink account that's first login.",Toast.LENGTH_LONG) .show();
                            switch1.setTag("false");
                            switch1.setChecked(true);
                            switch1.setTag("true");
                        }
                        else{
                            if(switch1.isChecked())
                                linkAccount(switch1,FACEBOOK);
                            else
                                unlinkAccount(switch1,FACEBOOK);
                        }
                    }
                    else if(row.getTag().equals("Google+")){
                        if(mMainObj.mLoginMethod.equals(GOOGLE_LOGIN)){
                            Toast.makeText(mContext, "Cannot unlink account that's first login.",Toast.LENGTH_LONG) .show();
                            switch1.setTag("false");
                            switch1.setChecked(true);
                            switch1.setTag("true");
                        }
                        else {
                            if(switch1.isChecked())
                                linkAccount(switch1,GOOGLE);
                            else
                                unlinkAccount(switch1,GOOGLE);
                        }
                    }
                }
            }
        });
    }


    /**
     * The row count comes from the activity's name list, which the logo and link lookups are
     * indexed alongside.
     */
    @Override
    public int getItemCount() {
        return mMainObj.mSocial.size();
    }

    private void linkAccount(final Switch switch1, String linkWith){

        Log.d("test","linkAccount");
        // linkWith is a Firebase provider ID: "password" opens the email dialog, "facebook.com"
        // starts Facebook login, and anything else goes to the activity's Google flow.
        switch(linkWith) {
            case PASSWORD:
                showSignInDialog(mContext,new OnShowSignInDialogListener() {
                    @Override
                    public void onSignIn(String username, String password) {
                        // The progress dialog is shown before the link call and dismissed in its
                        // completion callback.
                        mMainObj.mDialog.show();
                        AuthCredential credential = EmailAuthProvider.getCredential(username,password);

                        // Linking runs only while a Firebase user is signed in.
                        if (mAuth.getCurrentUser() != null) {
                            mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // On failure, the switch is put back to off and the exception
                                    // message is shown.
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(mContext, "Authentication failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        Log.d("test", "linkWithCredential:onComplete:" + task.isSuccessful() + task.getException().toString());
                                        switch1.setTag("false");
                                        switch1.setChecked(false);
                                        switch1.setTag("true");
                                    }
                                    if (task.isSuccessful()) {
                                        switch1.setTag("false");
                                        switch1.setChecked(true);
                                        switch1.setTag("true");
                                        // On success, EMAIL is recorded in the link set. A "GUEST"
                                        // login becomes EMAIL, and the profile list is refreshed
                                        // to show it.
                                        mMainObj.mSharedPreferencesManager.setLinkAcount(EMAIL_LOGIN);
                                        if(mMainObj.mSharedPreferencesManager.getUserLogIn().equals("GUEST")) {
                                            mMainObj.mSharedPreferencesManager.setUserLogIn(EMAIL_LOGIN);
                                            ProfileActivity.refreshListView();
                                        }
                                    }
                                    mMainObj.mDialog.dismiss();
                                }
                            });
                        }
                    }
                    @Override
                    public void onCancel() {
                        // Closing the dialog without signing in reverts the switch to off, without
                        // the listener reacting.
                        switch1.setTag("false");
                        switch1.setChecked(false);
                        switch1.setTag("true");
                    }
                });
                break;
            case FACEBOOK:
                mMainObj.facebookLogin(new SocialConnectActivity.OnFacebookLoginListener() {
                    @Override
                    public void onSuccess(AccessToken token) {
                        // Only a successful Facebook login produces a token to link. Cancelling
                        // resets the switch below.
                        handleFacebookAccessToken(token,switch1);
                    }
                    @Override
                    public void onCancel() {
                        switch1.setTag("false");
                        switch1.setChecked(false);
                        switch1.setTag("true");
                    }
                });
                break;
            default:
                // The switch is passed to the activity so the Google flow can set its final state
                // itself.
                mMainObj.googleLogin(switch1);
        }
    }
    private void handleFacebookAccessToken(AccessToken token, final Switch switch1) {
        Log.d("test", "handleFacebookAccessToken:" + token);
        // Wraps the Facebook token as a Firebase credential for linking to the current user.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());


        if (mAuth.getCurrentUser() != null) {
            mMainObj.mDialog.show();
            // The failure listener only logs, shows a message and dismisses the progress dialog.
            // The completion listener sets the switch and stored state for both outcomes.
            mAuth.getCurrentUser().linkWithCredential(credential).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("test", e.toString());
                    Toast.makeText(mContext, "Link with Facebook failed : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    mMainObj.mDialog.dismiss();
                }
            }).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("facebook", "linkWithCredential:onComplete:" + task.isSuccessful());

                    if (!task.isSuccessful()) {
                        Log.w("test", "signInWithCredential", task.getException());
                        Toast.makeText(mContext, "Link with Facebook failed : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        switch1.setTag("false");
                        switch1.setChecked(false);
                        switch1.setTag("true");
                    }
                    if(task.isSuccessful()){
                        Toast.makeText(mContext, "Link with Facebook Success." , Toast.LENGTH_SHORT).show();
                        switch1.setTag("false");
                        switch1.setChecked(true);
                        switch1.setTag("true");
                        // Success records FACEBOOK in the link set and turns a "GUEST" login into
                        // FACEBOOK, refreshing the profile list.
                        mMainObj.mSharedPreferencesManager.setLinkAcount(FACEBOOK_LOGIN);
                        if(mMainObj.mSharedPreferencesManager.getUserLogIn().equals("GUEST")) {
                            mMainObj.mSharedPreferencesManager.setUserLogIn(FACEBOOK_LOGIN);
                            ProfileActivity.refreshListView();
                        }
                    }
                    mMainObj.mDialog.dismiss();
                }
            });
        }
    }

    private void unlinkAccount(final Switch switch1, String unlinkWith) {
        // Converts the provider ID to the one Firebase unlinks, with "password" as the default.
        String unlink = PASSWORD;
        if (unlinkWith.equals(FACEBOOK))
            unlink = FACEBOOK;
        else if (unlinkWith.equals(GOOGLE))
            unlink = GOOGLE;
        // Reads the current user at the time of the call rather than the one captured in the
        // constructor.
        final FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser != null) {
            mUser.unlink(unlink).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // If unlinking fails, the switch is turned back on because the provider is
                    // still linked.
                    if (!task.isSuccessful()) {
                        Log.d("error", "error = " + task.getException().toString());
                        Toast.makeText(mContext, "Unlink fail : " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        switch1.setTag("false");
                        switch1.setChecked(true);
                        switch1.setTag("true");
                    } else {
                        Log.d("test", "unlink success");
                        Toast.makeText(mContext, "Unlink success", Toast.LENGTH_SHORT).show();
                        switch1.setTag("false");
                        switch1.setChecked(false);
                        switch1.setTag("true");
                        // Maps the provider ID back to the stored link type. For example,
                        // "facebook.com" maps to FACEBOOK, which is then removed from the link
                        // set.
                        String unlinkRemove = EMAIL_LOGIN;
                        if (unlinkWith.equals(FACEBOOK))
                            unlinkRemove = FACEBOOK_LOGIN;
                        else if (unlinkWith.equals(GOOGLE))
                            unlinkRemove = GOOGLE_LOGIN;
                        mMainObj.mSharedPreferencesManager.removeLinkAccount(unlinkRemove);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's views, found once per inflated row.
     */
    public static class SocialViewHolder extends RecyclerView.ViewHolder
    {
        TextView textView1;
        ImageView imageView1;
        Switch switch1;
        LinearLayout row1;

        public SocialViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            textView1 = itemLayoutView.findViewById(R.id.textview1);
            imageView1 = itemLayoutView.findViewById(R.id.image1);
            switch1 = itemLayoutView.findViewById(R.id.switch1);
            row1 = itemLayoutView.findViewById(R.id.row1);
        }
    }

    /**
     * Show dialog to sign in and link account
     * @param context application context
     * @param listener response event listener
     */
    public void showSignInDialog(final Context context, final OnShowSignInDialogListener listener){
        // Not cancelable, so only the two buttons close it, and the listener always receives
        // onSignIn or onCancel.
        final Dialog myDialog = new Dialog(context);
        myDialog.setContentView(R.layout.login_dialog);
        myDialog.setCancelable(false);
        myDialog.setTitle("Sign In");

        final Button login = (Button) myDialog.findViewById(R.id.loginButton);
        Button cancel = (Button) myDialog.findViewById(R.id.cancelButton);
        final EditText emailaddr = (EditText) myDialog.findViewById(R.id.et_username);
        final EditText password = (EditText) myDialog.findViewById(R.id.et_password);

        myDialog.show();

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty. Otherwise the click is ignored and the dialog
                // stays open.
                if(!emailaddr.getText().toString().equals("") && !password.getText().toString().equals("")){
                    listener.onSignIn(emailaddr.getText().toString(), password.getText().toString() );
                    myDialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                myDialog.dismiss();
            }
        });
    }

    /**
     * On Show Sign In Dialog Listener
     */
    public interface OnShowSignInDialogListener{
        /**
         * Receives the entered email and password after the dialog has been filled in.
         */
        void onSignIn(String username, String password);
        /**
         * Called when the user backs out with the cancel button.
         */
        void onCancel();
    }
}
