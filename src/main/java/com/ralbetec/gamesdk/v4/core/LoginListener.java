/*
 * Turns the server's JSON login reply into either a saved login with success notices or an error
 * message for the game. It keeps no state of its own and reads everything from the RalbetecGameSDK
 * it is given: the shared progress dialog, tracking id, login type, preferences and callback.
 * RalbetecGameSDK.login sets loginType and trackingId before it posts, so the values read here
 * belong to the latest login call. Every outcome first closes the progress dialog that login
 * opened.
 */
package com.ralbetec.gamesdk.v4.core;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralbetec.gamesdk.v4.commons.ResponseParser;
import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;
import com.android.volley.Response;
import com.appsflyer.AppsFlyerLib;
import com.gmo.facebook.AccessToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the login reply. On success it stores the result, reports it to AppsFlyer, notifies the
 * callback and broadcasts; on failure it passes the server message to the callback.
 */
final class LoginListener implements Response.Listener<JSONObject> {
    /**
     * The SDK whose fields are read and written on every reply; login builds a new listener for
     * each request.
     */
    final RalbetecGameSDK gameSdk;

    LoginListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public final void onResponse(JSONObject res) {
        // The raw reply is logged before any key is read, so a malformed reply still shows up in
        // the debug log.
        this.gameSdk.logger.debug(this.gameSdk.tag, res.toString());
        // The progress dialog is dismissed whenever it is showing, whatever the activity state.
        if (RalbetecGameSDK.progressDialog != null && RalbetecGameSDK.progressDialog.isShowing()) {
            RalbetecGameSDK.progressDialog.dismiss();
        }
        try {
            // A missing "status" or "error_code" throws JSONException, which skips both callbacks
            // and ends in the catch below.
            boolean status = res.getBoolean("status");
            int error_code = res.getInt("error_code");
            // "first_login" is optional and defaults to 0.
            int first_login = res.has("first_login") ? res.getInt("first_login") : 0;
            // Success needs both status true and error_code 0. Anything else goes to the error
            // branch.
            if (status && error_code == 0) {
                // login fills trackingId from the saved "ga_id" with "" as the default, so with no
                // saved id no tracking event is sent.
                if (!TextUtils.isEmpty(this.gameSdk.trackingId)) {
                    this.gameSdk.requestManager.sendTrackingEvent(this.gameSdk.trackingId, "Login success");
                }
                RalbetecUserLoginResult loginResult = ResponseParser.parseLoginResult(res);
                // The login type comes from the SDK state, not from the reply.
                loginResult.login_type = this.gameSdk.loginType;
                // Saved before the callback and broadcast fire, so listeners run after the result
                // is stored.
                this.gameSdk.preferences.saveLoginResult(loginResult);
                String userId = loginResult.userId;
                // The customer id is set before trackEvent so that the Login event below is tied
                // to this user.
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
                Map<String, Object> evtValues = new HashMap<>();
                evtValues.put("af_content_id", "Login");
                // The content type is sent as the integer 0, not as a string.
                evtValues.put("af_content_type", 0);
                AppsFlyerLib.getInstance().trackEvent(this.gameSdk.appContext, "Login", evtValues);
                AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
                Log.i(this.gameSdk.tag, "Prepare token data");
                // Any current Facebook token is cleared after a successful login, so it is not
                // carried into later sessions.
                if (fbAccessToken != null) {
                    AccessToken.setCurrentAccessToken(null);
                    Log.i(this.gameSdk.tag, "Clean FB data");
                }
                // With no callback the broadcast below is still sent, so receivers hear of the
                // login either way.
                if (this.gameSdk.loginCallback != null) {
                    this.gameSdk.loginCallback.onUserLoginSuccess(loginResult);
                }
                // The broadcast carries the app's package under "pkgn" so receivers can tell which
                // app logged in.
                Intent intent = new Intent("com.ralbetec.gamesdk.login.success");
                Bundle data = new Bundle();
                data.putString("pkgn", this.gameSdk.appContext.getPackageName());
                intent.putExtras(data);
                // Sent through the application context as a plain action broadcast, so any
                // receiver registered for that action gets it.
                this.gameSdk.appContext.sendBroadcast(intent);
                // Both branches log the same resource string, so first_login only chooses between
                // these two identical log lines.
                if (first_login == 1) {
                    Log.i("", this.gameSdk.resourceHelper.getString("com_ralbetec_login_success"));
                } else {
                    Log.i("", this.gameSdk.resourceHelper.getString("com_ralbetec_login_success"));
                }
            } else {
                // If "message" is missing, getString throws, and neither the tracking event nor
                // the error callback fires.
                String msg = res.getString("message");
                if (!TextUtils.isEmpty(this.gameSdk.trackingId)) {
                    this.gameSdk.requestManager.sendTrackingEvent(this.gameSdk.trackingId, "Login error " + msg);
                }
                // The literal tag matches gameSdk.tag, so success and error lines share one log
                // tag.
                Log.i("RalbetecGameSDK", "Login error with msg:" + msg);
                if (this.gameSdk.loginCallback != null) {
                    this.gameSdk.loginCallback.onUserLoginError(msg);
                }
            }
        } catch (JSONException e) {
            // JSON errors are only printed, so the caller gets neither a success nor an error
            // callback.
            e.printStackTrace();
        }
    }

