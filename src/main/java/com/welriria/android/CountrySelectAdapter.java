/*
 * Binds the country rows with the same single-selection logic as CountryAdapter, but handles a
 * choice locally. The row position maps to a country code and a language code, and the code is
 * saved through CountrySelectActivity's static preferences manager. The activity's locale is then
 * switched and the activity closes. Row states live in the activity's mCheckBox list, and
 * lastChecked and lastCheckedPos remember the checked box so it can be cleared when another row is
 * chosen.
 */
package com.welriria.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class CountrySelectAdapter extends RecyclerView.Adapter<CountrySelectAdapter.CountrySelectViewHolder> {

    Context mContext;

    /**
     * Activity whose name, flag and state lists back each row by position.
     */
    CountrySelectActivity mMainObj;

    public CountrySelectAdapter(Context context, CountrySelectActivity mainObj) {
        this.mContext = context;
        this.mMainObj = mainObj;
    }

    @Override
    public CountrySelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_select_row, parent, false);
        return new CountrySelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CountrySelectViewHolder holder, int position) {
        holder.textView1.setText(mMainObj.mCountry.get(position));

        // Row 6 ("Other") gets no flag, only the row's default image.
        if (position < 6)
            holder.imageView1.setImageDrawable(mMainObj.mRegionFlag.get(position));
        else
            holder.imageView1.setImageResource(R.drawable.country_device);


        // The checkbox tag carries the position that selectedCountry reads back as clickedPos.
        holder.row1.setTag(mMainObj.mCountry.get(position));
        holder.checkBox1.setTag(position);

        // Listeners are set again on every bind so a recycled view captures its current position.
        listennerClickRow(holder.row1, holder.checkBox1, position);
    }


    public void listennerClickRow(final LinearLayout row, final CheckBox checkBox, final int position) {

        // Rebinding the checked row restores lastChecked so the next choice can uncheck it.
        if (mMainObj.mCheckBox.get(position).equals("checked")) {
            lastChecked = checkBox;
            lastCheckedPos = position;
        }

        // The box has already toggled itself when onClick runs, so flipping it back passes the
        // pre-click state on. A tap on a checked box therefore changes nothing.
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

        // Visible state comes from the list; setChecked does not trigger the click listener.
        checkBox.setChecked(mMainObj.mCheckBox.get(position).equals("checked") ? true : false);
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A row tap passes the box as is, so it acts only when that row is unchecked.
                selectedCountry(checkBox, position);
            }
        });
    }

    /**
     * May refer to a view recycled for another row, and lastCheckedPos is the list index reset
     * when a new row is chosen.
     */
    private CheckBox lastChecked = null;
    private int lastCheckedPos = 0;


    public void selectedCountry(CheckBox checkBox, int position) {
        String countryCode = "";
        String language = "";

        // Codes are the inverse of the activity's mapping. Example: row 4 saves "3", and the
        // activity maps "3" back to position "4" when reopened. Positions above 6 fall to the
        // default.
        switch (position) {
            case 0:
                countryCode = "2";
                language = "th";
                break;
            case 1:
                countryCode = "9";
                language = "in";
                break;
            case 2:
                countryCode = "15";
                language = "my";
                break;
            case 3:
                countryCode = "13";
                language = "ph";
                break;
            case 4:
                countryCode = "3";
                language = "sg";
                break;
            case 5:
                countryCode = "5";
                language = "vt";
                break;
            case 6:
                countryCode = "0";
                language = "en";
                break;
            default:
                countryCode = "2";
                language = "en";
                break;
        }

        // Only an unchecked box starts a change; since it is unchecked here, the next line always
        // checks it.
        if (checkBox.isChecked() == false) {

            checkBox.setChecked(checkBox.isChecked() ? false : true);
            int clickedPos = ((Integer) checkBox.getTag()).intValue();

            if (checkBox.isChecked()) {
                if (lastChecked != null) {
                    lastChecked.setChecked(false);
                    mMainObj.mCheckBox.set(lastCheckedPos, "unchecked");
                }

                lastChecked = checkBox;
                lastCheckedPos = clickedPos;

            } else {
                lastChecked = null;
            }

            // Records the new state so the row shows as checked after rebinding.
            mMainObj.mCheckBox.set(clickedPos, checkBox.isChecked() ? "checked" : "unchecked");

            // The code is saved before the locale change and finish, so the next time the activity
            // opens it reads this value.
            CountrySelectActivity.mSharedPreferencesManager.setCountrySelectedID(countryCode);
            mMainObj.updateLanguage(language);
            mMainObj.finish();
        }
    }


    @Override
    public int getItemCount() {
        return mMainObj.mCountry.size();
    }

    public static class CountrySelectViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        CheckBox checkBox1;
        ImageView imageView1;
        LinearLayout row1;

        public CountrySelectViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.textView1 = (TextView) itemLayoutView.findViewById(R.id.textview1);
            this.checkBox1 = (CheckBox) itemLayoutView.findViewById(R.id.checkbox1);
            this.imageView1 = (ImageView) itemLayoutView.findViewById(R.id.image1);
            this.row1 = (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }
}
