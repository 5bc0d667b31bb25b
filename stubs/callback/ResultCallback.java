// Stand-in for the result callback interface that InsetsListener implements.
package callback;

public interface ResultCallback {
    void onResult(Object obj);
}
