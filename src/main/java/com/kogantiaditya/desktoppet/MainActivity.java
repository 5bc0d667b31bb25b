/*
 * Shows whether PetService runs, with a button to start or stop it and the settings page in a
 * WebView. The page is registered in PetRuntime.webViews so that broadcasts reach it. The static
 * instance lets the runtime find the open screen to pick files or to close it. Starting goes
 * through requestOverlayAndStart, which may leave for the overlay permission screen and continues
 * from onResume. Picking holds one callback at a time and answers it from onActivityResult.
 */
package com.kogantiaditya.desktoppet;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import app.runtime.ActivityActionTask;
import app.runtime.EvalTarget;
import app.runtime.InsetsListener;
import app.runtime.PetRuntime;
import app.runtime.ServiceToggleListener;
import app.util.CompatUtils;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/** The start screen: whether the pet runs, a start/stop button, and the settings page below. */
public class MainActivity extends Activity {
    public static final String SETTINGS_URL = "https://appassets.androidplatform.net/assets/settings.html";

    /** The open screen, if any. */
    public static MainActivity instance;

    /** Set while the user is away granting the overlay permission; the pet starts on return. */
    public boolean awaitingOverlayPermission;
    public TextView status;
    public Button toggle;
    public EvalTarget page;
    /** Waits for the files the user picks. */
    public Function1 pickCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs first because a new Application clears webViews, which would drop a page added
        // earlier.
        PetRuntime.init(getApplication());
        instance = this;
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        toggle = findViewById(R.id.toggle);
        toggle.setOnClickListener(new ServiceToggleListener(this));
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), new InsetsListener());
        // Opened for the licence, the page starts on the paywall.
        String url = getIntent().getBooleanExtra("licence", false) ? SETTINGS_URL + "#licence" : SETTINGS_URL;
        // The helper returns both the WebView to show and the labelled target that the runtime
        // emits to.
        Pair<WebView, EvalTarget> settings = CompatUtils.setUpPetWebView(this, "settings", url);
        page = settings.getSecond();
        ((FrameLayout) findViewById(R.id.web)).addView(settings.getFirst());
        PetRuntime.webViews.add(page);
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked again on return, so coming back without granting it leaves the
        // flag set and starts nothing.
        if (awaitingOverlayPermission && Settings.canDrawOverlays(this)) {
            awaitingOverlayPermission = false;
            requestOverlayAndStart();
        }
        refreshStatus();
    }

    @Override
    protected void onDestroy() {
        // The page leaves webViews before its WebView is destroyed, so no broadcast reaches a
        // destroyed view.
        PetRuntime.webViews.remove(page);
        page.webView.destroy();
        // A newer MainActivity may already be instance, and only this activity's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void refreshStatus() {
        // PetService.running is read at call time, so the text is correct only as of this call.
        status.setText(PetService.running ? R.string.status_running : R.string.status_stopped);
        toggle.setText(PetService.running ? R.string.stop : R.string.start);
    }

    /** Starts the pet, first sending the user to grant the overlay permission when it is missing. */
    public void requestOverlayAndStart() {
        if (!Settings.canDrawOverlays(this)) {
            awaitingOverlayPermission = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Notification permission is requested on API 33 and up when it is not granted (0), but
        // the service starts without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33
                && CompatUtils.getPermissionStatus(this, Manifest.permission.POST_NOTIFICATIONS) != 0) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);
        }
        startForegroundService(new Intent(this, PetService.class));
        status.postDelayed(new ActivityActionTask(this, 0), 300L);
    }

    /** Lets the user pick one file or several; the callback gets their uris, none when cancelled. */
    public void pickFiles(boolean multiple, Function1 callback) {
        // A second pick before the first returns replaces this callback, so the first never gets
        // an answer.
        pickCallback = callback;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Function1 callback = pickCallback;
        // Results with another request code, or with no waiting callback, are ignored.
        if (requestCode != 1 || callback == null) {
            return;
        }
        // Clearing the callback before invoking it means it answers only once.
        pickCallback = null;
        ArrayList<Uri> uris = new ArrayList<>();
        // A cancelled pick gives an empty list. Several files arrive as ClipData, while a single
        // file may come only through getData.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        callback.invoke(uris);
    }
}
