/*
 * Runs the Facebook SDK login for an activity and turns its outcome into a FacebookLoginEvent on
 * the default EventBus. Success posts RESULT_OK with the login result; a cancel or an error posts
 * RESULT_CANCELED with no result. The shared callback manager is exposed so the activity can pass
 * its results to it. parseFBInfo flattens an access token into string values, and logout signs out
 * through the LoginManager.
 */
package com.facebook;

import android.app.Activity;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.event.FacebookLoginEvent;

/**
 * Facebook sign-in for the web sign-in pages: login starts the SDK's login, whose answer is posted as a
 * FacebookLoginEvent (RESULT_OK with the result, else RESULT_CANCELED); parseFBInfo gives a token's values
 * as the pages read them.
 */
public class FaceBookHelper {

    /**
     * One manager for the whole process; each login registers its callback on it.
     */
    private static final CallbackManager callbackManager = CallbackManager.Factory.create();

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public static void login(Activity activity) {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The new token becomes the SDK's current one before subscribers hear of the
                // login.
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                EventBus.getDefault().post(new FacebookLoginEvent(Activity.RESULT_OK, result));
            }

            @Override
            public void onCancel() {
                EventBus.getDefault().post(new FacebookLoginEvent(Activity.RESULT_CANCELED, null));
            }

            @Override
            public void onError(FacebookException error) {
                // An error is reported like a cancel, and the exception is not passed on.
                EventBus.getDefault().post(new FacebookLoginEvent(Activity.RESULT_CANCELED, null));
            }
        });
        // Asks only for the public profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public static Map<String, String> parseFBInfo(AccessToken token) {
        Map<String, String> info = new HashMap<>();
        info.put("accessToken", token.getToken());
        info.put("userId", token.getUserId());
        info.put("applicationId", token.getApplicationId());
        // expires holds milliseconds since the epoch and is left out when the token has no expiry
        // date; the other three values are put as the token gives them.
        if (token.getExpires() != null) {
            info.put("expires", String.valueOf(token.getExpires().getTime()));
        }
        return info;
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }
}
