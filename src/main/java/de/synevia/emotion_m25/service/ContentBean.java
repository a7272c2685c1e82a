package de.synevia.emotion_m25.service;

import java.util.ArrayList;

import de.synevia.emotion_m25.helpers.JSONParseObject;

/**
 * The quick manual as read from its JSON asset (named by R.string.quickmanualFileName):
 * { "title": ..., "video": ..., "manual": [ { "id": ..., "title": ..., "pages": [ ... ] } ] }.
 * Fields are filled by Gson from the JSON by name, so renaming them breaks parsing.
 */
public class ContentBean implements JSONParseObject {

    private String title;
    /** Played from the topic list's header; may be empty. */
    private String video;
    private Topic[] manual;

    public String getTitle() {
        return title;
    }

    public Topic[] getManual() {
        return manual;
    }

    public boolean hasVideo() {
        return video != null && !video.isEmpty();
    }

    public String getVideoPath() {
        return video;
    }

    /**
     * The topics of the action bar's topic spinner: those with pages. A topic without pages (the
     * safety info, shown as HTML) is reached from the topic list only.
     */
    public Topic[] getActionBarItems() {
        ArrayList<Topic> items = new ArrayList<>();
        for (Topic topic : manual) {
            if (topic.getPages() != null && topic.getPages().length > 0)
                items.add(topic);
        }
        return items.toArray(new Topic[0]);
    }

    /**
     * Returns null when no topic has that id.
     */
    public Topic findTopicById(String id) {
        for (Topic topic : manual) {
            if (topic.getId().equals(id))
                return topic;
        }
        return null;
    }

    public static class Topic {
        private String id;
        private String title;
        private Page[] pages;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Page[] getPages() {
            return pages;
        }

        /** Shown by the action bar's topic spinner. */
        @Override
        public String toString() {
            return title;
        }
    }

    public static class Page {
        private String title;
        /** File name of the page's picture under the assets' quickman_img/. */
        private String file;
        /** Printed page number; null hides it. */
        private String pageNum;
        /** Played when the page is tapped; may be empty. */
        private String video;
        /** Id of the topic the link button jumps to; empty or missing means no link. */
        private String linkTopic;
        private int linkPage;
        private ZoomableArea[] zooms;

        public String getTitle() {
            return title;
        }

        public String getFile() {
            return file;
        }

        /** The picture's asset path, e.g. "quickman_img/p1.png". */
        public String getPath() {
            return "quickman_img/" + file;
        }

        public String getPageNum() {
            return pageNum;
        }

        public boolean hasVideo() {
            return video != null && !video.isEmpty();
        }

        public String getVideoPath() {
            return video;
        }

        public boolean hasLink() {
            return linkTopic != null && !linkTopic.isEmpty();
        }

        public String getLinkTopic() {
            return linkTopic;
        }

        public int getLinkPage() {
            return linkPage;
        }

        public ZoomableArea[] getZooms() {
            return zooms;
        }
    }

    /**
     * An area of a page's picture that a tap zooms into, in pixels of the manual's picture size
     * (ManualActivity.MANUAL_IMAGE_WIDTH x MANUAL_IMAGE_HEIGHT).
     */
    public static class ZoomableArea {
        private int x;
        private int y;
        private int w;
        private int h;

        /**
         * The area as fractions of the picture's width (x, w) and height (y, h), with the
         * picture's aspect (width / height).
         */
        public ScaleDimensions getScaleDimensions() {
            ScaleDimensions d = new ScaleDimensions();
            d.x = x / (float) ManualActivity.MANUAL_IMAGE_WIDTH;
            d.w = w / (float) ManualActivity.MANUAL_IMAGE_WIDTH;
            d.y = y / (float) ManualActivity.MANUAL_IMAGE_HEIGHT;
            d.h = h / (float) ManualActivity.MANUAL_IMAGE_HEIGHT;
            d.aspect = (float) ManualActivity.MANUAL_IMAGE_ASPECT;
            return d;
        }

        public static class ScaleDimensions {
            public float x, y, w, h, aspect;
        }
    }
}
