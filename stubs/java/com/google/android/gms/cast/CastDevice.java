// Stand-in for com.google.android.gms.cast.CastDevice (Google Play services cast, not served by any registry).
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
    private static final String EXTRA_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
    private static final String EXTRA_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

    private final String mDeviceId;
    private final String mFriendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        mDeviceId = deviceId;
        mFriendlyName = friendlyName;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(EXTRA_ID) == null) return null;
        return new CastDevice(extras.getString(EXTRA_ID), extras.getString(EXTRA_NAME));
    }

    /**
     * The device goes in as two string extras here, whereas the library stores the whole device as
     * one Parcelable.
     */
    public void putInBundle(Bundle extras) {
        extras.putString(EXTRA_ID, mDeviceId);
        extras.putString(EXTRA_NAME, mFriendlyName);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }
}
