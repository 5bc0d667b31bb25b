/*
 * Runs on the main thread once WebBridge.invoke posts it. It parses the argument array and passes
 * the channel to PetRuntime.handleChannel along with a BridgeResultCallback bound to the same
 * bridge and request id, so both a later reply and an early throw resolve the same page request.
 */
package app.runtime;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

/** Runs an invoke() call on the main thread; the result goes back through
 *  resolve(requestId), and a throw is resolved as a failure. */
public final class BridgeInvokeTask implements Runnable {
    public final String channel;
    public final String argsJson;
    public final WebBridge bridge;
    public final int requestId;

    public BridgeInvokeTask(String channel, String argsJson, WebBridge bridge, int requestId) {
        this.channel = channel;
        this.argsJson = argsJson;
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            PetRuntime.handleChannel(
                    this.channel,
                    new org.json.JSONArray(this.argsJson),
                    new BridgeResultCallback(this.bridge, this.requestId));
        } catch (Exception e) {
            WebView webView = this.bridge.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            int id = this.requestId;
            String msg = e.getMessage();
            // An exception without a message is reported by its toString, so the page never
            // receives a null reason.
            if (msg == null) msg = e.toString();
            PetRuntime.resolve(webView, id, false, msg);
        }
    }
}
