/*
 * Applies update-check state changes to UpdateDownloader, chosen by kind. Kind 0 begins a check,
 * kinds 1 and 2 record a latest or ready result, and any other kind records an error.
 * UpdateDownloadTask posts kinds 1 to 3 when its background work ends.
 */
package app.runtime;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class UpdateStateTask implements Runnable {
    public final int kind;
    public final UpdateDownloader updater;

    public UpdateStateTask(UpdateDownloader updater, int kind) {
        this.kind = kind;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                List list = CollectionsKt.listOf(new String[]{"checking", "downloading", "ready"});
                UpdateDownloader updater = this.updater;
                // A check starts only when the status is none of checking, downloading or ready; a
                // null feed from the listener also skips it.
                if (!list.contains(updater.status)) {
                    String feed = (String) updater.listener.invoke();
                    if (feed != null) {
                        // The status becomes checking before the background task is queued, so a
                        // later kind-0 run sees it and returns without starting a second check.
                        UpdateDownloader.setState(updater, "checking", null, 6);
                        updater.executor.execute(new UpdateDownloadTask(updater, feed, 0));
                    }
                    break;
                } else {
                    break;
                }
            case 1:
                this.updater.checkedAt = System.currentTimeMillis();
                UpdateDownloader.setState(this.updater, "latest", null, 6);
                break;
            case 2:
                UpdateDownloader.setState(this.updater, "ready", 100, 4);
                break;
            default:
                UpdateDownloader.setState(this.updater, "error", null, 6);
                break;
        }
    }
}
