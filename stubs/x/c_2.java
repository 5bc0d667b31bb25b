// Stand-in for the WebView support library's feature class: a named feature the WebView may support.
package x;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class c_2 extends b_2 implements d_2 {
    // Every feature created, filled as x.i_2 creates its features.
    public static final Set<d_2> c = new HashSet<>();

    public final String a;

    c_2(String a) {
        this.a = a;
        c.add(this);
    }

    // Framework support: none of these features has a framework API.
    public boolean a() {
        return false;
    }

    // WebView support: the WebView's glue lists the feature.
    public boolean b() {
        return Arrays.asList(j_2.a.getSupportedFeatures()).contains(a);
    }
}
