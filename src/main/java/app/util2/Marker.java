/*
 * Sentinel objects compared by identity: UNSET marks a SafeLazy value that is not yet computed,
 * and UNIT prints as kotlin.Unit, while kind 0 keeps Object's default text.
 */
package app.util2;

public final class Marker {
    public static final Marker UNSET = new Marker(0);
    public static final Marker UNIT = new Marker(1);
    public final int kind;

    public Marker(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
