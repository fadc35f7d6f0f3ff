package app.event;

/**
 * EventBus event: the user's answer to the screen-capture request.
 */
public class ProjectionResultEvent {

    private final boolean enabled;

    public ProjectionResultEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
