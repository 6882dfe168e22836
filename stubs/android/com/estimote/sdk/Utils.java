// Stand-in for the Estimote beacon SDK (a device SDK not served by any registry): distance and
// proximity zone estimated from a beacon's signal.
package com.estimote.sdk;

/** Distance estimates from RSSI and measured power (log-distance path loss model, n = 2). */
public class Utils {
    public enum Proximity { UNKNOWN, IMMEDIATE, NEAR, FAR }

    /** Estimated distance in metres, or -1 when the signal is unknown (rssi 0). */
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / 20.0);
    }

    /** IMMEDIATE under 0.5 m, NEAR under 3 m, FAR beyond, UNKNOWN without a signal. */
    public static Proximity computeProximity(Beacon beacon) {
        double distance = computeAccuracy(beacon);
        if (distance < 0) {
            return Proximity.UNKNOWN;
        }
        if (distance < 0.5) {
            return Proximity.IMMEDIATE;
        }
        return distance < 3.0 ? Proximity.NEAR : Proximity.FAR;
    }
}
