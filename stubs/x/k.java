// Stand-in for the WebView support library's WebView provider adapter: holds one WebView's provider.
package x;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class k {
    public final WebViewProviderBoundaryInterface a;

    public k(WebViewProviderBoundaryInterface a) {
        this.a = a;
    }
}
