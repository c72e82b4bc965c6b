package com.renrelin.bts;

/**
 * Replaces dialog 3 with dialog 2, filled from the item plus any track info found.
 */
final class Audio249363$17 implements TrackInfoListener {
    final Audio249363 this$0;
    final AudioItem val$item;

    Audio249363$17(Audio249363 audio249363, AudioItem audioitem) {
        this$0 = audio249363;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio249363.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves the fields as empty strings, so the views never receive null for
        // them.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio249363.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are set and the views updated.
        Audio249363.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
