/*
 * Holds the items of a playlist with its current position and play modes, and nests the two ways
 * one is made. PlaylistBuilder turns resource arrays into items on a worker thread, fetching
 * podcast feeds and station playlists over HTTP and filling empty header fields from a feed.
 * PlaylistFile saves a built list as JSON and reads it back. Navigation goes through move, which
 * applies shuffle and repeat and leaves the current index valid or -1. Builder and file work can
 * be cancelled from another thread through volatile fields the worker polls.
 */
package com.evvono.quran.Yoruba.translation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of AudioItems with a current index (-1 = none) and the shuffle and repeat modes
 * that moveToNext / moveToPrevious follow.
 *
 * <p>The *_track_types arrays name each entry's kind with one of these words:
 * <ul>
 * <li>"asset": a file under assets/ in the playlist's folder (uri = its name in the folder);</li>
 * <li>"file": a path in the device's file system;</li>
 * <li>"stream": a remote recording (http URL) that may also be downloaded to the audio cache;</li>
 * <li>"live": a live stream URL; when it names a station playlist (.pls or .m3u) the entry is
 * expanded into the live streams that playlist lists;</li>
 * <li>"podcast": a podcast RSS feed URL, expanded into its episodes (enclosure URL, title,
 * description as plain text, pubDate as date, itunes:duration in seconds, author as artist,
 * feed title as album).</li>
 * </ul>
 * Expansion fetches over HTTP and runs in PlaylistBuilder.build, which the playlist managers call
 * on their worker thread.
 */
public class Playlist {
    /** OFF stops at either end, ONE_TRACK repeats the track when it ends, ALL_TRACKS wraps. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** SEQUENTIAL steps by one, SHUFFLE picks another track at random. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    /** AUTOMATIC: the player goes on to the next track when one ends; MANUAL: it stops. */
    public enum PlaybackOrder { AUTOMATIC, MANUAL }
    /** Why moveToNext is called: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * One generator, shared by all playlists, for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Assets folder of the ASSET items. */
    public String folder;
    /** Class name of the screen that owns the list, and the part of it its sibling screens share. */
    public String className;
    public String classNameSubstring;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaybackOrder playbackOrder = PlaybackOrder.AUTOMATIC;
    /**
     * PlaylistFile does not write this field, so a list read back from JSON starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by PlaylistBuilder.build and PlaylistFile.fromJson, which reach the field
     * directly.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex, the only writer, keeps this either a valid index or -1.
     */
    private int currentIndex = -1;

    /** True when an entry of the arrays is a station playlist or a podcast feed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the first expandable entry; when the types array is shorter than files, the
        // remaining entries pass null to fromWord.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.fromWord(i < types.length ? types[i] : null) == AudioItem.Type.PODCAST
                    || isStationPlaylist(files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isStationPlaylist(String url) {
        if (url == null || !url.toLowerCase(Locale.US).startsWith("http")) {
            return false;
        }
        String path = url.replaceAll("[?#].*$", "").toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Called before the indexes of two playlists are compared. Items are plain values and the
     * index lookups need nothing set up, so there is nothing to do.
     */
    public static void prepare() { }

