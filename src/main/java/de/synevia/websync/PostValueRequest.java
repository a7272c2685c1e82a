package de.synevia.websync;

import android.os.AsyncTask;

import java.util.List;

/**
 * Posts the given values and the execute parameters as a multipart form through PostRequest. A
 * response starting with expectedResult, or any response when expectedResult is null, counts as
 * success.
 */
public class PostValueRequest extends AsyncTask<NameValuePair, Integer, String> {

	private List<NameValuePair> mPostValue;
	private String url = "";
	private String expectedResult = "";
	private PostFinishedListener mPostListener;
	private int connectionTimeout = 6000; // in ms

	public PostValueRequest(List<NameValuePair> postValue, String mURL, String expectedRes, PostFinishedListener postListener) {
		this.mPostValue = postValue;
		this.url = mURL;
		this.expectedResult = expectedRes;
		this.mPostListener = postListener;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	@Override
	protected String doInBackground(NameValuePair... params) {
		Thread.currentThread().setName("Post Up Task");
		return PostRequest.doWeb(url, connectionTimeout, mPostValue, params, null);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if(result != null && this.expectedResult != null){
			if (result.startsWith(this.expectedResult))
				mPostListener.onRequestSucceeded(result);
			else mPostListener.onRequestError(result);
		}
		else if (result != null)
			mPostListener.onRequestSucceeded(result);
		// null: the request failed
		else mPostListener.onRequestError(result);
	}
}
