/*
 * Sends a hand-built multipart/form-data POST and returns the response body. Text parts from the
 * list and then from the array come first, then each file's raw bytes, then the closing boundary.
 * Response lines are joined with "\n" without a trailing one. An IOException anywhere yields null
 * instead of a string.
 */
package de.synevia.websync;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 
 * Helper class for the HttpUrlConnection  
 *
 */
class PostRequest {
	
	static String doWeb(String urlString, int connectTimeout, List<NameValuePair> textnameValuePairList, NameValuePair[] textnameValuePairArray, NameFilePair[] nameFileParis) {
				
		String result = "";
	    HttpURLConnection urlConnection = null;
	    try {
	        URL url = new URL(urlString);
	        urlConnection = (HttpURLConnection) url.openConnection();

			// The boundary starts with "----", and each delimiter line adds another "--" in front
			// of it.
			String boundary="----" + Utils.getRandomBoundary();
			urlConnection.setRequestMethod("POST");
			urlConnection.addRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
			urlConnection.setConnectTimeout(connectTimeout);
			urlConnection.addRequestProperty("Connection", "close");
			urlConnection.setDoOutput(true);
			OutputStream out =urlConnection.getOutputStream();
			// Headers and text go through this writer while file bytes go straight to out, so the
			// writer must be flushed before each file is written to keep the parts in order.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
			//add Name value pairs
			if(textnameValuePairList != null){
				for (NameValuePair pair : textnameValuePairList){
					String contentDisposition = "Content-Disposition: form-data; name=\"";
					String value = pair.getValue();
					String name = pair.getName();
					// Each part is "\n--boundary\n", the disposition header, a blank line and the
					// value, separated by "\n" rather than "\r\n".
					writer.write("\n--"+boundary+"\n");
					writer.write(contentDisposition + name+"\"");
					writer.write("\n\n");
					writer.write(value);
				}
			}
			if(textnameValuePairArray != null){
				for (NameValuePair pair : textnameValuePairArray){
					String contentDisposition = "Content-Disposition: form-data; name=\"";
					String value = pair.getValue();
					String name = pair.getName();
					writer.write("\n--"+boundary+"\n");
					writer.write(contentDisposition + name+"\"");
					writer.write("\n\n");
					writer.write(value);
				}
			}
			//add File name-Value pair
			if(nameFileParis != null){
				for(NameFilePair nameFilePair : nameFileParis){
					NameFilePair pair = nameFilePair;
					String disposition = "Content-Disposition: form-data;name=\"";
					String name = pair.getName();
					// Every file part takes its filename from the current pair.
					String filename = pair.getName();
					writer.write("\n--"+boundary+"\n");
					// Every file part is labelled text/plain whatever its content.
					writer.write(disposition+name+"\";filename=\""+filename+"\"\nContent-Type: text/plain\n\n");
					writer.flush();
					
					//write the file content
					FileInputStream fin = new FileInputStream(pair.getFile());
					try {
						byte buffer[] = new byte[1024];
						int c = fin.read(buffer);
						while(c!=-1){
							out.write(buffer, 0, c);
							c = fin.read(buffer);
						}
					} finally {
						fin.close();
					}
				}
			}
			out.flush();
			//add closing boundary
			writer.write("\n"+"--"+boundary+"--"+"\n");
			// This flush sends the buffered closing boundary before out is closed on the next
			// line; without it, that text would stay in the writer.
			writer.flush();
			out.close();
			writer.close();
			//response...
			InputStream in = urlConnection.getInputStream();
			InputStreamReader reader = new InputStreamReader(in);
			BufferedReader bufferedReader = new BufferedReader(reader);
	        String line;
			while((line = bufferedReader.readLine()) != null){
				result += line+"\n";
				if(Utils.showResponseInLogCat()){
		        	Log.e("Websync", "PostRequest: "+line);
		        }
			}
			// Drops the last newline added in the loop: "OK\n" becomes "OK" and "a\nb\n" becomes
			// "a\nb". An empty body stays empty.
			if(result.contains("\n")){
				result = result.substring(0,result.lastIndexOf("\n"));
			}
	        
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    	result = null;
	    }finally{
	    	if(urlConnection != null){
	    		urlConnection.disconnect();
	    	}
	    }
	    return result;
	}
	
}
