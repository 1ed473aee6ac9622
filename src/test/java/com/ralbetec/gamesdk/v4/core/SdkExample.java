/*
 * Runs a whole SDK session in one Robolectric test and asserts nothing, only printing results.
 * Each SDK call starts work that reaches the stub server or the main looper. MainLooper.runUntil
 * then holds the test until a sign of that work shows: a path the server has received, or a flag
 * or state on the SDK. Later steps read what earlier ones leave, such as the login dialog opened
 * after check-in, so the order of the steps matters.
 */
package com.ralbetec.gamesdk.v4.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.apt.wow.MainLooper;
import com.apt.wow.stubs.StubServer;
import com.ralbetec.gamesdk.v4.model.RalbetecUserLoginResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Walks the SDK through hello, check-in, login, activation and set role against stubs/sdk/ served
 * by the stand-in server on port 8089 (the port its hello reply names): mvn test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(new File("stubs/sdk"), 8089);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        // Registers com.example.b with Robolectric's shadow package manager, so any lookup of that
        // package during the run finds it installed.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        RalbetecGameSDK sdk = new RalbetecGameSDK(activity, server.url(), "example-api-key", new RalbetecLoginCallback() {
            @Override
            public void onUserLoginSuccess(RalbetecUserLoginResult result) {
                System.out.println("callback: login success, user " + result.userId + ", type " + result.login_type);
            }

            @Override
            public void onUserLoginError(String message) {
                System.out.println("callback: login error " + message);
            }
        });

        sdk.sayHello();
        MainLooper.runUntil(() -> server.paths.contains("/v2/push"));
        System.out.println("hello: domain " + RalbetecGameSDK.domain);

        sdk.checkin();
        // The login dialog must be showing before ShadowAlertDialog.getLatestAlertDialog reads it
        // below. The other two conditions ensure that the payment-config request and the /v2/event
        // call have happened before login starts.
        MainLooper.runUntil(() -> RalbetecGameSDK.loginShowing && sdk.paymentConfigRequested && server.paths.contains("/v2/event"));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        // The test relies on the dialog's custom view holding the user name field at child 0 and
        // the password field at child 1.
        ViewGroup fields = (ViewGroup) shadowOf(login).getView();
        ((EditText) fields.getChildAt(0)).setText("alice");
        ((EditText) fields.getChildAt(1)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil(() -> sdk.isUserLoggedIn());

        RalbetecGameSDK.showActivation(sdk);
        ViewGroup activation = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) activation.getChildAt(0)).setText("CODE-42");
        // In the activation view, child 0 is the code field and child 1 is the control that
        // submits it.
        activation.getChildAt(1).performClick();
        MainLooper.runUntil(() -> sdk.preferences.isActivated());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        sdk.setRole("s1", "r9", "Hero");
        MainLooper.runUntil(() -> server.paths.contains("/v2/setrole"));

        System.out.println("saved settings: " + activity.getSharedPreferences("ralbetec_sdk", 0).getAll());
        // paths and bodies are filled together, so the same index gives one request's path and its
        // body.
        for (int i = 0; i < server.paths.size(); i++) {
            System.out.println("server received " + server.paths.get(i) + " " + server.bodies.get(i));
        }
        server.stop();
    }
}
