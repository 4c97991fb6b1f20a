/*
 * Lets the signed-in user edit their status message. The cached profile from preferences fills the
 * text box, and a counter shows the text length. Sending writes the text to Firebase Realtime
 * Database under users/<uid>/profile/statusMessage. Only after that write succeeds is the cached
 * profile updated, the profile list refreshed and the screen closed. On failure a toast is shown
 * and the screen stays open.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welriria.models.User;

@SuppressWarnings("deprecation")
public class StatusMessageActivity extends AppCompatActivity {

    EditText mEditText1;
    Button mStatusBtn;
    FirebaseUser user;
    private DatabaseReference mDatabase;
    User mUser;
    /**
     * Static, so it is shared by all instances and reassigned each time bindLayoutView runs.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    TextView mStatusLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_message_layout);
        getSupportActionBar().hide();

        bindLayoutView();
    }

    private void bindLayoutView() {

        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The current Firebase user is read once here; the send handler later uses its uid to
        // build the database path.
        user = FirebaseAuth.getInstance().getCurrentUser();


        // The cached profile is the source for both the initial text and the object written back
        // to preferences after a save.
        mUser = mSharedPreferencesManager.getProfile();

        mStatusBtn = findViewById(R.id.sendStatusBtn);
        mEditText1 = findViewById(R.id.editText1);
        // Shows an empty string if there is no profile or no status message yet.
        mEditText1.setText(
                mUser.getProfile() == null?
                        "":
                        mUser.getProfile().getStatusMessage() == null
                                ?
                                ""
                                :
                                mUser.getProfile().getStatusMessage()
        );



        mStatusLength = findViewById(R.id.statusLength);
        // The counter is the character count followed by the status_length string; a 12-character
        // status shows "12" plus that suffix.
        String sum = String.valueOf(mEditText1.getText().length()) + getResources().getString(R.string.status_length);
        mStatusLength.setText(sum);

        listenerClickViewEvent();
    }

    private void listenerClickViewEvent() {

        mStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes only the statusMessage child, so the other profile fields under the same
                // user node are left as they are.
                mDatabase.child("users").child(user.getUid()).child("profile").child("statusMessage").setValue(mEditText1.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(StatusMessageActivity.this,"Change status success!", Toast.LENGTH_LONG).show();
                                //Update Preferences
                                User.ProfileBean profileBean;
                                // A cached user with no profile gets a new ProfileBean, so the
                                // status can still be stored locally.
                                if (mUser.getProfile() == null) {
                                    profileBean = new User.ProfileBean();
                                } else {
                                    profileBean = mUser.getProfile();
                                }
                                profileBean.setStatusMessage(mEditText1.getText().toString());
                                mUser.setProfile(profileBean);
                                // The cache is written only after the server write succeeds, so
                                // preferences never show a status the database lacks.
                                mSharedPreferencesManager.setProfile(mUser);


                                //Refresh the profile list
                                ProfileActivity.refreshListView();
                                finish();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                // The typed text stays in place, so the user can press send again.
                                Toast.makeText(StatusMessageActivity.this,"Change status failed", Toast.LENGTH_LONG).show();
                                Log.d("test", "Change name error : "+ e.toString());
                            }
                        });





            }
        });

        mEditText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the same length-plus-suffix label after each edit, keeping the
                // counter in step with the text.
                String sum = String.valueOf(mEditText1.getText().toString().length()) + getResources().getString(R.string.status_length);
                mStatusLength.setText(sum);
            }
        });

    }
}
