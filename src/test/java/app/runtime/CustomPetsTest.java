/*
 * Checks custom pets through the bridge. A single picked file becomes a new pet that is selected
 * at once, and several picked files become animations on it. A cancelled pick answers false or 0.
 * Turning steps the pet 90 degrees at a time, and clearing or removing deletes the model files on
 * the worker. A failed model load resets the species and reports only to the settings page. The
 * pick helper drives the document picker and delivers its result.
 */
package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.kogantiaditya.desktoppet.MainActivity;
import com.kogantiaditya.desktoppet.PetService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomPetsTest {
    @Test
    public void importsAPickedModelAndAnimations() throws Exception {
        var activity = Pages.open();
        // One picked file holding byte 1; the new pet is named after the file without its
        // extension.
        var got = pick(activity, new Intent().setData(uri("fox.glb", 1)), "pets:import");
        var pet = new JSONObject(got[1]);
        var models = new File(activity.getFilesDir(), "models");
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(models, pet.getString("file")).toPath()));
        assertEquals("fox", pet.getString("name"));
        var settings = new JSONObject(Pages.invoke(activity.page.webView, "settings:get")[1]);
        // Importing selects the new pet at once as "custom:" plus its id.
        assertEquals("custom:" + pet.getString("id"), settings.getString("species"));
        assertEquals(got[1], settings.getJSONArray("customPets").get(0).toString());
        // A cancelled pick answers false.
        assertEquals("false", pick(activity, null, "pets:import")[0]);

        // Several files arrive as clip data; add-anims answers how many were added, here 2.
        var clip = new ClipData("", new String[] {"*/*"}, new ClipData.Item(uri("run.glb", 2)));
        clip.addItem(new ClipData.Item(uri("sit.glb", 3)));
        var data = new Intent();
        data.setClipData(clip);
        assertEquals("2", pick(activity, data, "pets:add-anims", pet.get("id"))[1]);
        var anims = PetRuntime.customPets().get(0).getJSONArray("anims");
        assertEquals(2, anims.length());
        // The second animation holds byte 3, so the animations keep the order in which they were
        // picked.
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(new File(models, anims.getJSONObject(1).getString("file")).toPath()));
        // A cancelled pick adds no animations and answers 0.
        assertEquals("0", pick(activity, null, "pets:add-anims", pet.get("id"))[1]);
    }

    @Test
    public void turnClearAndRemoveDropTheFiles() throws Exception {
        var page = Pages.open().page.webView;
        var models = new File(PetRuntime.application.getFilesDir(), "models");
        for (var name : new String[] {"a.glb", "a1.glb", "b.glb", "b1.glb"}) Files.write(new File(models, name).toPath(), new byte[1]);
        Pages.send(page, "settings:set", new JSONObject().put("species", "custom:a")
                .put("customPets", new JSONArray().put(pet("a")).put(pet("b"))));
        // Each turn adds 90 degrees and wraps at 360: 90, 180, 270, then 0.
        for (int i = 1; i <= 4; i++) {
            Pages.send(page, "pets:turn", "b");
            assertEquals(i * 90 % 360, PetRuntime.customPets().get(1).getInt("turn"));
        }
        Pages.send(page, "pets:clear-anims", "b");
        // Files are deleted on the worker, so the test waits for its queue before checking the
        // disk.
        Pages.waitForWorker();
        assertEquals(0, PetRuntime.customPets().get(1).getJSONArray("anims").length());
        assertFalse(new File(models, "b1.glb").exists());
        // Removing the selected pet deletes its model and animation files, leaves the other pet's
        // files, and falls back to the "puppy" species.
        Pages.send(page, "pets:remove", "a");
        Pages.waitForWorker();
        assertFalse(new File(models, "a.glb").exists() || new File(models, "a1.glb").exists());
        assertTrue(new File(models, "b.glb").exists());
        assertEquals(1, PetRuntime.customPets().size());
        assertEquals("puppy", PetRuntime.store.settings.getString("species"));
    }

    @Test
    public void aFailedModelFallsBackAndTellsSettings() throws Exception {
        var settings = Pages.open().page.webView;
        var pet = Robolectric.setupService(PetService.class).webView;
        Pages.send(settings, "settings:set", new JSONObject().put("species", "custom:x"));
        // A load failure from the pet page resets the species and sends the model-error message
        // only to the settings page.
        Pages.send(pet, "pets:load-failed", "Fox", "bad file");
        assertEquals("puppy", PetRuntime.store.settings.getString("species"));
        assertEquals("[Couldn't load \"Fox\": bad file]", Pages.events(settings, "model-error").toString());
        assertTrue(Pages.events(pet, "model-error").isEmpty());
    }

    private static Uri uri(String name, int b) {
        var uri = Uri.parse("content://picked/" + name);
        // Each picked Uri reads back as one byte, so copied files can be told apart by content.
        shadowOf(PetRuntime.application.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {(byte) b}));
        return uri;
    }

    private static JSONObject pet(String id) throws Exception {
        return new JSONObject().put("id", id).put("file", id + ".glb")
                .put("anims", new JSONArray().put(new JSONObject().put("file", id + "1.glb")));
    }

    /**
     * Uses id 7, idles so the request opens the document picker, and returns RESULT_CANCELED when
     * data is null. It then waits for the worker copy before reading the answer.
     */
    private static String[] pick(MainActivity activity, Intent data, String channel, Object... args) throws Exception {
        Pages.bridge(activity.page.webView).invoke(7, channel, new JSONArray(args).toString());
        Pages.idle();
        var asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(activity).receiveResult(asked, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        Pages.waitForWorker();
        return Pages.answer(activity.page.webView);
    }
}
