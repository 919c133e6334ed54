// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.searcher.XNetworkPrinter;

/** A printer's answer to the "set network" command: its settings as it now holds them. */
public class SetNetworkPrinterResponse {
    private final XNetworkPrinter printer = new XNetworkPrinter();

    public boolean parser(byte[] data, int searchType) {
        return printer.parser(data, searchType == NetworkSearcher.SEARCH_WIFI ? 2 : 3);
    }

    public String getMacAddress() {
        return printer.getMacAddress() == null ? "" : printer.getMacAddress();
    }
}
