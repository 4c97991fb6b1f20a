/*
 * Shows the two gender choices, Male and Female, in a RecyclerView and marks the one saved in the
 * cached profile as checked. initGender fills three parallel lists, where index 0 is Male and
 * index 1 is Female. The lists hold the labels, the "checked" or "unchecked" state of each option,
 * and their icons. The activity is then handed to GenderAdapter, so initGender must run before
 * bindLayoutView.
 */
package com.welriria.android;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welriria.models.User;

import java.util.ArrayList;

public class GenderActivity extends AppCompatActivity {
    public static SharedPreferencesManager mSharedPreferencesManager;
    RecyclerView _recyclerView;
    LinearLayoutManager mLayoutManager;
    GenderAdapter _genderAdapter;
    User mUser;
    String mSexSelected;
    DatabaseReference mDatabase;
    FirebaseUser user;
    /**
     * Variable use to declare gender
     */
    ArrayList<String> mSex;
    /**
     * Each entry is the string "checked" or "unchecked" for the option at the same index in mSex.
     */
    ArrayList<String> mCheckBox;
    ArrayList<Drawable> mSign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gender_layout);
        getSupportActionBar().hide();
        initGender();
        bindLayoutView();
    }

    /**
     * bindLayoutView
     */
    private void bindLayoutView() {
        _recyclerView = (RecyclerView) findViewById(R.id.recycler1);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives this activity, which it uses to read the lists, so
        // initGender must run before this in onCreate.
        _genderAdapter = new GenderAdapter(getApplicationContext(), this);
        _recyclerView.setAdapter(_genderAdapter);
    }

    private void initGender() {
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
        mUser = mSharedPreferencesManager.getProfile();
        mCheckBox = new ArrayList<>();
        // A missing profile or a null sex both become "". For example, "Female" gives
        // ["unchecked", "checked"], and any value other than "Male" or "Female" leaves both
        // options unchecked.
        mSexSelected = (mUser.getProfile() == null) ? "" : (mUser.getProfile().getSex() == null) ? "" : mUser.getProfile().getSex();
        switch (mSexSelected) {
            case "Male": mCheckBox.add("checked"); mCheckBox.add("unchecked"); break;
            case "Female": mCheckBox.add("unchecked"); mCheckBox.add("checked"); break;
            default:
                mCheckBox.add("unchecked");
                mCheckBox.add("unchecked");
                break;
        }
        mSex = new ArrayList<>();
        mSign = new ArrayList<>();
        // This order must match the indices used in the switch above: Male at 0, Female at 1.
        mSex.add("Male");
        mSex.add("Female");
        // The icons follow the same order as mSex.
        mSign.add(getResources().getDrawable(R.drawable.ico_male));
        mSign.add(getResources().getDrawable(R.drawable.ico_female));
    }
}
