// Stand-in for AndroidVideoCache (com.danikula:videocache, jcenter only, not on Maven Central): a
// small HTTP proxy on 127.0.0.1 that caches what it fetches. getProxyUrl(url) gives a file:// URL
// once the video is cached, otherwise the proxy's URL for it (or the original URL if the proxy is
// not running). On the first request for a video the proxy downloads it whole into the cache
// folder (<cache dir>/video-cache), then serves it, with byte ranges. The cache has no size limit.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class HttpProxyCacheServer {

    private static final String PROXY_HOST = "127.0.0.1";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final int TIMEOUT_MS = 15000;

    private final File cacheRoot;
    /**
     * No shutdown() here, so the socket stays open for the life of the process; the library's
     * shutdown() closes it.
     */
    private final ServerSocket serverSocket;
    private final int port;
    private final Thread waitConnectionThread;
    private final ExecutorService socketProcessor;
    /** One lock per URL, so a video is downloaded once however many requests ask for it. */
    private final Map<String, Object> downloadLocks = new HashMap<>();

    public HttpProxyCacheServer(Context context) {
        cacheRoot = new File(context.getApplicationContext().getCacheDir(), "video-cache");
        ThreadFactory daemon = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "video-cache-proxy");
                thread.setDaemon(true);
                return thread;
            }
        };
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName(PROXY_HOST));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        port = serverSocket.getLocalPort();
        socketProcessor = Executors.newFixedThreadPool(8, daemon);
        waitConnectionThread = daemon.newThread(new Runnable() {
            @Override
            public void run() {
                waitForRequest();
            }
        });
        waitConnectionThread.start();
    }

    /**
     * Only this query exists here; the library also has isCached(url) and cache listeners.
     */
    public String getProxyUrl(String url) {
        File cached = getCacheFile(url);
        if (cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        if (isAlive()) {
            return String.format(Locale.US, "http://%s:%d/%s", PROXY_HOST, port, encode(url));
        }
        return url;
    }

    /**
     * Checks the socket and the thread only; the library's check pings the proxy over HTTP.
     */
    private boolean isAlive() {
        return !serverSocket.isClosed() && waitConnectionThread.isAlive();
    }

    private void waitForRequest() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                socketProcessor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processSocket(socket);
                    }
                });
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void processSocket(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("/") || parts[1].length() == 1) {
                writeStatus(out, "400 Bad Request");
                return;
            }
            boolean head = "HEAD".equals(parts[0]);
            String url = decode(parts[1].substring(1));
            File file;
            try {
                file = fetch(url);
            } catch (IOException e) {
                writeStatus(out, "502 Bad Gateway");
                return;
            }
            serve(file, url, range, head, out);
        } catch (IOException e) {
            // The player closed the connection; nothing more to send.
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The cached copy of url, downloaded first if it is not there yet. */
    private File fetch(String url) throws IOException {
        File file = getCacheFile(url);
        Object lock;
        synchronized (downloadLocks) {
            lock = downloadLocks.get(url);
            if (lock == null) {
                lock = new Object();
                downloadLocks.put(url, lock);
            }
        }
        // The library streams bytes to the player as they arrive while it caches; here the first
        // request gets nothing until the whole video is stored.
        synchronized (lock) {
            if (file.exists()) {
                return file;
            }
            if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
                throw new IOException("Can't create " + cacheRoot);
            }
            File temp = new File(file.getPath() + ".download");
            // Redirects are left to HttpURLConnection, which does not follow one from http to
            // https, so such a source ends in 502; the library follows redirects itself.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Source answered " + code + " for " + url);
                }
                InputStream source = connection.getInputStream();
                OutputStream target = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        target.write(buffer, 0, read);
                    }
                } finally {
                    target.close();
                    source.close();
                }
            } catch (IOException e) {
                temp.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Can't rename " + temp + " to " + file);
            }
            return file;
        }
    }

    private void serve(File file, String url, String range, boolean head, OutputStream out) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        if (range != null) {
            Matcher matcher = RANGE.matcher(range);
            if (matcher.matches()) {
                String first = matcher.group(1);
                String last = matcher.group(2);
                if (first.isEmpty() && !last.isEmpty()) {
                    // The last n bytes.
                    start = Math.max(0, length - Long.parseLong(last));
                } else if (!first.isEmpty()) {
                    start = Long.parseLong(first);
                    if (!last.isEmpty()) {
                        end = Math.min(end, Long.parseLong(last));
                    }
                }
                partial = true;
            }
        }
        if (partial && (start >= length || start > end)) {
            String headers = "HTTP/1.1 416 Range Not Satisfiable\r\n"
                    + "Content-Range: bytes */" + length + "\r\n"
                    + "Content-Length: 0\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        long count = Math.max(0, end - start + 1);
        String fileName = Uri.parse(url).getLastPathSegment();
        String mime = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        StringBuilder headers = new StringBuilder();
        headers.append(partial ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
        headers.append("Accept-Ranges: bytes\r\n");
        headers.append("Content-Length: ").append(count).append("\r\n");
        if (partial) {
            headers.append(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", start, end, length));
        }
        headers.append("Content-Type: ").append(mime == null ? "application/octet-stream" : mime).append("\r\n");
        headers.append("Connection: close\r\n\r\n");
        out.write(headers.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head && count > 0) {
            RandomAccessFile data = new RandomAccessFile(file, "r");
            try {
                data.seek(start);
                byte[] buffer = new byte[8192];
                long left = count;
                while (left > 0) {
                    int read = data.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                data.close();
            }
        }
        out.flush();
    }

    private static void writeStatus(OutputStream out, String status) throws IOException {
        String response = "HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
        out.write(response.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One header line without its line end, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** MD5 of the URL, plus the URL's extension when it has a short one. */
    private File getCacheFile(String url) {
        String name = DigestUtils.md5Hex(url);
        int dot = url.lastIndexOf('.');
        int slash = url.lastIndexOf('/');
        if (dot > slash) {
            String extension = url.substring(dot + 1);
            if (!extension.isEmpty() && extension.length() <= 4) {
                name = name + "." + extension;
            }
        }
        return new File(cacheRoot, name);
    }

    private static String encode(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String url) {
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
