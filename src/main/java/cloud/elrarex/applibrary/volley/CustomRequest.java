/*
 * Sends a request with form parameters and parses the reply straight into a JSONObject on Volley's
 * worker thread, logging the raw and the delivered text. Optional user-agent, x-requested-with and
 * authorization values come from the setters. They are added to the headers each time Volley asks
 * for them, so they must be set before the request is sent.
 */
package cloud.elrarex.applibrary.volley;

import cloud.elrarex.applibrary.helpers.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;
    private String userAgent, xRequestedWith, authorisation;

    public CustomRequest(int method, String url, Map<String, String> params,
        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
    {
        // The parent Request keeps the error listener; only the success listener is stored here.
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // A body that is not a JSON object ends as a ParseError, which Volley sends to the
            // error listener given to the constructor.
            String jsonString = new String(response.data);
            Utils.logData("Response: " + jsonString);
            return Response.success(new JSONObject(jsonString),
                HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Utils.logData("Failed to parse response: "+e.getMessage());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        Utils.logData("Response: " + response.toString());
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so it shows the setters' current values; null values
        // are left out rather than sent empty.
        Map<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json");
        if (userAgent != null)
            headers.put("user-agent", userAgent);
        if (xRequestedWith != null)
            headers.put("x-requested-with", xRequestedWith);
        if (authorisation != null)
            headers.put("authorization", authorisation);
        // header values may hold credentials, so only the names are logged
        Utils.logData("headers: " + headers.keySet());
        return headers;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setxRequestedWith(String xRequestedWith) {
        this.xRequestedWith = xRequestedWith;
    }

    public String getxRequestedWith() {
        return xRequestedWith;
    }

    /**
     * Passing null leaves the authorization header out.
     */
    public void setAuthorisation(String authorisation) {
        this.authorisation = authorisation;
    }

    public String getAuthorisation() {
        return authorisation;
    }
}
