/*
 * Runs one step of an update check for UpdateDownloader, chosen by kind. Kind 0 runs on the
 * updater's executor, where UpdateStateTask queues it, and fetches the latest release for the feed
 * in tag. When a newer APK asset exists, it posts a kind-1 task to mark the download as started,
 * downloads the file, then posts UpdateStateTask kind 2. Otherwise it posts kind 1 (latest), or
 * kind 3 (error) if an exception is thrown. Any other kind runs on the main handler, records the
 * download start and the version, and then notifies the listener.
 */
package app.runtime;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.CompatUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UpdateDownloadTask implements Runnable {
    public final int kind;
    public final UpdateDownloader updater;
    /**
     * For kind 0 this is the release feed passed to fetchLatest; for other kinds it is the version
     * string to record, and it may be null.
     */
    public final String tag;

    public UpdateDownloadTask(UpdateDownloader updater, String tag, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.tag = tag;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String str = this.tag;
        UpdateDownloader updater = this.updater;
        switch (kind) {
            case 0:
                Handler handler = updater.mainHandler;
                try {
                    JSONObject fetchLatest = UpdateDownloader.fetchLatest(str);
                    String optString = fetchLatest != null ? fetchLatest.optString("tag_name") : null;
                    if (optString == null) {
                        optString = "";
                    }
                    JSONArray optJSONArray = fetchLatest != null ? fetchLatest.optJSONArray("assets") : null;
                    JSONObject findApkAsset = optJSONArray != null ? UpdateDownloader.findApkAsset(optJSONArray) : null;
                    // A null fetch result fails this test and is reported as latest rather than as
                    // an error.
                    if (fetchLatest != null && findApkAsset != null && CompatUtils.isVersionGreaterThan(optString)) {
                        // trimStart drops every leading 'v', so the tag "v1.4.0" is recorded as
                        // "1.4.0".
                        handler.post(new UpdateDownloadTask(updater, StringsKt.trimStart(optString, 'v'), 1));
                        String optString2 = findApkAsset.optString("browser_download_url");
                        Intrinsics.checkExpressionValueIsNotNull(optString2, "optString(...)");
                        // downloadFile runs on this background thread, so the ready state is
                        // posted only after it returns.
                        updater.downloadFile(optString2, findApkAsset.optLong("size"), str);
                        handler.post(new UpdateStateTask(updater, 2));
                    } else {
                        handler.post(new UpdateStateTask(updater, 1));
                    }
                    break;
                } catch (Exception e) {
                    handler.post(new UpdateStateTask(updater, 3));
                    break;
                }
            default:
                // Progress restarts at 0, and a null tag leaves the previously recorded version in
                // place.
                updater.checkedAt = System.currentTimeMillis();
                updater.status = "downloading";
                updater.progress = 0;
                if (str != null) {
                    updater.version = str;
                }
                updater.statusListener.invoke();
                break;
        }
    }
}
