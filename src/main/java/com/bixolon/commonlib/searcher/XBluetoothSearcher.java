/*
 * Finds nearby Bluetooth devices whose address starts with one of the configured prefixes and
 * reports them through the searcher callback. discover checks permissions and adapter state,
 * clears the devices map, registers the broadcast receiver and starts adapter discovery, then
 * posts cancelDiscover to run after the timeout. The receiver adds each new matching device to the
 * map and reports it as it arrives. cancelDiscover stops discovery, unregisters the receiver and
 * reports searchComplete(0), while getPairedDevices and requestBluetoothPairing apply the same
 * prefix check to bonded or chosen devices.
 */
package com.bixolon.commonlib.searcher;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.bixolon.commonlib.log.LogService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class XBluetoothSearcher extends XSearcher {
    private final String TAG = "XBluetoothSearcher";

    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;

    /**
     * Keyed by hardware address, so a device announced several times in one discovery is stored
     * and reported once; emptied at the start of each discover.
     */
    protected HashMap<String, BluetoothDevice> devices;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
						break;
					}

					String devName = device.getName();
					String address = device.getAddress();

					// Devices with a missing or empty name are dropped before the filter, so they
					// never reach the map or the callback.
					if (devName == null || devName.isEmpty()) {
						break;
					}

					if (address == null || address.isEmpty()) {
						break;
					}

                    // Only devices new to this run that pass the prefix filter are reported,
                    // always with true as the second argument.
                    if (!devices.containsKey(address) && isFilterJam(address)) {
                        devices.put(address, device);
                        searcherCallback.searchedDevice(device, true);
                    }
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    break;
            }
        }
    };

    public XBluetoothSearcher(Context context, SearcherCallback searcherCallback) {
        super(context, searcherCallback);
        init();
    }

    @Override
    protected void init() {
        super.init();

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is unavailable; a null result
        // here is reported by isBluetoothSupport as Bluetooth not available.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        devices = new HashMap<>();

        String[] filter = {"74:F0:7D", "40:19:20"};
        setFilter(filter);
    }

    /**
     * With no filter every address passes; otherwise the address must start with a prefix,
     * compared case-sensitively, so "74:F0:7D:12:34:56" passes on the first entry but
     * "74:f0:7d:12:34:56" would not.
     */
    @Override
    public boolean isFilterJam(String item) {
        boolean result = true;
        String[] filter = getFilter();
        if (filter == null || filter.length == 0)
            return result;

        result = false;
        for (String str : filter) {
            if (item.startsWith(str)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void discover(int timeout) {
        if (!isBluetoothSupport())
            return;

        // A discovery already running is reported as an error and left as it is rather than
        // restarted.
        if (bluetoothAdapter.isDiscovering()) {
            searcherCallback.errorOccurred("Already searching for devices.");
            return;
        }

        devices.clear();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered before startDiscovery so no ACTION_FOUND broadcast from the new run is
        // missed.
        context.registerReceiver(broadcastReceiver, intentFilter);

        bluetoothAdapter.startDiscovery();

        // new Handler() binds to the calling thread's Looper, so discover needs a thread that has
        // one; timeout is in milliseconds, e.g. 10000 ends the search after about ten seconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelDiscover();
            }
        }, timeout);
    }

    @Override
    public void cancelDiscover() {
        if (!isBluetoothSupport())
            return;

        try {
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // The receiver is unregistered even when discovery has already ended on its own; a
            // second call finds it gone and lands in the catch. searchComplete(0) is sent in every
            // case that passes the support check.
            context.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            LogService.LogE(2, TAG, "stopScan : " + e.toString());
        }

        searcherCallback.searchComplete(0);
    }

    @Override
    public Object[] getScanDevices() {
        return devices.values().toArray(new BluetoothDevice[0]);
    }

    @Override
    public BluetoothDevice[] getPairedDevices() {
        if (!isBluetoothSupport())
            return null;

        BluetoothDevice[] result = null;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        List<BluetoothDevice> filterdDevices = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices) {
            if (isFilterJam(device.getAddress())) {
                filterdDevices.add(device);
            }
        }
        // Null, not an empty array, comes back both when no bonded device passes the filter and
        // when the support checks fail.
        result = filterdDevices.size() > 0 ? filterdDevices.toArray(new BluetoothDevice[0]) : result;
        return result;
    }

    @Override
    public void requestBluetoothPairing(BluetoothDevice device) {
        // Any discovery is ended first, which also sends searchComplete(0), even if the device
        // then fails the filter.
        cancelDiscover();
        if (!isFilterJam(device.getAddress()))
            return;

        try {
            // createBond is found by reflection; a failure is only printed, so no error callback
            // is sent.
            Method method = device.getClass().getMethod("createBond");
            method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean checkPermission() {
        boolean result = true;
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.BLUETOOTH);
        permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Stops at the first permission not granted, so one message is sent even when several are
        // missing.
        for (String str : permissionList) {
            if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
				result = false;

				searcherCallback.errorOccurred("Has not bluetooth permission.");
				break;
			}
        }

        return result;
    }

    /**
     * Checks run in order permission, adapter present, adapter enabled; each failure sends its own
     * message and skips the rest.
     */
    protected boolean isBluetoothSupport() {
        if (!checkPermission())
            return false;

        if (bluetoothAdapter == null) {
            searcherCallback.errorOccurred("Bluetooth is not available.");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            searcherCallback.errorOccurred("Bluetooth is not enabled.");
            return false;
        }

        return true;
    }
}
