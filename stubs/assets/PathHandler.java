// Stand-in for the WebView asset loader's path handlers: kind 0 a directory, 1 the app's assets, 2 the loader's rules.
package assets;

import android.content.ContextWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PathHandler {
    public final int kind;
    public final Object target;

    public PathHandler(ContextWrapper context) {
        this.kind = 1;
        this.target = new AssetHelper(context);
    }

    // The context is not needed to serve a directory.
    public PathHandler(ContextWrapper context, File directory) {
        this.kind = 0;
        this.target = directory;
    }

    public PathHandler(List<PathRule> rules) {
        this.kind = 2;
        this.target = new ArrayList<>(rules);
    }
}
