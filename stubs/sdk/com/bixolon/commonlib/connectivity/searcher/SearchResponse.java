// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.searcher.XNetworkPrinter;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * A printer's reply to a network search (NetworkSearcher numbering: 1 = Wi-Fi, 2 = Ethernet),
 * parsed by this project's XNetworkPrinter (2 = Wi-Fi, 3 = Ethernet). Its settings go back out,
 * for the "set network" command, in the same field layout the reply carries after its tag.
 */
public class SearchResponse {
    private final XNetworkPrinter printer = new XNetworkPrinter();
    private boolean valid;

    public boolean parser(byte[] data, int searchType) {
        valid = printer.parser(data, searchType == NetworkSearcher.SEARCH_WIFI ? 2 : 3);
        return valid;
    }

    public boolean available() {
        return valid && printer.getMacAddress() != null && printer.getIpAddress() != null;
    }

    public String getIpAddress() {
        return printer.getIpAddress();
    }

    public short getPort() {
        return (short) printer.getPrinterPort();
    }

    public int getInactivityTime() {
        return printer.getInactivityTime();
    }

    public String getMacAddress() {
        return printer.getMacAddress();
    }

    public String getSystemName() {
        return printer.getSystemName();
    }

    /** MAC, IP, mask, gateway, port, 5 reserved bytes, DHCP flag, inactivity time, HTTPS flag. */
    public ByteBuffer getEthernetInfoToByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(29);
        putCommonInfo(buffer);
        return buffer;
    }

    /** The Ethernet block followed by 2 reserved bytes and the 64-byte system name. */
    public ByteBuffer getWirelessInfoToByteBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(29 + 2 + 64);
        putCommonInfo(buffer);
        buffer.position(buffer.position() + 2);
        byte[] name = printer.getSystemName() == null ? new byte[0] : printer.getSystemName().getBytes();
        buffer.put(name, 0, Math.min(64, name.length));
        return buffer;
    }

    private void putCommonInfo(ByteBuffer buffer) {
        String[] mac = printer.getMacAddress().split(":");
        for (String part : mac) buffer.put((byte) Integer.parseInt(part, 16));
        putIp(buffer, printer.getIpAddress());
        putIp(buffer, printer.getSubnetMask());
        putIp(buffer, printer.getGateway());
        buffer.putShort((short) printer.getPrinterPort());
        buffer.position(buffer.position() + 5);
        buffer.put((byte) (printer.isDhcp() ? 1 : 0));
        buffer.putShort((short) printer.getInactivityTime());
        buffer.put((byte) (printer.isHttpsEnabled() ? 1 : 0));
    }

    private static void putIp(ByteBuffer buffer, String ip) {
        try {
            buffer.put(InetAddress.getByName(ip == null ? "0.0.0.0" : ip).getAddress(), 0, 4);
        } catch (Exception e) {
            buffer.put(new byte[4]);
        }
    }
}
