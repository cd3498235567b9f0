/*
 * Works on a background thread: derives the status-page URL from the stream URL, fetches about 16
 * KB of it at most, and splits the body into seven fields holding six numbers and a title.
 * Failures return null after fail records a code, the bad URL where useful and the cause in the
 * inherited error field. onPostExecute reads those fields on the main thread to choose onError or
 * onLoaded.
 */
package com.evvono.quran.Yoruba.translation;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast status page, {@code http://host:port/7.html} of the stream URL
 * it is given, into a {@link LoadResult}. The page's body is
 * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}.
 * Results reach an {@link AsyncLoaderCallback} (onLoaded, or onError with the exception) and a
 * {@link LoadCallback} (onLoaded, or onError with one of the codes below) on the main thread.
 */
public class MetadataTask extends AsyncLoader<String> {
    /** Cancelled before a result arrived. */
    public static final int CANCELLED = 0;
    /** The page was read but is not a status page. */
    public static final int NOT_STATUS_PAGE = -1;
    /** The page could not be fetched: no connection, or an HTTP error. */
    public static final int CONNECTION_FAILED = -2;
    /** The page has the status fields but they could not be parsed. */
    public static final int PARSE_FAILED = -3;

    /** A stream that answers with audio instead of the page is read no further than this. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public interface LoadCallback {
        void onLoaded(LoadResult result);

        /**
         * @param error for NOT_STATUS_PAGE and PARSE_FAILED the stream URL whose page was bad (what
         *              a screen keeps so that it does not ask that stream again); else null
         * @param type  CANCELLED, NOT_STATUS_PAGE, CONNECTION_FAILED or PARSE_FAILED
         */
        void onError(String error, int type);
    }

    private final LoadCallback loadCallback;
    private int errorType;
    private String errorText;

    public MetadataTask(LoadCallback loadCallback) { this(null, loadCallback); }

    /** Serves both: loadCallback hears first, then callback. */
    public MetadataTask(AsyncLoaderCallback callback, LoadCallback loadCallback) {
        super(callback);
        this.loadCallback = loadCallback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String page;
        try {
            // Any IOException here maps to CONNECTION_FAILED with no URL text, whether it comes
            // from a malformed URL, a refused connection or an HTTP error status that makes
            // getInputStream throw.
            page = fetch(statusPageUrl(urls[0]));
        } catch (IOException e) {
            return fail(CONNECTION_FAILED, null, e);
        }
        String[] fields = statusFields(page);
        if (fields == null) {
            // A page with fewer than seven comma-separated fields is not a status page; the stream
            // URL goes back as the error text.
            return fail(NOT_STATUS_PAGE, urls[0], new IOException("Not a status page: " + urls[0]));
        }
        try {
            LoadResult result = new LoadResult();
            // Fields are read in the page's order, which differs from LoadResult's field order:
            // the second field is streamstatus and the fifth is uniquelisteners.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // The title is the seventh field and keeps any commas it contains, because
            // statusFields splits with limit 7; Html.fromHtml decodes entities such as &amp;.
            result.setSongTitle(Html.fromHtml(fields[6]).toString().trim());
            return result;
        } catch (NumberFormatException e) {
            return fail(PARSE_FAILED, urls[0], e);
        }
    }

    static URL statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 servers answer a player with the stream and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so up to one buffer more than MAX_PAGE_BYTES
            // can be kept: 16384 + 4095 bytes at most.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The seven comma-separated fields of the page's body, or null when it has fewer. */
    private static String[] statusFields(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The text between <body> and </body> is used when both are found in that order; otherwise
        // the whole page is split. The tags are searched case-insensitively but cut from the
        // original text, and 6 is the length of "<body>".
        String body = (start >= 0 && end > start) ? page.substring(start + 6, end) : page;
        // Limit 7 leaves any further commas in the last field: "12,1,40,100,9,128,Artist, Song"
        // gives seven fields ending in "Artist, Song".
        String[] fields = body.trim().split(",", 7);
        return fields.length == 7 ? fields : null;
    }

    private LoadResult fail(int type, String text, Throwable cause) {
        errorType = type;
        errorText = text;
        // error belongs to the superclass; a non-null value is what makes onPostExecute report an
        // error.
        error = cause;
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (loadCallback != null) {
            if (error != null) {
                loadCallback.onError(errorText, errorType);
            } else {
                loadCallback.onLoaded(result);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(LoadResult result) {
        if (loadCallback != null) {
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so this is the
            // only report loadCallback gets in that case.
            loadCallback.onError(null, CANCELLED);
        }
    }
}
