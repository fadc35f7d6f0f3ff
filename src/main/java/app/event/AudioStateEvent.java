package app.event;

/**
 * EventBus event: Bluetooth audio to the receiver connected or not.
 */
public class AudioStateEvent {

    private final boolean enabled;

    public AudioStateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
