// Stand-in for androidx.core's WindowInsetsCompat: wraps the platform WindowInsets for the members this app calls.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    final WindowInsets insets;

    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    // The mask uses the platform's WindowInsets.Type bits, so it is passed through unchanged. Before
    // API 30 there are no types, and the system window insets stand for them all.
    public Insets getInsets(int typeMask) {
        if (android.os.Build.VERSION.SDK_INT < 30) {
            return new Insets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        android.graphics.Insets value = insets.getInsets(typeMask);
        return new Insets(value.left, value.top, value.right, value.bottom);
    }
}
