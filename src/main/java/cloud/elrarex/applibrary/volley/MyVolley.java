/*
 * Builds Volley requests of several kinds (JSON object and array, form POST, string, image, bytes)
 * and adds them to one shared RequestQueue that init(Context) creates. init must run first. Until
 * then getRequestQueue returns null, and the request methods drop the request without calling any
 * listener, except requestString, which reports the missing queue to its error listener. Most
 * methods that take a Context first check connectivity through Utils and silently drop the request
 * when offline. Each request gets a DefaultRetryPolicy built from requestTimeout or a timeout
 * argument. Authenticated variants either read the token type and token from FilePreferencesHelper
 * or take a ready header value.
 */
package cloud.elrarex.applibrary.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.helpers.Utils;

import com.android.volley.AuthFailureError;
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

/**
 * Cutomized and centralised Volley class.
 * To use, first call init(Context)
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class MyVolley {
    // Shared queue, null until init runs; calling init again replaces the reference with a freshly
    // created queue.
    private static RequestQueue mRequestQueue;

    // global request timeout:
    public static int requestTimeout = 10000;

    // Every member is static, so no instance is ever created.
    private MyVolley() {
    }

    // Must be called before any request method, otherwise those methods find a null queue and send
    // nothing.
    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    // Passes a null authHeader, so the two boolean flags decide which CustomJsonRequest
    // constructor the nine-argument overload uses.
    public static void sendRequest(final Context context, final int requestMethod, final String url, final Map<String, String> params,
                                   final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener,
                                   final boolean authorisation, final boolean getTokenFromSharedPreferences) {
        sendRequest(context, requestMethod, url, params, responseListener, errorListener, authorisation, null, getTokenFromSharedPreferences);
    }

    // The non-null authHeader makes the nine-argument overload take the header constructor, so the
    // forced authorisation and preference flags are not passed on.
    public static void sendRequest(final Context context, final int requestMethod, final String url, final Map<String, String> params,
                                   final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener,
                                   final String authHeader) {
        sendRequest(context, requestMethod, url, params, responseListener, errorListener, true, authHeader, false);
    }

    // When offline it returns at once and neither listener is ever called; otherwise the caller
    // returns immediately while the request is built and queued on a new thread.
    public static void sendRequest(final Context context, final int requestMethod, final String url, final Map<String, String> params,
                                   final Response.Listener<JSONObject> responseListener, final Response.ErrorListener errorListener,
                                   final boolean authorisation, final String authHeader, final boolean getTokenFromSharedPreferences) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        // build and enqueue the request on a separate Thread
        new Thread() {
            @Override
            public void run() {
                // The queue is read inside the thread, so a null queue found there drops the
                // request with no listener call.
                RequestQueue requestQueue = getRequestQueue();

                if (requestQueue != null) {
                    final CustomJsonRequest request;
                    // Any non-null authHeader, even an empty string, takes precedence over the
                    // authorisation and getTokenFromSharedPreferences flags.
                    if (authHeader != null) {
                        request = new CustomJsonRequest(context, requestMethod, url, params, responseListener, errorListener, authHeader);
                    } else {
                        request = new CustomJsonRequest(context, requestMethod, url, params, responseListener, errorListener, authorisation, getTokenFromSharedPreferences);
                    }

                    // Full response logging is enabled only for URLs that contain the user path
                    // segment checked here.
                    request.setLogFullResponse(url.contains("/shelly_smart_control/user/"));
                    // Tags the request with its creation time in milliseconds, a value that
                    // RequestQueue.cancelAll(Object) can match.
                    request.setTag(System.currentTimeMillis());
                    // increase network timeout from default 2500 to the requestTimeout value:
                    request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Method code 1 (Request.Method.POST) is logged as POST and every other code
                    // as GET; a null or empty map is logged as "no params".
                    Utils.logData("Performing a " + (1 == requestMethod ? "POST" : "GET") + " request to " + url + " with " + (params == null || params.isEmpty() ? "no params" : ("params " + params)));

                    requestQueue.add(request);
                }
            }
        }.start();
    }

    // Plain GET that expects a JSON object, with no auth headers and the global requestTimeout.
    public static void requestJSONObject(final Context context,
                                         String url, Response.Listener<JSONObject> jsonRequestListener,
                                         Response.ErrorListener errorListener) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue != null) {
            // A null jsonRequest gives a GET with no body.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    jsonRequestListener, errorListener);
            // increase network timeout from default 2500 to the requestTimeout value:
            request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    /**
     * Form POST whose whole JSON answer reaches the listener, so that the fields stay out of the URL.
     */
    public static void requestJSONObject(final Context context, String url, final Map<String, String> postData,
                                         Response.Listener<JSONObject> jsonRequestListener, Response.ErrorListener errorListener, int timeout) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue != null) {
            // The null body given to the superclass is never sent, because getBody below returns
            // the encoded postData instead.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                    jsonRequestListener, errorListener) {
                @Override
                public String getBodyContentType() {
                    // getParamsEncoding is UTF-8 unless overridden, which matches the UTF-8 bytes
                    // that encodeFormParams produces.
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }

                @Override
                public byte[] getBody() {
                    // postData must be non-null because encodeFormParams iterates it directly; an
                    // empty map gives an empty body.
                    return encodeFormParams(postData);
                }
            };
            // Zero retries means one attempt bounded by timeout, e.g. 5000 gives up after 5
            // seconds with no second try.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    /**
     * JSON object POST requests, without authentication, using the requestTimeout.
     */
    public static void requestJSONObjectPOST(final Context context,
                                             String url, final Map<String, String> postData, final Response.Listener<JSONObject> jsonRequestListener,
                                             final Response.ErrorListener errorListener) {
        // Delegates with withAuth false and the global requestTimeout.
        requestJSONObjectPOST(context, url, postData, jsonRequestListener, errorListener, false, requestTimeout);
    }

    /**
     * JSON object POST requests, with(out) authentication, using custom timeout.
     */
    public static void requestJSONObjectPOST(final Context context,
                                             String url, final Map<String, String> postData, final Response.Listener<JSONObject> jsonRequestListener,
                                             final Response.ErrorListener errorListener, final boolean withAuth, int timeout) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue != null) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
                    jsonRequestListener, errorListener) {

                @Override
                public void deliverError(VolleyError error) {
                    // Logs the server's error body decoded as UTF-8 when a network response
                    // exists, otherwise the error's string form, then calls super so the error
                    // listener still fires.
                    Utils.logData("JSONRequest error: " + (error.networkResponse != null
                            ? new String(error.networkResponse.data, StandardCharsets.UTF_8)
                            : String.valueOf(error)));
                    super.deliverError(error);
                }

                @Override
                protected void deliverResponse(JSONObject response) {
                    // Every parsed body is logged before any unwrapping.
                    Utils.logData("JSONRequest response: " + response);


                    // When the body carries "isok", the listener gets only the "data" object,
                    // which is null if "data" is missing or is not an object. When "isok" is
                    // false, the error listener gets the body. A body without "isok" is passed
                    // through whole.
                    if (response.has("isok")) {
                        // optBoolean treats anything other than a boolean true or the string
                        // "true" as false, so such an "isok" takes the error path.
                        if (response.optBoolean("isok")) {
                            jsonRequestListener.onResponse(response.optJSONObject("data"));
                        } else {
                            // Calls this request's own deliverError, so the body is logged and
                            // then reaches the error listener as the message of a VolleyError.
                            deliverError(new VolleyError(response.toString()));
                        }
                    } else {
                        jsonRequestListener.onResponse(response);
                    }
                }

                @Override
                protected Map<String, String> getParams() {
                    // Logs the map each time it is read, and getBody reads it, so every body build
                    // adds a log line.
                    Utils.logData("JSONRequest POST data: " + postData);
                    return postData;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
                }

                @Override
                public byte[] getBody() {
                    Map<String, String> params = getParams();
                    // A null or empty map sends no body at all rather than an empty form.
                    if (params == null || params.isEmpty()) {
                        return null;
                    }
                    return encodeFormParams(params);
                }

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // Every request carries the app's package name in x-requested-with.
                    headers.put("x-requested-with", context.getPackageName());
                    if (withAuth) {
                        // The token is read when the headers are built at send time, so a token
                        // saved after the request was queued is still used.
                        final String value = FilePreferencesHelper.getString("authToken");
                        String tokenType = FilePreferencesHelper.getString("tokenType", "Bearer");
                        // Example: with no stored tokenType and a stored token abc, the header
                        // value is "Bearer abc".
                        headers.put("authorization", tokenType + " " + value);
                    }

                    // only header names are logged, values may hold the token
                    Utils.logData("request headers: " + headers.keySet());
                    return headers;
                }
            };
            // Set the timeout based on method parameter or the requestTimeout.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    // Authenticated form POST with the global requestTimeout; the chain ends in the seven-argument
    // overload with an empty appToken.
    public static void requestJSONObjectPOSTAuth(final Context context,
                                                 String url, final Map<String, String> postData, final Response.Listener<JSONObject> jsonRequestListener,
                                                 final Response.ErrorListener errorListener) {
        requestJSONObjectPOSTAuth(context, url, postData, jsonRequestListener, errorListener, requestTimeout);
    }

    public static void requestJSONObjectPOSTAuth(final Context context,
                                                 String url, final Map<String, String> postData, final Response.Listener<JSONObject> jsonRequestListener,
                                                 final Response.ErrorListener errorListener, int timeout) {
        // Passes an empty string as appToken.
        requestJSONObjectPOSTAuth(context, url, postData, jsonRequestListener, errorListener, timeout, "");
    }

    public static void requestJSONObjectPOSTAuth(final Context context, String url,
                                                 final Map<String, String> postData, final Response.Listener<JSONObject> jsonRequestListener,
                                                 final Response.ErrorListener errorListener, int timeout, String appToken) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue != null) {
            // Form fields and appToken go to CustomJsonRequest's header-taking constructor.
            CustomJsonRequest request =
                    new CustomJsonRequest(context, Request.Method.POST, url, postData, jsonRequestListener, errorListener, appToken);
            // Set the timeout based on method parameter or the requestTimeout.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    // Posts postData as a JSON object whose values are string arrays and expects a JSON array
    // back.
    public static void requestWithJsonArrayParams(final Context context,
                                                  String url, final Map<String, String[]> postData, final Response.Listener<JSONArray> jsonRequestListener,
                                                  final Response.ErrorListener errorListener, int timeout, String appToken) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        // Example: a map with key ids and values {"1","2"} becomes {"ids":["1","2"]}.
        JSONObject jsonObjectWithArrays = new JSONObject();
        // Any exception, such as from a null postData or a null array value, stops the loop, and
        // the object built up to that point is still sent.
        try {
            for (Map.Entry<String, String[]> value : postData.entrySet()) {
                JSONArray jsonArray = new JSONArray();
                for (String jsonArrayEntry : value.getValue()) {
                    jsonArray.put(jsonArrayEntry);
                }
                jsonObjectWithArrays.put(value.getKey(), jsonArray);
            }
        } catch (Exception e) {
            // ignore
        }

        // The request is built before the queue check, so with no queue it is created and then
        // discarded.
        CustomJsonArrayRequest request =
                new CustomJsonArrayRequest(context, Request.Method.POST, url, jsonObjectWithArrays, jsonRequestListener, errorListener, appToken);
        // Set the timeout based on method parameter or the requestTimeout.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }

    // Same GET as the first overload but with a caller-supplied timeout.
    public static void requestJSONObject(final Context context,
                                         String url, Response.Listener<JSONObject> jsonRequestListener,
                                         Response.ErrorListener errorListener, int timeout) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue != null) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    jsonRequestListener, errorListener);
            // Set the timeout based on method parameter.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        }
    }

    // No connectivity check here, unlike the overloads that take a Context.
    public static void requestJSONObject(String url,
                                         Response.Listener<JSONObject> jsonRequestListener,
                                         Response.ErrorListener errorListener, Map<String, String> postData, boolean withAuth) {
        JSONObject postDataJSON = new JSONObject(postData);

        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        // CustomRequest with retry attempts (up to 3 times)
        CustomRequest request = new CustomRequest(Request.Method.POST, url, postData, jsonRequestListener, errorListener);
        // The header value is read from preferences once, while the request is being built.
        if (withAuth) {
            request.setAuthorisation(FilePreferencesHelper.getString("tokenType", "Bearer") + " " + FilePreferencesHelper.getString("authToken"));
        }
        // With the library's default multiplier of 1, each retry doubles the timeout: 10000,
        // 20000, 40000 and 80000 ms across up to four attempts.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(requestTimeout,  // Timeout
                3,                       // max retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        requestQueue.add(request);
    }

    // Delegates using the global requestTimeout.
    public static void requestJSONObjectGET(final Context context,
                                            String url, Response.Listener<JSONObject> jsonRequestListener,
                                            Response.ErrorListener errorListener, boolean withAuth, boolean setJreqParam) {
        requestJSONObjectGET(context, url, jsonRequestListener, errorListener, withAuth, setJreqParam, requestTimeout);
    }

    // No connectivity check; params are null, so ShellyJsonRequest.getParams yields an empty map.
    public static void requestJSONObjectGET(final Context context,
                                            final String url, Response.Listener<JSONObject> jsonRequestListener,
                                            Response.ErrorListener errorListener, boolean withAuth, boolean setJreqParam, int timeout) {
        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        // The timeout passed here only appears in the constructor's log line; the effective
        // timeout comes from the retry policy set below.
        ShellyJsonRequest request = new ShellyJsonRequest(context, Request.Method.GET, url, null,
                jsonRequestListener, errorListener, withAuth, setJreqParam, timeout);
        if (withAuth) {
            // Stored in ShellyJsonRequest's own authorisation field, which its getHeaders sends.
            request.setAuthorisation(FilePreferencesHelper.getString("tokenType", "Bearer") + " " + FilePreferencesHelper.getString("authToken"));
        }
        request.setRequestedWith(context.getPackageName());
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    // No retry policy is set, so Volley's default policy applies instead of requestTimeout.
    public static void requestJSONArray(String url, Response.Listener<JSONArray> jsonRequestListener,
                                        Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        JsonArrayRequest request = new JsonArrayRequest(url, jsonRequestListener, errorListener);
        requestQueue.add(request);
    }

    // GET whose raw response body reaches the listener as a string.
    public static void requestPlainText(String url, Response.Listener<String> responseListener,
                                        Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public static void requestString(final Context context,
                                     String url, final JSONArray postData, final Response.Listener<String> jsonRequestListener,
                                     final Response.ErrorListener errorListener, int timeout, String appToken) {
        // If there's no any network available then abort.
        if (!Utils.isConnectedToAnyNetwork(context)) {
            return;
        }

        RequestQueue requestQueue = getRequestQueue();
        // Unlike the other methods, a missing queue here is reported to the error listener.
        if (requestQueue == null) {
            errorListener.onErrorResponse(new VolleyError("RequestQueue is null"));
            return;
        }

        // The array is serialised once, when the request is built; postData must be non-null.
        final String requestBody = postData.toString();
        StringRequest request = new StringRequest(Request.Method.POST, url, jsonRequestListener,
                errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The authorization header carries appToken exactly as given, with no scheme
                // prefix added.
                params.put("authorization", appToken);
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
        };

        // Set the timeout based on method parameter.
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public static void requestImage(String url, Response.Listener<Bitmap> responseListener,
                                    Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        // A zero maximum width and height leave the decoded bitmap at full size, and a null decode
        // config leaves BitmapFactory's default.
        ImageRequest request = new ImageRequest(url, responseListener, 0, 0,
                ImageView.ScaleType.CENTER, null, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    public static void requestBytes(String url, Response.Listener<byte[]> responseListener,
                                    Response.ErrorListener errorListener) {
        RequestQueue requestQueue = getRequestQueue();

        if (requestQueue == null) {
            return;
        }

        Request<byte[]> request = new ByteArrayRequest(Request.Method.GET, url, responseListener, errorListener, null);
        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    // Joins the URL-encoded pairs with '&', e.g. a=1 and b=2 give "a=1&b=2", in the map's
    // iteration order; an empty map gives a zero-length array.
    public static byte[] encodeFormParams(Map<String, String> params) {
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(Utils.urlEncode(entry.getKey())).append('=').append(Utils.urlEncode(entry.getValue()));
        }
        return encoded.toString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unused")
    public static String getCurlCommand(CustomJsonRequest request, String url) {
        // Always writes -X POST, whatever the request's actual method.
        StringBuilder curlCommand = new StringBuilder("curl -X POST ");
        try {
            // First, the url
            curlCommand.append("'").append(url).append("' ");
            // Second, append headers
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                curlCommand.append("-H '").append(header.getKey()).append(": ").append(header.getValue()).append("' ");
            }

            // Third, add the --data parameters
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                curlCommand.append("--data '").append(param.getKey()).append("=").append(param.getValue()).append("' ");
            }
        } catch (Exception e) {
            // Any exception from getHeaders or getParams produces an empty string instead of a
            // partial command.
            curlCommand = new StringBuilder();
        }

        return curlCommand.toString();
    }
}
