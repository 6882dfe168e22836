// Stand-in for the Estimote beacon SDK (a device SDK not served by any registry): one iBeacon
// as seen by a ranging scan.
package com.estimote.sdk;

import java.util.Locale;

/** An iBeacon advertisement: proximity UUID (kept lower-case), major, minor, power and signal. */
public class Beacon {
    private final String mProximityUUID;
    private final int mMajor;
    private final int mMinor;
    private final int mMeasuredPower;
    private final int mRssi;

    /**
     * @param measuredPower the beacon's calibrated RSSI at 1 m, in dBm
     * @param rssi the received signal strength, in dBm (0 when unknown)
     */
    public Beacon(String proximityUUID, int major, int minor, int measuredPower, int rssi) {
        mProximityUUID = proximityUUID.toLowerCase(Locale.US);
        mMajor = major;
        mMinor = minor;
        mMeasuredPower = measuredPower;
        mRssi = rssi;
    }

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }

    public int getRssi() {
        return mRssi;
    }
}
