/*
 * Runs a browser-based sign-in flow and reports the outcome through two PendingIntents that the
 * caller supplies. On the first resume, the activity reads the start action from its launching
 * intent. It then either sends an AppAuth authorization request built from the Google AuthConfig,
 * or opens the backend's login, logout or service-connect page with a redirect back to
 * customScheme. The browser's answer comes back as a new intent: a redirect URI, or an AppAuth
 * complete or cancel action. A later resume parses it, exchanges an authorization code for tokens
 * where needed, and sends completeIntent or cancelIntent. All launch parameters are restored from
 * extras or the saved bundle in onCreate and written back in onSaveInstanceState.
 */
package com.teltetix.iezvu.activity;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.teltetix.ezcastpro.R;

import app.util2.PendingIntentCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserSelector;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

import auth.AuthConfig;

public class AppAuthActivity extends AppCompatActivity {
    /**
     * Created in onCreate and disposed in onDestroy. It serves both the authorization request and
     * the later token exchange.
     */
    private AuthorizationService authorizationService;

    /**
     * Stays null until an actionAuthComplete intent is handled. Once it is set, any repeated
     * complete intent is ignored, so the code is exchanged for tokens only once.
     */
    private AuthState authState;
    /**
     * When false, the next onResume starts the flow. When true, the next onResume treats the
     * current intent as a result. It is saved across recreation so that a rebuilt activity does
     * not open the browser a second time.
     */
    private boolean authStarted = false;
    private String baseUrl;
    private String customScheme;
    private String accessToken;
    private String type;
    private String serviceConnectUrl;
    /**
     * Both come from the launch extras or the saved bundle. Every result of the flow is delivered
     * by calling send on one of them.
     */
    private PendingIntent completeIntent;
    private PendingIntent cancelIntent;


    private static Intent createBaseIntent(Context context) {
        return new Intent(context, AppAuthActivity.class);
    }

    /**
     * AppAuth fires this after authorization. It relaunches this activity with action
     * actionAuthComplete and the serialized AuthState, plus the discovery document JSON when one
     * exists. CLEAR_TOP brings an existing instance forward. Using request.hashCode() as the
     * request code keeps PendingIntents for different requests apart.
     */
    static PendingIntent createCompleteIntent(
            Context context,
            AuthorizationRequest request,
            AuthorizationServiceDiscovery discoveryDoc,
            AuthState authState) {
        Intent intent = new Intent(context, AppAuthActivity.class);
        intent.setAction("actionAuthComplete");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("authState", authState.jsonSerializeString());

        if (discoveryDoc != null) {
            intent.putExtra("authServiceDiscovery", discoveryDoc.docJson.toString());
        }
        return PendingIntentCompat.getActivityCompat(
                context,
                request.hashCode(),
                intent,
                0);
    }

    /**
     * Uses the same request code as the complete intent. Its different action makes the two
     * intents unequal, so the PendingIntents do not replace each other.
     */
    static PendingIntent createCancelIntent(Context context, AuthorizationRequest request) {
        Intent intent = new Intent(context, AppAuthActivity.class);
        intent.setAction("actionAuthCancel");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntentCompat.getActivityCompat(
                context,
                request.hashCode(),
                intent,
                0);
    }


    /**
     * Throws IllegalArgumentException with the same message whether the extra is absent or its
     * JSON is malformed. Callers therefore see one failure type for both cases.
     */
    static AuthState readAuthState(Intent intent) {
        if (!intent.hasExtra("authState")) {
            throw new IllegalArgumentException("The AuthState instance is missing in the intent.");
        }

        AuthState authState;
        try {
            authState = AuthState.jsonDeserialize(intent.getStringExtra("authState"));
        } catch (JSONException ex) {
            Log.e("AppAuthActivity", "Malformed AuthState JSON saved", ex);
            throw new IllegalArgumentException("The AuthState instance is missing in the intent.");
        }
        return authState;
    }


    /**
     * Turns the authorization code into a token exchange request. The exchange runs asynchronously
     * and its result arrives in onTokenResponse.
     */
    private void handleAuthorizationResponse(AuthorizationResponse authorizationResponse) {
        performTokenRequest(authorizationResponse.createTokenExchangeRequest());
    }

