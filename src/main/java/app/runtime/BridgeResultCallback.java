/*
 * Bound to one WebBridge and request id, it is called with a Boolean success flag and a reply
 * string, and forwards both to PetRuntime.resolve on the bridge's WebView.
 */
package app.runtime;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** Resolves a bridged request once the platform side finishes its work, with
 *  whether it succeeded and the reply. */
public final class BridgeResultCallback implements Function2 {
    public final WebBridge bridge;
    public final int requestId;

    public BridgeResultCallback(WebBridge bridge, int requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        boolean ok = ((Boolean) obj).booleanValue();
        String json = (String) obj2;
        Intrinsics.checkNotNullParameter(json, "json");
        WebView webView = this.bridge.webView;
        // The WebView is read when the callback runs, not when it is built. If it is still null,
        // an uninitialized-property error is thrown and nothing is resolved.
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        PetRuntime.resolve(webView, this.requestId, ok, json);
        return Unit.INSTANCE;
    }
}
