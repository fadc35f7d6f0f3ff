/*
 * Holds a fixed start and end index and leaves apply, which receives a b_2, to each subclass.
 */
package app.task;

import app.sqlite.b_2;

public abstract class IndexRangeAction {
    public final int start;
    public final int end;

    public IndexRangeAction(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public abstract void apply(b_2 database);
}
