// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.searcher;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Base of the Bluetooth, network and USB searchers: holds the context, the callback and the
 * filter. The searchers override what their kind of search supports; the rest does nothing.
 */
public abstract class XSearcher {
    protected final Context context;
    protected final SearcherCallback searcherCallback;
    protected String[] filter;

    public XSearcher(Context context, SearcherCallback searcherCallback) {
        this.context = context;
        this.searcherCallback = searcherCallback;
    }

    protected void init() {
        filter = null;
    }

    public void setFilter(String[] filter) {
        this.filter = filter;
    }

    public String[] getFilter() {
        return filter;
    }

    public boolean isFilterJam(String item) {
        return true;
    }

    public abstract void discover(int timeout);

    public abstract void cancelDiscover();

    public abstract Object[] getScanDevices();

    public BluetoothDevice[] getPairedDevices() {
        return null;
    }

    public void requestBluetoothPairing(BluetoothDevice device) {
    }

    public boolean hasUsbPermission(UsbDevice device) {
        return false;
    }

    public void requestUsbPermission(UsbDevice device) {
    }
}
