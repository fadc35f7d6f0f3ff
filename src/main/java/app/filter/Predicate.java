/*
 * Interface for a single-method test that accepts or rejects one input.
 */
package app.filter;

public interface Predicate<T> {
    boolean test(T input);
}
