// Stand-in for the WebView support library's provider cache: a switch and one provider per WebView.
package w;

import android.webkit.WebView;

import java.util.WeakHashMap;

import x.k;

public final class c_2 {
    public static boolean a = true;
    public static final WeakHashMap<WebView, k> b = new WeakHashMap<>();
}
