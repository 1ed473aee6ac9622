/*
 * Drives the launcher activity end to end against a local HTTP server that serves files from a
 * temporary folder. Each test writes the version file, ziplist and packages it needs, starts the
 * activity and pumps the main looper until the launcher finishes or stops. It then checks the
 * files under the external files dir, the labels, the requests the server saw and the activities
 * started. Because the server records request paths and bodies, tests can also assert what was
 * never fetched.
 */
package com.obbenex.warcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.AbsoluteLayout;

import com.apt.wow.MainLooper;
import com.apt.wow.R;
import com.apt.wow.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private File filesDir;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(served.getRoot(), 0);
        // The launcher reads these static URLs, so each test repoints them at its own server.
        AndroidClass.m_strVersionURL = server.url() + "version.txt";
        AndroidClass.m_strPostURL = server.url() + "report";
        // Where the launcher keeps version.txt, the background image and the extracted files.
        filesDir = context.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String path, byte[] data) throws Exception {
        File file = new File(served.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private void serveVersion(String zipVersion) throws Exception {
        // apkversion 1.0 leads to the game, not an installer, as the patch test shows; ziplisturl
        // is relative, and the packages it lists are fetched beside it, e.g. p2.zip from
        // /list/p2.zip.
        serve("version.txt", ("apkversion=1.0\nzipversion=" + zipVersion + "\nziplisturl=list/ziplist.txt\nnews=hi\n").getBytes());
    }

    /** Serves a package holding the given entry and returns its size. */
    private int servePackage(String path, String entry) throws Exception {
        File file = new File(served.getRoot(), path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(("data of " + entry).getBytes());
        }
        // The exact size lets a ziplist line state it, so the download counts as complete.
        return (int) file.length();
    }

    private void setLocalVersion(String version) throws Exception {
        Files.write(new File(filesDir, "version.txt").toPath(), version.getBytes());
    }

    private String localVersion() throws Exception {
        return new String(Files.readAllBytes(new File(filesDir, "version.txt").toPath()));
    }

    private mssjProxyActivity start() {
        // The server extra lets tests check that the launcher passes it on to the game.
        return Robolectric.buildActivity(mssjProxyActivity.class, new Intent().putExtra("server", "s1")).setup().get();
    }

    private static int backgroundWidth(mssjProxyActivity activity) {
        return ((BitmapDrawable) activity.m_ImageBG.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void screenUsesFilesDirBackgroundElseAssetAndLaysOutBars() throws Exception {
        mssjProxyActivity activity = start();
        // With no image in the files dir, the bundled background is used, 16 pixels wide here.
        assertEquals(16, backgroundWidth(activity));
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The current-file bar starts a fifth of the screen in, e.g. x 96 on a 480-pixel display.
        assertEquals(width / 5, ((AbsoluteLayout.LayoutParams) activity.m_ProgressCurBG.getLayoutParams()).x);
        assertEquals(activity.getString(R.string.androidupdatestate_allprogress), activity.m_TextLeft2.getText().toString());

        File image = new File(filesDir, "texture/updatebg.png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        // A 4 by 3 image at texture/updatebg.png takes precedence on the next start.
        assertEquals(4, backgroundWidth(start()));
    }

    @Test
    public void patchUpdateDownloadsAndExtractsNewerPackagesThenStartsGame() throws Exception {
        setLocalVersion("1");
        serveVersion("3");
        int size2 = servePackage("list/p2.zip", "maps/two.txt");
        int size3 = servePackage("list/p3.zip", "maps/three.txt");
        // Ziplist lines give version, file and size: with local version 1 and zipversion 3, only
        // entries 2 and 3 are fetched, and p1 never is.
        serve("list/ziplist.txt", ("1 p1.zip 10\n2 p2.zip " + size2 + "\n3 p3.zip " + size3 + "\n").getBytes());

        mssjProxyActivity activity = start();
        Set<String> fileLabels = new HashSet<>();
        Set<String> totalLabels = new HashSet<>();
        // Collects every label text shown, to check both the start values and later progress.
        MainLooper.runUntil(() -> {
            fileLabels.add(activity.m_TextRight1.getText().toString());
            totalLabels.add(activity.m_TextRight2.getText().toString());
            return activity.isFinishing();
        });

        assertTrue(fileLabels.contains("0B/" + size2 + "B"));
        // The total counts only the packages to fetch, e.g. 150 and 160 bytes give 0B/310B.
        assertTrue(totalLabels.contains("0B/" + (size2 + size3) + "B"));
        // More than two distinct texts per label means progress was updated in between, not only
        // at its first and last values.
        assertTrue(fileLabels.size() > 2 && totalLabels.size() > 2);
        assertTrue(new File(filesDir, "maps/two.txt").exists());
        assertTrue(new File(filesDir, "maps/three.txt").exists());
        // The local version advances to the served zipversion once both packages are extracted.
        assertEquals("3", localVersion());
        assertFalse(server.paths.contains("/list/p1.zip"));
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), game.getComponent().getClassName());
        // The extra given to the launcher reaches the game unchanged.
        assertEquals("s1", game.getStringExtra("server"));
    }

    @Test
    public void firstStartExtractsBundledPackageBeforeReadingVersion() throws Exception {
        serveVersion("1");
        mssjProxyActivity activity = start();
        // No local version file exists, yet the version ends as 1 and the ziplist is never
        // fetched, so the bundled package supplies a version matching the served one.
        MainLooper.runUntil(activity::isFinishing);
        assertEquals("1", localVersion());
        assertFalse(server.paths.contains("/list/ziplist.txt"));
    }

    private mssjProxyActivity startBigDownload() throws Exception {
        setLocalVersion("1");
        serveVersion("2");
        // A size big enough that the launcher asks first when not on Wi-Fi, as the next two tests
        // check.
        serve("list/ziplist.txt", "2 p2.zip 3000000\n".getBytes());
        servePackage("list/p2.zip", "big.txt");
        return start();
    }

    @Test
    public void bigDownloadOffWifiAsksBeforeDownloading() throws Exception {
        mssjProxyActivity activity = startBigDownload();
        MainLooper.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A second of looper time with the dialog open must not start the download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(server.paths.contains("/list/p2.zip"));

        // Accepting starts the download, and the launcher is still working right after.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.runUntil(() -> server.paths.contains("/list/p2.zip"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bigDownloadOnWifiDoesNotAsk() throws Exception {
        mssjProxyActivity activity = startBigDownload();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set after start; the test relies on the network check coming later, after the version
        // and ziplist replies.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        MainLooper.runUntil(() -> server.paths.contains("/list/p2.zip"));
        // Robolectric clears its dialog record between tests, so null means none was shown in this
        // one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newApkRemovesOldVersionAndOpensInstallerOnce() throws Exception {
        setLocalVersion("1");
        File old = new File(filesDir, "maps/old.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        // apkversion 2.0 with apkurl means a new app package; zipversion 1 matches the local
        // version, so no patch download is involved.
        serve("version.txt", "apkversion=2.0\napkurl=apk/wow.apk\nzipversion=1\n".getBytes());
        serve("apk/wow.apk", new byte[5000]);

        mssjProxyActivity activity = start();
        // Kept because the activity drops its reference when done, which the next line waits for.
        AndroidUpdateManager manager = activity.m_UpdateManager;
        MainLooper.runUntil(() -> activity.m_UpdateManager == null);
        // Extra looper time gives a second installer launch the chance to show up before the
        // once-only check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Old extracted files and the version file are deleted.
        assertFalse(old.exists());
        assertFalse(new File(filesDir, "version.txt").exists());
        assertEquals(5000, manager.m_nAllSize);
        assertEquals(5000, manager.m_nCurFileDownloaded);
        // Saved under the last path segment of apkurl.
        File apk = new File(filesDir, "wow.apk");
        assertEquals(5000, apk.length());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file://" + apk.getAbsolutePath(), installer.getDataString());
        // Only one activity was started: the installer, not the game.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Runs the launcher until it stops on an error and returns the state text. */
    private String errorText() throws Exception {
        mssjProxyActivity activity = start();
        // Waits for the launcher to drop its update manager, then gives it a second more; an error
        // leaves it not finishing.
        MainLooper.runUntil(() -> activity.m_UpdateManager == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        return activity.m_TextState.getText().toString();
    }

    @Test
    public void eachErrorShowsItsStringFileNameAndException() throws Exception {
        setLocalVersion("1");
        // Nothing is served yet, so fetching the version fails; the text is the error string, the
        // file name in brackets, then the URL on its own line.
        assertEquals(context.getString(R.string.androidupdateerror_urlexception) + "(version.txt)\n" + AndroidClass.m_strVersionURL, errorText());

        serveVersion("2");
        int size = servePackage("list/p2.zip", "a.txt");
        serve("list/ziplist.txt", ("2 p2.zip " + (size + 100) + "\n").getBytes());
        // The ziplist claims 100 bytes more than is served, e.g. 130 served against 230 listed
        // shows 130/230.
        assertEquals(context.getString(R.string.androidupdateerror_notcomplete) + "(p2.zip)\n" + size + "/" + (size + 100), errorText());

        serve("list/p2.zip", "not a zip file".getBytes());
        // 14 is the exact length of the served text, so the download completes and unzipping
        // fails.
        serve("list/ziplist.txt", "2 p2.zip 14\n".getBytes());
        assertTrue(errorText().startsWith(context.getString(R.string.androidupdateerror_unziperror) + "(p2.zip)\n"));
        // A failed unzip leaves the local version at 1.
        assertEquals("1", localVersion());
    }

    @Test
    public void deviceReportSendsMemoryAndImei() throws Exception {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        serveVersion("1");
        start();
        MainLooper.runUntil(() -> server.body("/report") != null);
        // The memory field is sent empty here, and imei carries the TelephonyManager device id.
        assertTrue(server.body("/report").contains("memory=&imei=356938035643809"));
    }

    @Test
    public void gameActivityPrefsAreCopiedOnlyIntoEmptyPackagePrefs() throws Exception {
        // Preferences stored under the game activity's class name.
        String game = UnityPlayerNativeActivity.class.getName();
        context.getSharedPreferences(game, 0).edit().putInt("level", 7).putFloat("volume", 0.5f)
                .putString("name", "Ann").putBoolean("tutorial", true).commit();
        start();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), 0);
        assertEquals(7, prefs.getInt("level", 0));
        assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
        assertEquals("Ann", prefs.getString("name", null));
        // Ints, floats and strings are copied; booleans are not.
        assertFalse(prefs.contains("tutorial"));

        context.getSharedPreferences(game, 0).edit().putInt("level", 9).commit();
        start();
        // The package prefs are no longer empty, so the new level 9 is not copied.
        assertEquals(7, prefs.getInt("level", 0));
    }
}
