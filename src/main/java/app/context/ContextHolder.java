/*
 * Hands out one ContextHolder per Context, creating it on first request and reusing it afterwards.
 */
package app.context;

import android.content.Context;

import java.util.WeakHashMap;

/**
 * This keeps one instance of ContextHolder per Context.
 */
public final class ContextHolder {
    /**
     * Keys are held weakly, so an entry can vanish once its Context is otherwise unreachable. The
     * lock around the get and the put keeps two threads from creating rival instances.
     */
    private static final WeakHashMap<Context, ContextHolder> instances =
            new WeakHashMap<Context, ContextHolder>();

    private ContextHolder(Context context) {}

    public static ContextHolder getInstance(Context context) {
        synchronized (instances) {
            ContextHolder instance = instances.get(context);
            if (instance == null) {
                instance = new ContextHolder(context);
                instances.put(context,instance);
            }
            return instance;
        }
    }
}
