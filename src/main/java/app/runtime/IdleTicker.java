/*
 * Drives the pet's periodic bookkeeping from PetService and PetRuntime state. It derives idle
 * seconds from the screen-off time that ScreenStateReceiver records and builds up active time
 * toward a break reminder. It also advances the focus/break timer stored in settings and spaces
 * out licence refresh and verification. Each run reposts itself on PetRuntime.mainHandler, so the
 * ticker must be started only once, and any exception ends the chain.
 */
package app.runtime;

import android.os.SystemClock;

import com.kogantiaditya.desktoppet.PetService;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/** Runs once a second: tracks idle time, break reminders and the focus timer. */
public final class IdleTicker implements Runnable {
    public final PetService service;

    public IdleTicker(PetService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        PetService petService;
        String phase;
        try {
            petService = this.service;
            int idleSeconds;
            if (petService.interactive) {
                idleSeconds = 0;
            } else {
                // Idle time is counted from startTime, which is stamped when the screen turns off;
                // for example, 125000 ms elapsed gives 125 seconds.
                idleSeconds = (int) ((SystemClock.elapsedRealtime() - petService.startTime) / 1000);
            }
            if (petService.interactive) {
                PetRuntime.broadcast("activity", new JSONObject().put("idle", idleSeconds));
            }
            // focusStartedAt works as a running total of active time: 180 s or more of idle clears
            // it, under 60 s adds one tick's 1000 ms, and anything in between leaves it unchanged.
            if (idleSeconds >= 180) {
                PetRuntime.focusStartedAt = 0L;
            } else if (idleSeconds < 60) {
                PetRuntime.focusStartedAt += 1000;
            }
            JSONObject focus = PetRuntime.getStore().settings.optJSONObject("focus");
            if (focus == null) {
                focus = new JSONObject();
            }
            if (!focus.isNull("phase")) {
                phase = focus.getString("phase");
            } else {
                phase = null;
            }
            // With breakMinutes set to 50, the reminder fires once 3,000,000 ms (about 3000 active
            // ticks) have built up, and it is skipped during a focus phase.
            if (PetRuntime.getStore().settings.optBoolean("breakReminders") && !Intrinsics.areEqual(phase, "focus")
                    && PetRuntime.focusStartedAt >= PetRuntime.getStore().settings.optInt("breakMinutes") * 60000L) {
                PetRuntime.focusStartedAt = 0L;
                PetRuntime.broadcast("break");
            }
            long currentTimeMillis = System.currentTimeMillis();
            // A missing endsAt reads as 0, so a set phase ends on the next tick; a finished focus
            // phase starts a 300000 ms (5 minute) break, and any other finished phase clears the
            // timer.
            if (phase != null && currentTimeMillis >= focus.optLong("endsAt")) {
                if (phase.equals("focus")) {
                    JSONObject put = new JSONObject().put("focus", new JSONObject().put("phase", "break").put("endsAt", currentTimeMillis + 300000L));
                    Intrinsics.checkExpressionValueIsNotNull(put, "put(...)");
                    PetRuntime.saveAndRefresh(put);
                    PetRuntime.broadcast("focus-break");
                } else {
                    JSONObject put2 = new JSONObject().put("focus", new JSONObject().put("phase", JSONObject.NULL).put("endsAt", 0));
                    Intrinsics.checkExpressionValueIsNotNull(put2, "put(...)");
                    PetRuntime.saveAndRefresh(put2);
                }
            }
            // Licence state is refreshed at most once every 60000 ms and verified at most once
            // every 3600000 ms (one hour), using resumedAt and bootTime as the last-run stamps.
            if (currentTimeMillis - PetRuntime.resumedAt >= 60000L) {
                PetRuntime.resumedAt = currentTimeMillis;
                PetRuntime.refreshLicenceState();
            }
            if (currentTimeMillis - PetRuntime.bootTime >= 3600000L) {
                PetRuntime.bootTime = currentTimeMillis;
                PetRuntime.verifyLicenceAsync();
            }
            PetRuntime.mainHandler.postDelayed(this, 1000L);
        } catch (Throwable th) {
            // Checked exceptions such as JSONException are rethrown unchanged without being
            // declared; because the repost above is then skipped, the ticking stops.
            throw rethrow(th);
        }
    }

    /**
     * Casting to the inferred type parameter makes the compiler treat any Throwable as unchecked;
     * the method always throws, and its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
