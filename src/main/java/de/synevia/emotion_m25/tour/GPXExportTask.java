/*
 * Builds a GPX track from a tour's trackpoints on a background thread, writes it under the app
 * cache's gpxExport folder and reports the file, or a failure, to the listener once the task
 * finishes.
 */
package de.synevia.emotion_m25.tour;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import de.synevia.gpx.simple.GPXCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPXExportTask extends AsyncTask<Tour, Integer, File> {

	private Context mContext;
	private GPXExportInterface mInterface;
	
	public GPXExportTask(Context context, GPXExportInterface gpxExportInterface){
		mContext = context;
		mInterface = gpxExportInterface;
	}
	
	private File createGPXFile(Tour tour){
		try{
			GPXCreator gpxCreator = new GPXCreator(null);
			// Each run of characters other than ASCII letters and digits becomes one underscore,
			// e.g. "Lake Loop!" gives "Lake_Loop_".
			gpxCreator.openNewTrkSegWithName(tour.getTourName().replaceAll("[^a-zA-Z0-9]+", "_"));
			
			for(Location location : tour.getTrackpoints()){
				gpxCreator.addTrkptElement(location, false, true, true);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
			File gpxExportDir = new File(mContext.getCacheDir(), "gpxExport");
			// Tour name plus the start time formatted as day, month, four-digit year, cleaned the
			// same way below.
			String fileName = (tour.getTourName() + "_" + sdf.format(new Date(tour.getStartTime())));
			fileName = fileName.replaceAll("[^a-zA-Z0-9]+", "_");
			File gpxFile = new File(gpxExportDir, fileName + ".gpx");
			gpxCreator.writeToFile(gpxFile);
			return gpxFile;
		}catch(Exception e){
			// Any exception, including a null tour name, yields null and so leads to exportFailed.
			return null;
		}
	}

	@Override
	protected File doInBackground(Tour... params) {
		File gpxFile = null;
		// Only the first tour is exported.
		if(params.length > 0){
			gpxFile = createGPXFile(params[0]);
		}
		return gpxFile;
	}
	
	 @Override
     protected void onPostExecute(File result) {
		 if(result != null){
			 mInterface.exportSucceeded(result);
		 }else{
			 mInterface.exportFailed();
		 }
     }

	 @Override
	 protected void onProgressUpdate(Integer... progress) {
	 }
	 
}
