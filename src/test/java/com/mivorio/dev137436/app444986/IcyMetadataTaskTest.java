/*
 * Tests IcyMetadataTask against local servers that send ICY metadata. One interval comes in a
 * response header and one in header lines inside the body. A server that accepts the connection
 * but never answers must still let the task finish. startIcyServer is shared with
 * AudioServiceTest.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class IcyMetadataTaskTest
{
    private HttpServer server;

    @After
    public void stopServer()
    {
        if (server != null) server.stop(0);
    }

    /**
     * Starts a stream on 127.0.0.1 at /stream whose metadata names the title "Seventeen Letters"
     */
    static HttpServer startIcyServer() throws IOException
    {
        // 16 bytes of audio, the metadata length in 16-byte blocks, the metadata, more audio
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Exactly icy-metaint bytes of audio come before the metadata length byte.
        body.write(new byte[16]);
        // The text fills its two blocks exactly: no padding byte after "';"
        final byte[] text = "StreamTitle='Seventeen Letters';".getBytes("UTF-8");
        // The text is 32 bytes: 12 for "StreamTitle=", 17 for the title, plus two quotes and the
        // semicolon. So the length byte is 32 / 16 = 2.
        body.write(text.length / 16);
        body.write(text);
        // Trailing audio after the metadata block.
        body.write(new byte[64]);

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", "Test FM");
            // Tells the reader that a metadata block follows every 16 bytes of audio.
            exchange.getResponseHeaders().add("icy-metaint", "16");
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.toByteArray());
            }
        });
        server.start();
        return server;
    }

    @Test
    public void reportsStreamTitleAndStationName() throws Exception
    {
        server = startIcyServer();

        // Holds what the listener received, for the assertions after the task ends.
        final String[] reported = new String[2];
        final IcyMetadataTask task = new IcyMetadataTask(new IcyMetadataTask.MetadataListener()
        {
            @Override
            public void onMetadata(String title, String name)
            {
                reported[0] = title;
                reported[1] = name;
            }
        }, 5000);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // Waits on the test thread for the background work to finish.
        task.get();
        // Runs anything posted to the main thread, so a listener called there has run before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertEquals("Seventeen Letters", reported[0]);
        assertEquals("Test FM", reported[1]);
    }

    @Test
    public void readsAnIntervalSentInTheBodyAndGivesUpOnASilentServer() throws Exception
    {
        // The interval comes in headers at the body's start, with a space before the line break
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // No interval header in the HTTP response. The task must find "icy-metaint: 16" in the
        // body's own header lines and ignore the trailing space.
        body.write("ICY 200 OK\r\nicy-metaint: 16 \r\n\r\n".getBytes("UTF-8"));
        body.write(new byte[16]);
        // "StreamTitle='A';" is exactly 16 bytes, so the length is one block.
        body.write(1);
        body.write("StreamTitle='A';".getBytes("UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.toByteArray());
            }
        });
        server.start();
        // No listener; the result is read through get().
        IcyMetadataTask task = new IcyMetadataTask(null, 500);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        assertEquals("A", task.get().title);

        // A server that takes the connection and sends nothing
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            task = new IcyMetadataTask(null, 500);
            task.execute("http://127.0.0.1:" + silent.getLocalPort() + "/stream");
            // Must end with an empty title. The 10-second bound on get makes a hang fail the test
            // instead of blocking it.
            assertEquals("", task.get(10, TimeUnit.SECONDS).title);
        }
    }
}
