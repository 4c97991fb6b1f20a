/*
 * Binds each device in DevicesActivity's static mDevices list to a row showing its name and last
 * active time. It reads the static list on every call, so once the activity swaps in a fetched
 * list and notifies, the count and rows come from the new list.
 */
package com.welriria.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Adapter for binding the data to RecycleView.
 */
class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DevicesViewHolder> {

    DevicesActivity mMainObj;

    Context mContext;

    public DevicesAdapter(Context context, DevicesActivity mainObj) {
        this.mContext = context;
        this.mMainObj = mainObj;
    }

    @Override
    public DevicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.devices_row, parent, false);
        return new DevicesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DevicesViewHolder holder, int position) {
        // getLastActiveDate is treated as seconds since the epoch and formatted below.
        holder.lastActive.setText(convertTimeToString(DevicesActivity.mDevices.get(position).getLastActiveDate()));
        holder.deviceName.setText(DevicesActivity.mDevices.get(position).getName());
    }


    @Override
    public int getItemCount() {
        return DevicesActivity.mDevices.size();
    }


    private String convertTimeToString(long unix_secs) {

        // A US locale fixes the AM/PM text, and the time shown is in the device's default time
        // zone from Calendar.
        String dateTimeFormat = "dd/MM/yyyy 'at' h:mm a";

        SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat, Locale.US);
        Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000L keeps the product in long arithmetic. Example: 60 seconds becomes
        // 60000 ms, one minute after the epoch.
        calendar.setTimeInMillis(unix_secs * 1000L);
        return "Last Active " + formatter.format(calendar.getTime());
    }


    public static class DevicesViewHolder extends RecyclerView.ViewHolder {
        TextView lastActive;
        TextView deviceName;
        LinearLayout row;

        public DevicesViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            this.lastActive = (TextView) itemLayoutView.findViewById(R.id.lastActive);
            this.deviceName = (TextView) itemLayoutView.findViewById(R.id.device);
            this.row = (LinearLayout) itemLayoutView.findViewById(R.id.row1);
        }
    }


}