    public int size() { return items.size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

    /**
     * Linear search with AudioItem.isSameItem; the first match wins, and -1 means none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without a uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() { return currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /** An index outside the list sets none (-1). */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    /**
     * -1 is never reported as current.
     */
    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /**
     * Compares by reference, unlike isSameAs, which compares ids and items.
     */
    public boolean isIdentical(Object other) { return this == other; }

    /** The same list: same id and the same items in the same order (the object may differ). */
    public boolean isSameAs(Playlist other) {
        // The cheap checks come first: a different id or size rules the list out before items are
        // compared one by one.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track that follows. An automatic advance under ONE_TRACK stays on the track;
     * SHUFFLE picks another track at random; ALL_TRACKS wraps past the end; otherwise the end of
     * the list leaves no current track. Returns whether there is a current track after the move.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // Only an automatic advance repeats one track; a user's next under ONE_TRACK still moves
        // on, and a list with no current track moves too.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves to the track before, by the same rules as a manual moveToNext. */
    public boolean moveToPrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        int count = items.size();
        int index;
        // Shuffle ignores step and repeat mode, and never runs off the end while there are two or
        // more tracks; with one track the sequential rules apply.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Draws from count - 1 slots and bumps those at or past the current track, so the
            // current track is never picked: with count 5 and current 2, draws 0..3 map to 0, 1,
            // 3, 4.
            index = RANDOM.nextInt(isValidIndex(currentIndex) ? count - 1 : count);
            if (isValidIndex(currentIndex) && index >= currentIndex) {
                index++;
            }
        } else if (currentIndex == -1 && count > 0) {
            // With no current track, next starts at the first item and previous at the last.
            index = step > 0 ? 0 : count - 1;
        } else {
            index = currentIndex + step;
            if (!isValidIndex(index) && repeatMode == RepeatMode.ALL_TRACKS && count > 0) {
                // Only one step past either end is possible here: index count wraps to 0, and -1
                // wraps to count - 1.
                index = (index + count) % count;
            }
        }
        // An index still outside the list clears the current track, so move returns false at the
        // end of a non-repeating list and on an empty list.
        setCurrentIndex(index);
        return isValidIndex(currentIndex);
    }

    /** Makes a Playlist from entries, expanding station playlists and podcast feeds in build. */
    public static class PlaylistBuilder {
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /**
         * IDLE before build, RUNNING while it works, PAUSED while fetch waits for a connection and
         * response code, FINISHED once build returns.
         */
        private enum Phase { IDLE, RUNNING, PAUSED, FINISHED }

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String folder;
        public String ownerClassName;
        public PlaybackOrder playbackOrder;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        /**
         * Each entry is {uri, title, description, type word}, in the order added.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile, so values written by build's thread are seen by callers of cancel and the is*
         * methods on other threads.
         */
        private volatile Phase phase = Phase.IDLE;
        private volatile boolean cancelled;
        /**
         * The connection fetch has open, so cancel can disconnect it and unblock a waiting read;
         * it is null between fetches.
         */
        private volatile HttpURLConnection connection;

