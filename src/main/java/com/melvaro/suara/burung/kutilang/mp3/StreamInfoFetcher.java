package com.melvaro.suara.burung.kutilang.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its SHOUTcast status page, the stream URL + "/7.html".
 */
final class StreamInfoFetcher {
    /** Error codes for Listener.onError: a page not in the status form, no answer, an HTTP error */
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_NO_CONNECTION = -2;
    static final int ERROR_HTTP = -3;

    interface Listener {
        void onStreamInfo(TrackInfo info);

        /**
         * Called on the thread that fetches; html is null when no page came.
         */
        void onError(String html, int errorCode);
    }

    private StreamInfoFetcher() {
    }

    /**
     * Fetches and parses the status page. Errors go to the listener on the calling thread.
     *
     * @return the stream's status, or TrackInfo.none() after an error
     */
    static TrackInfo fetch(String streamUrl, Listener listener) {
        HttpURLConnection connection = null;
        try {
            String url = streamUrl.endsWith("/") ? streamUrl + "7.html" : streamUrl + "/7.html";
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A SHOUTcast server sends the stream itself to a client that is not a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                listener.onError(read(connection.getErrorStream()), ERROR_HTTP);
                return TrackInfo.none();
            }
            String html = read(connection.getInputStream());
            TrackInfo info = TrackInfo.parse(html);
            if (info == null) {
                listener.onError(html, ERROR_BAD_PAGE);
                return TrackInfo.none();
            }
            return info;
        } catch (IOException e) {
            listener.onError(null, ERROR_NO_CONNECTION);
            return TrackInfo.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the whole text of the stream, or null for no stream
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
