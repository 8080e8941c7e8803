/*
 * Sends a JSON request whose parameters travel as one JSON string field, tags each log line with a
 * short request id and turns the raw reply text into a JSONObject for the listener. Headers come
 * from three optional fields set after construction plus a fixed JSON content type, and
 * MyVolley.requestJSONObjectGET fills them before queueing. Errors go straight to the error
 * listener without the parent's handling.
 */
package cloud.elrarex.smartcontrol.volley;

import android.content.Context;

import cloud.elrarex.applibrary.volley.CustomJsonRequest;
import cloud.elrarex.smartcontrol.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShellyJsonRequest extends CustomJsonRequest {
    /**
     * These copies are kept because the overrides below call the listeners directly.
     */
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    private final Map<String, String> params;
    private final String rqID;
    private boolean logFullResponse = false;

    private String userAgent;
    private String xRequestedWith;
    private String authorisation;

    public ShellyJsonRequest(Context context, int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean needsToStayOnline, int requestTimeout) {
        super(context, method, url, params, listener, errorListener, needsToStayOnline, false);
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;
        // The millisecond clock with its first five digits cut off; for example, 1234567890123
        // gives "67890123".
        this.rqID = String.valueOf(System.currentTimeMillis()).substring(5);
        Utils.logData("[" + rqID + "] MyKiJuniorJsonRequest to " + url + " with params: " + params + " and timeout " + requestTimeout);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (this.params != null && !this.params.isEmpty()) {
            // For example, {a=1} is sent as one field jreq={"a":"1"}; null or empty params give an
            // empty map.
            params.put("jreq", new JSONObject(this.params).toString());
        }
        return params;
    }

    @Override
    protected void deliverResponse(String s) {
        // Only the first 1000 characters are logged, with "..." added when the text is longer.
        Utils.logData("[" + rqID + "] Response: " + s.substring(0, Math.min(s.length(), 1000)) + (s.length() > 1000 ? "..." : ""));
        // Starts empty, so when parsing fails the listener still gets called, with {} in place of
        // the reply.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(s);
            if (logFullResponse) {
                // Pretty-printed with two-space indents.
                Utils.logData(jsonObject.toString(2));
            }
        } catch (Exception e) {
            Utils.logData("[" + rqID + "] Error checking response for ISOK: " + e.getMessage());
            e.printStackTrace();
        }
        listener.onResponse(jsonObject);
    }

    @Override
    public void deliverError(VolleyError error) {
        Utils.logData("[" + rqID + "] JSON ERROR!!!!!1 ");
        // With a null error listener, the error is only logged.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The content type is put in the header map, and the other three headers are added only
        // when set.
        headers.put("content-type", "application/json");
        if (userAgent != null) {
            headers.put("user-agent", userAgent);
        }
        if (xRequestedWith != null) {
            headers.put("x-requested-with", xRequestedWith);
        }
        if (authorisation != null) {
            headers.put("authorization", authorisation);
        }
        return headers;
    }

    public boolean isLogFullResponse() {
        return logFullResponse;
    }

    @Override
    public void setLogFullResponse(boolean logFullResponse) {
        this.logFullResponse = logFullResponse;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setRequestedWith(String xRequestedWith) {
        this.xRequestedWith = xRequestedWith;
    }

    public String getRequestedWith() {
        return xRequestedWith;
    }

    public void setAuthorisation(String authorisation) {
        this.authorisation = authorisation;
    }

    public String getAuthorisation() {
        return authorisation;
    }
}
