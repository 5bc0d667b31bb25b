// Stand-in for the app's release feed, a server that can't be had here: it answers from a folder of
// APK files, each named <anything>-<version>.apk, on 127.0.0.1.
package releasefeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET /latest.json answers the highest version in the folder as {tag_name, assets: [{name, size,
 * browser_download_url}]}, or 404 when it holds none; GET /download/NAME answers that file's bytes.
 */
public final class ReleaseFeedServer {
    public final HttpServer server;
    public final File folder;

    /** Starts serving [folder]; port 0 picks a free one. */
    public ReleaseFeedServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The feed's address, for UpdateDownloader.feedUrl. */
    public String feedUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File latest = latest();
        if (path.equals("/latest.json") && latest != null) {
            String name = latest.getName();
            String json = "{\"tag_name\":\"v" + version(name) + "\",\"assets\":[{\"name\":\"" + name + "\",\"size\":"
                    + latest.length() + ",\"browser_download_url\":\"/download/" + name + "\"}]}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/download/") && new File(folder, path.substring(10)).isFile()
                && !path.substring(10).contains("/")) {
            send(exchange, 200, Files.readAllBytes(new File(folder, path.substring(10)).toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The APK with the highest version, or null. */
    private File latest() {
        File best = null;
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".apk") && name.contains("-"));
        for (File file : files == null ? new File[0] : files) {
            if (best == null || compare(version(file.getName()), version(best.getName())) > 0) {
                best = file;
            }
        }
        return best;
    }

    private static String version(String name) {
        return name.substring(name.lastIndexOf('-') + 1, name.length() - 4);
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = part(x, i) - part(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Serves a folder until stopped: java releasefeed.ReleaseFeedServer FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        ReleaseFeedServer feed = new ReleaseFeedServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8787);
        System.out.println("Release feed at " + feed.feedUrl());
    }
}
