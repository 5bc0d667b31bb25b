/*
 * Checks the request handling on the app page's WebView. Bundled assets and files in the models
 * folder are served under the app origin, and gzipped SVG is unpacked with an SVG type. A path
 * climbing out of the models folder gets a response with no data, while another host or plain http
 * is left to the WebView. The test also checks that navigation to another site is overridden and
 * that the bridge script is registered only for the app origin.
 */
package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetWebViewClientTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    @Test
    public void servesAssetsAndModelsOnly() throws Exception {
        var activity = Pages.open();
        var view = activity.page.webView;
        var client = shadowOf(view).getWebViewClient();
        var models = new File(activity.getFilesDir(), "models");
        // Files go straight into the models folder, which the opened app has already created.
        Files.write(new File(models, "a.glb").toPath(), new byte[] {1, 2, 3});
        var gz = new ByteArrayOutputStream();
        try (var out = new GZIPOutputStream(gz)) {
            out.write("<svg/>".getBytes());
        }
        // The .svgz file is gzipped, and the client must serve it unpacked as image/svg+xml.
        Files.write(new File(models, "b.svgz").toPath(), gz.toByteArray());

        var got = client.shouldInterceptRequest(view, request(ORIGIN + "/assets/pet.html"));
        assertEquals("text/html", got.getMimeType());
        assertArrayEquals(activity.getAssets().open("pet.html").readAllBytes(), got.getData().readAllBytes());
        got = client.shouldInterceptRequest(view, request(ORIGIN + "/usermodels/a.glb"));
        assertArrayEquals(new byte[] {1, 2, 3}, got.getData().readAllBytes());
        got = client.shouldInterceptRequest(view, request(ORIGIN + "/usermodels/b.svgz"));
        assertEquals("image/svg+xml", got.getMimeType());
        assertEquals("<svg/>", new String(got.getData().readAllBytes()));
        // A path that climbs out of usermodels still gets a response, but its data is null.
        assertNull(client.shouldInterceptRequest(view, request(ORIGIN + "/usermodels/../licence.json")).getData());
        // A foreign host and plain http both get null, so the WebView handles those requests
        // itself.
        assertNull(client.shouldInterceptRequest(view, request("https://example.com/assets/pet.html")));
        assertNull(client.shouldInterceptRequest(view, request("http://appassets.androidplatform.net/assets/pet.html")));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/")));

        // The first script registered on the view must be the bundled bridge file, paired with the
        // app origin as the only allowed origin.
        String[] bridge = SupportLibReflectionUtil.scripts.get(view).get(0);
        assertEquals(new String(activity.getAssets().open("bridge/android-bridge.js").readAllBytes()), bridge[0]);
        assertEquals(ORIGIN, bridge[1]);
    }

    /**
     * Every call on this proxy returns the parsed Uri, so only getUrl gives a meaningful answer.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
