// Shadow that gives WebView a class loader holding the glue stand-in, as a real WebView package would,
// and keeps every script the app runs in the page.
package app.runtime;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGlue extends ShadowWebView {
    /** Every script evaluated in this WebView, oldest first. */
    public final List<String> scripts = new ArrayList<>();

    // The sandbox class loader, which also loads org.chromium.support_lib_glue from the main build.
    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowWebViewGlue.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
