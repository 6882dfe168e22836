// Stand-in for the Estimote beacon SDK (a device SDK not served by any registry): the set of
// beacons a ranging pass looks for.
package com.estimote.sdk;

/** Beacons with this UUID, major and minor; a null field matches any value. */
public class Region {
    private final String mProximityUUID;
    private final Integer mMajor;
    private final Integer mMinor;

    /** The identifier only names the region for the caller; matching ignores it. */
    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        mProximityUUID = proximityUUID;
        mMajor = major;
        mMinor = minor;
    }

    /** Whether the beacon belongs to this region (UUIDs compared case-insensitively). */
    boolean matches(Beacon beacon) {
        return (mProximityUUID == null || mProximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (mMajor == null || mMajor == beacon.getMajor())
                && (mMinor == null || mMinor == beacon.getMinor());
    }
}
