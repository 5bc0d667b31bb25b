package app.runtime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.kogantiaditya.desktoppet.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/** Drives the app's pages from their side of the bridge, as the pages' scripts would. */
public final class Pages {
    private static final Pattern RESOLVE = Pattern.compile("window\\.__petResolve\\((\\d+),(true|false),(.*)\\)", Pattern.DOTALL);
    private static final Pattern EMIT = Pattern.compile("window\\.__petEmit\\((\"[^\"]*\"),(.*)\\[0\\]\\)", Pattern.DOTALL);

    /** Starts the app as its launcher does. */
    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static WebBridge bridge(WebView webView) {
        return (WebBridge) shadowOf(webView).getJavascriptInterface("AndroidPet");
    }

    static List<String> scripts(WebView webView) {
        return ((ShadowWebViewGlue) Shadow.extract(webView)).scripts;
    }

    /** The page's invoke: the answer as {"true" or "false", text}. */
    static String[] invoke(WebView webView, String channel, Object... args) throws Exception {
        bridge(webView).invoke(7, channel, new JSONArray(args).toString());
        idle();
        return answer(webView);
    }

    /** The last answer the page got. */
    static String[] answer(WebView webView) throws Exception {
        List<String> scripts = scripts(webView);
        Matcher m = RESOLVE.matcher(scripts.get(scripts.size() - 1));
        assertTrue(scripts.get(scripts.size() - 1), m.matches());
        return new String[] {m.group(2), new JSONArray("[" + m.group(3) + "]").getString(0)};
    }

    public static void send(WebView webView, String channel, Object... args) throws Exception {
        bridge(webView).send(channel, new JSONArray(args).toString());
        idle();
    }

    /** The payloads of each event of this name the page got, oldest first. */
    public static List<Object> events(WebView webView, String name) throws Exception {
        List<Object> payloads = new ArrayList<>();
        for (String script : scripts(webView)) {
            Matcher m = EMIT.matcher(script);
            if (m.matches() && m.group(1).equals("\"" + name + "\"")) {
                payloads.add(new JSONArray(m.group(2)).get(0));
            }
        }
        return payloads;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker's queue, then runs what it posted to the main thread. */
    static void waitForWorker() throws Exception {
        PetRuntime.worker.submit(() -> { }).get();
        idle();
    }
}
