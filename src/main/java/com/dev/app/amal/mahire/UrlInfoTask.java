/*
 * Reads the tags of one URI off the main thread and hands the result, which may be null, to the
 * DetailsCallback given at construction. http and https addresses use the setDataSource overload
 * that takes headers, passed an empty map; any other string goes to the path overload.
 */
package com.dev.app.amal.mahire;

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
        // Only the first URI is read; any further arguments are ignored.
        String uri = uris[0];
        return TrackInfo.read(retriever ->
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
        });
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
