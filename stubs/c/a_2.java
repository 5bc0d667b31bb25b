// Stand-in for a type in CompatUtils' abstract methods, which nothing calls.
package c;

public final class a_2 {
}
