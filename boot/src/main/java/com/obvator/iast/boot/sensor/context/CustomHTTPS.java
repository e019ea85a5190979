/*
 * Sends one payload to the bridge URL as an HTTP POST, using a TLS 1.2 socket factory and a
 * hostname verifier that defers to the JVM default when the URL is HTTPS. HTTPClient builds a new
 * instance for each request. The constructor fixes the URL and TLS settings, and makePOSTRequest
 * opens, writes, drains and disconnects a fresh connection on each call.
 */
package com.obvator.iast.boot.sensor.context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class for HTTPs protocol handling.
 */
public class CustomHTTPS {

    private static final int SC_NO_URL = -1;
    private static final int TIMEOUT_IN_MS = 10000;
    private final SSLSocketFactory sf;
    private final HostnameVerifier hostnameVerifier;
    private final URL url;


    public CustomHTTPS(String addr) throws KeyManagementException, NoSuchAlgorithmException, MalformedURLException {

    	if (addr == null){

            throw new MalformedURLException("new CustomHTTPS cannot be creates, agent url is null");

        } else {

    	    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	        // Null key managers, trust managers and random source make the context use the JVM
	        // defaults, so server certificates are checked against the default trust store.
	        sslContext.init(null, null, null);

			// applied only to the bridge connection, not process-wide
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// The default verifier is captured once above, so a later change to
			// HttpsURLConnection's default does not affect connections made by this instance.
			hostnameVerifier = new HostnameVerifier() {
		    	public boolean verify(String hostname, SSLSession session) {
					return defaultVerifier.verify(hostname, session);
				}
		    };

	        sf = sslContext.getSocketFactory();

	        // Throws MalformedURLException for an address that is not a valid URL, so a
	        // constructed instance always has a non-null url.
	        url = new URL(addr);

        }

    }

    public int makePOSTRequest(String payload) throws IOException {

    	if ( url == null ){
            return SC_NO_URL;
        }

    	HttpURLConnection con = (HttpURLConnection)url.openConnection();

		// A plain http URL gives a connection that is not HTTPS, which skips these TLS settings.
		if(con instanceof HttpsURLConnection) {

		    HttpsURLConnection httpsCon = (HttpsURLConnection)con;
		    httpsCon.setSSLSocketFactory(sf);
		    httpsCon.setHostnameVerifier(hostnameVerifier);

		}

		con.setRequestMethod("POST");
		con.setConnectTimeout(TIMEOUT_IN_MS);
		con.setReadTimeout(TIMEOUT_IN_MS);
		con.setDoOutput( true );

		OutputStream os = con.getOutputStream();
		// The payload is sent as UTF-8 bytes; a null payload throws NullPointerException here.
		byte[] input = payload.getBytes("utf-8");
		os.write(input);

		// Reading the response body to the end completes the exchange; for a 4xx or 5xx status
		// getInputStream throws IOException, so such responses reach the caller as an exception
		// rather than a returned code.
		while ( con.getInputStream().read() != -1 ){

        };

		con.getInputStream().close();
		con.disconnect();

		return con.getResponseCode();

    }

}
