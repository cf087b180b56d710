/*
 * Launches DsServerStandIn in a child JVM on a free port and supplies CarEnv, an environment whose
 * online config points at that port. The constructor blocks until the child prints its listening
 * line, so a test can connect as soon as it returns; stop ends the child. CarEnv is an inner
 * class, so it is created from an instance with server.new CarEnv() and reads that instance's
 * port.
 */
package com.telvetia.ds.sdk;

import com.telvetia.ds.sdk.engine.online.OnlineConfig;
import com.telvetia.ds.sdk.env.DefaultEnv;
import com.telvetia.ds.standin.DsServerStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The DS server stand-in in its own JVM on a free loopback port, and an IEnv of a car that reaches it.
 */
public class DsServerProcess {
    public final int port;
    private final Process process;

    public DsServerProcess() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed before the child
        // starts, so the child can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The child runs with the test JVM's own java executable and class path, and its only
        // argument is the port. Stderr is merged into stdout so that one reader drains both
        // streams.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), DsServerStandIn.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).start();
        CompletableFuture<Void> started = new CompletableFuture<>();
        // The reader keeps draining after the start line. A child whose output pipe is never read
        // can block once the pipe buffer fills.
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("DS server stand-in listening")) {
                        started.complete(null);
                    }
                }
            } catch (IOException ignored) {
                // the server is gone
            }
        });
        // As a daemon, the reader does not keep the test JVM alive after the tests end.
        output.setDaemon(true);
        output.start();
        // Throws TimeoutException if the listening line does not appear within 20 s. If the child
        // exits first, the future is never completed and the wait also ends at the timeout.
        started.get(20, TimeUnit.SECONDS);
    }

    /**
     * waitFor returns after at most 10 s whether or not the child has exited, and its result is
     * not checked.
     */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /** the car's environment: network on or off, private mode on or off, the online server at this port */
    public class CarEnv extends DefaultEnv {
        /**
         * Both flags are volatile because tests flip them on the test thread while the proxy may
         * read them from its own threads; the network starts on and private mode starts off.
         */
        private volatile boolean network = true;
        public volatile boolean privateMode;

        @Override
        public boolean isPrivateMode() {
            return privateMode;
        }

        @Override
        public boolean hasNetwork() {
            return network;
        }

        /**
         * The flag is stored before the superclass is notified, so anything that call triggers
         * already sees the new value through hasNetwork.
         */
        @Override
        public void onNetworkChanged(boolean hasNetwork) {
            network = hasNetwork;
            super.onNetworkChanged(hasNetwork);
        }

        /**
         * Keeps the default online config and replaces only the URL, pointing it at the child's
         * port and path, and the device id; "car-1" is the id the tests put in their requests.
         */
        @Override
        public OnlineConfig provideDsOnlineConfig() {
            OnlineConfig config = super.provideDsOnlineConfig();
            config.dsUrl = "ws://localhost:" + port + DsServerStandIn.PATH;
            config.deviceId = "car-1";
            return config;
        }
    }
}
