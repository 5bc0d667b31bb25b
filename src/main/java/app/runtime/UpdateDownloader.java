package app.runtime;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CompatUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

/**
 * Checks the release feed for a newer version, downloads its APK to [apkFile] and keeps the state
 * the pages show: idle, checking, downloading, ready, latest or error.
 */
public final class UpdateDownloader {
    /** The release feed's latest-release JSON (tag_name, assets with name, size, browser_download_url). */
    public static String feedUrl = "https://releases.example.com/pet/latest.json";

    public final Context app;
    public final Executor executor;
    public final Handler mainHandler;
    /** Gives the feed's address to check, or null for no check. */
    public final Function0<String> listener;
    /** Called on the main thread after each change of state. */
    public final Function0<Unit> statusListener;
    public final File apkFile;
    public String status = "idle";
    public int progress;
    public String version = "";
    /** When the last check found its answer: the latest version, or an update to download. */
    public long checkedAt;

    public UpdateDownloader(Context app, Executor executor, Handler mainHandler, Function0<String> listener,
                            Function0<Unit> statusListener) {
        this.app = app;
        this.executor = executor;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.statusListener = statusListener;
        this.apkFile = new File(app.getCacheDir(), "update.apk");
    }

    /** The latest release, or null when the feed has none (404). */
    public static JSONObject fetchLatest(String feed) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(feed).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() == 404) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(CompatUtils.readText(new InputStreamReader(in, Charsets.UTF_8)));
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The first asset whose name ends in .apk, or null. */
    public static JSONObject findApkAsset(JSONArray assets) throws JSONException {
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (asset.optString("name").endsWith(".apk")) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Sets the state and tells the pages. The mask marks the arguments left at their defaults:
     * 2 leaves progress at 0 (4 stands for the notice, which is always given).
     */
    public static void setState(UpdateDownloader updater, String status, Integer progress, int mask) {
        updater.status = status;
        updater.progress = (mask & 2) != 0 || progress == null ? 0 : progress;
        updater.statusListener.invoke();
    }

    /**
     * Downloads [url] (relative to the feed's address) to [apkFile], posting the progress in whole
     * percent; a download of other than [size] bytes fails and leaves the old file.
     */
    public final void downloadFile(String url, long size, String feed) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(new URL(feed), url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        File part = new File(apkFile.getPath() + ".part");
        long received = 0;
        int shown = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                received += n;
                int percent = size > 0 ? (int) (received * 100 / size) : 0;
                if (percent != shown) {
                    shown = percent;
                    mainHandler.post(() -> {
                        progress = percent;
                        statusListener.invoke();
                    });
                }
            }
        } finally {
            conn.disconnect();
        }
        if (size > 0 && received != size) {
            part.delete();
            throw new IOException("Downloaded " + received + " of " + size + " bytes.");
        }
        Files.move(part.toPath(), apkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The state the pages show. */
    public final JSONObject statusJson() throws JSONException {
        return new JSONObject().put("status", status).put("progress", progress).put("version", version);
    }
}
