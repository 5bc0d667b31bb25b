// Stand-in for the WebView support library's feature interface: a marker, nothing is called on it.
package x;

public interface d_2 {
}
