/*
 * Binds one row per entry of LanguageActivity's mCountry, showing its label and the check state
 * stored at the same index of mCheckBox. Picking an unchecked row moves the check mark in both the
 * views and those strings. It then stores the language's id through the activity's static
 * preferences manager, applies its locale with updateLanguage and closes the activity. The
 * position-to-id mapping here is the reverse of the one in LanguageActivity.initCountry, so the
 * two must change together.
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

class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    Context mContext;
    LanguageActivity mMainObj;
    /**
     * Box of the row shown as checked; it is set when such a row is bound or picked, and unchecked
     * when another row is picked.
     */
    private CheckBox lastChecked = null;
    /**
     * Index in mMainObj.mCheckBox of lastChecked, read only while lastChecked is non-null.
     */
    private int lastCheckedPos = 0;

    /**********
     * Passes the context and the owning activity, whose lists back the rows, to the adapter
     * @param context
     * @param MainObj
     */
    public LanguageAdapter(Context context, LanguageActivity MainObj) {
        mContext = context;
        mMainObj = MainObj;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_select_row, parent, false);
        return new LanguageViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, final int position) {

        holder.textView1.setText(mMainObj.mCountry.get(position));
        holder.row1.setTag(mMainObj.mCountry.get(position));
        // The tag repeats the position so selectedLanguage can read it back as clickedPos.
        holder.checkBox1.setTag(position);
        listennerClickRow(holder.row1, holder.checkBox1, position);
    }

    /************
     * Listerner for row
     * @param row
     * @param checkBox
     * @param position
     */
    public void listennerClickRow(final LinearLayout row,final CheckBox checkBox, final int position){
        // Remember the row that is currently checked
        if(mMainObj.mCheckBox.get(position).equals("checked")){
            lastChecked = checkBox;
            lastCheckedPos = position;
        }

        // Listener for a click on the checkbox
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inverts the box before selectedLanguage; an unchecked box becomes checked and
                // selectedLanguage then skips it, so only row clicks reach the selection path.
                if(!checkBox.isChecked()){
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                // CheckBox toggles itself before this listener runs, so the inversion above
                // restores the state from before the tap. selectedLanguage then proceeds only when
                // the tapped box was unchecked.
                selectedLanguage(checkBox, position);
            }
        });
        // Set on every bind so a recycled view shows this position's stored state.
        checkBox.setChecked(mMainObj.mCheckBox.get(position).equals("checked"));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box is passed as is, so tapping the row of the current language does
                // nothing.
                selectedLanguage(checkBox, position);
            }
        });
    }

    /**
     * Maps positions 0 to 4 to an id and a locale code; any other position falls back to "1" and
     * "en". Example: with row 2 checked, tapping row 3 unchecks box 2, checks box 3, stores "66"
     * and applies "th".
     */
    public void selectedLanguage(final CheckBox checkBox, final int position){

        String code = "1";
        String lan = "";

        switch (position) {
            case 0:
                code = "62";
                lan = "id";
                break;
            case 1:
                code = "86";
                lan = "zh";
                break;
            case 2:
                code = "1";
                lan = "en";
                break;
            case 3:
                code = "66";
                lan = "th";
                break;
            case 4:
                code = "84";
                lan = "vi";
                break;
            default:
                code = "1";
                lan = "en";
                break;
        }

        if(!checkBox.isChecked()) {
            checkBox.setChecked(!checkBox.isChecked());

            int clickedPos = ((Integer) checkBox.getTag()).intValue();

            if(checkBox.isChecked()){
                if(lastChecked != null){
                    lastChecked.setChecked(false);
                    // The earlier row's stored string is cleared too, so a later rebind does not
                    // check that row again.
                    mMainObj.mCheckBox.set(lastCheckedPos, "unchecked");
                }

                lastChecked = checkBox;
                lastCheckedPos = clickedPos;
            } else {
                lastChecked = null;
            }

            mMainObj.mCheckBox.set(clickedPos, checkBox.isChecked() ? "checked" : "unchecked");

            // The id is stored first, then updateLanguage changes the locale and rebinds the rows,
            // and finish closes the screen last.
            LanguageActivity.mSharedPreferencesManager.setLanguageSelectedID(code);
            mMainObj.updateLanguage(lan);

            mMainObj.finish();
        }
    }

    @Override
    public int getItemCount() {
        return mMainObj.mCountry.size();
    }

    /**
     * inner class to hold a reference to each item of RecyclerView
     */
    public static class LanguageViewHolder extends RecyclerView.ViewHolder {

        TextView textView1;
        CheckBox checkBox1;
        ImageView imageView1;
        LinearLayout row1;

        public LanguageViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textView1 = (TextView)itemLayoutView.findViewById(R.id.textview1);
            checkBox1 = (CheckBox)itemLayoutView.findViewById(R.id.checkbox1);
            imageView1 = (ImageView)itemLayoutView.findViewById(R.id.image1);
            row1= (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }
}
