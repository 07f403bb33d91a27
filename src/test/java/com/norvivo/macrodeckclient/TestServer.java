/*
 * Plays the desktop side of the connection over a real loopback socket. The constructor binds port
 * 50000 with a five-second accept timeout, so it must exist before the app is launched; accept
 * takes the app's connection and starts a daemon reader that counts "_an_" acknowledgements on a
 * semaphore and queues every other line for next. send and sendChunks write framed messages, block
 * until one acknowledgement arrives and then idle the main looper, so accept must come before
 * either of them.
 */
package com.norvivo.macrodeckclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The desktop server's side in tests: listens on loopback port 50000 before the app starts. */
class TestServer {
    /**
     * Queued after the app's stream ends, so tests can assert that the app closed the connection.
     */
    static final String CLOSED = "(closed)";

    private final ServerSocket listener = new ServerSocket();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Each "_an_" adds one permit and each send takes one.
     */
    private final Semaphore acks = new Semaphore(0);
    private Socket socket;

    TestServer() throws IOException {
        // Lets the next test bind port 50000 again right after this one closes.
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000));
        // accept throws after five seconds without a connection instead of hanging.
        listener.setSoTimeout(5000);
    }

    /** Launches the app, which connects silently over USB, and takes that connection. */
    MainActivity launch() throws IOException {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        accept();
        return app;
    }

    /** Launches the app and gives it the handshake, so that it shows the deck. */
    MainActivity launchDeck() throws Exception {
        MainActivity app = launch();
        send("connected;9");
        return app;
    }

    /** Takes the app's next connection; the lines it sends go to next(), "_an_" aside. */
    void accept() throws IOException {
        // Replaces any earlier socket without closing it; the reader of the earlier connection
        // keeps adding to the same queue.
        socket = listener.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("_an_")) {
                        acks.release();
                    } else {
                        received.add(line);
                    }
                }
            } catch (IOException e) {
            }
            // Also reached on an IOException, e.g. when close() shuts the socket.
            received.add(CLOSED);
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one message, waits for the app's acknowledgement and lets the app handle it. */
    void send(String message) throws Exception {
        sendChunks(message + "<end>");
    }

    /** Sends the chunks a tenth of a second apart, then waits as send does. */
    void sendChunks(String... chunks) throws Exception {
        OutputStream out = socket.getOutputStream();
        for (int i = 0; i < chunks.length; i++) {
            if (i > 0) {
                Thread.sleep(100);
            }
            out.write(chunks[i].getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        // One acknowledgement is awaited per call, even when the message came in several chunks.
        assertTrue("no _an_", acks.tryAcquire(5, TimeUnit.SECONDS));
        // Runs the UI work the app posted while handling the message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next line the app sent, or null after five seconds. */
    String next() throws InterruptedException {
        return next(5000);
    }

    String next(long millis) throws InterruptedException {
        // Null when nothing arrives in time; next(0) only checks what is already queued.
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    void close() throws IOException {
        listener.close();
        if (socket != null) {
            socket.close();
        }
    }
}
