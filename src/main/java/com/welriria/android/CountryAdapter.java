/*
 * Shows one selectable row per entry of the activity's country list and keeps each row's state in
 * the activity's list of "checked"/"unchecked" strings, unchecking the previous row when a new one
 * is chosen. Choosing an unchecked row maps its position to a country code with English and Thai
 * names. Those three values are written under the signed-in user's profile country node in
 * Firebase, each write starting only after the previous one succeeds. After the third write it
 * updates the cached user, saves it to shared preferences, reports the code to the SDK's
 * change-country callback and closes the activity. Any failed write shows a toast and reports
 * failure to the same callback instead.
 */
package com.welriria.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> {

    /**
     * Activity whose lists, dialog, database reference and user objects this adapter reads and
     * writes; its lists are indexed by adapter position.
     */
    CountryActivity mMainObj;

    /**
     * Used only as the context for the result toasts.
     */
    Context mContext;

    public CountryAdapter(Context context, CountryActivity mainObj) {
        this.mContext = context;
        this.mMainObj = mainObj;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_row, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        holder.textView1.setText(mMainObj.mCountry.get(position));

        // Only positions 0 to 5 take a flag from mRegionFlag.
        if (position < 6) {
            holder.imageView1.setImageDrawable(mMainObj.mRegionFlag.get(position));
        }

        // The row's tag holds the country name, and the checkbox's tag holds the position that
        // selectedCountry reads back as clickedPos.
        holder.row1.setTag(mMainObj.mCountry.get(position));
        holder.checkBox1.setTag(position);

        // Listeners are set again on every bind so a recycled view captures the position it now
        // shows.
        listennerClickRow(holder.row1, holder.checkBox1, position);
    }

    public void listennerClickRow(final LinearLayout row, final CheckBox checkBox, final int position) {

        // Rebinding the checked row restores lastChecked, so the next selection can uncheck it.
        if (mMainObj.mCheckBox.get(position).equals("checked")) {
            lastChecked = checkBox;
            lastCheckedPos = position;
        }

        // A CheckBox toggles itself before its OnClickListener runs, and flipping it back hands
        // selectedCountry the state from before the click. Tapping an unchecked box therefore
        // leads to a selection, while tapping a checked box leaves it checked and changes nothing.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked() == false) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                selectedCountry(checkBox, position);
            }
        });

        // Visible state comes from the list; setChecked does not fire the click listener set
        // above.
        checkBox.setChecked(mMainObj.mCheckBox.get(position).equals("checked") ? true : false);
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap passes the box unchanged, so tapping the row of the already-checked
                // country does nothing.
                selectedCountry(checkBox, position);
            }
        });
    }

    /**
     * The selected row of this adapter. lastChecked may point at a view that has since been
     * recycled for another position.
     */
    private CheckBox lastChecked = null;
    /**
     * Index into mCheckBox that is reset to "unchecked" when another row is chosen while
     * lastChecked is non-null.
     */
    private int lastCheckedPos = 0;


    /**
     * Maps a row position to a country and, if that row's box is unchecked, checks it, unchecks
     * the previous one and saves the country to Firebase through three chained writes.
     */
    public void selectedCountry(CheckBox checkBox, int position) {
        String countryCode = "";
        String countryNameEn = "";
        String countryNameTh = "";

        // Example: position 2 gives code "13" with the Philippines names. Any position above 5
        // falls to the default, which uses the same values as position 4.
        switch (position) {
            case 0:
                countryCode = "9";
                countryNameEn = "Indonesia";
                countryNameTh = "อินโดนิเซีย";
                break;
            case 1:
                countryCode = "15";
                countryNameEn = "Malaysia";
                countryNameTh = "มาเลเซีย";

                break;
            case 2:
                countryCode = "13";
                countryNameEn = "Philippines";
                countryNameTh = "ฟิลิปปินส์";


                break;
            case 3:
                countryCode = "3";
                countryNameEn = "Singapore";
                countryNameTh = "สิงคโปร์";

                break;
            case 4:
                countryCode = "2";
                countryNameEn = "Thailand";
                countryNameTh = "ไทย";

                break;
            case 5:
                countryCode = "5";
                countryNameEn = "Vietnam";
                countryNameTh = "เวียดนาม";

                break;
            default:
                countryCode = "2";
                countryNameEn = "Thailand";
                countryNameTh = "ไทย";
                break;
        }

        // Only an unchecked box starts a change; for a checked box the method returns without
        // writing anything.
        if (checkBox.isChecked() == false) {

            // The box is unchecked at this point, so this line always checks it.
            checkBox.setChecked(checkBox.isChecked() ? false : true);
            int clickedPos = ((Integer) checkBox.getTag()).intValue();

            if (checkBox.isChecked()) {
                // The previous box and its list entry are cleared before this one is recorded, so
                // the new choice is the one marked "checked".
                if (lastChecked != null) {
                    lastChecked.setChecked(false);
                    mMainObj.mCheckBox.set(lastCheckedPos, "unchecked");
                }

                lastChecked = checkBox;
                lastCheckedPos = clickedPos;

            } else
                lastChecked = null;

            mMainObj.mCheckBox.set(clickedPos, checkBox.isChecked() ? "checked" : "unchecked");


            // The dialog stays up until the last write succeeds or any write fails.
            mMainObj.mDialog.show();

            // The switch assigns countryCode and the names more than once, so they are not
            // effectively final and the anonymous listeners cannot capture them; these final
            // copies can be captured.
            String finalCountryCode = countryCode;
            String finalCountryNameEn = countryNameEn;
            String finalCountryNameTh = countryNameTh;

            // Writes the country code, then the English name, then the Thai name, one after another
            mMainObj.mDatabase.child("users").child(mMainObj.user.getUid()).child("profile").child("country").child("countryCode").setValue(countryCode).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // The English name is written only after the country code write has succeeded.
                    mMainObj.mDatabase.child("users").child(mMainObj.user.getUid()).child("profile").child("country").child("countryName").child("en").setValue(finalCountryNameEn).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The Thai name is written only after the English name write has
                            // succeeded.
                            mMainObj.mDatabase.child("users").child(mMainObj.user.getUid()).child("profile").child("country").child("countryName").child("th").setValue(finalCountryNameTh).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Toast.makeText(mContext, "Change country success!", Toast.LENGTH_LONG).show();

                                    // Missing profile, country or name objects on the cached user
                                    // are created, and existing ones are updated in place, keeping
                                    // their other fields.
                                    User.ProfileBean profile;
                                    if (mMainObj.mUser.getProfile() == null)
                                        profile = new User.ProfileBean();
                                    else
                                        profile = mMainObj.mUser.getProfile();

                                    User.ProfileBean.CountryBean country;
                                    if (profile.getCountry() == null) {
                                        country = new User.ProfileBean.CountryBean();
                                    } else {
                                        country = profile.getCountry();
                                    }

                                    country.setCountryCode(finalCountryCode);

                                    User.ProfileBean.CountryBean.CountryNameBean mCountryName;
                                    if (country.getCountryName() == null) {
                                        mCountryName = new User.ProfileBean.CountryBean.CountryNameBean();
                                    } else {
                                        mCountryName = country.getCountryName();
                                    }

                                    mCountryName.setEn(finalCountryNameEn);
                                    mCountryName.setTh(finalCountryNameTh);
                                    country.setCountryName(mCountryName);
                                    profile.setCountry(country);
                                    mMainObj.mUser.setProfile(profile);

                                    // The cached user is saved through CountryActivity's static
                                    // preferences manager, so local data matches what was just
                                    // written to Firebase.
                                    CountryActivity.mSharedPreferencesManager.setProfile(mMainObj.mUser);

                                    // The change-country callback comes from the WelriRiaInternal
                                    // singleton and receives the new code.
                                    WelriRiaInternal.ChangeCountryCallback changeCountryCallback = WelriRiaInternal.getInstance().getChangeCountryCallback();
                                    changeCountryCallback.onSuccess(finalCountryCode);

                                    // The profile list is refreshed before this activity closes,
                                    // so it shows the new country.
                                    ProfileActivity.refreshListView();
                                    mMainObj.mDialog.dismiss();
                                    mMainObj.finish();

                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                // The Thai name write failed; the country code and English name
                                // already written stay in the database.
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Toast.makeText(mContext, "Change country failed", Toast.LENGTH_LONG).show();
                                    Log.d("test", "Change name error : " + e.toString());
                                    mMainObj.mDialog.dismiss();

                                    WelriRiaInternal.ChangeCountryCallback changeCountryCallback = WelriRiaInternal.getInstance().getChangeCountryCallback();
                                    changeCountryCallback.onFailure(e.toString());

                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        // The English name write failed; the country code already written stays,
                        // and the Thai name is never attempted.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(mContext, "Change country failed", Toast.LENGTH_LONG).show();
                            Log.d("test", "Change name error : " + e.toString());
                            mMainObj.mDialog.dismiss();

                            WelriRiaInternal.ChangeCountryCallback changeCountryCallback = WelriRiaInternal.getInstance().getChangeCountryCallback();
                            changeCountryCallback.onFailure(e.toString());

                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                // The country code write failed, so nothing was saved, although the row was
                // already marked "checked" in the list above.
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(mContext, "Change country failed", Toast.LENGTH_LONG).show();
                    Log.d("test", "Change name error : " + e.toString());
                    mMainObj.mDialog.dismiss();

                    WelriRiaInternal.ChangeCountryCallback changeCountryCallback = WelriRiaInternal.getInstance().getChangeCountryCallback();
                    changeCountryCallback.onFailure(e.toString());

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Count follows the activity's country list, one row per name.
        return mMainObj.mCountry.size();
    }

    /**
     * Caches the row's views, looked up once when the row is inflated.
     */
    public static class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        CheckBox checkBox1;
        ImageView imageView1;
        LinearLayout row1;

        public CountryViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.textView1 = (TextView) itemLayoutView.findViewById(R.id.textview1);
            this.checkBox1 = (CheckBox) itemLayoutView.findViewById(R.id.checkbox1);
            this.imageView1 = (ImageView) itemLayoutView.findViewById(R.id.image1);
            this.row1 = (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }
}
