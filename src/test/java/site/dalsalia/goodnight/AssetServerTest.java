/*
 * Drives a started AssetServer over raw sockets, one HTTP request per connection, and checks
 * status lines, headers and bodies against the bytes AssetManager returns for the same assets.
 * Each test gets a fresh server from startServer, and stopServer stops it afterwards. request
 * stores the last body in a shared field, and the assertion after each call reads that field.
 */
package site.dalsalia.goodnight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Speaks HTTP to the server over the app's own assets: clip.mp4 is stored in the bundle (the
 * file-descriptor path) and index.html is compressed (the read-whole path).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetServerTest {

    private AssetManager assets;
    private AssetServer server;
    /**
     * Body of the most recent request; every call overwrites it, so check it before sending the
     * next request.
     */
    private byte[] body;

    @Before
    public void startServer() throws IOException {
        assets = RuntimeEnvironment.getApplication().getAssets();
        server = new AssetServer(assets);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sends one request; returns the response head and its body. */
    static String[] send(int port, String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The appended blank line ends the request head, so callers pass the request line and
            // any header lines with no trailing CRLF.
            socket.getOutputStream().write(
                    (request + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // readAllBytes returns only at end of stream, so this waits for the server to close
            // the connection after its one response.
            byte[] all = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char and back, so binary bodies survive the round
            // trip through String unchanged.
            String text = new String(all, StandardCharsets.ISO_8859_1);
            // Adding 4 keeps the final CRLF pair in the head and starts the body at its first
            // byte; with no blank line, indexOf gives -1 and end becomes 3.
            int end = text.indexOf("\r\n\r\n") + 4;
            return new String[] { text.substring(0, end), text.substring(end) };
        }
    }

    /** Sends one request to this server; returns the head and leaves the body in {@link #body}. */
    private String request(String request) throws IOException {
        String[] response = send(server.port(), request);
        body = response[1].getBytes(StandardCharsets.ISO_8859_1);
        return response[0];
    }

    private byte[] bytesOf(String asset) throws IOException {
        try (InputStream in = assets.open(asset)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void getAnswersStoredAndCompressedAssetsWhole() throws IOException {
        String head = request("GET /clip.mp4 HTTP/1.1");
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head, head.contains("Content-Type: video/mp4\r\n"));
        assertTrue(head, head.contains("Content-Length: 256\r\n"));
        assertArrayEquals(bytesOf("clip.mp4"), body);

        byte[] page = bytesOf("index.html");
        // A bare slash and a slash with a query string must both answer with index.html, byte for
        // byte.
        for (String path : new String[] { "/index.html", "/", "/?x=1" }) {
            head = request("GET " + path + " HTTP/1.1");
            assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(head, head.contains("Content-Type: text/html; charset=utf-8\r\n"));
            assertTrue(head, head.contains("Content-Length: " + page.length + "\r\n"));
            assertArrayEquals(page, body);
        }
    }

    @Test
    public void headSendsTheSameHeadersWithoutBody() throws IOException {
        for (String asset : new String[] { "clip.mp4", "index.html" }) {
            String get = request("GET /" + asset + " HTTP/1.1");
            String head = request("HEAD /" + asset + " HTTP/1.1");
            // Comparing whole heads requires HEAD to send the same status line and headers,
            // including the full Content-Length, while the body stays empty.
            assertEquals(get, head);
            assertEquals(0, body.length);
        }
    }

    @Test
    public void rangesAnswerExactlyTheirBytesOnBothPaths() throws IOException {
        for (String asset : new String[] { "clip.mp4", "index.html" }) {
            byte[] whole = bytesOf(asset);
            int size = whole.length;
            // Each row: Range header, first and last byte expected.
            Object[][] rows = {
                { "bytes=10-19", 10, 19 },
                { "bytes=-5", size - 5, size - 1 },
                { "bytes=-9999", 0, size - 1 },
                { "bytes=" + (size - 3) + "-", size - 3, size - 1 },
                { "bytes=" + (size - 3) + "-99999", size - 3, size - 1 },
            };
            for (Object[] row : rows) {
                int start = (Integer) row[1];
                int end = (Integer) row[2];
                String head = request("GET /" + asset + " HTTP/1.1\r\nRange: " + row[0]);
                assertTrue(head, head.startsWith("HTTP/1.1 206 Partial Content\r\n"));
                assertTrue(head, head.contains(
                        "Content-Range: bytes " + start + "-" + end + "/" + size + "\r\n"));
                assertTrue(head, head.contains("Content-Length: " + (end - start + 1) + "\r\n"));
                assertArrayEquals(asset + " " + row[0],
                        Arrays.copyOfRange(whole, start, end + 1), body);
            }
            // A start equal to the size points one byte past the end, so the request cannot be met
            // and the 416 reports the full size.
            String head = request("GET /" + asset + " HTTP/1.1\r\nRange: bytes=" + size + "-");
            assertTrue(head, head.startsWith("HTTP/1.1 416 Range Not Satisfiable\r\n"));
            assertTrue(head, head.contains("Content-Range: bytes */" + size + "\r\n"));
        }
    }

    @Test
    public void refusesOtherMethodsEscapesAndMissingAssets() throws IOException {
        assertTrue(request("POST /index.html HTTP/1.1").startsWith("HTTP/1.1 405 "));
        // Both the literal and the percent-encoded parent step must get 400, so the path check has
        // to apply after decoding.
        assertTrue(request("GET /../x HTTP/1.1").startsWith("HTTP/1.1 400 "));
        assertTrue(request("GET /%2e%2e/x HTTP/1.1").startsWith("HTTP/1.1 400 "));
        assertTrue(request("GET /missing.mp4 HTTP/1.1").startsWith("HTTP/1.1 404 "));
    }
}
