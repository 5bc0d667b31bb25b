// Stand-in for androidx.collection's binary search helper.
package h;

import java.util.Arrays;

public final class a_2 {
    // The index of value among the first size entries, or ~insertionPoint when absent. A size past
    // the array's end throws ArrayIndexOutOfBoundsException.
    public static int a(int[] array, int size, int value) {
        return Arrays.binarySearch(array, 0, size, value);
    }
}
