/*
 * Fills the owner's track-info fields for one item from fetched details, then removes dialog 3 and
 * shows dialog 2.
 */
package com.dev.app.amal.mahire;

final class TrackInfoDetailsCallback implements DetailsCallback {
    final Audio472232 owner;
    final AudioItem item;
    TrackInfoDetailsCallback(final Audio472232 m, final AudioItem audioItem) {
        owner = m;
        item = audioItem;
    }

    @Override
    public final void onDetails(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = owner.trackInfoAlbum =
                    owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the fields and flag are set, unlike the fallback task,
        // which calls it before filling them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
