/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.obralia.sandee;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.obralia.sandee.permission.C2D_MESSAGE";
    }
}
