/*
 * A Volley string request that hands its result to callers as a JSONObject and logs each call with
 * a short id and timing. The constructor stores the listeners, sets the optional authorization
 * header and starts the timer. parseNetworkResponse decodes the body into a string.
 * deliverResponse parses that string and chooses whether the listener gets the whole object or its
 * "data" member. Errors are logged, then passed to the error listener if one was given.
 */
package cloud.elrarex.carlibrary.volley;

import android.net.Uri;

import cloud.elrarex.carlibrary.helpers.JsonHelper;
import cloud.elrarex.carlibrary.helpers.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CarsJsonRequest extends StringRequest {
    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;
    private final Response.ErrorListener errorListener;
    private final Map<String, String> headers;
    private final Uri mURI;
    private final String rqID;
    private final long requestStart;
    private boolean logFullResponse = false;

    // Constructor with parameters
    public CarsJsonRequest(int requestType, String url, Map<String, String> params, String tokenType, String token,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean encodeAuthz) {
        // The parent gets null listeners because deliverResponse and deliverError below are
        // overridden and use this class's own listeners.
        super(requestType, url, null, null);
        mURI = Uri.parse(url);
        this.listener = listener;
        this.errorListener = errorListener;
        this.params = params;

        this.headers = new HashMap<>();
        String authz = tokenType + " " + token;

        // With encodeAuthz false the headers map stays empty; with it true the value is
        // "<tokenType> <token>".
        if (encodeAuthz) {
            this.headers.put("authorization", authz);
        }
        // Drops the first five digits of nanoTime to get a short id that links request and
        // response logs; for example 123456789012345 becomes 6789012345.
        rqID = String.valueOf(System.nanoTime()).substring(5);
        // Full response logging is on only for bulk roller URLs, unless setLogFullResponse changes
        // it later.
        logFullResponse = url.contains("relay/roller/bulk");

        // Logs params after removePasswordFromOutput, capped at 200 characters, or the URL query
        // when params is null.
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] " + mURI.getHost() + ", " + (params != null ? Utils.maxLength(Utils.removePasswordFromOutput(String.valueOf(params)), 200) : mURI.getQuery()));
        // Timing starts at construction, so it includes any time spent waiting in the queue.
        requestStart = System.nanoTime();
    }


    // Request parameters
    @Override
    public Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        long took = System.nanoTime() - requestStart;
        // Nanoseconds divided by 1000000 give milliseconds; for example 2500000 ns logs as 2.5ms.
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] response in " + took / 1000000f + "ms.");
        try {
            // The charset comes from the response headers. Any failure becomes a ParseError, which
            // reaches deliverError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    //Called when a response is received.
    @Override
    protected void deliverResponse(String s) {
        JSONObject jsonObject = JsonHelper.stringToJsonObject(s);
        if (logFullResponse) {
            JsonHelper.logJson(jsonObject, "JSON_RESPONSE");
        }
        // This is null when "data" is missing or is not an object, so an isok response without it
        // gives the listener null.
        JSONObject jsonData = jsonObject.optJSONObject("data");

        // A token response with all four fields goes to the listener whole.
        if (jsonObject.has("access_token") && jsonObject.has("refresh_token") && jsonObject.has("token_type") && jsonObject.has("expires_in")) {
            listener.onResponse(jsonObject);
        } else {
            // A missing or false isok passes the whole object on, so the listener must handle both
            // shapes.
            boolean issOkPresent = jsonObject.optBoolean("isok");
            if (issOkPresent) {
                listener.onResponse(jsonData);
            } else {
                listener.onResponse(jsonObject);
            }
        }
    }

    //Called when a request results in error.
    @Override
    public void deliverError(VolleyError error) {
        long took = System.nanoTime() - requestStart;
        // The error body is decoded with the platform's default charset.
        Utils.logData("[" + rqID + ":" + mURI.getPath() + "] Error in " + took / 1000000f + "ms!!!!!1 " + ((error != null) ? error.getMessage() : "UNKNOWN ERROR") + (error != null && error.networkResponse != null ? ", E:" + new String(error.networkResponse.data) : ""));

        // With no error listener, the error is only logged.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setLogFullResponse(boolean logFullResponse) {
        // Overrides the URL-based choice made in the constructor.
        this.logFullResponse = logFullResponse;
    }
}
