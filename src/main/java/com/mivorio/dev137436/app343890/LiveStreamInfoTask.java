/*
 * Fetches the /7.html status page from the server of a stream URL given as params[0], reads the
 * whole body as UTF-8 text and hands it to StreamInfo.parse.
 */
package com.mivorio.dev137436.app343890;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page, /7.html, of a live stream's server. Any failure gives
 * StreamInfo.empty().
 */
class LiveStreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 10000;

    LiveStreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the stream's protocol, host and port but drops its path and query; getPort()
            // is -1 when the URL names no port, and the new URL then uses the protocol's default
            // port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            // A non-HTTP protocol makes this cast throw ClassCastException, which the
            // RuntimeException catch turns into an empty result.
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 servers only answer /7.html to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder body = new StringBuilder();
            // For an HTTP status of 400 or more, getInputStream throws IOException.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
            }
            return StreamInfo.parse(body.toString());
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
