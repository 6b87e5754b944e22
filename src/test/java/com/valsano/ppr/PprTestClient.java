package com.valsano.ppr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A remote control on loopback: one ciphered session with the server on port 18889. */
public class PprTestClient {
    /**
     * Appended by the reader thread and read by the test thread, hence the synchronized
     * StringBuffer.
     */
    public final StringBuffer received = new StringBuffer();
    private final Socket socket;
    private final Writer out;

    public PprTestClient(String key) throws Exception {
        // The server may not be listening yet, so connecting is retried every 10 ms until 10
        // seconds have passed, then the last ConnectException is thrown.
        long deadline = System.currentTimeMillis() + 10000;
        Socket connected = null;
        while (connected == null) {
            try {
                connected = new Socket("127.0.0.1", 18889);
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(10);
            }
        }
        socket = connected;
        out = new OutputStreamWriter(PprCipherStreams.wrapOutput(socket.getOutputStream(), key),
                StandardCharsets.UTF_8);
        final InputStream in = PprCipherStreams.wrapInput(socket.getInputStream(), key);
        // The main looper is the test thread, so replies are read on a thread of their own.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // Stops at end of stream; an IOException, as when close() shuts the socket, also
                // ends the thread quietly.
                for (int n; (n = in.read(buffer)) > 0; )
                    received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String requests) throws IOException {
        out.write(requests);
        // Without the flush the requests can stay buffered and never reach the server.
        out.flush();
    }

    /** Runs the dispatcher's tasks until the client has received the text, or fails. */
    public JSONObject awaitReply(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!received.toString().contains(text)) {
            assertTrue("no " + text + " in " + received, System.currentTimeMillis() < deadline);
            // Only this call runs the main looper's queued tasks while the test thread waits here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The server never closes its session object.
        return new JSONObject(received + "}");
    }

    public void close() throws IOException {
        socket.close();
    }
}
