package com.melvaro.suara.burung.kutilang.mp3;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the SHOUTcast status page of a live stream tells: on air or not, its listeners, its bitrate
 * and the song playing.
 */
final class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Non-zero while a source is on air */
    int status;
    int listeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    /**
     * The info with nothing known, the one instance callers compare with.
     */
    static TrackInfo none() {
        return NONE;
    }

    /**
     * Parses a status page (7.html), whose body holds "current listeners,status,peak listeners,
     * max listeners,unique listeners,bitrate,song title"; the song title may hold commas itself.
     *
     * @return the info, or null for a page not in that form
     */
    static TrackInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.listeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is HTML text: "&amp;" stands for "&"
        info.streamTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
