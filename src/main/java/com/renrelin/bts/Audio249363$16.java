package com.renrelin.bts;

/**
 * Result handler for the metadata lookup of one item. A success opens the track info dialog for
 * that item.
 */
final class Audio249363$16 implements StreamMetadataTask.Callback {
    final Audio249363 this$0;
    final AudioItem val$item;

    Audio249363$16(Audio249363 audio249362, AudioItem audioitem) {
        this$0 = audio249362;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LoadResult streammetadata) {
        Audio249363.showTrackInfoDialog(this$0, val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message text in lastHtml; all other codes are
        // dropped.
        switch (i) {
            case -3:
            case -1:
                this$0.lastHtml = s;
                break;
            default:
                break;
        }
    }
}
