/*
 * Holds the pet's settings as a JSONObject that starts from the default config and accepts partial
 * updates. mergeSettings copies only the keys the default config knows, then schedules saveTask on
 * the main looper after a 300 ms delay.
 */
package app.runtime;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CompatUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class SettingsStore {
    public static final List<String> STATE_KEYS = CollectionsKt.listOf(new String[]{"customPets", "needs", "stats", "tricks", "adoptedAt",
            "seenLevel", "startAtLogin"});
    public final File file;
    public final Handler handler;
    public JSONObject settings;
    /**
     * Kept as a single instance so that removeCallbacks in mergeSettings can cancel a pending save
     * before posting it again.
     */
    public final androidx.activity.RuntimeTask saveTask = new androidx.activity.RuntimeTask(5, this);

    public SettingsStore(File file) throws JSONException {
        this.file = file;
        this.settings = CompatUtils.createDefaultPetConfig();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void mergeSettings(JSONObject incoming) throws JSONException {
        JSONObject defaults = CompatUtils.createDefaultPetConfig();
        Iterator<String> keys = incoming.keys();
        Intrinsics.checkExpressionValueIsNotNull(keys, "keys(...)");
        while (keys.hasNext()) {
            String next = keys.next();
            // Unknown keys are dropped, and a known key is replaced whole, not merged: if defaults
            // hold "a" but not "x", incoming {"a":1,"x":2} changes only "a"; an empty update still
            // schedules a save.
            if (defaults.has(next)) {
                this.settings.put(next, incoming.get(next));
            }
        }
        // Debounce: only the last change within 300 ms triggers the save task.
        this.handler.removeCallbacks(this.saveTask);
        this.handler.postDelayed(this.saveTask, 300L);
    }
}
