/*
 * Exercises the SDK against a local HTTP server whose replies are files named after each request
 * path, such as checkin or login. Each test writes the replies it needs, calls the SDK or clicks
 * its dialogs, and pumps the main looper until a flag, callback or request appears. It then checks
 * saved preferences, recorded callbacks, toasts, broadcasts and the form bodies the server
 * received.
 */
package com.ralbetec.gamesdk.v4.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.apt.wow.MainLooper;
import com.apt.wow.stubs.StubServer;
import com.gmo.facebook.AccessToken;
import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalbetecGameSDKTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final List<String> callbacks = new ArrayList<>();
    private StubServer server;
    private Activity activity;
    private SharedPreferences saved;
    private RalbetecGameSDK sdk;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(served.getRoot(), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        saved = activity.getSharedPreferences("ralbetec_sdk", 0);
        // These are static and outlive any SDK instance, so each test resets them to false and
        // null.
        RalbetecGameSDK.loginShowing = false;
        RalbetecGameSDK.loginDismissed = false;
        RalbetecGameSDK.activationFromAutoLogin = false;
        RalbetecGameSDK.progressDialog = null;
        // The callback records each result as text, e.g. success 42 account, so asserts can check
        // order.
        sdk = new RalbetecGameSDK(activity, server.url(), "key-1", new RalbetecLoginCallback() {
            @Override
            public void onUserLoginSuccess(RalbetecUserLoginResult result) {
                callbacks.add("success " + result.userId + " " + result.login_type);
            }

            @Override
            public void onUserLoginError(String message) {
                callbacks.add("error " + message);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String path, String reply) throws Exception {
        Files.write(new File(served.getRoot(), path).toPath(), reply.getBytes());
    }

    private int count(String path) {
        return (int) server.paths.stream().filter(path::equals).count();
    }

    private ViewGroup fieldsOf(AlertDialog dialog) {
        return (ViewGroup) shadowOf(dialog).getView();
    }

    /**
     * Single quotes become double quotes in checkin; the first %s prefixes payment_config_url, and
     * the second appends fields such as require_active.
     */
    private static final String CHECKIN = "{'status':true,'error_code':0,'data':{'update':{'is_update':0},"
            + "'payment_url':'pay','pirate_id':'P-7','payment_config_url':'%sconfig','payment_method':['card'],"
            + "'languages':['vi','en'],'location':{'countrycode':'US'},'ga_id':'UA-1'%s},"
            + "'verify_apps':[{'identify':'a'},{'identify':'b'},{'identify':'c'}]}";

    private void checkin(String reply) throws Exception {
        serve("checkin", reply.replace('\'', '"'));
        // Cleared first so the wait ends on this reply, not an earlier one.
        sdk.trackResponseReceived = false;
        sdk.checkin();
        MainLooper.runUntil(() -> sdk.trackResponseReceived);
    }

    @Test
    public void helloSavesDomainThenRegistersPushToken() throws Exception {
        // The hello reply moves the domain to a v2 folder, so the push request must arrive at
        // /v2/push.
        serve("hello", "{\"domain\":\"" + server.url() + "v2/\"}");
        new File(served.getRoot(), "v2").mkdir();
        serve("v2/push", "{}");
        saved.edit().putString("registration_id", "reg-1").commit();

        sdk.sayHello();
        MainLooper.runUntil(() -> server.paths.contains("/v2/push"));
        assertEquals(server.url() + "v2/", saved.getString("domain", null));
        assertTrue(server.body("/v2/push").contains("registration_id=reg-1"));
        // A saved domain wins over the URL given to a new SDK.
        new RalbetecGameSDK(activity, "http://elsewhere/", "key-1", null);
        assertEquals(server.url() + "v2/", RalbetecGameSDK.domain);
    }

    @Test
    public void failedHelloResetsState() throws Exception {
        // No hello file is served and no push follows, so this takes the failure path.
        sdk.sayHello();
        MainLooper.runUntil(() -> server.paths.contains("/hello"));
        MainLooper.runUntil(() -> !sdk.sayingHello);
        assertFalse(server.paths.contains("/push"));
    }

    @Test
    public void checkinSavesConfigReportsAppsSendsStartAndShowsLogin() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "b";
        // Only b is installed, so the states for a, b and c come out as 0,1,0, with commas sent
        // encoded as %2C.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        serve("config", "{}");
        serve("verifyapps", "{}");
        serve("event", "{}");

        checkin(String.format(CHECKIN, server.url(), ",'require_active':0"));
        MainLooper.runUntil(() -> sdk.paymentConfigRequested && server.paths.contains("/verifyapps") && server.paths.contains("/event"));
        assertEquals("P-7", saved.getString("pirate_id", null));
        assertEquals("US", saved.getString("country_code", null));
        assertEquals("UA-1", saved.getString("ga_id", null));
        assertEquals("en", saved.getString("language", null));
        assertTrue(server.body("/verifyapps").contains("packages=a%2Cb%2Cc&states=0%2C1%2C0"));
        // Spaces in the event name are form-encoded as +.
        assertTrue(server.body("/event").contains("name=Start+Game+Wow"));
        // With require_active 0, checkin ends by showing login.
        assertTrue(RalbetecGameSDK.loginShowing);

        checkin(String.format(CHECKIN, server.url(), ""));
        // The payment config is fetched once per SDK, even over a second checkin.
        assertEquals(1, count("/config"));
    }

    @Test
    public void checkinRequiringActivationShowsActivation() throws Exception {
        checkin(String.format(CHECKIN, server.url(), ",'require_active':1"));
        // require_active 1 opens activation instead of login.
        assertTrue(sdk.activeDialog.isShowing());
        assertTrue(RalbetecGameSDK.awaitingActive);
        assertFalse(RalbetecGameSDK.loginShowing);
    }

    @Test
    public void checkinFailuresResetToastOrOpenUpdate() throws Exception {
        saved.edit().putString("access_token", "old").commit();
        checkin("{'status':false,'error_code':401}");
        // Error 401 logs the user out without a toast.
        assertFalse(sdk.isUserLoggedIn());
        assertNull(ShadowToast.getTextOfLatestToast());

        checkin("{'status':false,'error_code':5,'message':'Server busy'}");
        // Other errors toast the server's message.
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());

        checkin("{'status':true,'error_code':0,'data':{'update':{'is_update':1,'link':'http://example.com/new.apk'},'payment_url':'pay'}}");
        // is_update 1 opens the link and stops there: the update notice is toasted and payment_url
        // is not saved.
        assertEquals("http://example.com/new.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(sdk.resourceHelper.getString("com_ralbetec_update_notice"), ShadowToast.getTextOfLatestToast());
        assertNull(saved.getString("payment_url", null));
    }

    @Test
    public void loginDialogSendsFieldsAndReportsResult() throws Exception {
        serve("login", "{\"status\":true,\"error_code\":0,\"data\":{\"user_id\":\"42\",\"access_token\":\"t-42\"}}");
        // Set beforehand to show that an account login clears the current AccessToken.
        AccessToken.setCurrentAccessToken(new AccessToken());
        RalbetecGameSDK.showLogin(sdk);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) fieldsOf(dialog).getChildAt(0)).setText("alice");
        ((EditText) fieldsOf(dialog).getChildAt(1)).setText("pw");
        // Child 0 is the username field and child 1 the password field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil(() -> !callbacks.isEmpty());

        assertTrue(server.body("/login").contains("password=pw"));
        assertTrue(server.body("/login").contains("username=alice"));
        assertEquals("[success 42 account]", callbacks.toString());
        assertEquals("t-42", saved.getString("access_token", null));
        assertNull(AccessToken.getCurrentAccessToken());
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        // A success also broadcasts this action with the app's package name as pkgn.
        assertEquals("com.ralbetec.gamesdk.login.success", broadcast.getAction());
        assertEquals(activity.getPackageName(), broadcast.getStringExtra("pkgn"));
        assertFalse(RalbetecGameSDK.loginShowing);

        serve("login", "{\"status\":false,\"error_code\":3,\"message\":\"Wrong password\"}");
        // login can be called directly; a status false reply reaches onUserLoginError with the
        // server's message.
        sdk.login("alice", "bad");
        MainLooper.runUntil(() -> callbacks.size() == 2);
        assertEquals("error Wrong password", callbacks.get(1));

        RalbetecGameSDK.showLogin(sdk);
        // Cancelling marks the login dismissed as well as no longer showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        MainLooper.runUntil(() -> !RalbetecGameSDK.loginShowing);
        assertTrue(RalbetecGameSDK.loginDismissed);
    }

    @Test
    public void activationMarksDeviceActiveAndResumesLogin() throws Exception {
        serve("active", "{\"status\":true,\"error_code\":0,\"message\":\"Activated\"}");
        // Makes a successful activation continue to the login dialog.
        RalbetecGameSDK.activationFromAutoLogin = true;
        RalbetecGameSDK.showActivation(sdk);
        ViewGroup fields = fieldsOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) fields.getChildAt(0)).setText("C-1");
        // Child 0 is the code field and child 1 the activate button; the button stays disabled
        // while the request is out.
        fields.getChildAt(1).performClick();
        assertFalse(sdk.activeButton.isEnabled());
        MainLooper.runUntil(() -> sdk.preferences.isActivated());

        assertTrue(server.body("/active").contains("code=C-1"));
        assertEquals("Activated", ShadowToast.getTextOfLatestToast());
        assertFalse(sdk.activeDialog.isShowing());
        // Success toasts the message, closes the dialog and shows login.
        assertTrue(RalbetecGameSDK.loginShowing);
    }

    @Test
    public void failedActivationToastsAndReenablesButton() throws Exception {
        serve("active", "{\"status\":false,\"error_code\":2,\"message\":\"Bad code\"}");
        RalbetecGameSDK.showActivation(sdk);
        // Clicking with an empty code still sends a request; the failure re-enables the button and
        // keeps the dialog open.
        sdk.activeButton.performClick();
        MainLooper.runUntil(() -> sdk.activeButton.isEnabled());
        assertEquals("Bad code", ShadowToast.getTextOfLatestToast());
        assertFalse(sdk.preferences.isActivated());
        assertTrue(sdk.activeDialog.isShowing());
    }

    @Test
    public void setRoleSendsRoleWithSavedToken() throws Exception {
        // setRole takes the token from the saved access_token, not from an argument.
        saved.edit().putString("access_token", "t-42").commit();
        serve("setrole", "{}");
        sdk.setRole("s1", "r9", "Hero");
        MainLooper.runUntil(() -> server.paths.contains("/setrole"));
        String body = server.body("/setrole");
        assertTrue(body.contains("token=t-42") && body.contains("server_id=s1") && body.contains("role_id=r9") && body.contains("role_name=Hero"));
    }
}
