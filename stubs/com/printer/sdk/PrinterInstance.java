// Stands in for the vendor printer SDK class com.printer.sdk.PrinterInstance (served by no registry): it opens an
// SPP (RFCOMM) link to the printer, sends bytes over it and reports the link state to the caller's Handler as the SDK
// does: 101 connected, 102 connect failed, 104 no device. It keeps each block it was handed to send (getSent).
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PrinterInstance {
    public static final int STATE_CONNECTED = 101;
    public static final int STATE_CONNECT_FAILED = 102;
    public static final int STATE_NO_DEVICE = 104;

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final Handler handler;
    private BluetoothSocket socket;
    private OutputStream out;
    private final List<byte[]> sent = new ArrayList<>();

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    /** Blocks until the link is up or has failed; the outcome also goes to the handler. */
    public synchronized boolean openConnection() {
        if (device == null) {
            report(STATE_NO_DEVICE);
            return false;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP);
            socket.connect();
            out = socket.getOutputStream();
            report(STATE_CONNECTED);
            return true;
        } catch (IOException | SecurityException e) {
            closeQuietly();
            report(STATE_CONNECT_FAILED);
            return false;
        }
    }

    public synchronized void closeConnection() {
        closeQuietly();
    }

    /** Writes data to the printer: the byte count, or -1 when there is no link or the write failed. */
    public synchronized int sendByteData(byte[] data) {
        if (out == null || data == null) {
            return -1;
        }
        try {
            out.write(data);
            out.flush();
            sent.add(data.clone());
            return data.length;
        } catch (IOException e) {
            closeQuietly();
            return -1;
        }
    }

    /** The blocks sendByteData wrote, in order. */
    public synchronized List<byte[]> getSent() {
        return new ArrayList<>(sent);
    }

    private void closeQuietly() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        socket = null;
        out = null;
    }

    private void report(int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }
}
