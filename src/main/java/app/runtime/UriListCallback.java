package app.runtime;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.util.CompatUtils;

/** Hands picked uris to the delegate: all of them when several may be picked,
 *  otherwise only the first. */
public final class UriListCallback implements Function1 {
    public final Function1 delegate;
    public final boolean multiple;

    public UriListCallback(Function1 delegate, boolean multiple) {
        this.delegate = delegate;
        this.multiple = multiple;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        List uris = (List) obj;
        Intrinsics.checkNotNullParameter(uris, "uris");
        if (!this.multiple) {
            // Keep only the first pick.
            uris = uris.isEmpty() ? (List) EmptyList.INSTANCE : CompatUtils.asSingletonList(uris.get(0));
        }
        this.delegate.invoke(uris);
        return Unit.INSTANCE;
    }
}
