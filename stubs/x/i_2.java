// Stand-in for the WebView support library's feature list: only the features this app checks.
package x;

public final class i_2 {
    public static final b_2 a = new c_2("VISUAL_STATE_CALLBACK");
    public static final c_2 b = new c_2("DOCUMENT_START_SCRIPT");
    public static final c_2 c = new c_2("PROVIDER_CACHE");
}
