package com.welriria.android;

import android.content.Context;

/**
 * Holds the context the game handed to initPlayPass, for toasts and dialogs.
 */
public class Contextor {

    private static Contextor instance;
    private Context mContext;

    private Contextor() {

    }

    /**
     * Created on the first call.
     */
    public static Contextor getInstance() {
        if (instance == null) {
            instance = new Contextor();
        }
        return instance;
    }

    /**
     * Replaces any earlier context. getContext returns null until this has been called.
     */
    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
