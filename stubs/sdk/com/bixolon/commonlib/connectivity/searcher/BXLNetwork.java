// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity.searcher;

import java.util.Set;

/** Holds the addresses, ports and inactivity times of the printers the last search found. */
public class BXLNetwork {
    private static Set<CharSequence> searchedAddress;
    private static int[] searchedPort;
    private static int[] searchedInactivityTime;

    public static synchronized void setSearchedAddress(Set<CharSequence> address) {
        searchedAddress = address;
    }

    public static synchronized void setSearchedPort(int[] port) {
        searchedPort = port;
    }

    public static synchronized void setSearchedInactivityTime(int[] inactivityTime) {
        searchedInactivityTime = inactivityTime;
    }

    public static synchronized Set<CharSequence> getSearchedAddress() {
        return searchedAddress;
    }

    public static synchronized int[] getSearchedPort() {
        return searchedPort;
    }

    public static synchronized int[] getSearchedInactivityTime() {
        return searchedInactivityTime;
    }
}
