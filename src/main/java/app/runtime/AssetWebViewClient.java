/*
 * Serves WebView requests from local files or app assets according to a list of path rules, and
 * stops the WebView from navigating anywhere else. shouldInterceptRequest walks the rules held in
 * registry.target and takes the first rule whose authority and path prefix match. It strips that
 * prefix and reads the rest either from a mounted directory or from the APK assets, unpacking
 * .svgz bodies. Requests that match no rule return null and are left to the WebView, while matched
 * requests that cannot be opened get an empty response. onPageFinished hands the host to
 * PetRuntime.maybeShowLicence after each page load.
 */
package app.runtime;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import assets.AssetHelper;
import assets.PathHandler;
import assets.PathRule;
import kotlin.jvm.internal.Intrinsics;

public final class AssetWebViewClient extends WebViewClient {
    /**
     * Its target holds the ArrayList of PathRule entries, searched in order; a rule listed earlier
     * shadows any later rule with a longer prefix.
     */
    public final PathHandler registry;
    public final EvalTarget host;

    public AssetWebViewClient(PathHandler registry, EvalTarget host) {
        super();
        this.registry = registry;
        this.host = host;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(url, "url");
        PetRuntime.maybeShowLicence(this.host);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(request, "request");
        Uri uri = request.getUrl();
        ArrayList rules = (ArrayList) this.registry.target;
        int size = rules.size();
        int i = 0;
        String prefix;
        PathHandler handler;
        WebResourceResponse response;
        // Find the first rule whose authority and path prefix match the request.
        do {
            handler = null;
            response = null;
            // Running off the end of the list returns null, which tells the WebView to load the
            // request itself.
            if (i >= size) {
                return response;
            }
            PathRule rule = (PathRule) rules.get(i);
            i++;
            prefix = rule.pathPrefix;
            // Only https passes this scheme test: the first clause rejects http, and the second
            // then admits just https.
            if (!uri.getScheme().equals("http") && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))
                    && uri.getAuthority().equals(rule.authority) && uri.getPath().startsWith(prefix)) {
                handler = rule.handler;
            }
        } while (handler == null);
        // The prefix is removed as a regular expression, first match only; with prefix "/assets/"
        // the path "/assets/img/a.png" becomes "img/a.png".
        String path = uri.getPath().replaceFirst(prefix, "");
        // Kind 0 serves from a directory on disk; every other kind reads from the app's assets.
        switch (handler.kind) {
            case 0: {
                File directory = (File) handler.target;
                try {
                    String directoryPath = AssetHelper.canonicalDirPath(directory);
                    // The canonical path collapses ".." and symlinks, so a request such as "../x"
                    // resolves outside directoryPath and is refused by the prefix test below.
                    String canonicalPath = new File(directory, path).getCanonicalPath();
                    File file;
                    if (canonicalPath.startsWith(directoryPath)) {
                        file = new File(canonicalPath);
                    } else {
                        file = null;
                    }
                    if (file != null) {
                        InputStream stream = new FileInputStream(file);
                        // Files ending in .svgz are gzip-compressed SVG, so the body is unwrapped
                        // before it reaches the WebView; the MIME type still comes from the
                        // request path.
                        InputStream body = file.getPath().endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                        String mimeType = AssetHelper.guessMimeType(path);
                        response = new WebResourceResponse(mimeType, null, body);
                        break;
                    }
                    Log.e("WebViewAssetLoader",
                            String.format("The requested file: %s is outside the mounted directory: %s", path, directory));
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening the requested path: " + path, e);
                }
                // Refused or unreadable files still get a response with no data, so the WebView
                // does not go on to fetch the URL itself.
                response = new WebResourceResponse(null, null, null);
                break;
            }
            default:
                try {
                    AssetHelper assetHelper = (AssetHelper) handler.target;
                    String assetPath;
                    // AssetManager expects a path relative to the assets root, so one leading
                    // slash is dropped: "/index.html" becomes "index.html", while a lone "/" is
                    // left as is.
                    if (path.length() > 1 && path.charAt(0) == '/') {
                        assetPath = path.substring(1);
                    } else {
                        assetPath = path;
                    }
                    InputStream stream = assetHelper.context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                    InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                    String mimeType = AssetHelper.guessMimeType(path);
                    response = new WebResourceResponse(mimeType, null, body);
                    break;
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                    response = new WebResourceResponse(null, null, null);
                    break;
                }
        }
        return response;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(request, "request");
        // Returning true cancels every navigation the page starts, so the WebView stays on the
        // current page.
        return true;
    }
}
