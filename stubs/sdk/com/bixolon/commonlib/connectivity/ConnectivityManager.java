// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity;

/** A connection to a printer: state, packet size and delay between packets, and writing. */
public abstract class ConnectivityManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private int maxPacketSize = 1024;
    private int delayTime;

    public abstract int getConnectionState();

    /** Writes the bytes to the printer, returning how many were written. */
    public abstract int write(byte[] data);

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }
}
