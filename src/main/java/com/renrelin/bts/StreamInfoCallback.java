/*
 * Relays a StreamMetadataTask's outcome for one AudioItem to its Audio249363: a result opens the
 * track info dialog, and some errors record the failed stream uri on the activity.
 */
package com.renrelin.bts;

final class StreamInfoCallback implements StreamMetadataTask.Callback {
    final Audio249363 activity;
    final AudioItem item;

    StreamInfoCallback(Audio249363 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // On failure the task calls this right after onError with LoadResult.empty(), so the
        // dialog still opens.
        Audio249363.showTrackInfoDialog(activity, item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only these two codes keep the stream's uri in lastBad7HtmlUri; all other codes are
        // dropped.
        switch (code) {
            case StreamMetadataTask.ERROR_NOT_7HTML:
            case StreamMetadataTask.ERROR_NO_ANSWER:
                activity.lastBad7HtmlUri = uri;
                break;
            default:
                break;
        }
    }
}
