/*
 * Sends a request with form parameters, receives the reply as text and hands the caller a
 * JSONObject picked from it, logging each stage under a per-request tag. Each constructor stores
 * the listeners, the parameters and an authorization value; the second builds that value from a
 * token kept in shared or file preferences. Volley then reads getHeaders and getParams, and
 * parseNetworkResponse decodes the bytes. Finally deliverResponse parses the JSON and chooses
 * between the inner data object and the whole reply.
 */
package cloud.elrarex.applibrary.volley;

import android.content.Context;
import android.net.Uri;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.SharedPreferencesHelper;
import cloud.elrarex.applibrary.helpers.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomJsonRequest extends StringRequest {
    private final Context mContext;
    private final Uri mURI;
    private boolean logFullResponse = false;
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    private final Map<String, String> params;
    private final String rqID;
    private VolleyError lastError;
    private final String authHeader;
    private final boolean authorisation;

    public CustomJsonRequest(Context mContext, int method, String url, Map<String, String> params,
        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String authHeader)
    {
        // The parent gets null listeners because this class overrides both delivery methods and
        // calls its own listeners.
        super(method, url, null, null);
        this.mContext = mContext;
        mURI = Uri.parse(url);
        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;
        this.authHeader = authHeader;
        // An empty authHeader turns the authorization header off, and the value is dereferenced
        // here, so it must not be null.
        this.authorisation = !authHeader.isEmpty();
        // The tag drops the first five digits of the nanosecond clock to shorten log prefixes, so
        // 123456789012345 gives 6789012345.
        rqID = String.valueOf(System.nanoTime()).substring(5);
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " + "JSON request to " +
            url+" with params "+params);
    }

    public CustomJsonRequest(Context mContext, int method, String url, Map<String, String> params,
        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
        boolean authorisation, boolean shared)
    {
        super(method, url, null, null);
        this.mContext = mContext;
        mURI = Uri.parse(url);
        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;
        this.authorisation = authorisation;
        rqID = String.valueOf(System.nanoTime()).substring(5);
        // The shared-preferences branch always produces a Bearer value. The file branch reads the
        // same tokenType and authToken keys that requestNewToken in LibApiProxy saves, with type
        // defaulting to Bearer, so a token "abc" gives "Bearer abc".
        authHeader = shared ? "Bearer " + SharedPreferencesHelper.getString(mContext, "authToken") :
            FilePreferencesHelper.getString("tokenType", "Bearer") +
            " " + FilePreferencesHelper.getString("authToken");
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " + "JSON request to " +
            url+" with params "+params);
    }

    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " +
            "Response arrived: "+ (response.data != null ? response.data.length + " bytes" : "NULL?!?"));
        try {
            // The charset comes from the Content-Type response header, falling back to Volley's
            // default when none is named.
            String jsonString = new String(response.data,
                HttpHeaderParser.parseCharset(response.headers));
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        JSONObject jObj = new JSONObject();
        JSONObject result;
        try {
            jObj = new JSONObject(response);
            if (logFullResponse)
                Utils.logData(jObj.toString(2));
            // With {"isok":true,"data":{"id":5}} the listener gets {"id":5}; if isok is false, or
            // data is missing or not an object, it gets the whole reply.
            JSONObject data = jObj.optJSONObject("data");
            Utils.logData("["+rqID+":"+mURI.getPath()+"] "+
                "Response "+(jObj.optBoolean("isok") ? "" : "NOT ")+"OK"+
                (data != null ? ", dataLen: " + data.length() : ", no data; will return full JSON object."));
            // token responses are passed on whole
            if (jObj.has("access_token") && jObj.has("refresh_token") && jObj.has("token_type") && jObj.has("expires_in"))
                result = jObj;
            else
                result = data != null && jObj.optBoolean("isok") ? data : jObj;
        } catch (Exception e) {
            // jObj stays empty if the response could not be parsed
            Utils.logData("Error checking response for ISOK: "+e.getMessage());
            e.printStackTrace();
            result = jObj;
        }
        // The listener must not be null; it is called on both successful and failed parsing, and
        // never with null.
        listener.onResponse(result);
    }

    @Override
    public void deliverError(VolleyError networkError) {
        // Logs the message and any server body, then keeps the error in lastError before
        // forwarding it.
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " +
            "JSON ERROR!!!!! "+(networkError != null ? networkError.getMessage() : "UNKNOWN ERROR") +
            ((networkError != null && networkError.networkResponse != null) ? ", E:"+ new String(networkError.networkResponse.data) : "") );
        lastError = networkError;
        if (errorListener != null)
            errorListener.onErrorResponse(networkError);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header name is lower-case and no Content-Type is added, so Volley's form encoding of
        // getParams sets the body type.
        if (authorisation)
            headers.put("authorization", authHeader);
        // header values may hold credentials, so only the names are logged
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " + "Headers: " + headers.keySet());
        return headers;
    }

    /**
     * Takes effect only if set before the response is delivered; the whole reply is then logged
     * with two-space indents.
     */
    public void setLogFullResponse(boolean logFullResponse) {
        this.logFullResponse = logFullResponse;
    }

}
