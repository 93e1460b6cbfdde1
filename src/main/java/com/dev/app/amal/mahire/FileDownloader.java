/*
 * Requests are Intents handled one at a time on the IntentService worker, while CANCEL is also
 * inspected on the main thread in onStartCommand. Both sides share cancelTimes, the volatile
 * current* fields and cancelled: a cancel flags the running request through cancelled and records
 * a time that onHandleIntent checks before starting later requests. download streams into the
 * .part file and reports progress at most every half second, and every outcome leaves as a local
 * broadcast carrying the request's URL and cache file name.
 */
package com.dev.app.amal.mahire;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, through a ".part" file renamed
 * on success. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 * CANCEL acts in onStartCommand on the main thread, so it reaches the running download.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.dev.app.amal.mahire.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Used both for connecting and for each single read, so a stalled server ends the download
     * with an IOException after 30 seconds.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Cancel times by URL: a request of that URL made at or before the time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The running request. Written on the worker, read by onStartCommand on the main thread; the
     * worker checks cancelled after each read, so a stalled read ends only at the read timeout.
     */
    private volatile String currentUrl;
    private volatile long currentTimestamp;
    /**
     * Reset to false at the start of each request; set only by onStartCommand when a cancel
     * matches the running one.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            final String url = intent.getStringExtra(EXTRA_FROM_URI);
            // Without a timestamp the cancel takes the current time, covering every request of
            // this URL enqueued so far.
            final long time = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (url != null)
            {
                // Nothing in this class removes an entry, so the time stays and also catches
                // queued requests with an equal or earlier timestamp.
                cancelTimes.put(url, time);
                // For example a request stamped 100 is stopped by a cancel at 150, while a request
                // stamped 200, enqueued after that cancel, still runs.
                if (url.equals(currentUrl) && currentTimestamp <= time)
                {
                    cancelled = true;
                }
            }
        }
        // The CANCEL intent is still queued, and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (ACTION_CANCEL.equals(request.getAction()))
        {
            return;
        }
        final String url = request.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which is at or before any recorded cancel time for the
        // URL.
        final long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // In this order, so that a cancel either finds the request running or is found below.
        cancelled = false;
        currentTimestamp = timestamp;
        currentUrl = url;
        try
        {
            final Long cancelTime = cancelTimes.get(url);
            if (cancelTime != null && timestamp <= cancelTime)
            {
                send(broadcast("CANCELLED", request));
                return;
            }
            download(request, url);
        }
        finally
        {
            // Clearing the URL means a cancel arriving after this request ends only records a time
            // and flags nothing.
            currentUrl = null;
        }
    }

    private void download(Intent request, String url)
    {
        final String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // The destination appears only once the whole body is written, since the bytes go to this
        // sibling file first.
        final File part = new File(toPath + ".part");
        send(broadcast("DOWNLOADING", request).putExtra(EXTRA_TO_PATH, toPath));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any other status, including 206 or a 3xx the connection did not follow, becomes an
            // ERROR carrying the code and message.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
            }
            final String type = mimeType(connection.getContentType());
            final ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type))
            {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            // getContentLength gives -1 when the length is unknown or too large for an int, so
            // total is then 0 in the PROGRESS broadcasts.
            final long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
            // from boot.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                final byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel ends the loop once the
                // current read returns, and nothing more is written.
                while (!cancelled && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgress = now;
                        send(broadcast("PROGRESS", request).putExtra(EXTRA_TO_PATH, toPath)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled)
            {
                // The partial file is dropped before any rename, so a cancelled download leaves an
                // existing file at toPath untouched.
                part.delete();
                send(broadcast("CANCELLED", request));
                return;
            }
            // An older copy at the destination is replaced.
            final File target = new File(toPath);
            target.delete();
            // A failed rename throws into the catch below, which deletes the .part file and
            // reports ERROR.
            if (!part.renameTo(target))
            {
                throw new IOException(getString(R.string.unable_to_save_download, toPath));
            }
            // All request extras go along (autoplay, its intent, the path...): the service
            // passes them on.
            send(broadcast("DOWNLOADED", request).putExtras(request));
        }
        catch (IOException e)
        {
            part.delete();
            // A cancel while a read blocks may surface as an IOException, such as the read
            // timeout; it is then reported as CANCELLED, not ERROR.
            if (cancelled)
            {
                send(broadcast("CANCELLED", request));
            }
            else
            {
                final String message = e.getMessage();
                // Falls back to the exception's toString when it has no message, so the extra is
                // never null.
                send(broadcast("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, (message != null) ? message : e.toString()));
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html".
     */
    private static String mimeType(String contentType)
    {
        if (contentType == null)
        {
            return "";
        }
        final int end = contentType.indexOf(';');
        return ((end >= 0) ? contentType.substring(0, end) : contentType).trim().toLowerCase(Locale.US);
    }

    private static Intent broadcast(String result, Intent request)
    {
        // Actions are BROADCAST plus the result, such as "PROGRESS"; every broadcast carries the
        // request's FROM_URI and AUDIO_CACHE_FILENAME so a receiver can match it to its entry.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
