/*
 * Sends one request to the TCP server named in Settings2.RootSettings and reads its reply, either
 * into a byte array or as a 17-byte header followed by a stream written to a file. Each request
 * method connects the shared socket field, exchanges, then closes and clears it; on the main
 * thread the work runs on a new thread that the caller joins. Results are -1 for empty arguments,
 * I/O errors or interruption, -2 when connecting fails, 0 when no socket is connected, and
 * otherwise the number of bytes received.
 */
package com.welralio.secondfrep;

import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public final class SocketClient {
    public final int bufferSize;
    public byte[] prefix = null;
    public Socket socket = null;

    public SocketClient(int bufferSize, byte[] prefix) {
        this.bufferSize = bufferSize;
        // Arrays.equals(null, prefix) is true only for a null prefix, which leaves the field null;
        // an empty array is stored but skipped when sending.
        if (Arrays.equals(null, prefix)) {
            return;
        }
        this.prefix = prefix;
    }

    /**
     * Connects to the root server at the address of Settings2.RootSettings. Any failure returns false and may leave an
     * unconnected socket in the field.
     */
    public final boolean connectSocket() {
        int size = this.bufferSize;
        try {
            if (this.socket == null) {
                this.socket = new Socket();
            }
            // A socket that is already connected is reused as is; buffer sizes are applied only
            // after a fresh connect.
            if (this.socket.isConnected()) {
                return true;
            }
            InetSocketAddress inetSocketAddress = new InetSocketAddress(Settings2.RootSettings.serverHost, Settings2.RootSettings.serverPort);
            this.socket.connect(inetSocketAddress);
            this.socket.setReceiveBufferSize(size);
            this.socket.setSendBufferSize(size);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public final int exchangeBytes(byte[] request, byte[] response) {
        int size = this.bufferSize;
        // response must hold at least bufferSize bytes, because the read loop below fills it up to
        // that count.
        if (request == null || request.length == 0 || response == null || response.length == 0) {
            return -1;
        }
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            return 0;
        }
        try {
            OutputStream outputStream = this.socket.getOutputStream();
            byte[] prefix = this.prefix;
            if (prefix != null && prefix.length > 0) {
                outputStream.write(prefix);
            }
            outputStream.write(request);
            outputStream.flush();
            // Shutting down the output half tells the server the request is complete, while the
            // input stays open for the reply.
            this.socket.shutdownOutput();
            InputStream inputStream = this.socket.getInputStream();
            int total = 0;
            while (true) {
                // Reads until the server closes the stream or bufferSize bytes have arrived. With
                // bufferSize 4096 and a 100-byte reply followed by close, the result is 100; data
                // past 4096 bytes is left unread.
                int read = inputStream.read(response, total, size - total);
                if (read < 0) {
                    break;
                }
                total += read;
                if (total >= size) {
                    break;
                }
            }
            return total;
        } catch (IOException ignored) {
            return -1;
        }
    }

    // Reads a 17-byte header into the response, then streams the rest into the file.
    public final int exchangeToFile(byte[] request, byte[] response, FileOutputStream fileOutputStream) {
        if (request.length == 0 || response == null || response.length == 0) {
            return -1;
        }
        Socket socket = this.socket;
        if (socket == null || !socket.isConnected()) {
            return 0;
        }
        try {
            OutputStream outputStream = this.socket.getOutputStream();
            byte[] prefix = this.prefix;
            if (prefix != null && prefix.length > 0) {
                outputStream.write(prefix);
            }
            outputStream.write(request);
            outputStream.flush();
            this.socket.shutdownOutput();
            InputStream inputStream = this.socket.getInputStream();
            int total = 0;
            while (true) {
                // The header loop stops at 17 bytes or at end of stream; a shorter header writes
                // nothing to the file, and its byte count is returned.
                int read = inputStream.read(response, total, 17 - total);
                if (read < 0) {
                    break;
                }
                total += read;
                if (total >= 17) {
                    break;
                }
            }
            if (total >= 17) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    // total counts header and file bytes together, so a 17-byte header followed by
                    // 10000 bytes returns 10017.
                    total += read;
                }
            }
            return total;
        } catch (IOException ignored) {
            return -1;
        }
    }

    public final void closeSocket() {
        Socket socket = this.socket;
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // The field is cleared so the next connectSocket builds a new Socket, since a closed
        // socket cannot connect again.
        this.socket = null;
    }

    public static boolean isMainThread() {
        // myLooper is null on threads without a looper, so those count as background threads.
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    public final int requestInet(final byte[] request, final byte[] response) {
        int result;
        // Android does not allow network use on the main thread, so the exchange moves to a
        // worker. join(0) waits without a time limit, blocking the caller until the worker ends,
        // and the results array carries the worker's value back.
        if (isMainThread()) {
            final int[] results = {-1};
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    int value;
                    if (SocketClient.this.connectSocket()) {
                        value = SocketClient.this.exchangeBytes(request, response);
                    } else {
                        value = -2;
                    }
                    results[0] = value;
                    SocketClient.this.closeSocket();
                }
            }, "strreqinet1");
            thread.start();
            try {
                thread.join(0L);
            } catch (InterruptedException ignored) {
                // On interruption, -1 is returned at once while the worker may still be running;
                // the worker closes the socket later.
                results[0] = -1;
            }
            return results[0];
        } else if (connectSocket()) {
            result = exchangeBytes(request, response);
        } else {
            result = -2;
        }
        closeSocket();
        return result;
    }

    public final int requestToFile(byte[] request, byte[] response, FileOutputStream fileOutputStream) {
        int result;
        if (isMainThread()) {
            final int[] results = {-1};
            // The worker is a BackgroundTasks.SocketTask given the results array; the value it
            // stores is returned, or -1 if it stores none.
            Thread thread = new Thread(new BackgroundTasks.SocketTask(this, results, request, response, fileOutputStream, 2), "strreqfile");
            thread.start();
            try {
                thread.join(0L);
            } catch (InterruptedException ignored) {
                results[0] = -1;
            }
            return results[0];
        } else if (connectSocket()) {
            result = exchangeToFile(request, response, fileOutputStream);
        } else {
            result = -2;
        }
        closeSocket();
        return result;
    }

    public final int requestWithTag(final byte tag, final byte[] request, final byte[] response) {
        int result;
        if (request == null || request.length == 0 || response == null || response.length == 0) {
            return -1;
        }
        final byte original = request[0];
        // The first request byte is swapped for tag only for this call and restored before each
        // return below. For example, request {5, 1, 2} with tag 9 is sent as {9, 1, 2} and ends as
        // {5, 1, 2}.
        request[0] = tag;
        if (isMainThread()) {
            final int[] results = {-1};
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    int value;
                    if (SocketClient.this.connectSocket()) {
                        value = SocketClient.this.exchangeBytes(request, response);
                    } else {
                        value = -2;
                    }
                    results[0] = value;
                    SocketClient.this.closeSocket();
                }
            }, "strreqinet2");
            thread.start();
            try {
                thread.join(0L);
            } catch (InterruptedException ignored) {
                results[0] = -1;
            }
            request[0] = original;
            return results[0];
        }
        if (connectSocket()) {
            result = exchangeBytes(request, response);
        } else {
            result = -2;
        }
        closeSocket();
        request[0] = original;
        return result;
    }
}
