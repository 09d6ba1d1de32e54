/*
 * Static shortcuts for HTTP POST, multipart POST and GET, each forwarding to HttpPost or HttpGet.
 * Short overloads fill in missing arguments and call a fuller overload of this class, which makes
 * the single outgoing call. Most calls come in one form that takes a single endpoint and another
 * that also takes iplist, an array passed along unchanged. No state is kept, and results and
 * exceptions are those of the called class.
 */
package org.aw20.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Http {

    /**
     * The two single-endpoint Map forms without credentials put an empty HashMap where no headers
     * are given, null for username and password, and -1 as the timeout, whose meaning is left to
     * HttpPost.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> postParams ) throws IOException, HttpException {
        return doPost( endPoint, new HashMap<String,String>(), postParams, null, null, -1 );
    }

    /**
     * Same defaults as the form above, with iplist carried through to the fuller iplist overload.
     */
    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> postParams ) throws IOException, HttpException {
        return doPost( iplist, endPoint, new HashMap<String,String>(), postParams, null, null, -1 );
    }

    /**
     * Only credentials and timeout are filled in; the caller's header map is passed through as
     * given, even when it is null.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final Map<String,String> postParams ) throws IOException, HttpException {
        return doPost( endPoint, requestHeaders, postParams, null, null, -1 );
    }

    /**
     * Iplist version of the form above, forwarding the caller's headers unchanged.
     */
    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final Map<String,String> postParams ) throws IOException, HttpException {
        return doPost( iplist, endPoint, requestHeaders, postParams, null, null, -1 );
    }

    /**
     * Both shorter iplist Map forms end in this overload, which is the one among them that calls
     * HttpPost.
     */
    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final Map<String,String> postParams, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        // No query parameters; postParams are sent as the form body.
        return HttpPost.doPost( iplist, endPoint, requestHeaders, null, postParams, username, password, timeoutMilliseconds );
    }

    /**
     * Target of both shorter single-endpoint Map forms; unlike doGet, it calls an HttpPost
     * overload that has no iplist argument instead of passing null for it.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final Map<String,String> postParams, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, null, postParams, username, password, timeoutMilliseconds );
    }

    /**
     * Sends a raw String body with the given contentType in place of form parameters; nothing in
     * this class encodes or checks the body.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final String body, final String contentType, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    /**
     * Iplist version of the String-body POST.
     */
    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final String body, final String contentType, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPost( iplist, endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    /**
     * The byte[] forms match the String-body forms and differ only in the body type they forward.
     */
    public static HttpResult doPost( final String endPoint, final Map<String,String> requestHeaders, final byte[] body, final String contentType, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPost( endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    public static HttpResult doPost( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final byte[] body, final String contentType, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPost( iplist, endPoint, requestHeaders, body, contentType, username, password, timeoutMilliseconds );
    }

    /**
     * Send a multipart HTTP POST request and return the HttpResult object.
     *
     * @param endPoint : http://host/url
     * OR https://host/url
     * @param requestHeaders : Additional HTTP headers to be sent as part of the request
     * @param parts : Field parts to be sent in the post object
     */
    
    public static HttpResult doPostMultiPart( final String endPoint, final Map<String,String> requestHeaders, final Map<String,Object> parts, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        // parts holds Object values, so which kinds of part are accepted is decided by
        // HttpPost.doPostMultiPart.
        return HttpPost.doPostMultiPart( endPoint, requestHeaders, parts, username, password, timeoutMilliseconds );
    }

    /**
     * There are no shorter multipart overloads, so callers always supply credentials and a
     * timeout.
     */
    public static HttpResult doPostMultiPart( final String[] iplist, final String endPoint, final Map<String,String> requestHeaders, final Map<String,Object> parts, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpPost.doPostMultiPart( iplist, endPoint, requestHeaders, parts, username, password, timeoutMilliseconds );
    }



    /**
     * GET shortcuts pass null for headers, where the POST shortcuts pass an empty HashMap;
     * username and password are null and the timeout is -1.
     */
    public static HttpResult doGet( final String url ) throws IOException, HttpException {
        return doGet( url, null, null, null, null, -1 );
    }

    public static HttpResult doGet( final String[] iplist, final String url ) throws IOException, HttpException {
        return doGet( iplist, url, null, null, null, null, -1 );
    }

    /**
     * The map goes on as uriParams while headers stay null.
     */
    public static HttpResult doGet( final String url, final Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( url, null, uriParams, null, null, -1 );
    }

    public static HttpResult doGet( final String[] iplist, final String url, final Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( iplist, url, null, uriParams, null, null, -1 );
    }

    /**
     * Takes both headers and query parameters, and fills in only credentials and timeout.
     */
    public static HttpResult doGet( final String url, final Map<String,String> requestHeaders, final Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( url, requestHeaders, uriParams, null, null, -1 );
    }

    public static HttpResult doGet( final String[] iplist, final String url, final Map<String,String> requestHeaders, final Map<String,String> uriParams ) throws IOException, HttpException {
        return doGet( iplist, url, requestHeaders, uriParams, null, null, -1 );
    }

    /**
     * Send an HTTP GET request and return the HttpResult object.
     *
     * @param endPoint : http://host/url
     * OR https://host/url
     * @param requestHeaders : Additional HTTP headers to be sent as part of the
     * request
     * @param uriParams : Query string parameters to add to the GET request
     */
    public static HttpResult doGet( final String endPoint, final Map<String, String> requestHeaders, final Map<String,String> uriParams, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        // Passing null for iplist sends every single-endpoint GET through the same HttpGet.doGet
        // entry as the iplist forms.
        return HttpGet.doGet( null, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds );
    }

    /**
     * The three shorter iplist GET forms all end in this overload.
     */
    public static HttpResult doGet( final String[] iplist, final String endPoint, final Map<String, String> requestHeaders, final Map<String,String> uriParams, final String username, final String password, final int timeoutMilliseconds ) throws IOException, HttpException {
        return HttpGet.doGet( iplist, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds );
    }

}
