package wei.mark.standout.constants;

/**
 * Stand-in for StandOut's window flags (see StandOutWindow): bits a window returns from getFlags(id).
 */
public final class StandOutFlags {
    /** The window never takes focus (and so no key events). */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1;
    /** The window may be hidden and shown again. */
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 1;

    private StandOutFlags() {
    }
}
