package app.runtime;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import callback.ResultCallback;
import kotlin.jvm.internal.Intrinsics;

/** Keeps edge-to-edge drawing from sliding content under the system bars:
 *  pad the view by the window insets. */
public final class InsetsListener implements OnApplyWindowInsetsListener, ResultCallback {
    @Override
    public void onResult(Object obj) {
        // The result is not used.
        ((Boolean) obj).booleanValue();
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(v, "v");
        // 655: the mask of inset types padded for.
        Insets bars = insets.getInsets(655);
        Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
