package de.synevia.websync;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class is very similar to the FileDownLoadRequest class.
 * The differences are that for secure connections ssl sockets need to be used and thus a certificate object is needed for the initialization.
 * The additional use of the certificate is to verify the connection with the server.
 *
 */
public class SecureFileDownloadRequest extends AsyncTask<DownloadInfoTuple, Integer, List<String>>{
	
	/**
	 * Same flow as FileDownloadRequest, but over HTTPS trusting only the certificate read from
	 * certInputStream.
	 */
	private List<NameValuePair> mPostValues;
	private DownloadFinishedListener mPostListener;
	private DownloadProgressUpdateListener mProgressListener;
	private int connectionTimeout = 6000;
    private InputStream certInputStream;
	
	public SecureFileDownloadRequest(DownloadFinishedListener postListener, DownloadProgressUpdateListener progressListener, InputStream certInputStream){
		this.mPostListener = postListener;
		this.mProgressListener = progressListener;
		this.certInputStream = certInputStream;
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
	 * Same "k=v&k=v" join as in FileDownloadRequest, with names and values encoded. It reads the
	 * mPostValues field and returns an empty string when the list is empty.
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
		HttpsURLConnection urlConnection = null;
		List<String> result = new ArrayList<String>();
		Certificate ca = null;
		
		try{
			for(DownloadInfoTuple tuple : params){
				InputStream input = null;
				URL url = new URL(tuple.getUrl());
				String fileName = tuple.getFilename();
				urlConnection = (HttpsURLConnection)url.openConnection();
				urlConnection.setConnectTimeout(connectionTimeout);
			    CertificateFactory cf = null;
		        // The trust setup runs again for every tuple.
		        cf = CertificateFactory.getInstance("X.509");
		        // Load CAs from an InputStream
		        if (ca == null) {
		        try {
		            // The certificate stream is read once, for the first tuple, and then closed.
		            ca = cf.generateCertificate(certInputStream);
		            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
		        } finally {
		        	certInputStream.close();
		        }
		        }
		        // Create a KeyStore containing our trusted CAs
		        String keyStoreType = KeyStore.getDefaultType();
		        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		        // Loading with null creates an empty store that holds only the certificate added
		        // next.
		        keyStore.load(null, null);
		        keyStore.setCertificateEntry("ca", ca);
		        // Create a TrustManager that trusts the CAs in our KeyStore
		        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		        tmf.init(keyStore);
		        // Create an SSLContext that uses our TrustManager
		        SSLContext context = SSLContext.getInstance("TLS");
		        // The default TLS context is not changed. Only this connection gets the custom
		        // socket factory.
		        context.init(null, tmf.getTrustManagers(), null);
		        // This just hands the check to the platform default verifier, so host names are
		        // still checked.
		        urlConnection.setHostnameVerifier(new HostnameVerifier(){
		            public boolean verify(String hostname, SSLSession arg1) {
		                HostnameVerifier hv =
		                    HttpsURLConnection.getDefaultHostnameVerifier();
		                return hv.verify(hostname, arg1);
		            }});
				// Must be set before connect or getOutputStream, because the handshake happens
				// then.
				urlConnection.setSSLSocketFactory(context.getSocketFactory());
				// doOutput is set only when a body is sent. With HttpURLConnection it would turn
				// a plain request into a POST.
				urlConnection.setDoOutput(mPostValues != null); 
				urlConnection.setDoInput(true); 
				urlConnection.setUseCaches(false);
				if(mPostValues != null){
					urlConnection.setRequestMethod("POST");
					urlConnection.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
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
					input = urlConnection.getInputStream();
				}
				// Returns -1 when no length is known. Progress then reports raw byte counts
				// instead of percent.
				int fileLength = urlConnection.getContentLength();
				String folderName = tuple.getFolder();
				File folder = new File(folderName);
				if (!folder.exists()) {
					folder.mkdir();
				}
				// No separator is added between the folder and file name.
				String path = folderName + fileName;
				result.add(path);
				OutputStream output = new FileOutputStream(path);
		        try {
		        byte data[] = new byte[1024];
		        long total = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            total += count;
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
		        } finally {
		        output.close();
		        input.close();
		        }
		        urlConnection.disconnect();
			}
		}catch (Exception e){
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
    		if(values.length == 1){
    			mProgressListener.onProgressUpdate(values[0]);	
    		}else{
    			mProgressListener.onProgressUpdate(values[0], values[1]);
    		}
    	}
    }
    
    @Override
    protected void onPostExecute(List<String> result) {
    	// Success means at least one path was recorded and every recorded file exists. File
    	// contents are not checked.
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
