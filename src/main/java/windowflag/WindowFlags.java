package windowflag;

import wei.mark.standout.constants.StandOutFlags;

/**
 * The floating windows' flags: the player may be hidden to its mini form and shown again.
 */
public final class WindowFlags {
    public static final int FLAG_PLAYER = StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;

    private WindowFlags() {
    }
}
