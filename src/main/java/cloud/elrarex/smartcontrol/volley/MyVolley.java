/*
 * Keeps one shared Volley request queue behind static helpers that build JSON, text, image and
 * byte requests, set a timeout and retry count, and add them to that queue. init must run first:
 * until it does, getRequestQueue returns null and every helper returns without sending anything or
 * calling either listener. Several helpers also drop the request silently when Utils reports no
 * network. Results and errors reach the caller only through the listeners it passes in, since
 * every helper returns void.
 */
package cloud.elrarex.smartcontrol.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cloud.elrarex.applibrary.volley.ByteArrayRequest;
import cloud.elrarex.applibrary.volley.CustomJsonRequest;
import cloud.elrarex.applibrary.volley.CustomRequest;
import cloud.elrarex.smartcontrol.Preferences;
import cloud.elrarex.smartcontrol.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyVolley {
    /**
     * Per-attempt timeout in milliseconds, 10 000 by default, used by the helpers that take no
     * timeout argument, except requestJSONArray, which keeps Volley's own policy; it is public and
     * mutable, so a change applies to every later request.
     */
    public static int requestTimeout = 10 * 1000;

    /**
     * Null until init runs; every helper reads it through getRequestQueue.
     */
    private static RequestQueue mRequestQueue;

    // nothing to do here
    private MyVolley() {
    }

    /**
     * Each call builds a new queue and replaces the stored one, so requests already added stay on
     * the earlier queue.
     */
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * The header is null here, so the request takes the flag-based authorisation path.
     */
    public static void sendRequest(Context context, int requestType, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation) {
        sendRequest(context, requestType, url, params, listener, errorListener, authorisation, null);
    }

    /**
     * The given header is used when it is non-null; if it is null, the flag path runs with
     * authorisation set to true.
     */
    public static void sendRequest(Context context, int requestType, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String authHeader) {
        sendRequest(context, requestType, url, params, listener, errorListener, true, authHeader);
    }

    public static void sendRequest(Context context, int requestType, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean authorisation, String authHeader) {
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        // The request is built and queued on a new thread, so this method returns at once and the
        // queue check runs later; if the queue is null by then, the request is dropped with no
        // callback.
        new Thread() {
            public void run() {
                RequestQueue requestQueue = getRequestQueue();
                if (requestQueue == null) {
                    return;
                }
                CustomJsonRequest customJsonRequest;
                // A non-null header selects the header constructor and the authorisation flag is
                // not passed; otherwise the flag decides.
                if (authHeader != null) {
                    customJsonRequest = new CustomJsonRequest(context, requestType, url, params, listener, errorListener, authHeader);
                } else {
                    customJsonRequest = new CustomJsonRequest(context, requestType, url, params, listener, errorListener, authorisation, false);
                }

                // The full response is logged only for URLs that contain the user path.
                customJsonRequest.setLogFullResponse(url.contains("/shelly_smart_control/user/"));
                // The tag is the creation time in milliseconds.
                customJsonRequest.setTag(System.currentTimeMillis());
                // Zero retries means a single attempt that fails after requestTimeout
                // milliseconds.
                customJsonRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Any method other than POST is logged as GET, and the params map is printed as it
                // stands.
                Utils.logData("!!!Performing a " + (Request.Method.POST == requestType ? "POST" : "GET") + " request to " + url + " with " + ((params == null || params.isEmpty()) ? "no params" : ("params " + params)));
                requestQueue.add(customJsonRequest);
            }
        }.start();
    }

    public static void requestJSONObject(final Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }
        // This is a plain GET with no body, and Volley parses the reply into a JSONObject.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    public static void requestJSONObjectPOST(Context context, String url, final Map<String, String> postData, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // This sends no authorization header and uses the default timeout.
        requestJSONObjectPOST(context, url, postData, listener, errorListener, false, requestTimeout);
    }

    /**
     * The requestTimeout parameter shadows the static field, so the caller's value is the one
     * applied below.
     */
    public static void requestJSONObjectPOST(final Context context, String url, final Map<String, String> postData, final Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, final boolean authorisation, int requestTimeout) {
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }
        // This anonymous subclass adds logging, unwraps the isok envelope and supplies its own
        // headers and form body.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, null, listener, errorListener) {
            @Override
            public void deliverError(final VolleyError error) {
                // timeouts and connection errors carry no network response
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Utils.logData("JSONRequest error: " + new String(error.networkResponse.data, StandardCharsets.UTF_8));
                }
                super.deliverError(error);
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                Utils.logData("JSONRequest response: " + response);

                // When the response has isok, the listener gets only its data object, and only
                // when isok is true. When isok is false, the error listener gets the response.
                // optJSONObject yields null if data is missing or is not an object.
                if (response.has("isok")) {
                    // call listener only if isok is true
                    if (response.optBoolean("isok")) {
                        // For example, {"isok":true,"data":{"id":1}} gives the listener {"id":1}.
                        listener.onResponse(response.optJSONObject("data"));
                    } else {
                        // This VolleyError has no network response, so the override above logs
                        // nothing and passes it on; the error listener sees the whole response
                        // text as its message.
                        deliverError(new VolleyError(response.toString()));
                    }
                } else {
                    // no isok field, just return response
                    listener.onResponse(response);
                }
            }

            @Override
            protected Map<String, String> getParams() {
                Utils.logData("JSONRequest POST data: " + postData);
                // The caller's map is returned unchanged, and a null map leads to no body in
                // getBody.
                return postData;
            }

            @Override
            public String getBodyContentType() {
                // With Volley's default params encoding this reads
                // "application/x-www-form-urlencoded; charset=UTF-8".
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() {
                // JsonRequest would send only its (null) JSON body, so the form fields are encoded here
                Map<String, String> params = getParams();
                // A null or empty map sends no body at all.
                return params == null || params.isEmpty() ? null : cloud.elrarex.applibrary.volley.MyVolley.encodeFormParams(params);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Every request from this helper carries the app's package name.
                headers.put("x-requested-with", context.getPackageName());
                if (authorisation) {
                    // The token type defaults to Bearer, so a stored token abc gives "Bearer abc".
                    headers.put("authorization", Preferences.PerUserPreferences.getString("tokenType", "Bearer") + " " + Preferences.PerUserPreferences.getString("authToken"));
                }
                Utils.logData("request headers: " + headers);
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    public static void requestJSONObjectPOSTAuth(Context context, String url, Map<String, String> postData, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        requestJSONObjectPOSTAuth(context, url, postData, listener, errorListener, requestTimeout);
    }

    public static void requestJSONObjectPOSTAuth(Context context, String url, Map<String, String> postData, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int requestTimeout) {
        // An empty header string is passed on; because it is not null, the request is built with a
        // header value, not with the authorisation flag.
        requestJSONObjectPOSTAuth(context, url, postData, listener, errorListener, requestTimeout, "");
    }

    public static void requestJSONObjectPOSTAuth(Context context, String url, Map<String, String> postData, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int requestTimeout, String authHeader) {
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }
        // This always sends a POST through the header constructor, with the caller's params as its
        // data.
        CustomJsonRequest customJsonRequest = new CustomJsonRequest(context, Request.Method.POST, url, postData, listener, errorListener, authHeader);

        customJsonRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(customJsonRequest);
    }

    /**
     * This matches the four-argument GET but uses the caller's timeout in place of the static
     * field.
     */
    public static void requestJSONObject(final Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int timeout) {
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    /**
     * This posts params through CustomRequest without a Context or a network check.
     */
    public static void requestJSONObject(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, final Map<String, String> params, final boolean authorisation) {
        JSONObject jsonObject = new JSONObject(params);
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        CustomRequest jsonObjReq = new CustomRequest(Request.Method.POST, url, params, listener, errorListener);
        if (authorisation) {
            jsonObjReq.setAuthorisation(Preferences.PerUserPreferences.getString("tokenType", "Bearer") + " " + Preferences.PerUserPreferences.getString("authToken"));
        }
        // Three retries allow up to four attempts, unlike the single attempt used elsewhere.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjReq);
    }

    public static void requestJSONObjectGET(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean auth) {
        requestJSONObjectGET(context, url, listener, errorListener, auth, requestTimeout);
    }

    /**
     * The request goes straight to the queue with no network check, and auth is passed to the
     * request as its needsToStayOnline argument as well as deciding the header.
     */
    public static void requestJSONObjectGET(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, boolean auth, int requestTimeout) {
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        // Params are null, so the request's getParams yields an empty map.
        ShellyJsonRequest shellyJsonRequest = new ShellyJsonRequest(context, Request.Method.GET, url, null, listener, errorListener, auth, requestTimeout);
        if (auth) {
            shellyJsonRequest.setAuthorisation(Preferences.PerUserPreferences.getString("tokenType", "Bearer") + " " + Preferences.PerUserPreferences.getString("authToken"));
        }
        // Sent as the x-requested-with header by the request's getHeaders.
        shellyJsonRequest.setRequestedWith(context.getPackageName());
        shellyJsonRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(shellyJsonRequest);
    }

    public static void requestJSONArray(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        // No retry policy is set, so Volley's default timeout and retries apply.
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest(url, listener, errorListener);
        requestQueue.add(jsArrayRequest);
    }

    public static void requestPlainText(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    public static void requestImage(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        // A width and height of 0 make Volley decode the image at full size, and the null decode
        // config leaves BitmapFactory's default.
        ImageRequest imgRequest = new ImageRequest(url, listener, 0, 0, ImageView.ScaleType.CENTER, null, errorListener);
        imgRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(imgRequest);
    }

    public static void requestBytes(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue == null) {
            return;
        }

        ByteArrayRequest byteRequest = new ByteArrayRequest(Request.Method.GET, url, listener, errorListener, null);
        // A single attempt is made, with the static timeout.
        byteRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(byteRequest);
    }

}
