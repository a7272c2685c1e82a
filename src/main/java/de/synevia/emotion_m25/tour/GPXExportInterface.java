package de.synevia.emotion_m25.tour;

import java.io.File;

/**
 * Callbacks are delivered from GPXExportTask.onPostExecute, so they run on the UI thread.
 */
public interface GPXExportInterface {

	/**
	 * Called when GPXExportTask finished with success
	 * @param gpxFile
	 */
	void exportSucceeded(File gpxFile);
	
	/**
	 * Called when GPXExportTask finished with failure
	 */
	void exportFailed();

}
