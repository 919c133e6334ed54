/*
 * Lists attached USB devices whose vendor and product IDs match the configured filter and handles
 * the platform's USB permission flow for them. discover is synchronous: it formats each device's
 * IDs as "VID_xxxx&PID_xxxx", reports each new matching device with its current permission, then
 * calls cancelDiscover, which sends searchComplete(4). requestUsbPermission asks the system
 * through a broadcast PendingIntent, and the receiver registered in init reports the device again
 * with its permission state once the answer arrives.
 */
package com.bixolon.commonlib.searcher;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

public class XUSBSearcher extends XSearcher {
    private final String TAG = "XUSBSearcher";

    private UsbManager usbManager;

    /**
     * A set, so each device is reported at most once per discover run.
     */
    private HashSet<UsbDevice> devices;


    /**
     * The PendingIntent in requestUsbPermission and the receiver's filter both use this action,
     * which is how the answer reaches the receiver.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    break;
                case ACTION_USB_PERMISSION:
                    // The grant is read afresh through hasUsbPermission rather than from the
                    // intent's extras.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        searcherCallback.searchedDevice(usbDevice, hasUsbPermission(usbDevice));
                    }

                    break;
            }
        }
    };

    public XUSBSearcher(Context context, SearcherCallback searcherCallback) {
        super(context, searcherCallback);
        init();
    }

    @Override
    public void init() {
        super.init();

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The receiver is registered only when UsbManager exists; otherwise isUsbSupport blocks
        // every permission request anyway.
        if (usbManager != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction(ACTION_USB_PERMISSION);
            context.registerReceiver(broadcastReceiver, intentFilter);
        }

        devices = new HashSet<>();

        String[] filter = {"VID_1504", "VID_0D8F"};
        setFilter(filter);
    }

    /**
     * No filter means everything passes. The item needs exactly one '&', e.g. "VID_1504&PID_0006"
     * splits into VID and PID parts; a one-part entry such as "VID_1504" matches on its own part,
     * and a two-part entry needs both parts equal.
     */
    @Override
    public boolean isFilterJam(String item) {
        boolean result = true;
        String[] filter = getFilter();
        if (filter == null || filter.length == 0)
            return result;

        result = false;
        String[] info = item.split("&");
        if (info.length != 2)
            return result;

        final String VID = info[0];
        final String PID = info[1];
        for (String str : filter) {
            String[] tmp = str.split("&");

            if (tmp.length == 1) {
                if (tmp[0].startsWith("VID") && tmp[0].equals(VID)) {
                    result = true;
                    break;
                }
                if (tmp[0].startsWith("PID") && tmp[0].equals(PID)) {
                    result = true;
                    break;
                }
            } else if (tmp.length == 2) {
                if (tmp[0].startsWith("VID") && tmp[0].equals(VID) && tmp[1].startsWith("PID") && tmp[1].equals(PID)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void discover(int timeout) {
        if (!isUsbSupport())
            return;

        devices.clear();

        Collection<UsbDevice> deviceCollection = usbManager.getDeviceList().values();
        for (UsbDevice device : deviceCollection) {
            // %04X gives four upper-case hex digits, so vendor 5380 and product 6 become
            // "VID_1504&PID_0006", the form the filter entries use.
            String item = String.format(Locale.getDefault(), "VID_%04X&PID_%04X", device.getVendorId(), device.getProductId());
            if (isFilterJam(item)) {
                // add returns false for a device already in the set, which stops a second report.
                if (devices.add(device)) {
                    searcherCallback.searchedDevice(device, usbManager.hasPermission(device));
                }
            }
        }

        // Completion is sent as soon as enumeration ends, so the whole search finishes within this
        // call.
        cancelDiscover();
    }

    @Override
    public void cancelDiscover() {
        if (!isUsbSupport())
            return;

        searcherCallback.searchComplete(4);
    }

    @Override
    public Object[] getScanDevices() {
        return devices.toArray(new UsbDevice[0]);
    }

    @Override
    public boolean hasUsbPermission(UsbDevice device) {
        if (!isUsbSupport())
            return false;

        return usbManager.hasPermission(device);
    }

    @Override
    public void requestUsbPermission(UsbDevice device) {
        if (!isUsbSupport())
            return;

        int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability; mutable lets the system add
        // the device and grant result to the broadcast.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        // setPackage limits the broadcast to this app; when permission is already held no request
        // is made and no broadcast follows.
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * Each failing call reports its own error, so every public method here sends one error per
     * call when UsbManager is missing.
     */
    protected boolean isUsbSupport() {
        if (usbManager == null)
            searcherCallback.errorOccurred("Not supported API.(UsbManager is null)");

        return usbManager != null;
    }
}
