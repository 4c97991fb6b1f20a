/*
 * Stand-in for Fabric (a retired sign-in service's library, not served here): with() keeps the
 * context, which the Digits stand-in uses for its dialog and broadcast.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Context context;

    /**
     * Kits are ignored here; real Fabric starts them.
     */
    public static Fabric with(Context context, Kit... kits) {
        Fabric.context = context;
        return new Fabric();
    }

    public static Context getContext() {
        if (context == null)
            throw new IllegalStateException("Fabric.with was not called");
        return context;
    }
}
