/*
 * A plain mutable record of four strings for one video, filled through its setters one field at a
 * time; it does no checks and every field starts as null.
 */
package com.belmelio.epilepsyjournal.YouTubeHelper;

/**
 * One video of a YouTube playlist, as read by YouTubeConnectorVideos.
 */
public class VideoItem {
    private String title;
    private String description;
    private String thumbnailURL;
    /**
     * Kept as given: a getter returns null until its matching setter has run.
     */
    private String id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
