/*
 * Lets the signed-in user pick a birthday from day, month and year spinners, then saves it to
 * Firebase and to the locally cached profile. On creation it starts a background build of every
 * valid yyyyMMdd date for years 2500 to 2559 into the shared static set dates. It then loads the
 * cached profile and preselects the spinners from the stored birthday. A click turns the selection
 * into a yyyyMMdd key and accepts it only if dates contains it, so a day the month lacks, such as
 * 31 February, is refused. After a successful write the cached profile is updated, the profile
 * screens are refreshed and the screen closes.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welriria.models.User;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;

public class BirthdayActivity extends AppCompatActivity
{
    /**
     * Replaced in every initBlockList-free setup through initBirthday; being static, it is shared
     * by every instance of this screen.
     */
    public static SharedPreferencesManager mSharedPreferencesManager;

    /**
     * Profile read from shared preferences at start; the success handler edits this object and
     * writes it back.
     */
    User mUser;

    Spinner _spinnerDay, _spinnerMonth, _spinnerYear;

    FirebaseUser user;

    /**
     * Empty string when the profile or its birthday is null; used only to preselect the spinners.
     */
    String mBirthday;

    DatabaseReference mDatabase;
    /**
     * Valid yyyyMMdd keys read by isValidDate2. It starts empty and is replaced wholesale when the
     * background build in getDate delivers, so a click before then finds no date valid.
     */
    private static Set<String> dates = new HashSet<>();

    Button _button;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.birthday_layout);
        getSupportActionBar().hide();
        // Started first so the date set is built on an IO thread while the rest of setup runs;
        // initBirthday must precede bindLayoutView, which reads mBirthday.
        getDate();
        initBirthday();
        bindLayoutView();


    }
    /**
     * Enumerates each day of each month for years 2500 through 2559, the same years the year
     * spinner offers, taking month lengths from daysInMonth. That is 60 years of 365 days plus 15
     * leap days, 21915 keys.
     */
    public Set<String> getValidDate() {
        Set<String> validDate = new HashSet<String>();

        for (int year = 2500; year < 2560; year++) {
            for (int month = 1; month <= 12; month++) {
                for (int day = 1; day <= BirthdayActivity.daysInMonth(year, month); day++) {
                    // Zero-padding keeps every key at eight digits, e.g. year 2543, month 2, day 5
                    // gives 25430205, the same form the click handler builds.
                    String date = String.format("%04d", year) + String.format("%02d", month) + String.format("%02d", day);
                    validDate.add(date);
                }
            }
        }
        return validDate;
    }
    public void getDate()
    {
        // Runs getValidDate once off the main thread; onNext swaps the result into the static set,
        // and an error is only logged, leaving the previous set in place.
        Observable.fromCallable(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return getValidDate();
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Set<String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("RxError",e.toString());
                    }

                    @Override
                    public void onNext(Set<String> validDate) {
                        dates = validDate;
                    }
                });


    }
    private void initBirthday()
    {
        mSharedPreferencesManager = new SharedPreferencesManager(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        user = FirebaseAuth.getInstance().getCurrentUser();
        mUser = mSharedPreferencesManager.getProfile();

        // Falls back to an empty string at either null level, so bindLayoutView can test for a
        // missing birthday with equals.
        mBirthday = (mUser.getProfile() == null ? "" : (mUser.getProfile().getBirthday() == null ? "" : mUser.getProfile().getBirthday()));


    }

    private void bindLayoutView()
    {
        _button = (Button) findViewById(R.id.birthdayBtn);

        _spinnerDay = (Spinner) findViewById(R.id.spinner_day);
        _spinnerMonth = (Spinner) findViewById(R.id.spinner_month);
        _spinnerYear = (Spinner) findViewById(R.id.spinner_year);

        List<String> listDay = new ArrayList<String>();
        List<String> listMonth = new ArrayList<String>();
        List<String> listYear = new ArrayList<String>();

        // Days are unpadded strings 1 to 31 for every month; impossible days are rejected on click
        // rather than removed here.
        for(int i=1; i<32; i++)
        {
            listDay.add(String.valueOf(i));
        }
        // Months are zero-padded, and position p holds month p+1, which the click handler relies
        // on.
        listMonth.add("01");
        listMonth.add("02");
        listMonth.add("03");
        listMonth.add("04");
        listMonth.add("05");
        listMonth.add("06");
        listMonth.add("07");
        listMonth.add("08");
        listMonth.add("09");
        listMonth.add("10");
        listMonth.add("11");
        listMonth.add("12");

        // Years 2500 to 2559, exactly the range covered by the valid-date set.
        for(int i=2500; i<2560; i++)
        {
            listYear.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapterDay = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listDay);
        adapterDay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerDay.setAdapter(adapterDay);

        ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listMonth);
        adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerMonth.setAdapter(adapterMonth);

        ArrayAdapter<String> adapterYear = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, listYear);
        adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerYear.setAdapter(adapterYear);

        if(!mBirthday.equals("")){

            // stored as day/month/year
            String day = mBirthday.split("/")[0];
            String month = mBirthday.split("/")[1];
            String year = mBirthday.split("/")[2];

            // getPosition matches by exact string, so each stored part must have the list's form,
            // e.g. day 5 rather than 05 and month 02; the split above expects two slashes.
            int dayPos = adapterDay.getPosition(day);
            int monthPos = adapterMonth.getPosition(month);
            int yearPos = adapterYear.getPosition(year);

            _spinnerDay.setSelection(dayPos);
            _spinnerMonth.setSelection(monthPos);
            _spinnerYear.setSelection(yearPos);

        }
        // Wired last, after every spinner has its adapter and selection.
        listennerClickViewEvent();

    }

    private void listennerClickViewEvent()
    {
        _button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Saved text keeps the spinner forms, e.g. 5/02/2543, the same shape
                // bindLayoutView splits back.
                final String birthday = _spinnerDay.getSelectedItem() + "/" + _spinnerMonth.getSelectedItem() + "/" + _spinnerYear.getSelectedItem();
                String selYear = String.valueOf(_spinnerYear.getSelectedItem());
                // Month comes from the position, e.g. position 1 gives 2, padded to 02; day 5
                // becomes 05, so the key is 25430205.
                String selMonth = String.valueOf(_spinnerMonth.getSelectedItemPosition() + 1);
                String selDay = String.valueOf(_spinnerDay.getSelectedItem());
                if (selMonth.length() == 1) {
                    selMonth = "0" + selMonth;
                }
                if (selDay.length() == 1) {
                    selDay = "0" + selDay;
                }
                String date = selYear + selMonth + selDay;
                // Checked against the precomputed set rather than computed directly; a combination
                // such as 31/04 is absent from it and fails.
                if (BirthdayActivity.isValidDate2(date))
                {
                    // Writes only the birthday child under users/uid/profile; the local cache
                    // changes only after the write succeeds, and a failure just shows a toast.
                    mDatabase.child("users").child(user.getUid()).child("profile").child("birthday").setValue(birthday).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            Toast.makeText(BirthdayActivity.this, "Change birthday failed.", Toast.LENGTH_LONG).show();
                        }
                    })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid)
                                {
                                    User.ProfileBean bean;
                                    // A profile object is created when the cached user has none,
                                    // so the birthday can still be stored locally.
                                    if (mUser.getProfile() == null)
                                    {
                                        bean = new User.ProfileBean();
                                    }
                                    else
                                    {
                                        bean = mUser.getProfile();
                                    }
                                    bean.setBirthday(birthday);
                                    mUser.setProfile(bean);
                                    mSharedPreferencesManager.setProfile(mUser);
                                    ProfileActivity.refreshListView();
                                    // The edit-profile list is refreshed only when that screen's
                                    // static photoURL is non-null.
                                    if(EditProfileActivity.photoURL != null) EditProfileActivity.refreshListView();
                                    finish();
                                    Toast.makeText(BirthdayActivity.this, "Your Birthday is " + birthday, Toast.LENGTH_LONG).show();

                                }
                            });

                }
                else
                {
                    Toast.makeText(BirthdayActivity.this, "Not valid date.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Parses an eight-character numeric string arithmetically: 25430229 splits into year 2543,
     * month 2, day 29. Years 2500 through 2560 inclusive pass, and a non-numeric string returns
     * false through the caught exception.
     */
    public static boolean isValidDate(String dateString) {

        // Expected date format
        String dateFormat = "yyyyMMdd";

        if (dateString == null || dateString.length() != dateFormat.length())
            return false;
        try {
            // Parse the string into integer values
            int dateInt = Integer.parseInt(dateString);
            int year = dateInt / 10000;
            int month = (dateInt % 10000) / 100;
            int day = dateInt % 100;

            boolean yearOk = (year >= 2500) && (year <= 2560 );

            boolean monthOk = (month >= 1) && (month <= 12);
            // monthOk is combined in the same result, so the default length of 30 for an
            // out-of-range month never makes it true.
            boolean dayOk = (day >= 1) && (day <= BirthdayActivity.daysInMonth(year, month));

            return (yearOk && monthOk && dayOk);

        } catch (NumberFormatException nfe)
        {
        }
        return false;
    }
    /**
     * Returns 31 or 30 by month, and for February 28 or 29 by the Gregorian rule applied to year
     * minus 543; any month outside 1 to 12 gets the default of 30.
     */
    private static int daysInMonth(int year, int month)
    {
        int daysInMonth;
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysInMonth = 31;
                break;
            // Example: 2543 becomes 2000, divisible by 400, so 29; 2643 becomes 2100, divisible by
            // 100 but not 400, so 28.
            case 2:
                // leap years, by the Christian-era year (the years here are Buddhist era)
                if ((year - 543) % 4 == 0 && (year - 543) % 100 != 0 || (year - 543) % 400 == 0)
                    daysInMonth = 29;
                else
                    daysInMonth = 28;
                break;
            default:
                daysInMonth = 30;
        }
        return daysInMonth;
    }
    /**
     * Looks up the key in the static set filled by getDate, so it returns false for every date
     * until that background build has finished.
     */
    public static boolean isValidDate2(String date)
    {
        return dates.contains(date);
    }
}
