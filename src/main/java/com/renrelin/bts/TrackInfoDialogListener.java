/*
 * Copies the tags read for one AudioItem, with its title and description, into the activity's
 * track info fields, then refreshes the views and shows dialog 2.
 */
package com.renrelin.bts;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio249363 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio249363 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio249363.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null TrackInfo means the tags could not be read; those fields then become empty
            // strings, not null.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio249363.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Fields and views are filled first, so the dialog opens showing this item's values.
        Audio249363.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
