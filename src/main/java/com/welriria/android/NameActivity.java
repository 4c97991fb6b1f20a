/*
 * Edits the user's display name. The field is prefilled from the cached profile and a character
 * counter updates as the user types. Confirming writes the text to the Firebase path
 * users/uid/profile/name. Only after that write succeeds is the text copied into the cached
 * profile, the profile list refreshed and the screen closed. On failure the cache is left
 * unchanged and the screen stays open.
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

public class NameActivity extends AppCompatActivity{

    EditText mName;
    TextView mTxtCount;
    private DatabaseReference mDatabase;
    FirebaseUser user;
    /**
     * Static, and replaced with a new instance each time the screen is created.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    Button mBtn;
    User mUser ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_layout);
        getSupportActionBar().hide();
        bindLayoutView();
    }

    private void bindLayoutView(){
        // Preferences, the database reference, the signed-in user and the cached profile are
        // loaded first, because the name field and the confirm handler read them.
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
        mUser = mSharedPreferencesManager.getProfile();

        mName = (EditText)findViewById(R.id.txtName);
        // With no cached profile the field starts empty.
        mName.setText(mUser.getProfile()==null?"":mUser.getProfile().getName());
        mTxtCount = (TextView)findViewById(R.id.txtCount);
        String countStr;
        // Counter text is the length followed by the status_length string; for a five-letter name
        // it is "5" plus that suffix.
        countStr = String.valueOf(mName.getText().length()) + getResources().getString(R.string.status_length);
        mTxtCount.setText(countStr);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String countStr;
                // Recomputed after every edit, so pasting or deleting updates the counter too.
                countStr = String.valueOf(mName.getText().toString().length()) + getResources().getString(R.string.status_length);
                mTxtCount.setText(countStr);
            }
        });

        mBtn = (Button)findViewById(R.id.confirmNameBtn);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the current field text as entered; the user's uid comes from the Firebase
                // user read when the screen was built.
                mDatabase.child("users").child(user.getUid()).child("profile").child("name").setValue(mName.getText().toString())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Toast.makeText(NameActivity.this, "Change name success!", Toast.LENGTH_LONG).show();
                                User.ProfileBean tempBean;
                                // A missing cached profile gets a new ProfileBean, so the name can
                                // be saved without an existing profile.
                                if(mUser.getProfile()==null){
                                    tempBean = new User.ProfileBean();
                                }else {
                                    tempBean = mUser.getProfile();
                                }
                                tempBean.setName(mName.getText().toString());
                                mUser.setProfile(tempBean);
                                mSharedPreferencesManager.setProfile(mUser);
                                // Tells the profile screen to redraw from the updated cache before
                                // this screen closes.
                                ProfileActivity.refreshListView();
                                NameActivity.this.finish();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // The failure only shows a toast and logs, leaving the typed text
                                // in place so the user can retry.
                                Toast.makeText(NameActivity.this, "Change name failed", Toast.LENGTH_LONG).show();
                                Log.d("test","Change name error : "+e.toString());
                            }
                        });
            }
        });
    }
}
