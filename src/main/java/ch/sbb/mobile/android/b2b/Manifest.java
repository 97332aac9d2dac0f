/*
 * Holds permission name strings, each prefixed with this package name, as compile-time constants
 * for lookup in code.
 */
package ch.sbb.mobile.android.b2b;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ch.sbb.mobile.android.b2b.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ch.sbb.mobile.android.b2b.permission.MAPS_RECEIVE";
    }
}
