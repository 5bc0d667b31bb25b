/*
 * Runs on PetRuntime's worker after UriImportHandler receives a non-empty pick. It reads the pet's
 * existing anims and imports each uri through PetRuntime.importModel, appending one entry per uri.
 * It then posts a mode 0 PetListUpdateTask with the whole list to the main handler. Any exception
 * posts an ErrorReportTask instead, so the reply always reaches the main thread.
 */
package app.runtime;

import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import app.util.CompatUtils;

/**
 * Copies picked files into a pet's animations on the worker thread, then saves
 * the new animation list on the main thread. Any failure is replied as an
 * error on the main thread instead.
 */
public final class FileImportTask implements Runnable {
    public final JSONObject petJson;
    public final List uris;
    public final String namePrefix;
    public final BridgeResultCallback callback;

    public FileImportTask(JSONObject petJson, List uris, String namePrefix, BridgeResultCallback replyCallback) {
        this.petJson = petJson;
        this.uris = uris;
        this.namePrefix = namePrefix;
        this.callback = replyCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Handler handler = PetRuntime.mainHandler;
        try {
            // A pet with no anims array starts from an empty list. Otherwise the existing entries
            // are kept in order and the new ones follow them.
            JSONArray optJSONArray = this.petJson.optJSONArray("anims");
            ArrayList<JSONObject> loaded;
            if (optJSONArray != null) {
                IntRange until = CompatUtils.rangeUntil(0, optJSONArray.length());
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(until, 10));
                Iterator<Integer> it = until.iterator();
                while (it.hasNext()) {
                    arrayList.add(optJSONArray.getJSONObject(((IntProgressionIterator) it).nextInt()));
                }
                loaded = new ArrayList<>(arrayList);
            } else {
                loaded = new ArrayList<JSONObject>();
            }

            Iterator it2 = this.uris.iterator();
            while (it2.hasNext()) {
                Uri uri = (Uri) it2.next();
                String str = this.namePrefix;
                long currentTimeMillis = System.currentTimeMillis();
                // Each import name is the prefix, a dash, the current time in base 36, then the
                // current list size. For example, prefix cat at time 1000 ms ("rs" in base 36)
                // with 2 entries gives "cat-rs2". The size grows with each add, so two uris in the
                // same millisecond still get different names.
                CompatUtils.checkRadix(36);
                String l = Long.toString(currentTimeMillis, 36);
                Intrinsics.checkNotNullExpressionValue(l, "toString(...)");
                Pair importModel = PetRuntime.importModel(uri, str + "-" + l + loaded.size());
                // The pair holds the stored file first and the display name second.
                String component1 = (String) importModel.getFirst();
                loaded.add(new JSONObject().put("name", (String) importModel.getSecond()).put("file", component1));
            }

            handler.post(new PetListUpdateTask(this.callback, loaded, this.namePrefix));
        } catch (Exception e) {
            handler.post(new ErrorReportTask(this.callback, e, 0));
        }
    }

}
