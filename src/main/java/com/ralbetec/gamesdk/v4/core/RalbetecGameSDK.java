/*
 * Entry point that the game builds with its activity; it holds device, key and session state and
 * sends each action as a form POST through RequestManager. Each request is paired with a listener
 * object that receives this SDK and reads or updates its fields. Static fields are shared by every
 * instance and by those listeners: the server domain, the single progress dialog and the dialog
 * flags. checkin and login open the progress dialog, and their listeners or createErrorListener
 * close it. The dialog helpers build the login and activation forms, whose buttons call login and
 * activeDevice.
 */
package com.ralbetec.gamesdk.v4.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.ralbetec.gamesdk.v4.commons.RalbetecLogger;
import com.ralbetec.gamesdk.v4.commons.RalbetecPreferences;
import com.ralbetec.gamesdk.v4.commons.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * The publisher's account and check-in SDK that the game calls. Each call sends one form POST to
 * the SDK's server and hands its reply to its listeners.
 */
public class RalbetecGameSDK {
    /**
     * Static, so each new instance's constructor replaces it for all instances.
     */
    static String domain;
    /**
     * One dialog for all instances: showProgress reuses it while showing, and the login and error
     * listeners dismiss it.
     */
    static ProgressDialog progressDialog;
    static boolean awaitingActive;
    static boolean isTestMode;
    static boolean skipUi;
    /**
     * Set true after show() and false again by the login dialog's dismiss listener.
     */
    static boolean loginShowing;
    /**
     * Set only by the cancel button; nothing in this class resets it.
     */
    static boolean loginDismissed;
    static boolean showLoginPending;
    static boolean activationFromAutoLogin;

    final Activity activity;
    final Context appContext;
    final Context context;
    /**
     * The same text is used as a literal tag in LoginListener's error log.
     */
    final String tag = "RalbetecGameSDK";
    final String errorTag = "RalbetecGameSDK-error";
    final RalbetecPreferences preferences;
    final RalbetecLogger logger;
    final ResourceHelper resourceHelper;
    final RequestManager requestManager;
    final String apiKey;
    final RalbetecLoginCallback loginCallback;

    /**
     * Stays null until loadSdkKey finds the meta-data entry.
     */
    String sdkKey;
    String pirateId;
    String paymentConfigUrl;
    boolean paymentConfigRequested;
    String trackingId;
    /**
     * Set to "account" by login and copied into the saved result by LoginListener.
     */
    String loginType;
    boolean autoShowLogin = true;
    Button activeButton;
    Dialog activeDialog;
    boolean sayingHello;
    boolean trackResponseReceived;
    boolean checkinSuccess;
    String verifyAppPackages;
    String verifyAppStates;
    List<String> supportedLanguages;

    /**
     * serverAddress is the SDK's server, ending in a slash; a domain saved by an earlier hello
     * takes its place.
     */
    public RalbetecGameSDK(Activity activity, String serverAddress, String apiKey, RalbetecLoginCallback loginCallback) {
        this.activity = activity;
        this.context = activity;
        this.appContext = activity.getApplicationContext();
        this.apiKey = apiKey;
        this.loginCallback = loginCallback;
        this.preferences = new RalbetecPreferences(appContext);
        this.logger = new RalbetecLogger(preferences);
        this.resourceHelper = new ResourceHelper(appContext);
        this.requestManager = new RequestManager(this);
        // A saved "domain" wins; serverAddress is used only while none is stored, e.g. a saved
        // domain replaces the address given here.
        domain = preferences.getString("domain", serverAddress);
    }

    public void sayHello() {
        // Set before the post; resetState clears it.
        sayingHello = true;
        // Hello sends no token, only the api key and device details, so it works before any login.
        requestManager.post("HELLO", "hello", RequestManager.form("api_key", apiKey, "device_id", getDeviceId(), "device_name", getDeviceName()),
                new SayHelloListener(this), new SayHelloErrorListener(this));
    }

    public void checkin() {
        // Opened before the post so that the listener or error listener has a dialog to close.
        showProgress();
        // The token comes from preferences; when there is none, an empty string is still sent.
        requestManager.post("CHECKIN", "checkin", RequestManager.form("token", getToken(), "api_key", apiKey, "device_id", getDeviceId()),
                new CheckinListener(this), createErrorListener("CHECKIN"));
    }

    public void login(String userName, String password) {
        loginType = "account";
        // Re-read on every login, so a tracking id saved since the last attempt is used by this
        // reply.
        trackingId = preferences.getString("ga_id", "");
        showProgress();
        requestManager.post("LOGIN", "login", RequestManager.form("username", userName, "password", password, "api_key", apiKey, "device_id", getDeviceId()),
                new LoginListener(this), createErrorListener("LOGIN"));
    }

    public void activeDevice(String code) {
        if (activeButton != null) {
            // Disabled before the post so repeated taps don't send the code twice.
            activeButton.setEnabled(false);
        }
        requestManager.post("ACTIVE", "active", RequestManager.form("code", code, "api_key", apiKey, "device_id", getDeviceId()),
                new ActiveDeviceListener(this), new ActiveDeviceErrorListener(this));
    }

    public void setRole(String serverId, String roleId, String roleName) {
        // Unlike checkin and login, no progress dialog is shown for this request.
        requestManager.post("SETROLE", "setrole", RequestManager.form("token", getToken(), "server_id", serverId, "role_id", roleId, "role_name", roleName),
                new SetRoleListener(this), new SetRoleErrorListener(this));
    }

