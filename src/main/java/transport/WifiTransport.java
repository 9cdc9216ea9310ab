/*
 * Sends and receives bytes over a TCP socket to host and port. connect closes any earlier socket,
 * then opens one with Nagle's algorithm off, keep-alive on, a 5-second connect timeout and a
 * 5-second read timeout; read and write wrap the socket's streams on first use, and close flushes,
 * closes and resets them. Failures return negative values and record a code through PrinterError.
 */
package transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import app.logging.LogUtils;
import app.printer.PrinterError;

/**
 * 基于Wifi通讯的数据传输
 */
public class WifiTransport extends Transport{
    /**
     * 成员常量定义
     */
    private final String tag = "TJmTransWiFi";
    /**
     * Each instance keeps its own socket, matching its own host and port.
     */
    private Socket socket = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;
    private int bytesSent = 0;
    private String host;
    private int port;
    public WifiTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public synchronized boolean close() {
        // With no socket this does nothing and still returns true.
        if (socket != null) {
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    Thread.sleep(200);
                }
                socket.close();
                Thread.sleep(500);
                LogUtils.log(tag,"closeTrans");
            } catch (IOException e) {
                PrinterError.setErrorCode(4098);
                e.printStackTrace();
                return false;
            } catch (InterruptedException e) {
                // Restores the interrupt flag, closes the socket, then still clears the fields and
                // returns true.
                Thread.currentThread().interrupt();
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            bytesSent = 0;
            inputStream=null;
            outputStream = null;
            socket = null;
        }
        return true;
    }

    @Override
    public boolean isConnected() {
        if (socket != null) {
            try {
                // Probes the link by sending one byte of TCP urgent data to the peer on each call;
                // any exception, including one from a closed socket, counts as disconnected.
                socket.sendUrgentData(0xFF);
            } catch (Exception e) {
                LogUtils.log("WiFi---isConnected","无连接");
                return false;
            }
            return true;
        } else {
            LogUtils.log("WiFi---isConnected","wifiSocket is null");
            return false;
        }
    }

    @Override
    public boolean connect() {
        close();
        try {
            socket = new Socket();

            socket.setTcpNoDelay(true);
            // Blocking reads throw SocketTimeoutException after 5 seconds without data; read
            // treats that as an IOException, closes the socket and returns -3.
            socket.setSoTimeout(5000);
            socket.setKeepAlive(true);
            LogUtils.log(tag,"connect [ip:" + host + ", port:" + port + "]");
            socket.connect(new InetSocketAddress(host, port), 5000);
            LogUtils.log(tag,"connect succeed");
            return socket.isConnected();
        } catch (UnknownHostException e) {
            PrinterError.setErrorCode(4097);
            e.printStackTrace();
            LogUtils.log(tag,"connect fail: " + e.getMessage());
        } catch (Exception e) {
            PrinterError.setErrorCode(4097);
            e.printStackTrace();
            LogUtils.log(tag,"connect fail: " + e.getMessage());
        }

        // On failure, the new unconnected socket is closed and the field is cleared.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        return false;
    }

    @Override
    public int read(byte[] buffer, boolean cache) {
        // Here -2 means no socket and -1 a failed stream lookup, the reverse of write's codes.
        if (socket == null) {
            PrinterError.setErrorCode(4099);
            return -2;
        }
        if (inputStream == null) {
            try {
                inputStream = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }
        int bytesRead = 0;
        try {
            // With cache true, reads only bytes already available and otherwise returns 0; with
            // false, read blocks up to the 5-second socket timeout.
            if (cache) {
                if (inputStream.available() > 0) {
                    bytesRead = inputStream.read(buffer);
                }
            } else {
                bytesRead = inputStream.read(buffer);
            }
        } catch (IOException e) {
            PrinterError.setErrorCode(4101);
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.shutdownInput();
                    inputStream.close();
                    socket.close();
                    inputStream = null;
                } catch (IOException e1) {
                    PrinterError.setErrorCode(4101);
                    e1.printStackTrace();
                }
            }
            return -3;
        }
        // -1 means the peer closed the stream; it is returned after recording an error.
        if (bytesRead < 0)
            PrinterError.setErrorCode(4101);
        return bytesRead;
    }
    @Override
    public int write(byte[] src) {
        if (socket == null) {
            PrinterError.setErrorCode(4099);
            return -1;
        }
        if (outputStream == null) {
            try {
                outputStream = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                return -2;
            }

        }
        int bytesWritten = 0;
        try {
            outputStream.write(src);
            outputStream.flush();
            // size counts every byte written through this stream, so the difference is this call's
            // count: writing 8 then 4 bytes gives size 12, minus 8 is 4. An empty array yields 0
            // and records an error.
            bytesWritten = outputStream.size() - bytesSent;
            bytesSent += bytesWritten;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                // Half-closes the output side before closing the stream and socket; outputStream
                // is cleared only if all three succeed.
                socket.shutdownOutput();
                outputStream.close();
                socket.close();
                outputStream = null;
            } catch (IOException e1) {
                PrinterError.setErrorCode(4100);
                e1.printStackTrace();
                return -3;
            }
            PrinterError.setErrorCode(4100);
            return -4;
        }
        if (bytesWritten <= 0)
            PrinterError.setErrorCode(4100);
        return bytesWritten;
    }

    public void releaseBuffer(){

    }

    @Override
    protected void finalize() throws Throwable {
        releaseBuffer();
        super.finalize();
    }
}
