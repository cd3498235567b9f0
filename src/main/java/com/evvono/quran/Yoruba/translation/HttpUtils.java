/*
 * Supplies the steps of a download in the order callers use them. openConnection sends the GET and
 * rejects non-2xx statuses, and matchesContentType checks the returned type. saveToFile streams
 * the body into a ".part" file, renames it over the target and always disconnects. The
 * ProgressListener gets the Content-Length once and then periodic byte counts, and stops the copy
 * by returning true.
 */
package com.evvono.quran.Yoruba.translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** HTTP downloads: open a connection, check its content type, save its body to a file. */
public final class HttpUtils {
    /** Progress of saveToFile is reported at most this often (and once at the start and end). */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Told the expected size and the bytes saved so far; onProgress returns true to cancel. */
    public interface ProgressListener {
        void accumulateBytes(long numBytes);

        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection and reads the response status. Returns null for a URL that is not
     * HTTP; throws for a status other than 2xx.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection plain = new URL(url).openConnection();
        // A URL whose scheme does not give an HttpURLConnection, such as a file: URL, returns
        // null; https connections subclass HttpURLConnection and pass.
        if (!(plain instanceof HttpURLConnection)) return null;
        HttpURLConnection connection = (HttpURLConnection) plain;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so the connection comes back already connected with
        // its headers read.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True when the response's content type (without parameters) is one of the given types. */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String type = connection.getContentType();
        if (type == null) return false;
        int semicolon = type.indexOf(';');
        // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg",
        // case-insensitively, against the trimmed candidates.
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
        for (String candidate : contentTypes) {
            if (candidate.trim().equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /**
     * Saves the body to the file through a temporary file beside it, so the file only appears
     * complete. Returns false, leaving no file, when the listener cancels.
     */
    public static boolean saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        final String length = connection.getHeaderField("Content-Length");
        if (listener != null && length != null) {
            try {
                long bytes = Long.parseLong(length.trim());
                // A zero, negative or unreadable length is never passed to accumulateBytes.
                if (bytes > 0) listener.accumulateBytes(bytes);
            } catch (NumberFormatException e) {
                // An unknown size leaves the total at zero.
            }
        }
        File temp = new File(file.getPath() + ".part");
        // The first report, at 0 bytes, can cancel before the body stream is even opened.
        boolean cancelled = listener != null && listener.onProgress(0);
        long saved = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!cancelled) {
                in = connection.getInputStream();
                out = new FileOutputStream(temp);
                byte[] buffer = new byte[16384];
                long reported = System.currentTimeMillis();
                int n;
                // cancelled is tested before each read, so a cancel stops the copy within one more
                // 16384-byte chunk.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    saved += n;
                    long now = System.currentTimeMillis();
                    if (listener != null && now - reported >= PROGRESS_INTERVAL_MS) {
                        reported = now;
                        cancelled = listener.onProgress(saved);
                    }
                }
                // Nulling out tells the finally block the stream is already closed; a close
                // failure here propagates as IOException.
                out.close();
                out = null;
                // The final report carries the full byte count and can still cancel, which
                // discards a complete body.
                if (!cancelled && listener != null) cancelled = listener.onProgress(saved);
            }
            if (cancelled) return false;
            // If the rename fails, the existing target is deleted and the rename is tried once
            // more before giving up.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
            }
            return true;
        } finally {
            if (out != null) try { out.close(); } catch (IOException e) { /* already failing */ }
            if (in != null) try { in.close(); } catch (IOException e) { /* already failing */ }
            // After a successful rename the .part file no longer exists, so this only removes what
            // a cancel or failure left. The connection is closed in every case, so callers cannot
            // reuse it.
            temp.delete();
            connection.disconnect();
        }
    }
}
