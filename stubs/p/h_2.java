// Stand-in for androidx.core's unhandled key event manager: the per-view state dispatchUnhandledKey keeps.
package p;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class h_2 {
    public Object a;
    // Key code -> the view that captured the key down.
    public SparseArray<WeakReference<View>> b;
    // The last event seen, so a repeated arrival is handled once.
    public Reference<KeyEvent> c;

    public static final ArrayList<Object> d = new ArrayList<>();
}
