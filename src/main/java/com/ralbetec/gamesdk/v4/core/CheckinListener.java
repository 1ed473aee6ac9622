/*
 * Handles the check-in reply. It closes the progress dialog, rejects failed replies and follows an
 * update notice. It then stores the server configuration in RalbetecPreferences, starts the
 * payment config request, chooses between login and activation, reports which listed apps are
 * installed and applies the languages. Every step reads and writes the shared RalbetecGameSDK
 * instance and its static UI flags, so the order of the steps decides which settings exist when
 * login or activation starts. A JSON error at any required key ends the handler after a log line.
 */
package com.ralbetec.gamesdk.v4.core;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralbetec.gamesdk.v4.commons.AppUtils;
import com.ralbetec.gamesdk.v4.commons.ResponseParser;
import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the SDK passed in at construction; getSdk hands it out to code that holds only the
 * listener.
 */
final class CheckinListener implements Response.Listener<JSONObject> {
    final RalbetecGameSDK gameSdk;

    CheckinListener(RalbetecGameSDK sdk) {
        this.gameSdk = sdk;
    }

    @Override
    public final void onResponse(JSONObject res) {
        // The dialog is dismissed only while the activity is still running, so a late response
        // does not touch the window of a finished activity.
        if (RalbetecGameSDK.progressDialog != null && RalbetecGameSDK.progressDialog.isShowing() && this.gameSdk.isActivityRunning()) {
            RalbetecGameSDK.progressDialog.dismiss();
        }
        // Set before any parsing, so it is true even for error replies or malformed JSON that end
        // in the outer catch.
        this.gameSdk.trackResponseReceived = true;
        try {
            // Both keys are required. A reply missing either goes to the outer catch, with no
            // toast and no reset.
            boolean status = res.getBoolean("status");
            int error_code = res.getInt("error_code");
            // A reply counts as failed if either status is false or error_code is non-zero.
            if (!status || error_code != 0) {
                this.gameSdk.logger.debug(this.gameSdk.tag, "TRACK:" + res.toString());
                // Codes 1 and 401 reset the session and show nothing. Any other failure shows the
                // server "message" as a short toast. If "message" is
                // absent, getString throws and the outer catch only logs.
                if (error_code == 1 || error_code == 401) {
                    Log.w("Track", "token is invalid or expired");
                    Log.i(this.gameSdk.tag, "Manual reset");
                    this.gameSdk.resetSession(this.gameSdk.activity);
                    return;
                }
                Toast.makeText(this.gameSdk.activity, res.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Set before "data" is read, so a later missing key leaves this true while only some
            // preferences have been written.
            this.gameSdk.checkinSuccess = true;
            this.gameSdk.logger.info("CF", res.toString());
            Log.i("", "checkin success..");
            // "data" and its "update" object are required even when no update is offered.
            JSONObject inf = res.getJSONObject("data");
            JSONObject update = inf.getJSONObject("update");
            // The full reply is saved before the update check, so the file is written even when an
            // update notice ends this handler.
            AppUtils.saveToFile(res.toString(), this.gameSdk.activity.getPackageName(), "track.sdk");
            // An update notice ends the handler here. No payment, language, login or activation
            // handling runs for this reply, and that includes the empty-link case.
            if (update.getInt("is_update") == 1) {
                try {
                    String linkUpdate = update.getString("link");
                    if (TextUtils.isEmpty(linkUpdate)) {
                        this.gameSdk.logger.verbose("RalbetecGameSDK", "Got notice update but link is invalid.");
                        return;
                    }
                    // The link opens in whatever app handles it, and a toast from the host app's
                    // resources follows.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(linkUpdate));
                    this.gameSdk.activity.startActivity(i);
                    Toast.makeText(this.gameSdk.activity, this.gameSdk.resourceHelper.getString("com_ralbetec_update_notice"), Toast.LENGTH_LONG).show();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // "payment_url" and "pirate_id" are required. A missing one throws into the outer
            // catch, so nothing after it is stored.
            String paymentUrl = inf.getString("payment_url");
            this.gameSdk.preferences.setPaymentUrl(paymentUrl);
            // payment_url has already been saved by this point, so a reply without pirate_id still
            // leaves the new payment URL stored.
            this.gameSdk.preferences.setPirateId(inf.getString("pirate_id"));
            if (inf.has("phone")) {
                this.gameSdk.log("RalbetecGameSDK", "got phone no:" + inf.getString("phone"));
                this.gameSdk.preferences.setSupportPhone(inf.getString("phone"));
            } else {
                // Fallback support number used when the reply has no "phone" key.
                this.gameSdk.preferences.setSupportPhone("5550100");
                Log.d("", "Phone support not available");
            }
            this.gameSdk.logger.verbose("SDK", "got pid:" + inf.getString("pirate_id"));
            this.gameSdk.pirateId = inf.getString("pirate_id");
            // Set on the SDK and on requestManager before any request in this handler is sent.
            this.gameSdk.requestManager.setPirateId(this.gameSdk.pirateId);
            if (inf.has("payment_config_url")) {
                this.gameSdk.paymentConfigUrl = inf.getString("payment_config_url");
                // The key is loaded only if it is still empty, and before the config request below
                // is sent.
                if (TextUtils.isEmpty(this.gameSdk.sdkKey)) {
                    this.gameSdk.loadSdkKey();
                }
                this.gameSdk.preferences.setPaymentConfigUrl(this.gameSdk.paymentConfigUrl);
                Log.i("System", "sys:" + this.gameSdk.paymentConfigUrl);
                // The config is requested only while paymentConfigRequested is false and the URL
                // is non-empty. An empty URL is still saved above.
                if (!this.gameSdk.paymentConfigRequested && !TextUtils.isEmpty(this.gameSdk.paymentConfigUrl)) {
                    // paymentConfigRequested is not set in this class; it is only read here.
                    this.gameSdk.requestManager.requestPaymentConfig("GRCFGT", this.gameSdk.paymentConfigUrl, this.gameSdk.createConfigListener(), this.gameSdk.createConfigErrorListener());
                }
            } else {
                Log.e("Track", "NO CONFIG URL FOUND");
            }
            if (inf.has("app_identify")) {
                this.gameSdk.logger.verbose("RalbetecGameSDK", "ai:" + inf.getString("app_identify"));
            }
            // Both arrays are required. Their absence stops the handler before any of the settings
            // below are saved.
            JSONArray paymentMethodList = inf.getJSONArray("payment_method");
            Log.i("paymentMethod", "paymentMethod:" + paymentMethodList.toString());
            JSONArray languages = inf.getJSONArray("languages");
            // "location" is either the literal false or an object. getString turns both into text,
            // so only the literal matches "false". In that case the country code stays "VN";
            // otherwise it comes from "countrycode".
            String location = inf.getString("location");
            String country_code = "VN";
            if (!location.equalsIgnoreCase("false")) {
                country_code = inf.getJSONObject("location").getString("countrycode");
                Log.i(this.gameSdk.tag, "code" + country_code);
            }
            JSONArray arrayChannels = new JSONArray();
            // "payment_config" is optional. If it is missing or not an array, the empty array is
            // kept and "[]" is saved.
            try {
                arrayChannels = inf.getJSONArray("payment_config");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // "ga_id" is required here even though an empty value is tolerated further down.
            String gaID = inf.getString("ga_id");
            // Logging is enabled only when "debug" is exactly 1. An absent key or any other number
            // disables it, and a non-numeric value throws into the outer catch.
            if (inf.has("debug")) {
                // getInt also accepts a numeric string, so "debug":"1" enables logging too.
                if (inf.getInt("debug") == 1) {
                    this.gameSdk.preferences.setDebugEnabled(true);
                    Log.i("enableL", "enableLog:true");
                } else {
                    this.gameSdk.preferences.setDebugEnabled(false);
                    Log.i("enableL", "enableLog:false1");
                }
            } else {
                this.gameSdk.preferences.setDebugEnabled(false);
                Log.i("enableL", "enableLog:false2");
            }
            // These preferences are written only after every required key above has been read
            // successfully.
            this.gameSdk.preferences.setCountryCode(country_code);
            this.gameSdk.preferences.setGaId(gaID);
            this.gameSdk.preferences.setPaymentMethods(paymentMethodList.toString());
            Log.e("", "Allow:" + paymentMethodList.toString());
            this.gameSdk.preferences.setPaymentConfig(arrayChannels.toString());
            this.gameSdk.preferences.setLanguages(languages.toString());
            // Defaults to 0, and a value that cannot be read as an int also stays 0, so activation
            // is then not required.
            int require_active = 0;
            if (inf.has("require_active")) {
                Log.e("", "has RA k");
                try {
                    // Accepts a numeric string as well, so "1" requires activation.
                    require_active = inf.getInt("require_active");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With auto-login on and no user logged in, login is shown if the device is
                // activated or activation is not required; otherwise activation is shown. With
                // auto-login off, only activation can appear, and only when it is required and not
                // yet done.
                if (this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn()) {
                    if (this.gameSdk.preferences.isActivated() || require_active != 1) {
                        if (!RalbetecGameSDK.loginShowing) {
                            // The pending flag is true unless the user has already dismissed the
                            // login screen.
                            if (!RalbetecGameSDK.loginDismissed) {
                                RalbetecGameSDK.showLoginPending = true;
                            } else {
                                RalbetecGameSDK.showLoginPending = false;
                            }
                            // Login is posted to the UI thread, and only when no login screen is
                            // already showing.
                            this.gameSdk.activity.runOnUiThread(new ShowLoginTask(this));
                        }
                    } else {
                        RalbetecGameSDK.activationFromAutoLogin = true;
                        // activationFromAutoLogin tells the activation flow whether it replaced an
                        // automatic login.
                        RalbetecGameSDK.showActivation(this.gameSdk);
                    }
                } else if (!this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn() && !this.gameSdk.preferences.isActivated() && require_active == 1) {
                    // activationFromAutoLogin is false here, telling the activation flow that no
                    // automatic login was replaced.
                    RalbetecGameSDK.activationFromAutoLogin = false;
                    RalbetecGameSDK.showActivation(this.gameSdk);
                }
            } else {
                Log.i("", "has no RA k");
                // Without "require_active", activation is never shown. Login is shown directly
                // here rather than being posted through runOnUiThread.
                if (this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn() && !RalbetecGameSDK.loginShowing) {
                    if (!RalbetecGameSDK.loginDismissed) {
                        RalbetecGameSDK.showLoginPending = true;
                    } else {
                        RalbetecGameSDK.showLoginPending = false;
                    }
                    RalbetecGameSDK.showLogin(this.gameSdk);
                }
            }
            // "verify_apps" is read from the top-level reply, not from "data".
            if (res.has("verify_apps")) {
                try {
                    JSONArray appNames = res.getJSONArray("verify_apps");
                    // An empty array is only logged, and no report is sent.
                    if (appNames.length() > 0) {
                        Log.e("RalbetecAdsSDK", appNames.toString());
                        // Both strings are rebuilt from scratch on each reply so they stay
                        // index-aligned.
                        this.gameSdk.verifyAppPackages = "";
                        this.gameSdk.verifyAppStates = "";
                        // Builds comma-separated package names and matching installed flags (1/0)
                        for (int idx = 0; idx < appNames.length(); idx++) {
                            // Each entry must be an object with "identify". One bad entry throws
                            // into the catch below, which skips the send and leaves both strings
                            // partly built.
                            String pkgName = appNames.getJSONObject(idx).getString("identify");
                            boolean isInstall = AppUtils.isAppInstalled(pkgName, this.gameSdk.activity.getPackageManager());
                            // True for every element except the last, so only the last one gets no
                            // trailing comma. Example: "a", "b", "c" with only b installed give
                            // packages "a,b,c" and states "0,1,0".
                            if (idx + 2 <= appNames.length()) {
                                this.gameSdk.verifyAppPackages += pkgName + ",";
                                if (isInstall) {
                                    this.gameSdk.verifyAppStates += "1,";
                                } else {
                                    this.gameSdk.verifyAppStates += "0,";
                                }
                            } else {
                                this.gameSdk.verifyAppPackages += pkgName;
                                if (isInstall) {
                                    this.gameSdk.verifyAppStates += "1";
                                } else {
                                    this.gameSdk.verifyAppStates += "0";
                                }
                            }
                        }
                        // The states string goes out with the same order and count as the package
                        // list.
                        if (!TextUtils.isEmpty(this.gameSdk.verifyAppPackages)) {
                            this.gameSdk.logger.info("", "send feedback...");
                            // sdkKey is whatever the SDK holds at this point; this handler loads
                            // it only when payment_config_url was present and the key was empty.
                            this.gameSdk.requestManager.sendVerifyApps("FB_TAG", this.gameSdk.sdkKey, this.gameSdk.verifyAppPackages, this.gameSdk.verifyAppStates, RalbetecGameSDK.createVerifyAppsListener(this.gameSdk), RalbetecGameSDK.createVerifyAppsErrorListener(this.gameSdk));
                        }
                    } else {
                        Log.w("RalbetecAdsSDK", "default value is an empty array.");
                    }
                } catch (JSONException e) {
                    Log.e("RalbetecAdsSDK", "default value is not NULL value, maybe it is empty value");
                }
            } else {
                Log.i("", "has NO fbapps");
            }
            // Languages are applied only after everything above succeeds. Any earlier JSON error
            // skips this step.
            this.gameSdk.supportedLanguages = ResponseParser.parseLanguages(languages);
            // supportedLanguages receives the parsed codes, while applyLanguages receives the raw
            // array.
            RalbetecGameSDK.applyLanguages(this.gameSdk, languages);
            // The start event is sent only when "ga_id" is non-empty.
            if (!TextUtils.isEmpty(gaID)) {
                // The event text is "Start Game " followed by the app's label.
                this.gameSdk.requestManager.sendTrackingEvent(gaID, "Start Game " + AppUtils.getAppName(this.gameSdk.activity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("RalbetecGameSDK", "JSONTrack Error");
        }
    }

    /**
     * Returns the SDK instance given at construction.
     */
    static RalbetecGameSDK getSdk(CheckinListener listener) {
        return listener.gameSdk;
    }

    /**
     * Takes an already-parsed reply and runs the same steps and early returns as onResponse. Both
     * must stay in step.
     */
    private void handleCheckinResponse(JSONObject res) {
        if (RalbetecGameSDK.progressDialog != null && RalbetecGameSDK.progressDialog.isShowing() && this.gameSdk.isActivityRunning()) {
            RalbetecGameSDK.progressDialog.dismiss();
        }
        // Marked before the try, so even a reply that fails on its first key counts as received.
        this.gameSdk.trackResponseReceived = true;
        try {
            boolean status = res.getBoolean("status");
            int error_code = res.getInt("error_code");
            // For example, {"status":true,"error_code":5} and {"status":false,"error_code":0} both
            // take this branch.
            if (!status || error_code != 0) {
                this.gameSdk.logger.debug(this.gameSdk.tag, "TRACK:" + res.toString());
                // With error_code 401, the session is reset on the activity and nothing is shown
                // or stored.
                if (error_code == 1 || error_code == 401) {
                    Log.w("Track", "token is invalid or expired");
                    Log.i(this.gameSdk.tag, "Manual reset");
                    this.gameSdk.resetSession(this.gameSdk.activity);
                    return;
                }
                // Other codes end here too. Nothing from "data" is read, and checkinSuccess keeps
                // its previous value.
                Toast.makeText(this.gameSdk.activity, res.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }
            // Stays true even when a required key below is missing.
            this.gameSdk.checkinSuccess = true;
            this.gameSdk.logger.info("CF", res.toString());
            Log.i("", "checkin success..");
            JSONObject inf = res.getJSONObject("data");
            JSONObject update = inf.getJSONObject("update");
            // Written as track.sdk in the package's external files folder, replacing the previous
            // reply's copy.
            AppUtils.saveToFile(res.toString(), this.gameSdk.activity.getPackageName(), "track.sdk");
            // is_update must be readable as an int; any value other than 1 continues with the
            // configuration.
            if (update.getInt("is_update") == 1) {
                try {
                    // A missing link throws into the inner catch, which returns, so a missing link
                    // also stops the handler.
                    String linkUpdate = update.getString("link");
                    if (TextUtils.isEmpty(linkUpdate)) {
                        this.gameSdk.logger.verbose("RalbetecGameSDK", "Got notice update but link is invalid.");
                        return;
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(linkUpdate));
                    this.gameSdk.activity.startActivity(i);
                    Toast.makeText(this.gameSdk.activity, this.gameSdk.resourceHelper.getString("com_ralbetec_update_notice"), Toast.LENGTH_LONG).show();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            String paymentUrl = inf.getString("payment_url");
            this.gameSdk.preferences.setPaymentUrl(paymentUrl);
            // pirate_id is read three times from the same object, so the stored value, the field
            // and requestManager all receive the same value.
            this.gameSdk.preferences.setPirateId(inf.getString("pirate_id"));
            if (inf.has("phone")) {
                this.gameSdk.log("RalbetecGameSDK", "got phone no:" + inf.getString("phone"));
                this.gameSdk.preferences.setSupportPhone(inf.getString("phone"));
            } else {
                // Written only when the reply lacks "phone", replacing any number saved by an
                // earlier check-in.
                this.gameSdk.preferences.setSupportPhone("5550100");
                Log.d("", "Phone support not available");
            }
            this.gameSdk.logger.verbose("SDK", "got pid:" + inf.getString("pirate_id"));
            this.gameSdk.pirateId = inf.getString("pirate_id");
            this.gameSdk.requestManager.setPirateId(this.gameSdk.pirateId);
            if (inf.has("payment_config_url")) {
                this.gameSdk.paymentConfigUrl = inf.getString("payment_config_url");
                // Loading the key here, before the verify-apps report below, gives that report a
                // key when one can be loaded.
                if (TextUtils.isEmpty(this.gameSdk.sdkKey)) {
                    this.gameSdk.loadSdkKey();
                }
                this.gameSdk.preferences.setPaymentConfigUrl(this.gameSdk.paymentConfigUrl);
                Log.i("System", "sys:" + this.gameSdk.paymentConfigUrl);
                // A config request that was already made is not repeated, but the new URL is still
                // saved.
                if (!this.gameSdk.paymentConfigRequested && !TextUtils.isEmpty(this.gameSdk.paymentConfigUrl)) {
                    this.gameSdk.requestManager.requestPaymentConfig("GRCFGT", this.gameSdk.paymentConfigUrl, this.gameSdk.createConfigListener(), this.gameSdk.createConfigErrorListener());
                }
            } else {
                Log.e("Track", "NO CONFIG URL FOUND");
            }
            if (inf.has("app_identify")) {
                this.gameSdk.logger.verbose("RalbetecGameSDK", "ai:" + inf.getString("app_identify"));
            }
            JSONArray paymentMethodList = inf.getJSONArray("payment_method");
            Log.i("paymentMethod", "paymentMethod:" + paymentMethodList.toString());
            JSONArray languages = inf.getJSONArray("languages");
            // "location":false and "location":"False" both keep "VN", while {"countrycode":"US"}
            // gives "US". An object without "countrycode" throws into the outer catch.
            String location = inf.getString("location");
            String country_code = "VN";
            if (!location.equalsIgnoreCase("false")) {
                country_code = inf.getJSONObject("location").getString("countrycode");
                Log.i(this.gameSdk.tag, "code" + country_code);
            }
            JSONArray arrayChannels = new JSONArray();
            try {
                // Without "payment_config", the saved value is "[]".
                arrayChannels = inf.getJSONArray("payment_config");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String gaID = inf.getString("ga_id");
            if (inf.has("debug")) {
                // Any number other than 1, including 0 or 2, turns logging off.
                if (inf.getInt("debug") == 1) {
                    this.gameSdk.preferences.setDebugEnabled(true);
                    Log.i("enableL", "enableLog:true");
                } else {
                    this.gameSdk.preferences.setDebugEnabled(false);
                    Log.i("enableL", "enableLog:false1");
                }
            } else {
                this.gameSdk.preferences.setDebugEnabled(false);
                Log.i("enableL", "enableLog:false2");
            }
            this.gameSdk.preferences.setCountryCode(country_code);
            this.gameSdk.preferences.setGaId(gaID);
            this.gameSdk.preferences.setPaymentMethods(paymentMethodList.toString());
            Log.e("", "Allow:" + paymentMethodList.toString());
            this.gameSdk.preferences.setPaymentConfig(arrayChannels.toString());
            this.gameSdk.preferences.setLanguages(languages.toString());
            // Read as an int, so "require_active":"1" also means that activation is required.
            int require_active = 0;
            if (inf.has("require_active")) {
                Log.e("", "has RA k");
                try {
                    require_active = inf.getInt("require_active");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn()) {
                    // For example, a device that is not activated, with require_active 1, gets
                    // activation with activationFromAutoLogin true. An activated device, or one
                    // with require_active 0, gets login.
                    if (this.gameSdk.preferences.isActivated() || require_active != 1) {
                        if (!RalbetecGameSDK.loginShowing) {
                            if (!RalbetecGameSDK.loginDismissed) {
                                RalbetecGameSDK.showLoginPending = true;
                            } else {
                                RalbetecGameSDK.showLoginPending = false;
                            }
                            this.gameSdk.activity.runOnUiThread(new ShowLoginTask(this));
                        }
                    } else {
                        RalbetecGameSDK.activationFromAutoLogin = true;
                        RalbetecGameSDK.showActivation(this.gameSdk);
                    }
                } else if (!this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn() && !this.gameSdk.preferences.isActivated() && require_active == 1) {
                    RalbetecGameSDK.activationFromAutoLogin = false;
                    RalbetecGameSDK.showActivation(this.gameSdk);
                }
            } else {
                Log.i("", "has no RA k");
                // With "require_active" absent, the activation state is not consulted; only
                // auto-login, the logged-in user and loginShowing decide.
                if (this.gameSdk.autoShowLogin && !this.gameSdk.isUserLoggedIn() && !RalbetecGameSDK.loginShowing) {
                    if (!RalbetecGameSDK.loginDismissed) {
                        RalbetecGameSDK.showLoginPending = true;
                    } else {
                        RalbetecGameSDK.showLoginPending = false;
                    }
                    RalbetecGameSDK.showLogin(this.gameSdk);
                }
            }
            if (res.has("verify_apps")) {
                try {
                    // "verify_apps" must be an array. Any other value lands in the catch below,
                    // and no report is sent.
                    JSONArray appNames = res.getJSONArray("verify_apps");
                    if (appNames.length() > 0) {
                        Log.e("RalbetecAdsSDK", appNames.toString());
                        this.gameSdk.verifyAppPackages = "";
                        this.gameSdk.verifyAppStates = "";
                        // Builds comma-separated package names and matching installed flags (1/0)
                        for (int idx = 0; idx < appNames.length(); idx++) {
                            // An entry that is not an object with "identify" ends the loop in the
                            // catch, and the strings built so far are not sent.
                            String pkgName = appNames.getJSONObject(idx).getString("identify");
                            boolean isInstall = AppUtils.isAppInstalled(pkgName, this.gameSdk.activity.getPackageManager());
                            // With two entries, index 0 passes (2 <= 2) and gets a comma, while
                            // index 1 fails (3 <= 2) and gets none, so the result is "a,b".
                            if (idx + 2 <= appNames.length()) {
                                this.gameSdk.verifyAppPackages += pkgName + ",";
                                if (isInstall) {
                                    this.gameSdk.verifyAppStates += "1,";
                                } else {
                                    this.gameSdk.verifyAppStates += "0,";
                                }
                            } else {
                                this.gameSdk.verifyAppPackages += pkgName;
                                if (isInstall) {
                                    this.gameSdk.verifyAppStates += "1";
                                } else {
                                    this.gameSdk.verifyAppStates += "0";
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(this.gameSdk.verifyAppPackages)) {
                            this.gameSdk.logger.info("", "send feedback...");
                            // The report goes out with this SDK's verify-apps listeners; the
                            // result of the request does not change anything in this handler.
                            this.gameSdk.requestManager.sendVerifyApps("FB_TAG", this.gameSdk.sdkKey, this.gameSdk.verifyAppPackages, this.gameSdk.verifyAppStates, RalbetecGameSDK.createVerifyAppsListener(this.gameSdk), RalbetecGameSDK.createVerifyAppsErrorListener(this.gameSdk));
                        }
                    } else {
                        Log.w("RalbetecAdsSDK", "default value is an empty array.");
                    }
                } catch (JSONException e) {
                    Log.e("RalbetecAdsSDK", "default value is not NULL value, maybe it is empty value");
                }
            } else {
                Log.i("", "has NO fbapps");
            }
            // Reached only when every required key was read; a verify_apps failure does not stop
            // it, because that error is caught locally.
            this.gameSdk.supportedLanguages = ResponseParser.parseLanguages(languages);
            RalbetecGameSDK.applyLanguages(this.gameSdk, languages);
            // An empty "ga_id" is saved but sends no start event.
            if (!TextUtils.isEmpty(gaID)) {
                this.gameSdk.requestManager.sendTrackingEvent(gaID, "Start Game " + AppUtils.getAppName(this.gameSdk.activity));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("RalbetecGameSDK", "JSONTrack Error");
        }
    }
}
