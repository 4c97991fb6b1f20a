/*
 * Base callback whose default failure handler logs the message as an error.
 */
package com.welriria.playpasssdkinternal.callback;

import android.util.Log;

public abstract class PlaypassCallback {

    public void onFailure(String message) {
        Log.e("WelriRia", "onFailure: " + message);
    }
}
