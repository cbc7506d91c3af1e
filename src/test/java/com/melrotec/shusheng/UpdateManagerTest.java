/*
 * Robolectric test of the app's update flow through its bridge: version info, update checks
 * against a local update server, install permission and its settings screen, then download and
 * install of a new apk. The update URL reaches the app only through the shusheng.update system
 * property, so each update() call repoints it, and the steps must keep their order. The
 * installer's final answer is sent by hand as a broadcast to InstallReceiver.
 */
package com.melrotec.shusheng;

import static com.melrotec.shusheng.MainActivityTest.call;
import static com.melrotec.shusheng.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Starts a new server on a free port that serves an update manifest with the given version
     * code, the name "v" plus that code and the apk, then points shusheng.update at its
     * update.json and returns that URL; earlier servers are left running.
     */
    private static String update(int versionCode, Path apk) throws Exception {
        HttpServer s = UpdateServer.start(0, versionCode, "v" + versionCode, "修复若干问题", apk);
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/update.json";
        System.setProperty("shusheng.update", url);
        return url;
    }

    @Test
    public void versionCheckInstallAndSettings() throws Exception {
        Path apk = Files.createTempFile("app", ".apk");
        // A zero-filled temp file of 200000 bytes is served as the apk.
        Files.write(apk, new byte[200000]);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.web(a);
        Object b = MainActivityTest.bridge(web);

        call(b, "getVersionInfo", "v");
        // The app must report versionName 1.4 and versionCode 14.
        waitFor(web, "\\\"versionName\\\":\\\"1.4\\\"", "\\\"versionCode\\\":14");

        // A served code of 15 is above the installed 14, so hasUpdate is true with a link ending
        // in /app.apk; an equal code of 14 gives false.
        update(15, apk);
        call(b, "checkUpdate", "c1");
        waitFor(web, "c1", "\\\"hasUpdate\\\":true", "/app.apk");
        update(14, apk);
        call(b, "checkUpdate", "c2");
        waitFor(web, "c2", "\\\"hasUpdate\\\":false");
        // Port 9 is expected to have nothing listening, so the check must fail with ok false.
        System.setProperty("shusheng.update", "http://127.0.0.1:9/update.json");
        call(b, "checkUpdate", "c3");
        waitFor(web, "c3", "\\\"ok\\\":false");

        // canInstall answers "0" until the shadow package manager allows package installs, then
        // "1".
        assertEquals("0", call(b, "canInstall"));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("1", call(b, "canInstall"));
        call(b, "openInstallSettings");
        Intent i = waitForActivity(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        // The settings intent must target the app's own package as a package: URI.
        assertEquals("package:com.melrotec.shusheng", i.getDataString());

        // A fresh version-15 server is started, and its manifest URL is turned into the apk URL.
        String url = update(15, apk).replace("update.json", "app.apk");
        call(b, "startUpdate", url, "u1");
        // States must arrive in order: downloading, then installing, then installing with the 系统弹窗
        // text.
        waitFor(web, "\\\"state\\\":\\\"downloading\\\"", "u1");
        waitFor(web, "\\\"state\\\":\\\"installing\\\"", "u1");
        waitFor(web, "\\\"state\\\":\\\"installing\\\"", "系统弹窗");
        // Exactly one installer session must exist after the commit.
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The device's installer answers the committed session.
        a.sendBroadcast(new Intent(InstallReceiver.ACTION).setPackage(a.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Only this success broadcast moves the state to success.
        waitFor(web, "\\\"state\\\":\\\"success\\\"");

        // A download from the unreachable port must end in the error state for callback u2.
        call(b, "startUpdate", "http://127.0.0.1:9/app.apk", "u2");
        waitFor(web, "\\\"state\\\":\\\"error\\\"", "u2");
    }

    /**
     * Runs up to 500 rounds of idling the main looper, checking for a started activity and
     * sleeping 10 ms, so it waits about five seconds plus looper time before throwing
     * AssertionError.
     */
    private static Intent waitForActivity(MainActivity a) throws Exception {
        for (int n = 0; n < 500; n++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }
}
