/*
 * Shows one row per entry in the owning GenderActivity's mSex, mSign and mCheckBox lists, indexed
 * by position. The row count comes from mSex alone, so the three lists must stay the same length.
 * Picking an unchecked row moves the check mark in both the CheckBox views and the activity's
 * "checked"/"unchecked" strings, then writes the chosen sex to the Firebase Realtime Database. The
 * cached profile is updated and saved, the profile screens refreshed and the activity finished
 * only after that write succeeds.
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

class GenderAdapter extends RecyclerView.Adapter<GenderAdapter.GenderViewHolder> {

    Context mContext;
    GenderActivity mMainObj;
    /**
     * The checked row of this adapter; it is reset only when a bound row is found checked or a
     * new row is picked.
     */
    private CheckBox lastChecked = null;
    /**
     * Index in mMainObj.mCheckBox of lastChecked; it is read only while lastChecked is non-null,
     * so its starting 0 is never used on its own.
     */
    private int lastCheckedPos = 0;

    /**********
     * Passes the context and the owning activity, whose lists back the rows, to the adapter
     * @param context
     * @param MainObj
     */
    public GenderAdapter(Context context, GenderActivity MainObj) {
        mContext = context;
        mMainObj = MainObj;
    }

    @Override
    public GenderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gender_row, parent, false);
        return new GenderViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(GenderViewHolder holder, final int position) {

        holder.textView1.setText(mMainObj.mSex.get(position));
        holder.imageView1.setImageDrawable(mMainObj.mSign.get(position));
        holder.row1.setTag(mMainObj.mSex.get(position));
        // The tag repeats the position so selectedGender can read it back as clickedPos.
        holder.checkBox1.setTag(position);

        // Attach click listeners to the row and its checkbox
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
            // Binding the row whose stored state is "checked" makes its current view the one that
            // is cleared when another row is picked.
            lastChecked = checkBox;
            lastCheckedPos = position;
        }

        // Listener for a click on the checkbox
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CheckBox toggles itself before its click listener runs, so this inversion
                // restores the state from before the tap. selectedGender then acts only if the box
                // was unchecked, and tapping the checked box leaves it checked.
                if(!checkBox.isChecked()){
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }

                selectedGender(checkBox, position);
            }
        });
        // Set on every bind so a recycled view shows this position's stored state, not the
        // previous row's.
        checkBox.setChecked(mMainObj.mCheckBox.get(position).equals("checked"));

        // Listener for a click on the row
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGender(checkBox, position);
            }
        });
    }

    /**
     * Position 0 gives "Male", 1 gives "Female", and any other position keeps the "Male" default.
     * Nothing happens when the box is already checked, so picking the current sex again sends no
     * write. Example: with row 0 checked, tapping row 1 checks box 1 and unchecks box 0, sets
     * mCheckBox to unchecked, checked, and writes "Female".
     */
    public void selectedGender(final CheckBox checkBox, final int position){
        String sex = "Male";

        switch (position) {
            case 0:
                sex = "Male";
                break;
            case 1:
                sex = "Female";
                break;
            default:
                break;
        }

        final String finalSex = sex;

        if(!checkBox.isChecked()) {
            checkBox.setChecked(!checkBox.isChecked());

            int clickedPos = ((Integer) checkBox.getTag()).intValue();

            if(checkBox.isChecked()){
                if(lastChecked != null){
                    lastChecked.setChecked(false);
                    mMainObj.mCheckBox.set(lastCheckedPos, "unchecked");
                }

                lastChecked = checkBox;
                lastCheckedPos = clickedPos;
            } else {
                lastChecked = null;
            }

            // The check mark and the stored strings change before the database write and are not
            // restored if it fails.
            mMainObj.mCheckBox.set(clickedPos,checkBox.isChecked() ? "checked":"unchecked");

            // Writes only the sex field under users, then the user's uid, then profile.
            mMainObj.mDatabase.child("users").child(mMainObj.user.getUid()).child("profile").child("sex").setValue(finalSex)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(mContext, "Change sex success!", Toast.LENGTH_LONG).show();

                            User.ProfileBean profile;
                            if (mMainObj.mUser.getProfile() == null){
                                profile = new User.ProfileBean();
                            } else {
                                profile = mMainObj.mUser.getProfile();
                            }
                            profile.setSex(finalSex);
                            mMainObj.mUser.setProfile(profile);
                            GenderActivity.mSharedPreferencesManager.setProfile(mMainObj.mUser);

                            ProfileActivity.refreshListView();
                            // EditProfileActivity is refreshed only when its static photoURL is
                            // non-null; finishing the activity comes last.
                            if(EditProfileActivity.photoURL != null) EditProfileActivity.refreshListView();
                            mMainObj.finish();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(mContext, "Change sex failed", Toast.LENGTH_LONG).show();
                            // On failure the activity stays open, and a toast and a debug log are
                            // the only report.
                            Log.d("test", "Change sex error : " + e.toString());
                        }
                    });
        }

    }


// Return the size arraylist 
    @Override
    public int getItemCount() {
        return mMainObj.mSex.size();
    }

    /**
     * inner class to hold a reference to each item of RecyclerView
     */

    public static class GenderViewHolder extends RecyclerView.ViewHolder {

        TextView textView1;
        CheckBox checkBox1;
        ImageView imageView1;
        LinearLayout row1;

        /**
         * The casts require gender_row to hold these ids with these view types.
         */
        public GenderViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textView1 = (TextView)itemLayoutView.findViewById(R.id.textview1);
            checkBox1 = (CheckBox)itemLayoutView.findViewById(R.id.checkbox1);
            imageView1 = (ImageView)itemLayoutView.findViewById(R.id.image1);
            row1= (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }
}
