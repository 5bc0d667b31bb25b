/*
 * Checks the updater against a local release feed. A newer APK is downloaded and reported as
 * ready, and a later check only answers ready. Installing first sends the user to the
 * unknown-sources settings when installs are not allowed, and otherwise writes the APK into an
 * install session. Install-result broadcasts start the confirm screen only for pending user
 * action. The tests also cover an older release, an unreachable feed, a download of the wrong size
 * and the version-parsing rules.
 */
package app.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import app.util.CompatUtils;
import releasefeed.ReleaseFeedServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ShadowWrittenSession.class)
public class UpdateTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * The feed address is saved here and put back after each test, because serve replaces it.
     */
    private final String feedUrl = UpdateDownloader.feedUrl;
    private ReleaseFeedServer feed;

    /** Keeps what the app writes into an install session, which Robolectric drops. */
    @Implements(PackageInstaller.Session.class)
    public static class ShadowWrittenSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it is shared across sessions and tests; it is reset before the install it
         * checks.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            return written;
        }
    }

    @After
    public void restore() {
        UpdateDownloader.feedUrl = feedUrl;
        if (feed != null) {
            feed.stop();
        }
    }

    /**
     * Port 0 lets the feed server take any free port, and the downloader is pointed at its
     * address.
     */
    private void serve(String apk, byte[] bytes) throws Exception {
        Files.write(new File(folder.getRoot(), apk).toPath(), bytes);
        feed = new ReleaseFeedServer(folder.getRoot(), 0);
        UpdateDownloader.feedUrl = feed.feedUrl();
    }

    /** Checks from the page: the status it was answered, then the last "update" once all settles. */
    private static JSONObject[] check(WebView page) throws Exception {
        // Running only one task reads the answer before the download starts, so the answer still
        // shows the status from before the check.
        Pages.bridge(page).invoke(7, "update:check", "[]");
        shadowOf(Looper.getMainLooper()).runOneTask();
        JSONObject answered = new JSONObject(Pages.answer(page)[1]);
        // Several rounds let work that hops between the worker and the main thread settle before
        // the last update event is read.
        for (int i = 0; i < 3; i++) {
            Pages.idle();
            Pages.waitForWorker();
        }
        List<Object> events = Pages.events(page, "update");
        return new JSONObject[] {answered, (JSONObject) events.get(events.size() - 1)};
    }

    @Test
    public void aNewerReleaseIsDownloadedThenInstalled() throws Exception {
        byte[] apk = "new apk bytes".getBytes();
        serve("pet-0.3.0.apk", apk);
        WebView page = Pages.open().page.webView;
        JSONObject[] got = check(page);
        assertEquals("idle", got[0].getString("status"));
        assertEquals("ready", got[1].getString("status"));
        assertEquals(100, got[1].getInt("progress"));
        assertEquals("0.3.0", got[1].getString("version"));
        String statuses = "";
        for (Object event : Pages.events(page, "update")) {
            statuses += ((JSONObject) event).getString("status") + " ";
        }
        // Events must go checking, then one or more downloading, then ready, in that order.
        assertTrue(statuses, statuses.matches("checking downloading (downloading )*ready "));
        assertArrayEquals(apk, Files.readAllBytes(PetRuntime.updater.apkFile.toPath()));

        int sent = Pages.events(page, "update").size();
        // Once an update is ready, a new check answers ready straight away and sends no new
        // events.
        assertEquals("ready", check(page)[0].getString("status"));
        assertEquals(sent, Pages.events(page, "update").size());

        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Without install permission, install opens the unknown-sources screen for this package
        // and creates no session.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        Pages.send(page, "update:install");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertTrue(pm.getPackageInstaller().getAllSessions().isEmpty());

        // With permission, one session is made, it receives the APK bytes, and a result broadcast
        // is pending.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        ShadowWrittenSession.written.reset();
        Pages.send(page, "update:install");
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
        assertArrayEquals(apk, ShadowWrittenSession.written.toByteArray());
        List<Intent> results = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.desktoppet.INSTALL_RESULT", results.get(results.size() - 1).getAction());

        // A failure starts nothing; pending user action starts the intent it carries as a new
        // task, so exactly one activity follows.
        for (int status : new int[] {PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_PENDING_USER_ACTION}) {
            app.sendBroadcast(new Intent("com.example.desktoppet.INSTALL_RESULT").setPackage(app.getPackageName())
                    .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
            Pages.idle();
        }
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm", confirm.getAction());
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOlderReleaseEndsLatestAndAnUnreachableFeedEndsError() throws Exception {
        serve("pet-0.2.0.apk", new byte[] {1});
        WebView page = Pages.open().page.webView;
        // An older release ends the check as latest, and a stopped feed ends the next check as
        // error.
        assertEquals("latest", check(page)[1].getString("status"));
        feed.stop();
        assertEquals("error", check(page)[1].getString("status"));
    }

    @Test
    public void aDownloadOfTheWrongSizeFailsKeepingTheOldFile() throws Exception {
        serve("pet-0.3.0.apk", new byte[] {1, 2, 3});
        Pages.open();
        UpdateDownloader updater = PetRuntime.updater;
        Files.write(updater.apkFile.toPath(), new byte[] {9});
        try {
            // The server has 3 bytes but 4 are expected, so the download throws; the old APK stays
            // and the partial file is deleted.
            updater.downloadFile("/download/pet-0.3.0.apk", 4, feed.feedUrl());
            fail();
        } catch (IOException expected) {
            assertArrayEquals(new byte[] {9}, Files.readAllBytes(updater.apkFile.toPath()));
            assertFalse(new File(updater.apkFile.getPath() + ".part").exists());
        }
    }

    @Test
    public void versionRules() {
        // Compared with the app's own version: 0.2.5 (with or without a leading v) and 0.3 are
        // newer, while 0.2.4, its beta, older versions and non-numbers are not.
        assertTrue(CompatUtils.isVersionGreaterThan("v0.2.5"));
        assertTrue(CompatUtils.isVersionGreaterThan("0.3"));
        for (String notNewer : new String[] {"0.2.4-beta", "0.2.4", "0.2.3", "abc"}) {
            assertFalse(notNewer, CompatUtils.isVersionGreaterThan(notNewer));
        }
        // Leading v's are skipped and parsing stops at the suffix, so "vv1.2.3-rc.4" gives 1, 2,
        // 3.
        assertEquals(List.of(1, 2, 3), CompatUtils.parseVersion("vv1.2.3-rc.4"));
        // Parts that don't read as a non-negative int become 0: "+" alone, a value past the int
        // range, "1a" and "-5" all give 0, while "+1" gives 1.
        assertEquals(List.of(1, 0, 2147483647, 0, 0, 0),
                CompatUtils.parseVersion("+1.+.2147483647.2147483648.1a.-5"));
    }
}
