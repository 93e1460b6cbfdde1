package com.dev.app.amal.mahire;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: an http(s) URL or a file
 * path. When the tags cannot be read the callback gets null, so the info dialog still opens with
 * the item's fields.
 */
public class UrlInfoTask extends InfoFetchTask<String, TrackInfo>
{
    private final DetailsCallback callback;

    public UrlInfoTask(DetailsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws for an address or file the decoder cannot read
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
