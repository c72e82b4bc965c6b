package com.renrelin.bts;

/**
 * The figures of a Shoutcast server's /7.html page. The shared empty() instance stands for "no
 * metadata" and is compared by reference.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Parses the body of /7.html, "currentListeners,streamStatus,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle" inside html tags; the title may hold commas. Returns
     * null when the text is not such a page.
     */
    static LoadResult parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
