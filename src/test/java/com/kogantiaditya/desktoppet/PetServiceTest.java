/*
 * Exercises PetService's overlay: the full-screen page window and the touchable spot windows built
 * from the page's hit regions, the screen and power-save broadcasts passed on to the page, and the
 * ticker that sends break reminders, advances the focus timer and resets after time away.
 * Broadcasts and bridge calls post work to the main looper, so each step idles it before
 * asserting.
 */
package com.kogantiaditya.desktoppet;

import static org.junit.Assert.*;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Intent;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;

import app.runtime.Pages;
import app.runtime.PetRuntime;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {
    /**
     * Sends a system broadcast and runs the main looper so the service's receiver has handled it
     * before the next check.
     */
    private static void tell(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idleMainLooper();
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theOverlayTurnsHitRegionsIntoSpotsThatTouchThePage() {
        var c = Robolectric.buildService(PetService.class).create();
        PetService s = c.get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(PetService.PET_URL, shadowOf(s.webView).getLastLoadedUrl());
        LayoutParams p = (LayoutParams) s.webView.getLayoutParams();
        assertEquals(-1, p.width);
        // The page window spans the screen (-1 is MATCH_PARENT) but takes no touches, so input
        // reaches the page only through spot windows.
        assertNotEquals(0, p.flags & FLAG_NOT_TOUCHABLE);

        String r = "{\"id\":\"pet\",\"x\":10,\"y\":20,\"w\":30,\"h\":40}";
        Pages.bridge(s.webView).hit("[" + r + "]");
        idleMainLooper();
        View spot = s.spots.get(0);
        ShadowWindowManagerImpl windows = Shadow.extract(s.getSystemService(WindowManager.class));
        assertEquals(List.of(s.webView, spot), windows.getViews());
        p = (LayoutParams) spot.getLayoutParams();
        assertEquals("20 40 60 80", p.x + " " + p.y + " " + p.width + " " + p.height);
        assertEquals(0, p.flags & FLAG_NOT_TOUCHABLE);
        // A move at pixel 40,60 is halved back to page units 20,30 and handed to the page's
        // __touch with action 2, ACTION_MOVE.
        spot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 60, 0));
        assertEquals("window.__touch&&window.__touch('pet',2,20.0,30.0)", shadowOf(s.webView).getLastEvaluatedJavascript());

        // Regions reported by another page, here the settings page, leave the overlay's spots as
        // they were.
        Pages.bridge(Robolectric.buildActivity(MainActivity.class).setup().get().page.webView).hit("[]");
        idleMainLooper();
        assertEquals(List.of(spot), s.spots);
        Pages.bridge(s.webView).hit("[" + r + "," + r + "]");
        idleMainLooper();
        View b = s.spots.get(1);
        // A new report replaces every spot: the old window is removed and new views are added, one
        // per region.
        assertNull(spot.getParent());
        assertNotNull(b.getParent());

        c.destroy();
        // Destroying the service removes each window it added and clears the static running flag.
        assertNull(b.getParent());
        assertNull(s.webView.getParent());
        assertFalse(PetService.running);
    }

    @Test
    public void screenOffPausesThePageAndPowerSavingIsPushedWhenItChanges() throws Exception {
        PetService s = Robolectric.setupService(PetService.class);
        tell(Intent.ACTION_SCREEN_OFF);
        assertFalse(s.interactive);
        assertTrue(shadowOf(s.webView).wasOnPauseCalled());
        tell(Intent.ACTION_SCREEN_ON);
        assertTrue(s.interactive);

        PowerManager power = s.getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        tell(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        tell(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        tell(Intent.ACTION_SCREEN_ON);
        Pages.send(s.webView, "settings:set", new JSONObject("{\"powerSaver\":\"off\"}"));
        Pages.send(s.webView, "settings:set", new JSONObject("{\"powerSaver\":\"on\"}"));
        shadowOf(power).setIsPowerSaveMode(false);
        tell(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Events come only when the effective value changes: the repeated broadcast and the
        // screen-on add none, the "off" and "on" settings force false then true, and with "on" set
        // the system leaving power save sends nothing.
        assertEquals(List.of(true, false, true),
                Pages.events(s.webView, "settings").stream().map(e -> ((JSONObject) e).optBoolean("powerSaving")).toList());
    }

    @Test
    public void theTickerRemindsOfBreaksRunsTheFocusTimerAndResetsWhenAway() throws Exception {
        WebView page = Robolectric.buildActivity(MainActivity.class).setup().get().page.webView;
        // Settings sent from the settings page reach the service's ticker, so a one-minute break
        // interval fires after 60 s on both pages.
        Pages.send(page, "settings:set", new JSONObject("{\"breakMinutes\":1}"));
        PetService s = Robolectric.setupService(PetService.class);
        idleMainLooper(60, SECONDS);
        assertEquals(1, Pages.events(page, "break").size());
        assertEquals(1, Pages.events(s.webView, "break").size());

        // An endsAt of 1 ms is long past, so the next tick ends the focus phase and starts a break
        // ending 300000 ms from now; the 2 s tolerance absorbs clock movement.
        Pages.send(page, "settings:set", new JSONObject("{\"focus\":{\"phase\":\"focus\",\"endsAt\":1}}"));
        idleMainLooper(1, SECONDS);
        var focus = PetRuntime.getStore().settings.getJSONObject("focus");
        assertEquals("break", focus.getString("phase"));
        assertEquals(System.currentTimeMillis() + 300000, focus.getLong("endsAt"), 2000);
        assertEquals(1, Pages.events(s.webView, "focus-break").size());
        Pages.send(page, "settings:set", new JSONObject("{\"focus\":{\"phase\":\"break\",\"endsAt\":1}}"));
        idleMainLooper(1, SECONDS);
        assertTrue(PetRuntime.getStore().settings.getJSONObject("focus").isNull("phase"));

        tell(Intent.ACTION_SCREEN_OFF);
        idleMainLooper(179, SECONDS);
        // After the screen goes off, focusStartedAt still holds its value at 179 s and is back to
        // 0 by 180 s.
        assertNotEquals(0, PetRuntime.focusStartedAt);
        idleMainLooper(1, SECONDS);
        assertEquals(0, PetRuntime.focusStartedAt);
    }
}
