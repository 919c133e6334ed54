// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity;

/** A TCP connection that pings the printer to keep the link alive until stopPing is called. */
public abstract class NetworkService extends ConnectivityManager {
    private volatile boolean pinging = true;

    public boolean isPinging() {
        return pinging;
    }

    public void stopPing() {
        pinging = false;
    }
}
