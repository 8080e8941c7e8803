/*
 * Gets an OAuth access token in two requests and stores it for later requests. requestNewToken
 * posts the saved username and password with a client id to the login endpoint. On an isok reply
 * that holds a code, it requests the auth endpoint with that code. The token, its type, its user
 * and its expiry time are then written to file preferences. A tokenRequesting flag in shared
 * preferences is set at the start and removed on every ending path, and then afterOK or afterError
 * runs if it was given.
 */
package cloud.elrarex.applibrary.volley;

import android.content.Context;
import android.util.Base64;

import cloud.elrarex.applibrary.FilePreferencesHelper;
import cloud.elrarex.applibrary.SharedPreferencesHelper;
import cloud.elrarex.applibrary.helpers.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LibApiProxy {

    public static void requestNewToken(Context context, String serverURL, String clientID, Runnable afterOK, Runnable afterError) {
        SharedPreferencesHelper.put(context, "tokenRequesting", "yes");
        Map<String, String> login = new HashMap<>();
        login.put("email", FilePreferencesHelper.getString("username"));
        login.put("password", FilePreferencesHelper.getString("password"));
        login.put("client_id", clientID);
        // the credentials go in the POST body, so they are neither in the URL nor logged
        Utils.logData("Requesting new token from " + serverURL + "/oauth/login/");
        // Only a reply with isok true and a data object holding code goes on to the second
        // request; any other reply, or a network error, ends in afterError.
        MyVolley.requestJSONObject(context, serverURL + "/oauth/login/", login, getCodeResponse -> {
            Utils.logData("tokenRequestResponse: " + getCodeResponse.toString());
            if (getCodeResponse.optBoolean("isok")) {
                JSONObject dataObject = getCodeResponse.optJSONObject("data");
                if ((dataObject != null) && dataObject.has("code")) {
                    // The code and client id go in the query string, so code abc and client app
                    // give .../oauth/auth/?code=abc&client_id=app.
                    String newURL = serverURL + "/oauth/auth/?code=" + dataObject.optString("code") +
                        "&client_id=" + clientID;
                    Utils.logData("OAUTH successful. newURL: " + newURL);
                    // exchange the authorization code for an access token
                    MyVolley.requestJSONObject(context, newURL, response -> {
                        Utils.logData("tokenAuthResponse received");
                        String authToken = response.optString("access_token");
                        String tType = response.optString("token_type");
                        // expires_in is in seconds and is turned into milliseconds, so 3600 gives
                        // 3600000; a missing value gives 0, which makes tokenExpires just the
                        // current time.
                        long expires = response.optLong("expires_in", 0) * 1000;
                        if (!authToken.isEmpty() && !tType.isEmpty()) {
                            Utils.logData("Saving OAUTH token of type " + tType);
                            try {
                                // The token is read as a JWT: its middle dot-separated part is
                                // URL-safe Base64 JSON, and its user_api_url is saved if present.
                                // A token without that shape throws and is caught, and the token
                                // is still saved.
                                String[] jwtParts = authToken.split("\\.");
                                JSONObject userData = new JSONObject(new String(Base64.decode(jwtParts[1], Base64.URL_SAFE)));
                                Utils.logData("User data from token: " + userData.toString(2));
                                String userApiUrl = userData.optString("user_api_url");
                                if (!userApiUrl.isEmpty()) {
                                    Utils.logData("Updating API_URL to " + userApiUrl);
                                    FilePreferencesHelper.put("userApiUrl", userApiUrl);
                                }
                            } catch (Exception e) {
                                Utils.logData("Failed to parse user data from token: " + e.getMessage());
                            }
                            // tokenType and authToken are the keys that the second
                            // CustomJsonRequest constructor reads to build its authorization
                            // header.
                            FilePreferencesHelper.put("authToken", authToken);
                            FilePreferencesHelper.put("tokenType", tType);
                            FilePreferencesHelper.put("tokenUser", SharedPreferencesHelper.getString(context, "username"));
                            // The expiry is stored as an absolute time in milliseconds since the
                            // epoch.
                            FilePreferencesHelper.put("tokenExpires", System.currentTimeMillis() + expires);
                            // Success clears tokenExpired as well as the in-progress flag.
                            SharedPreferencesHelper.remove(context, "tokenExpired");
                            SharedPreferencesHelper.remove(context, "tokenRequesting");
                            if (afterOK != null)
                                afterOK.run();
                        } else {
                            Utils.logData("OAUTH Failed 4: token missing in response");
                            SharedPreferencesHelper.remove(context, "tokenRequesting");
                            if (afterError != null)
                                afterError.run();
                        }
                    }, error -> {
                        Utils.logData("OAUTH Failed 3: " + error);
                        SharedPreferencesHelper.remove(context, "tokenRequesting");
                        if (afterError != null)
                            afterError.run();
                    }, 10000);
                } else {
                    Utils.logData("OAUTH Failed 2: " + getCodeResponse);
                    SharedPreferencesHelper.remove(context, "tokenRequesting");
                    if (afterError != null)
                        afterError.run();
                }
            } else {
                Utils.logData("OAUTH Failed 1: " + getCodeResponse);
                SharedPreferencesHelper.remove(context, "tokenRequesting");
                if (afterError != null)
                    afterError.run();
            }
        }, error -> {
            Utils.logData("Error requesting new token: " + error);
            SharedPreferencesHelper.remove(context, "tokenRequesting");
            if (afterError != null)
                afterError.run();
        }, 10000);
    }

}
