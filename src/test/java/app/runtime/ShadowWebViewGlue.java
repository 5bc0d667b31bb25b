// Shadow that gives WebView a class loader holding the glue stand-in, as a real WebView package would.
package app.runtime;

import android.os.Build;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGlue extends ShadowWebView {
    // The sandbox class loader, which also loads org.chromium.support_lib_glue from the main build.
    @Implementation(minSdk = Build.VERSION_CODES.P)
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowWebViewGlue.class.getClassLoader();
    }
}
