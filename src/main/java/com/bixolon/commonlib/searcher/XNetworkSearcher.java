package com.bixolon.commonlib.searcher;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.network.XUdpSocket;

import java.util.ArrayList;
import java.util.HashMap;

public class XNetworkSearcher extends XSearcher {
    private final String TAG = "XNetworkSearcher";

    /**
     * Guarded by this searcher's monitor: discover clears it and each BroadcastThread writes to
     * it.
     */
    private HashMap<String, XNetworkPrinter> devices;

    public XNetworkSearcher(Context context, SearcherCallback searcherCallback) {
        super(context, searcherCallback);
        init();
    }

    @Override
    public void init() {
        super.init();

        devices = new HashMap<>();

        // With both entries present discover starts two threads; any other entry is skipped.
        String[] filter = {"WIFI", "ETHERNET"};
        setFilter(filter);
    }

    @Override
    public void discover(int timeout) {
        // Only INTERNET is checked; without it an error is reported and no thread starts.
        if (!checkPermission()) {
            searcherCallback.errorOccurred("Has not network permission.");
            return;
        }

        synchronized (this) {
            devices.clear();
        }

        String localIp = "0.0.0.0";
        String remoteIp = "255.255.255.255";

        int port0 = 0;
        int port1 = 0;
        int searchType = 0;
        // port0 is the local port the socket is created on and port1 the remote port the request
        // goes to; e.g. WIFI sends from 9000 to port 3337 on the broadcast address.
        for (String option : filter) {
            if (option.equals("WIFI")) {
                port0 = 9000;
                port1 = 3337;

                searchType = 2;
            } else if (option.equals("ETHERNET")) {
                port0 = 48780;
                port1 = 48781;

                searchType = 3;
            } else {
                continue;
            }

            // Threads are started and not stored, and their callbacks arrive on those background
            // threads rather than the caller's.
            BroadcastThread broadcastThread = new BroadcastThread(localIp, port0, remoteIp, port1, timeout, searchType);
            broadcastThread.start();
        }
    }

    @Override
    public void cancelDiscover() {

    }

    @Override
    public Object[] getScanDevices() {
        synchronized (this) {
            return devices.values().toArray(new XNetworkPrinter[0]);
        }
    }

    private boolean checkPermission() {
        boolean result = true;
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.INTERNET);
        for (String str : permissionList) {
            if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }

    public class BroadcastThread extends Thread {
        private final String localIp;
        private final int localPort;
        private final String remoteIp;
        private final int remotePort;
        private final int timeout;
        private final int searchType;  /// 2 : Wi-Fi, 3 : Ethernet

        public BroadcastThread(String localIp, int localPort, String remoteIp, int remotePort, int timeout, int searchType) {
            this.localIp = localIp;
            this.localPort = localPort;
            this.remoteIp = remoteIp;
            this.remotePort = remotePort;
            this.timeout = timeout;
            this.searchType = searchType;
        }

        @Override
        public void run() {
            XUdpSocket xUdpSocket = new XUdpSocket();
            // When the socket cannot be created the thread reports an error and returns without
            // sending searchComplete.
            if (!xUdpSocket.Create(localIp, localPort, remoteIp, remotePort)) {
                searcherCallback.errorOccurred("Fail to create UDP socket.");
                return;
            }

            try {
                String command = "__[I_F]__[PRT_REG]";  // Wi-Fi 검색 명령
                if (searchType == 3) {
                    command = "FIND";  // Ethernet 검색 명령
                }
                long sTime = System.currentTimeMillis();
                long eTime;

                // A do-while, so the request goes out at least once even with timeout 0; with
                // timeout 3000 the loop ends after the first pass finishing 3000 ms or more after
                // sTime.
                do {
                    byte[] buffer;
                    // Replies are read only when the whole request was sent; up to two receive
                    // attempts follow each send, and a null or empty reply is skipped.
                    if (command.length() == xUdpSocket.Send(command.getBytes(), command.length())) {
                        for (int i = 0; i < 2; i++) {
                            if ((buffer = xUdpSocket.Receive()) != null && buffer.length > 0) {
                                XNetworkPrinter xNetworkPrinter = new XNetworkPrinter();
                                if (xNetworkPrinter.parser(buffer, searchType)) {
                                    boolean added = false;
                                    // Check and insert share one lock so two replies from the same
                                    // printer cannot both be added; the callback runs after the
                                    // lock is released.
                                    synchronized (XNetworkSearcher.this) {
                                        if (!devices.containsKey(xNetworkPrinter.getMacAddress())) {
                                            devices.put(xNetworkPrinter.getMacAddress(), xNetworkPrinter);
                                            added = true;
                                        }
                                    }
                                    if (added) {
                                        searcherCallback.searchedDevice(xNetworkPrinter, true);
                                    }
                                }
                            }
                        }
                    }

                    eTime = System.currentTimeMillis();
                } while (!isInterrupted() && (eTime - sTime) < timeout);

            } catch (Exception e) {
                LogService.LogE(2, TAG, "BroadcastThread(" + searchType + ") : " + e.toString());
            }

            // Reached both after the loop and after a logged exception, so the socket is closed
            // and completion sent either way.
            xUdpSocket.Close();

            searcherCallback.searchComplete(searchType);
        }
    }
}
