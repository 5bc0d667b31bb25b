// Stand-in for the WebView asset loader's helper: the app context, directory paths and MIME types.
package assets;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

public final class AssetHelper {
    public final Context context;

    public AssetHelper(Context context) {
        this.context = context;
    }

    // The trailing separator keeps "/data/models" from matching "/data/models2/..." in a prefix check.
    public static String canonicalDirPath(File directory) throws IOException {
        String path = directory.getCanonicalPath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    // The types the pet's pages rely on are fixed here, since the platform tables differ between
    // versions; other names go to MimeTypeMap, then the JDK's table.
    public static String guessMimeType(String path) {
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String type = switch (extension) {
            case "html", "htm" -> "text/html";
            case "js", "mjs" -> "text/javascript";
            case "css" -> "text/css";
            case "json" -> "application/json";
            case "svg", "svgz" -> "image/svg+xml";
            case "png" -> "image/png";
            case "glb" -> "model/gltf-binary";
            case "gltf" -> "model/gltf+json";
            case "wasm" -> "application/wasm";
            default -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        };
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type != null ? type : "application/octet-stream";
    }
}
