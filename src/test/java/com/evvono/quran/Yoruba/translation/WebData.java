/*
 * Holds fixed content for the placeholder URLs and registers all of it on a LocalServer in one
 * call. The playlist points at STREAM, whose status page on port 8000 is STATUS. The feed's two
 * items enclose EPISODE_1 and EPISODE_2, and both of those serve AUDIO.
 */
package com.evvono.quran.Yoruba.translation;

/**
 * What the placeholder http URLs of the app's playlists serve during the start and the tests: the
 * station playlist and its stream's status page, and the podcast feed with its episodes' audio.
 */
public final class WebData {
    public static final String STATION_PLS = "http://radio.example.com/station.pls";
    public static final String STREAM = "http://radio.example.com:8000/stream";
    public static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";
    public static final String FEED = "http://podcast.example.com/feed.xml";
    public static final String EPISODE_1 = "http://podcast.example.com/episode1.mp3";
    public static final String EPISODE_2 = "http://podcast.example.com/episode2.mp3";

    /**
     * A single entry whose File1 is STREAM, so a player that follows the playlist reaches the
     * stream that STATUS_PAGE describes.
     */
    public static final String PLS = "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM
            + "\nTitle1=Placeholder live station\nLength1=-1\nVersion=2\n";

    public static final String STATUS = "<html><body>12,1,40,100,9,128,Surah Al-Fatiha</body></html>";

    /**
     * The channel fields come first and the items follow, each built by item.
     */
    public static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Placeholder podcast</title><description>Placeholder feed</description>"
            + "<link>http://podcast.example.com/</link><itunes:author>Placeholder reader</itunes:author>"
            + item("Episode 1", "The first placeholder episode", EPISODE_1, "Tue, 10 Jun 2025 04:00:00 GMT", "65")
            + item("Episode 2", "The second placeholder episode", EPISODE_2, "Wed, 11 Jun 2025 04:00:00 GMT", "125")
            + "</channel></rss>";

    /** A few bytes standing for an episode's audio; Robolectric's media player decodes nothing. */
    public static final byte[] AUDIO = new byte[4096];

    /**
     * The length attribute is fixed at 4096 to match the size of AUDIO. seconds is passed as text
     * straight into itunes:duration, for example "65".
     */
    private static String item(String title, String description, String url, String date, String seconds) {
        return "<item><title>" + title + "</title><description>" + description + "</description>"
                + "<enclosure url=\"" + url + "\" length=\"4096\" type=\"audio/mpeg\"/>"
                + "<pubDate>" + date + "</pubDate><itunes:duration>" + seconds + "</itunes:duration></item>";
    }

    public static LocalServer serveAll(LocalServer server) {
        // Each serve returns the server, which allows the chain. The content types match what each
        // URL holds.
        return server.serve(STATION_PLS, "audio/x-scpls", PLS)
                .serve(STATUS_PAGE, "text/html", STATUS)
                .serve(FEED, "application/rss+xml", RSS)
                .serve(EPISODE_1, "audio/mpeg", AUDIO)
                .serve(EPISODE_2, "audio/mpeg", AUDIO);
    }

    /**
     * Only static members exist, so instances are blocked.
     */
    private WebData() {
    }
}
