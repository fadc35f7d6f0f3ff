/*
 * Helpers that join SQL selection-argument arrays and WHERE clauses.
 */
package util.query;

import android.text.TextUtils;

/**
 * Utilities for building a SQL query.
 */
@Deprecated
public final class QueryUtils {

    @Deprecated
    public static String[] concatArrays(String[] array1, String[] array2) {
        // A null or empty first array returns array2 itself, not a copy. Otherwise array2 must not
        // be null.
        if (array1 == null || array1.length == 0) {
            return array2;
        }
        String[] concat = new String[array1.length + array2.length];
        System.arraycopy(array1, 0, concat, 0, array1.length);
        System.arraycopy(array2, 0, concat, array1.length, array2.length);
        return concat;
    }

    @Deprecated
    public static String andClauses(String s1, String s2) {
        if (TextUtils.isEmpty(s1)) {
            return s2;
        }
        if (TextUtils.isEmpty(s2)) {
            return s1;
        }
        // Each side is wrapped in parentheses so an OR inside it keeps its meaning. For example,
        // "a=1 OR b=2" and "c=3" give (a=1 OR b=2) AND (c=3).
        return '(' + s1 + ") AND (" + s2 + ')';
    }
}
