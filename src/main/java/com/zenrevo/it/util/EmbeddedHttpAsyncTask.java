/*
 * Runs one HTTP request off the UI thread and broadcasts its result. A caller builds the request
 * JSON with one of the static convertToHttpAsynkTaskBody helpers, which record url, payload,
 * method, scheme and an optional hostname-to-host mapping, then passes it to execute.
 * doInBackground rewrites the url with that mapping, merges headers, opens and configures the
 * connection, and puts the outcome into a ResponseData with a status code, a message string and a
 * JSON string of response headers. onPostExecute copies those values, with the callback id and
 * method, into an Intent broadcast on the action given at construction. Failures inside the task
 * become JSON messages with ERR and error_code fields rather than exceptions.
 */
package com.zenrevo.it.util;

import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the state of one request (connection, method, callback id), and an AsyncTask
 * can be executed only once, so a new instance is needed per request.
 */
public class EmbeddedHttpAsyncTask extends AsyncTask<JSONObject, Void, EmbeddedHttpAsyncTask.ResponseData> {

    /**
     * Default broadcast action for the constructors that take none; receivers register for it to
     * get results.
     */
    public static final String HTTP_ACTION = "ABB_EMBEDDED_HTTP_ASYNC_TASK";
    /**
     * Extra keys of the result Intent built in onPostExecute.
     */
    public static final String HTTP_REQUEST_CALLBACK_ID = "requestCallbackId";
    public static final String HTTP_REQUEST_URL = "requestUrl";
    public static final String HTTP_REQUEST_TYPE = "requestType";
    public static final String HTTP_STATUS_CODE_RESPONSE = "statusCode";
    public static final String HTTP_RESPONSE_MESSAGE = "message";
    public static final String HTTP_RESPONSE_HEADERS = "responseHeaders";

    public static final String HTTP_REQUEST_TYPE_AV = "av";
    public static final String HTTP_REQUEST_TYPE_INV = "inv";
    public static final String HTTP_REQUEST_TYPE_BASICAUTH = "basicauth";
    public static final String HTTP_REQUEST_TYPE_INSTANCEID = "instanceid";
    public static final String HTTP_REQUEST_TYPE_UNDECORATED = "undecorated";

    private static final boolean RESOLVE_DOMAIN_NAME_WITH_DNSSD = false;

    /**
     * Global switch read by every task: when true, doInBackground returns after building headers
     * and EmbeddedHttpMockHandler fills the response, so no connection is opened.
     */
    public static boolean MockEnabled = false;

    /**
     * Key in a possibleMapping map that matches any hostname without its own entry.
     */
    private static final String HOSTNAME_WILDCARD = "*";
    private static final String TAG="EmbeddedHttpAsyncTask";
    /**
     * Default connect and read timeout in milliseconds (20 s), used when the request JSON has no
     * timeout field.
     */
    private static final int CONNECTION_TIMEOUT = 20000;

    /**
     * Assigned in doInBackground and read by disableHostVerification, so that method must run
     * after the connection is opened.
     */
    private HttpURLConnection mUrlConnection;
    /**
     * Held weakly so the task does not keep the context reachable; if it has been collected by
     * onPostExecute, no broadcast is sent.
     */
    private WeakReference<Context> mWeakContext;

    private final Object mDnsSdLock = new Object();
    private boolean mWaitingForDnsSdResolution = false;

    /**
     * When non-null its socket factory is set on HTTPS connections; when null,
     * disableHostVerification configures the connection instead.
     */
    private SSLContext mSSLContext;
    private String mCallbackId;
    private String mBroadcastAction;
    /**
     * Parsed in doInBackground and sent again by onPostExecute as the HTTP_REQUEST_TYPE extra;
     * stays null when the input is rejected before or during parsing.
     */
    private HttpMethod mType;
    /**
     * Optional network to open the connection on; null uses URL.openConnection on the default
     * route.
     */
    private Network mNetwork;
    /**
     * Created lazily by addDecorator; null means no decorators.
     */
    private List<HeaderDecorator> mHeaderDecorators;

