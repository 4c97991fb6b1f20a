/*
 * Lets the user pick a country from a fixed list of seven rows and saves the choice locally.
 * onCreate builds three lists indexed by row: names, flag drawables and "checked"/"unchecked"
 * states. It marks the row matching the saved country code, then attaches CountrySelectAdapter,
 * which reads those lists and calls updateLanguage when a row is picked.
 */
package com.welriria.android;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class CountrySelectActivity extends AppCompatActivity {

    RecyclerView _recyclerView;

    CountrySelectAdapter _countryAdapter;

    /**
     * Country code saved in preferences; it decides which row starts out checked.
     */
    String mCountryCode;

    /**
     * These three lists share indices, so entry i of each describes row i.
     */
    ArrayList<String> mCountry;
    ArrayList<Drawable> mRegionFlag;
    ArrayList<String> mCheckBox;

    LinearLayoutManager mLayoutManager;

    /**
     * Static so the adapter can reach the preferences manager without holding the activity.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;

    public ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.country_select_layout);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");

        // initCountry runs first so the lists and the static preferences manager exist before the
        // adapter that reads them is attached.
        initCountry();

        bindLayoutView();
    }


    private void bindLayoutView() {
        _recyclerView = (RecyclerView) findViewById(R.id.recycler1);

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);

        _countryAdapter = new CountrySelectAdapter(getApplicationContext(), this);
        _recyclerView.setAdapter(_countryAdapter);
    }


    private void initCountry() {
        // Assigned here because the adapter reaches the manager only through this static field.
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mCountryCode = mSharedPreferencesManager.getCountrySelectedID();


        mCountry = new ArrayList<>();
        mRegionFlag = new ArrayList<>();
        mCheckBox = new ArrayList<>();

        mCountry.add("Thailand");
        mCountry.add("Indonesia");
        mCountry.add("Malaysia");
        mCountry.add("Philippines");
        mCountry.add("Singapore");
        mCountry.add("Vietnam");
        mCountry.add("Other");

        // Position stays "-1" when the saved code matches no case, so no row is checked. Example:
        // saved code "13" gives "3", which checks the Philippines row.
        String position = "-1";
        switch (mCountryCode) {
            case "2":
                position = "0";
                break;
            case "9":
                position = "1";
                break;
            case "15":
                position = "2";
                break;
            case "13":
                position = "3";
                break;
            case "3":
                position = "4";
                break;
            case "5":
                position = "5";
                break;
            case "0":
                position = "6";
                break;
        }

        for (int i = 0; i < mCountry.size(); i++) {

            // Position is held as a string, so it is compared with the index turned into a string.
            if (position.equals(String.valueOf(i)))
                mCheckBox.add("checked");
            else
                mCheckBox.add("unchecked");

        }

        // Flags follow the same order as the names, and the adapter never reads the seventh entry
        // because row 6 uses its own image.
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_th));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_id));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_my));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_ph));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_sg));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_vt));
        mRegionFlag.add(getResources().getDrawable(R.drawable.region_th));
    }


    public void updateLanguage(String language) {
        Configuration config = getBaseContext().getResources().getConfiguration();

        // The language string passed by the adapter becomes the Locale and also the JVM default.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        // setLocale exists from API 17; older versions set the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        // The new configuration is applied to the base context's resources, which resource lookups
        // then use.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // All rows are rebound so they pick up resources for the new locale.
        _countryAdapter.notifyDataSetChanged();

    }
}
