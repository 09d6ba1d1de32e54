package org.aw20.net;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.aw20.io.StreamUtil;
import org.aw20.security.MD5;
import org.aw20.util.StringUtil;

/**
 * Sends a POST with exactly one kind of body: a string, a byte array, an input stream or multipart
 * parts. When an IP list is given, each IP is tried in turn until one answers.
 */
public class HttpPost extends HttpBase {

	protected String bodyField = null;
	protected byte[] byteBodyField = null;
	protected Map<String,Object> partsField = null;
	protected InputStream bodyInputStream = null;
	protected String contentTypeField = null;
	
	public ProgressListener listener;

	/**
	 * Generates a basic HttpPost request
	 * 
	 * @param _url {@link String} The target
	 */
	public HttpPost( String _url ) {
		super( _url );
		setMethodName( "POST" );
	}
	
	
	/**
	 * Generates a basic HttpPost request
	 * 
	 * @param _url {@link String} The target
	 * @param _iplist {@link String[]} A list of IP addresses to be used when connecting.
	 */
	public HttpPost( String _url, String[] _iplist ) {
		this( _url, _iplist, false );
	}
	
	
	/**
	 * Generates a basic HttpPost request
	 * 
	 * @param _url {@link String} The target
	 * @param _iplist {@link String[]} A list of IP addresses to be used when connecting.
	 * @param _treatNon200AsError - if true non 200 codes may cause the failover to continue.
	 */
	public HttpPost( String _url, String[] _iplist, boolean _treatNon200AsError ) {
		super( _url, _iplist, _treatNon200AsError );
		setMethodName( "POST" );
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String endPoint, Map<String, String> requestHeaders, Map<String, String> uriParams, Map<String, String> postParams, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost httpPost = new HttpPost( endPoint );
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setUriParams( uriParams );
		httpPost.setPostParams( postParams );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );
		return httpPost.execute();
	}

	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String[] iplist, String endPoint, Map<String, String> requestHeaders, Map<String, String> uriParams, Map<String, String> postParams, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
	
		HttpPost httpPost;
		
		// A null IP list falls back to the plain URL constructor, which connects to the URL's own
		// host.
		if( iplist == null ){
			httpPost = new HttpPost( endPoint );
		} else {
			httpPost = new HttpPost( endPoint, iplist );
		}
      
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setUriParams( uriParams );
		httpPost.setPostParams( postParams );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );

		return httpPost.execute();
	  
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String endPoint, Map<String, String> requestHeaders, String body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost httpPost = new HttpPost( endPoint );
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setBody( body );
		httpPost.setContentType( contentType );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );
		return httpPost.execute();
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String[] iplist, String endPoint, Map<String, String> requestHeaders, String body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
	
		HttpPost httpPost;
		
		if( iplist == null ){
			httpPost = new HttpPost( endPoint );
		} else {
			httpPost = new HttpPost( endPoint, iplist );
		}
      
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setBody( body );
		httpPost.setContentType( contentType );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );

		return httpPost.execute();
	  
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String endPoint, Map<String, String> requestHeaders, byte[] body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost httpPost = new HttpPost( endPoint );
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setBodyAsByte( body );
		httpPost.setContentType( contentType );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );
		return httpPost.execute();
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 */
	public static HttpResult doPost( String[] iplist, String endPoint, Map<String, String> requestHeaders, byte[] body, String contentType, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
	
		HttpPost httpPost;
		
		if( iplist == null ){
			httpPost = new HttpPost( endPoint );
		} else {
			httpPost = new HttpPost( endPoint, iplist );
		}
      
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setBodyAsByte( body );
		httpPost.setContentType( contentType );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );

		return httpPost.execute();
	  
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 * 
	 * Multipart requests will ignore 'Content-Type' if specified as they will always be 'multipart/form-data'. 
	 */
	public static HttpResult doPostMultiPart( String endPoint, Map<String, String> requestHeaders, Map<String, Object> parts, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
		HttpPost httpPost = new HttpPost( endPoint );
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setParts( parts );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );
		return httpPost.execute();
	}
	
	
	/**
	 * Static helper to same some code writing.
	 * 
	 * Accepts NULL param values.
	 * 
	 * Multipart requests will ignore 'Content-Type' if specified as they will always be 'multipart/form-data'. 
	 */
	public static HttpResult doPostMultiPart( String[] iplist, String endPoint, Map<String, String> requestHeaders, Map<String, Object> parts, String username, String password, int timeoutMilliseconds ) throws IOException, HttpException {
	
		HttpPost httpPost;
		
		if( iplist == null ){
			httpPost = new HttpPost( endPoint );
		} else {
			httpPost = new HttpPost( endPoint, iplist );
		}
      
		httpPost.setRequestHeaders( requestHeaders );
		httpPost.setParts( parts );
		httpPost.setAuthentication( username, password );
		httpPost.setTimeoutMilliseconds( timeoutMilliseconds );

		return httpPost.execute();
	  
	}
	
	
	/**
	 * Sets the string that should be posted in the request body.
	 * 
	 * @param body {@link String}
	 */
	protected void setBody( String body ){
		// Each body setter clears the other three body sources, so only the most recently set one
		// is sent.
		partsField = null;
		byteBodyField = null;
		bodyInputStream = null;
		bodyField = body;
	}
	
	
	/**
	 * Sets a byte array that should be posted in the request body.
	 * 
	 * @param body byte array
	 */
	public void setBodyAsByte( byte[] body ){
		partsField = null;
		byteBodyField = body;
		bodyInputStream = null;
		bodyField = null;
	}
	
	
	/**
	 * Sets a map of file or string parts that form the posted data.
	 * 
	 * @param parts {@link Map}
	 */
	public void setParts( Map<String,Object> parts ){
		partsField = parts;
		byteBodyField = null;
		bodyInputStream = null;
		bodyField = null;
	}
	
	
	/**
	 * Reads the supplied {@link InputStream} and writes it to the outputstream request
	 * 
	 * @param is {@link InputStream} The inputstream to send and then close.
	 */
	public void setInputStream( InputStream is ){
		partsField = null;
		byteBodyField = null;
		bodyInputStream = is;
		bodyField = null;
	}
	
	
	/**
	 * Sets the post parameters to be used.
	 * 
	 * @param postParams {@link Map} A map of key: values.
	 * @throws UnsupportedEncodingException 
	 */
	public void setPostParams( Map<String, String> postParams ) throws UnsupportedEncodingException{
		
		// Keys are appended as given; only values are encoded. A null value gives "key=", and a
		// null or empty map gives an empty string body, which still replaces any other body
		// source.
		StringBuilder buffer = new StringBuilder( 32000 );

		if( postParams != null && postParams.size() > 0 ) {
			Iterator<String> it = postParams.keySet().iterator();
			while( it.hasNext() ) {
				String key = it.next();
				String val = postParams.get( key );
				buffer.append( key ).append( "=" );
				if( val != null ) {
					// This is form encoding with two changes: "*" becomes "%2A" and "~" stays
					// literal. For example, "a b*~" is encoded as "a+b%2A~".
					buffer.append( URLEncoder.encode( val, "utf-8" ).replace( "*", "%2A" ).replace( "%7E", "~" ) );
				}
				if( it.hasNext() ) {
					buffer.append( "&" );
				}
			}
		}

		bodyField = buffer.toString();
		byteBodyField = null;
		partsField = null;
		bodyInputStream = null;
		
	}

	
	/**
	 * Overrode method to perform a POST to the url.
	 * Response from the server is returned in {@link HttpResult}
	 * 
	 * @return {@link HttpResult}
	 * @throws IOException - Indicates problems.
	 */
	@Override
	public HttpResult execute() throws IOException {

		URL endPoint = new URL( getUrlWithParams() );

		// No IP's to use, just try the given URL
		if( ipList == null ){
			return execute( endPoint, endPoint, true );
		}

		// Probe timeout for each IP. It falls back to 2000 ms when no read timeout is set.
		int timeout = ( readTimeoutMillisecondsField > 0 ) ? readTimeoutMillisecondsField : 2000;

		// With no explicit port, the scheme's default is used, so an https URL without a port is
		// probed on 443.
		int port = ( endPoint.getPort() > 0 ) ? endPoint.getPort() : endPoint.getDefaultPort();

		StringBuilder ipAttempts = null;

		int idx;
		// The starting IP rotates with the clock to spread load. With 3 IPs and a time ending in
		// ...7, 7 % 3 = 1, so the order is 1, 2, 0.
		int startIndex = (int) ( System.currentTimeMillis() % ipList.length );

		// Walk through the IP list looking for a running IP/Port till we have tried them all.
		boolean lastTry = false;
		for( int x = 0; x < ipList.length; x++ ){

			lastTry = ( x == ipList.length - 1 );

			// the index of the IP to use next
			idx = x + startIndex;
			// Wraps the index so every IP is visited exactly once.
			if( idx >= ipList.length ){
				idx -= ipList.length;
			}

			boolean success = true;

			try {

				if( SocketUtil.isRemotePortAlive( ipList[idx], port, timeout ) ){

					// Replace hostname with the IP we will connect to
					URL ipUrl = replaceHostWithIP( endPoint, ipList[idx] );

					HttpResult result = execute( endPoint, ipUrl, lastTry );

					// Any 2xx response is returned at once without trying other IPs.
					if( result.getResponseCode() >= 200 && result.getResponseCode() < 300 ){
						return result;
					}

					// The final IP's response is returned whatever its code, so a non-2xx result
					// is returned here rather than raised as an exception.
					if( x >= ( ipList.length-1 ) ){
						return result;
					}

					// Failure due to non 200 response code
					if( treatNon200AsError == true ){
						success = false;
					}

				} else {
					// Failure due to socket connection
					success = false;
				}

			} catch( ConnectException ex ){
				// Only a ConnectException moves on to the next IP. Any other IOException ends the
				// loop and propagates.
				success = false;
			}

			if( success == false ){

				// Build attempts log.
				if( ipAttempts == null ){
					ipAttempts = new StringBuilder();
				}
				ipAttempts.append( ipList[idx] ).append( ":" ).append( port ).append( "; " );

			}

		}

		// Reached only when no attempt returned a result. The message lists each failed ip:port.
		throw new IOException( "Failed to create connection to: " + ( ( ipAttempts != null ) ? ipAttempts.toString() : "" ) );

	}


	/**
	 * endPoint supplies the Host header and the URL reported in the result. connectPoint is the
	 * address actually dialled, which may have the host replaced by an IP.
	 */
	private HttpResult execute( URL endPoint, URL connectPoint, boolean lastTry ) throws IOException {

		HttpURLConnection urlc = getConnection( connectPoint );
		urlc.setRequestMethod( methodNameField );

		// Parts take precedence and set their own multipart content type, so contentTypeField is
		// not used for them.
		if( partsField != null ) {
			sendParts( endPoint, urlc );
		} else {

			// Sets all of the HTTP headers.
			setupConnection( urlc, requestHeadersField, endPoint.getHost(), contentTypeField, usernameField, passwordField, connectTimeoutMillisecondsField, readTimeoutMillisecondsField );

			// If present send the posted parameter string
			if( bodyField != null ) {
				sendBody( urlc );
			} else if( byteBodyField != null ) {
				sendByteBody( urlc );
			} else if( bodyInputStream != null ) {

				OutputStream out = null;
				try {
					if( bodyInputStream instanceof FileInputStream ) {
						// For a file stream the length comes from available(), and fixed-length
						// streaming mode stops the connection buffering the whole body before
						// sending.
						int contentLength = bodyInputStream.available(); 
						urlc.setRequestProperty( "Content-Length", String.valueOf( contentLength ) );
						urlc.setFixedLengthStreamingMode( contentLength );
					}
					out = urlc.getOutputStream();
					sendInputStream( out, bodyInputStream );
				} finally {
					// The input stream is closed after sending, even if the send fails.
					StreamUtil.closeStream( bodyInputStream );
					StreamUtil.closeStream( out );
				}
			}

		}

		return readResult( endPoint.toString(), urlc, lastTry );

	}


	private void sendBody( HttpURLConnection urlc ) throws IOException {

		if( requestHeadersField != null && !requestHeadersField.containsKey( "Content-Length" ) ) {
			urlc.setRequestProperty( "Content-Length", String.valueOf( bodyField.getBytes( "UTF-8" ).length ) );
		}

		OutputStream out = null;
		Writer writer = null;

		try {
			out = urlc.getOutputStream();
			writer = new OutputStreamWriter( out, "UTF-8" );
			// The string body is always written as UTF-8.
			writer.write( bodyField );
		} finally {
			if( writer != null ) {
				// Errors on flush or close are ignored so the output stream is still closed
				// afterwards.
				try {
					writer.flush();
					writer.close();
				} catch( IOException ex ) {
				}
			}
			StreamUtil.closeStream( out );
		}

	}
	
	
	private void sendByteBody( HttpURLConnection urlc ) throws IOException {

		if( requestHeadersField != null && !requestHeadersField.containsKey( "Content-Length" ) ) {
			urlc.setRequestProperty( "Content-Length", String.valueOf( byteBodyField.length ) );
		}

		OutputStream out = null;

		try {
			out = urlc.getOutputStream();
			out.write( byteBodyField );
		} finally {
			if( out != null ) {
				out.flush();
			}
			StreamUtil.closeStream( out );
		}

	}


	private void sendInputStream( OutputStream out, InputStream in ) throws IOException {

		// Progress total is -1 when no Content-Length request header was supplied.
		int length = ( requestHeadersField != null ) ? StringUtil.toInteger( requestHeadersField.get("Content-Length"), -1 ) : -1;

		BufferedOutputStream bos = new BufferedOutputStream( out );

		byte[] b = new byte[CHUNK];
		int chunksize = 0;

		long totalSent = 0;

		// The listener gets each chunk size (at most CHUNK bytes), the running total and the
		// expected length.
		while( ( chunksize = in.read( b, 0, CHUNK ) ) != -1 ) {
			bos.write( b, 0, chunksize );
			if( listener != null ) {
				totalSent += chunksize;
				listener.onChunk( chunksize, totalSent, length );
			}
		}

		bos.flush();

	}


	private void sendParts( URL endPoint, HttpURLConnection urlc ) throws IOException {

		// Use the content boundary to signal the end of the parameter
		String boundary = "-------------------------------" + MD5.getDigest( String.valueOf( System.currentTimeMillis() ) );

		// The caller's Content-Type header is dropped because multipart always uses
		// multipart/form-data with this boundary.
		if( requestHeadersField != null )
			requestHeadersField.remove( "Content-Type" ); // Get rid of content-type as we're now using multipart.

		setupConnection( urlc, requestHeadersField, endPoint.getHost(), "multipart/form-data; boundary=" + boundary, usernameField, passwordField, connectTimeoutMillisecondsField, readTimeoutMillisecondsField );

		// Already a content length header, no need to calculate one as there is no builtin streaming support
		if( requestHeadersField != null && !requestHeadersField.containsKey( "Content-Length" ) ) {
			// The length is computed by calculateContentLength, which must write out the same
			// pieces as the loop below.
			urlc.setRequestProperty( "Content-Length", String.valueOf( calculateContentLength( boundary, partsField ) ) );
		}

		int totalSent = 0;
		int totalLength = ( requestHeadersField != null ) ? StringUtil.toInteger( requestHeadersField.get("Content-Length"), -1 ) : -1;

		OutputStream out = urlc.getOutputStream();
		boolean bFirst = true;

		try {

			Iterator<String> it = partsField.keySet().iterator();
			while( it.hasNext() ) {

				String fieldName = it.next();
				Object value = partsField.get( fieldName );

				// The first boundary has no leading CRLF. Each later one starts with CRLF, which
				// ends the previous part's data.
				out.write( ( ( bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).getBytes() );
				bFirst = false;

				out.write( ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes() );

				if( value instanceof File ) {

					File f = (File) value;
					// A File part sends its file name and a MIME type looked up from its path,
					// then the raw file bytes.
					out.write( ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes() );
					out.write( ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).getBytes() );

					FileInputStream fis = new FileInputStream( f );
					try {
						byte[] b = new byte[CHUNK];
						int c = 0;
						while( ( c = fis.read( b, 0, CHUNK ) ) != -1 ) {
							out.write( b, 0, c );
							if( listener != null ) {
								totalSent += c;
								listener.onChunk( c, totalSent, totalLength );
							}
						}
					} finally {
						StreamUtil.closeStream( fis );
					}

				} else {

					out.write( "\r\n\r\n".getBytes() );
					// Non-file values are converted with String.valueOf, so null is sent as
					// "null", and then URL-encoded the same way as post parameters.
					out.write( URLEncoder.encode( String.valueOf( value ), "utf-8" ).replace( "*", "%2A" ).replace( "%7E", "~" ).getBytes() );

				}

			}

			// The closing boundary ends with "--" to mark the end of the multipart body.
			out.write( ( "\r\n--" + boundary + "--" ).getBytes() );

		} finally {
			if( out != null ) {
				out.flush();
				out.close();
			}
		}

	}
	
	
	protected void setContentType( String contentType ) {
		this.contentTypeField = contentType;
	}
	

	/**
	 * The listener is called only for input-stream bodies and File parts.
	 */
	public void setProgressListener( ProgressListener progressListener ) {
		this.listener = progressListener;
	}


	/**
	 * Mirrors sendParts piece by piece. Any change to the multipart layout in one method must be
	 * made in the other, or the declared Content-Length will not match the body. It iterates the
	 * same map, so both passes see the parts in the same order.
	 */
	private int calculateContentLength( String boundary, Map<String, Object> parts ) throws UnsupportedEncodingException {

		int cL = 0;
		boolean bFirst = true;

		Iterator<String> it = parts.keySet().iterator();
		while( it.hasNext() ) {

			String fieldName = it.next();
			Object value = parts.get( fieldName );

			cL += ( ( bFirst ? "" : "\r\n" ) + "--" + boundary + "\r\n" ).length();

			bFirst = false;

			cL += ( "Content-Disposition: form-data; name=\"" + fieldName + "\"" ).getBytes().length;

			if( value instanceof File ) {

				File f = (File) value;

				cL += ( "; filename=\"" + f.getName() + "\"\r\n" ).getBytes().length;
				cL += ( "Content-Type: " + MimeLookup.getMimeType( f.getAbsolutePath() ) + "\r\n\r\n" ).length();
				// The file contributes its size on disk, since its bytes are streamed as they are.
				cL += f.length();

			} else {

				cL += "\r\n\r\n".length();
				cL += URLEncoder.encode( String.valueOf( value ), "utf-8" ).replace( "*", "%2A" ).replace( "%7E", "~" ).length();

			}

		}

		cL += ( "\r\n--" + boundary + "--" ).length();

		return cL;

	}


}
