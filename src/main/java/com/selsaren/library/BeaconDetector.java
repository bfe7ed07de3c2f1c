/*
 * Finds Pinch beacons over Bluetooth LE with AltBeacon and reports region and ranging events to an
 * IBeaconEvent callback. startDetection binds this consumer to the shared BeaconManager, and only
 * when a Bluetooth adapter, location permission and the PinchManager enabled flag are all present.
 * Once the service connects, onBeaconServiceConnect installs the notifiers and starts monitoring
 * 16 regions. Entering a region starts ranging it and shortens the pause between scans, and
 * leaving one lengthens the pause again. stopDetection undoes this in reverse, and isStarted keeps
 * bind and unbind paired.
 */
package com.selsaren.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Monitors the Pinch beacon regions with a single BeaconManager, ranges the
 * beacons inside an entered region and reports region and ranging events to
 * an {@link IBeaconEvent}.
 */
public class BeaconDetector implements BeaconConsumer {

    private Context context;
    private BeaconManager beaconManager;
    private final IBeaconEvent callback;
    private List<String> beaconRegionUUIDs = new ArrayList<>();
    private boolean pinchEnabled = true;
    /**
     * Pauses between scan cycles in milliseconds, replaced in the constructor by the stored
     * settings. The Const values are the defaults when nothing is stored.
     */
    private long LOW_POWER_MODE = Const.LOW_POWER_MODE;
    private long LOW_LATENCY_MODE = Const.LOW_LATENCY_MODE;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * running is set when the beacon service connects, while isStarted is set before bind is
     * requested, so isStarted can be true while running is still false.
     */
    private boolean running = false;
    public boolean isStarted = false;

    public interface IBeaconEvent {

        void onEnterRegion(Region region);

        void onExitRegion(Region region);

        /**
         * @param state MonitorNotifier.INSIDE or MonitorNotifier.OUTSIDE
         * @param region region
         */
        void onRegionStateChanged(int state, Region region);

        /**
         * @param beacons beacons
         * @param region region
         */
        void onBeaconsInRegion(Collection<Beacon> beacons, Region region);

    }

    public BeaconDetector(Context context, final IBeaconEvent callback, boolean enabled) {
        this.context = context;
        this.callback = callback;
        this.pinchEnabled = enabled;

        // Settings are read here rather than at connect time, so changing them later has no effect
        // until a new detector is built.
        LOW_LATENCY_MODE = PinchUtil.setupSetting(context, Const.SETTING_LOW_LATENCY_MODE, Const.LOW_LATENCY_MODE);
        LOW_POWER_MODE = PinchUtil.setupSetting(context, Const.SETTING_LOW_POWER_MODE, Const.LOW_POWER_MODE);

        beaconManager = BeaconManager.getInstanceForApplication(context);
        BeaconManager.setDebug(false);
        // The parser is added to the application-wide BeaconManager. Each new detector adds one
        // more parser to that shared list.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(Const.VENDOR_GIMBAL));

        //generate Beacon regions
        for (int i = 0; i < 16; i++) {
            // Builds region UUIDs by appending two decimal digits to the 34-character base, giving
            // 36 characters. For example, i = 3 appends "03" and i = 15 appends "15". These
            // strings double as the region unique ids that usesRegion matches against.
            beaconRegionUUIDs.add(Const.BEACON_BASE_ID + String.format("%02d", i));
        }
    }

    /**
     * Looks up the adapter once and caches it. Below API 18 it stays null, and a SecurityException
     * is logged and returns whatever is cached, which is null on a first failure. A null result
     * keeps startDetection from binding.
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        try {
            if (mBluetoothAdapter == null) {
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }

                if (mBluetoothAdapter == null) {
                    Timber.d("BluetoothAdapter is not available");
                }
            }
        } catch (SecurityException se) {
            Timber.d("BluetoothAdapter SecurityException");
        }

        return mBluetoothAdapter;
    }

    /**
     * starts beacon detection
     */
    public void startDetection() {
        Boolean bluetoothAvailable = (getBluetoothAdapter() != null);
        // All four conditions must hold. If any fails, nothing is bound and isStarted stays false,
        // so a later call can try again.
        if (!isStarted && PinchManager.getInstance().getEnabled() && PinchManager.getInstance().getHasLocationPermission() && bluetoothAvailable) {
            // isStarted is set before bind, so a second call made before the service connects does
            // not bind twice.
            isStarted = true;
            beaconManager.bind(this);
        }
    }

    /**
     * stops beacon detection
     */
    public void stopDetection() {
        if (isStarted) {
            isStarted = false;
            // Monitoring is stopped while the consumer is still bound, and only then is it
            // unbound.
            stopMonitoringRegions();
            beaconManager.unbind(this);
            this.running = false;
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        Timber.d("onBeaconServiceConnect");
        running = true;
        // The enabled flag is read again at connect time. If it has been turned off since
        // startDetection, no notifiers or regions are set up, although running is still true.
        pinchEnabled = PinchManager.getInstance().getEnabled();

        if (pinchEnabled) {
            setDetectionMode(LOW_POWER_MODE);

            beaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    // Empty ranging results are dropped, so onBeaconsInRegion only receives at
                    // least one beacon.
                    if (!beacons.isEmpty()) {
                        Timber.d("registerBeacons");
                        callback.onBeaconsInRegion(beacons, region);
                    }
                }
            });

