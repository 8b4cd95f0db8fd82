package com.ixlerel.dev2092.app59576;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page ("/7.html") and reads the seven figures on it:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title. Executed with the stream's uri.
 */
public class ShoutcastInfoTask extends InfoTask<String, ShoutcastMetadata> {

    /** Error code: the status page could not be read. */
    static final int ERROR_READ = -1;
    /** Error code: the status page was read but does not hold the seven figures. */
    static final int ERROR_PARSE = -3;

    /** Receives the lookup's outcome on the UI thread. */
    public interface LookupListener {
        /** Called with the figures, or with {@link ShoutcastMetadata#empty()} after an error. */
        void onResult(ShoutcastMetadata result);

        /** Called before onResult when the lookup of the stream uri failed with one of the codes. */
        default void onError(String uri, int code) {
        }
    }

    private final LookupListener listener;
    private String uri;
    private int error;

    public ShoutcastInfoTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        // Kept in a field because onPostExecute passes it to onError; only the first uri given to
        // execute is read.
        uri = uris[0];
        String page;
        try {
            page = readPage(new URL(new URL(uri), "/7.html"));
        } catch (IOException e) {
            error = ERROR_READ;
            return null;
        }
        // The body is "current,status,peak,max,unique,bitrate,song"; the song may hold commas.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            // A page with fewer than seven comma-separated parts, such as an error page, is a
            // parse error and not a crash.
            if (fields.length == 7) {
                return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // falls through to the parse error
        }
        // Reached both when the count of parts is wrong and when a figure is not a whole number.
        error = ERROR_PARSE;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        if (result == null) {
            // error is set on both paths that return null, so the code passed here is never the
            // initial 0.
            listener.onError(uri, error);
            result = ShoutcastMetadata.empty();
        }
        listener.onResult(result);
    }

    /** Reads at most 4 KB: a server that takes the request for a listener sends the stream. */
    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // The server answers with the stream instead of the page unless it sees a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each wait is capped at 10 s, so a silent server cannot hold the task open for
            // longer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            char[] buffer = new char[4096];
            int length = 0;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                int n;
                // Stops when the buffer is full or read returns -1 at the end of the stream.
                while (length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                }
            }
            // A page longer than 4096 chars is cut there, which usually ends in ERROR_PARSE or a
            // shortened song title.
            return new String(buffer, 0, length);
        } finally {
            // In finally, so the connection is also released when connecting or reading throws.
            connection.disconnect();
        }
    }
}
