// Stand-in for the WebView's support library glue: answers the app's boundary calls by method name.
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

public final class SupportLibReflectionUtil {
    /**
     * Each WebView's document-start scripts in registration order, each entry {script, allowed
     * origin rules joined with ","}. A WebView gets its (possibly empty) list when its provider is
     * created. Guarded by itself.
     */
    public static final Map<WebView, List<String[]>> scripts = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return handler("WebViewProviderFactory", (name, args) -> {
            if (name.equals("getSupportedFeatures")) {
                return new String[] { "DOCUMENT_START_SCRIPT" };
            }
            if (name.equals("createWebView")) {
                return provider((WebView) args[0]);
            }
            throw new UnsupportedOperationException(name);
        });
    }

    // The provider holds the WebView's list, not the WebView, so a cached provider doesn't keep
    // its WebView (a weak key) alive.
    private static InvocationHandler provider(WebView webView) {
        final List<String[]> list;
        synchronized (scripts) {
            list = scripts.computeIfAbsent(webView, view -> new ArrayList<>());
        }
        return handler("WebViewProvider", (name, args) -> {
            if (!name.equals("addDocumentStartJavaScript")) {
                throw new UnsupportedOperationException(name);
            }
            final String[] entry = { (String) args[0], String.join(",", (String[]) args[1]) };
            synchronized (scripts) {
                list.add(entry);
            }
            return handler("ScriptHandler", (name2, args2) -> {
                if (!name2.equals("remove")) {
                    throw new UnsupportedOperationException(name2);
                }
                synchronized (scripts) {
                    list.remove(entry);
                }
                return null;
            });
        });
    }

    // Object's own methods get identity semantics; the rest go to calls by method name.
    private static InvocationHandler handler(String label, BiFunction<String, Object[], Object> calls) {
        return (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return label + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            return calls.apply(method.getName(), args);
        };
    }
}
