package com.weldatro.anasheedmsharyafasy;

/**
 * A live stream's figures, as its server's status page 7.html gives them. empty() is one shared
 * instance that the activity compares by reference to mean "no figures".
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }

    /**
     * Parses a 7.html page. Its body holds one line,
     * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle",
     * where status 1 means the source is on the air. The song title may hold commas itself, so
     * the line is split into seven parts at most. A page of any other form gives empty().
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        String text = html;
        // Only the body counts: a title in the head would otherwise run into the figures
        String lower = text.toLowerCase();
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            if (start < 0) {
                return EMPTY;
            }
            int end = lower.indexOf("</body", start);
            text = text.substring(start + 1, end >= 0 ? end : text.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] parts = text.split(",", 7);
        if (parts.length < 6) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.online = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        if (parts.length > 6) {
            metadata.streamTitle = decodeEntities(parts[6].trim());
        }
        return metadata;
    }

    /**
     * Servers escape the song title as HTML. &amp; goes last so "&amp;lt;" stays "&lt;".
     */
    private static String decodeEntities(String s) {
        return s.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
