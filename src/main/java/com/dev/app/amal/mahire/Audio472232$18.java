/*
 * Shows dialog 2 for one item with only its title and description, blanking the other fields,
 * after removing dialog 3.
 */
package com.dev.app.amal.mahire;

final class TrackInfoFallbackTask implements Runnable {
    final Audio472232 owner;
    final AudioItem item;
    TrackInfoFallbackTask(final Audio472232 m, final AudioItem audioItem) {
        owner = m;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields are filled, the reverse of the
        // details callback's order.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum =
                owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