    private String mDnsSdResolvingHostname = null;
    private String mDnsSdResolvedIp = null;



    private DNSSD.ScanResultsListener m_dnsSdResultListener = new DNSSD.ScanResultsListener() {
        @Override
        public void receiveScanResults(HashMap<String, String> dnssdResults) {

            if(dnssdResults.containsKey(mDnsSdResolvingHostname))
                mDnsSdResolvedIp = dnssdResults.get(mDnsSdResolvingHostname);
            else
                mDnsSdResolvedIp = null;

            synchronized (mDnsSdLock) {
                mWaitingForDnsSdResolution = false;
            }

        }
    };

    /**
     * Carries the result from doInBackground to onPostExecute; message holds either the response
     * body or an error JSON, and responseHeaders is a JSON object string.
     */
    public static class ResponseData
    {
        String url;
        int statusCode;
        String message;
        String responseHeaders;
    }

    public enum HttpMethod {
        GET,
        POST,
        PUT
    }

    /**
     * Supplies one extra request header; only decorators whose isAvailable returns true are
     * applied, and they run after the request's own headers, so a decorator replaces a header of
     * the same name.
     */
    public interface HeaderDecorator {
        boolean isAvailable();
        String getHeaderName();
        String getHeaderValue();
    }

    /**
     * Only stores its arguments; the connection is created later in doInBackground.
     */
    public EmbeddedHttpAsyncTask(Context context, String callbackId, SSLContext sslContext, Network network, String broadcastAction) {
        mCallbackId = callbackId;
        mNetwork = network;
        mUrlConnection = null;
        mSSLContext = sslContext;
        mWeakContext = new WeakReference<Context>(context);
        mBroadcastAction = broadcastAction;
    }
    public EmbeddedHttpAsyncTask(Context context, String callbackId) {
        this(context, callbackId, null, null, HTTP_ACTION);
    }
    public EmbeddedHttpAsyncTask(Context context, String callbackId, String broadcastAction) {
        this(context, callbackId, null, null, broadcastAction);
    }

    public EmbeddedHttpAsyncTask(Context context, String callbackId, SSLContext sslContext, Network network) {
        this(context, callbackId, sslContext, network, HTTP_ACTION);
    }

    /**
     * Decorators are applied in insertion order, so a later one with the same header name wins.
     */
    public void addDecorator(HeaderDecorator decorator) {
        if(mHeaderDecorators == null)
            mHeaderDecorators = new ArrayList<>();
        mHeaderDecorators.add(decorator);
    }

    /**
     * Builds a request with no host mapping and no dnssd block.
     */
    public static JSONObject convertToHttpAsynkTaskBody(String context, String url, String payload, String httpMethod) {
        return internalConvertToHttpAsynkTaskBody(context, url, payload, httpMethod, null,null, null, null);
    }

    /**
     * The two strings become one key and value of the mapping, matched against the url's hostname;
     * passing HOSTNAME_WILDCARD as the key maps every hostname to that value.
     */
    public static JSONObject convertToHttpAsynkTaskBody(String  context, String url, String payload, String httpMethod, String serviceTxtName, String serviceTxtValue) {
        HashMap<String, String> possibleMapping = new HashMap<>();
        possibleMapping.put(serviceTxtName, serviceTxtValue);
        return internalConvertToHttpAsynkTaskBody(context, url, payload, httpMethod, possibleMapping, null, null, null);
    }

    public static JSONObject convertToHttpAsynkTaskBody(String  context, String url, String payload, String httpMethod, HashMap<String, String> possibleMapping) {
        return internalConvertToHttpAsynkTaskBody(context, url, payload, httpMethod, possibleMapping, null, null, null);
    }

    /**
     * Adds a dnssd object but no mapping, so host is set only when the url already holds an IP
     * address.
     */
    public static JSONObject convertToHttpAsynkTaskBody(String  context, String url, String payload, String httpMethod, String serviceType, String serviceTxtName, String serviceTxtValue) {
        return internalConvertToHttpAsynkTaskBody(context, url, payload, httpMethod, null, serviceType, serviceTxtName, serviceTxtValue);
    }


