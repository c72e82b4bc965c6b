/*
 * Fills the activity's track info fields from the item's own title and description alone, blanking
 * artist, album, year and Shoutcast text, then refreshes the views and shows the info dialog.
 */
package com.renrelin.bts;

final class ItemInfoFallback implements Runnable {
    final Audio249363 activity;
    final AudioItem item;

    ItemInfoFallback(Audio249363 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio249363.clearTrackInfo(activity);
        Audio249363.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views refresh only after every field is set, so none shows a value left from an
        // earlier track.
        Audio249363.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
