/*
 * Sends and receives bytes over a Bluetooth RFCOMM socket to the device at address. connect closes
 * any earlier link, creates a socket for a fixed service UUID and makes up to two attempts; read
 * and write wrap the socket's streams on first use, and close flushes, closes and clears them. The
 * address and both socket fields are static, so all instances share one link and the address given
 * last. Failures return negative values and record a code through PrinterError.
 */
package transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import app.logging.LogUtils;
import app.printer.PrinterError;

/**
 * 基于 Bluetooth 通讯的数据传输
 */

public class BluetoothTransport extends Transport{
    static String address = "";
    /**
     * 读写超时时间
     */
    public int timeout = 6000;
    static BluetoothSocket connectSocket = null;
    /**
     * The socket used by read, write and isConnected; connectSocket is set to it only after a
     * successful connect.
     */
    static BluetoothSocket activeSocket = null;
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private int bytesSent = 0;
    private byte[] buffer = new byte[1024];
    int offset;
    /**
     * Construct bluetooth transport
     */
    public BluetoothTransport(String recivAddress) {
        super();
        offset = 0;
        address = recivAddress;
    }

    @Override
    public synchronized boolean close() {
        try {
            // Returns true only when a socket was open and closed cleanly; with no socket it
            // returns false.
            if((activeSocket != null)){
                if (outputStream != null) {
                    outputStream.flush();
                    Thread.sleep(200);
                }
                activeSocket.close();
                return true;
            }
            return false;
        } catch (IOException e) {
            PrinterError.setErrorCode(8194);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
            try {
                activeSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } finally {
            // Runs on every path, so after close both streams and both static sockets are null and
            // the byte counter restarts at zero, matching a fresh output stream.
            bytesSent = 0;
            outputStream = null;
            inputStream=null;
            activeSocket = null;
            connectSocket = null;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        if (activeSocket != null && activeSocket.isConnected()) {
            LogUtils.log("isConnected", "----------连接");
            return true;
        } else {
            LogUtils.log("isConnected", "----------断开连接");
            return false;
        }
    }

    @Override
    public boolean connect() {// 连接蓝牙设备
        close();
        if(connectSocket != null){
            try {
                connectSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        try {
            activeSocket = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            activeSocket = null;
            e.printStackTrace();
        }
        if (activeSocket == null) {
            PrinterError.setErrorCode(8193);
            return false;
        }
        boolean result = false;
        int maxCount = 2;
        int count = maxCount;
        // At most maxCount attempts: with 2, a failure leaves count 1 and retries; a second
        // failure leaves 0 and breaks. A success also decrements, but the loop ends because result
        // is true.
        while (!result) {
            try {
                activeSocket.connect();
                connectSocket = activeSocket;
                result = true;
            } catch (IOException e) {
                PrinterError.setErrorCode(8193);
            } finally {
                count--;
                if (count <= 0)
                    break;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, boolean cache) {
        // Return codes: -1 no socket, -2 the input stream could not be obtained, -3 an IOException
        // while reading; otherwise the count from read.
        if (activeSocket == null) {
            PrinterError.setErrorCode(8195);
            return -1;
        }
        if (inputStream == null) {
            try {
                inputStream = new DataInputStream(activeSocket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }

        }
        long exit_count = 0;
        int bytesRead = 0;
        try {
            // With cache true, reads only when bytes are already available and otherwise returns 0
            // without blocking; with false, read blocks until data, end of stream or an error.
            if (cache) {
                if (inputStream.available() > 0) {
                    exit_count = System.currentTimeMillis() + timeout;
                    bytesRead = inputStream.read(buffer);
                }
            } else {
                bytesRead = inputStream.read(buffer);
            }
        } catch (IOException e) {
            PrinterError.setErrorCode(4101);
            e.printStackTrace();
            if (activeSocket != null) {
                try {
                    inputStream.close();
                    activeSocket.close();
                    inputStream = null;
                } catch (IOException e1) {
                    PrinterError.setErrorCode(4101);
                    e1.printStackTrace();
                }
            }
            return -3;
        }
        // -1 from read means end of stream; it is returned as is after recording an error.
        if (bytesRead < 0)
            PrinterError.setErrorCode(8197);
        return bytesRead;
    }

    @Override
    public int write(byte[] data) {
        if (activeSocket == null) {
            PrinterError.setErrorCode(8195);
            return -1;
        }
        if (outputStream == null) {
            try {
                outputStream = new DataOutputStream(activeSocket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }
        }
        int bytesWritten = 0;
        try {
            outputStream.write(data);
            outputStream.flush();
            // DataOutputStream.size counts all bytes written through this stream, so subtracting
            // the running total gives this call's bytes: after writing 10 then 5 bytes, size is
            // 15, minus 10 gives 5.
            bytesWritten = outputStream.size() - bytesSent;
            bytesSent=bytesSent+bytesWritten;
        } catch (IOException e) {
            try {
                outputStream.close();
                activeSocket.close();
                outputStream = null;
            } catch (IOException e1) {
                PrinterError.setErrorCode(8196);
                e1.printStackTrace();
                return -3;
            }
            PrinterError.setErrorCode(8196);
            e.printStackTrace();
            return -4;
        }
        // An empty array writes nothing, so it also records an error and returns 0.
        if (bytesWritten <= 0)
            PrinterError.setErrorCode(8196);
        return bytesWritten;
    }

    /**
     * Drops the reference to the 1024-byte buffer; finalize calls it during garbage collection.
     */
    public void releaseBuffer(){
        buffer=null;
    }

    @Override
    protected void finalize() throws Throwable {
        releaseBuffer();
        super.finalize();
    }
}
