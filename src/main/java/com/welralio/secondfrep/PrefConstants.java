package com.welralio.secondfrep;

/**
 * Constants of the stored preferences.
 */
public final class PrefConstants {
    /** The version of the preference layout the app writes. */
    public static int version = 1;
}
