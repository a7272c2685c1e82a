/*
 * Sends a multipart/form-data POST over HTTPS and returns the response body as text, trusting only
 * the single X.509 certificate read from the given stream. doWeb puts that certificate into an
 * in-memory KeyStore, builds a TrustManagerFactory and a TLS SSLContext from it, and connects with
 * that context's socket factory. It then writes the body parts, ends the body with the closing
 * boundary and reads the reply line by line. Any I/O or security exception is printed and gives
 * null. getDomainName is a separate helper that returns the host of a URL.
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

class SecurePostRequest {

	/**
	 * Parts are written in a fixed order: the post list, then ul_pairs, then up_files; a null one
	 * is skipped. ct is passed to setConnectTimeout in milliseconds. The certificate stream is
	 * closed after parsing, even when parsing throws.
	 */
	static String doWeb (String mURL, int ct, List<NameValuePair> post, NameValuePair[] ul_pairs, NameFilePair[] up_files,InputStream certInputStream) {
	
		String ret_value = null;
		Object certificate;
		
		HttpsURLConnection connection = null;
		
		try {
			
			//
			// Load CAs from an InputStream
			// (could be from a resource or ByteArrayInputStream or ...)
		    CertificateFactory cf = CertificateFactory.getInstance("X.509");
		    try {
		        certificate = cf.generateCertificate(certInputStream);
		        System.out.println("ca=" + ((X509Certificate) certificate).getSubjectDN());
		    } finally {
		        certInputStream.close();
		    }
			    
		    // Create a KeyStore containing our trusted CAs
		    String keyStoreType = KeyStore.getDefaultType();
		    KeyStore keyStore;
		    keyStore = KeyStore.getInstance(keyStoreType);
		    // Loading with null sets up an empty keystore; setCertificateEntry on a keystore that
		    // was never loaded throws KeyStoreException.
		    keyStore.load(null, null);
		    keyStore.setCertificateEntry("ca", (Certificate) certificate);

		    // Create a TrustManager that trusts the CAs in our KeyStore
		    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		    TrustManagerFactory tmf;
		    tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		    tmf.init(keyStore);

		    // Create an SSLContext that uses our TrustManager
		    SSLContext context = SSLContext.getInstance("TLS");
		    // Null key managers means no client certificate is offered; a null SecureRandom leaves
		    // the default source in use.
		    context.init(null, tmf.getTrustManagers(), null);
			    
			// Tell the URLConnection to use a SocketFactory from our SSLContext
		    URL url = new URL(mURL);
		    connection = (HttpsURLConnection)url.openConnection();
		    
			// Host names are checked exactly as the platform's default verifier would check them.
			connection.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					// Delegate to the default host name check
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
					
			final String boundaryString = "----"+Utils.getRandomBoundary();
			
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryString);
			connection.setConnectTimeout(ct);
			connection.addRequestProperty("Connection","close");
			connection.setDoOutput(true);
			// The socket factory has to be set before getOutputStream, because that call opens the
			// connection.
			connection.setSSLSocketFactory(context.getSocketFactory());
						
			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
			
			// Parameter POST
			if (post != null)
				for (NameValuePair pair : post) {
					// A part is a newline, the boundary line, the header and a blank line, then
					// the value with no newline after it; the next part's leading newline ends it.
					writer.write("\n--" + boundaryString + "\n");
					writer.write("Content-Disposition: form-data; name=\"" + pair.getName() + "\"");
					writer.write("\n\n");
					writer.write(pair.getValue());
				}
			
			// Parameter upload
			if (ul_pairs != null)
				for (NameValuePair pair : ul_pairs) {
					writer.write("\n--" + boundaryString + "\n");
					writer.write("Content-Disposition: form-data; name=\"" + pair.getName() + "\"");
					writer.write("\n\n");
					writer.write(pair.getValue());
				}
				
			// File upload
			if (up_files != null)
				for (NameFilePair pair : up_files) {
					writer.write("\n--" + boundaryString + "\n");			 		
					// The part name is also sent as the filename, and every file is declared as
					// text/plain.
					writer.write("Content-Disposition: form-data;name=\"" + pair.getName()
					+ "\";filename=\"" + pair.getName() + "\"\nContent-Type: text/plain\n\n");
					
					// Flushing here sends the buffered header text to os first, because the file
					// bytes are written to os directly and would otherwise arrive ahead of their
					// header.
					writer.flush();
					
					FileInputStream fIn = new FileInputStream(pair.getFile());
					try {
						byte[] buffer = new byte[1024];
						int read = -1;
						while((read = fIn.read(buffer)) != -1) {
							os.write(buffer, 0, read);
						}
					} finally {
						fIn.close();
					}
				}
		
			os.flush();
			// The boundary followed by "--" ends the multipart body, so it has to come after all
			// parts and be flushed before the stream is closed.
			writer.write("\n--" + boundaryString + "--\n");
			writer.flush();
			os.close();
			writer.close();
			
	
			// getInputStream sends the request and waits; an HTTP error status makes it throw
			// IOException, so the method then returns null.
			InputStream isr = connection.getInputStream();
			InputStreamReader isw = new InputStreamReader(isr);
	        BufferedReader breader = new BufferedReader(isw);
			
			String line;
			String res = "";
			while ((line = breader.readLine()) != null) {
				
				res += line +"\n";
				if (Utils.showResponseInLogCat())
					Log.e("Websync","PostRequest: " + line);
			}
		   
			// Removes the newline the loop adds after the last line: the lines "OK" and "x" give
			// "OK\nx\n", which becomes "OK\nx". An empty body stays empty.
			if (res.contains("\n")) res = res.substring(0,res.lastIndexOf("\n"));
		   	ret_value = res;
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final CertificateException e){
			e.printStackTrace();
		} catch (final KeyStoreException e){
			e.printStackTrace();
		} catch (final NoSuchAlgorithmException e){
			e.printStackTrace();
		} catch (final KeyManagementException e){
			e.printStackTrace();
		} finally {
			// The connection is released on success and on every caught exception.
			if (connection != null) connection.disconnect();
		}

		return ret_value;
	}
	
	public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
}