            beaconManager.setMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    Timber.d("Entered some region " + region.getUniqueId());
                    // Only the 16 Pinch regions are handled here. Entries into any other region
                    // are logged and ignored.
                    if (usesRegion(region)) {
                        Timber.d(region.toString());
                        Timber.d("Entered fluxBeacon region " + region.getUniqueId());
                        try {
                            beaconManager.startRangingBeaconsInRegion(region);
                            // If startRangingBeaconsInRegion throws, the switch to low latency and
                            // onEnterRegion are both skipped.
                            setDetectionMode(LOW_LATENCY_MODE);
                            callback.onEnterRegion(region);
                        } catch (RemoteException e) {
                            Timber.d("", e);
                        }
                    }
                }

                @Override
                public void didExitRegion(Region region) {
                    Timber.d("Left some region " + region.getUniqueId());
                    // The scan pause is lengthened on exit from any region, before the Pinch
                    // region check.
                    setDetectionMode(LOW_POWER_MODE);
                    if (usesRegion(region)) {
                        Timber.d("Left fluxBeacon region " + region.getUniqueId());
                        try {
                            beaconManager.stopRangingBeaconsInRegion(region);
                            callback.onExitRegion(region);
                        } catch (RemoteException e) {
                            Timber.d("", e);
                        }
                    }
                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                    Timber.d("didDetermineState: " + state);
                    //check beacon state and set the detection mode accordingly
                    if (state == MonitorNotifier.INSIDE) {
                        try {
                            beaconManager.startRangingBeaconsInRegion(region);
                            callback.onRegionStateChanged(state, region);
                            setDetectionMode(LOW_LATENCY_MODE);
                        } catch (RemoteException e) {
                            Timber.d("", e);
                        }
                    } else {
                        setDetectionMode(LOW_POWER_MODE);
                    }
                }
            });

            // Monitoring starts last, after both notifiers are set, so region callbacks arriving
            // afterwards find them in place.
            startMonitoringRegions();
        }
    }

    private void startMonitoringRegions() {
        try {
            // Each region has its own try block, so a failure for one region does not stop the
            // rest from being monitored.
            for(int i = 0; i < beaconRegionUUIDs.size(); i++){
                try {
                    // The unique id base plus the index equals beaconRegionUUIDs.get(i). This is
                    // what lets usesRegion recognise the region in callbacks.
                    Region fluxRegion = new Region(Const.BEACON_BASE_ID + String.format("%02d", i), Identifier.parse(beaconRegionUUIDs.get(i).toLowerCase()), null, null);
                    beaconManager.startMonitoringBeaconsInRegion(fluxRegion);
                } catch (Exception ex){
                    Timber.e("Error starting ranging", ex);
                }
            }
        } catch (Exception e) {
            Timber.d( "Error starting ranging", e);
        }
    }

    private void stopMonitoringRegions() {
        try {
            for (int i = 0; i < beaconRegionUUIDs.size(); i++) {
                // Regions are rebuilt with the same unique ids used in startMonitoringRegions. A
                // RemoteException leaves the loop, so later regions and the Estimote region are
                // not stopped.
                Region fluxRegion = new Region(Const.BEACON_BASE_ID + String.format("%02d", i), Identifier.parse(beaconRegionUUIDs.get(i)), null, null);
                beaconManager.stopMonitoringBeaconsInRegion(fluxRegion);
            }

            beaconManager.stopMonitoringBeaconsInRegion(Const.REGION_ESTIMOTE_UUID);

        } catch (RemoteException e) {
            Timber.d("Error starting ranging", e);
        }
    }

    /**
     * Linear search comparing the region's unique id, not its UUID, with the 16 generated strings.
     */
    private boolean usesRegion(Region region) {
        boolean usesRegion = false;
        for(int i = 0; i < beaconRegionUUIDs.size(); i++) {
            if (region.getUniqueId().equals(beaconRegionUUIDs.get(i))) {
                usesRegion = true;
                break;
            }
        }
        return usesRegion;
    }

    @Override
    public Context getApplicationContext() {
        // Returns the context given to the constructor. The bind and unbind overrides below also
        // go through that context.
        return this.context;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection connection, int mode) {
        return context.bindService(service, connection, mode);
    }

    /**
     * Only the pause changes between modes, while each scan lasts 2000 ms. With the defaults, a
     * low-power cycle is 2000 + 5000 = 7000 ms and a low-latency cycle is 2000 + 1000 = 3000 ms.
     * Foreground and background get the same values.
     */
    private void setDetectionMode(long period) {
        beaconManager.setForegroundScanPeriod(2000l);
        beaconManager.setBackgroundScanPeriod(2000l);
        beaconManager.setBackgroundBetweenScanPeriod(period);
        beaconManager.setForegroundBetweenScanPeriod(period);
        try {
            // Applies the new periods to the running scan service. A RemoteException is logged and
            // the settings are left unapplied.
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            Timber.d("exception!" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

}
