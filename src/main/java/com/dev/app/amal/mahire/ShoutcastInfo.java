/*
 * Holds the listener counts, bitrate and song title from a Shoutcast v1 status page. Instances
 * come only from fromString or from the one shared empty value. fromString strips every tag and
 * splits what is left into at most seven comma fields. It parses the first six as integers in the
 * constructor's parameter order, and the seventh becomes the title with any further commas kept.
 * All fields are final, which is what lets a single EMPTY instance be handed to every caller.
 */
package com.dev.app.amal.mahire;

/**
 * The status of a Shoutcast v1 server as its page /7.html reports it. empty() is the one shared
 * "no status" value; callers compare with it by reference.
 */
public class ShoutcastInfo
{
    /**
     * Built once at class load; empty() returns this same object every time, so a reference test
     * against it holds.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server has a source connected (online). */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String name;

    /**
     * Parameters arrive in page order (current, status, peak, max, unique, bitrate, title), which
     * differs from the declaration order of the fields; each is assigned by name.
     */
    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String name)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses a status page, for example
     * {@code <html><body>3,1,10,32,2,128,Artist - Song, live</body></html>}: current listeners,
     * status, peak, max, unique listeners, bitrate and the song title, which may hold commas.
     *
     * @return the status, or null when the page does not have that form
     */
    public static ShoutcastInfo fromString(String page)
    {
        // A limit of 7 stops splitting after the sixth comma. For "3,1,10,32,2,128,Artist - Song,
        // live", fields[6] is "Artist - Song, live". A page with fewer than six commas yields
        // fewer than seven fields.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            // Trimming lets a value such as " 128" parse. A field that is not a number, such as ""
            // or "x", throws NumberFormatException, which is answered with null below.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()),
                                     Integer.parseInt(fields[1].trim()),
                                     Integer.parseInt(fields[2].trim()),
                                     Integer.parseInt(fields[3].trim()),
                                     Integer.parseInt(fields[4].trim()),
                                     Integer.parseInt(fields[5].trim()),
                                     fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The current song title; "" when there is none. */
    public String getName()
    {
        return name;
    }
}
