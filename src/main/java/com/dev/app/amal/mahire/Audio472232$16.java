/*
 * Receives the metadata fetch result for one audio item and hands loaded info to the owner for
 * display.
 */
package com.dev.app.amal.mahire;

final class TrackInfoResultListener implements MetadataFetchTask.DialogListener {
    final Audio472232 owner;
    final AudioItem item;
    TrackInfoResultListener(final Audio472232 m, final AudioItem audioItem) {
        owner = m;
        item = audioItem;
    }

    @Override
    public final void onFetchResult(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }
}
