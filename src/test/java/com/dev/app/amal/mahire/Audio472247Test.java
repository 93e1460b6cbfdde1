/*
 * Checks which stream-info failures Audio472247 remembers. A local HttpServer on a free port
 * answers /7.html with a body that is not a status page, using a status code the test can change.
 * An AtomicInteger counts the requests, because the handler runs on the server's own thread. The
 * info dialog is driven four times for one STREAM item, and the count shows which attempts reached
 * the page.
 */
package com.dev.app.amal.mahire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio472247's own stream-info listener (MetadataFetchTaskCallback) remembers a stream only for
 * the error codes -1 and -3, so a status page that answers with an HTTP error is asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class Audio472247Test
{
    @Test
    public void onlyAnUnreadableOrMalformedStatusPageIsNotAskedAgain() throws Exception
    {
        AtomicInteger requests = new AtomicInteger();
        // A one-element array rather than a local int, so the lambda can read the value the test
        // changes later.
        int[] status = {500};
        // Port 0 lets the system pick a free port, read back through getAddress when building the
        // item's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            requests.incrementAndGet();
            byte[] body = "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            ScreenHost host = new ScreenHost();
            Audio472247 screen = (Audio472247) host.launch(Audio472247.class);
            // The item points at this server's host and port, so the screen's status-page request
            // reaches the /7.html handler.
            AudioItem radio = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream",
                    "Radio", "On the air", AudioItem.Type.STREAM);

            // HTTP 500 (code 500): not remembered, so the next request reads the page again
            showTrackInfo(host, screen, radio);
            showTrackInfo(host, screen, radio);
            // Both attempts reached the server, so the 500 answer was not remembered.
            assertEquals(2, requests.get());

            // a page that is no status page (code -3): remembered, the next request shows the
            // item at once without reading the page
            status[0] = 200;
            showTrackInfo(host, screen, radio);
            showTrackInfo(host, screen, radio);
            // Of the two attempts answered with 200, only the first reached the server: three
            // requests in all, with the fourth attempt served from memory.
            assertEquals(3, requests.get());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        }
        finally
        {
            server.stop(0);
        }
    }

    // What the context menu's "track info" does for a row: the item waits, dialog 3 fetches
    private static void showTrackInfo(ScreenHost host, Audio472247 screen, AudioItem item)
    {
        // Set before showDialog, since the getting-info dialog is what fetches the waiting item.
        screen.pendingTrackItem = item;
        screen.showDialog(Audio472247.DIALOG_ID_GETTING_INFO);
        host.settle(500);
    }
}
