/*
 * Checks MainActivity's toggle through a full cycle: the overlay permission prompt, the grant seen
 * on resume, the service start and stop, and the status text that follows each. It also checks
 * that the root view pads itself by the system bar insets and that the settings page opens at the
 * licence anchor when the launch intent asks for it.
 */
package com.kogantiaditya.desktoppet;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.graphics.Insets;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Status and button text as shown() joins them with "|", so one assertion covers both.
     */
    private static final String OFF = "Your pet is resting.|Start";

    private static String shown(MainActivity a) {
        return a.status.getText() + "|" + a.toggle.getText();
    }

    @Test
    public void startAsksForOverlayPermissionThenStartsThePetAndStopStopsIt() {
        // running is static, so it is reset here to begin from the stopped state whatever an
        // earlier test left.
        PetService.running = false;
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals(OFF, shown(a));

        a.toggle.performClick();
        assertTrue(a.awaitingOverlayPermission);
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + a.getPackageName(), asked.getDataString());
        // Without the permission the click only opens the overlay settings for this package; no
        // service is started yet.
        assertNull(shadowOf(a).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        c.pause().resume();
        // On resume the activity sees the granted permission, clears the waiting flag and starts
        // PetService itself.
        assertFalse(a.awaitingOverlayPermission);
        assertEquals(PetService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        var pet = Robolectric.buildService(PetService.class).create();
        // The status does not follow the service at once; it changes only after the main looper
        // runs for up to 300 ms.
        assertEquals(OFF, shown(a));
        idleMainLooper(300, MILLISECONDS);
        assertEquals("Your pet is out.|Stop", shown(a));

        a.toggle.performClick();
        assertNotNull(shadowOf(a).getNextStoppedService());
        pet.destroy();
        idleMainLooper(300, MILLISECONDS);
        assertEquals(OFF, shown(a));

        // With the permission already granted, a later start goes straight to the service without
        // another prompt.
        a.toggle.performClick();
        assertNotNull(shadowOf(a).getNextStartedService());
        assertFalse(a.awaitingOverlayPermission);
    }

    @Test
    public void contentIsPaddedByInsetsAndThePageOpensOnTheLicenceWhenAsked() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.findViewById(R.id.root);
        // Four different values, so a side taken from the wrong inset fails the comparison.
        Insets bars = Insets.of(1, 2, 3, 4);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), bars).build());
        assertEquals(bars, Insets.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
        assertEquals(MainActivity.SETTINGS_URL, shadowOf(a.page.webView).getLastLoadedUrl());

        a = Robolectric.buildActivity(MainActivity.class, new Intent(a, MainActivity.class).putExtra("licence", true)).setup().get();
        assertEquals(MainActivity.SETTINGS_URL + "#licence", shadowOf(a.page.webView).getLastLoadedUrl());
    }
}
