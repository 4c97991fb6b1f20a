/*
 * Reads the devices under the signed-in user's node in Firebase Realtime Database once and
 * converts each child to a UserDevice. The list reaches DevicesAdapter through the static mDevices
 * field, followed by a notify on the static adapter. When no devices node exists, it records the
 * current device through PlayPass and runs the load again. The load starts in onCreate before the
 * adapter is created, and its result is applied later in the read's callback.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welriria.models.UserDevice;

import java.util.ArrayList;

/**
 *
 * This Activity is showing the list of device that the user has logged in to their account.
 * It get the data from Firebase and display the list to RecycleView.
 *
 */
public class DevicesActivity extends AppCompatActivity {
    RecyclerView mDevicesView;

    /**
     * Static so DevicesAdapter reads it directly; the load replaces the whole list rather than
     * adding to it.
     */
    static ArrayList<UserDevice> mDevices;

    /**
     * Static so the load callback can notify it.
     */
    static DevicesAdapter mDevicesAdapter;

    DatabaseReference mDatabase;

    LinearLayoutManager mLayoutManager;

    FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices_layout);

        getSupportActionBar().hide();

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Current user from the PlayPass singleton; its uid names the database node read in
        // getDevices.
        user = PlayPass.getInstance().getCurrentUser();

        // The load starts before the adapter exists; its result arrives through an asynchronous
        // callback, which uses the adapter.
        initDevices();
        bindLayoutView();
    }


    /**
     * Load the list of devices from Firebase.
     */
    public void initDevices() {
        // An empty list first keeps the adapter's count at zero until the read returns.
        mDevices = new ArrayList<UserDevice>();
        getDevices(new OnDevicesListener() {
            @Override
            public void onSuccess(ArrayList<UserDevice> devices) {
                // Swaps in the fetched list and rebinds all rows.
                mDevices = devices;
                mDevicesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(DevicesActivity.this, "Error : " + error, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Bind the RecycleView to Adapter
     */
    private void bindLayoutView() {
        mDevicesView = (RecyclerView) findViewById(R.id.recycler1);

        mLayoutManager = new LinearLayoutManager(this);
        mDevicesView.setLayoutManager(mLayoutManager);

        mDevicesAdapter = new DevicesAdapter(this, this);
        mDevicesView.setAdapter(mDevicesAdapter);
    }


    public interface OnDevicesListener {
        void onSuccess(ArrayList<UserDevice> devices);

        void onFailure(String error);
    }

    /**
     * Get the data from Firebase and assign them an UserDevice object then add them to ArrayList.
     *
     * @param callback Passing the ArrayList of UserDevice to the callback.
     */
    private void getDevices(final OnDevicesListener callback) {
        // Collects the devices for this one read only.
        final ArrayList<UserDevice> devices = new ArrayList<>();
        // A single-value listener reads the node once and does not follow later changes.
        mDatabase.child("users").child(user.getUid()).child("devices").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    // Each child of the devices node becomes one UserDevice, in snapshot order.
                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        UserDevice userDevice = data.getValue(UserDevice.class);
                        devices.add(userDevice);
                    }

                    callback.onSuccess(devices);
                } else {

                    // With no devices node, this device is recorded and initDevices runs again, so
                    // the next read finds at least the device just recorded.
                    PlayPass.getInstance().recordDevice(DevicesActivity.this, new PlayPass.OnRecordDeviceListener() {
                        @Override
                        public void onSuccess() {
                            initDevices();
                        }

                        @Override
                        public void onFailure(String msg) {
                            Toast.makeText(DevicesActivity.this, "Error : " + msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Passes the database error message to the caller, which shows it in a toast.
                callback.onFailure(databaseError.getMessage());
            }
        });
    }
}
