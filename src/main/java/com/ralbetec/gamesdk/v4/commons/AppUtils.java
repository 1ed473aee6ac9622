/*
 * Provides static helpers used by CheckinListener: saving text under external storage, checking
 * whether a package is installed, and reading the app's label.
 */
package com.ralbetec.gamesdk.v4.commons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File and package helpers of the SDK.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** Writes content to the package's folder on external storage; a failure is only logged. */
    public static void saveToFile(String content, String packageName, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files");
        try {
            // The mkdirs result is ignored; a directory that cannot be made shows up as the
            // write's IOException.
            dir.mkdirs();
            // Overwrites an existing file of the same name.
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("AppUtils", "cannot save " + fileName + ": " + e.getMessage());
        }
    }

    public static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            // Flags 0 asks only whether the package exists. NameNotFoundException means it is not
            // installed, or not visible to this app.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        // The label from the manifest, returned as plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
