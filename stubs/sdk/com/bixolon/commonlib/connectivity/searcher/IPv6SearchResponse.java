// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity.searcher;

import java.util.ArrayList;
import java.util.List;

/** A printer that answered the IPv6 search: the addresses it is reached at and its settings. */
public class IPv6SearchResponse {
    private final List<String> ipAddresses = new ArrayList<>();
    private final short printerPort;
    private final int inactivityTime;
    private final String macAddress;
    private final String systemName;

    public IPv6SearchResponse(List<String> ipAddresses, short printerPort, int inactivityTime, String macAddress, String systemName) {
        this.ipAddresses.addAll(ipAddresses);
        this.printerPort = printerPort;
        this.inactivityTime = inactivityTime;
        this.macAddress = macAddress;
        this.systemName = systemName;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public short getPrinterPort() {
        return printerPort;
    }

    public int getInactivityTime() {
        return inactivityTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSystemName() {
        return systemName;
    }
}
