package app.runtime;

import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Receives the files picked as a pet's animations. With nothing picked it
 * replies with a count of 0; otherwise the files are imported on the worker.
 */
public final class UriImportHandler implements Function1 {
    public final BridgeResultCallback callback;
    public final JSONObject petJson;
    public final String namePrefix;

    public UriImportHandler(String namePrefix, JSONObject petJson, BridgeResultCallback replyCallback) {
        this.callback = replyCallback;
        this.petJson = petJson;
        this.namePrefix = namePrefix;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        List uris = (List) obj;
        Intrinsics.checkNotNullParameter(uris, "uris");
        if (uris.isEmpty()) {
            this.callback.invoke(Boolean.TRUE, "0");
        } else {
            PetRuntime.worker.execute(new FileImportTask(this.petJson, uris, this.namePrefix, this.callback));
        }
        return Unit.INSTANCE;
    }
}
