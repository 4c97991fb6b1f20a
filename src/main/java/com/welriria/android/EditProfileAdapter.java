/*
 * Binds the profile rows by one shared position into the activity's mPage labels, its mIcon icons
 * and the static USERINFO values, and gives each row a tap handler that opens its editing screen.
 */
package com.welriria.android;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Adapter for the editable profile rows (PlayID, gender, birthday).
 */
class EditProfileAdapter extends RecyclerView.Adapter<EditProfileAdapter.EditProfileViewHolder> {

    EditProfileActivity mMainObj;
    Context mContext;

    /**
     * The activity passes its application context, so every startActivity call here needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public EditProfileAdapter(Context context, EditProfileActivity mainObj) {
        this.mContext = context;
        this.mMainObj = mainObj;
    }

    @Override
    public EditProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.edit_profile_row, parent, false);
        return new EditProfileViewHolder(v);
    }


    @Override
    public void onBindViewHolder(EditProfileViewHolder holder, final int position) {
        // The same position indexes all three sources, so each must have an entry for every row in
        // mPage.
        holder.textView1.setText(mMainObj.mPage.get(position));
        holder.imageView1.setImageDrawable(mMainObj.mIcon.get(position));
        holder.textView2.setText(EditProfileActivity.USERINFO[position]);
        // The listener is set again on every bind because recycled rows can show a different
        // position.
        listennerClickRow(holder.row1, position);
    }

    public void listennerClickRow(LinearLayout row, final int position) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    // The PlayID screen opens only while the value is unset; once it holds
                    // "@name", the tap just shows a toast.
                    if (EditProfileActivity.USERINFO[0].equals("")) {
                        Intent intent = new Intent(mContext, PlayIDActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else {
                        Toast.makeText(mContext, "You can change PlayID once!", Toast.LENGTH_SHORT).show();
                    }
                } else if (position == 1) {
                    Intent intent = new Intent(mContext, GenderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(mContext, BirthdayActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from mPage alone (three rows), so USERINFO and mIcon must have at
        // least as many entries.
        return mMainObj.mPage.size();
    }

    /**
     * Looks up the row's views once so binding does not repeat the findViewById calls.
     */
    public static class EditProfileViewHolder extends RecyclerView.ViewHolder {
        TextView textView1;
        TextView textView2;
        ImageView imageView1;
        LinearLayout row1;

        public EditProfileViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textView1 = (TextView) itemLayoutView.findViewById(R.id.textview1);
            textView2 = (TextView) itemLayoutView.findViewById(R.id.textview2);
            imageView1 = (ImageView) itemLayoutView.findViewById(R.id.image1);
            row1 = (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }
}