        /** A list owned by the given screen: its class name is the id and the owner. */
        public PlaylistBuilder(Context context) {
            // Takes the title only when the context is an Activity with a title; otherwise title
            // stays null.
            this(context.getClass().getName(),
                    context instanceof Activity && ((Activity) context).getTitle() != null
                            ? ((Activity) context).getTitle().toString() : null);
            // Only this constructor sets ownerClassName; lists from the other constructor get a
            // null className and classNameSubstring.
            ownerClassName = id;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** One entry per file; a missing title, description or type is empty (type: stream). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A null or short array gives an empty string, never null.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Makes the playlist, fetching the entries that need expanding. Returns null when an
         * expansion fails or the builder is cancelled (isCancelled tells which).
         */
        public Playlist build() {
            phase = Phase.RUNNING;
            try {
                Playlist playlist = new Playlist();
                for (String[] entry : entries) {
                    // Cancellation is noticed between entries here, and also inside fetch and
                    // readFeed; a cut-off build returns null and discards whatever it gathered.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.Type type = AudioItem.Type.fromWord(entry[3]);
                    if (type == AudioItem.Type.PODCAST) {
                        // Podcast feeds are recognized by type word and station playlists by URL;
                        // each can add many items, and a failure in either ends the whole build.
                        readFeed(fetch(entry[0]), playlist.items);
                    } else if (isStationPlaylist(entry[0])) {
                        // Station playlists are decoded as UTF-8 before parsing.
                        readStations(new String(fetch(entry[0]), "UTF-8"), entry, playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
                if (cancelled) {
                    return null;
                }
                // Header fields are copied only after every entry is read, because readFeed may
                // have filled an empty title, description, link, author or imageUrl from a feed's
                // channel.
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.folder = folder;
                // The classNameSubstring regex below drops an underscore suffix from the last
                // dotted segment; a name without a dot, or without an underscore in its last
                // segment, is kept unchanged.
                playlist.className = ownerClassName;
                // "...Podcast29345" for both "...Podcast29345" and "...Podcast29345_Episode".
                playlist.classNameSubstring = ownerClassName == null ? null
                        : ownerClassName.replaceFirst("^(.*\\.[^._]*)_[^.]*$", "$1");
                // Unset modes fall back to the same defaults a new Playlist has.
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.playbackOrder = playbackOrder != null ? playbackOrder : PlaybackOrder.AUTOMATIC;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                // The IOException that a cancel provokes by disconnecting also lands here, and it
                // goes unprinted.
                if (!cancelled) {
                    e.printStackTrace();
                }
                return null;
            } finally {
                // FINISHED is set on every exit, including cancel and failure.
                phase = Phase.FINISHED;
            }
        }

        /** Stops a build: it returns null as soon as it notices, a pending fetch is cut off. */
        public void cancel() {
            // The flag is set before disconnecting, so the reader that fails afterwards sees
            // cancelled and build does not print the error.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() { return cancelled; }

        /** build has begun and not ended yet (running or paused). */
        public boolean isStarted() { return phase == Phase.RUNNING || phase == Phase.PAUSED; }

        /** build is working on its entries. */
        public boolean isRunning() { return phase == Phase.RUNNING; }

        /** build is waiting for a server to answer. */
        public boolean isPaused() { return phase == Phase.PAUSED; }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so a concurrent cancel can reach it.
            connection = conn;
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                // PAUSED covers the connect and the wait for the status line.
                phase = Phase.PAUSED;
                conn.connect();
                // A cancel that came while connecting found nothing to cut off.
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
                int code = conn.getResponseCode();
                phase = Phase.RUNNING;
                // Only 200 is accepted; any other status throws and ends the build with null.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked after each read, so a cancel that lands between chunks stops the
                        // fetch within one 8 KB buffer.
                        if (cancelled) {
                            throw new InterruptedIOException("cancelled");
                        }
                        body.write(buffer, 0, n);
                    }
                }
                return body.toByteArray();
            } finally {
                // Restores RUNNING and clears connection on every exit, so isPaused never sticks
                // after an error.
                phase = Phase.RUNNING;
                connection = null;
                conn.disconnect();
            }
        }

        /** A .pls (FileN= / TitleN=) or .m3u (#EXTINF:...,title then URL) station playlist. */
        private void readStations(String text, String[] entry, List<AudioItem> out) throws IOException {
            // Keyed by the N of FileN/TitleN and sorted, so stations come out in numeric order
            // whichever line comes first.
            TreeMap<Integer, String[]> pls = new TreeMap<>();
            String extTitle = null;
            // before counts the items already in out, so the empty-result check sees only what
            // this playlist added.
            int before = out.size();
            // Splits on \r\n, \n or a lone \r.
            for (String raw : text.split("\r?\n|\r")) {
                String line = raw.trim();
                String lower = line.toLowerCase(Locale.US);
                // At most nine digits keeps Integer.valueOf below overflow, since 999999999 fits
                // in an int.
                if (lower.matches("(file|title)\\d{1,9}=.*")) {
                    Integer number = Integer.valueOf(line.replaceAll("^\\D*(\\d+)=.*", "$1"));
                    String[] station = pls.get(number);
                    if (station == null) {
                        pls.put(number, station = new String[2]);
                    }
                    station[lower.startsWith("file") ? 0 : 1] = line.substring(line.indexOf('=') + 1).trim();
                } else if (lower.startsWith("#extinf:")) {
                    // #EXTINF keeps the text after its first comma as the title for the next URL
                    // line; without a comma, the title is cleared.
                    extTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !line.matches("[A-Za-z]+\\d*=.*")) {
                    // Any other non-empty line is taken as an m3u stream URL unless it is a
                    // comment, a section header such as [playlist] or a key=value pair like
                    // NumberOfEntries=2; the pending #EXTINF title is used once and cleared.
                    out.add(station(line, extTitle, entry));
                    extTitle = null;
                }
            }
            // PLS stations come after any m3u URLs; a number with a Title but no File is dropped.
            for (String[] station : pls.values()) {
                if (!TextUtils.isEmpty(station[0])) {
                    out.add(station(station[0], station[1], entry));
                }
            }
            // An empty playlist is an error, which makes build return null.
            if (out.size() == before) {
                throw new IOException("no stream in station playlist " + entry[0]);
            }
        }

        private static AudioItem station(String uri, String streamTitle, String[] entry) {
            // A missing stream title falls back to the entry's own title; every station keeps the
            // entry's description.
            return new AudioItem(uri, TextUtils.isEmpty(streamTitle) ? entry[1] : streamTitle, entry[2],
                    AudioItem.Type.LIVE_STREAM);
        }

        /** An RSS feed: its channel fills the header fields left empty, items with an enclosure become episodes. */
        private void readFeed(byte[] feed, List<AudioItem> out) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched by their usual prefixed names (itunes:duration, dc:creator).
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or byte
            // order mark.
            parser.setInput(new ByteArrayInputStream(feed), null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // inImage marks being inside the channel's <image> element, whose <url> child is the
            // fallback artwork.
            boolean inImage = false;
            boolean isFeed = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
                String name = parser.getName();
                // An item is kept only if it got an enclosure URL. It takes the channel author
                // unless it named its own, and it takes the channel title as album, both as read
                // so far.
                if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                    if (!TextUtils.isEmpty(item.uri)) {
                        if (item.artist == null) {
                            item.artist = channelAuthor;
                        }
                        item.album = channelTitle;
                        out.add(item);
                    }
                    item = null;
                } else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
                    inImage = false;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("channel".equals(name)) {
                    isFeed = true;
                } else if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.Type.PODCAST);
                } else if (item != null && "enclosure".equals(name)) {
                    item.uri = parser.getAttributeValue(null, "url");
                } else if (item != null && parser.getDepth() == 4) {
                    // Among item children, a description tag always wins over itunes:summary: the
                    // summary is taken only while description is still null, and a later
                    // description overwrites it.
                    if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name) || ("itunes:summary".equals(name) && item.description == null)) {
                        // Feed descriptions are often HTML; the screens show them as plain text.
                        item.description = Html.fromHtml(parser.nextText()).toString().trim();
                    } else if ("pubDate".equals(name)) {
                        // pubDate is kept as raw text, not parsed here.
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(name) || "author".equals(name) || "dc:creator".equals(name)) {
                        item.artist = parser.nextText().trim();
                    }
                } else if (item == null && parser.getDepth() == 3) {
                    // Depth 3 outside an item is a direct child of channel. Its values fill
                    // builder header fields only where they are still empty, except channelTitle
                    // and channelAuthor, which are always kept for the items.
                    if ("title".equals(name)) {
                        channelTitle = parser.nextText().trim();
                        title = TextUtils.isEmpty(title) ? channelTitle : title;
                    } else if ("description".equals(name) && TextUtils.isEmpty(description)) {
                        description = parser.nextText().trim();
                    } else if ("link".equals(name) && TextUtils.isEmpty(link)) {
                        link = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                        author = TextUtils.isEmpty(author) ? channelAuthor : author;
                    } else if ("itunes:image".equals(name) && TextUtils.isEmpty(imageUrl)) {
                        // itunes:image gives its URL in the href attribute; whichever of it or
                        // <image><url> comes first sets imageUrl.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("image".equals(name)) {
                        inImage = true;
                    }
                } else if (inImage && "url".equals(name) && TextUtils.isEmpty(imageUrl)) {
                    // <image><url> sits at depth 4 with no current item, so it falls through to
                    // this branch.
                    imageUrl = parser.nextText().trim();
                }
            }
            // A document without any channel element is not treated as a feed, and build returns
            // null.
            if (!isFeed) {
                throw new IOException("no RSS channel in the podcast feed");
            }
        }

        /** itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS" (fractions dropped); 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03.5" gives (1*60+2)*60+3
                    // = 3723 seconds; an empty or non-numeric part gives 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** A playlist stored as JSON in the app's files folder. */
    public static class PlaylistFile {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile State state = State.IDLE;
        /** When the file read was last written (its lastModified time, ms). */
        public long timestamp;

        /**
         * Set by the constructor for write, or by read; null after a failed or cancelled read.
         */
        private Playlist playlist;

        public PlaylistFile() { }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a cancelled read leaves
         * isCancelled, a file that is no playlist leaves hasFailed, and getPlaylist null.
         */
        public void read(Context context, String filename) throws IOException {
            // The previous result is dropped first, so a failed read never leaves an old playlist
            // behind.
            playlist = null;
            setState(State.READING);
            File file = new File(context.getFilesDir(), filename);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                // Recorded as soon as the file opens, so it is set even when parsing fails later.
                timestamp = file.lastModified();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel is noticed between 8 KB chunks; the read returns quietly with state
                    // CANCELLED and no playlist.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    data.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing or unreadable file ends in FAILED, and the exception is rethrown.
                setState(State.FAILED);
                throw e;
            }
            try {
                playlist = fromJson(new JSONObject(data.toString("UTF-8")));
                setState(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON, a missing items array or an unknown enum name ends in FAILED
                // without throwing.
                setState(State.FAILED);
            }
        }

        /** Writes the playlist given to the constructor; a cancelled write throws InterruptedIOException. */
        public void write(Context context, String filename) throws IOException {
            setState(State.WRITING);
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                // Cancellation is checked once, after the JSON is built and before the file is
                // opened; once writing starts, it runs to the end.
                if (state == State.CANCELLED) {
                    throw new InterruptedIOException("cancelled");
                }
                // The file is opened for overwrite, replacing any previous contents.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json);
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // Exceptions set FAILED unless the state is already CANCELLED, so a cancelled
                // write keeps reporting CANCELLED.
                setState(State.FAILED);
                throw e;
            }
        }

        private void setState(State newState) {
            // CANCELLED is final: no later setState moves the state away from it.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * The context is not used.
         */
        public Playlist getPlaylist(Context context) { return playlist; }

        public boolean isReading() { return state == State.READING; }

        public boolean isWriting() { return state == State.WRITING; }

        public boolean isCancelled() { return state == State.CANCELLED; }

        public boolean hasFailed() { return state == State.FAILED; }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Enum modes are stored by name and items by type word; the current index is stored,
            // but the player state is not.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("link", playlist.link)
                    .put("folder", playlist.folder).put("className", playlist.className)
                    .put("classNameSubstring", playlist.classNameSubstring)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("playbackOrder", playlist.playbackOrder.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("date", item.date)
                        .put("duration", item.duration).put("type", item.type.word));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.folder = text(json, "folder");
            playlist.className = text(json, "className");
            playlist.classNameSubstring = text(json, "classNameSubstring");
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.AUTOMATIC.name()));
            // items is required; getJSONArray throws when it is absent, which read turns into
            // FAILED.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Unknown or missing fields read back as null, except duration, which defaults to
                // 0.
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.Type.fromWord(entry.optString("type")));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.year = text(entry, "year");
                item.date = text(entry, "date");
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            // Restored after the items are added, because setCurrentIndex turns an index outside
            // the list into -1; a missing value gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /** A string member, null when absent (JSONObject.put drops null values). */
        private static String text(JSONObject json, String name) {
            // isNull is true both for an absent member and for JSON null, so neither turns into a
            // string.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
