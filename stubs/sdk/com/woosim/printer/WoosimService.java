// Stand-in for the Woosim printer SDK's com.woosim.printer.WoosimService (vendor jar "WoosimLib",
// served by no registry). Keeps the bytes received from the printer and hands each batch to the
// caller's Handler as message 100 (arg1 = bytes in this batch, arg2 = bytes buffered, obj = copy).
package com.woosim.printer;

import android.os.Handler;
import android.os.Message;
import java.io.ByteArrayOutputStream;

public class WoosimService {
    public static final int MESSAGE_DATA_RECEIVED = 100;

    private final Handler handler;
    private final ByteArrayOutputStream rcvBuffer = new ByteArrayOutputStream();

    public WoosimService(Handler handler) {
        this.handler = handler;
    }

    public synchronized void processRcvData(byte[] data, int length) {
        int n = Math.min(length, data.length);
        rcvBuffer.write(data, 0, n);
        if (handler != null) {
            Message msg = handler.obtainMessage(MESSAGE_DATA_RECEIVED, n, rcvBuffer.size(), rcvBuffer.toByteArray());
            handler.sendMessage(msg);
        }
    }

    public synchronized void clearRcvBuffer() {
        rcvBuffer.reset();
    }
}
