/*
 * Runs SecurePostRequest.doWeb on a background thread, sending the stored value list plus the
 * execute() arguments. It then reports to a PostFinishedListener on the UI thread: success when
 * the reply starts with the expected prefix or no prefix was given, an error otherwise.
 */
package de.synevia.websync;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.List;

public class SecurePostValueRequest extends AsyncTask<NameValuePair, Integer, String> {

	private List<NameValuePair> mPostValue;
	private String url = "";
	private String expectedResult = "";
	private PostFinishedListener mPostListener;
	/**
	 * Default of 6000 ms; setConnectionTimeout only has an effect if it is called before
	 * execute().
	 */
	private int connectionTimeout = 6000; // in ms
	private InputStream certInputStream = null; 

	public SecurePostValueRequest(List<NameValuePair> postValue, String mURL, InputStream inputStream, String expectedRes, PostFinishedListener postListener) {
		this.mPostValue = postValue;
		this.url = mURL;
		this.expectedResult = expectedRes;
		this.mPostListener = postListener;
		this.certInputStream = inputStream;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		Thread.currentThread().setName("Post Up Task");
		String status  = null;

		// Only URLs starting with "https" are sent; any other URL leaves status null, which
		// onPostExecute reports as an error.
		if(url.startsWith("https")){
			status = SecurePostRequest.doWeb(url, connectionTimeout, mPostValue, params, null, this.certInputStream);
		}	
		
		return status;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// With the prefix "OK", the reply "OK 12" succeeds and "FAIL" is an error; a null reply
		// goes to onRequestError(null).
		if(result != null && this.expectedResult != null){
			if (result.startsWith(this.expectedResult)) 
				mPostListener.onRequestSucceeded(result);
			else mPostListener.onRequestError(result);
		}	
		
		else if (result != null)
			mPostListener.onRequestSucceeded(result);
			// Interface call: Post done
		
		else mPostListener.onRequestError(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
		
}