    /**
     * Takes an already-parsed reply and runs the same steps as onResponse. Both must stay in step.
     */
    private void handleLoginResponse(JSONObject res) {
        // Logs first, as onResponse does, so both paths leave the same trace.
        this.gameSdk.logger.debug(this.gameSdk.tag, res.toString());
        if (RalbetecGameSDK.progressDialog != null && RalbetecGameSDK.progressDialog.isShowing()) {
            RalbetecGameSDK.progressDialog.dismiss();
        }
        try {
            boolean status = res.getBoolean("status");
            int error_code = res.getInt("error_code");
            // For example, {"status":true,"error_code":0} with no "first_login" gives 0 here and
            // later takes the else branch of the log choice.
            int first_login = res.has("first_login") ? res.getInt("first_login") : 0;
            // For example, status true with error_code 3 fails this test and reads "message" in
            // the error branch.
            if (status && error_code == 0) {
                if (!TextUtils.isEmpty(this.gameSdk.trackingId)) {
                    this.gameSdk.requestManager.sendTrackingEvent(this.gameSdk.trackingId, "Login success");
                }
                RalbetecUserLoginResult loginResult = ResponseParser.parseLoginResult(res);
                loginResult.login_type = this.gameSdk.loginType;
                this.gameSdk.preferences.saveLoginResult(loginResult);
                String userId = loginResult.userId;
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
                Map<String, Object> evtValues = new HashMap<>();
                evtValues.put("af_content_id", "Login");
                evtValues.put("af_content_type", 0);
                AppsFlyerLib.getInstance().trackEvent(this.gameSdk.appContext, "Login", evtValues);
                AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
                Log.i(this.gameSdk.tag, "Prepare token data");
                if (fbAccessToken != null) {
                    AccessToken.setCurrentAccessToken(null);
                    Log.i(this.gameSdk.tag, "Clean FB data");
                }
                if (this.gameSdk.loginCallback != null) {
                    this.gameSdk.loginCallback.onUserLoginSuccess(loginResult);
                }
                Intent intent = new Intent("com.ralbetec.gamesdk.login.success");
                Bundle data = new Bundle();
                data.putString("pkgn", this.gameSdk.appContext.getPackageName());
                intent.putExtras(data);
                this.gameSdk.appContext.sendBroadcast(intent);
                if (first_login == 1) {
                    Log.i("", this.gameSdk.resourceHelper.getString("com_ralbetec_login_success"));
                } else {
                    Log.i("", this.gameSdk.resourceHelper.getString("com_ralbetec_login_success"));
                }
            } else {
                // A missing "message" throws here before any tracking or callback, as in
                // onResponse.
                String msg = res.getString("message");
                if (!TextUtils.isEmpty(this.gameSdk.trackingId)) {
                    this.gameSdk.requestManager.sendTrackingEvent(this.gameSdk.trackingId, "Login error " + msg);
                }
                Log.i("RalbetecGameSDK", "Login error with msg:" + msg);
                if (this.gameSdk.loginCallback != null) {
                    this.gameSdk.loginCallback.onUserLoginError(msg);
                }
            }
        } catch (JSONException e) {
            // Reaching this point leaves the dialog closed but gives the game no callback.
            e.printStackTrace();
        }
    }
}
