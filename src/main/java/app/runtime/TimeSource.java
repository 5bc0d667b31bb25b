/*
 * Wraps System.currentTimeMillis as a Kotlin no-argument function. CURRENT_TIME is the shared
 * instance LicenseManager uses as its clock, and invoke boxes each reading as a Long.
 */
package app.runtime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** A reference to System.currentTimeMillis, the clock the licence checks read. */
public final class TimeSource extends FunctionReferenceImpl implements Function0 {
    /**
     * Arity 0 with no receiver marks a static call on System.
     */
    public static final TimeSource CURRENT_TIME = new TimeSource(0, CallableReference.NO_RECEIVER, System.class,
            "currentTimeMillis", "currentTimeMillis()J");

    public TimeSource(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature, 0);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(System.currentTimeMillis());
    }
}