    /**
     * Any JSONException stops the filling silently and the body is returned as built so far.
     */
    private static JSONObject internalConvertToHttpAsynkTaskBody(String context, String url, String payload, String httpMethod, HashMap<String, String> possibleMapping,  String serviceType, String serviceTxtName, String serviceTxtValue) {
        JSONObject body = new JSONObject();

        try {
            body.put("url", url);
            body.put("payload", payload);
            body.put("httpMethod", httpMethod);

            Uri uri = Uri.parse(url);
            String hostname = uri.getHost();
            body.put("scheme", uri.getScheme());

            // For an IP host only host is stored, with no hostname field, so doInBackground does
            // no url rewriting.
            if(Patterns.IP_ADDRESS.matcher(hostname).matches()){

                body.put("host", hostname);
            }
            else {
                // If the hostname is not an IP_ADDRESS
                body.put("hostname", hostname);

                if(possibleMapping!=null) {
                    if(possibleMapping.containsKey(hostname)) {
                        body.put("host", possibleMapping.get(hostname));
                    }
                    else if(possibleMapping.containsKey(HOSTNAME_WILDCARD)) {
                        body.put("host", possibleMapping.get(HOSTNAME_WILDCARD));                    }
                }
            }

            if(serviceType != null){
                JSONObject dnssd = new JSONObject();
                dnssd.put("serviceType", serviceType);
                dnssd.put("serviceTxtName", serviceTxtName);
                dnssd.put("serviceTxtValue", serviceTxtValue);
                body.put("dnssd", dnssd);
            }

            // Entries of the context JSON object are copied last with getString, so they can add
            // fields such as timeout or replace url, host or hostname; a string that is not a JSON
            // object throws and leaves these keys out.
            if(context == null)
                context = "{}";
            JSONObject contextObj = new JSONObject(context);
            final Iterator<String> iter = contextObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                body.put(key, contextObj.getString(key));
            }

        } catch (JSONException e) {
        }

