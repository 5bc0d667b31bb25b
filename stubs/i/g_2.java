// Stand-in for a type in CompatUtils' abstract methods, which nothing calls.
package i;

public final class g_2 {
}
