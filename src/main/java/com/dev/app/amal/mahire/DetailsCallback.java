package com.dev.app.amal.mahire;

/**
 * Receives the tags that AssetInfoTask or UrlInfoTask read, on the UI thread.
 */
public interface DetailsCallback
{
    /**
     * @param info the tags as read, or null when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
