/*
 * Drives the app's first run inside Robolectric, from the launch screen through the overlay
 * permission to the running pet service, and prints the screen before and after instead of
 * asserting. Each step reads what the previous one left in Robolectric's shadows: the click
 * records a settings intent, the resume records a service intent, and that intent builds the
 * service.
 */
package com.kogantiaditya.desktoppet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.runtime.PetRuntime;
import app.runtime.UpdateDownloader;
import releasefeed.ReleaseFeedServer;

/**
 * The start, with Robolectric as the host: starts the release-feed stand-in (APKs in target/releases),
 * builds MainActivity, taps Start, grants the overlay permission when asked, starts the service the
 * app asks for, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        File releases = new File("target/releases");
        releases.mkdirs();
        ReleaseFeedServer feed = new ReleaseFeedServer(releases, 0);
        // Set before MainActivity is built, so the local server's address is already in place when
        // the activity starts.
        UpdateDownloader.feedUrl = feed.feedUrl();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        show(activity);
        System.out.println("> tap " + activity.toggle.getText());
        activity.toggle.performClick();
        // Robolectric records started activities instead of opening them, so the permission
        // request is read back from that record.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        if (asked != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction())) {
            System.out.println("> the app asks for the overlay permission: granted");
            ShadowSettings.setCanDrawOverlays(true);
            // Pausing and resuming makes the activity check the permission again now that it is
            // granted.
            controller.pause().resume();
        }
        // A started service is only recorded too, so it is built here from the recorded intent and
        // given a start command with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(PetService.class, service).create().startCommand(0, 1);
        }
        // Runs main-thread work posted within the next second, so the second printout shows the
        // updated status.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        show(activity);
        feed.stop();
    }

    private static void show(MainActivity activity) {
        System.out.println("Screen: " + activity.getString(R.string.app_name));
        System.out.println("  status: " + activity.status.getText());
        System.out.println("  button: " + activity.toggle.getText());
        System.out.println("  settings page: " + shadowOf(activity.page.webView).getLastLoadedUrl());
        // The overlay line needs a PetService instance; without one only the activity's own views
        // are printed.
        if (PetService.instance != null) {
            System.out.println("  pet overlay: " + shadowOf(PetService.instance.webView).getLastLoadedUrl()
                    + " (pages open: " + PetRuntime.webViews.size() + ")");
        }
    }
}
