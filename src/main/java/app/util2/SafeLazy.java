/*
 * Computes a value once, on the first getValue call, and later calls return the cached result
 * without locking. Marker.UNSET in _value means the value is not computed yet.
 */
package app.util2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;

public final class SafeLazy implements Serializable {
    /**
     * Volatile so that the unlocked fast path sees a value fully published by the write inside the
     * lock.
     */
    public volatile Object _value;
    public Function0 initializer;
    public final Object lock = this;

    public SafeLazy(Function0 initializer) {
        this.initializer = initializer;
        this._value = Marker.UNSET;
    }

    public final Object getValue() {
        Object obj = this._value;
        Marker marker = Marker.UNSET;
        if (obj != marker) {
            return obj;
        }
        // Double-checked initialization; the initializer is released once used.
        synchronized (this.lock) {
            obj = this._value;
            if (obj == marker) {
                Function0 init = this.initializer;
                Intrinsics.checkNotNull(init);
                // If the initializer throws, _value stays UNSET and the initializer is kept, so
                // the next call tries again.
                obj = init.invoke();
                this._value = obj;
                this.initializer = null;
            }
        }
        return obj;
    }

    public final String toString() {
        // Checks the field instead of calling getValue first, so printing never triggers the
        // computation.
        if (this._value != Marker.UNSET) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
