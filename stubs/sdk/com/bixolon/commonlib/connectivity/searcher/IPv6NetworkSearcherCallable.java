// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.connectivity.searcher;

import com.bixolon.commonlib.searcher.XNetworkPrinter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sends the search request ("FIND") to the IPv6 multicast group and, until the timeout, adds each
 * printer that answers (an "IMIN" reply, parsed by XNetworkPrinter) to the shared list once.
 */
public class IPv6NetworkSearcherCallable implements Callable<Void> {
    private final int localPort;
    private final int remotePort;
    private final int timeout;
    private final InetAddress group;
    private final List<IPv6SearchResponse> responses;

    public IPv6NetworkSearcherCallable(int localPort, int remotePort, int timeout, InetAddress group, List<IPv6SearchResponse> responses) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.timeout = timeout;
        this.group = group;
        this.responses = responses;
    }

    @Override
    public Void call() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(localPort)) {
            byte[] request = "FIND".getBytes();
            socket.send(new DatagramPacket(request, request.length, group, remotePort));
            long start = System.currentTimeMillis();
            long left;
            while ((left = timeout - (System.currentTimeMillis() - start)) > 0) {
                socket.setSoTimeout((int) left);
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                XNetworkPrinter printer = new XNetworkPrinter();
                if (!printer.parser(Arrays.copyOf(packet.getData(), packet.getLength()), 3)) continue;
                List<String> addresses = new ArrayList<>();
                addresses.add(packet.getAddress().getHostAddress());
                synchronized (responses) {
                    boolean known = false;
                    for (IPv6SearchResponse r : responses) known |= r.getMacAddress().equals(printer.getMacAddress());
                    if (!known) {
                        responses.add(new IPv6SearchResponse(addresses, (short) printer.getPrinterPort(),
                                printer.getInactivityTime(), printer.getMacAddress(), printer.getSystemName()));
                    }
                }
            }
        }
        return null;
    }
}
