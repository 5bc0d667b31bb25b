/*
 * Turns each touch on an overlay view into a JavaScript call on the service's WebView, tagged with
 * this view's id and the masked action code.
 */
package app.runtime;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.kogantiaditya.desktoppet.PetService;

import kotlin.jvm.internal.Intrinsics;

/** Forwards touches on the overlay to the pet page's window.__touch, in page
 *  coordinates. The event is always consumed. */
public final class TouchForwarder implements View.OnTouchListener {
    public final PetService service;
    public final String id;

    public TouchForwarder(PetService service, String id) {
        this.service = service;
        this.id = id;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        Intrinsics.checkNotNull(event);
        // Raw screen pixels minus the service's bounds left and top, divided by density, give page
        // units. For example, raw x 500, left 100 and density 2 give x 200.
        float x = (event.getRawX() - service.bounds.left) / service.density;
        float y = (event.getRawY() - service.bounds.top) / service.density;
        WebView webView = service.webView;
        if (webView != null) {
            webView.evaluateJavascript("window.__touch&&window.__touch('" + id + "'," + event.getActionMasked() + "," + x + "," + y + ")", null);
        }
        return true;
    }
}
