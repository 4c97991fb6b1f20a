/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant that other code can
 * reference.
 */
package com.ralvitec.dicelegend;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralvitec.dicelegend.permission.C2D_MESSAGE";
    }
}
