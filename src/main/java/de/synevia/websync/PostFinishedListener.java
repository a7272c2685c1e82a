package de.synevia.websync;

/**
 * Listener informs the caller whether a post request was successful or not
 *
 */
public interface PostFinishedListener {
	void onRequestSucceeded(String result);
	void onRequestError(String message);
}
