/*
 * Holds two permission name strings as compile-time constants, grouped in a nested permission
 * class.
 */
package ch.sbb.mobile.android.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ch.sbb.mobile.android.lib.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "ch.sbb.mobile.android.lib.permission.MAPS_RECEIVE";
    }
}
