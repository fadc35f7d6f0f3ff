package app.event;

import com.facebook.login.LoginResult;

/**
 * EventBus event: the end of a Facebook sign-in (FaceBookHelper.login), for the login screens. The
 * result is null unless the code is RESULT_OK.
 */
public class FacebookLoginEvent {

    private final int resultCode;
    private final LoginResult loginResult;

    public FacebookLoginEvent(int resultCode, LoginResult loginResult) {
        this.resultCode = resultCode;
        this.loginResult = loginResult;
    }

    public int getResultCode() {
        return resultCode;
    }

    public LoginResult getLoginResult() {
        return loginResult;
    }
}
