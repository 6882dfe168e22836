// Stand-in for the Estimote beacon SDK (a device SDK not served by any registry): connects to a
// pretend beacon service and hands ranged beacons to the listener; a test or a run plays the
// radio through deliver(List<Beacon>). Bluetooth state is read from the platform adapter.
package com.estimote.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** Ranges beacons in regions between connect and disconnect. */
public class BeaconManager {
    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    /** Managers connected to the service (weakly held; removed on disconnect). */
    private static final Set<BeaconManager> sConnected =
            Collections.newSetFromMap(new WeakHashMap<BeaconManager, Boolean>());

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Region> mRanging = new ArrayList<>();
    private RangingListener mListener;
    private boolean mConnected;

    public BeaconManager(Context context) {
    }

    public boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Binds to the service; the callback comes on the main looper, as a service bind would. */
    public void connect(final ServiceReadyCallback callback) {
        mConnected = true;
        sConnected.add(this);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    callback.onServiceReady();
                }
            }
        });
    }

    public void setRangingListener(RangingListener listener) {
        mListener = listener;
    }

    /** @throws RemoteException when the service is not connected */
    public void startRanging(Region region) throws RemoteException {
        if (!mConnected) {
            throw new RemoteException("Beacon service not connected");
        }
        if (!mRanging.contains(region)) {
            mRanging.add(region);
        }
    }

    /** @throws RemoteException when the service is not connected */
    public void stopRanging(Region region) throws RemoteException {
        if (!mConnected) {
            throw new RemoteException("Beacon service not connected");
        }
        mRanging.remove(region);
    }

    /** Unbinds from the service; all ranging stops. */
    public void disconnect() {
        mConnected = false;
        mRanging.clear();
        sConnected.remove(this);
    }

    /**
     * Test/run hook: one ranging scan that saw {@code beacons} (in the given order; callers treat
     * the first as the closest). Every region being ranged gets the beacons that belong to it
     * (possibly none), on the calling thread (call it on the main thread). Returns whether any
     * listener received at least one beacon; nothing is delivered unless ranging is on.
     */
    public static boolean deliver(List<Beacon> beacons) {
        boolean delivered = false;
        for (BeaconManager manager : new ArrayList<>(sConnected)) {
            for (Region region : new ArrayList<>(manager.mRanging)) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : beacons) {
                    if (region.matches(beacon)) {
                        inRegion.add(beacon);
                    }
                }
                if (manager.mListener != null && manager.mRanging.contains(region)) {
                    manager.mListener.onBeaconsDiscovered(region, inRegion);
                    delivered |= !inRegion.isEmpty();
                }
            }
        }
        return delivered;
    }
}
