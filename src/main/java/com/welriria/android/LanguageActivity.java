/*
 * Lists five languages, each labelled in its own language, and checks the one whose id is stored
 * through SharedPreferencesManager. onCreate builds the RecyclerView and its LanguageAdapter
 * before initCountry fills the lists, because initCountry ends in updateLanguage, which notifies
 * that adapter. The adapter reads these lists and the static manager directly. It calls
 * updateLanguage and finish when a new language is picked.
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

public class LanguageActivity extends AppCompatActivity {

    RecyclerView _recyclerView;
    LanguageAdapter _countryAdapter;
    ArrayList<String> mCountry;
    ArrayList<Drawable> mRegionFlag;
    /**
     * Holds "checked" or "unchecked" for the mCountry entry at the same index; LanguageAdapter
     * rewrites it on selection.
     */
    ArrayList<String> mCheckBox;
    String mCountryCode;
    LinearLayoutManager mLayoutManager;
    /**
     * Static so LanguageAdapter can reach it through the class; it stays null until initCountry
     * runs.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;
    public ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_select_layout);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading, Please wait...");

        // Set layout manager and adapter of the RecyclerView
        bindLayoutView();

        // Fill the language list and checkbox states
        initCountry();
    }

    /*
     * Bind layout and set adapter
     */
    private void bindLayoutView() {

        _recyclerView = (RecyclerView) findViewById(R.id.recycler1);
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        _recyclerView.setLayoutManager(mLayoutManager);
        _countryAdapter = new LanguageAdapter(getApplicationContext(), LanguageActivity.this);
        _recyclerView.setAdapter(_countryAdapter);
    }
	
    /*
     * check language selected and checkbox
     */
    private void initCountry() {
        // Kept as a string and matched against String.valueOf(i) below; "-1" matches no index, so
        // no row is checked.
        String position = "-1";
        String lan = "";

        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mCountryCode = mSharedPreferencesManager.getLanguageSelectedID();

        mCountry = new ArrayList<>();
        mRegionFlag = new ArrayList<>();
        mCheckBox = new ArrayList<>();

        mCountry.add("Bahasa Indonesia");
        mCountry.add("中文");
        mCountry.add("English");
        mCountry.add("ภาษาไทย");
        mCountry.add("Ti\u00ea\u0301ng vi\u1ec7t");

        // Each saved id picks a locale code and the index of that language in mCountry, the
        // reverse of the switch in LanguageAdapter.selectedLanguage. A null id throws here, since
        // switching on a String calls hashCode. Example: "66" gives "th" and "3", so mCheckBox
        // ends as unchecked, unchecked, unchecked, checked, unchecked. Any other id uses English
        // with no row checked.
        switch (mCountryCode) {
            case "62":
                lan = "id";
                position = "0";
                break;
            case "86":
                lan = "zh";
                position = "1";
                break;
            case "1":
                lan = "en";
                position = "2";
                break;
            case "66":
                lan = "th";
                position = "3";
                break;
            case "84":
                lan = "vi";
                position = "4";
                break;
            default:
                lan = "en";
                position = "-1";
                break;
        }

        /*
         * Check Chekedbox
         */
        for(int i = 0; i < mCountry.size(); i++){
            if(position.equals(String.valueOf(i))){
                mCheckBox.add("checked");
            } else {
                mCheckBox.add("unchecked");
            }
        }

        updateLanguage(lan);
    }

    /*
     * Update the app locale and refresh the list
     * @param lan language code
     */
    public void updateLanguage(String lan) {
        Configuration config = getBaseContext().getResources().getConfiguration();
        Locale locale = new Locale(lan);
        Locale.setDefault(locale);
        // Configuration.setLocale exists from API 17; older releases set the public locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        // Rebinds every row so the check marks follow mCheckBox.
        _countryAdapter.notifyDataSetChanged();
    }

}
