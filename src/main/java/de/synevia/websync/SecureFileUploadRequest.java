/*
 * Uploads the given NameFilePair files, together with the text pairs from the constructor, to
 * targetURL on the background thread through SecurePostRequest.doWeb with the certificate stream.
 * It then compares the response with the expected result on the UI thread and calls the finished
 * listener.
 */
package de.synevia.websync;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.List;

public class SecureFileUploadRequest extends AsyncTask<NameFilePair, Integer, String>{

	private String url = "";
	/**
	 * A null expected result makes any non-null response a success.
	 */
	private String expectedResult = "";
	private int connectionTimeout = 6000;
	
	private List<NameValuePair> mPostValue;
	private UploadFinishedListener mPostListener;
	private UploadProgressUpdateListener mProgressListener;
	
	private InputStream certInputStream; 
	
	public SecureFileUploadRequest(List<NameValuePair> postvalues, String targetURL, String desiredResult, UploadFinishedListener postListener, UploadProgressUpdateListener progressListener, InputStream certInputStream){
		this.mPostValue = postvalues;
		this.url = targetURL;
		this.expectedResult = desiredResult;
		this.mPostListener = postListener;
		this.mProgressListener = progressListener;
		this.certInputStream = certInputStream;
	}
	
	public int getConnectionTimeout(){
		return this.connectionTimeout;
	}
	
	public void setConnectionTimeout(int timeout){
		this.connectionTimeout = timeout;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(NameFilePair... params) {
		Thread.currentThread().setName("Post Up Task");
		// The varargs files go in the file slot, and the text array slot is null.
		return SecurePostRequest.doWeb(url, connectionTimeout, mPostValue, null, params, certInputStream);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if(mProgressListener != null){
			mProgressListener.onProgressUpdate(values[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(result != null){
			if(expectedResult != null){
				// Exact string match, so "OK" differs from "OK " or "ok"; a mismatch passes the
				// response text to onUploadError.
				if(result.equals(expectedResult)){
					mPostListener.onUploadSucceeded();
				}else{
					mPostListener.onUploadError(result);
				}
			}else{
				mPostListener.onUploadSucceeded();
			}
		}else{
			// A null response reaches onUploadError as null.
			mPostListener.onUploadError(result);
		}
	}
	
    public interface UploadProgressUpdateListener{
    	void onProgressUpdate(Integer progress);
    }
    
    public interface UploadFinishedListener{
    	void onUploadSucceeded();
    	void onUploadError(String message);
    }
}