    /** Shows the login dialog: user name, password, log in and cancel. */
    public static void showLogin(RalbetecGameSDK sdk) {
        EditText userName = sdk.createField("com_ralbetec_login_username");
        EditText password = sdk.createField("com_ralbetec_login_password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        sdk.createDialog("com_ralbetec_login_title", userName, password)
                .setPositiveButton(sdk.resourceHelper.getString("com_ralbetec_login_button"),
                        (dialog, which) -> sdk.login(userName.getText().toString(), password.getText().toString()))
                .setNegativeButton(sdk.resourceHelper.getString("com_ralbetec_cancel"), (dialog, which) -> loginDismissed = true)
                .setOnDismissListener(dialog -> loginShowing = false)
                .show();
        // Set after show(); the dismiss listener sets it back to false when the dialog closes.
        loginShowing = true;
    }

    /** Shows the activation dialog: the code and the active button. */
    static void showActivation(RalbetecGameSDK sdk) {
        // Copies activationFromAutoLogin at the moment the dialog opens; later changes to that
        // flag don't reach it.
        awaitingActive = activationFromAutoLogin;
        EditText code = sdk.createField("com_ralbetec_active_code");
        Button button = new Button(sdk.activity);
        button.setText(sdk.resourceHelper.getString("com_ralbetec_active_button"));
        button.setOnClickListener(view -> sdk.activeDevice(code.getText().toString()));
        sdk.activeButton = button;
        // show() returns the built dialog, which is kept so that other code can reach it.
        sdk.activeDialog = sdk.createDialog("com_ralbetec_active_title", code, button).show();
    }

    static void applyLanguages(RalbetecGameSDK sdk, JSONArray languages) {
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Uses the device language if supported, else the first server entry, else the device
        // language for an empty array; e.g. device "fr", supported [en, vi], languages [vi, en]
        // gives "vi". supportedLanguages must be set first.
        String language = sdk.supportedLanguages.contains(deviceLanguage) ? deviceLanguage : languages.optString(0, deviceLanguage);
        sdk.preferences.setLanguage(language);
    }

    static Response.Listener<JSONObject> createVerifyAppsListener(RalbetecGameSDK sdk) {
        // Verify-apps replies are only logged under "FB_TAG"; no state changes.
        return sdk.createLogListener("FB_TAG");
    }

    static Response.ErrorListener createVerifyAppsErrorListener(RalbetecGameSDK sdk) {
        return sdk.createErrorListener("FB_TAG");
    }

    Response.Listener<JSONObject> createConfigListener() {
        return response -> {
            // Set only when a reply arrives; the error listener leaves the flag as it was.
            paymentConfigRequested = true;
            logger.info("GRCFGT", response.toString());
        };
    }

    Response.ErrorListener createConfigErrorListener() {
        return createErrorListener("GRCFGT");
    }

    Response.Listener<JSONObject> createLogListener(String requestTag) {
        return response -> logger.info(requestTag, response.toString());
    }

    /** Logs a failed request and closes the progress dialog. */
    Response.ErrorListener createErrorListener(String requestTag) {
        return error -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // String.valueOf turns a null message into "null", so the log call never gets a null
            // message.
            logger.error(requestTag, String.valueOf(error.getMessage()));
        };
    }

    void loadSdkKey() {
        try {
            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle sdkKey becomes null; if the package lookup throws, sdkKey
            // keeps its old value.
            sdkKey = info.metaData == null ? null : info.metaData.getString("com.ralbetec.sdk_key");
        } catch (PackageManager.NameNotFoundException e) {
            logger.error(errorTag, e.getMessage());
        }
    }

    void log(String logTag, String message) {
        logger.debug(logTag, message);
    }

    boolean isUserLoggedIn() {
        // Logged in means a non-empty saved "access_token".
        return !TextUtils.isEmpty(getToken());
    }

    boolean isActivityRunning() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    String getDeviceId() {
        // ANDROID_ID is a per-device id read from secure settings; it is sent with hello, checkin,
        // login and active.
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getDeviceName() {
        // Manufacturer and model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    void resetState() {
        // Clears only these three instance flags; the static flags keep their values.
        sayingHello = false;
        trackResponseReceived = false;
        checkinSuccess = false;
    }

    /** Forgets the saved login; nothing is shown. */
    void resetSession(Activity sessionActivity) {
        preferences.clearLogin();
    }

    private String getToken() {
        // Defaults to "", so an absent token reads as empty rather than null.
        return preferences.getString("access_token", "");
    }

    private void showProgress() {
        // A new dialog is made only when none exists or the old one is no longer showing, so at
        // most one is open at a time.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, null, resourceHelper.getString("com_ralbetec_loading"));
        }
    }

    private EditText createField(String hintName) {
        EditText field = new EditText(activity);
        field.setHint(resourceHelper.getString(hintName));
        return field;
    }

    private AlertDialog.Builder createDialog(String titleName, View... views) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Views are stacked top to bottom in argument order.
        for (View view : views) {
            layout.addView(view);
        }
        // Returns the builder so that callers can add buttons before calling show().
        return new AlertDialog.Builder(activity).setTitle(resourceHelper.getString(titleName)).setView(layout);
    }
}
