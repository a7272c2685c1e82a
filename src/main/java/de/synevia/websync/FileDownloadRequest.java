/*
 * Downloads each DownloadInfoTuple in turn on the AsyncTask background thread, writing it to
 * folder plus filename, and then reports back on the UI thread. Progress goes through
 * onProgressUpdate to the optional progress listener. onPostExecute checks that every recorded
 * path exists and calls the finished listener, which is used without a null check. setPostValues
 * and setConnectionTimeout only count if called before execute, since doInBackground reads the
 * fields. A non-null post list makes every request a form-encoded POST.
 */
package de.synevia.websync;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadRequest extends AsyncTask<DownloadInfoTuple, Integer, List<String>>{
	
	private List<NameValuePair> mPostValues;
	private DownloadFinishedListener mPostListener;
	private DownloadProgressUpdateListener mProgressListener;
	/**
	 * Connect timeout in milliseconds; it limits only the connect phase, not reads.
	 */
	private int connectionTimeout = 6000;
	
	public FileDownloadRequest(DownloadFinishedListener postListener, DownloadProgressUpdateListener progressListener){
		this.mPostListener = postListener;
		this.mProgressListener = progressListener;
	}
	
	public void setPostValues(List<NameValuePair> values){
		this.mPostValues = values;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public void setConnectionTimeout(int timeout){
		this.connectionTimeout = timeout;
	}
	
	/**
	 * Builds "a=1&b=2" with names and values URL encoded. It reads the mPostValues field, not the parameter,
	 * and returns an empty string for an empty list.
	 */
	private String getPostValuesAsString(List<NameValuePair> values){
		String retval = "";
		boolean first = true;
		for(NameValuePair pair : mPostValues){
			if(first){
				retval="";
				first = false;
			}else{
				retval+="&";
			}
			retval+=Uri.encode(pair.getName())+"="+Uri.encode(pair.getValue());
		}
		return retval;
	}
	
	@Override
	protected List<String> doInBackground(DownloadInfoTuple... params) {
		HttpURLConnection urlConnection = null;
		List<String> result = new ArrayList<String>();
		
		try{
			for(DownloadInfoTuple tuple : params){
				InputStream input = null;
				URL url = new URL(tuple.getUrl());
				String fileName = tuple.getFilename();
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setConnectTimeout(connectionTimeout);
				if(mPostValues != null){
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
					// Content-Length counts the encoded bytes: pairs (a,1) and (b,"x y") give
					// "a=1&b=x%20y", which is 11 bytes.
					byte[] postDataBytes = getPostValuesAsString(mPostValues).getBytes("UTF-8");
					urlConnection.addRequestProperty("Content-Length", ""+postDataBytes.length);
					urlConnection.addRequestProperty("Connection", "close");
					OutputStream os = urlConnection.getOutputStream();
					os.write(postDataBytes, 0, postDataBytes.length);
					os.flush();
					os.close();
					input = urlConnection.getInputStream();
				}else{
					//connect
					urlConnection.connect();
					input = new BufferedInputStream(url.openStream(), 8192);
				}
				// getContentLength returns -1 when the server sends no length, which selects the
				// byte-count progress branch below.
				int fileLength = urlConnection.getContentLength();
				String folderName = tuple.getFolder();
				File folder = new File(folderName);
				if (!folder.exists()) {
					// mkdir creates only the last directory level. If a parent is missing,
					// FileOutputStream throws and the catch below clears the whole result.
					folder.mkdir();
				}
				// Plain concatenation, so the folder must end with a separator: "/data/dl/" and
				// "a.zip" give "/data/dl/a.zip".
				String path = folderName + fileName;
				// The path is recorded before writing; onPostExecute later treats it as failed
				// only if the file does not exist.
				result.add(path);
				OutputStream output = new FileOutputStream(path);
				try{
		        byte data[] = new byte[1024];
		        long total = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            total += count;
		            // With a known length two values go out, percent and total: 512 of 2048 bytes
		            // gives (25, 2048). With -1 a single value goes out, the byte count so far
		            // cast to int.
		            if(fileLength >= 0){
		            	// publishing the progress....
		            	publishProgress((int)(total*100.0/fileLength), fileLength);
		            }else{
		            	publishProgress((int)total);
		            }
			        if(Utils.showResponseInLogCat()){
			        	Log.e("Websync", "FileDownloadRequest: "+new String(data));
			        }
		            output.write(data, 0, count);
		        }
		        output.flush();
				}finally{
					// The nested finally closes the input even if closing the file throws.
					try{
						output.close();
					}finally{
						input.close();
					}
				}
		        // Closes this tuple's connection; the outer finally disconnects the last one
		        // again, which also covers a throw partway through the loop.
		        urlConnection.disconnect();
			}
		}catch (Exception e){
			// Any exception in any tuple empties the result, so onPostExecute reports an error
			// even if earlier files were written. Those files stay on disk.
			Log.e("Error: ", e.getMessage());
			result.clear();
		}finally{
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}
		return result;
	}
	
    @Override
    protected void onProgressUpdate(Integer... values) {
    	if(mProgressListener != null){
    		// One value means a byte count with unknown length; two mean percent and total length,
    		// matching the two publishProgress forms.
    		if(values.length == 1){
    			mProgressListener.onProgressUpdate(values[0]);	
    		}else{
    			mProgressListener.onProgressUpdate(values[0], values[1]);
    		}
    	}
    }
    
    @Override
    protected void onPostExecute(List<String> result) {
    	// An empty list, from an exception or from execute with no tuples, is reported as
    	// "DOWNLOAD FAILED".
    	if(result.size()>0){
    		boolean error = false;
    		for(String filename : result){
    			File outputFile = new File(filename);
    			if (!outputFile.exists()) {
    				error = true;
    			}
    		}
			if(!error){
				mPostListener.onDownloadSucceeded();
			}else{
				mPostListener.onDownloadError("DOWNLOAD FAILED");	
			}
    	}else{
			mPostListener.onDownloadError("DOWNLOAD FAILED");
    	}
    }
    
    /**
     * Listener informs the activity about post update progress
     *
     */
    public interface DownloadProgressUpdateListener{
    	void onProgressUpdate(Integer currentProgress, Integer maxProgress);
    	void onProgressUpdate(Integer currentProgress);
    }
    
    /**
     * Listener informs the activity wether the download was successful or not
     *
     */
    public interface DownloadFinishedListener{
    	void onDownloadSucceeded();
    	void onDownloadError(String message);
    }
}
