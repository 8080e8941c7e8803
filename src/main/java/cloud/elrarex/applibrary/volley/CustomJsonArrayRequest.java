/*
 * Sends a Volley request whose body is a JSON object and whose reply is parsed as a JSON array,
 * with fixed headers and logged failures. The constructor builds the header map once. getBody
 * turns the stored object into UTF-8 bytes when the request is sent, and deliverError logs the
 * error before passing it to the caller's listener.
 */
package cloud.elrarex.applibrary.volley;

import android.content.Context;

import cloud.elrarex.applibrary.helpers.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomJsonArrayRequest extends JsonArrayRequest {
    private final Map<String, String> headers = new HashMap<>();
    private final JSONObject jsonBody;
    private final Response.ErrorListener errorListener;

    public CustomJsonArrayRequest(Context mContext, int method, String url, JSONObject jsonBody,
        Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, String authHeader)
    {
        // Null is passed as the parent's body, so getBody below decides what is sent.
        super(method, url, null, listener, errorListener);
        this.jsonBody = jsonBody;
        this.errorListener = errorListener;
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("x-requested-with", mContext.getPackageName());
        if (authHeader != null)
            headers.put("Authorization", authHeader);
    }

    @Override
    public Map<String, String> getHeaders() {
        // the header value is a credential, so only its presence is logged
        Utils.logData("authHeader: " + (headers.get("Authorization") != null ? "[set]" : null));
        return headers;
    }

    @Override
    public byte[] getBody() {
        // Without a JSON object no body is sent; otherwise, for example, {"a":1} becomes those
        // seven UTF-8 bytes.
        return jsonBody != null ? jsonBody.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    public void deliverError(VolleyError networkError) {
        // When the error carries a server response, its body is added to the log after ", E:".
        Utils.logData("JSON ERROR!!!!!! "+(networkError != null ? networkError.getMessage() : "UNKNOWN ERROR") +
            ((networkError != null && networkError.networkResponse != null) ? ", E:"+ new String(networkError.networkResponse.data, StandardCharsets.UTF_8) : "") );
        if (errorListener != null)
            errorListener.onErrorResponse(networkError);
    }
}
