package com.renrelin.bts;

/**
 * Fallback that shows only the item's title and description. Unlike the listener version,
 * prepareTrackInfoDialog runs before the fields are filled.
 */
final class Audio249363$18 implements Runnable {
    final Audio249363 this$0;
    final AudioItem val$item;

    Audio249363$18(Audio249363 audio249363, AudioItem audioitem) {
        this$0 = audio249363;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio249363.clearTrackInfo(this$0);
        Audio249363.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio249363.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
