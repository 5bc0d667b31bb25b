/*
 * Reacts to screen broadcasts by pausing or resuming the pet's WebView and recording when the
 * device went idle. Screen-off clears PetService.interactive and stamps startTime, which
 * IdleTicker reads to count idle seconds. Screen-on sets interactive, resumes the WebView,
 * refreshes licence state and rechecks power saving. Any other action only rechecks power saving,
 * and settings are pushed when PetRuntime.updatePowerSaver returns true.
 */
package app.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.kogantiaditya.desktoppet.PetService;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final PetService service;

    public ScreenStateReceiver(PetService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PetService petService;
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
            int hashCode = action.hashCode();
            petService = this.service;
            // The hash comparison is only a fast filter; each branch still confirms the action
            // with equals, and a mismatch falls through to the power-saver check.
            if (hashCode != -2128145023) {
                if (hashCode == -1454123155 && action.equals("android.intent.action.SCREEN_ON")) {
                    petService.interactive = true;
                    WebView webView = petService.webView;
                    if (webView != null) {
                        webView.resumeTimers();
                    }
                    WebView webView2 = petService.webView;
                    if (webView2 != null) {
                        webView2.onResume();
                    }
                    PetRuntime.refreshLicenceState();
                    if (PetRuntime.updatePowerSaver()) {
                        PetRuntime.pushSettings();
                        return;
                    }
                    return;
                }
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                petService.interactive = false;
                // elapsedRealtime keeps counting during deep sleep and is not moved by wall-clock
                // changes, so the idle count stays correct.
                petService.startTime = SystemClock.elapsedRealtime();
                WebView webView3 = petService.webView;
                if (webView3 != null) {
                    webView3.onPause();
                }
                WebView webView4 = petService.webView;
                if (webView4 != null) {
                    // pauseTimers pauses JavaScript timers for every WebView in the process, not
                    // just this one; resumeTimers on screen-on undoes it.
                    webView4.pauseTimers();
                    return;
                }
                return;
            }
        }
        if (PetRuntime.updatePowerSaver()) {
            PetRuntime.pushSettings();
        }
    }
}
