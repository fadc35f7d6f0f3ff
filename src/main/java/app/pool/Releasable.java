/*
 * Declares an acquire attempt that takes a long and reports success.
 */
package app.pool;

public interface Releasable {
    boolean tryAcquire(long paramLong);

    void release();
}
