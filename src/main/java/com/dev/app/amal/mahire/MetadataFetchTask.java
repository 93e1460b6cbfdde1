/*
 * doInBackground derives the status-page URL from the stream URL, fetches it with ten-second
 * timeouts and parses it through ShoutcastInfo.fromString; every failure returns null and leaves a
 * code in error. onPostExecute, on the UI thread, turns that null into the listener's two calls,
 * and read stops early when the task is cancelled.
 */
package com.dev.app.amal.mahire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page /7.html at a live stream's host and port. The listener gets
 * the parsed status, or on failure onError with the stream's URL followed by onResult(empty()),
 * so the info dialog still opens.
 */
public class MetadataFetchTask extends InfoFetchTask<String, ShoutcastInfo>
{
    /** Receives the result on the UI thread. */
    public interface DialogListener
    {
        void onResult(ShoutcastInfo info);

        /**
         * @param url  the stream URL whose status page failed
         * @param code -1 when the page could not be read, -3 when it could not be parsed, or the
         *             HTTP status when the server answered with another than 200
         */
        void onError(String url, int code);
    }

    private static final int ERROR_UNREADABLE = -1;
    private static final int ERROR_MALFORMED = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final DialogListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(DialogListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        // Kept in a field because onPostExecute reports it to onError.
        url = urls[0];
        try
        {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Shoutcast v1 sends the page only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                {
                    // For example a 404 reaches onError as 404; real HTTP codes are positive, so
                    // they never clash with the negative codes.
                    error = status;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.fromString(read(connection.getInputStream()));
                if (info == null)
                {
                    error = ERROR_MALFORMED;
                }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // A malformed stream URL lands here too, since MalformedURLException is an
            // IOException.
            error = ERROR_UNREADABLE;
            return null;
        }
    }

    /** Reads the page, giving up when the task is cancelled. */
    private String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // After a cancel the partial page is still parsed, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so the listener gets nothing.
        while (!isCancelled() && (count = in.read(buffer)) != -1)
        {
            page.write(buffer, 0, count);
        }
        in.close();
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null)
        {
            // error is read only here, on the null path, so its value after a successful parse
            // does not matter.
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