        return body;
    }



    /**
     * The error paths set statusCode and message on the same ResponseData instead of throwing, so
     * onPostExecute broadcasts a result for each handled failure.
     */
    @Override
    protected ResponseData doInBackground(JSONObject... options) {

        ResponseData responseData = new ResponseData();
        // Shared error object: each error path fills ERR and error_code and serializes it as the
        // message.
        JSONObject o = new JSONObject();

        String url = null;
        String host = null;
        String payload = null;

        // This 400 is produced locally, not by a server.
        if(options.length < 1 || options[0] == null ) {
            responseData.statusCode = 400;

            try {
                o.put("ERR","[0x005] Invalid input parameters");
                o.put("error_code","[0x005]");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            responseData.message = o.toString();
            responseData.responseHeaders = "{}";

            return responseData;
        }

        JSONObject requestBody = options[0];

        // Initialize the HTTP Method type (GET, POST, ...) specify on the input options; a missing
        // or unknown one is null, and answered as a missing url is
        try {
            mType = HttpMethod.valueOf(requestBody.optString("httpMethod"));
        } catch (IllegalArgumentException e) {
            mType = null;
        }

        // Uses has rather than a non-empty check, so a url field holding an empty string passes.
        if(requestBody.has("url") == false || mType == null) {

            responseData.statusCode = 400;

            try {
                o.put("ERR","[0x006] Missing required url");
                o.put("error_code","[0x006]");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            responseData.message = o.toString();
            responseData.responseHeaders = "{}";

            return responseData;
        }

        boolean useSSL = (mSSLContext!=null);
        // The same value is used below for both the connect and the read timeout.
        int timeoutInMillis = requestBody.optInt("timeout", CONNECTION_TIMEOUT);

        url = requestBody.optString("url");
        host = requestBody.optString("host");
        payload = requestBody.optString("payload");

        String hostname = requestBody.optString("hostname");
        String scheme = requestBody.optString("scheme");
        if(hostname.isEmpty() == false && host.isEmpty() == false) {
            // Perform the mapping
            String fromHost = scheme+"://"+hostname;
            String toHost = scheme+"://"+host;
            url = url.replace(fromHost, toHost);
        }

        // Set the input 'url' field on the request data
        responseData.url = url;

        // Add headers
        Map<String, String> headers = new HashMap<String, String>();
        // Header entries whose value cannot be read as a string are skipped.
        JSONObject headersObj = requestBody.optJSONObject("headers");
        if (headersObj != null) {
            final Iterator<String> iter =headersObj.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    headers.put(key, headersObj.getString(key));
                } catch (Exception e) {
                }
            }
        }

        // The JSON content type is added only when the request carried no headers at all;
        // decorators run after this check, so they do not suppress it.
        if ( headers.isEmpty() )
            headers.put("Content-Type","application/json");

        if ( mHeaderDecorators != null && !mHeaderDecorators.isEmpty() ) {
            for (HeaderDecorator d : mHeaderDecorators) {
                if (d.isAvailable())
                    headers.put(d.getHeaderName(), d.getHeaderValue());
            }
        }

        // Mock the call
        if (MockEnabled == true){

            EmbeddedHttpMockHandler mockHandler = new EmbeddedHttpMockHandler(mWeakContext.get());
            mockHandler.completeResponse(mType.toString(), responseData);
            return responseData;
        }

        Log.d(TAG, "Requested URL " + responseData.url+ " method: "+mType.toString());

        try {
            URL url_ = new URL(responseData.url);
            // MalformedURLException from the URL constructor is an IOException, so a bad url is
            // answered here with 500 and [0x008].
            mUrlConnection = mNetwork != null ? (HttpURLConnection) mNetwork.openConnection(url_) :  (HttpURLConnection) url_.openConnection();
        } catch (IOException e) {

            responseData.statusCode = 500;
            try {
                o.put("ERR","[0x008] Cannot open the connection");
                o.put("error_code","[0x008]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();
            responseData.responseHeaders = "{}";

            e.printStackTrace();
            return responseData;
        }

        try {

            // With an SSLContext, only HTTPS connections get its socket factory; plain HTTP
            // connections are left as they are.
            if ( useSSL == true ) {
                if (mUrlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(mSSLContext.getSocketFactory());
                }
            } else {
                disableHostVerification();
            }

            mUrlConnection.setConnectTimeout(timeoutInMillis);
            mUrlConnection.setReadTimeout(timeoutInMillis);

            // Host is set before the merged headers, so a Host entry in headers or from a
            // decorator replaces it; after a rewrite host is the mapped address, so that address
            // is sent as Host.
            if ( host.isEmpty() )
                mUrlConnection.setRequestProperty("Host", hostname);
            else
                mUrlConnection.setRequestProperty("Host", host);

            // Throws ProtocolException for a method the connection rejects, caught below with
            // [0x012].
            mUrlConnection.setRequestMethod(mType.toString());

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                mUrlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            mUrlConnection.setDoInput(true);

            // A body is written whenever payload is non-empty, whatever the method;
            // getOutputStream connects, so every request property must be set before this point.
            if(payload.isEmpty() == false) {
                Log.d(TAG, "payload"+payload);
                mUrlConnection.setDoOutput(true);

                try {
                    ResourceUtil.writeToStream(mUrlConnection.getOutputStream(), payload);
                } catch (Exception e) {

                    responseData.statusCode = 500;
                    try {
                        o.put("ERR", "[0x009] Cannot write request");
                        o.put("error_code", "[0x009]");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    responseData.message = o.toString();
                    responseData.responseHeaders = "{}";

                    return responseData;
                }
            }

            // Sends the request if not yet sent and blocks until the status line arrives or the
            // read timeout fires.
            responseData.statusCode = mUrlConnection.getResponseCode();

            Map<String, String> responseHeadersMap = new HashMap<>();

            for (Map.Entry<String, List<String>> entry :
                    mUrlConnection.getHeaderFields().entrySet()) {
                // The status line is listed under a null key; skipping it keeps only real headers.
                // Repeated headers are joined, so two values a=1 and b=2 become "a=1, b=2".
                if (entry.getKey() == null)
                    continue;

                responseHeadersMap.put(entry.getKey(), TextUtils.join(", ",entry.getValue()));
            }

            JSONObject jsonObject = new JSONObject(responseHeadersMap);
            responseData.responseHeaders = jsonObject.toString();

            // Bodies of non-2xx responses are read from getErrorStream, since HttpURLConnection
            // throws from getInputStream for error codes.
            if(responseData.statusCode >= 200 && responseData.statusCode <= 299) {
                responseData.message = ResourceUtil.readFromStream(mUrlConnection.getInputStream());
            } else {
                responseData.message = ResourceUtil.readFromStream(mUrlConnection.getErrorStream());
            }

            // An empty body becomes {} so the message still parses as a JSON object.
            if (responseData.message==null || responseData.message.isEmpty())
                responseData.message="{}";

            Log.d(TAG, "CHIAMATA EFFETTUATA: ["+responseData.statusCode+"] "+responseData.url+" "+responseData.message);

        }
        catch (MalformedURLException e) {
            // SocketTimeoutException and MalformedURLException extend IOException, so these
            // catches must stay above the IOException catch to produce 408 and 400.
            responseData.statusCode = 400;

            try {
                o.put("ERR","[0x010] Malformed url: " + responseData.url);
                o.put("error_code","[0x010]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();

            e.printStackTrace();
        }
        catch (SocketTimeoutException e) {
            responseData.statusCode = 408;
            try {
                o.put("ERR","[0x011] Request timeout for url: " + responseData.url);
                o.put("error_code","[0x011]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();

            e.printStackTrace();
        }
        catch (ProtocolException e) {
            responseData.statusCode = 500;

            try {
                o.put("ERR","[0x012] TCP Protocol Exception for url: " + responseData.url);
                o.put("error_code","[0x012]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();

            e.printStackTrace();
        }
        catch (IOException e) {
            // Other I/O failures land here, such as a refused connection or a failed handshake;
            // responseHeaders stays null if the failure came before headers were read.
            responseData.statusCode = 500;

            try {
                o.put("ERR","[0x013] Cannot read the response for url: " + responseData.url);
                o.put("error_code","[0x013]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();

            e.printStackTrace();
        }
        catch (Exception e) {

            // Any other runtime failure, for example from a header value the connection refuses,
            // is reported as 500 with [0x999].
            responseData.statusCode = 500;

            try {
                o.put("ERR","[0x999] Generic error for url: " + responseData.url);
                o.put("error_code","[0x999]");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            responseData.message = o.toString();

            e.printStackTrace();
        }

        return responseData;
    }

    // Finalization of the background transfer. It executes in the UI thread.
    @Override
    protected void onPostExecute( ResponseData responseData) {
        // mType goes into the Intent as a Serializable enum and is null when the input was
        // rejected early, so receivers must allow a missing type.
        Log.i(TAG, "RESULT: ["+responseData.statusCode+"] "+responseData.message);

        Intent intent = new Intent(mBroadcastAction);
        intent.putExtra(HTTP_REQUEST_CALLBACK_ID, mCallbackId);
        intent.putExtra(HTTP_REQUEST_URL, responseData.url);
        intent.putExtra(HTTP_REQUEST_TYPE, mType);
        intent.putExtra(HTTP_STATUS_CODE_RESPONSE, responseData.statusCode);
        intent.putExtra(HTTP_RESPONSE_MESSAGE, responseData.message);
        intent.putExtra(HTTP_RESPONSE_HEADERS, responseData.responseHeaders);

        // If the context has been collected, no broadcast is sent and the result is dropped.
        Context context = mWeakContext.get();

        if(context!=null)
            context.sendBroadcast(intent);

    }


    /**
     * Called only when the task has no SSLContext, after the connection is opened and before it
     * connects; both settings apply only to HTTPS connections, and a plain HTTP connection is left
     * unchanged.
     */
    private void disableHostVerification() {

        final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        };

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (mUrlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) mUrlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
        }

        final HostnameVerifier allHostsValid = new HostnameVerifier() {
            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                return true;
            }
        };

        if (mUrlConnection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) mUrlConnection).setHostnameVerifier(allHostsValid);
        }
    }


}
