/*
 * Fetches status for a set of car-screen devices in one round. Devices are grouped by their
 * per-user server-and-token string, one POST per server asks for the status of all its ids, and
 * the answers are merged into one JSON object keyed by real id. A static counter of outstanding
 * requests decides when the last callback of a round fires, and a static round number makes
 * callbacks from superseded rounds return early. When the round ends, each device is reported to
 * the listener; if any server answered with an auth failure, a new token is requested and the
 * whole round restarts, up to a retry cap.
 */
package cloud.elrarex.smartcontrol.auto;

import android.content.Context;
import android.text.TextUtils;

import cloud.elrarex.applibrary.volley.LibApiProxy;
import cloud.elrarex.applibrary.volley.MyVolley;
import cloud.elrarex.carlibrary.Constants;
import cloud.elrarex.carlibrary.helpers.JsonHelper;
import cloud.elrarex.carlibrary.volley.CarsJsonRequest;
import cloud.elrarex.smartcontrol.PerUserPreferences;
import cloud.elrarex.smartcontrol.Utils;
import cloud.elrarex.smartcontrol.volley.ApiProxy;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AutoApiProxy extends ApiProxy {
    /**
     * Start time from System.nanoTime() of the latest round, read when the round finishes to log
     * its duration.
     */
    private static long bulkAutoUpdateStarted;
    /**
     * Outstanding requests of the current round: reset to 0, incremented once per request sent,
     * decremented by each callback of that round; the round is finished when it returns to 0.
     * Shared by all callers, so overlapping rounds rely on the round check in the callbacks.
     */
    private static int bulkAutoStatusRequestsSent;
    /**
     * Identifies the most recent bulk update. Callbacks of an earlier update are ignored.
     */
    private static int bulkAutoRound;
    /**
     * Count of token refreshes made since the last round that had no auth failure; reset to 0 on
     * success and checked against 2 before another refresh.
     */
    public static int requestTokenRetries = 0;

    public interface AutoDeviceStatusUpdateListener {
        void onStatusUpdate(String deviceId, JSONObject statusData);
    }

    /**
     * Entry point for one round. With a null or empty set nothing is sent and neither the listener
     * nor successAction runs.
     */
    public static void getAllDeviceStatusesForAuto(Context context,
                                                   AutoDeviceStatusUpdateListener autoStatusUpdateListener,
                                                   Set<AutoShellyDevice> devices, final Runnable successAction) {
        bulkAutoUpdateStarted = System.nanoTime();
        Map<String, List<String>> lanDeviceIDs = new HashMap<>();

        if (devices != null && !devices.isEmpty()) {
            for (AutoShellyDevice device : devices) {
                // Dummy devices are never requested, but they stay in the set that is reported at
                // the end.
                if (device != null && !device.isDummy()) {
                    // The returned string groups devices: devices with an equal address-and-token
                    // string share one request. Example: devices a and b on the same string and c
                    // on another give two requests, with ids "a,b" and "c".
                    String serverUrl = PerUserPreferences.getDeviceServerAddressAndToken(context.getApplicationContext(),
                            device.getRealId());

                    if (!lanDeviceIDs.containsKey(serverUrl)) {
                        lanDeviceIDs.put(serverUrl, new ArrayList<>());
                    }

                    // The same real id under one server is listed once, even if several device
                    // objects share it.
                    if (!lanDeviceIDs.get(serverUrl).contains(device.getRealId())) {
                        Utils.logData("*** Adding ("
                                        + device.getRealId()
                                        + ") "
                                        + device.getName()
                                        + " to status request queue for "
                                        + serverUrl
                                        + " ***"
                        );
                        lanDeviceIDs.get(serverUrl).add(device.getRealId());
                    }
                }
            }

            bulkAutoStatusRequestsSent = 0;
            // Captured by both callbacks; a later call bumps bulkAutoRound, so this round's
            // callbacks stop counting.
            final int round = ++bulkAutoRound;
            // Collects URLs that failed with AuthFailureError; any entry turns the end of the
            // round into a token retry.
            ArrayList<String> failedUrls = new ArrayList<>();

            // Merged result of every server's answer, keyed by real id and shared by all requests
            // of this round.
            final JSONObject responseJson = new JSONObject();

            for (String key : lanDeviceIDs.keySet()) {
                // The key holds the server before the first | and the token after it; only the
                // server part is used here. A key made only of separators splits to an empty array
                // and is skipped by the length check.
                String[] serverAndToken = key.split("\\|");
                List<String> deviceIds = lanDeviceIDs.get(key);

                if (serverAndToken.length >= 1 && deviceIds != null) {
                    String url = serverAndToken[0] + "/fast/device/info";
                    Utils.logData("Will get status for " + lanDeviceIDs.get(key).size() + " devices from url " + url);
                    Map<String, String> params = new HashMap<>();
                    String ids = TextUtils.join(",", deviceIds);
                    params.put("ids", ids);
                    params.put("only", "status");

                    // Counted before the request is queued, so the total is known before any
                    // callback decrements it.
                    bulkAutoStatusRequestsSent++;
                    sendRequestForAuto(
                            context,
                            Request.Method.POST, url,
                            params,
                            (response) -> {
                                // A response from an earlier round leaves the counter and the
                                // merged result alone.
                                if (round != bulkAutoRound) {
                                    return;
                                }
                                bulkAutoStatusRequestsSent--;
                                Utils.logData("BULK RESPONSE FROM " + key + ": " + response);

                                if (response != null) {
                                    Iterator<String> keys = response.keys();
                                    while (keys.hasNext()) {
                                        String realId = keys.next();
                                        JSONObject deviceData = response.optJSONObject(realId);
                                        Utils.logData("*** ---- "
                                                        + key
                                                        + ": processing BULK status for "
                                                        + realId
                                                        + ": "
                                                        + (deviceData.optBoolean("isok") ? "ONLINE" : "OFFLINE")
                                                        + " ---- ***"
                                        );
                                        // An online device contributes data.status, with nonNull
                                        // guarding a missing data object; an offline one gets an
                                        // empty object so it still has an entry.
                                        if (deviceData.optBoolean("isok")) {
                                            JsonHelper.addToJson(responseJson, realId, JsonHelper.nonNull(deviceData.optJSONObject("data")).optJSONObject("status"));
                                        } else {
                                            JsonHelper.addToJson(responseJson, realId, new JSONObject());
                                        }
                                    }
                                }

                                // all other bulk status requests were processed
                                if (bulkAutoStatusRequestsSent == 0) {
                                    processAutoRequestsResult(context,
                                            devices,
                                            responseJson,
                                            autoStatusUpdateListener,
                                            failedUrls,
                                            successAction);
                                }

                            },
                            (error) -> {
                                // The auth failure is recorded before the round check, so a late
                                // failure from a superseded round lands in that round's own list,
                                // not the current one.
                                if (error instanceof AuthFailureError) {
                                    failedUrls.add(url);
                                }
                                if (round != bulkAutoRound) {
                                    return;
                                }
                                bulkAutoStatusRequestsSent--;

                                // all other bulk status requests were finished
                                if (bulkAutoStatusRequestsSent == 0) {
                                    processAutoRequestsResult(context,
                                            devices,
                                            responseJson,
                                            autoStatusUpdateListener,
                                            failedUrls,
                                            successAction);
                                }
                            }, true
                    );
                }
            }
        }
    }

    /**
     * Sends one JSON request with the stored auth token as a Bearer credential. With no network
     * connection or no request queue nothing is sent and neither listener is called. The request
     * is built and queued on a new thread, and its tag is the queuing time in milliseconds.
     */
    public static void sendRequestForAuto(final Context context, final int method, final String url,
                                          final Map<String, String> params,
                                          final Response.Listener<JSONObject> responseListener,
                                          final Response.ErrorListener errorListener,
                                          final boolean useCache) {
        if (Utils.isConnectedToAnyNetwork(context)) {
            final RequestQueue requestQueue = MyVolley.getRequestQueue();

            if (requestQueue != null) {
                Thread thr = new Thread(() -> {
                    CarsJsonRequest jsonRequest = new CarsJsonRequest(method,
                            url,
                            params,
                            "Bearer",
                            PerUserPreferences.getString("authToken"),
                            responseListener,
                            errorListener,
                            useCache
                    );
                    jsonRequest.setTag(System.currentTimeMillis());
                    // no need for retry
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.VOLLEY_CONNECT_TIMEOUT, Constants.VOLLEY_CONNECT_RETRY_LIMIT, 1f));
                    requestQueue.add(jsonRequest);
                });
                thr.start();
            }
        }
    }

    /**
     * Reports every device in the set once, keyed by getId() but looked up by getRealId(); a
     * device with no entry in the merged result gets an empty object. Also logs the round's
     * duration, e.g. 250,000,000 ns elapsed logs 250.0ms.
     */
    private static void processRemainingBulkStatusDevicesForAuto(final Set<AutoShellyDevice> devices,
                                                                 final JSONObject responseJson,
                                                                 final AutoDeviceStatusUpdateListener autoStatusUpdateListener) {
        long bulkAutoUpdateEnded = System.nanoTime();
        float durationMs = (bulkAutoUpdateEnded - bulkAutoUpdateStarted) / 1000000f;
        Utils.logData("BULK_STATUS_FINISHED in " + durationMs + "ms.");

        for (AutoShellyDevice device : devices) {
            if (responseJson.has(device.getRealId())) {
                autoStatusUpdateListener.onStatusUpdate(
                        device.getId(),
                        responseJson.optJSONObject(device.getRealId())
                );
            } else {
                autoStatusUpdateListener.onStatusUpdate(device.getId(), new JSONObject());
            }
        }
    }

    /**
     * Ends a round. With no auth failures the retry counter resets, devices are reported and
     * successAction runs. Otherwise, once two refreshes have been made, devices are reported with
     * whatever arrived and successAction is skipped; before that, the counter rises and, only when
     * a new token is needed, one is requested and the whole round restarts. Example: failures on
     * three rounds in a row take the counter to 1, then 2, then give the report.
     */
    private static void processAutoRequestsResult(final Context context,
                                                  final Set<AutoShellyDevice> devices,
                                                  final JSONObject responseJson,
                                                  final AutoDeviceStatusUpdateListener autoStatusUpdateListener,
                                                  final ArrayList<String> failedUrls,
                                                  final Runnable successAction) {
        if (failedUrls.isEmpty()) {
            // ended successfully
            requestTokenRetries = 0;
            processRemainingBulkStatusDevicesForAuto(devices, responseJson, autoStatusUpdateListener);
            if (successAction != null) {
                successAction.run();
            }
        } else {
            // some URL failed, will request new token and try again
            if (requestTokenRetries >= 2) {
                // maximum retries to get device status were reached, abort
                processRemainingBulkStatusDevicesForAuto(devices, responseJson, autoStatusUpdateListener);
                return;
            }
            // increase token request counter
            requestTokenRetries++;
            // retry cloud actions
            cloud.elrarex.applibrary.helpers.Utils.TokenStatus tokenStatus = Utils.checkCurrentTokenStatus(context);
            // For any other token status the counter has still risen, but no round is restarted
            // and the listener is not called for this round.
            if (tokenStatus == cloud.elrarex.applibrary.helpers.Utils.TokenStatus.NEW_TOKEN_IS_NECESSARY) {
                LibApiProxy.requestNewToken(context, Utils.oauthUrl, "shelly-widgets",
                        () -> getAllDeviceStatusesForAuto(context, autoStatusUpdateListener, devices, successAction),
                        null);
            }
        }
    }
}
