package de.synevia.emotion_m25.service;

/**
 * One field of the personal data form, read by Gson from the asset named by personalDataFileName.
 * The id names the stored preference (pref_key_personal_data_ + id) and decides the input type.
 */
public class FormField {

    private String id;
    private String title;
    private String hint;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }
}
