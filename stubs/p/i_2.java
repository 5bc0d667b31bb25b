// Stand-in for the int that dispatchUnhandledKey reads first.
package p;

public final class i_2 {
    public static int a;
}
