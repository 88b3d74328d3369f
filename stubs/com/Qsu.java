// Replacement for the secure-tunnel SDK (not served): a plain local TCP relay, with no encryption.
package com;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Qsu {
    private static boolean logging;
    private static String number;

    public static void Log() {
        logging = true;
    }

    public static void Initialize(String cardNumber) {
        number = cardNumber;
        log("Initialize " + number);
    }

    /** Listens on a free port of 127.0.0.1 and relays each connection to ip:port; -1 when it cannot listen. */
    public static int CreateSisle(String ip, int port) {
        ServerSocket server;
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return -1;
        }
        start(() -> {
            while (true) {
                Socket client = server.accept();
                start(() -> {
                    // Both sockets close once the remote side has ended its answer.
                    try (Socket local = client; Socket remote = new Socket(ip, port)) {
                        start(() -> pipe(local.getInputStream(), remote.getOutputStream(), remote));
                        pipe(remote.getInputStream(), local.getOutputStream(), local);
                    }
                });
            }
        });
        log("CreateSisle " + ip + ":" + port + " on " + server.getLocalPort());
        return server.getLocalPort();
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                log("relay closed: " + e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies in to out until in ends, then ends the output of the socket that out belongs to. */
    private static void pipe(InputStream in, OutputStream out, Socket target) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            out.flush();
        }
        target.shutdownOutput();
    }

    private static void log(String line) {
        if (logging) Log.i("Qsu", line);
    }
}
