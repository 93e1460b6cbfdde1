/*
 * Runs TrackInfo.read off the main thread and delivers the result to the callback on the main
 * thread. The lambda it passes points the retriever at the asset's slice of the packaged file by
 * descriptor, offset and length.
 */
package com.dev.app.amal.mahire;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task closes the descriptor it is given. When the tags
 * cannot be read the callback gets null, so the info dialog still opens with the item's fields.
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo>
{
    private final DetailsCallback callback;

    public AssetInfoTask(DetailsCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds)
    {
        AssetFileDescriptor afd = afds[0];
        try
        {
            return TrackInfo.read(retriever ->
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        finally
        {
            // The finally closes the descriptor whether reading succeeds or throws; a failed close
            // is only printed.
            try
            {
                afd.close();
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
