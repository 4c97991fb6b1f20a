/*
 * Handles a broadcast whose packageName extra equals PlayPass.RALVITEC_APP_PACKAGENAME: it brings
 * this app's launch activity forward, then hands the intent to PlayPass for game sign-in. Every
 * broadcast is logged, matched or not.
 */
package com.welriria.unitybroadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welriria.android.PlayPass;

public class MyReceiver extends BroadcastReceiver {
    public static String text = "";
    private static MyReceiver instance = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Calling equals on the constant means a missing extra yields false instead of throwing.
        if (PlayPass.RALVITEC_APP_PACKAGENAME.equals(intent.getStringExtra("packageName"))) {

            String appPacakename = context.getPackageName();

            Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(appPacakename);

            // These flags bring an existing activity instance forward rather than stacking a new
            // copy.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(appIntent);
            PlayPass.getInstance().gameSignInWithCredential(intent, context);
        }
        Log.d("WelriRiaUnity","On Unity Receiver");
    }

    public static void createInstance() {
        if (instance == null) {
            instance = new MyReceiver();
        }
    }
}
