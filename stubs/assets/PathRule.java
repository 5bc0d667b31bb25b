// Stand-in for the WebView asset loader's path rule: a path prefix on the loader's authority and its handler.
package assets;

public final class PathRule {
    public final String authority = "appassets.androidplatform.net";
    public final String pathPrefix;
    public final PathHandler handler;

    public PathRule(String pathPrefix, PathHandler handler) {
        this.pathPrefix = pathPrefix;
        this.handler = handler;
    }
}
