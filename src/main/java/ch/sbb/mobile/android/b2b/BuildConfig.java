package ch.sbb.mobile.android.b2b;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
