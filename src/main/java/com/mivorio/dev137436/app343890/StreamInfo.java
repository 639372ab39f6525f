package com.mivorio.dev137436.app343890;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a stream's server and the title on air. The shared empty instance marks "no info".
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)");

    final int serverStatus;
    final int currentListeners;
    final int listenerLimit;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    StreamInfo(int serverStatus, int currentListeners, int listenerLimit, int peakListeners,
               int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared empty instance; callers compare with ==.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a Shoutcast v1 /7.html page, "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" as the
     * body of an html page (the server puts a meta tag before it) or bare. The song title is
     * everything after the sixth comma. A malformed line gives empty().
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        Matcher body = BODY.matcher(html);
        String line = body.find() ? body.group(1).trim() : html.trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            int current = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peak = Integer.parseInt(fields[2].trim());
            int max = Integer.parseInt(fields[3].trim());
            Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            return new StreamInfo(status, current, max, peak, max, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
