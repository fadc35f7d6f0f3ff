/*
 * Combines predicates with logical AND: test returns false at the first predicate that rejects,
 * and true if none reject or none were added.
 */
package app.filter;

import java.util.ArrayList;

public class AllPredicate<T> implements Predicate<T> {

    private ArrayList<Predicate> predicates = new ArrayList<>();

    @Override
    public boolean test(T input) {
        for (Predicate p : predicates) {
            if (!p.test(input)) {
                return false;
            }
        }
        return true;
    }

    public void add(Predicate predicate) {
        predicates.add(predicate);
    }
}