    /**
     * Builds an intent that routes a redirect URI back to this activity. CLEAR_TOP together with
     * SINGLE_TOP delivers it to the running instance through onNewIntent, so that instance keeps
     * its fields.
     */
    public static Intent createRedirectIntent(Context context, Uri redirectUri) {
        Intent intent = createBaseIntent(context);
        intent.setData(redirectUri);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static String buildStateParam(String callbackUrl, String accessToken) {
        StringBuilder stateParam = new StringBuilder();
        try {
            stateParam.append("callback_url=" + URLEncoder.encode(callbackUrl, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        stateParam.append("&app=ezchannel");
        stateParam.append("&user_token=" + accessToken);
        return stateParam.toString();
    }

    /**
     * Maps "youtube" and "facebook" to backend callback paths under baseUrl; any other type yields
     * an empty string. type must be non-null, because a switch on a null String throws
     * NullPointerException.
     */
    private static String buildServiceRedirectUri(String type, String baseUrl) {
        String redirectUri = "";
        switch (type) {
            case "youtube":
                redirectUri = baseUrl + "/oauth/connect_channel_google";
                break;
            case "facebook":
                redirectUri = baseUrl + "/oauth/connect_channel_facebook";
                break;
            default:
                break;
        }
        return redirectUri;
    }

    /**
     * A null bundle means there were neither launch extras nor saved state, so the activity
     * finishes. Keys missing from the bundle leave the fields null and authStarted false.
     */
    private void restoreState(Bundle state) {
        if (state == null) {
            Log.w("AppAuthActivity", "No stored state - unable to handle response");
            finish();
            return;
        }

        authStarted = state.getBoolean("authStarted", false);
        baseUrl = state.getString("baseUrl");
        customScheme = state.getString("customScheme");
        accessToken = state.getString("accessToken");
        type = state.getString("type");
        serviceConnectUrl = state.getString("serviceConnectUrl");
        completeIntent = state.getParcelable("completeIntent");
        cancelIntent = state.getParcelable("cancelIntent");
    }

    /**
     * Uses Context.getColor on API 23 and later, and the older Resources.getColor below that
     * level.
     */
    @TargetApi(23)
    private int getColorCompat(@ColorRes int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return this.getColor(color);
        } else {
            return getResources().getColor(color);
        }
    }
    /**
     * Reached when the activity resumes after the flow started and the intent carries neither data
     * nor a complete action, for example when the user returns without finishing in the browser.
     * It reuses the current intent as fill-in data, adds "user cancel", sends with code 0, then
     * finishes.
     */
    private void sendUserCancel() {
        Intent cancelIntentData = getIntent();
        cancelIntentData.putExtra("error", "user cancel");
        try {
            cancelIntent.send(this, 0, cancelIntentData);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Dispatches on the action: AppAuth complete, AppAuth cancel, or otherwise a custom-scheme
     * redirect whose authority is login, logout or connect.
     */
    private void handleResultIntent(Intent resultIntent) {
        String action = resultIntent.getAction();
        if ("actionAuthComplete".equals(action)) {
            if (authState != null) {
                return;
            }
            authState = readAuthState(resultIntent);
            AuthorizationResponse authResp = AuthorizationResponse.fromIntent(resultIntent);
            AuthorizationException authEx = AuthorizationException.fromIntent(resultIntent);
            // The AuthState is updated with the response or the exception before the branch is
            // chosen, so it records the outcome either way.
            this.authState.update(authResp, authEx);
            if (authResp != null) {
                Log.d("AppAuthActivity", "Received AuthorizationResponse.");
                handleAuthorizationResponse(authResp);
            } else {
                Log.i("AppAuthActivity", "Authorization failed: " + authEx);
                Intent data = new Intent();
                try {
                    // A failed authorization goes to cancelIntent with code 2002 and empty data.
                    // Unlike the redirect branch, this branch does not call finish.
                    cancelIntent.send(this, 2002, data);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if ("actionAuthCancel".equals(action)) {
            Log.i("AppAuthActivity", "Authorization cancel: ");
            Intent data = new Intent();
            try {
                // Code 2003 marks a cancel delivered through AppAuth's cancel PendingIntent.
                cancelIntent.send(this, 2003, data);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        } else {
            Uri resultUri = resultIntent.getData();
            Intent data;

            switch (resultUri.getAuthority()) {
                case "connect":
                    // The connect result travels in the URI fragment. The fragment is parsed as a
                    // URI of its own so that oauth_action_code can be read as a query parameter,
                    // and "0" means success.
                    String fragment = resultUri.getFragment();
                    if (fragment != null) {
                        Uri fragUri = Uri.parse(fragment);
                        if (fragUri != null) {
                            String oauthCode = fragUri.getQueryParameter("oauth_action_code");
                            if (oauthCode != null && oauthCode.equals("0")) {
                                try {
                                    // On success the activity sends code 2001 with no data and
                                    // finishes at once. If send throws, control falls through to
                                    // the generic "Unknown Error" below.
                                    completeIntent.send(this, 2001, null);
                                    finish();
                                    return;
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any code other than "0" is passed as the error text, including
                                // null when the parameter is absent. The break skips the generic
                                // error.
                                sendError(oauthCode);
                                break;
                            }
                        }
                    }
                    // Reached when there is no fragment, or when sending the success intent
                    // failed.
                    sendError("Unknown Error");
                    break;
                case "login":
                    // A token query parameter means login succeeded, and the token is forwarded
                    // with code 0. Without a token, action=cancel reports "user cancel" and
                    // anything else reports "unknown error" through cancelIntent.
                    String accessToken = resultUri.getQueryParameter("token");
                    if (accessToken != null) {
                        data = new Intent();
                        data.putExtra("accessToken", accessToken);
                        try {
                            completeIntent.send(this, 0, data);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    } else {
                        data = new Intent();
                        String action2 = resultUri.getQueryParameter("action");
                        if (action2 != null && action2.equals("cancel")) {
                            data.putExtra("error", "user cancel");
                        } else {
                            data.putExtra("error", "unknown error");
                        }
                        try {
                            cancelIntent.send(this, 0, data);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Logout always reports completion with code 2001 and no data.
                case "logout":
                    try {
                        completeIntent.send(this, 2001, null);
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Finishes after every redirect, including one with an unrecognized authority, which
            // sends nothing.
            finish();
        }
    }

    /**
     * Asks BrowserSelector for any browser. If that browser cannot use custom tabs, a plain
     * ACTION_VIEW is started. Otherwise a custom tab is pinned to the browser's package and uses
     * the accent toolbar color.
     */
    private void openInBrowser(Uri requestUri) {
        BrowserDescriptor customTabPackage = BrowserSelector.select(this, AnyBrowserMatcher.INSTANCE);
        if (!customTabPackage.useCustomTab) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(requestUri);
            startActivity(intent);
        } else {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(getColorCompat(R.color.colorAccent)).build();
            customTabsIntent.intent.setPackage(customTabPackage.packageName);
            customTabsIntent.launchUrl(this, requestUri);
        }
    }

    /**
     * Builds a code-flow request from the AuthConfig's client id, redirect URI and scope, with no
     * prompt parameter. AppAuth opens the page and fires either the complete or the cancel
     * PendingIntent, both of which target this activity. The given authState is serialized into
     * the complete intent.
     */
    private void makeAuthRequest(AuthorizationServiceConfiguration serviceConfig, final AuthConfig authConfig, final AuthState authState) {
        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                serviceConfig,
                authConfig.getClientId(),
                "code",
                authConfig.getRedirectUri())
                .setScope(authConfig.getScope())
                .setPrompt(null)
                .build();
        Log.d("AppAuthActivity", "Making auth request to " + serviceConfig.authorizationEndpoint);
        authorizationService.performAuthorizationRequest(
                authRequest,
                createCompleteIntent(this, authRequest, serviceConfig.discoveryDoc, authState),
                createCancelIntent(this, authRequest),
                authorizationService.createCustomTabsIntentBuilder().setToolbarColor(getColorCompat(R.color.colorAccent)).build());
    }


    /**
     * Client authentication comes from authState. If it cannot be built, the method logs and
     * returns without sending any result.
     */
    private void performTokenRequest(TokenRequest request) {
        ClientAuthentication clientAuth;
        try {
            clientAuth = authState.getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Log.d("AppAuthActivity", "Token request cannot be made, client authentication for the token "
                            + "endpoint could not be constructed (%s)",
                    ex);
            return;
        }

        authorizationService.performTokenRequest(
                request,
                clientAuth,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(
                            @Nullable TokenResponse tokenResponse,
                            @Nullable AuthorizationException authException) {
                        onTokenResponse(tokenResponse, authException);
                    }
                });
    }

    /**
     * The AuthState is updated first so that getAccessToken and getRefreshToken reflect this
     * response. On error, the exception text (or "Unknown Error" when the response is null) goes
     * to cancelIntent. On success, both tokens go to completeIntent with code 2001. Both paths
     * finish.
     */
    private void onTokenResponse(TokenResponse response, AuthorizationException ex) {
        Log.d("AppAuthActivity", "Token request complete");
        authState.update(response, ex);
        if (ex != null || response == null) {
            sendError(ex != null ? ex.toString() : "Unknown Error");
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("accessToken", authState.getAccessToken());
        data.putExtra("refreshToken", authState.getRefreshToken());
        try {
            completeIntent.send(this, 2001, data);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Sends the message under "error" to cancelIntent with code 0. It does not finish, so the
     * callers decide when to close.
     */
    private void sendError(String errorMsg) {
        Intent data = new Intent();
        data.putExtra("error", errorMsg);
        try {
            cancelIntent.send(this, 0, data);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the launch action. Login and logout open baseUrl plus /sso_login or
     * /sso_logout, with redirect_url set to the encoded customScheme URI. For example, scheme
     * "app" gives "/sso_login?redirect_url=app%3A%2F%2Flogin".
     */
    private void handleStartAction() {
        String action = getIntent().getAction();
        // With no action, nothing starts. onResume still sets authStarted, so the next resume
        // without data goes to sendUserCancel.
        if (action == null) {
            Log.d("AppAuthActivity", "action should not be null");
            return;
        }
        try {
            String action2 = getIntent().getAction();
            if ("actionAuthRequest".equals(action2)) {
                startGoogleAuth();
            } else if ("actionEZChannelAuthRequestLogin".equals(action2)) {
                String redirectUrl = customScheme + "://login";
                // baseUrl must be present for the backend actions, because new String(null) throws
                // NullPointerException.
                String source = new String(baseUrl);
                Uri maxRequestUri = Uri.parse(source + "/sso_login?redirect_url=" + URLEncoder.encode(redirectUrl, "utf-8"));
                openInBrowser(maxRequestUri);
            } else if ("actionEZChannelAuthRequestLogout".equals(action2)) {
                String redirectUrl = customScheme + "://logout";
                String source = new String(baseUrl);
                Uri requestUri = Uri.parse(source + "/sso_logout?redirect_url=" + URLEncoder.encode(redirectUrl, "utf-8"));
                openInBrowser(requestUri);
            } else if ("actionEZChannelAuthConnectToService".equals(action2)) {
                String redirectUrl = customScheme + "://connect";
                String source = new String(baseUrl);
                // Parameters are appended with "&", so serviceConnectUrl must already contain a
                // query string. The state is encoded again as a whole, which leaves callback_url
                // encoded twice inside it.
                StringBuilder builder = new StringBuilder(serviceConnectUrl);
                builder.append("&redirect_uri=" + URLEncoder.encode(buildServiceRedirectUri(type, source), "utf-8"));
                builder.append("&state=" + URLEncoder.encode(buildStateParam(redirectUrl, accessToken), "utf-8"));
                Uri requestUri = Uri.parse(builder.toString());
                openInBrowser(requestUri);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the Google service configuration through a callback. On success, and only when a
     * client id is set, it makes the request with a fresh AuthState. A failure is only logged and
     * no result is sent.
     */
    public void startGoogleAuth() {
        Log.d("AppAuthActivity", "testGoogleAppAuth");
        final AuthConfig authConfig = AuthConfig.GOOGLE;
        Log.d("AppAuthActivity", "initiating auth for " + authConfig.name);
        authConfig.initiate(this, new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
            @Override
            public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config, AuthorizationException ex) {
                if (ex != null) {
                    Log.w("AppAuthActivity", "Failed to retrieve configuration for " + authConfig.name, ex);
                } else {
                    Log.d("AppAuthActivity", "configuration retrieved for " + authConfig.name + ", proceeding");
                    if (authConfig.getClientId() != null) {
                        AppAuthActivity.this.makeAuthRequest(config, authConfig, new AuthState());
                    }
                }
            }
        });
    }

    /**
     * On first creation, state comes from the launch extras. After recreation, it comes from the
     * bundle written by onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorizationService = new AuthorizationService(this);
        getIntent();
        if (savedInstanceState == null) {
            restoreState(getIntent().getExtras());
        } else {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Replaces the stored intent so that onResume reads the redirect or AppAuth intent instead of
     * the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * The flag is set only after handleStartAction returns, so the first resume starts the flow
     * and every later resume handles a result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!authStarted) {
            handleStartAction();
            authStarted = true;
        } else {
            // An actionAuthCancel intent has no data and is not a complete action, so it reaches
            // sendUserCancel here rather than the cancel branch of handleResultIntent.
            if (getIntent().getData() != null || "actionAuthComplete".equals(getIntent().getAction())) {
                handleResultIntent(getIntent());
            } else {
                sendUserCancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        authorizationService.dispose();
    }

    /**
     * Writes the same keys that restoreState reads. The PendingIntents are Parcelable, so they
     * survive recreation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("authStarted", authStarted);
        outState.putString("baseUrl", baseUrl);
        outState.putString("customScheme", customScheme);
        outState.putString("accessToken", accessToken);
        outState.putString("type", type);
        outState.putString("serviceConnectUrl", serviceConnectUrl);
        outState.putParcelable("completeIntent", completeIntent);
        outState.putParcelable("cancelIntent", cancelIntent);
    }

}
