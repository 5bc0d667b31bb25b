// Stand-in for androidx.collection's ArraySet storage: sorted hashes, their values and the size.
package g;

public final class g_2 {
    public int[] a = new int[0];
    public Object[] b = new Object[0];
    public int c;
}
