// Stand-in for the WebView support library's abstract feature class: only used as a type.
package x;

public abstract class b_2 {
}
