/*
 * Sets up a country picker of six fixed entries, each with a flag and a checked or unchecked
 * state, shown through a CountryAdapter that is given this activity. initCountry reads the country
 * code from the cached profile, lets a defaultCountry intent extra override it and marks the
 * matching row. It runs before bindLayoutView, so the lists are filled by the time the adapter is
 * attached. The three lists are parallel: index i in each describes the same row.
 */
package com.welriria.android;

import android.app.ProgressDialog;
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

public class CountryActivity extends AppCompatActivity {

    public static SharedPreferencesManager mSharedPreferencesManager;
    CountryAdapter _countryAdapter;

    RecyclerView _recyclerView;
    LinearLayoutManager mLayoutManager;
    /**
     * mCheckBox runs parallel to mCountry and holds checked or unchecked per row, with at most one
     * checked.
     */
    ArrayList<String> mCountry, mCheckBox;
    /**
     * Flags in the same row order as mCountry.
     */
    ArrayList<Drawable> mRegionFlag;
    String mCountryCode;
    DatabaseReference mDatabase;

    public ProgressDialog mDialog;
    User mUser;

    FirebaseUser user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_layout);
        getSupportActionBar().hide();
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");

        initCountry();
        bindLayoutView();
    }

    private void bindLayoutView() {
        _recyclerView = (RecyclerView) findViewById(R.id.recycler1);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);
        _countryAdapter = new CountryAdapter(getApplicationContext(),this);
        _recyclerView.setAdapter(_countryAdapter);

    }

    private void initCountry()
    {
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
        mUser = mSharedPreferencesManager.getProfile();

        // Empty string when the profile, its country or the code is null, so the string switch
        // below never receives null and falls to its default.
        mCountryCode = (mUser.getProfile() == null ? "" : (mUser.getProfile().getCountry() == null ? "" : (mUser.getProfile().getCountry().getCountryCode() == null ? "" : mUser.getProfile().getCountry().getCountryCode())));

        // An extra "defaultCountry" overrides the stored code; if that extra is absent or null, the
        // stored code stays.
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {

            mCountryCode = extras.getString("defaultCountry", mCountryCode);
        }


        mCountry = new ArrayList<String>();
        mRegionFlag = new ArrayList<Drawable>();
        mCheckBox = new ArrayList<String>();

        mCountry.add("Indonesia - Bahasa Indonesia");
        mCountry.add("Malaysia - English");
        mCountry.add("Philippines - English");
        mCountry.add("Singapore - English");
        mCountry.add("Thailand - ภาษาไทย");
        mCountry.add("Vietnam - Tiếng việt");

        // Row index kept as a string and compared with String.valueOf(i) in the loop below.
        String position;

        // map country code to its row in the list
        switch (mCountryCode)
        {
            case "9":
                position = "0";
                break;
            case "15":
                position = "1";
                break;
            // Codes are matched as text, e.g. code 13 gives row 2, so mCheckBox becomes unchecked,
            // unchecked, checked, unchecked, unchecked, unchecked.
            case "13":
                position = "2";
                break;
            case "3":
                position = "3";
                break;
            case "2":
                position = "4";
                break;
            case "5":
                position = "5";
                break;
            default:
                // An unknown or empty code gives -1, which equals no index, so every row stays
                // unchecked.
                position = "-1";
                break;
        }

        // One entry is added per country, keeping mCheckBox the same length as mCountry.
        for (int i = 0; i < mCountry.size(); i++)
        {
            if (position.equals(String.valueOf(i)))
                mCheckBox.add("checked");
            else
                mCheckBox.add("unchecked");
        }

        // Each drawable is named for the code the switch maps to that row, 9 for row 0 through 5
        // for row 5, so reordering any of the lists, the flags or the switch means reordering the
        // others.
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_9));
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_15));
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_13));
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_3));
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_2));
        mRegionFlag.add(getResources().getDrawable(R.drawable.setting_country_5));

    }
}
