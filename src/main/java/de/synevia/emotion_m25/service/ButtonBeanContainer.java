package de.synevia.emotion_m25.service;

import de.synevia.emotion_m25.helpers.JSONParseObject;

/**
 * The buttons of the info menu as read from their JSON asset (named by
 * R.string.appButtonsFileName): { "buttons": [ { "btnID": "0", "title": ..., "image": ... } ] }.
 * Fields are filled by Gson from the JSON by name, so renaming them breaks parsing.
 */
public class ButtonBeanContainer implements JSONParseObject {

    private SingleButtonBean[] buttons;

    public SingleButtonBean[] getButtons() {
        return buttons;
    }

    public static class SingleButtonBean {
        /** The index ServiceMainFragment.onItemSelected switches on, as text. */
        private String btnID;
        private String title;
        /** Asset path of the symbol, e.g. "info_icons/manual.png". */
        private String image;

        public String getBtnID() {
            return btnID;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }
    }
}
