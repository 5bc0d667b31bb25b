/*
 * Runs a foreground service that floats a web page over other apps and lets touches reach only
 * chosen spots on it. onCreate posts a low-importance notification, adds the page to the shared
 * runtime, and adds it as a full-screen window that takes no touches. It then listens for screen
 * and power-save broadcasts and starts an idle ticker on the main handler. setHitRegions rebuilds
 * small touchable windows over the regions the page reports, setHidden shows or hides the page and
 * those windows together, and onDestroy undoes the onCreate registrations.
 */
package com.kogantiaditya.desktoppet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.runtime.EvalTarget;
import app.runtime.IdleTicker;
import app.runtime.PetRuntime;
import app.runtime.ScreenStateReceiver;
import app.runtime.TouchForwarder;
import app.util.CompatUtils;
import kotlin.Pair;

/**
 * Shows the pet page over other apps: a full-screen overlay that lets touches through, with a
 * small touchable spot over each hit region the page reports.
 */
public class PetService extends Service {
    /**
     * The page lives under the app-assets origin, where the asset client serves /assets/ files
     * only over https.
     */
    public static final String PET_URL = "https://appassets.androidplatform.net/assets/pet.html";

    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether a pet service is
     * alive without holding one.
     */
    public static boolean running;
    /** The running service, if any. */
    public static PetService instance;

    /** False from screen-off to screen-on. */
    public boolean interactive = true;
    /** When the screen went off (elapsedRealtime). */
    public long startTime;
    public WebView webView;
    /** The overlay's place on the screen, in pixels. */
    public final Rect bounds = new Rect();
    /**
     * Scale from page pixels to screen pixels used by setHitRegions; at 2.0 a region 40 wide
     * becomes a window 80 pixels wide.
     */
    public float density;
    public WindowManager windows;
    public EvalTarget page;
    public ScreenStateReceiver receiver;
    public IdleTicker ticker;
    /** The touchable spots, one a hit region. */
    public final ArrayList<View> spots = new ArrayList<>();
    /**
     * Kept so spots made by a later setHitRegions start with the same visibility as the page.
     */
    public boolean hidden;

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up the shared runtime with the application before this method uses PetRuntime's
        // page list and main handler below.
        PetRuntime.init(getApplication());
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // The "pet" channel must exist before the notification built on it is passed to
        // startForeground.
        notifications.createNotificationChannel(
                new NotificationChannel("pet", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // Foreground with notification id 1; tapping the notification opens MainActivity.
        startForeground(1, new Notification.Builder(this, "pet").setSmallIcon(R.drawable.ic_pet)
                .setContentTitle(getString(R.string.notification_title)).setContentIntent(open).build());
        running = true;
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        // The overlay covers the whole display, and hit spots are placed relative to its top-left
        // corner.
        bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);
        windows = getSystemService(WindowManager.class);
        Pair<WebView, EvalTarget> pet = CompatUtils.setUpPetWebView(this, "pet", PET_URL);
        webView = pet.getFirst();
        page = pet.getSecond();
        // Registering the page with the runtime lets events sent to every page, such as settings
        // changes, reach the pet as well.
        PetRuntime.webViews.add(page);
        // FLAG_NOT_TOUCHABLE lets touches fall through to the apps below; only the spots added by
        // setHitRegions catch touches.
        windows.addView(webView, layout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                0, 0, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
        receiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // Unregistered in onDestroy; the receiver gets this service and tracks screen-on,
        // screen-off and power-save changes.
        registerReceiver(receiver, filter);
        ticker = new IdleTicker(this);
        // Posted once here; onDestroy removes it from the same handler so it stops after the
        // service ends.
        PetRuntime.mainHandler.post(ticker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Cleared only if it still points here, so a newer service that has already set instance
        // is not erased.
        if (instance == this) {
            instance = null;
        }
        PetRuntime.mainHandler.removeCallbacks(ticker);
        unregisterReceiver(receiver);
        // Spots are separate windows, so each must be removed on its own before the page window
        // goes.
        for (View spot : spots) {
            windows.removeView(spot);
        }
        spots.clear();
        windows.removeView(webView);
        // The page leaves the runtime's list before the view is destroyed, so runtime events no
        // longer target it.
        PetRuntime.webViews.remove(page);
        webView.destroy();
        super.onDestroy();
    }

    /** Puts a touchable spot over each region ({id, x, y, w, h} in page pixels), replacing the old ones. */
    public void setHitRegions(String regionsJson) throws JSONException {
        // Old spots are removed first, so each call replaces the set rather than adding to it.
        for (View spot : spots) {
            windows.removeView(spot);
        }
        spots.clear();
        // Malformed JSON throws here after the old spots are already gone; a region missing a key
        // throws mid-loop, leaving the spots added before it.
        JSONArray regions = new JSONArray(regionsJson);
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            View spot = new View(this);
            spot.setOnTouchListener(new TouchForwarder(this, region.getString("id")));
            spot.setVisibility(hidden ? View.GONE : View.VISIBLE);
            // Example at density 2.0 with bounds at (0,0): region x 10, y 20, w 40, h 30 becomes
            // an 80 by 60 window at (20,40); the int casts drop fractions.
            windows.addView(spot, layout((int) (region.getDouble("w") * density), (int) (region.getDouble("h") * density),
                    bounds.left + (int) (region.getDouble("x") * density), bounds.top + (int) (region.getDouble("y") * density), 0));
            spots.add(spot);
        }
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        int visibility = hidden ? View.GONE : View.VISIBLE;
        // GONE hides the page window without removing it, so showing it again needs no re-adding.
        webView.setVisibility(visibility);
        for (View spot : spots) {
            spot.setVisibility(visibility);
        }
    }

    /**
     * Every overlay window uses this helper: it is never focusable, so keys stay with the app
     * below, and it is laid out in screen coordinates, so x and y count from the top-left.
     */
    private static WindowManager.LayoutParams layout(int width, int height, int x, int y, int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        return params;
    }
}
