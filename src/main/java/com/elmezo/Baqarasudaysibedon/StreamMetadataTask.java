/*
 * Fetches a stream server's status page in the background and turns it into a StreamMetadata for
 * the listener. doInBackground derives the page URL from the stream URI, reads the whole body as
 * UTF-8 and hands it to parse. Every IOException, non-200 answer or malformed line ends in
 * StreamMetadata.empty(), so doInBackground never returns null.
 */
package com.elmezo.Baqarasudaysibedon;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status, executed with the stream's uri: the SHOUTCAST server of the
 * stream answers /7.html with one line,
 * {@code <body>currentListeners,status,peak,max,unique,bitrate,songtitle</body>}. Gives
 * StreamMetadata.empty() when the server cannot be reached or gives no such line.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    /**
     * This applies to both connecting and reading, so a server that stops answering gives the
     * empty status instead of blocking the task.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public StreamMetadataTask(TrackInfoListeners.StreamInfoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTCAST server answers a player's user agent with the stream itself, and a
            // browser's with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return StreamMetadata.empty();
                }
                return parse(readAll(connection.getInputStream()));
            } finally {
                // Runs after the non-200 return as well as after parse, so the connection is
                // released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The title is the last field and may itself hold commas; it comes HTML-escaped. */
    private static StreamMetadata parse(String page) {
        // Searching a lowercased copy also accepts <BODY>, while the substring below is cut from
        // the original so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start skips any </body> that comes before <body>. When start is -1 the
        // search runs from 0, and the check below rejects the page anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return StreamMetadata.empty();
        }
        // A limit of 7 leaves any commas of the title in the last field: "3,1,5,100,4,128,Song,
        // Part 2" gives seven fields with "Song, Part 2" last. Six fields mean no title, and fewer
        // are rejected.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 6) {
            return StreamMetadata.empty();
        }
        try {
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            // Html.fromHtml undoes the escaping, so &amp; becomes &.
            String title = fields.length == 7 ? Html.fromHtml(fields[6]).toString().trim() : "";
            return new StreamMetadata(values[0], values[1], values[2], values[3], values[4],
                    values[5], title);
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
