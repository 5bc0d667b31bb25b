package app.runtime;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

/**
 * The bridge object each page's WebView calls into.
 *
 * One instance per page, since it records which page called it ([origin]).
 * Every call is posted to the main thread.
 */
public final class WebBridge {
    public final String origin;

    /** The page's WebView, which invoke() results are resolved into. */
    public WebView webView;

    public WebBridge(String origin) {
        this.origin = origin;
    }

    /** Fire-and-forget call from the page. */
    @JavascriptInterface
    public final void send(String channel, String argsJson) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(argsJson, "argsJson");
        PetRuntime.mainHandler.post(new androidx.activity.BridgeTask(channel, argsJson, 1));
    }

    /** A call whose result resolves the page's request [requestId]. */
    @JavascriptInterface
    public final void invoke(int requestId, String channel, String argsJson) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(argsJson, "argsJson");
        PetRuntime.mainHandler.post(new BridgeInvokeTask(channel, argsJson, this, requestId));
    }

    /** The pet page's hit regions, forwarded as-is. Only the pet page may report them. */
    @JavascriptInterface
    public final void hit(String regionsJson) {
        Intrinsics.checkNotNullParameter(regionsJson, "regionsJson");
        if (!Intrinsics.areEqual(this.origin, "pet")) {
            return;
        }
        PetRuntime.mainHandler.post(new androidx.activity.RuntimeTask(2, regionsJson));
    }
}
