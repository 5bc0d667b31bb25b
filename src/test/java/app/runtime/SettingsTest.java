/*
 * Checks the settings flow. A change is pushed to every open page with unknown keys dropped, and
 * it is written to settings.json 300 ms after the last change. Saved settings are loaded at start
 * with unknown keys dropped. A reset clears user choices but keeps the state keys. An unknown
 * channel gets a failure answer.
 */
package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.kogantiaditya.desktoppet.MainActivity;
import com.kogantiaditya.desktoppet.PetService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.util.CompatUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void aChangeReachesEveryPageAndIsSaved300msAfterTheLast() throws Exception {
        MainActivity activity = Pages.open();
        WebView settings = activity.page.webView;
        WebView pet = Robolectric.setupService(PetService.class).webView;
        assertEquals("puppy", new JSONObject(Pages.invoke(settings, "settings:get")[1]).getString("species"));

        // The bogus key must be dropped both in the pushes to each page and, later, in the saved
        // file.
        Pages.send(settings, "settings:set", new JSONObject().put("coat", "#000000").put("bogus", 1));
        for (WebView page : new WebView[] {settings, pet}) {
            List<Object> pushed = Pages.events(page, "settings");
            JSONObject last = (JSONObject) pushed.get(pushed.size() - 1);
            assertEquals("#000000", last.getString("coat"));
            assertFalse(last.has("bogus"));
        }
        File file = new File(activity.getFilesDir(), "settings.json");
        // A second change at 200 ms restarts the delay, so nothing is written at 299 ms, but the
        // file appears one millisecond later with both changes.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Pages.send(settings, "settings:set", new JSONObject().put("size", 1.5));
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertFalse(file.exists());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        JSONObject saved = new JSONObject(CompatUtils.readFileText(file));
        assertEquals("#000000", saved.getString("coat"));
        assertEquals(1.5, saved.getDouble("size"), 0);
    }

    @Test
    public void savedSettingsAreLoadedAtStartKeepingOnlyKnownKeys() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "settings.json");
        // A bogus key in the saved file is dropped on load, while a known key keeps its value.
        Files.write(file.toPath(), "{\"coat\":\"#111111\",\"bogus\":true}".getBytes());
        JSONObject got = new JSONObject(Pages.invoke(Pages.open().page.webView, "settings:get")[1]);
        assertEquals("#111111", got.getString("coat"));
        assertFalse(got.has("bogus"));
    }

    @Test
    public void resetKeepsTheStateKeysOnly() throws Exception {
        WebView page = Pages.open().page.webView;
        JSONArray pets = new JSONArray().put(new JSONObject().put("id", "a").put("file", "a.glb"));
        // name is a user choice, while seenLevel and customPets are state that reset must keep.
        Pages.send(page, "settings:set", new JSONObject().put("name", "Rex").put("seenLevel", 4).put("customPets", pets));
        Pages.send(page, "settings:reset");
        JSONObject got = new JSONObject(Pages.invoke(page, "settings:get")[1]);
        assertEquals("", got.getString("name"));
        assertEquals(4, got.getInt("seenLevel"));
        assertEquals("a", got.getJSONArray("customPets").getJSONObject(0).getString("id"));
        // Reset also restores default keys such as the needs object.
        assertTrue(got.getJSONObject("needs").has("hunger"));
    }

    @Test
    public void anUnknownChannelAnswersAFailure() throws Exception {
        String[] got = Pages.invoke(Pages.open().page.webView, "no:such");
        assertEquals("false", got[0]);
        assertEquals("Unknown channel: no:such", got[1]);
    }
}
