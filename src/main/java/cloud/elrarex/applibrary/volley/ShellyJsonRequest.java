/*
 * Extends CustomJsonRequest to send its whole parameter map as one JSON string in a "jreq" form
 * field, and turns the raw string response into a JSONObject for the listener. Its headers come
 * only from values set through its setters, plus a fixed content type.
 * MyVolley.requestJSONObjectGET creates it and sets the authorisation and x-requested-with values
 * before queuing. Each instance gets a short ID from the clock that prefixes its log lines.
 */
package cloud.elrarex.applibrary.volley;

import android.content.Context;

import cloud.elrarex.applibrary.helpers.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShellyJsonRequest extends CustomJsonRequest {

    /**
     * Own copies of the constructor arguments, used directly by getParams, deliverResponse and
     * deliverError.
     */
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    private boolean logFullResponse = false;

    // request ID used in log lines
    private final String rqID;

    private String userAgent;
    private String xRequestedWith;
    private String authorisation;

    public ShellyJsonRequest(Context context, int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean withAuth, boolean setJreqParam, int timeout) {
        super(context, method, url, params, listener, errorListener, withAuth, setJreqParam);

        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;

        // Drops the first five digits of the current milliseconds, e.g. 1234567890123 becomes
        // "67890123"; two requests made in the same millisecond share an ID.
        rqID = String.valueOf(System.currentTimeMillis()).substring(5);

        Utils.logData("[" + rqID + "] MyKiJuniorJsonRequest to " + url + " with params: " + params + " and timeout " + timeout);
    }

    @Override
    public Map<String, String> getParams() {
        final Map<String, String> myParams = new HashMap<>();

        if (params != null && !params.isEmpty()) {

            // Example: params {a=1} become the single field jreq={"a":"1"}; with null or empty
            // params no field is sent.
            final JSONObject jreq = new JSONObject(this.params);
            myParams.put("jreq", jreq.toString());
        }

        return myParams;
    }

    @Override
    protected void deliverResponse(final String response) {
        // Logs at most 1000 characters, e.g. a 1500-character body logs its first 1000 followed by
        // "...".
        Utils.logData("[" + rqID + "] Response: " + response.substring(0, Math.min(response.length(), 1000)) + (response.length() > 1000 ? "..." : ""));

        JSONObject json = new JSONObject();
        try {
            // If parsing fails, the listener still gets the empty JSONObject created above, and
            // the error listener is not called.
            json = new JSONObject(response);

            // Pretty-prints the parsed body with an indent of two spaces.
            if (logFullResponse) {
                Utils.logData(json.toString(2));
            }
        } catch (Exception e) {
            Utils.logData("[" + rqID + "] Error checking response for ISOK: " + e.getMessage());
            e.printStackTrace();
        }
        listener.onResponse(json);
    }

    @Override
    public void deliverError(VolleyError error) {
        Utils.logData("[" + rqID + "] JSON ERROR!!!!!1 ");
        // super.deliverError is not called; with a null errorListener the error is only logged.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Passing some request headers
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> myParams = new HashMap<>();
        // The content type is always sent; the other three headers are added only once their
        // setters have given them a non-null value.
        myParams.put("content-type", "application/json");

        if (userAgent != null) {
            myParams.put("user-agent", userAgent);
        }

        if (xRequestedWith != null) {
            myParams.put("x-requested-with", xRequestedWith);
        }

        if (authorisation != null) {
            myParams.put("authorization", authorisation);
        }

        return myParams;
    }

    /**
     * Whether the entire server response is logged.
     */
    public boolean isLogFullResponse() {
        return logFullResponse;
    }

    @Override
    public void setLogFullResponse(boolean logFullResponse) {
        this.logFullResponse = logFullResponse;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getRequestedWith() {
        return xRequestedWith;
    }

    public void setRequestedWith(String xRequestedWith) {
        this.xRequestedWith = xRequestedWith;
    }

    public String getAuthorisation() {
        return authorisation;
    }

    public void setAuthorisation(String authorisation) {
        this.authorisation = authorisation;
    }
}
