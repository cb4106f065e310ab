package com.weldatro.anasheedmsharyafasy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, 7.html at the root of the
 * stream's address, and reports them on the main thread. Any failure reports
 * StreamMetadata.empty().
 */
public class HtmlLoadTask extends TrackInfoTask<String, StreamMetadata> {

    public interface Listener {
        void onLoaded(StreamMetadata metadata);
    }

    /**
     * The page is one short line. A server that answers with the stream itself is not read past
     * this.
     */
    private static final int MAX_PAGE_LENGTH = 8192;

    private final Listener listener;

    public HtmlLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String uri = (params != null && params.length > 0) ? params[0] : null;
        if (uri == null || uri.length() == 0) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            // "http://host:8000/;stream.mp3" gives "http://host:8000/7.html"
            URL url = new URL(new URL(uri), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends its status page only to browsers; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while (!isCancelled() && page.length() < MAX_PAGE_LENGTH
                        && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            return StreamMetadata.parse(page.toString());
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            listener.onLoaded(metadata != null ? metadata : StreamMetadata.empty());
        }
    }
}
