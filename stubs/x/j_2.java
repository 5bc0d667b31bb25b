// Stand-in for the WebView support library's provider-factory adapter: the WebView's glue, reached once.
package x;

import android.webkit.WebView;

import app.util.CompatUtils;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class j_2 {
    public static final j_2 a = new j_2();

    // Null when the WebView has no glue: then no feature is supported.
    private final WebViewProviderFactoryBoundaryInterface factory;

    private j_2() {
        WebViewProviderFactoryBoundaryInterface found;
        try {
            found = (WebViewProviderFactoryBoundaryInterface) CompatUtils.newProxyOf(
                    WebViewProviderFactoryBoundaryInterface.class, CompatUtils.getSupportLibFactory());
        } catch (ReflectiveOperationException | RuntimeException e) {
            found = null;
        }
        factory = found;
    }

    public String[] getSupportedFeatures() {
        return factory == null ? new String[0] : factory.getSupportedFeatures();
    }

    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        if (factory == null) {
            throw new UnsupportedOperationException("This WebView has no support library glue");
        }
        return (WebViewProviderBoundaryInterface) CompatUtils.newProxyOf(
                WebViewProviderBoundaryInterface.class, factory.createWebView(webView));
    }
}
