/*
 * A Volley request whose result is the response body as raw bytes: parseNetworkResponse wraps
 * response.data with a cache entry parsed from the headers, and Volley then passes that result to
 * deliverResponse, which hands it to the listener given at construction.
 */
package cloud.elrarex.applibrary.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * A request whose answer is the raw body, as bytes.
 */
public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final Map<String, String> params;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
        Response.ErrorListener errorListener, Map<String, String> params)
    {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes these as the form body of POST or PUT requests.
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // No charset decoding happens here, so the bytes reach the listener as the server sent
        // them.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
