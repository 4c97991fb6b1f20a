/*
 * Lets the signed-in user choose a PlayID once, checking the input length and normalizing it
 * before a nested chain of three Firebase Realtime Database steps runs. First the user's own
 * displayName is read, and if it is already set the change is refused. Otherwise all users are
 * queried for the same displayName, and only when none matches is it written under the user's uid.
 * After that write succeeds, the cached User is updated (and its profile name too when empty),
 * saved through SharedPreferencesManager, open profile screens are refreshed and the activity
 * closes. The ProgressDialog is shown before the chain and dismissed on each branch that ends it.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.welriria.models.User;

import java.util.Locale;

public class PlayIDActivity extends AppCompatActivity {

    /**
     * Input field, prefilled in bindLayoutView with the cached display name.
     */
    EditText mUsername;
    /**
     * Confirm button whose click runs the whole check-and-write chain.
     */
    Button mBtn;
    /**
     * Root reference of the database; every read and write in this class goes under its "users"
     * child.
     */
    private DatabaseReference mDatabase;
    /**
     * Current auth user, read once in bindLayoutView; its uid selects the users/<uid> node that is
     * read and written.
     */
    FirebaseUser user;
    /**
     * Cached profile loaded from SharedPreferencesManager; it is changed and saved back only after
     * the PlayID write succeeds.
     */
    User mUser;
    /**
     * The nested database callbacks dismiss this screen's dialog.
     */
    public ProgressDialog mDialog;
    /**
     * Static, so the instance created in bindLayoutView is replaced each time this activity is
     * created.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playid_layout);
        getSupportActionBar().hide();

        // Created once per activity and reused for every click, so repeated confirms show the same
        // dialog.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, please wait...");
        bindLayoutView();
    }

    private void bindLayoutView() {

        // The manager must exist before the cached profile is read a few lines below.
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Later steps assume the cached profile's getProfile() is non-null.
        mUser = mSharedPreferencesManager.getProfile();

        mUsername = (EditText) findViewById(R.id.txtName);
        // Shows the cached display name, or an empty field when none is cached.
        mUsername.setText(mUser.getDisplayName() == null ? "" : mUser.getDisplayName());

        mBtn = (Button) findViewById(R.id.confirmBtn);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rejects empty and single-character input, so at least 2 characters are required;
                // "a" fails, "ab" passes. Leading and trailing whitespace is not counted.
                if (mUsername.getText().toString().trim().equals("") || mUsername.getText().toString().trim().length() <= 1) {
                    Toast.makeText(PlayIDActivity.this, "PlayID must have at least 2 characters", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Shown only after validation passes, so rejected input never leaves a dialog
                // open.
                mDialog.show();

                // Trimmed and lowercased (the same on every device) before both the uniqueness
                // query and the write, so "Bob" and " bob" count as the same PlayID.
                final String PlayID = mUsername.getText().toString().trim().toLowerCase(Locale.ROOT);

                // Step one reads users/<uid>/displayName once; a single-value listener fires one
                // time and is then removed, so later changes do not re-run this chain.
                mDatabase.child("users").child(user.getUid()).child("displayName").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Any stored value means a PlayID was already chosen, so the change is
                        // refused; an unset node gives null and moves on to the uniqueness check.
                        if(dataSnapshot.getValue()!=null)
                        {
                            mDialog.dismiss();
                            Toast.makeText(PlayIDActivity.this, "You can change PlayID once!", Toast.LENGTH_SHORT).show();

                        }
                        else
                        {
                            //Check if display Name exist, fetch db again
                            Query query = mDatabase.child("users").orderByChild("displayName").equalTo(PlayID);
                            // Step two matches users whose displayName equals the normalized
                            // PlayID; because step one found no displayName for this user, any
                            // match belongs to another user.
                            query.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A null snapshot ends the chain with only the dialog
                                    // dismissed and no message.
                                    if(dataSnapshot != null)
                                    {
                                        // A non-null value means at least one user already holds
                                        // this PlayID, e.g. typing "Bob" when another user saved
                                        // "bob".
                                        if(dataSnapshot.getValue() != null)
                                        {
                                            mDialog.dismiss();
                                            Toast.makeText(PlayIDActivity.this, "This username is exist!", Toast.LENGTH_SHORT).show();
                                        }else{
                                            // On failure the dialog is dismissed and a message is
                                            // shown, but the activity stays open, so the user can
                                            // retry.
                                            mDatabase.child("users").child(user.getUid()).child("displayName").setValue(PlayID).addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.d("test", e.toString());
                                                    mDialog.dismiss();
                                                    Toast.makeText(PlayIDActivity.this, "Change PlayID failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    // Runs only after the server accepted the
                                                    // displayName write; from here the local copy is
                                                    // brought in line with it.
                                                    Toast.makeText(PlayIDActivity.this, "PlayID changed!", Toast.LENGTH_SHORT).show();

                                                    // Set before the branch so both the empty-name and
                                                    // named paths save the new display name locally.
                                                    mUser.setDisplayName(PlayID);

                                                    // if user does not set name, set displayName = Name
                                                    if(mUser.getProfile().getName() == null || mUser.getProfile().getName().equals("")) {
                                                        // The name write reuses the same PlayID, e.g. PlayID
                                                        // "bob" with an empty name also sets profile/name to
                                                        // "bob".
                                                        mDatabase.child("users").child(user.getUid()).child("profile").child("name").setValue(PlayID).addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception e) {
                                                                Log.d("test", e.toString());
                                                                // If the name write fails, only the dialog is
                                                                // dismissed here; the complete listener below still
                                                                // runs.
                                                                mDialog.dismiss();
                                                            }
                                                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            // onComplete fires whether the name write succeeded
                                                            // or failed, so the local name becomes PlayID and
                                                            // the activity closes in both cases.
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                // update displayName and name to local storage
                                                                User.ProfileBean profileBean = mUser.getProfile();
                                                                profileBean.setName(PlayID);
                                                                mUser.setProfile(profileBean);
                                                                // Saving mUser stores the new display name and name
                                                                // together in one local write.
                                                                mSharedPreferencesManager.setProfile(mUser);

                                                                // refresh ListView in ProfileActivity
                                                                ProfileActivity.refreshListView();

                                                                // refresh RecyclerView in EditProfileActivity
                                                                if(EditProfileActivity.photoURL != null) EditProfileActivity.refreshListView();

                                                                // Dismissed before finish() so the dialog does not
                                                                // outlive this activity's window.
                                                                mDialog.dismiss();
                                                                finish();
                                                            }
                                                        });
                                                    } else {
                                                        // update displayName to local storage
                                                        mSharedPreferencesManager.setProfile(mUser);

                                                        // refresh ListView in ProfileActivity
                                                        ProfileActivity.refreshListView();

                                                        // refresh RecyclerView in EditProfileActivity
                                                        if(EditProfileActivity.photoURL != null) EditProfileActivity.refreshListView();

                                                        // Same closing order as the empty-name branch:
                                                        // dismiss, then finish.
                                                        mDialog.dismiss();
                                                        finish();
                                                    }
                                                }
                                            });
                                        }
                                    }else{
                                        mDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // The uniqueness query was cancelled by the server, so the
                                    // error is logged, the dialog dismissed and nothing written.
                                    Log.d("test", databaseError.toString());
                                    mDialog.dismiss();
                                }
                            });
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Step one was cancelled, so the dialog is dismissed without a message and
                        // nothing is written.
                        mDialog.dismiss();
                        return;
                    }
                });

            }
        });
    }
}
