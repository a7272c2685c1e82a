package de.synevia.emotion_m25.service;

import java.util.ArrayList;
import java.util.List;

import de.synevia.emotion_m25.helpers.JSONParseObject;

/**
 * The error codes of the wheels as read from a JSON asset: { "codes": [ { "id": 1, ... } ] }.
 * Fields are filled by Gson from the JSON by name, so renaming them breaks parsing.
 */
public class ErrorCodeContainer implements JSONParseObject {

    private List<ErrorCode> codes;

    public List<ErrorCode> getCodes() {
        if (codes == null)
            codes = new ArrayList<>();
        return codes;
    }

    /**
     * Ids are compared as bytes, so id 200 in the file matches the byte (byte) 200. Returns null
     * when no code has that id.
     */
    public ErrorCode getCodeById(byte id) {
        for (ErrorCode code : getCodes()) {
            if ((byte) code.getId() == id)
                return code;
        }
        return null;
    }

    public static class ErrorCode {
        /** Prefix that makes an asset path a URL for Picasso. */
        private static final String ASSET_URL = "file:///android_asset/";

        private int id;
        private String name;
        private String description;
        private String solution;
        /** true for an error, false for a warning */
        private boolean error;
        /** Shown when the code comes in; one %s takes the side ("left" or "right"). */
        private String liveMessage;
        /** One line in the error memory list. */
        private String historyMessage;
        /** Asset path of the picture, e.g. "errorcodes/e01.png"; may be empty. */
        private String image;
        /** Further information; the link button shows only when set. */
        private String link;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getSolution() {
            return solution;
        }

        public boolean isError() {
            return error;
        }

        public String getLiveMessage() {
            return liveMessage;
        }

        public String getHistoryMessage() {
            return historyMessage;
        }

        public boolean hasLink() {
            return link != null && !link.isEmpty();
        }

        /**
         * The picture as an asset URL, e.g. "file:///android_asset/errorcodes/e01.png", or "" when
         * the code has none.
         */
        public String getFullPath() {
            if (image == null || image.isEmpty())
                return "";
            return ASSET_URL + image;
        }
    }
}
