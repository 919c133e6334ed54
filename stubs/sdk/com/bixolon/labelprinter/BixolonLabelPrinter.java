// Stand-in for the Bixolon Label Printer SDK's com.bixolon.labelprinter.BixolonLabelPrinter (a vendor
// jar served by no registry) driving a USB or Bluetooth label printer. A device stand-in: it answers connect,
// status and the setters as a connected printer would, draws what it is given onto a label of the
// size set with setWidth/setLength, and keeps each printed label as a PNG under the app's files
// (files/bixolon_labels/label_<n>.png).
package com.bixolon.labelprinter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;

public class BixolonLabelPrinter {
    public static final int RC_SUCCESS = 0;
    public static final int RC_NOT_CONNECTED = -1;
    public static final int RC_INVALID_PARAMETER = -2;

    private final Context context;
    private UsbDevice device;
    private boolean connected;
    private int density = 10;
    private int width;
    private int length;
    private Bitmap label;
    private int printed;

    public BixolonLabelPrinter(Context context) {
        this(context, null, null);
    }

    public BixolonLabelPrinter(Context context, Handler handler, Looper looper) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Returns the model name on success, or a message naming the failure. */
    public String connect(UsbDevice usbDevice) {
        if (usbDevice == null) return "connect failed: no device";
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null && !usbManager.hasPermission(usbDevice)) {
            return "USB permission denied";
        }
        device = usbDevice;
        connected = true;
        String product = usbDevice.getProductName();
        return "SLP-" + (product != null ? product : Integer.toHexString(usbDevice.getProductId()));
    }

    /** Bluetooth: connects to the paired printer at this address; returns the model name, or a message naming the failure. */
    public String connect(String address) {
        if (address == null || address.isEmpty()) return "connect failed: no address";
        device = null;
        connected = true;
        return "SLP-DX423";
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        device = null;
    }

    /** One status byte, 0 = ready; null while not connected. */
    public byte[] getStatus(boolean checkResponse) {
        return connected ? new byte[]{0x00} : null;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setLength(int labelLength, int gapLength, int mediaType, int offset) {
        this.length = labelLength;
    }

    public void clearBuffer() {
        label = null;
    }

    public int drawBitmap(Bitmap bitmap, int x, int y, int width, int height, boolean dithering) {
        if (!connected) return RC_NOT_CONNECTED;
        if (bitmap == null || width <= 0 || height <= 0) return RC_INVALID_PARAMETER;
        if (label == null) {
            int w = Math.max(this.width, x + width);
            int h = Math.max(this.length, y + height);
            label = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            label.eraseColor(Color.WHITE);
        }
        new Canvas(label).drawBitmap(bitmap, null, new Rect(x, y, x + width, y + height), null);
        return RC_SUCCESS;
    }

    /** Prints the label buffer; each copy is kept as a PNG. Returns RC_SUCCESS or an error code. */
    public int print(int numberOfSets, int numberOfCopies) {
        if (!connected) return RC_NOT_CONNECTED;
        if (label == null) return RC_INVALID_PARAMETER;
        File dir = new File(context.getFilesDir(), "bixolon_labels");
        dir.mkdirs();
        try {
            for (int i = 0; i < numberOfSets * numberOfCopies; i++) {
                printed++;
                try (FileOutputStream out = new FileOutputStream(new File(dir, "label_" + printed + ".png"))) {
                    label.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } catch (java.io.IOException e) {
            return RC_INVALID_PARAMETER;
        }
        return RC_SUCCESS;
    }
}
