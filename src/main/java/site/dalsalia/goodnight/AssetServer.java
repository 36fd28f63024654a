/*
 * Runs a loopback-only HTTP server that answers GET and HEAD requests with files from the Android
 * asset bundle, one request per connection. An accept thread hands each socket to a six-thread
 * pool; handle parses the request head, serve chooses the status and body, and the write helpers
 * emit the response before the socket is closed. Assets that openFd can open are streamed from
 * their file descriptor at the asset's start offset, while the rest are read whole into memory.
 * Construct, call start, read port, and call stop to end accepting and interrupt the workers.
 */
package site.dalsalia.goodnight;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight HTTP/1.1 server that serves files from the app asset bundle on
 * localhost.
 *
 * <p>Range requests are streamed straight out of the asset's stored bytes via
 * its file descriptor instead of being buffered in memory.
 */
final class AssetServer {

    private final AssetManager assets;
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newFixedThreadPool(6);
    /**
     * Written by stop and read by the accept thread, so it is volatile; the accept loop checks it
     * after each failed accept.
     */
    private volatile boolean running = true;

    AssetServer(AssetManager assets) throws IOException {
        this.assets = assets;
        this.socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Callers need this to build URLs, because the port is only known after binding.
     */
    int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Socket client = socket.accept();
                    // The socket is handed to the pool, so the accept thread can return to accept
                    // at once.
                    workers.execute(() -> handle(client));
                } catch (IOException e) {
                    // While running, accept errors are dropped and the loop retries; once stop has
                    // closed the socket, the resulting exception ends the thread.
                    if (!running) {
                        return;
                    }
                }
            }
        }, "goodnight-http");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        // The flag must be cleared before the socket is closed so the accept thread sees it when
        // accept throws.
        running = false;
        workers.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(Socket client) {
        try {
            // The 8000 ms limit applies only while the head is read; it is reset to zero (no
            // timeout) afterwards.
            client.setSoTimeout(8000);
            InputStream in = client.getInputStream();
            String head = readHeaders(in);
            client.setSoTimeout(0);
            // An empty head means the client sent nothing before closing, so no reply is written.
            if (head.isEmpty()) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2) {
                return;
            }
            String method = request[0];
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                writeStatus(client.getOutputStream(), 405, "Method Not Allowed", "text/plain",
                        null, new byte[0], false);
                return;
            }
            String path = pathOf(request[1]);
            String range = null;
            // Header names are matched case-insensitively, and if several Range lines appear the
            // last one wins.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && "range".equalsIgnoreCase(lines[i].substring(0, colon).trim())) {
                    range = lines[i].substring(colon + 1).trim();
                }
            }
            serve(client.getOutputStream(), path, range, "HEAD".equals(method));
        } catch (IOException ignored) {
        } finally {
            try {
                // Every response carries Connection: close, so the socket is closed here whatever
                // happened.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(OutputStream out, String path, String range, boolean head)
            throws IOException {
        if (path == null) {
            writeStatus(out, 400, "Bad Request", "text/plain", null, new byte[0], head);
            return;
        }
        // A negative length means openFd failed, for example on a missing asset or one stored
        // compressed; the fallback reads it through assets.open, and 404 results only if that also
        // fails.
        long size = assetLength(path);
        byte[] small = null;
        if (size < 0) {
            try {
                small = readSmall(path);
                size = small.length;
            } catch (IOException e) {
                writeStatus(out, 404, "Not Found", "text/plain", null, new byte[0], head);
                return;
            }
        }
        long start = 0;
        long end = size - 1;
        boolean partial = false;
        if (range != null) {
            long[] br = parseRange(range, size);
            if (br == null) {
                writeStatus(out, 416, "Range Not Satisfiable", mime(path),
                        "bytes */" + size, new byte[0], head);
                return;
            }
            start = br[0];
            end = br[1];
            partial = true;
        }
        // For size 0 no range can succeed, so the only path reaching here is a full 200 with an
        // empty body.
        long length = size == 0 ? 0 : (end - start + 1);
        String contentRange = partial ? "bytes " + start + "-" + end + "/" + size : null;
        if (small != null) {
            byte[] body = small;
            // The requested slice of the in-memory copy is taken; with no range, the whole array
            // is sent.
            if (partial && length > 0) {
                body = new byte[(int) length];
                System.arraycopy(small, (int) start, body, 0, (int) length);
            } else if (partial) {
                body = new byte[0];
            }
            writeStatus(out, partial ? 206 : 200, partial ? "Partial Content" : "OK",
                    mime(path), contentRange, body, head);
            return;
        }
        // For HEAD the headers still carry the full Content-Length, but no body follows.
        writeHeaders(out, partial ? 206 : 200, partial ? "Partial Content" : "OK",
                mime(path), length, contentRange);
        if (!head && length > 0) {
            streamAsset(out, path, start, length);
        }
    }

    private long assetLength(String path) {
        try (AssetFileDescriptor afd = assets.openFd(path)) {
            return afd.getLength();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Streams {@code length} bytes starting at {@code start} within the asset. */
    private void streamAsset(OutputStream out, String path, long start, long length)
            throws IOException {
        AssetFileDescriptor afd = assets.openFd(path);
        // An asset descriptor points into a larger package file, so reads must begin at this
        // offset plus the requested start.
        long offset = afd.getStartOffset();
        // The duplicate outlives the closed asset descriptor and is owned and closed by the stream
        // below.
        ParcelFileDescriptor dup = afd.getParcelFileDescriptor().dup();
        afd.close();
        try (ParcelFileDescriptor.AutoCloseInputStream in =
                     new ParcelFileDescriptor.AutoCloseInputStream(dup)) {
            FileChannel channel = in.getChannel();
            channel.position(offset + start);
            ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
            long remaining = length;
            while (remaining > 0) {
                ((Buffer) buf).clear();
                // Shrinking the limit on the last chunk keeps the read from passing the asset's
                // end into neighbouring bytes.
                if (remaining < buf.capacity()) {
                    ((Buffer) buf).limit((int) remaining);
                }
                int read = channel.read(buf);
                // End of file ends the loop early; the body is then shorter than the
                // Content-Length already sent.
                if (read < 0) {
                    break;
                }
                out.write(buf.array(), 0, read);
                remaining -= read;
            }
            out.flush();
        }
    }

    private byte[] readSmall(String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    private static void writeStatus(OutputStream out, int status, String reason,
            String contentType, String contentRange, byte[] body, boolean head)
            throws IOException {
        // Content-Length is the body size even for HEAD, matching what GET would send.
        writeHeaders(out, status, reason, contentType, body.length, contentRange);
        if (!head && body.length > 0) {
            out.write(body);
        }
        out.flush();
    }

    private static void writeHeaders(OutputStream out, int status, String reason,
            String contentType, long length, String contentRange) throws IOException {
        StringBuilder b = new StringBuilder();
        // Each line ends in CRLF and a blank line ends the head; ISO-8859-1 turns each character
        // into one byte.
        b.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        b.append("Content-Type: ").append(contentType).append("\r\n");
        b.append("Accept-Ranges: bytes\r\n");
        b.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) {
            b.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        b.append("Connection: close\r\n\r\n");
        out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Decodes a request target to an asset-relative path, or null if unsafe. */
    private static String pathOf(String rawUrl) {
        String raw = rawUrl;
        int query = raw.indexOf('?');
        if (query >= 0) {
            raw = raw.substring(0, query);
        }
        String path;
        try {
            // A plus sign in a path is itself, not a form-encoded space.
            path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        // Only one leading slash is stripped, so "//x" still begins with a slash and is rejected
        // below; "/a%20b.jpg?v=2" becomes "a b.jpg".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty()) {
            path = "index.html";
        }
        // Any path containing "..", a backslash, or a second leading slash is refused.
        if (path.contains("..") || path.contains("\\") || path.startsWith("/")) {
            return null;
        }
        return path;
    }

    /** Parses a single-range {@code bytes=} header; null when malformed. */
    private static long[] parseRange(String header, long size) {
        // An empty asset has no byte to serve, so any range on it is unsatisfiable.
        if (size <= 0) {
            return null;
        }
        String spec = header.trim().toLowerCase();
        if (!spec.startsWith("bytes=")) {
            return null;
        }
        // Only the first range of a list is honoured; "bytes=0-9,20-29" serves 0..9.
        spec = spec.substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String a = spec.substring(0, dash).trim();
            String z = spec.substring(dash + 1).trim();
            long start;
            long end;
            if (a.isEmpty()) {
                long suffix = Long.parseLong(z);
                if (suffix <= 0) {
                    return null;
                }
                // A suffix longer than the asset starts at 0, so "-5000" on 1000 bytes gives
                // 0..999.
                start = Math.max(0, size - suffix);
                end = size - 1;
            } else {
                start = Long.parseLong(a);
                end = z.isEmpty() ? size - 1 : Long.parseLong(z);
            }
            if (start < 0 || start >= size || end < start) {
                return null;
            }
            // An end past the asset is clamped: "bytes=900-5000" on 1000 bytes gives 900..999.
            if (end >= size) {
                end = size - 1;
            }
            return new long[] { start, end };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readHeaders(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The last three bytes slide along so that CR LF CR LF, the end of the head, can be
        // detected byte by byte.
        int prev3 = 0, prev2 = 0, prev1 = 0, c;
        // Reading stops after 8192 bytes or at end of stream even if no blank line arrived.
        while (bytes.size() < 8192 && (c = in.read()) >= 0) {
            bytes.write(c);
            if (prev3 == '\r' && prev2 == '\n' && prev1 == '\r' && c == '\n') {
                break;
            }
            prev3 = prev2;
            prev2 = prev1;
            prev1 = c;
        }
        return bytes.toString("ISO-8859-1");
    }

    /**
     * Matching is by case-sensitive suffix; anything unlisted is sent as application/octet-stream.
     */
    private static String mime(String path) {
        if (path.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (path.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (path.endsWith(".js")) {
            return "text/javascript; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
