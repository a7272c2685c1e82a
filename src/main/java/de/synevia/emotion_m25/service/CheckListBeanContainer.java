package de.synevia.emotion_m25.service;

import de.synevia.emotion_m25.helpers.JSONParseObject;

/**
 * The check lists as read from their JSON asset (named by R.string.checkListsFileName):
 * { "lists": [ { "id": ..., "title": ..., "description": ..., "sections": [ { "sectionTitle": ...,
 * "sectionValues": [ { "value": ..., "infoIntent": ... } ] } ] } ] }.
 * Fields are filled by Gson from the JSON by name, so renaming them breaks parsing.
 */
public class CheckListBeanContainer implements JSONParseObject {

    private ListBean[] lists;

    public ListBean[] getLists() {
        return lists;
    }

    public static class ListBean {
        /** Names the saved state, "list_" + id. */
        private String id;
        private String title;
        /** HTML */
        private String description;
        private SectionBean[] sections;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public SectionBean[] getSections() {
            return sections;
        }
    }

    public static class SectionBean {
        private String sectionTitle;
        private ValueBean[] sectionValues;

        public String getSectionTitle() {
            return sectionTitle;
        }

        public ValueBean[] getSectionValues() {
            return sectionValues;
        }
    }

    public static class ValueBean {
        private String value;
        /** Asset file name of a PDF with more information; empty means no info button. */
        private String infoIntent;

        public String getValue() {
            return value;
        }

        public String getInfoIntent() {
            return infoIntent;
        }
    }
}
