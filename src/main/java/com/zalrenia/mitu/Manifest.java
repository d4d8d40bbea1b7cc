/*
 * Holds the string constant for the platform flashlight permission.
 */
package com.zalrenia.mitu;

public final class Manifest {
    public static final class permission {
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
