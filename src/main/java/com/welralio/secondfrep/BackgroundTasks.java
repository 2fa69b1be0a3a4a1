package com.welralio.secondfrep;

import java.io.FileOutputStream;

/**
 * Work that callers on the main thread hand to a joined thread.
 */
public final class BackgroundTasks {

    /**
     * One request to the root server. Kind 2 streams the answer into a file
     * (SocketClient.requestToFile); any other kind keeps it in response. The result, as the
     * SocketClient exchange returns it (-2 when no connection), goes to results[0].
     */
    public static final class SocketTask implements Runnable {
        public final SocketClient client;
        public final int[] results;
        public final byte[] request;
        public final byte[] response;
        public final FileOutputStream output;
        public final int kind;

        public SocketTask(SocketClient client, int[] results, byte[] request, byte[] response, FileOutputStream output, int kind) {
            this.client = client;
            this.results = results;
            this.request = request;
            this.response = response;
            this.output = output;
            this.kind = kind;
        }

        @Override
        public final void run() {
            final SocketClient client = this.client;
            int value;
            if (!client.connectSocket()) {
                value = -2;
            } else if (this.kind == 2) {
                value = client.exchangeToFile(this.request, this.response, this.output);
            } else {
                value = client.exchangeBytes(this.request, this.response);
            }
            this.results[0] = value;
            client.closeSocket();
        }
    }
}
