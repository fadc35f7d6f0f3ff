package app.event;

/**
 * EventBus event: the answer of a third-party sign-in (WeChat), posted by WXEntryActivity to the login screens.
 */
public class AuthResultEvent {

    private final int type;
    private final int resultCode;
    private final String data;

    public AuthResultEvent(int type, int resultCode, String data) {
        this.type = type;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getErrorCode() {
        return resultCode;
    }

    /** The authorization code. */
    public String getData() {
        return data;
    }

    public String getAuthCode() {
        return data;
    }
}
