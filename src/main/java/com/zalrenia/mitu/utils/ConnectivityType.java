/*
 * Connectivity states, each carrying an int code: flags 1, 2 and 4, and 9.
 */
package com.zalrenia.mitu.utils;

public enum ConnectivityType {
    OFFLINE(1 << 0), MOBILE(1 << 1), WIFI(1 << 2), UNKNOWN(9);

    public int mType;

    ConnectivityType(int type) {
        mType = type;
    }
}
