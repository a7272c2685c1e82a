package de.synevia.emotion_m25.service;

import de.synevia.emotion_m25.helpers.JSONParseObject;

/**
 * Interface for classes with capabilities to create Objects from JSONObjects
 */
public interface JSONConsumingActivity<T extends JSONParseObject> {

    /**
     * Callback for receiving the JSONObject from another activity
     */
    T initJSONObject();
}
