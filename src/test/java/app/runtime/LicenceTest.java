/*
 * Checks licensing through the bridge and CompatUtils. A fresh install is in a three-day trial and
 * refuses keys that are malformed or carry a bad signature. After the trial the pet stays hidden
 * and its page is sent the expired state. The phone code is copied and sent with each contact
 * link. The last test checks code normalization, DER integer encoding and key-format errors
 * directly.
 */
package app.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.kogantiaditya.desktoppet.PetService;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.CompatUtils;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private static File store() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "licence.json");
    }

    /**
     * The expected text for each error key, so the assertions follow the messages the app sends.
     */
    private static String fail(String key) {
        return (String) LicenseManager.ERROR_MESSAGES.get(key);
    }

    @Test
    public void aFreshInstallIsInTrialAndRefusesBadKeys() throws Exception {
        WebView page = Pages.open().page.webView;
        // On a fresh install the status is trial with three days left, and the phone code is
        // already in normal form.
        JSONObject st = new JSONObject(Pages.invoke(page, "licence:status")[1]);
        assertEquals("trial", st.getString("state"));
        assertEquals(3, st.getInt("daysLeft"));
        assertEquals("paid", st.getString("edition"));
        String pc = st.getString("pc");
        assertEquals(pc, CompatUtils.normalizeLicenseCode(pc));
        // Asking for the status also writes the trial start time to the licence file.
        assertTrue(new JSONObject(CompatUtils.readFileText(store())).getLong("trialStart") > 0);

        // A key not in the three-part form fails with the format message.
        assertArrayEquals(new String[] {"false", fail("format")}, Pages.invoke(page, "licence:activate", "DP1-nonsense"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        byte[] sig = new byte[64];
        new SecureRandom().nextBytes(sig);
        // A well-formed key, with a payload for this phone and random signature bytes, passes the
        // format check but fails the signature check, so nothing is stored.
        String key = "DP1." + b64.encodeToString(new JSONObject().put("pc", pc).put("id", "x").toString().getBytes())
                + "." + b64.encodeToString(sig);
        assertArrayEquals(new String[] {"false", fail("signature")}, Pages.invoke(page, "licence:activate", key));
        assertFalse(new JSONObject(CompatUtils.readFileText(store())).has("license"));

        PetService pet = Robolectric.setupService(PetService.class);
        Pages.idle();
        // The page-finished callback is run by hand so the service's load-time sends happen.
        shadowOf(pet.webView).getWebViewClient().onPageFinished(pet.webView, PetService.PET_URL);
        Pages.send(page, "licence:gone");
        // During the trial, licence:gone neither sends a licence event to the pet page nor hides
        // it.
        assertTrue(Pages.events(pet.webView, "licence").isEmpty());
        assertEquals(View.VISIBLE, pet.webView.getVisibility());
    }

    @Test
    public void afterTheTrialThePetIsHiddenAndItsPageGetsThePaywall() throws Exception {
        long day = 86_400_000L;
        // The trial started three days and one hour ago, just past the three-day trial.
        Files.write(store().toPath(), new JSONObject().put("trialStart", System.currentTimeMillis() - 3 * day - 3600000L).toString().getBytes());
        PetService pet = Robolectric.setupService(PetService.class);
        Pages.idle();
        assertTrue(PetRuntime.lapsed);
        assertEquals(View.GONE, pet.webView.getVisibility());
        shadowOf(pet.webView).getWebViewClient().onPageFinished(pet.webView, PetService.PET_URL);
        JSONObject sent = (JSONObject) Pages.events(pet.webView, "licence").get(0);
        assertEquals("expired", sent.getString("state"));

        WebView page = Pages.open().page.webView;
        assertEquals("expired", new JSONObject(Pages.invoke(page, "licence:status")[1]).getString("state"));
        // While lapsed, a show action is ignored, and licence:gone hides the pet again even after
        // setHidden(false).
        Pages.send(page, "pet:action", "show");
        assertEquals(View.GONE, pet.webView.getVisibility());
        pet.setHidden(false);
        Pages.send(page, "licence:gone");
        assertEquals(View.GONE, pet.webView.getVisibility());
    }

    @Test
    public void thePhoneCodeIsCopiedAndSentWithEachContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebView page = Pages.open().page.webView;
        String pc = new JSONObject(Pages.invoke(page, "licence:status")[1]).getString("pc");
        Pages.send(page, "licence:copy-pc");
        assertEquals(pc, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // Each contact kind must open a view intent whose address starts with the expected prefix
        // and carries the phone code, with spaces encoded as %20, never +.
        String[][] links = {{"pay", "https://pay.example.com/pet?device_code=" + pc + "&"},
                {"whatsapp", "https://wa.me/15550100000?text="},
                {"email", "mailto:licences@example.com?subject=Desktop%20Pet%20licence&body="}};
        for (String[] link : links) {
            Pages.send(page, "licence:contact", link[0]);
            Intent sent = shadowOf(app).getNextStartedActivity();
            String url = sent.getDataString();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertTrue(url, url.startsWith(link[1]) && url.contains(pc) && url.contains("%20") && !url.contains("+"));
        }
    }

    @Test
    public void codesSignaturesAndKeyFormatsFollowTheRules() {
        // Input is uppercased and spaces are dropped, o becomes 0 and l and i become 1, and a
        // hyphen goes after four characters: "o1l-i 2345" gives "0111-2345".
        assertEquals("0111-2345", CompatUtils.normalizeLicenseCode("o1l-i 2345"));
        assertEquals("ABCD-EFGH", CompatUtils.normalizeLicenseCode(" abcd efgh"));
        // Seven characters, or a U, make the code invalid and give null.
        for (String bad : new String[] {"ABCD-EFG", "ABCD-EFGU"}) {
            assertNull(bad, CompatUtils.normalizeLicenseCode(bad));
        }

        // Leading zero bytes are dropped behind tag 2 and a length. A byte with its top bit set,
        // such as 0x81, gets a zero byte in front, and all zeros give a single 0.
        assertArrayEquals(new byte[] {2, 1, 0x7f}, CompatUtils.toDerIntegerBytes(new byte[] {0, 0, 0x7f}));
        assertArrayEquals(new byte[] {2, 2, 0, (byte) 0x81}, CompatUtils.toDerIntegerBytes(new byte[] {0, 0, (byte) 0x81}));
        assertArrayEquals(new byte[] {2, 1, 0}, CompatUtils.toDerIntegerBytes(new byte[] {0, 0}));

        Pages.open();
        // A wrong prefix, a missing part, an empty payload or a bad base64 character fail as
        // format errors; a well-formed key with a wrong signature fails as a signature error.
        String[][] keys = {{"DP2.e30.AAAA", "format"}, {"DP1.e30", "format"}, {"DP1..AAAA", "format"},
                {"DP1.e3*.AAAA", "format"}, {"DP1.e30.AAAA", "signature"}};
        for (String[] key : keys) {
            assertEquals(key[0], key[1], CompatUtils.verifyLicense(key[0], PetRuntime.licence.publicKey, "0000-0000").error);
        }
    }
}
