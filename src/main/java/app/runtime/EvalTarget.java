package app.runtime;

import android.webkit.WebView;

/** A WebView and the label that goes with it. */
public final class EvalTarget {

    public final WebView webView;

    public final String label;

    public EvalTarget(WebView webView, String label) {
        this.label = label;
        this.webView = webView;
    }
}
