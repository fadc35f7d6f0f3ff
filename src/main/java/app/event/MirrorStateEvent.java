package app.event;

/**
 * EventBus event: screen mirroring turned on or off.
 */
public class MirrorStateEvent {

    private final boolean enabled;

    public MirrorStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
